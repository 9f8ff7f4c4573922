package com.zalritra.delivery;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

/**
 * PLACEHOLDER (issue 12 owns the sign-in screen): shows the extras it was started with, so the
 * screens that sign out into it can run.
 */
public class LoginActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView extras = new TextView(this);
        extras.setText(getIntent().getExtras() == null ? "" : getIntent().getExtras().toString());
        setContentView(extras);
    }
}
