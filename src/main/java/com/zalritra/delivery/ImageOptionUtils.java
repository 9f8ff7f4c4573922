package com.zalritra.delivery;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Picture helpers for screens that take photos from the gallery.
 */
public class ImageOptionUtils {

    /** The file path behind a picked picture's URI (a file URI, or the media store's data column); "" if none. */
    public static String getRealPathFromURI(Uri uri, Activity activity) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        Cursor cursor = activity.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        if (cursor == null) {
            return "";
        }
        String path = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        return path == null ? "" : path;
    }
}
