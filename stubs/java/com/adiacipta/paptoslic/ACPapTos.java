// Stand-in for the unavailable paptoslic library's terms / privacy screen
// (com.adiacipta.paptoslic.ACPapTos), written from this project's caller
// (UserRegistrationTermActivity). It shows the extras it is started with: "window_title" as the
// window title, "content_title" as a heading and "content" as scrollable text; the close button
// (and back, with "back_as_close") finishes it.
package com.adiacipta.paptoslic;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** Terms of service / privacy policy page. */
public class ACPapTos extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("window_title"));
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                getResources().getDisplayMetrics());
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(padding, padding, padding, padding);

        TextView heading = new TextView(this);
        heading.setText(getIntent().getStringExtra("content_title"));
        heading.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        heading.setTypeface(Typeface.DEFAULT_BOLD);
        page.addView(heading);

        ScrollView scroll = new ScrollView(this);
        TextView content = new TextView(this);
        content.setText(getIntent().getStringExtra("content"));
        scroll.addView(content);
        page.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        Button close = new Button(this);
        close.setText(android.R.string.ok);
        close.setOnClickListener(v -> finish());
        page.addView(close);
        setContentView(page);
    }

    @Override
    public void onBackPressed() {
        if (getIntent().getBooleanExtra("back_as_close", false)) {
            finish();
        } else {
            super.onBackPressed();
        }
    }
}
