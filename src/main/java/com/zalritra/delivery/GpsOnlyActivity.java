package com.zalritra.delivery;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.TextView;

import com.zalritra.lang.OPLanguageHandler;

/**
 * The screen of a background-only driver: the app only tracks the location, so it starts the
 * tracking service and says that tracking is on. A FORBIDDEN_RESPONSE broadcast (the server
 * refused the session) shows the session-expired dialog, as on the main screen.
 */
public class GpsOnlyActivity extends Activity {

    private final BroadcastReceiver forbiddenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Utils.showSessionExpiredDialog(GpsOnlyActivity.this);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gps_only);
        TextView statusLabel = findViewById(R.id.gps_only_status_label);
        statusLabel.setText(OPLanguageHandler.getInstance(this).getStringValue("gps_only_tracking_on_label",
                getString(R.string.gps_only_tracking_on)));
        registerReceiver(forbiddenReceiver, new IntentFilter(MainTabActivity.FORBIDDEN_RESPONSE));
        startService(new Intent(this, TimerService.class));
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(forbiddenReceiver);
        super.onDestroy();
    }
}
