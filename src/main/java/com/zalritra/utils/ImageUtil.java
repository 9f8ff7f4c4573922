package com.zalritra.utils;

import android.os.Handler;
import android.os.Looper;

import com.zalritra.async.OPPromise;
import com.zalritra.delivery.MainApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches images from the server into the app's cache directory.
 */
public class ImageUtil {

    /**
     * Both timeouts are in milliseconds.
     */
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;

    private ImageUtil() {
    }

    /**
     * Downloads the image at url on a background thread, sending the user's token, and saves it
     * in the cache directory under a name derived from the url, so a later download of the same
     * url replaces the file. The promise resolves on the main thread with the file's absolute
     * path; a non-2xx reply or an I/O failure rejects it, also on the main thread.
     */
    public static OPPromise<String, Exception> getImageFromURL(String url, String token) {
        final OPPromise<String, Exception> promise = new OPPromise<>();
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        // The cache directory is read on the calling thread, before the worker starts.
        final File cacheDir = MainApplication.getContext().getCacheDir();
        // Each call gets its own thread. Two downloads of one url write separate temporary files,
        // and the last rename wins.
        new Thread(() -> {
            try {
                final String path = download(url, token, cacheDir);
                mainHandler.post(() -> promise.resolve(path));
            } catch (final Exception e) {
                mainHandler.post(() -> promise.reject(e));
            }
        }, "ImageUtil-download").start();
        return promise;
    }

    private static String download(String url, String token, File cacheDir) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("GET");
            // With a null token the request goes out without the header.
            if (token != null) {
                connection.setRequestProperty("x-openport-token", token);
            }
            connection.setRequestProperty("Accept", "application/json");
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            int code = connection.getResponseCode();
            // Only 200 to 299 count as success; any other code rejects the promise.
            if (code < 200 || code > 299) {
                throw new IOException("image download failed: HTTP " + code + " for " + url);
            }
            // The name is the url's hash in hex, read as unsigned: a hash of -1 gives
            // "image_ffffffff". Urls with equal hashes share one file.
            File target = new File(cacheDir, "image_" + Integer.toHexString(url.hashCode()));
            // The bytes go to a temporary file first, so a failed download never leaves a
            // truncated image under the final name.
            File partial = File.createTempFile("image_", ".part", cacheDir);
            try {
                try (InputStream in = connection.getInputStream();
                     OutputStream out = new FileOutputStream(partial)) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                }
                // The old file is deleted first, because File.renameTo may not replace an existing
                // target.
                if (target.exists() && !target.delete()) {
                    throw new IOException("cannot replace " + target);
                }
                if (!partial.renameTo(target)) {
                    throw new IOException("cannot rename " + partial + " to " + target);
                }
            } finally {
                // After a successful rename the temporary file no longer exists, so this only
                // cleans up after a failure.
                if (partial.exists()) {
                    partial.delete();
                }
            }
            return target.getAbsolutePath();
        } finally {
            connection.disconnect();
        }
    }
}
