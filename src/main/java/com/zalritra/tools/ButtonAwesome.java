package com.zalritra.tools;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * An icon button (the profile's edit-background button); the layout gives its word.
 */
public class ButtonAwesome extends Button {

    public ButtonAwesome(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
