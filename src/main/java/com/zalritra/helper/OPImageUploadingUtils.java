package com.zalritra.helper;

import android.content.Context;
import android.graphics.BitmapFactory;

/** PLACEHOLDER (owned by issue 5): the sample size used when a photo is scaled down before upload. */
public class OPImageUploadingUtils {

    public OPImageUploadingUtils(Context context) {
    }

    /** The largest power of two that keeps the decoded picture at least the requested size. */
    public int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        while (options.outHeight / (inSampleSize * 2) >= reqHeight && options.outWidth / (inSampleSize * 2) >= reqWidth) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }
}
