package com.zalritra.testing;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalritra.bean.OPSettingInfo;
import com.zalritra.httprequest.HttpServices;
import com.zalritra.lang.OPLanguageHandler;
import com.zalritra.delivery.ShareDataUtils;
import com.zalritra.queue.OPPodQueueHandler;
import com.zalritra.tools.OPDatabaseHandler;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stub.backend.BackendServer;

/**
 * What every app test shares: the backend stand-in on a free local port, the app pointed at it
 * through the custom endpoint setting (as a user would in Settings), fresh app singletons, and a
 * wait that runs the main looper while MainTask works in the background.
 */
public final class AppTestSupport {

    private AppTestSupport() {
    }

    public static BackendServer startBackend() {
        // Reset first, so this test's app builds new singletons that use the new endpoint and
        // database.
        resetSingletons();
        // Port 0 takes any free port; url() gives the address to use.
        BackendServer server = BackendServer.start(0, "stubs/backend/seed.json");
        OPSettingInfo.setCustomEndPoint(context(), server.url());
        return server;
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** The app keeps process-wide singletons; each test starts from a new app, so they start anew. */
    public static void resetSingletons() {
        // The names must match private static fields; a renamed field makes every test fail here
        // with IllegalStateException.
        clear(HttpServices.class, "httpServices");
        clear(OPDatabaseHandler.class, "instance");
        clear(OPLanguageHandler.class, "instance");
        clear(OPPodQueueHandler.class, "sInstance");
    }

    private static void clear(Class<?> type, String field) {
        try {
            Field f = type.getDeclaredField(field);
            f.setAccessible(true);
            // A static field takes null as its target.
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Stores the stand-in's labels of a language as the app keeps them, and makes it the app's language. */
    public static void storeLabels(BackendServer server, String language) throws org.json.JSONException {
        ShareDataUtils.setSharedStringData(context(), "InsightSCSSP", "language", language);
        org.json.JSONArray labels = new org.json.JSONArray();
        for (java.util.Map.Entry<String, com.google.gson.JsonElement> label
                : server.store().language(language).getAsJsonObject("labels").entrySet()) {
            // Each label is stored as a key and value object, with the value read as a string.
            labels.put(new org.json.JSONObject().put("key", label.getKey()).put("value", label.getValue().getAsString()));
        }
        OPDatabaseHandler.getInstance(context()).storeLabels(context(), language, labels);
    }

    /** Runs the main looper until the condition holds (background requests finish meanwhile). */
    public static void waitFor(BooleanSupplier condition) {
        // 15 seconds of wall-clock time, since background requests run on real threads.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Runs what background work posted to the main thread before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in time");
            }
            try {
                // Gives background threads time instead of spinning.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The texts of the visible text views under a view, in layout order. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A view that is not visible hides its whole subtree, so its children are skipped too.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
