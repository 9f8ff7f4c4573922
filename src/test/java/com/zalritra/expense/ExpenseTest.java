/*
 * Robolectric tests drive the expense form, the expense feed, the finish dialog and the
 * pending-expense reminder against a stub backend that is started fresh for each test and stopped
 * after it. setUp seeds the signed-in user's preferences, one local shipment row, the English
 * labels, the camera and storage permissions, free storage space and the photo folder. fillForm
 * builds a filled-in form through pick, and tab reads one of the feed's lists. Each test then
 * checks the activities' screens and what the backend's store recorded.
 */
package com.zalritra.expense;

import static com.zalritra.testing.AppTestSupport.context;
import static com.zalritra.testing.AppTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zalritra.bean.OPExpenseInfo;
import com.zalritra.bean.OPSettingInfo;
import com.zalritra.bean.PickupPicInfo;
import com.zalritra.delivery.MainTabActivity;
import com.zalritra.delivery.R;
import com.zalritra.delivery.ShareDataUtils;
import com.zalritra.epod.ReasonCodeDialogActivity;
import com.zalritra.testing.AppTestSupport;
import com.zalritra.tools.OPDatabaseHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import stub.backend.BackendServer;

/** Jobs D.30 to D.32: submit an expense with its receipt photo; browse and open one; the reminder. */
@RunWith(RobolectricTestRunner.class)
public class ExpenseTest {

    /**
     * Stored in the preferences as the signed-in phone, and also the key for reading this user's
     * expenses and photos back from server.store().
     */
    private static final String PHONE = "081234567890";

    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.startBackend();
        // Each pair goes into the InsightSCSSP preferences the app reads. Language "en" matches
        // the labels stored at storeLabels below, which the assertions on English texts depend on.
        String[][] prefs = {{"token", "seed-token-budi-0001"}, {"phoneNumber", PHONE}, {"userName", "Budi Santoso"},
                {"language", "en"}, {"country", "Indonesia"}};
        for (String[] pref : prefs) {
            ShareDataUtils.setSharedStringData(context(), "InsightSCSSP", pref[0], pref[1]);
        }
        // This row is the shipment the form's first picker option yields: the first test finds its
        // id in shipmentIdList, and the read-only test sees its shipment number as the label.
        ContentValues shipment = new ContentValues();
        shipment.put("id", "1001");
        shipment.put("shipment_number", "SHP-1001");
        shipment.put("data", "{\"id\":\"1001\",\"shipmentNumber\":\"SHP-1001\"}");
        OPDatabaseHandler.getInstance(context()).getWritableDatabase().insert("shipments", null, shipment);
        AppTestSupport.storeLabels(server, "en");
        // With both permissions granted, tapping the photo area starts the camera intent directly
        // rather than asking for permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Registers external storage with 1000000 blocks in total and 500000 free and available,
        // so any free-space check the app makes sees room.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 500000, 500000);
        // the photo folder the app's earlier photos live in; FileProvider keeps roots of an earlier test
        new File(Environment.getExternalStorageDirectory(), "openport/photo").mkdirs();
        // sCache is a private static map, read with get(null). Clearing it makes FileProvider
        // build its roots again for this test's storage directory.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Opens the picker the form started, waits for its options, taps one and hands the result back. */
    private static void pick(Activity form, int option) {
        // getNextStartedActivityForResult removes the request it returns, so each call to pick
        // consumes the picker opened by the click just before it.
        Intent request = shadowOf(form).getNextStartedActivityForResult().intent;
        // Built from the form's own request, so the picker gets the extras that choose which list
        // it shows.
        ReasonCodeDialogActivity picker = Robolectric.buildActivity(ReasonCodeDialogActivity.class, request).setup().get();
        ListView options = picker.findViewById(R.id.reason_code_list);
        // The options load asynchronously. Waiting until the count exceeds option makes the index
        // valid before the click.
        waitFor(() -> options.getAdapter().getCount() > option);
        options.performItemClick(options.getAdapter().getView(option, null, options), option, option);
        // Delivers the picker's result code and intent to the form, as the framework would when
        // the picker finishes.
        shadowOf(form).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /** Fills the form: shipment, category "Fuel", the amount and, when asked, a receipt photo. */
    private ExpenseFormActivity fillForm(String amount, boolean photo) throws Exception {
        ExpenseFormActivity form = Robolectric.buildActivity(ExpenseFormActivity.class).setup().visible().get();
        form.findViewById(R.id.shipment_label).performClick();
        // Option 0 is the seeded shipment. For the category picker below, option 0 is the category
        // the tests expect as "Fuel".
        pick(form, 0);
        form.findViewById(R.id.category_label).performClick();
        pick(form, 0);
        ((EditText) form.findViewById(R.id.amount_label)).setText(amount);
        if (photo) {
            form.findViewById(R.id.expense_photo_layout).performClick();
            Intent camera = shadowOf(form).getNextStartedActivityForResult().intent;
            // No camera runs under Robolectric, so the test writes the picture itself to the file
            // the form asked for. It uses the last segment of EXTRA_OUTPUT inside the app's photo
            // folder.
            Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            File taken = new File(Environment.getExternalStorageDirectory(), "openport/photo/" + output.getLastPathSegment());
            // A 64x48 RGB image written by ImageIO, so the file is a real, decodable JPEG.
            ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", taken);
            shadowOf(form).receiveResult(camera, Activity.RESULT_OK, new Intent());
            // The add-photo prompt disappears once the form has taken the photo, which marks the
            // end of filling.
            waitFor(() -> form.findViewById(R.id.add_photo_label).getVisibility() == View.GONE);
        }
        return form;
    }

    /**
     * Tabs come in fragment-manager order: position 0 holds the pending list and position 1 the
     * submitted list, as the tests' counts show.
     */
    private static ListView tab(ExpenseFeedActivity feed, int position) {
        List<Fragment> tabs = feed.getSupportFragmentManager().getFragments();
        return tabs.get(position).getView().findViewById(R.id.expense_list);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void anExpenseWithItsPhotoReachesTheServerIsConfirmedAndListedAsSubmitted() throws Exception {
        ExpenseFormActivity form = fillForm("250000", true);
        form.findViewById(R.id.submit_button).performClick();
        // Submitting is asynchronous. peek waits without consuming, so the get on the next line
        // still finds the finish dialog's intent.
        waitFor(() -> shadowOf(form).peekNextStartedActivityForResult() != null);
        Intent finish = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(ExpenseFinishDialogActivity.class.getName(), finish.getComponent().getClassName());

        // The stub store already holds one expense for this phone (the refusal tests still count
        // 1), so the new one is the last.
        List<JsonObject> stored = server.store().expenses(PHONE);
        JsonObject created = stored.get(stored.size() - 1);
        assertEquals("Fuel", created.get("type").getAsString());
        assertEquals(250000.0, created.get("amount").getAsDouble(), 0);
        assertEquals("IDR", created.get("expenseCurrency").getAsString());
        assertEquals("1001", created.getAsJsonArray("shipmentIdList").get(0).getAsString());
        File sent = new File(Environment.getExternalStorageDirectory(), "openport/photo/" + created.get("photoFileName").getAsString());
        // The bytes the server received must equal the file written at the camera step, named by
        // the photoFileName the app sent.
        assertArrayEquals(Files.readAllBytes(sent.toPath()), server.store().expensePhoto(PHONE, created.get("id").getAsString()));

        ExpenseFinishDialogActivity confirmation = Robolectric.buildActivity(ExpenseFinishDialogActivity.class, finish).setup().get();
        assertEquals("Thank you, Budi Santoso!", text(confirmation, R.id.finish_expense_subtitle1));
        confirmation.findViewById(R.id.done_button).performClick();
        // Passing the confirmation's result back to the form is what makes the form finish.
        shadowOf(form).receiveResult(finish, shadowOf(confirmation).getResultCode(), shadowOf(confirmation).getResultIntent());
        assertTrue(form.isFinishing());

        ExpenseFeedActivity feed = Robolectric.buildActivity(ExpenseFeedActivity.class).setup().visible().get();
        assertEquals(0, tab(feed, 0).getAdapter().getCount());
        ListView submitted = tab(feed, 1);
        assertEquals(1, submitted.getAdapter().getCount());
        View row = submitted.getAdapter().getView(0, null, submitted);
        assertEquals("Fuel", ((TextView) row.findViewById(R.id.expense_item_type)).getText().toString());
        // The amount is shown with currency, thousands grouping and two decimals: 250000 becomes
        // "IDR 250,000.00".
        assertEquals("IDR 250,000.00", ((TextView) row.findViewById(R.id.expense_item_amount)).getText().toString());
    }

    @Test
    public void anExpenseMadeOfflineIsListedPendingAtOnceIsRemindedOfAndIsSentAgainFromTheForm() throws Exception {
        // The feed opens before the form, so the later counts show that its pending list updates
        // while it stays open.
        ExpenseFeedActivity feed = Robolectric.buildActivity(ExpenseFeedActivity.class).setup().visible().get();
        ExpenseFormActivity form = fillForm("75000", true);
        // Set only after fillForm, because the pickers still need the real server. Port 1 on
        // loopback refuses connections, which stands in for having no network.
        OPSettingInfo.setCustomEndPoint(context(), "http://127.0.0.1:1");
        form.findViewById(R.id.submit_button).performClick();
        waitFor(() -> "Connection problem. Please try again later.".equals(ShadowToast.getTextOfLatestToast()));
        // Still only the pre-seeded expense, so the failed submit stored nothing on the server.
        assertEquals(1, server.store().expenses(PHONE).size());
        waitFor(() -> tab(feed, 0).getAdapter().getCount() == 1);

        AlarmManager alarms = (AlarmManager) context().getSystemService(Context.ALARM_SERVICE);
        // The reminder is an alarm whose PendingIntent targets OPExpensePendingReceiver. Calling
        // onReceive below fires it without advancing time.
        Intent alarm = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(OPExpensePendingReceiver.class.getName(), alarm.getComponent().getClassName());
        // Registers media data for the default notification sound, so a MediaPlayer the receiver
        // opens on that sound finds something to play.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context(),
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)), new ShadowMediaPlayer.MediaInfo());
        new OPExpensePendingReceiver().onReceive(context(), alarm);
        NotificationManager notifications = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification reminder = shadowOf(notifications).getNotification(1114);
        assertNotNull(reminder);
        assertEquals("Expenses not sent", shadowOf(reminder).getContentTitle().toString());

        // the pending expense opens in the form, which sends it once the server is reachable
        ListView pending = tab(feed, 0);
        pending.performItemClick(pending.getAdapter().getView(0, null, pending), 0, 0);
        ExpenseFormActivity again = Robolectric.buildActivity(ExpenseFormActivity.class,
                shadowOf(feed).getNextStartedActivityForResult().intent).setup().get();
        // The form for a pending expense shows its buttons, and the photo taken earlier is already
        // attached.
        assertEquals(View.VISIBLE, again.findViewById(R.id.btn_layout).getVisibility());
        assertEquals(View.GONE, again.findViewById(R.id.add_photo_label).getVisibility());
        // Points the app back at the stub server, so the resend can succeed.
        OPSettingInfo.setCustomEndPoint(context(), server.url());
        again.findViewById(R.id.submit_button).performClick();
        waitFor(() -> shadowOf(again).peekNextStartedActivityForResult() != null);
        Intent finish = shadowOf(again).getNextStartedActivityForResult().intent;
        ExpenseFinishDialogActivity confirmation = Robolectric.buildActivity(ExpenseFinishDialogActivity.class, finish).setup().get();
        confirmation.findViewById(R.id.done_button).performClick();
        shadowOf(again).receiveResult(finish, shadowOf(confirmation).getResultCode(), shadowOf(confirmation).getResultIntent());
        // Index 1 is the resent expense, because index 0 is the one already in the store.
        assertEquals(75000.0, server.store().expenses(PHONE).get(1).get("amount").getAsDouble(), 0);
        waitFor(() -> tab(feed, 0).getAdapter().getCount() == 0 && tab(feed, 1).getAdapter().getCount() == 1);
    }

    @Test
    public void theMenuOpensTheFeedAndASubmittedExpenseOpensReadOnlyWithTheServersPhoto() {
        // Stored locally as already submitted. Its photo file does not exist on the device, so the
        // read-only form must fetch it from the server.
        OPExpenseInfo seeded = new OPExpenseInfo();
        seeded.setId(7001);
        seeded.setType("Parking");
        seeded.setAmount(20000);
        seeded.setDate("2026-12-05");
        seeded.setExpenseCurrency("IDR");
        seeded.getShipmentIdList().add("1001");
        PickupPicInfo photo = new PickupPicInfo();
        photo.setFileName("1765001234567.jpg");
        seeded.getPhotos().add(photo);
        OPDatabaseHandler.getInstance(context()).storeExpense(seeded);

        MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        // The menu opens the feed with a plain startActivity, so getNextStartedActivity finds it.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_expenses));
        ExpenseFeedActivity feed = Robolectric.buildActivity(ExpenseFeedActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().visible().get();
        ListView submitted = tab(feed, 1);
        submitted.performItemClick(submitted.getAdapter().getView(0, null, submitted), 0, 0);
        Intent open = shadowOf(feed).getNextStartedActivity();
        assertTrue(open.getBooleanExtra("expense_form_read_only", false));

        ExpenseFormActivity view = Robolectric.buildActivity(ExpenseFormActivity.class, open).setup().get();
        assertEquals("Parking", text(view, R.id.category_label));
        // The stored ISO date is shown as day, short month name and year.
        assertEquals("5 Dec 2026", text(view, R.id.expense_date_field));
        waitFor(() -> view.findViewById(R.id.add_photo_label).getVisibility() == View.GONE);
        // A non-empty file under the seeded name shows the form downloaded the photo into the
        // photo folder.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "openport/photo/1765001234567.jpg").length() > 0);
        // The shipment number arrives asynchronously, resolved from the stored id "1001" through
        // the seeded shipment row.
        waitFor(() -> "SHP-1001".equals(text(view, R.id.shipment_label)));
    }

    @Test
    public void anEmptyAmountIsRefusedAndNothingIsSent() throws Exception {
        // No photo here, so the only missing input is the amount.
        ExpenseFormActivity form = fillForm("", false);
        form.findViewById(R.id.submit_button).performClick();
        // The check happens on the device before any request: the toast is read right after the
        // click, the button stays usable and the store still holds just its seeded expense.
        assertEquals("Please enter the amount", ShadowToast.getTextOfLatestToast());
        assertTrue(form.findViewById(R.id.submit_button).isEnabled());
        assertEquals(1, server.store().expenses(PHONE).size());
    }

    @Test
    public void aRefusedSessionShowsTheSessionExpiredDialog() throws Exception {
        ExpenseFormActivity form = fillForm("5000", true);
        // The token is swapped after filling, because the pickers still need the valid token. The
        // server refuses the submit, and the app answers with an alert dialog while storing
        // nothing.
        ShareDataUtils.setSharedStringData(context(), "InsightSCSSP", "token", "no-such-token");
        form.findViewById(R.id.submit_button).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(1, server.store().expenses(PHONE).size());
    }
}
