package com.zalritra.delivery;

import android.content.Context;

import java.util.List;

/**
 * The "Details" list mode's adapter: the rows of MilkRunListviewAdapter, under the listener names
 * MainFragment implements for this mode.
 */
public class MilkRunListviewNewAdapter extends MilkRunListviewAdapter {

	/**
	 * Takes the same row list as the parent; this class adds no rows or behaviour of its own.
	 */
	public MilkRunListviewNewAdapter(Context context, List<Object> shipmentInfos) {
		super(context, shipmentInfos);
	}

	/**
	 * Empty on purpose: an implementation of this name is also accepted wherever the parent's
	 * listener is expected.
	 */
	interface MilkRunItemClickListener extends MilkRunListviewAdapter.MilkRunItemClickListener {
	}

	interface MilkrunLoadMoreClickListener extends MilkRunListviewAdapter.MilkrunLoadMoreClickListener {
	}
}
