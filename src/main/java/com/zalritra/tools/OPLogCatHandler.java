package com.zalritra.tools;

import android.content.Context;
import android.util.Log;

import com.zalritra.bean.OPSettingInfo;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Debug logging to a file: writeLogCat starts copying the device log (logcat) into a new file in
 * the app's files, whose path is kept as the last logcat file; stopLogCat ends the copy.
 */
public class OPLogCatHandler {

    private static final String TAG = "OPLogCatHandler";

    private static OPLogCatHandler instance;

    private final Context context;
    private Process logcat;

    private OPLogCatHandler(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * One handler per process, made from the first context passed. Later contexts are ignored.
     */
    public static synchronized OPLogCatHandler getInstance(Context context) {
        if (instance == null) {
            instance = new OPLogCatHandler(context);
        }
        return instance;
    }

    public void writeLogCat() {
        // Any copy already running ends first, so only one logcat process writes and the saved
        // last-file path names the running copy.
        stopLogCat();
        File file = new File(context.getFilesDir(), "logcat_"
                + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".txt");
        // The path is saved before the process starts, so it is saved even when the start fails.
        OPSettingInfo.setLastLogCatFile(context, file.getAbsolutePath());
        try {
            // logcat -f keeps writing to the file until the process is destroyed.
            logcat = new ProcessBuilder("logcat", "-f", file.getAbsolutePath()).start();
        } catch (IOException e) {
            Log.e(TAG, "writeLogCat: cannot start logcat: " + e.getMessage());
        }
    }

    public void stopLogCat() {
        if (logcat != null) {
            logcat.destroy();
            logcat = null;
        }
    }
}
