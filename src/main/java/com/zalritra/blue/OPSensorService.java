package com.zalritra.blue;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Background service for the Bluetooth sensor tags. It is started with startService and is
 * reachable through getInstance while it runs.
 */
public class OPSensorService extends Service {

    private static OPSensorService instance = null;

    /**
     * The running service, or null when it is not running.
     */
    public static OPSensorService getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // getInstance returns non-null only between onCreate and onDestroy.
        instance = this;
    }

    @Override
    public void onDestroy() {
        // Cleared before super.onDestroy so callers stop reaching a service that is going away.
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered; the service is only started.
        return null;
    }

    public void stopSensorService() {
        // stopSelf leads to onDestroy, which clears the instance.
        stopSelf();
    }
}
