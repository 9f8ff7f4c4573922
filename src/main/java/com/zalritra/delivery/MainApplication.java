package com.zalritra.delivery;

import android.app.Activity;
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

    /** The app's analytics (a stand-in that records nothing). */
    public static FirebaseAnalytics getFirebaseAnalyticsInstance() {
        return FIREBASE_ANALYTICS;
    }

    private static final FirebaseAnalytics FIREBASE_ANALYTICS = new FirebaseAnalytics();

    /** Screens register here as they open; nothing reads the list, so none is kept. */
    public void addActivity(Activity activity) {
    }
}

