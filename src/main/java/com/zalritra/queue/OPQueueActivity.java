package com.zalritra.queue;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

/**
 * PLACEHOLDER (issue 7 owns the queue screen): shows the extras it was started with, so the
 * settings' queue entry can open it.
 */
public class OPQueueActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView extras = new TextView(this);
        extras.setText(getIntent().getExtras() == null ? "" : getIntent().getExtras().toString());
        setContentView(extras);
    }
}
