package com.zalritra.httprequest;

/**
 * Values shared between screens.
 */
public class Constant {

    /** The SKU list filters, in the order the option dialog lists them (all, rejected, non-rejected). */
    public enum SKU_FILTER {
        ALL_FILTER, REJECTED_FILTER, UNREJECTED_FILTER;

        /** The filter of an option dialog row. */
        public static SKU_FILTER valueOf(int position) {
            // Position must be 0 to 2; anything else throws. Reordering the constants changes
            // which row maps to which filter.
            return values()[position];
        }
    }
}
