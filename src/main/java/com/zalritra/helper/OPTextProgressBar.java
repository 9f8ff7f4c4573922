/*
 * Draws a text label centred over a ProgressBar after the bar itself has been painted, in a paint
 * that every constructor sets to a white colour resource. onDraw and setText are synchronized on
 * the view, so the text cannot be swapped in the middle of a draw.
 */
package com.zalritra.helper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.adiacipta.whatsnew.R;

public class OPTextProgressBar extends ProgressBar {
    private String text = "Progress";
    private Paint textPaint = new Paint();
    public OPTextProgressBar(Context context) {
        super(context);
        textPaint.setColor(context.getResources().getColor(R.color.white));
    }

    public OPTextProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setColor(context.getResources().getColor(R.color.white));
    }

    public OPTextProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        textPaint.setColor(context.getResources().getColor(R.color.white));
    }

    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Rect bounds = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), bounds);
        // Text bounds are measured from the baseline origin, so subtracting their centre from the
        // view centre centres the glyphs. For example, a 200 px wide view and text spanning 0 to
        // 60 gives x = 100 - 30 = 70.
        int textWidth = getWidth() / 2 - bounds.centerX();
        int textHeight = getHeight() / 2 - bounds.centerY();
        canvas.drawText(text,  textWidth, textHeight, textPaint);
    }

    public synchronized void setText(String text) {
        this.text = text;
        drawableStateChanged();
    }

    public void setTextColor(int color) {
        textPaint.setColor(color);
        drawableStateChanged();
    }
}
