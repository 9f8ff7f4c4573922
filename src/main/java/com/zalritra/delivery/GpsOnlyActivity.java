package com.zalritra.delivery;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.zalritra.lang.OPLanguageHandler;

/**
 * The screen of a background-only driver: the app only tracks the location, so it starts the
 * tracking service and says that tracking is on.
 */
public class GpsOnlyActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gps_only);
        TextView statusLabel = findViewById(R.id.gps_only_status_label);
        statusLabel.setText(OPLanguageHandler.getInstance(this).getStringValue("gps_only_tracking_on_label",
                getString(R.string.gps_only_tracking_on)));
        startService(new Intent(this, TimerService.class));
    }
}
