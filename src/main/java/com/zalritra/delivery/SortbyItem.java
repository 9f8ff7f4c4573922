package com.zalritra.delivery;

/** One row of the list drop-down's "sort by" column. */
public class SortbyItem extends ViewbyItem {
}
