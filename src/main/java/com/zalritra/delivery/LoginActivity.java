package com.zalritra.delivery;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

/** PLACEHOLDER (owned by issue 12): the sign-in screen; shows the extras it was opened with. */
public class LoginActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText(getIntent().getExtras() == null ? "" : getIntent().getExtras().toString());
        setContentView(text);
    }
}
