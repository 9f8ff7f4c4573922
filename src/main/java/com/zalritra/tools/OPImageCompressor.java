/*
 * Compresses one image file in the background and reports the result to a listener. The Builder
 * fills a single compressor with a context, source path, signature flag, otp and listener.
 * compress() then runs an AsyncTask: onStart fires on the main thread, and compressFile decodes
 * and re-encodes the image off the main thread. onCompressed receives the new path, or the
 * untouched source path when decoding or writing fails. setContext and setListener must be called
 * before compress(), because both values are used without a null check.
 */
package com.zalritra.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.zalritra.bean.OPSettingInfo;
import com.zalritra.helper.OPImageUploadingUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Shrinks a POD photo, document or signature to at most 1280 x 1280 as a JPEG at the quality set in
 * Settings, written beside the app's other files; the listener gets the new file's path.
 */
public class OPImageCompressor {

    /**
     * Both callbacks run on the main thread, since they are called from onPreExecute and
     * onPostExecute; onCompressed echoes back the signature flag and otp that were given to the
     * Builder.
     */
    public interface OPImageCompressorListener {
        void onStart();

        void onCompressed(String path, boolean isSignature, String otp);
    }

    private static final int MAX_SIZE = 1280;

    private Context context;
    private String path;
    private boolean signature;
    private String otp;
    private String cameraMode;
    private OPImageCompressorListener listener;

    /**
     * Each call starts a new task over the same fields, so two calls write two separate output
     * files.
     */
    public void compress() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {
                listener.onStart();
            }

            @Override
            protected String doInBackground(Void... voids) {
                return compressFile();
            }

            @Override
            protected void onPostExecute(String compressedPath) {
                listener.onCompressed(compressedPath, signature, otp);
            }
        }.execute();
    }

    private String compressFile() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass fills only the bounds in options and allocates no pixels, so the sample
        // size can be worked out before the real decode.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // The helper's factor for the MAX_SIZE bounds makes the second decode subsample the image
        // instead of loading it at full size.
        options.inSampleSize = new OPImageUploadingUtils(context).calculateInSampleSize(options, MAX_SIZE, MAX_SIZE);
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        // A missing or undecodable file yields null, and the listener then gets the original path
        // back.
        if (bitmap == null) {
            return path;
        }
        File dir = new File(context.getFilesDir(), "pod");
        // The result of mkdirs is not checked; if the directory cannot be made, opening the stream
        // throws and the catch returns the original path.
        dir.mkdirs();
        // The name is the prefix plus the current millisecond, for example pod_<millis>.jpg or
        // signature_<millis>.jpg.
        File out = new File(dir, (signature ? "signature_" : "pod_") + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, OPSettingInfo.getImageQuality(context), stream);
            return out.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            return path;
        }
    }

    /**
     * Every setter writes straight into one shared instance, and build() returns that same object,
     * so setters called after build() still change it.
     */
    public static class Builder {
        private final OPImageCompressor compressor = new OPImageCompressor();

        public Builder setContext(Context context) {
            // The application context is kept so the background task holds no reference to an
            // Activity.
            compressor.context = context.getApplicationContext();
            return this;
        }

        public Builder setPath(String path) {
            compressor.path = path;
            return this;
        }

        public Builder setSignature(boolean signature) {
            compressor.signature = signature;
            return this;
        }

        public Builder setOtp(String otp) {
            compressor.otp = otp;
            return this;
        }

        public Builder setCameraMode(String cameraMode) {
            compressor.cameraMode = cameraMode;
            return this;
        }

        public Builder setListener(OPImageCompressorListener listener) {
            compressor.listener = listener;
            return this;
        }

        public OPImageCompressor build() {
            return compressor;
        }
    }
}
