package com.zalritra.delivery;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Picked pictures: where a content URI's file is, and a working copy of it to compress.
 */
public class ImageOptionUtils {

    /** The file path behind a picked picture's URI (a file URI, or MediaStore's DATA column); null if none. */
    public static String getRealPathFromURI(Uri uri, Context context) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Copies the picture into the app's cache, so compressing it never touches the gallery's file;
     * the copy's URI, or null if the picture cannot be read.
     */
    public static Uri upfilepath(String path, Context context, boolean keepName) {
        File source = new File(path);
        File copy = new File(context.getCacheDir(), (keepName ? "" : System.currentTimeMillis() + "_") + source.getName());
        try (InputStream in = new java.io.FileInputStream(source); OutputStream out = new FileOutputStream(copy)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return Uri.fromFile(copy);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
