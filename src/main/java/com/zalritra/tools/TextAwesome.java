package com.zalritra.tools;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/** A TextView drawn in the icon font (assets/fontawesome-webfont.ttf), so its text shows icons. */
public class TextAwesome extends TextView {

    public TextAwesome(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The font file must be in assets under exactly this name. Only this constructor exists,
        // so the view is made with attributes, as from XML.
        setTypeface(Typeface.createFromAsset(context.getAssets(), "fontawesome-webfont.ttf"));
    }
}
