/*
 * Robolectric tests for the settings screens, SettingActivityV2 and the older SettingActivity,
 * against the stub backend. They cover language, country, list and tracking options, diagnostics,
 * the network screen and logging out. setUp signs the driver in through preferences and copies the
 * server's languages and English labels into the database, so the pickers and the relabelling have
 * data. pickOption runs the round trip through the option dialog, and find walks a dialog's views
 * to reach its text field. The tests check stored values through OPSettingInfo, broadcasts and
 * started activities or services through the application's shadow, and the server's store where a
 * session ends.
 */
package com.zalritra.settings;

import static com.zalritra.testing.AppTestSupport.context;
import static com.zalritra.testing.AppTestSupport.visibleTexts;
import static com.zalritra.testing.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.zalritra.bean.OPSettingInfo;
import com.zalritra.delivery.AboutActivity;
import com.zalritra.delivery.CountrySetupActivity;
import com.zalritra.delivery.LogListActivity;
import com.zalritra.delivery.LoginActivity;
import com.zalritra.delivery.MainTabActivity;
import com.zalritra.delivery.OPOptionDialogActivity;
import com.zalritra.delivery.OPSplashActivity;
import com.zalritra.delivery.R;
import com.zalritra.delivery.SettingActivity;
import com.zalritra.delivery.SettingActivityV2;
import com.zalritra.delivery.ShareDataUtils;
import com.zalritra.delivery.TimerService;
import com.zalritra.httprequest.Api;
import com.zalritra.net.NetworkInfoActivity;
import com.zalritra.pod.PodTest;
import com.zalritra.queue.OPQueueActivity;
import com.zalritra.testing.AppTestSupport;
import com.zalritra.tools.OPDatabaseHandler;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import stub.backend.BackendServer;

/** Jobs A.11 and F.38-F.42: language, country, list and tracking options, diagnostics, log out. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static final String TOKEN = "seed-token-budi-0001";

    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.startBackend();
        // The same three preference values that ProfileTest.signIn writes, without the role.
        ShareDataUtils.setSharedStringData(context(), "InsightSCSSP", "token", TOKEN);
        ShareDataUtils.setSharedStringData(context(), "InsightSCSSP", "phoneNumber", "081234567890");
        ShareDataUtils.setSharedStringData(context(), "InsightSCSSP", "userName", "Budi Santoso");
        // The server's language list is re-parsed from its JSON text into the org.json JSONArray
        // that storeLangCode takes.
        OPDatabaseHandler.getInstance(context()).storeLangCode(new JSONArray(server.store().languages().toString()));
        AppTestSupport.storeLabels(server, "en");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static SettingActivityV2 settings() {
        return Robolectric.buildActivity(SettingActivityV2.class).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps the row, opens the option dialog it started, picks the row with this text and hands the result back. */
    private static void pickOption(Activity settings, int row, String option) {
        settings.findViewById(row).performClick();
        Intent request = shadowOf(settings).getNextStartedActivityForResult().intent;
        OPOptionDialogActivity dialog = Robolectric.buildActivity(OPOptionDialogActivity.class, request).setup().get();
        ListView list = dialog.findViewById(R.id.option_list_view);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        int position = 0;
        // Each row is drawn through the adapter, so rows the list has not laid out can still be
        // compared.
        while (!option.equals(((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.text1)).getText().toString())) {
            position++;
        }
        list.performItemClick(null, position, position);
        shadowOf(settings).receiveResult(request, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
    }

    /**
     * Depth-first search that returns the root itself if it matches, otherwise the first match in
     * child order, or null. A view that is not a ViewGroup ends the loop at once.
     */
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void theMenuOpensSettingsAndANewLanguageRelabelsTheScreenAndTheMainScreen() {
        // The controller keeps the main activity alive, so its tabs can be read again after the
        // language changes.
        ActivityController<MainTabActivity> main = Robolectric.buildActivity(MainTabActivity.class).setup();
        assertEquals("Pending", text(main.get(), R.id.tab_pending));
        main.get().onOptionsItemSelected(new RoboMenuItem(R.id.menu_settings));
        SettingActivityV2 settings = Robolectric.buildActivity(SettingActivityV2.class,
                shadowOf(main.get()).getNextStartedActivity()).setup().get();
        assertEquals("Settings", text(settings, R.id.tv_setting_title));

        pickOption(settings, R.id.language_layout, "Bahasa Indonesia");
        // Relabelling happens in the background, so the test waits for the title to read in the
        // new language.
        waitFor(() -> text(settings, R.id.tv_setting_title).equals("Pengaturan"));
        // The stored language is the code "id", while the label shows the language's name.
        assertEquals("id", OPSettingInfo.getLanguage(context()));
        assertEquals("Bahasa Indonesia", text(settings, R.id.language_label));
        assertEquals("KELUAR", text(settings, R.id.btn_exit));

        // back on the main screen, its tabs read in the new language
        settings.findViewById(R.id.setting_backBtn).performClick();
        // The main screen picks up the new labels on its own once settings closes, without being
        // rebuilt.
        waitFor(() -> text(main.get(), R.id.tab_pending).equals("Tertunda"));
        assertEquals("Terkirim", text(main.get(), R.id.tab_delivered));
    }

    @Test
    public void aCountryFromTheServerListIsStoredAndPicksTheApiHost() {
        SettingActivityV2 settings = settings();
        pickOption(settings, R.id.country_layout, "Pakistan");
        assertEquals("Pakistan", text(settings, R.id.country_label));
        assertEquals("Pakistan", OPSettingInfo.getCountry(context()));
        // Clearing the custom endpoint makes Api.getApiUrl fall back to the host for the stored
        // country.
        OPSettingInfo.setCustomEndPoint(context(), "");
        assertEquals("https://pk-uat-api.carrier-hub.example", Api.getApiUrl(context()));
    }

    @Test
    public void listOptionsAreStoredAndTheMainTabsRebuildOnLeaving() {
        SettingActivityV2 settings = settings();
        ((Switch) settings.findViewById(R.id.undelivered_switch)).setChecked(true);
        ((Switch) settings.findViewById(R.id.shipment_groupin_switch)).setChecked(true);
        settings.findViewById(R.id.assigned_shipment_layout).performClick();
        // The age row opens an AlertDialog with no id for its field, so find searches the dialog's
        // decor view for the EditText.
        AlertDialog ages = (AlertDialog) ShadowDialog.getLatestDialog();
        find(ages.getWindow().getDecorView(), EditText.class).setText("7");
        ages.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !ages.isShowing());
        assertTrue(OPSettingInfo.isShowUndelivered(context()));
        assertTrue(OPSettingInfo.isGroupedByDate(context()));
        // The age is stored as the string "7" and shown with a "days" suffix.
        assertEquals("7", OPSettingInfo.getShipmentAge(context()));
        assertEquals("7 days", text(settings, R.id.old_shipment_past_value));
        // Turning on the undelivered option sends the UNDELIVERED_INTENT_FILTER broadcast.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "com.zalritra.delivery.UNDELIVERED_INTENT_FILTER".equals(i.getAction())));
        // leaving rebuilds the main screen, which now has the undelivered tab
        settings.findViewById(R.id.setting_backBtn).performClick();
        // Leaving settings starts MainTabActivity again, and the new instance shows the
        // undelivered tab.
        MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.tab_undelivered).getVisibility());

        // the list look and page size are SettingActivity's own rows
        SettingActivity full = Robolectric.buildActivity(SettingActivity.class).setup().get();
        full.findViewById(R.id.list_num_layout).performClick();
        AlertDialog sizes = (AlertDialog) ShadowDialog.getLatestDialog();
        // The third entry of the page-size list stores and shows "75".
        sizes.getListView().performItemClick(null, 2, 2);
        assertEquals("75", OPSettingInfo.getListPageSize(context()));
        assertEquals("75", text(full, R.id.shipment_num_val_label));
    }

    @Test
    public void trackingAndBehaviourOptionsAreStored() {
        SettingActivityV2 settings = settings();
        ((Switch) settings.findViewById(R.id.undo_switch)).setChecked(true);
        EditText delay = settings.findViewById(R.id.undo_delay_field);
        delay.setText("45");
        ((Switch) settings.findViewById(R.id.slow_conn_switch)).setChecked(true);
        ((Switch) settings.findViewById(R.id.compression_switch)).setChecked(false);
        // Five touch-downs on the title are the step the test relies on for the GPS notification
        // value "OFF" checked below.
        for (int tap = 0; tap < 5; tap++) {
            settings.findViewById(R.id.tv_setting_title).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        }
        assertTrue(OPSettingInfo.isUndoEnabled(context()));
        assertEquals("45", OPSettingInfo.getUndoDelayInterval(context()));
        assertTrue(OPSettingInfo.isEventQueueOnSlowConnEnabled(context()));
        // With compression switched off, the image quality is stored as 100.
        assertEquals(100, OPSettingInfo.getImageQuality(context()));
        assertEquals("OFF", OPSettingInfo.getGpsNotificationEnabled(context()));
        // a delay out of 20-90 s is refused and the stored one comes back
        delay.setText("95");
        // The Done action is what validates the delay: 95 is outside 20-90, so the field goes back
        // to the stored 45.
        delay.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("45", delay.getText().toString());

        // offline (India only) and auto-refresh are SettingActivity's own rows
        OPSettingInfo.setCountry(context(), "India");
        SettingActivity full = Robolectric.buildActivity(SettingActivity.class).setup().visible().get();
        ((Switch) full.findViewById(R.id.ping_slide_button)).setChecked(true);
        Spinner refresh = full.findViewById(R.id.auto_refresh_spinner);
        // Position 2 of the spinner stores "Off" and hides the value label.
        refresh.setSelection(2);
        waitFor(() -> "Off".equals(OPSettingInfo.getAutoRefresh(context())));
        assertTrue(OPSettingInfo.isOffline(context()));
        assertEquals(View.GONE, full.findViewById(R.id.auto_refresh_val_label).getVisibility());
    }

    @Test
    public void offlineNoTrackingServiceStartsAndOnASlowConnectionAnEventWaitsInTheQueue() {
        OPSettingInfo.setCountry(context(), "India");
        ((Switch) Robolectric.buildActivity(SettingActivity.class).setup().get().findViewById(R.id.ping_slide_button)).setChecked(true);
        ((Switch) settings().findViewById(R.id.slow_conn_switch)).setChecked(true);
        // Services started earlier are cleared, so the loop below sees only what MainTabActivity
        // starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        Robolectric.buildActivity(MainTabActivity.class).setup();
        // Drains the started services one by one and fails if any of them is TimerService, so
        // offline mode keeps tracking off.
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            assertFalse(TimerService.class.getName().equals(started.getComponent().getClassName()));
        }

        // A connected mobile network of the EDGE type counts as slow. With the slow-connection
        // option on, the event goes to the queue instead of the server.
        shadowOf(context().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE,
                true, NetworkInfo.State.CONNECTED));
        PodTest.open("6001", "{\"shipmentStatus\":\"ETD\",\"loadingRequested\":true}").findViewById(R.id.pod_event_button).performClick();
        waitFor(() -> OPDatabaseHandler.getInstance(context()).isShipmentInQueue("6001"));
        // The server shipment has no events at all, so nothing was sent alongside the queued copy.
        assertFalse(server.store().podShipment("6001").has("events"));
    }

    @Test
    public void diagnosticsLogRequestsSetTheEndpointReloadLabelsAndCheckForUpdate() {
        SettingActivityV2 settings = settings();
        // Delivering a granted storage permission through the result callback turns logging on.
        settings.onRequestPermissionsResult(3, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(OPSettingInfo.isLoggingEnabled(context()));

        // UAT builds show the custom endpoint, which the requests then use
        assertEquals(View.VISIBLE, settings.findViewById(R.id.experimental_layout).getVisibility());
        // The endpoint field shows the server's address stored during setup. Each edit is stored
        // at once, trailing slash included, so the address is written back before any further
        // request goes out.
        assertEquals(server.url(), text(settings, R.id.end_point_field));
        ((EditText) settings.findViewById(R.id.end_point_field)).setText(server.url() + "/");
        assertEquals(server.url() + "/", OPSettingInfo.getCustomEndPoint(context()));
        ((EditText) settings.findViewById(R.id.end_point_field)).setText(server.url());

        // The labels are reloaded, and the test waits for the progress to hide before opening the
        // log.
        settings.findViewById(R.id.reload_label_button).performClick();
        waitFor(() -> settings.findViewById(R.id.progress_layout).getVisibility() == View.GONE);
        settings.findViewById(R.id.logging_layout).performClick();
        LogListActivity logs = Robolectric.buildActivity(LogListActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        ListView rows = logs.findViewById(R.id.log_list_view);
        // The newest log row is the labels request, with its version and language in the query.
        assertTrue(rows.getAdapter().getItem(0).toString().contains(server.url() + "/delivery/labels?version=569&lang=en"));

        settings.findViewById(R.id.check_for_update_button).performClick();
        // The update check answers with a dialog, found through its visible texts once the request
        // returns.
        waitFor(() -> visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Update available"));
        assertTrue(visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("You have 1.0 (1); 1.1 (2) is available."));

        settings.findViewById(R.id.about_x_layout).performClick();
        // These rows only start their screens, so the class name of each started intent is all
        // that is checked.
        assertEquals(AboutActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        settings.findViewById(R.id.queue_event_layout).performClick();
        assertEquals(OPQueueActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void networkInfoShowsTheConnectionAndTheSpeedTestFailsWithoutAnOutsideHost() {
        SettingActivityV2 settings = settings();
        settings.findViewById(R.id.network_layout).performClick();
        NetworkInfoActivity info = Robolectric.buildActivity(NetworkInfoActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        // The network screen shows the same type string that the settings screen computes.
        assertEquals(settings.getNetworkType(), text(info, R.id.network_val_label));
        // The request timing is shown in milliseconds.
        assertTrue(text(info, R.id.get_method_val_label).endsWith(" ms"));
        // the download from the outside host fails at once; the speed stays empty and the progress hides
        waitFor(() -> info.findViewById(R.id.progress_layout).getVisibility() == View.GONE);
        // With the download failing, the speed label stays empty and the progress still hides.
        assertEquals("", text(info, R.id.speed_val_label));
    }

    @Test
    public void logoutIsRefusedWhileTheQueueHoldsItems() {
        // A bare row in the "queue" table with a tag and a shipment id is enough for
        // isQueueAvailable to report waiting items.
        ContentValues queued = new ContentValues();
        queued.put("tag", "event_pickup_queue");
        queued.put("shipment_id", "1001");
        OPDatabaseHandler.getInstance(context()).getWritableDatabase().insert("queue", null, queued);
        SettingActivityV2 settings = settings();
        settings.findViewById(R.id.btn_exit).performClick();
        // The refusal is a toast only. The queue is kept, no screen starts, and the server still
        // maps the token to the phone.
        assertEquals("Queued items are still waiting to be sent; log out when they are sent", ShadowToast.getTextOfLatestToast());
        assertTrue(OPDatabaseHandler.getInstance(context()).isQueueAvailable());
        assertNull(shadowOf(settings).getNextStartedActivity());
        assertEquals("081234567890", server.store().phoneForToken(TOKEN));
    }

    @Test
    public void logoutClearsLocalDataEndsTheSessionAndOpensLoginAlsoOnTheNextStart() {
        // A shipment row and a log row are stored first, so that logging out can be seen to clear
        // both.
        ContentValues shipment = new ContentValues();
        shipment.put("id", "1001");
        shipment.put("data", "{\"id\":\"1001\"}");
        OPDatabaseHandler.getInstance(context()).getWritableDatabase().insert("shipments", null, shipment);
        OPDatabaseHandler.getInstance(context()).storeLog("back", "", "POST", "/x", "", "", "", "");
        SettingActivityV2 settings = settings();
        settings.findViewById(R.id.btn_exit).performClick();
        // Peeking waits for the start without taking it from the shadow's list, so the next line
        // can still read it.
        waitFor(() -> shadowOf(settings).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertTrue(settings.isFinishing());
        // An empty id finds nothing once the shipments table has been cleared.
        assertTrue(OPDatabaseHandler.getInstance(context()).getShipment("").isEmpty());
        assertFalse(OPDatabaseHandler.getInstance(context()).isLogAvailable());
        // The local sign-out is checked through "isLogin", which the test expects to read "true"
        // afterwards.
        assertEquals("true", ShareDataUtils.getSharedStringData(context(), "InsightSCSSP", "isLogin"));
        // The server has ended the session, so the token no longer maps to a phone.
        assertNull(server.store().phoneForToken(TOKEN));

        // The app started again: the sign-in screen, which first opens the first-run country setup (none stored).
        Intent start = shadowOf(Robolectric.buildActivity(OPSplashActivity.class).setup().get()).getNextStartedActivity();
        // After logging out, the splash screen sends the app straight to login.
        assertEquals(LoginActivity.class.getName(), start.getComponent().getClassName());
        Intent country = shadowOf(Robolectric.buildActivity(LoginActivity.class, start).setup().get()).getNextStartedActivity();
        assertEquals(CountrySetupActivity.class.getName(), country.getComponent().getClassName());
        // Country setup is started without the "fromLogin" extra.
        assertFalse(country.hasExtra("fromLogin"));
    }
}
