package com.zalritra.delivery;

import android.app.Application;
import android.content.Context;

import com.google.firebase.analytics.FirebaseAnalytics;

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

    // PLACEHOLDER (issue 12): the analytics stand-in OPChangePasswordActivity logs to.
    public static FirebaseAnalytics getFirebaseAnalyticsInstance() {
        return FirebaseAnalytics.getInstance(getContext());
    }
}
