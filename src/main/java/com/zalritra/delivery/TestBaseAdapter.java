package com.zalritra.delivery;

import android.widget.BaseAdapter;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/** Adapter type of MainFragment's sticky-header list (the list is left without an adapter). */
public abstract class TestBaseAdapter extends BaseAdapter implements StickyListHeadersAdapter {
}
