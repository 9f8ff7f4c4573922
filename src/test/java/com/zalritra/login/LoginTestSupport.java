package com.zalritra.login;

import static com.zalritra.testing.AppTestSupport.context;
import static com.zalritra.testing.AppTestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.zalritra.delivery.ShareDataUtils;
import com.zalritra.tools.OPDatabaseHandler;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import stub.backend.BackendServer;

/** What the sign-in tests share: English labels from the stand-in, screens opened in turn, dialogs. */
final class LoginTestSupport {

    private LoginTestSupport() {
    }

    /** The labels of the stand-in's English pack, stored as the language setup stores them. */
    static void storeEnglishLabels(BackendServer server) throws Exception {
        ShareDataUtils.setSharedStringData(context(), "InsightSCSSP", "language", "en");
        JSONArray labels = new JSONArray();
        for (Map.Entry<String, com.google.gson.JsonElement> label
                : server.store().language("en").getAsJsonObject("labels").entrySet()) {
            labels.put(new JSONObject().put("key", label.getKey()).put("value", label.getValue().getAsString()));
        }
        OPDatabaseHandler.getInstance(context()).storeLabels(context(), "en", labels);
    }

    static String label(BackendServer server, String key) {
        return server.store().language("en").getAsJsonObject("labels").get(key).getAsString();
    }

    /** Opens the screen the activity started last. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " but got " + intent);
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Waits for a new dialog (after the given one) and returns the text its view shows. */
    static String awaitDialogText(Dialog before, int viewId) {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog() != before
                && ShadowDialog.getLatestDialog().isShowing());
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(viewId)).getText().toString();
    }

    static void confirmDialog() {
        ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
    }
}
