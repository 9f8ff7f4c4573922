package com.zalritra.bean;

/** The "load more" row at the end of the delivered list. */
public class LoadMoreItem {
}
