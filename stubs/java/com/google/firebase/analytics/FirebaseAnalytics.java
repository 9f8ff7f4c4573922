/*
 * STAND-IN for Firebase Analytics (com.google.firebase:firebase-analytics; the served version needs
 * AndroidX and a Firebase project). Analytics only: it records nothing. Members: those the app calls.
 */
package com.google.firebase.analytics;

import android.os.Bundle;

public final class FirebaseAnalytics {

    public static final class Event {
        public static final String LOGIN = "login";

        private Event() {
        }
    }

    public static final class Param {
        public static final String ITEM_ID = "item_id";
        public static final String ITEM_NAME = "item_name";
        public static final String ITEM_VARIANT = "item_variant";

        private Param() {
        }
    }

    public void logEvent(String name, Bundle params) {
    }
}
