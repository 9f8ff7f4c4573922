package com.zalritra.tools;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

/** A Button drawn in the icon font (assets/fontawesome-webfont.ttf), so its text shows icons. */
public class ButtonAwesome extends Button {

    /**
     * Only the XML-inflation constructor exists. The font is loaded from assets each time a button
     * is constructed.
     */
    public ButtonAwesome(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(Typeface.createFromAsset(context.getAssets(), "fontawesome-webfont.ttf"));
    }
}
