package com.zalritra.delivery;

import android.widget.PopupWindow;

/**
 * Reason-code picker shown over a screen; the screen hears the chosen reason through
 * FinishListener.
 */
public class ReasonCodePopupWindow extends PopupWindow {

    public interface FinishListener {
        /**
         * Receives the code of the reason the user picked.
         */
        void onFinished(int reasonCode);
    }
}
