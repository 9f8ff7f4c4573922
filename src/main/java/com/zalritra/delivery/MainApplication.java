package com.zalritra.delivery;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's Application: gives app-wide access to its context.
 */
public class MainApplication extends Application {

    private static MainApplication instance;
    /** The screens opened so far (ExpenseFormActivity adds itself). */
    private final List<Activity> activities = new ArrayList<>();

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

    public void addActivity(Activity activity) {
        activities.add(activity);
    }
}
