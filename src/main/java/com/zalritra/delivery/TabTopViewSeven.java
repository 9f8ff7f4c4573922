package com.zalritra.delivery;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The bar above the list with the drop-down's tabs ("view by", "sort by"); the tab whose
 * drop-down is open is shown selected.
 */
public class TabTopViewSeven extends LinearLayout {

	public TabTopViewSeven(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Shows the tab at index as the open one. */
	public void select(int index) {
		// Every child counts as a tab, in child order. At most one of them ends up selected.
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setSelected(i == index);
		}
	}

	/** The drop-down closed: no tab shows selected. */
	public void reset() {
		// -1 matches no child index, so every tab is deselected.
		select(-1);
	}
}
