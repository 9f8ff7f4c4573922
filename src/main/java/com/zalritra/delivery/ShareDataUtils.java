/*
 * Each call opens the named preferences file in private mode and reads or writes one key, with
 * nothing cached between calls. Writes go through apply(), which updates the in-memory copy at
 * once and writes to disk in the background, so a read straight after a write already sees the new
 * value. A missing boolean reads as false.
 */
package com.zalritra.delivery;

import android.content.Context;

/**
 * Reads and writes single values in a named SharedPreferences file, e.g.
 * getSharedStringData(ctx, "InsightSCSSP", "language"). A missing string reads as "".
 */
public class ShareDataUtils {

    public static String getSharedStringData(Context context, String fileName, String key) {
        return context.getSharedPreferences(fileName, Context.MODE_PRIVATE).getString(key, "");
    }

    public static void setSharedStringData(Context context, String fileName, String key, String value) {
        context.getSharedPreferences(fileName, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public static boolean getSharedBooleanData(Context context, String fileName, String key) {
        return context.getSharedPreferences(fileName, Context.MODE_PRIVATE).getBoolean(key, false);
    }

    public static void setSharedBooleanData(Context context, String fileName, String key, boolean value) {
        context.getSharedPreferences(fileName, Context.MODE_PRIVATE).edit().putBoolean(key, value).apply();
    }
}
