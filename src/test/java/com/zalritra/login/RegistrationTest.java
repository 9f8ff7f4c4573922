/*
 * Drives driver sign-up and activation through Robolectric against a BackendServer started fresh
 * for each test. One test walks the whole flow from the sign-in screen, where each screen is
 * reached with next, which builds the activity the previous screen last started. The other two
 * open one screen directly with a complete registration bean. Dialog texts are compared with
 * labels read from the server's English label store, so setUp stores those labels before any
 * screen is built, and tearDown stops the server.
 */
package com.zalritra.login;

import static com.zalritra.login.LoginTestSupport.awaitDialogText;
import static com.zalritra.login.LoginTestSupport.confirmDialog;
import static com.zalritra.login.LoginTestSupport.label;
import static com.zalritra.login.LoginTestSupport.next;
import static com.zalritra.testing.AppTestSupport.context;
import static com.zalritra.testing.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.EditText;
import android.widget.TextView;

import com.adiacipta.paptoslic.ACPapTos;
import com.zalritra.bean.OPSettingInfo;
import com.zalritra.bean.OPDriverRegistrationInfo;
import com.zalritra.delivery.LoginActivity;
import com.zalritra.delivery.R;
import com.zalritra.register.UserRegistrationActivationActivity;
import com.zalritra.register.UserRegistrationPersonalActivity;
import com.zalritra.register.UserRegistrationTermActivity;
import com.zalritra.register.UserRegistrationTruckActivity;
import com.zalritra.testing.AppTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import stub.backend.BackendServer;

/** Jobs A.7, A.8: a new driver registers from the sign-in screen and activates by the SMS code. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    /**
     * Number for a fresh registration. The refusal test uses 081298765432 instead, which it
     * expects the backend to report as an existing account.
     */
    private static final String NEW_PHONE = "081355556666";
    /**
     * Success dialogs are checked by their title view and refusals by their content view.
     */
    private static final int TITLE = cn.pedant.SweetAlert.R.id.title_text;
    private static final int CONTENT = cn.pedant.SweetAlert.R.id.content_text;

    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        // A new server per test, so registrations and activation codes from one test never reach
        // another.
        server = AppTestSupport.startBackend();
        AppTestSupport.storeLabels(server, "en");
        // The country is set in the app's settings before any screen is built.
        OPSettingInfo.setCountry(context(), "Indonesia");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Sets the text directly, with no key events. The screen still sees the change through any
     * text listeners it has.
     */
    private static void type(Activity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    /**
     * Fills every field the personal and truck screens would collect, so the terms and activation
     * screens can be opened without the earlier steps.
     */
    private static OPDriverRegistrationInfo registration(String phone) {
        OPDriverRegistrationInfo info = new OPDriverRegistrationInfo();
        info.setFirstName("Dewi");
        info.setLastName("Lestari");
        info.setMobileNumber(phone);
        info.setTruckPlate("B 1234 XY");
        info.setTruckType("CDD");
        info.setCarrierCode("CR01");
        info.setLicenseNumber("SIM-778899");
        return info;
    }

    private static <T extends Activity> T open(Class<T> type, OPDriverRegistrationInfo info) {
        // The bean travels under the "registration_info" extra, the same key the chained screens
        // are expected to read.
        return Robolectric.buildActivity(type, new Intent(context(), type).putExtra("registration_info", info)).setup().get();
    }

    /** The SMS the phone receives: a GSM deliver PDU with a UCS-2 body. */
    private static Intent sms(String body) {
        // Builds one PDU: a fixed header whose last byte is the body's length in bytes, followed
        // by the body.
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // UTF-16BE takes two bytes per character here. For example, "Code 12" is 7 characters and
        // gives 14 bytes, so the length byte is 14. Because that count is a single byte, the body
        // must stay short.
        byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
        byte[] head = {0x00, 0x04, 0x08, (byte) 0x81, 0x21, 0x43, 0x65, (byte) 0x87, 0x00, 0x08,
                0x62, 0x21, 0x21, 0x01, 0x00, 0x00, 0x00, (byte) text.length};
        pdu.write(head, 0, head.length);
        pdu.write(text, 0, text.length);
        // The extras match what an SMS_RECEIVED broadcast carries: an array of PDUs and the "3gpp"
        // format that tells the parser how to read them.
        return new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{pdu.toByteArray()}).putExtra("format", "3gpp");
    }

    @Test
    public void aNewDriverRegistersInThreeStepsAndTheSmsCodeActivatesTheAccount() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The register button on the sign-in screen starts the personal-details screen, which next
        // then picks up.
        login.findViewById(R.id.register_button).performClick();

        UserRegistrationPersonalActivity personal = next(login, UserRegistrationPersonalActivity.class);
        type(personal, R.id.first_name_field, "Dewi");
        type(personal, R.id.last_name_field, "Lestari");
        type(personal, R.id.mobile_field, NEW_PHONE);
        personal.findViewById(R.id.register_button).performClick();

        UserRegistrationTruckActivity truck = next(personal, UserRegistrationTruckActivity.class);
        // The truck screen shows the first and last names joined by one space.
        assertEquals("Dewi Lestari", ((TextView) truck.findViewById(R.id.name_label)).getText().toString());
        type(truck, R.id.plate_number_field, "B 1234 XY");
        type(truck, R.id.truck_type_field, "CDD");
        type(truck, R.id.license_field, "SIM-778899");
        type(truck, R.id.carrier_code_field, "CR01");
        truck.findViewById(R.id.register_button).performClick();

        UserRegistrationTermActivity term = next(truck, UserRegistrationTermActivity.class);
        TextView terms = term.findViewById(R.id.terms_label);
        ((Spanned) terms.getText()).getSpans(0, terms.length(), ClickableSpan.class)[0].onClick(terms);
        assertEquals(term.getString(com.adiacipta.paptoslic.R.string.tos),
                next(term, ACPapTos.class).getIntent().getStringExtra("content"));
        term.findViewById(R.id.register_button).performClick();
        // Passing null accepts any dialog that is showing. Sending the registration is checked
        // both by the dialog title and by the truck type the server stored.
        assertEquals(label(server, "registration_success"), awaitDialogText(null, TITLE));
        assertEquals("CDD", server.store().registration(NEW_PHONE).get("truckType").getAsString());
        // Confirming the success dialog is what starts the activation screen.
        confirmDialog();

        UserRegistrationActivationActivity activation = next(term, UserRegistrationActivationActivity.class);
        // The activation hint must name the phone the code was sent to.
        assertTrue(((TextView) activation.findViewById(R.id.activation_code_info_label)).getText().toString().contains(NEW_PHONE));
        // The real code is read from the server's store, so the screen has to pull it out of the
        // message text.
        activation.sendBroadcast(sms("Your activation code: " + server.store().activationCode(NEW_PHONE)));
        assertEquals(label(server, "activation_success"), awaitDialogText(null, TITLE));
        // Activation turns the pending registration into a driver record named from the first and
        // last names, and removes the registration.
        assertEquals(server.store().driver(NEW_PHONE).get("userName").getAsString(), "Dewi Lestari");
        assertNull(server.store().registration(NEW_PHONE));
    }

    @Test
    public void aTakenMobileNumberIsRefused() {
        UserRegistrationTermActivity term = open(UserRegistrationTermActivity.class, registration("081298765432"));
        term.findViewById(R.id.register_button).performClick();
        // The backend's refusal appears as dialog content, and no pending registration is left for
        // that number.
        assertEquals(label(server, "account_exist"), awaitDialogText(null, CONTENT));
        assertNull(server.store().registration("081298765432"));
    }

    @Test
    public void aWrongCodeIsRefusedAndAfterTheCountdownANewCodeCanBeSent() {
        // Creates a pending registration directly in the store and keeps the code it returns.
        String firstCode = server.store().addRegistration(NEW_PHONE, new com.google.gson.JsonObject());
        UserRegistrationActivationActivity activation = open(UserRegistrationActivationActivity.class, registration(NEW_PHONE));
        // Picks a code that is sure to differ: if the stored code is 000000 the test types 111111,
        // otherwise 000000.
        String wrong = "000000".equals(firstCode) ? "111111" : "000000";
        int[] fields = {R.id.code_field_1, R.id.code_field_2, R.id.code_field_3, R.id.code_field_4, R.id.code_field_5, R.id.code_field_6};
        // One digit per field. For i = 2, substring(2, 3) of "000000" is "0". No button is
        // clicked, so the check runs as soon as the sixth field changes.
        for (int i = 0; i < 6; i++) {
            type(activation, fields[i], wrong.substring(i, i + 1));
        }
        assertEquals(label(server, "invalid_activation_code"), awaitDialogText(null, CONTENT));
        // A wrong code keeps the pending registration.
        assertNotNull(server.store().registration(NEW_PHONE));
        confirmDialog();

        TextView resend = activation.findViewById(R.id.resend_code_action_label);
        // Moves the main looper's clock 301 seconds ahead, so the resend countdown posted on it
        // has run out and the label reads the resend action.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(301));
        assertEquals(label(server, "resend_code_action_label"), resend.getText().toString());
        // Remembers the refusal dialog, so the wait below accepts only a dialog shown after it.
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        resend.performClick();
        assertEquals(label(server, "activation_code_sent"), awaitDialogText(before, CONTENT));
        // Resending replaces the stored code with a new one.
        assertNotEquals(firstCode, server.store().activationCode(NEW_PHONE));
    }
}
