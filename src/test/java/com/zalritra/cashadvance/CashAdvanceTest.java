/*
 * Robolectric tests of requesting, listing and opening cash advances. Each test starts a local
 * BackendServer, seeds a session (token, phone, user name) in shared preferences and one shipment
 * row in the local database, and stores English labels. The server is stopped after each test.
 * Pickers that the form starts for a result are run as their own activities, and their results are
 * fed back into the form. Signing is done with touch events. Results are checked by reading what
 * the server stored under PHONE, and waitFor polls until asynchronous loads and submissions
 * finish.
 */
package com.zalritra.cashadvance;

import static com.zalritra.testing.AppTestSupport.context;
import static com.zalritra.testing.AppTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;

import stub.backend.BackendServer;

/** Jobs D.33 and D.34: request a cash advance with a signature; browse them and open one. */
@RunWith(RobolectricTestRunner.class)
public class CashAdvanceTest {

    /**
     * Must equal the seeded phoneNumber, because the server files each submitted cash advance
     * under it and the tests read them back by it.
     */
    private static final String PHONE = "081234567890";

    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.startBackend();
        // This token is accepted by the server; the session test replaces it with one the server
        // refuses.
        ShareDataUtils.setSharedStringData(context(), "InsightSCSSP", "token", "seed-token-budi-0001");
        ShareDataUtils.setSharedStringData(context(), "InsightSCSSP", "phoneNumber", PHONE);
        ShareDataUtils.setSharedStringData(context(), "InsightSCSSP", "userName", "Budi Santoso");
        // The only shipment row, so option 0 of the shipment picker gives the "SHP-1001" that the
        // tests expect.
        ContentValues shipment = new ContentValues();
        shipment.put("id", "1001");
        shipment.put("shipment_number", "SHP-1001");
        shipment.put("data", "{\"id\":\"1001\",\"shipmentNumber\":\"SHP-1001\"}");
        OPDatabaseHandler.getInstance(context()).getWritableDatabase().insert("shipments", null, shipment);
        // The toast texts compared below come from these English labels.
        AppTestSupport.storeLabels(server, "en");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * listFiles returns null on failure, and the folder may be empty; both give null, so waitFor
     * keeps polling.
     */
    private static File first(File[] files) {
        return files == null || files.length == 0 ? null : files[0];
    }

    /** Opens the picker the form started, taps an option and hands its result back to the form. */
    private static void pick(Activity form, int option) {
        // Takes the form's latest start-for-result, so this must follow the click that opened the
        // picker.
        Intent request = shadowOf(form).getNextStartedActivityForResult().intent;
        ReasonCodeDialogActivity picker = Robolectric.buildActivity(ReasonCodeDialogActivity.class, request).setup().get();
        ListView options = picker.findViewById(R.id.reason_code_list);
        // Position and id both equal option; the picker sets its result from the clicked item.
        options.performItemClick(options.getAdapter().getView(option, null, options), option, option);
        // Delivers the picker's result to the form the way the system would after the picker
        // finishes.
        shadowOf(form).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /**
     * A down, two moves and an up across the pad draw a stroke. Without this stroke the form
     * refuses to submit with the signature-required toast.
     */
    private static void sign(View pad) {
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 60, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, 120, 20, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 120, 20, 0));
    }

    private CashAdvanceFormActivity fillForm(String amount) {
        CashAdvanceFormActivity form = Robolectric.buildActivity(CashAdvanceFormActivity.class).setup().visible().get();
        form.findViewById(R.id.currency_label).performClick();
        // Currency option 0 is the one stored as "IDR" in the first test.
        pick(form, 0);
        form.findViewById(R.id.shipment_label).performClick();
        pick(form, 0);
        ((EditText) form.findViewById(R.id.amount_label)).setText(amount);
        ((EditText) form.findViewById(R.id.released_by_field)).setText("Hendra");
        return form;
    }

    @Test
    public void aSignedCashAdvanceReachesTheServerAndTheFeedReloadsWithIt() {
        // The feed is opened first and its row count saved, so the test can tell when the feed has
        // reloaded after the submission.
        ActivityController<CashAdvanceFeedActivity> feedController = Robolectric.buildActivity(CashAdvanceFeedActivity.class).setup();
        RecyclerView list = feedController.get().findViewById(R.id.fragment_list_rv);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        int before = list.getAdapter().getItemCount();

        CashAdvanceFormActivity form = fillForm("250,000");
        sign(form.findViewById(R.id.signature_pad));
        form.findViewById(R.id.submit_button).performClick();
        // The form finishes only once the submission is done, so the server store is complete
        // after this wait.
        waitFor(form::isFinishing);

        List<JsonObject> stored = server.store().cashAdvances(PHONE);
        // New entries are appended, so the last stored one is this submission.
        JsonObject created = stored.get(stored.size() - 1);
        // The grouped text "250,000" arrives as 250000.0.
        assertEquals(250000.0, created.get("amount").getAsDouble(), 0);
        assertEquals("IDR", created.get("currency").getAsString());
        assertEquals("SHP-1001", created.get("shipmentNbr").getAsString());
        assertEquals("Hendra", created.get("releasedBy").getAsString());
        assertFalse(created.get("signatureBase64").getAsString().isEmpty());
        // The already open feed grows without being reopened.
        waitFor(() -> list.getAdapter().getItemCount() > before);
    }

    @Test
    public void theMenuOpensTheFeedAndAnEntryOpensReadOnlyWithItsSignature() throws Exception {
        MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_cash_advances));
        // The menu item starts the feed, and that intent is reused to build it.
        Intent feedIntent = shadowOf(main).getNextStartedActivity();
        CashAdvanceFeedActivity feed = Robolectric.buildActivity(CashAdvanceFeedActivity.class, feedIntent).setup().visible().get();
        RecyclerView list = feed.findViewById(R.id.fragment_list_rv);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        list.measure(0, 0);
        // A RecyclerView creates view holders only after measure and layout; without them
        // findViewHolderForAdapterPosition returns null.
        list.layout(0, 0, 480, 2000);

        // the date group expands to its cash advance, which opens read-only
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.parent_layout).performClick();
        // Row 0 is a date group, and clicking it adds its cash advance as row 1.
        waitFor(() -> list.getAdapter().getItemCount() > 1);
        // Laid out again so row 1's holder exists before it is clicked.
        list.layout(0, 0, 480, 2000);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent open = shadowOf(feed).getNextStartedActivity();
        assertTrue(open.getBooleanExtra("cash_advance_read_only", false));

        CashAdvanceFormActivity form = Robolectric.buildActivity(CashAdvanceFormActivity.class, open).setup().get();
        assertEquals("SHP-1001", ((EditText) form.findViewById(R.id.shipment_label)).getText().toString());
        assertEquals("Hendra", ((EditText) form.findViewById(R.id.released_by_field)).getText().toString());
        // In read-only mode the submit button is hidden and the stored signature is shown as an
        // image.
        assertEquals(View.GONE, form.findViewById(R.id.submit_button).getVisibility());
        assertEquals(View.VISIBLE, form.findViewById(R.id.signature_img).getVisibility());
        // the signature image is fetched from the server into the cache, then shown from there
        File[] fetched = new File[1];
        // The cached copy's name starts with "image_"; the assignment inside the lambda keeps the
        // found file for the byte check.
        waitFor(() -> (fetched[0] = first(context().getCacheDir().listFiles((dir, name) -> name.startsWith("image_")))) != null);
        // The MIME decoder accepts line breaks inside the base64 text, and the fetched bytes must
        // equal the decoded signature exactly.
        assertArrayEquals(Base64.getMimeDecoder().decode(server.store().cashAdvances(PHONE).get(0)
                .get("signatureBase64").getAsString()), Files.readAllBytes(fetched[0].toPath()));
    }

    @Test
    public void aMissingSignatureOrAmountIsRefusedAndNothingIsSent() {
        int before = server.store().cashAdvances(PHONE).size();
        CashAdvanceFormActivity form = fillForm("");
        sign(form.findViewById(R.id.signature_pad));
        form.findViewById(R.id.submit_button).performClick();
        // A signed form with an empty amount is refused with the amount message.
        assertEquals("Amount must be more than zero", ShadowToast.getTextOfLatestToast());

        CashAdvanceFormActivity unsigned = fillForm("100");
        unsigned.findViewById(R.id.submit_button).performClick();
        // A valid amount without a signature is refused next, and the button stays usable for
        // another try.
        assertEquals(unsigned.getString(R.string.signature_required_label), ShadowToast.getTextOfLatestToast());
        assertTrue(unsigned.findViewById(R.id.submit_button).isEnabled());
        // Neither refused attempt reached the server.
        assertEquals(before, server.store().cashAdvances(PHONE).size());
    }

    @Test
    public void aLoneDecimalPointIsRefusedLikeAZeroAmount() {
        int before = server.store().cashAdvances(PHONE).size();
        // A lone "." has no digits and is treated like zero.
        CashAdvanceFormActivity form = fillForm(".");
        // the currency picker has answered, so the currency can be chosen again
        assertTrue(form.findViewById(R.id.currency_label).isEnabled());
        sign(form.findViewById(R.id.signature_pad));
        form.findViewById(R.id.submit_button).performClick();

        assertEquals("Amount must be more than zero", ShadowToast.getTextOfLatestToast());
        // After the refusal the button stays enabled, the form stays open and nothing is sent.
        assertTrue(form.findViewById(R.id.submit_button).isEnabled());
        assertFalse(form.isFinishing());
        assertEquals(before, server.store().cashAdvances(PHONE).size());
    }

    @Test
    public void aRefusedSessionShowsTheSessionExpiredDialog() {
        // The server refuses this token, which makes the feed raise the session-expired dialog.
        ShareDataUtils.setSharedStringData(context(), "InsightSCSSP", "token", "no-such-token");
        Robolectric.buildActivity(CashAdvanceFeedActivity.class).setup();
        // Only the dialog's presence is checked, not its text.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
