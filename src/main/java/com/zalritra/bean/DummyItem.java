package com.zalritra.bean;

/** An empty spacer row at the end of a shipment list. */
public class DummyItem {
}
