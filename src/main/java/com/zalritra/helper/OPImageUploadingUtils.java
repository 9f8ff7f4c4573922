package com.zalritra.helper;

import android.content.Context;
import android.graphics.BitmapFactory;

/**
 * Sizing of POD pictures before upload.
 */
public class OPImageUploadingUtils {

    private final Context context;

    public OPImageUploadingUtils(Context context) {
        this.context = context;
    }

    /**
     * The largest power of two by which the decoded picture (options.outWidth x outHeight) can be
     * scaled down and still be at least the requested width and height.
     */
    public int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        int height = options.outHeight;
        int width = options.outWidth;
        // Integer division. For 4000x3000 with 1000x750 requested: 2 fits, 4 fits exactly, 8 gives
        // 500 < 1000, so the result is 4. Requested sizes must be positive.
        while (height / (inSampleSize * 2) >= reqHeight && width / (inSampleSize * 2) >= reqWidth) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }
}
