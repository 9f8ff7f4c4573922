package com.zalritra.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

/**
 * A frame that Picasso can load a picture into: the picture becomes the frame's background
 * (the profile header's background picture).
 */
public class OPCustomFrameLayout extends FrameLayout implements Target {

    /**
     * The two-argument constructor is the one layout inflation uses.
     */
    public OPCustomFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        // Each loaded picture replaces any earlier background.
        setBackground(new BitmapDrawable(getResources(), bitmap));
    }

    /**
     * A failed load leaves the current background; the error drawable is ignored.
     */
    @Override
    public void onBitmapFailed(Drawable errorDrawable) {
    }

    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {
    }
}
