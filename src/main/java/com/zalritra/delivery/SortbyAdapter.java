package com.zalritra.delivery;

import android.content.Context;

/** The list drop-down's "sort by" column: rows drawn and picked as in the "view by" column. */
public class SortbyAdapter extends ViewbyAdapter {

	/**
	 * Draws and picks rows exactly as ViewbyAdapter does; nothing is overridden.
	 */
	public SortbyAdapter(Context act) {
		super(act);
	}
}
