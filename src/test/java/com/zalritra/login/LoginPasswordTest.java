/*
 * Robolectric tests cover signing in again, resetting, retrieving and changing a password, and
 * picking a country, each against a fresh stub backend. setUp stores the English labels, a valid
 * token, the phone and a country. signIn leads LoginActivity through the account-setup fragments
 * for language, phone and PIN, using the PIN the stub server issued, and stops at the last step.
 * The assertions compare the shown texts with labels taken from the server, and the password,
 * token and mail state with the server's store.
 */
package com.zalritra.login;

import static com.zalritra.login.LoginTestSupport.awaitDialogText;
import static com.zalritra.login.LoginTestSupport.confirmDialog;
import static com.zalritra.login.LoginTestSupport.label;
import static com.zalritra.login.LoginTestSupport.next;
import static com.zalritra.testing.AppTestSupport.context;
import static com.zalritra.testing.AppTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalritra.bean.OPSettingInfo;
import com.zalritra.bean.OPUserInfo;
import com.zalritra.delivery.CountrySetupActivity;
import com.zalritra.delivery.LoginActivity;
import com.zalritra.delivery.MainTabActivity;
import com.zalritra.delivery.R;
import com.zalritra.delivery.ShareDataUtils;
import com.zalritra.passwd.OPChangePasswordActivity;
import com.zalritra.passwd.OPResetPasswordActivity;
import com.zalritra.passwd.RetrievePasswordActivity;
import com.zalritra.setup.OPAccountSetupActivity;
import com.zalritra.setup.OPCodeFragment;
import com.zalritra.setup.OPFinishFragment;
import com.zalritra.setup.OPMobileFragment;
import com.zalritra.testing.AppTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.backend.BackendServer;

/** Jobs A.6, A.9, A.10: sign in again, reset or retrieve a forgotten password, change it. */
@RunWith(RobolectricTestRunner.class)
public class LoginPasswordTest {

    private static final String PHONE = "081234567890";
    /**
     * The message view inside the SweetAlert dialogs, used to read a dialog's text with
     * awaitDialogText.
     */
    private static final int CONTENT = cn.pedant.SweetAlert.R.id.content_text;

    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.startBackend();
        AppTestSupport.storeLabels(server, "en");
        ShareDataUtils.setSharedStringData(context(), "InsightSCSSP", "token", "seed-token-budi-0001");
        ShareDataUtils.setSharedStringData(context(), "InsightSCSSP", "phoneNumber", PHONE);
        OPSettingInfo.setCountry(context(), "Indonesia");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Each setup step replaces the fragment registered under this tag, so the tests find the
     * current step by tag and check its class.
     */
    private static Fragment step(OPAccountSetupActivity setup) {
        return setup.getSupportFragmentManager().findFragmentByTag("Account Setup");
    }

    /**
     * Fills a field in the current step and presses that step's continue button, which moves the
     * flow on.
     */
    private static void enter(OPAccountSetupActivity setup, int field, String text) {
        ((EditText) step(setup).getView().findViewById(field)).setText(text);
        step(setup).getView().findViewById(R.id.continue_button).performClick();
    }

    /**
     * The confirmation gets the same text as the new password, so the tests exercise length,
     * sameness and the old-password check rather than a mismatch.
     */
    private static void changePassword(OPChangePasswordActivity screen, String current, String newPassword) {
        ((EditText) screen.findViewById(R.id.current_password_field)).setText(current);
        ((EditText) screen.findViewById(R.id.new_password_field)).setText(newPassword);
        ((EditText) screen.findViewById(R.id.confirm_password_field)).setText(newPassword);
        screen.findViewById(R.id.change_password_button).performClick();
    }

    /** Sign in on LoginActivity through the phone and PIN setup, up to its last step. */
    private OPAccountSetupActivity signIn(LoginActivity login) {
        // Granted before the click, so the flow never stops on a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.SEND_SMS);
        login.findViewById(R.id.login_button).performClick();
        OPAccountSetupActivity setup = next(login, OPAccountSetupActivity.class);
        ListView languages = setup.findViewById(R.id.language_list_view);
        // The language list loads from the server. Position 0 is picked once it has rows, and
        // continue is enabled only after a pick.
        waitFor(() -> languages.getAdapter() != null && languages.getAdapter().getCount() > 0);
        languages.performItemClick(languages.getAdapter().getView(0, null, languages), 0, 0);
        waitFor(() -> setup.findViewById(R.id.continue_button).isEnabled());
        setup.findViewById(R.id.continue_button).performClick();
        waitFor(() -> step(setup) instanceof OPMobileFragment);
        enter(setup, R.id.phone_number, PHONE);
        waitFor(() -> step(setup) instanceof OPCodeFragment);
        // The PIN is read from the stub store, where the server kept what it would have sent for
        // this phone.
        enter(setup, R.id.confirmation_code, server.store().pinFor(PHONE));
        // Stops on the finish step without pressing its continue, so each caller chooses what
        // follows.
        waitFor(() -> step(setup) instanceof OPFinishFragment);
        return setup;
    }

    @Test
    public void afterAnExpiredSessionTheDriverSignsInAgainByPhoneAndPin() {
        // A finished account setup plus the status_403 extra make LoginActivity open as a re-login
        // after a refused session.
        ShareDataUtils.setSharedBooleanData(context(), "InsightSCSSP", "account_setup_done", true);
        signIn(Robolectric.buildActivity(LoginActivity.class,
                new Intent(context(), LoginActivity.class).putExtra("status_403", "403")).setup().get());

        // Sign-in must replace the old token with a new one that the server maps to the same
        // phone.
        assertNotEquals("seed-token-budi-0001", OPUserInfo.getToken(context()));
        assertEquals(PHONE, server.store().phoneForToken(OPUserInfo.getToken(context())));
    }

    @Test
    public void aForgottenPasswordIsResetByPhoneOrRetrievedByEmail() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.reset_password_button).performClick();
        OPResetPasswordActivity reset = next(login, OPResetPasswordActivity.class);
        // The reset screen is filled in beforehand with the phone stored in the preferences.
        assertEquals(PHONE, ((EditText) reset.findViewById(R.id.mobile_field)).getText().toString());
        reset.findViewById(R.id.retrieve_button).performClick();
        assertEquals(label(server, "reset_passwd_success_desc"), awaitDialogText(null, CONTENT));
        confirmDialog();
        // A reset marks a password change as due both on the device and on the server, and the
        // server password no longer matches the old one.
        assertTrue(OPUserInfo.isPasswordJustChanged(context()));
        assertTrue(server.store().isPasswordChangeRequired(PHONE));
        assertNotEquals("budi2026", server.store().password(PHONE));

        login.findViewById(R.id.retrieve_password_button).performClick();
        RetrievePasswordActivity retrieve = next(login, RetrievePasswordActivity.class);
        ((EditText) retrieve.findViewById(R.id.edt_email)).setText("budi.santoso@example.com");
        retrieve.findViewById(R.id.btn_save).performClick();
        waitFor(retrieve::isFinishing);
        assertEquals(label(server, "sentto_your_registeredemail"), ShadowToast.getTextOfLatestToast());
        // The server records each password mail as an email and phone pair; the first pair must be
        // the one just sent.
        assertArrayEquals(new String[]{"budi.santoso@example.com", PHONE}, server.store().passwordMails().get(0));
    }

    @Test
    public void afterAResetTheDriverMustSetANewPasswordAndThenReachesTheMainScreen() {
        // An ended token and a server-side reset put the driver where only a fresh sign-in with
        // the temporary password works.
        ShareDataUtils.setSharedStringData(context(), "InsightSCSSP", "token", "ended-token");
        String temporary = server.store().resetPassword(PHONE);
        OPUserInfo.setPasswordJustChanged(context(), true);
        OPAccountSetupActivity setup = signIn(Robolectric.buildActivity(LoginActivity.class).setup().get());
        // Pressing the finish step's continue leads to the main screen.
        step(setup).getView().findViewById(R.id.continue_button).performClick();
        MainTabActivity main = next(setup, MainTabActivity.class);

        // Because a password change is flagged as due, the main screen hands over to the change
        // screen and finishes itself.
        OPChangePasswordActivity change = next(main, OPChangePasswordActivity.class);
        assertTrue(main.isFinishing());
        changePassword(change, temporary, "jalan2026");
        assertEquals(label(server, "change_passwd_success"), awaitDialogText(null, CONTENT));
        confirmDialog();

        // After the success dialog is confirmed, the change screen starts the main screen again,
        // and both flags are cleared.
        assertEquals(MainTabActivity.class.getName(), shadowOf(change).getNextStartedActivity().getComponent().getClassName());
        assertEquals("jalan2026", server.store().password(PHONE));
        assertFalse(server.store().isPasswordChangeRequired(PHONE));
        assertFalse(OPUserInfo.isPasswordJustChanged(context()));
    }

    @Test
    public void aTooShortAnUnchangedOrAWrongOldPasswordIsRefused() {
        OPChangePasswordActivity change = Robolectric.buildActivity(OPChangePasswordActivity.class).setup().get();
        // "abc" has 3 characters, below the 6 to 20 range, so it is refused on the device with a
        // toast rather than a dialog.
        changePassword(change, "budi2026", "abc");
        assertEquals(label(server, "password_6_to_20"), ShadowToast.getTextOfLatestToast());

        changePassword(change, "budi2026", "budi2026");
        // A new password equal to the old one is refused with a dialog, which is confirmed before
        // the next try.
        assertEquals(label(server, "new_and_old_passwd_same"), awaitDialogText(null, CONTENT));
        confirmDialog();

        // The dialog shown so far, the one just confirmed, is passed to the wait for the next
        // dialog's text.
        Dialog before = ShadowDialog.getLatestDialog();
        changePassword(change, "wrong-old", "jalan2026");
        assertEquals(label(server, "old_passwd_incorrect"), awaitDialogText(before, CONTENT));
        // After all three refusals, the server still holds the original password.
        assertEquals("budi2026", server.store().password(PHONE));
    }

    @Test
    public void theCountryIsChosenFromTheServersList() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.country_button).performClick();
        CountrySetupActivity countries = next(login, CountrySetupActivity.class);
        ListView list = countries.findViewById(R.id.country_list_view);
        waitFor(() -> list.getAdapter() != null);
        // The picker lists every country the server returns. Position 1 is Philippines, which is
        // saved as the country, and the picker finishes.
        assertEquals(server.store().countries().size(), list.getAdapter().getCount());
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);

        assertTrue(countries.isFinishing());
        assertEquals("Philippines", OPSettingInfo.getCountry(context()));
        // A freshly built LoginActivity shows the chosen country in its country button, using the
        // string format of that button.
        assertEquals(String.format(login.getString(R.string.login_country_button), "Philippines"),
                ((TextView) Robolectric.buildActivity(LoginActivity.class).setup().get().findViewById(R.id.country_button)).getText().toString());
    }

    @Test
    public void aFirstRunCountryPickShowsTheSignInScreenInTheCountrysLanguage() {
        // An empty country marks a first run. LoginActivity then opens the country picker by
        // itself, with no click.
        OPSettingInfo.setCountry(context(), "");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Before a country is picked, the title shows the English labels stored in setUp.
        assertEquals("Sign in", ((TextView) login.findViewById(R.id.login_title_label)).getText().toString());
        CountrySetupActivity countries = next(login, CountrySetupActivity.class);
        ListView list = countries.findViewById(R.id.country_list_view);
        waitFor(() -> list.getAdapter() != null);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        waitFor(countries::isFinishing);

        // After the pick, the picker starts a new LoginActivity whose title comes from the "id"
        // labels, the language of the country at position 0.
        LoginActivity signIn = next(countries, LoginActivity.class);
        assertEquals(server.store().language("id").getAsJsonObject("labels").get("login_title_label").getAsString(),
                ((TextView) signIn.findViewById(R.id.login_title_label)).getText().toString());
    }

    @Test
    public void aFirstRunPickOfACountryWithoutLabelsOffersARetryInsteadOfHanging() {
        OPSettingInfo.setCountry(context(), "");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        CountrySetupActivity countries = next(login, CountrySetupActivity.class);
        ListView list = countries.findViewById(R.id.country_list_view);
        waitFor(() -> list.getAdapter() != null);
        // Position 4 of the server's list is Hong Kong, checked by its name label before the
        // click.
        View hongKong = list.getAdapter().getView(4, null, list);
        // the server has no labels for Hong Kong's language (zh-Hant)
        assertEquals("Hong Kong", ((TextView) hongKong.findViewById(R.id.lang_name_label)).getText().toString());
        list.performItemClick(hongKong, 4, 4);
        waitFor(() -> "Failed to fetch language data".equals(ShadowToast.getTextOfLatestToast()));

        // On the failure, the picker shows its retry view, hides the progress view and stays open
        // instead of finishing.
        assertEquals(View.VISIBLE, countries.findViewById(R.id.retry_layout).getVisibility());
        assertEquals(View.GONE, countries.findViewById(R.id.progress_layout).getVisibility());
        assertFalse(countries.isFinishing());
    }
}
