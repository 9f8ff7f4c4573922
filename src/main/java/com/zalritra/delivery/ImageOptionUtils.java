package com.zalritra.delivery;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Turns a picked image into a file the app owns: the path behind a gallery Uri, and a copy of
 * that file in the app's picture folder, which is what the screens then show, compress or upload.
 */
public class ImageOptionUtils {

    /** The file path behind a file: Uri or a media store content: Uri, or null when there is none. */
    public static String getRealPathFromURI(Uri uri, Activity activity) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        Cursor cursor = activity.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /** Copies the image at filePath into the app's picture folder; the copy's Uri, or null when it cannot be copied. */
    public static Uri upfilepath(String filePath, Activity activity, boolean signature) {
        File dir = new File(activity.getFilesDir(), "pictures");
        File copy = new File(dir, (signature ? "signature_" : "image_") + System.currentTimeMillis() + ".jpg");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return null;
        }
        try (InputStream in = new FileInputStream(filePath); OutputStream out = new FileOutputStream(copy)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            return null;
        }
        return Uri.fromFile(copy);
    }
}
