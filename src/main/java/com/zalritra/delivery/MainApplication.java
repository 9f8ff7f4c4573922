package com.zalritra.delivery;

import android.app.Application;
import android.content.Context;

/**
 * The app's Application: gives app-wide access to its context.
 */
public class MainApplication extends Application {

    private static MainApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static MainApplication getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance.getApplicationContext();
    }
}
