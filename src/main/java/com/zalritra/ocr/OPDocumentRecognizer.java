/*
 * Decides whether an image file shows a document by counting the text marks found in it on a
 * background thread, and reports the outcome through a listener. The Builder sets the context
 * (kept as the application context), the image path and the listener on a single instance.
 * recognize uses context and listener directly, so all of them must be set before it is called. It
 * checks free storage first, then calls onStart, then runs an AsyncTask whose result goes to
 * onOcrNotOperational or onFinish on the main thread.
 */
package com.zalritra.ocr;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import stub.ocr.TextMarkCounter;

/**
 * Tells whether a photo shows a document: it counts the characters the text engine finds and
 * calls the photo a document from MIN_CHARS on. Less than 5 MB free reports low storage instead.
 */
public class OPDocumentRecognizer {

    public interface OPDocumentRecognizerListener {
        void onStart();

        void onFinish(boolean isDocument, int charSequenceSize);

        void onOcrNotOperational();

        void onLowStorage();
    }

    private static final int MIN_CHARS = 30;
    /**
     * 5 * 1024 * 1024 = 5,242,880 bytes. When the app's files directory has less usable space than
     * this, recognize stops before onStart is called.
     */
    private static final long MIN_FREE_BYTES = 5L * 1024 * 1024;

    private Context context;
    private String imagePath;
    private OPDocumentRecognizerListener listener;

    public void recognize() {
        if (context.getFilesDir().getUsableSpace() < MIN_FREE_BYTES) {
            listener.onLowStorage();
            return;
        }
        listener.onStart();
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... voids) {
                Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
                // A missing or unreadable file decodes to null and is reported as -1, which
                // onPostExecute turns into onOcrNotOperational.
                return bitmap == null ? -1 : new TextMarkCounter().countMarks(bitmap);
            }

            @Override
            protected void onPostExecute(Integer chars) {
                if (chars < 0) {
                    listener.onOcrNotOperational();
                } else {
                    // For example, 29 marks give isDocument false and 30 give true; the count is
                    // passed on either way.
                    listener.onFinish(chars >= MIN_CHARS, chars);
                }
            }
        }.execute();
    }

    public static class Builder {
        private final OPDocumentRecognizer recognizer = new OPDocumentRecognizer();

        public Builder withContext(Context context) {
            recognizer.context = context.getApplicationContext();
            return this;
        }

        public Builder setImagePath(String imagePath) {
            recognizer.imagePath = imagePath;
            return this;
        }

        public Builder setListener(OPDocumentRecognizerListener listener) {
            recognizer.listener = listener;
            return this;
        }

        public OPDocumentRecognizer build() {
            return recognizer;
        }
    }
}
