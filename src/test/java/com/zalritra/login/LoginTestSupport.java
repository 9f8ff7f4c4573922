package com.zalritra.login;

import static com.zalritra.testing.AppTestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import stub.backend.BackendServer;

/** What the sign-in tests share: labels of the stand-in, screens opened in turn, dialogs. */
final class LoginTestSupport {

    private LoginTestSupport() {
    }

    static String label(BackendServer server, String key) {
        return server.store().language("en").getAsJsonObject("labels").get(key).getAsString();
    }

    /** Opens the screen the activity started last. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        // Robolectric removes the intent it returns, so each started screen can be taken only
        // once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " but got " + intent);
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Waits for a new dialog (after the given one) and returns the text its view shows. */
    static String awaitDialogText(Dialog before, int viewId) {
        // Comparing with the earlier dialog stops one that is still showing from matching again;
        // null accepts any showing dialog.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog() != before
                && ShadowDialog.getLatestDialog().isShowing());
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(viewId)).getText().toString();
    }

    static void confirmDialog() {
        // Acts on the latest dialog only, so call it while the wanted dialog is the newest.
        ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
    }
}
