/*
 * STAND-IN for Firebase Analytics (com.google.firebase.analytics, an analytics service this
 * build does not have): the members the app calls; events are taken and recorded nowhere.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

public final class FirebaseAnalytics {

    /** Names of the event parameters the app sends. */
    public static final class Param {
        public static final String ITEM_ID = "item_id";
        public static final String ITEM_NAME = "item_name";
        public static final String ITEM_VARIANT = "item_variant";
    }

    private FirebaseAnalytics() {
    }

    public static FirebaseAnalytics getInstance(Context context) {
        return new FirebaseAnalytics();
    }

    /** Takes an event; analytics records nothing here. */
    public void logEvent(String name, Bundle params) {
    }
}
