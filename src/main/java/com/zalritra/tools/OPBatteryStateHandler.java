/*
 * Keeps one app-wide receiver for battery broadcasts and turns each broadcast into a percentage
 * passed to an optional listener. registerBatteryStateBroadcastWithContext and destroy are paired
 * through the registered flag, so repeated calls of either one do nothing.
 */
package com.zalritra.tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.util.Log;

/**
 * Listens to the battery broadcast (Intent.ACTION_BATTERY_CHANGED) while TimerService runs.
 */
public class OPBatteryStateHandler {

    private static final String TAG = "OPBatteryStateHandler";

    private static OPBatteryStateHandler instance;

    /**
     * Guards both directions: unregistering a receiver that is not registered throws
     * IllegalArgumentException, and registering twice would deliver each update twice.
     */
    private boolean registered = false;

    /** Told each new battery level (the settings screen shows it on UAT builds). */
    public interface OPBatteryStateHandlerListener {
        void onBatteryLevelUpdated(int batteryLevel);
    }

    private OPBatteryStateHandlerListener listener;

    public void setListener(OPBatteryStateHandlerListener listener) {
        this.listener = listener;
    }

    private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            // Missing extras read as -1, and a zero scale would divide by zero, so such intents
            // are skipped. Example: level 50 of scale 200 gives 50 * 100 / 200 = 25 percent; the
            // integer division truncates.
            if (level >= 0 && scale > 0) {
                Log.d(TAG, "onReceive: battery level " + (level * 100 / scale) + "%");
                if (listener != null) {
                    listener.onBatteryLevelUpdated(level * 100 / scale);
                }
            }
        }
    };

    private OPBatteryStateHandler() {
    }

    public static synchronized OPBatteryStateHandler getInstance() {
        if (instance == null) {
            instance = new OPBatteryStateHandler();
        }
        return instance;
    }

    /**
     * Registers once on the application context, so any context may later be passed to destroy.
     */
    public void registerBatteryStateBroadcastWithContext(Context context) {
        if (registered) {
            return;
        }
        // The battery broadcast is sticky, so the receiver gets the current level as soon as it is
        // registered.
        context.getApplicationContext().registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        registered = true;
    }

    public void destroy(Context context) {
        if (!registered) {
            return;
        }
        context.getApplicationContext().unregisterReceiver(batteryReceiver);
        registered = false;
    }
}
