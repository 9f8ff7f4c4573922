package com.zalritra.bean;

import android.content.Context;

import com.zalritra.lang.OPLanguageHandler;

/**
 * Display properties of a SKU.
 */
public class OPSkuProperties {

    /** The unit of measure in the driver's language (label "uom_<unit>"), else as the server names it. */
    public static String getUomTranslated(Context context, String uom) {
        // Null or empty gives "", so no "uom_" lookup is made.
        if (uom == null || uom.isEmpty()) {
            return "";
        }
        // Only the label key is lower-cased; the fallback keeps the server's casing. For example,
        // "KG" looks up "uom_kg" and falls back to "KG".
        return OPLanguageHandler.getInstance(context).getStringValue("uom_" + uom.toLowerCase(), uom);
    }
}
