package com.zalritra.delivery;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.zalritra.lang.OPLanguageHandler;

/**
 * About the app: its name, version and build.
 */
public class AboutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_about);
        TextView title = findViewById(R.id.about_title_label);
        title.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("about_label", getString(R.string.about_label)));
        TextView version = findViewById(R.id.about_version_label);
        version.setText(getString(R.string.app_name) + " " + SystemUtils.getVersion(this) + " Build #" + SystemUtils.getBuildNumber(this));
        findViewById(R.id.about_backBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
