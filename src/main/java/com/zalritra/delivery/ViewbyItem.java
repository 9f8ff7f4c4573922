package com.zalritra.delivery;

/** One row of the list drop-down's "view by" column: the text it shows. */
public class ViewbyItem {
	/**
	 * The row's text, set and read directly as a public field.
	 */
	public String show;
}
