// Stand-in for the unavailable LitteraHud progress-overlay library (com.adiacipta.litterahud),
// written from this project's callers (CashAdvanceFeedActivity, CashAdvanceFormActivity). It is a
// plain overlay: a spinning ProgressBar with the status text under it, in a dark box centred on
// the view; hide() sets the view GONE.
package com.adiacipta.litterahud;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/** Progress overlay: shows an indeterminate ProgressBar and a status text. */
public class LitteraHud extends FrameLayout {

    /** How the overlay is drawn. The callers use only the progress dialog. */
    public enum Mode {
        PROGRESS_DIALOG
    }

    private final TextView statusLabel;

    public LitteraHud(Context context) {
        this(context, null);
    }

    public LitteraHud(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Clickable, so touches do not reach the views under the overlay while it is shown.
        setClickable(true);

        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24,
                getResources().getDisplayMetrics());
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        box.setPadding(padding, padding, padding, padding);
        box.setBackgroundColor(Color.argb(0xDD, 0x21, 0x21, 0x21));

        ProgressBar progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        box.addView(progressBar, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        statusLabel = new TextView(context);
        statusLabel.setTextColor(Color.WHITE);
        statusLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        statusLabel.setGravity(Gravity.CENTER);
        statusLabel.setVisibility(View.GONE);
        LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        statusParams.topMargin = padding / 2;
        box.addView(statusLabel, statusParams);

        addView(box, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));
    }

    /** Only PROGRESS_DIALOG exists, and it is how the overlay is always drawn. */
    public void setMode(Mode mode) {
    }

    /** Shows the text under the spinner; null or empty text hides the label. */
    public void setStatus(String status) {
        statusLabel.setText(status);
        statusLabel.setVisibility(status == null || status.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /** Hides the overlay (visibility GONE). */
    public void hide() {
        setVisibility(View.GONE);
    }
}
