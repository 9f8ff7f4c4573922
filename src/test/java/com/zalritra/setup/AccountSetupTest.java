/*
 * Drives account setup under Robolectric against a local backend. It covers setup by phone number
 * and SMS PIN, refusal of an unknown number or a wrong PIN, migration of a stored old session, a
 * change of number that offers to clear queued data, and the return to setup when the server
 * refuses a session. setUp starts a backend for each test and grants the phone-state and SMS
 * permissions, and tearDown stops it. The helpers treat the fragment tagged "Account Setup" as the
 * current step, so tests wait on its class rather than on time, and every entry is submitted with
 * that step's continue button.
 */
package com.zalritra.setup;

import static com.zalritra.testing.AppTestSupport.context;
import static com.zalritra.testing.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalritra.bean.OPUserInfo;
import com.zalritra.delivery.GpsOnlyActivity;
import com.zalritra.delivery.MainTabActivity;
import com.zalritra.delivery.R;
import com.zalritra.delivery.ShareDataUtils;
import com.zalritra.testing.AppTestSupport;
import com.zalritra.tools.OPDatabaseHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stub.backend.BackendServer;

/** Jobs A.1, A.3, A.5, A.6: account setup by phone and PIN, migration, change of number, expiry. */
@RunWith(RobolectricTestRunner.class)
public class AccountSetupTest {

    /**
     * A number the backend accepts; its PIN and issued tokens are read back from the server's
     * store rather than written into the tests.
     */
    private static final String PHONE = "081234567890";

    private BackendServer server;

    @Before
    public void setUp() {
        server = AppTestSupport.startBackend();
        // Granted before any activity is built, so setup already holds them; the first test reads
        // the PIN from the last SMS sent through the SmsManager shadow.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.SEND_SMS);
    }

    @After
    public void tearDown() {
        // Stops the server from setUp, so each test runs against its own server.
        server.stop();
    }

    /**
     * Returns the view of whichever step is shown now; it looks the fragment up again on each
     * call, so after a step change it gives the new step's view, and it throws if no tagged
     * fragment exists yet.
     */
    private static View top(OPAccountSetupActivity activity) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("Account Setup");
        return fragment.getView();
    }

    private static <T extends Fragment> void waitForStep(OPAccountSetupActivity activity, Class<T> step) {
        // Polls until the tagged fragment is an instance of the given class; isInstance also
        // accepts subclasses.
        waitFor(() -> step.isInstance(activity.getSupportFragmentManager().findFragmentByTag("Account Setup")));
    }

    /** Language chosen (English), up to the phone number screen. */
    private OPAccountSetupActivity openPhoneStep(Intent intent) {
        OPAccountSetupActivity activity = Robolectric.buildActivity(OPAccountSetupActivity.class, intent).setup().get();
        // Without the editPhoneNumber extra the activity opens on the language list, so row 0
        // (English) is chosen and continue is awaited until enabled; with the extra the language
        // step is skipped and the phone step is awaited directly.
        if (intent == null || !intent.hasExtra("editPhoneNumber")) {
            ListView list = activity.findViewById(R.id.language_list_view);
            waitFor(() -> list.getVisibility() == View.VISIBLE);
            // getView builds a row only so performItemClick has a view to pass; the listener gets
            // position 0.
            list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
            Button languageContinue = activity.findViewById(R.id.continue_button);
            waitFor(languageContinue::isEnabled);
            languageContinue.performClick();
        }
        waitForStep(activity, OPMobileFragment.class);
        return activity;
    }

    private void enterPhone(OPAccountSetupActivity activity, String phone) {
        ((EditText) top(activity).findViewById(R.id.phone_number)).setText(phone);
        top(activity).findViewById(R.id.continue_button).performClick();
    }

    private void enterPin(OPAccountSetupActivity activity, String pin) {
        ((EditText) top(activity).findViewById(R.id.confirmation_code)).setText(pin);
        top(activity).findViewById(R.id.continue_button).performClick();
    }

    @Test
    public void newDriverSetsUpByPhoneAndPinAndTheNextStartOpensTheMainScreen() {
        OPAccountSetupActivity activity = openPhoneStep(null);
        enterPhone(activity, PHONE);
        waitForStep(activity, OPCodeFragment.class);
        // Every non-digit is stripped from the sent SMS text, so only the PIN's digits are
        // compared with the server's PIN for the number.
        assertEquals(server.store().pinFor(PHONE), shadowOf(android.telephony.SmsManager.getDefault())
                .getLastSentTextMessageParams().getText().replaceAll("\\D", ""));

        enterPin(activity, server.store().pinFor(PHONE));
        waitForStep(activity, OPFinishFragment.class);
        // The stored token must be the newest one the server issued for the number, the last entry
        // of tokensFor.
        assertEquals(server.store().tokensFor(PHONE).get(server.store().tokensFor(PHONE).size() - 1),
                OPUserInfo.getToken(context()));
        top(activity).findViewById(R.id.continue_button).performClick();

        assertEquals(MainTabActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Continuing from the finish step starts the main screen and finishes setup.
        assertTrue(activity.isFinishing());

        // A second setup activity, built with the session now stored, forwards straight to the
        // main screen without showing any step.
        OPAccountSetupActivity again = Robolectric.buildActivity(OPAccountSetupActivity.class).setup().get();
        assertEquals(MainTabActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anUnknownNumberAndAWrongPinAreRefusedOnTheirScreen() {
        OPAccountSetupActivity activity = openPhoneStep(null);
        enterPhone(activity, "089999999999");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // The toast text must match the phone_not_registered_toast label of the served English
        // pack, and the activity stays on the phone step.
        assertEquals(server.store().language("en").getAsJsonObject("labels").get("phone_not_registered_toast").getAsString(),
                ShadowToast.getTextOfLatestToast());
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("Account Setup") instanceof OPMobileFragment);

        enterPhone(activity, PHONE);
        waitForStep(activity, OPCodeFragment.class);
        // The toast count is taken before the PIN is sent, so the wait below needs a new toast and
        // is not satisfied by the earlier one.
        int toasts = ShadowToast.shownToastCount();
        // Picks a PIN sure to be wrong: 000000, unless that is the real PIN, in which case 111111.
        enterPin(activity, "000000".equals(server.store().pinFor(PHONE)) ? "111111" : "000000");
        waitFor(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals("Invalid PIN", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("Account Setup") instanceof OPCodeFragment);
        // An empty token shows that no session was stored after the refusal.
        assertEquals("", OPUserInfo.getToken(context()));
    }

    @Test
    public void aStoredOldSessionIsMigrated() {
        // These four values in the InsightSCSSP preferences (not logged in, an old token, number
        // and language) make setup open the migration step instead of the language list.
        ShareDataUtils.setSharedStringData(context(), "InsightSCSSP", "isLogin", "false");
        ShareDataUtils.setSharedStringData(context(), "InsightSCSSP", "token", "seed-token-budi-0001");
        ShareDataUtils.setSharedStringData(context(), "InsightSCSSP", "phoneNumber", PHONE);
        ShareDataUtils.setSharedStringData(context(), "InsightSCSSP", "language", "en");

        OPAccountSetupActivity activity = Robolectric.buildActivity(OPAccountSetupActivity.class).setup().get();
        waitForStep(activity, OPMigrateFragment.class);
        Button done = top(activity).findViewById(R.id.continue_button);
        // The continue button is awaited until enabled before the label and token are checked.
        waitFor(done::isEnabled);
        assertEquals(server.store().language("en").getAsJsonObject("labels").get("congrat_label").getAsString(),
                ((TextView) top(activity).findViewById(R.id.congratulation_label)).getText().toString());

        String newToken = OPUserInfo.getToken(context());
        // Migration swaps the old token for a new one bound to the same number, and the server no
        // longer knows the old token.
        assertNotEquals("seed-token-budi-0001", newToken);
        assertEquals(PHONE, server.store().phoneForToken(newToken));
        assertEquals(null, server.store().phoneForToken("seed-token-budi-0001"));
        done.performClick();
        assertEquals(MainTabActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void changingTheNumberOffersToCleanTheOldShipments() {
        // One row in the ping queue gives the finish step existing data, which the test sees as
        // the visible existing_shipment_layout.
        OPDatabaseHandler.getInstance(context()).createPingQueue("1", "2", "0", "0", "2026-01-01T00:00:00.000Z");
        Intent intent = new Intent(context(), OPAccountSetupActivity.class).putExtra("editPhoneNumber", "yes");
        OPAccountSetupActivity activity = openPhoneStep(intent);
        enterPhone(activity, "081298765432");
        waitForStep(activity, OPCodeFragment.class);
        enterPin(activity, server.store().pinFor("081298765432"));
        waitForStep(activity, OPFinishFragment.class);

        View finish = top(activity);
        assertEquals(View.VISIBLE, finish.findViewById(R.id.existing_shipment_layout).getVisibility());
        // Choosing the clean option before continuing empties the queue and stores the new number.
        finish.findViewById(R.id.clean_shipment_radio).performClick();
        finish.findViewById(R.id.continue_button).performClick();

        assertFalse(OPDatabaseHandler.getInstance(context()).isQueueAvailable());
        assertEquals("081298765432", OPUserInfo.getPhoneNumber(context()));
        assertEquals(MainTabActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** The server refused the session (FORBIDDEN_RESPONSE): the dialog's OK leads from the screen back to setup. */
    private static void refusedSessionLeadsBackToSetup(android.app.Activity screen) {
        // The broadcast makes the given screen show an alert; its positive button starts setup
        // with a status_403 extra and finishes the screen.
        screen.sendBroadcast(new Intent(MainTabActivity.FORBIDDEN_RESPONSE));
        waitFor(() -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null);
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // peek leaves the intent queued, so getNextStartedActivity below still returns it.
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);

        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(OPAccountSetupActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.hasExtra("status_403"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aRefusedSessionLeadsFromTheMainScreenBackToSetup() {
        refusedSessionLeadsBackToSetup(Robolectric.buildActivity(MainTabActivity.class).setup().get());
    }

    @Test
    public void aRefusedSessionLeadsABackgroundDriverFromTheTrackingScreenBackToSetup() {
        // The same refusal path is checked on the tracking screen as on the main screen.
        refusedSessionLeadsBackToSetup(Robolectric.buildActivity(GpsOnlyActivity.class).setup().get());
    }
}
