/*
 * Lets a signed-in user change their password by typing the current one, a new one and a
 * confirmation, checking them on the device and then sending the change to the server. onCreate
 * wires the views and loads every text from OPLanguageHandler. onClick either validates the form
 * and calls changePassword, or toggles masking on one field. The listener attached in
 * changePassword reads the numeric "status" of the reply and shows a matching dialog. On success
 * it stores the new password in shared data and clears the change-required setting, and once the
 * dialog is confirmed it opens MainTabActivity or finishes, depending on the callerActivity extra.
 * progressLayout is shown while a request runs. A logout path (proceedLogout then exitLogin) and a
 * MainTask-based request path (loadData) read string status codes instead.
 */
package com.zalritra.passwd;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.zalritra.bean.OPSettingInfo;
import com.zalritra.bean.OPUserInfo;
import com.zalritra.delivery.LoginActivity;
import com.zalritra.delivery.MainApplication;
import com.zalritra.delivery.MainTabActivity;
import com.zalritra.delivery.R;
import com.zalritra.delivery.ShareDataUtils;
import com.zalritra.delivery.TimerService;
import com.zalritra.delivery.Utils;
import com.zalritra.httprequest.MainTask;
import com.zalritra.httprequest.OPMainNetworkHandler;
import com.zalritra.lang.OPLanguageHandler;
import com.zalritra.tools.OPDatabaseHandler;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own View.OnClickListener, so the change button and the three eye icons all go
 * through the single onClick below, told apart by view id.
 */
public class OPChangePasswordActivity extends AppCompatActivity implements View.OnClickListener{

    /**
     * Used only by the debug log written when the back key is pressed on one of this screen's
     * dialogs.
     */
    private static final String TAG = "OPChangePwdActivity";
    /**
     * Text is read from these fields as typed. Validation trims copies of the text, but the
     * untrimmed strings are what get compared, sent and stored.
     */
    private EditText currentPasswordField, newPasswordField, confirmPasswordField;
    /**
     * The three icon views act as show/hide toggles for their password fields; statusLabel is the
     * text inside the loading overlay.
     */
    private TextView currentPasswordIcon, newPasswordIcon, confirmPasswordIcon, statusLabel;
    /**
     * Each wrapper carries the floating hint for its field, set from localized strings in
     * onCreate.
     */
    private TextInputLayout currentPasswordInputLayout, newPasswordInputLayout, confirmPasswordInputLayout;
    /**
     * Loading overlay, hidden at start, made visible when a request begins and hidden again by the
     * reply handlers.
     */
    private RelativeLayout progressLayout;
    /**
     * One flag per field records which masking state its icon last applied. Java fields start
     * false, so all three begin false even though only the last has an explicit initializer.
     */
    private boolean showCurrentPassword, showNewPassword,
            showConfirmPassword = false;
    /**
     * Kept as a field because reply callbacks set it back to enabled after each answer; loadData
     * disables it before its request.
     */
    private Button changeButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to run before setContentView, because Android rejects feature
        // requests once content has been added.
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_change_password_hero);

        // Registers this activity with the application object right after its layout is set.
        MainApplication.getInstance().addActivity(OPChangePasswordActivity.this);

        // The typeface is loaded from assets once here and applied to the title and the change
        // button only.
        Typeface typeface = Typeface.createFromAsset(getAssets(), "HurmeGeometricSans-Bold.ttf");

        // On Lollipop and later the layout is extended under the status bar while staying stable.
        // Older versions instead hide the status bar with the full-screen window flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        } else {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // Runs after the layout flags so the transparent status bar shows the content drawn
        // beneath it.
        changeStatusBarColor();

        ImageView bgHeader = (ImageView) findViewById(R.id.bg_header);

        progressLayout = (RelativeLayout) findViewById (R.id.progress_layout);
        // Hidden until changePassword, exitLogin or another request shows it.
        progressLayout.setVisibility(View.GONE);

        statusLabel = (TextView) findViewById(R.id.loading_label);
        // Every visible text comes from OPLanguageHandler keys rather than Android string
        // resources, so wording follows that handler's language choice.
        statusLabel.setText(OPLanguageHandler.getInstance(this.getApplicationContext()).getStringValue("button_loading"));
        TextView titleLabel = (TextView) findViewById(R.id.title_label);
        titleLabel.setTypeface(typeface);
        TextView subtitleLabel = (TextView) findViewById(R.id.subtitle_label);
        changeButton = (Button) findViewById(R.id.change_password_button);

        // Title, subtitle and button labels are looked up by key each time; the handler instance
        // is fetched with the application context, not the activity.
        titleLabel.setText(OPLanguageHandler.getInstance(this.getApplicationContext()).getStringValue("change_passwd_text"));
        subtitleLabel.setText(OPLanguageHandler.getInstance(this.getApplicationContext()).getStringValue("change_passwd_subtitle"));
        changeButton.setText(OPLanguageHandler.getInstance(this.getApplicationContext()).getStringValue("change_button"));
        changeButton.setTypeface(typeface);

        currentPasswordField = (EditText) findViewById(R.id.current_password_field);
        newPasswordField = (EditText) findViewById(R.id.new_password_field);
        confirmPasswordField = (EditText) findViewById(R.id.confirm_password_field);

        currentPasswordInputLayout = (TextInputLayout) findViewById (R.id.current_password_input_layout);
        newPasswordInputLayout = (TextInputLayout) findViewById (R.id.new_password_input_layout);
        confirmPasswordInputLayout = (TextInputLayout) findViewById (R.id.confirm_password_input_layout);

        // Hints go on the TextInputLayout wrappers rather than the EditTexts, so they float above
        // the text once the user types.
        currentPasswordInputLayout.setHint(OPLanguageHandler.getInstance(this.getApplicationContext()).getStringValue("current_passwd_hint"));
        newPasswordInputLayout.setHint(OPLanguageHandler.getInstance(this.getApplicationContext()).getStringValue("new_passwd_hint"));
        confirmPasswordInputLayout.setHint(OPLanguageHandler.getInstance(this.getApplicationContext()).getStringValue("confirm_passwd_hint"));

        currentPasswordIcon = (TextView) findViewById(R.id.current_password_icon);
        newPasswordIcon = (TextView) findViewById(R.id.new_password_icon);
        confirmPasswordIcon = (TextView) findViewById(R.id.confirm_password_icon);

        // All four listeners point at this activity, so any new clickable view needs its own case
        // in onClick's switch.
        changeButton.setOnClickListener(this);
        currentPasswordIcon.setOnClickListener(this);
        newPasswordIcon.setOnClickListener(this);
        confirmPasswordIcon.setOnClickListener(this);
    }

    /**
     * Only has an effect on Lollipop and later. Below that, the full-screen flag set in onCreate
     * already hides the status bar.
     */
    private void changeStatusBarColor() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // setStatusBarColor only takes effect when the window draws its own system bar
            // backgrounds, so this flag must be added first.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports the screen to Firebase Analytics on every resume with the name "Change Password"
        // and the class's simple name, so returning to the screen counts again.
        Utils.recordScreenViewForFirebaseAnalytics(this, "Change Password", this.getClass().getSimpleName());
    }

    @Override
    public void onBackPressed() {

        // When launched with callerActivity "LoginActivity" the activity just finishes with the
        // default animation. With any other caller value, or no extra at all, it finishes with the
        // push-right animation pair.
        if (getIntent().hasExtra("callerActivity")) {
            if (getIntent().getStringExtra("callerActivity").equals("LoginActivity")) {
                finish();
            } else {
                finish();
                overridePendingTransition(com.adiacipta.paptoslic.R.anim.push_right_in, com.adiacipta.paptoslic.R.anim.push_right_out);
            }
        } else {
            finish();
            overridePendingTransition(com.adiacipta.paptoslic.R.anim.push_right_in, com.adiacipta.paptoslic.R.anim.push_right_out);
        }
    }

    /**
     * Clears local session state in a fixed order: location tracking, queued database rows, cached
     * location values, the DC user flag, logging, the log, expense and chat tables, and
     * notifications. Only then does it call exitLogin to tell the server. The local cleanup is
     * done before the server answers, so it has already happened whatever the reply is.
     */
    private void proceedLogout() {

        OPSettingInfo.setIsLogin(getApplicationContext(), "true");

        // The service is stopped only when its singleton exists. stopLocationService is called on
        // the instance before stopService so tracking ends before the service goes away.
        if (TimerService.getInstance() != null) {
            TimerService.getInstance().stopLocationService();
            stopService (new Intent(this, TimerService.class));
        }

        // The tables cleared depend on the schema version. For example, version 2 clears only the
        // queue table, version 3 or 4 clears queue and shipment tables, and version 1 clears
        // neither.
        if(OPDatabaseHandler.getInstance(getApplicationContext()).getDatabaseVersion() == 2){
            OPDatabaseHandler.getInstance(getApplicationContext()).resetQueueTable();
        }

        if(OPDatabaseHandler.getInstance(getApplicationContext()).getDatabaseVersion() >= 3){
            OPDatabaseHandler.getInstance(getApplicationContext()).resetQueueAndShipmentTable();
        }

        // Blanks the last ping time and the cached position, speed and bearing, so no value from
        // this session stays in settings.
        OPSettingInfo.setLastPingTime (getApplicationContext(), "");
        OPSettingInfo.setLatitude (getApplicationContext(), "");
        OPSettingInfo.setLongitude (getApplicationContext(), "");
        OPSettingInfo.setSpeed (getApplicationContext(), "");
        OPSettingInfo.setBearing (getApplicationContext(), "");

        // The flag is written only when it is currently set, so an account that is not a DC user
        // causes no write.
        if (OPUserInfo.isDcUser(getApplicationContext())) {
            OPUserInfo.setDcUser(getApplicationContext(), false);
        }

        OPSettingInfo.setLoggingEnabled (getApplicationContext(), false);

        OPDatabaseHandler.getInstance(this.getApplicationContext()).resetLogTable();
        OPDatabaseHandler.getInstance(this.getApplicationContext()).resetExpenseTable();
        OPDatabaseHandler.getInstance(this.getApplicationContext()).resetChatsTable();

        // getSystemService can return null, so notifications are cancelled only when a manager is
        // available.
        NotificationManager notificationManager = (NotificationManager) getSystemService (Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancelAll();
        }

        exitLogin();
    }

    /**
     * Shows the overlay and runs MainTask with the "back" action. The reply is read as JSON whose
     * "status" is compared as a string.
     */
    private void exitLogin () {

        this.progressLayout.setVisibility(View.VISIBLE);

        MainTask mainTask = new MainTask (this);
        mainTask.setMainTaskListener(new MainTask.MainTaskListener() {
            @Override
            public void result(String val) {

                System.out.println("IKT-logout-result: " + val);

                // Checks the application context before touching settings or starting activities
                // from this callback.
                if (getApplicationContext() != null) {
                    if (val != null) {

                        try {
                            JSONObject object = new JSONObject(val);

                            String status = object.optString("status");

                            // Statuses "1", "401" and "403" all take the same path: log a "login"
                            // analytics event with variant LOGOUT, send the broadcast, open
                            // LoginActivity and finish this screen. Any other status, such as "0",
                            // leaves the user here with only the overlay hidden.
                            if ("1".equals(status)) {

                                Bundle params = new Bundle ();
                                params.putString (FirebaseAnalytics.Param.ITEM_ID, OPUserInfo.getPhoneNumber(getApplicationContext()));
                                params.putString (FirebaseAnalytics.Param.ITEM_NAME, OPUserInfo.getUserName(getApplicationContext()));
                                params.putString (FirebaseAnalytics.Param.ITEM_VARIANT, "LOGOUT");

                                // The event name is "login" for logouts too; only ITEM_VARIANT
                                // "LOGOUT" tells them apart in analytics.
                                MainApplication.getFirebaseAnalyticsInstance().logEvent ("login", params);

                                // Sent as an implicit broadcast with this action string before
                                // LoginActivity starts.
                                Intent intent = new Intent ("com.zalritra.delivery.EDIT_PHONE_NUMBER_INTENT_FILTER");
                                sendBroadcast(intent);

                                Intent iLogin = new Intent(OPChangePasswordActivity.this, LoginActivity.class);
                                startActivity(iLogin);
                                finish();
                                // overridePendingTransition is called right after finish so the
                                // bottom-in animation replaces the default transition.
                                overridePendingTransition (com.adiacipta.paptoslic.R.anim.bottomin, R.anim.normal);

                            } else if ("401".equals(status)) {

                                Bundle params = new Bundle ();
                                params.putString (FirebaseAnalytics.Param.ITEM_ID, OPUserInfo.getPhoneNumber(getApplicationContext()));
                                params.putString (FirebaseAnalytics.Param.ITEM_NAME, OPUserInfo.getUserName(getApplicationContext()));
                                params.putString (FirebaseAnalytics.Param.ITEM_VARIANT, "LOGOUT");

                                MainApplication.getFirebaseAnalyticsInstance().logEvent ("login", params);

                                Intent intent = new Intent ("com.zalritra.delivery.EDIT_PHONE_NUMBER_INTENT_FILTER");
                                sendBroadcast(intent);

                                Intent iLogin = new Intent(OPChangePasswordActivity.this, LoginActivity.class);
                                startActivity(iLogin);
                                finish();
                                overridePendingTransition (com.adiacipta.paptoslic.R.anim.bottomin, R.anim.normal);

                            } else if ("403".equals(status)) {

                                Bundle params = new Bundle ();
                                params.putString (FirebaseAnalytics.Param.ITEM_ID, OPUserInfo.getPhoneNumber(getApplicationContext()));
                                params.putString (FirebaseAnalytics.Param.ITEM_NAME, OPUserInfo.getUserName(getApplicationContext()));
                                params.putString (FirebaseAnalytics.Param.ITEM_VARIANT, "LOGOUT");

                                MainApplication.getFirebaseAnalyticsInstance().logEvent ("login", params);

                                Intent intent = new Intent ("com.zalritra.delivery.EDIT_PHONE_NUMBER_INTENT_FILTER");
                                sendBroadcast(intent);

                                Intent iLogin = new Intent(OPChangePasswordActivity.this, LoginActivity.class);
                                startActivity(iLogin);
                                finish();
                                overridePendingTransition (com.adiacipta.paptoslic.R.anim.bottomin, R.anim.normal);
                            }

                            // Runs after every parsed status, including the branches that already
                            // finished the activity, so the overlay is never left showing once the
                            // JSON was read.
                            progressLayout.setVisibility(View.GONE);

                        } catch (JSONException e) {

                            // A reply that is not valid JSON only hides the overlay and prints the
                            // stack trace; the user stays on this screen.
                            progressLayout.setVisibility(View.GONE);

                            e.printStackTrace();
                        }
                    }
                }
            }
        });
        mainTask.execute ("back");
    }

    public boolean isEmail(String string) {
        String regex = "^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$";
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(string);
        return m.matches();
    }

    @Override
    public void onClick(View v) {

        // Dispatches on the clicked view's id. Ids with no case here fall through the switch and
        // nothing happens.
        switch (v.getId()) {

            case R.id.change_password_button:

                // Checks run in a fixed order and stop at the first failure, which shows a toast
                // and calls Utils.goyangTextField on the offending field: current password empty
                // or blank, new password empty, blank or badly formed, confirmation empty, blank
                // or badly formed, then new and confirmation unequal.
                if (TextUtils.isEmpty(currentPasswordField.getText())) {
                    Toast.makeText(this, OPLanguageHandler.getInstance(this.getApplicationContext()).getStringValue("enter_current_password"),
                            Toast.LENGTH_SHORT).show();
                    Utils.goyangTextField(currentPasswordField);
                } else if (currentPasswordField.getText().toString().trim().equals("")) {
                    Toast.makeText(this, OPLanguageHandler.getInstance(this.getApplicationContext()).getStringValue("enter_current_password"),
                            Toast.LENGTH_SHORT).show();
                    Utils.goyangTextField(currentPasswordField);
                } else if ("".equals(newPasswordField.getText().toString())) {
                    Toast.makeText(this, OPLanguageHandler.getInstance(this.getApplicationContext()).getStringValue("enter_new_password"),
                            Toast.LENGTH_SHORT).show();
                    Utils.goyangTextField(newPasswordField);
                } else if (newPasswordField.getText().toString().trim().equals("")) {
                    Toast.makeText(this, OPLanguageHandler.getInstance(this.getApplicationContext()).getStringValue("enter_new_password"),
                            Toast.LENGTH_SHORT).show();
                    Utils.goyangTextField(newPasswordField);
                } else if (!newPasswordField.getText().toString().trim().matches("^[ A-Za-z0-9_@.,:/#&+?\\-%$!*()]{6,20}$")) {
                    Toast.makeText(this, OPLanguageHandler.getInstance(this.getApplicationContext()).getStringValue("password_6_to_20"),
                            Toast.LENGTH_SHORT).show();
                    Utils.goyangTextField(newPasswordField);
                } else if ("".equals(confirmPasswordField.getText().toString())) {
                    Toast.makeText(this, OPLanguageHandler.getInstance(this.getApplicationContext()).getStringValue("enter_confirm_password"), Toast.LENGTH_SHORT).show();
                    Utils.goyangTextField(confirmPasswordField);
                } else if ("".equals(confirmPasswordField.getText().toString().trim())    ){
                    Toast.makeText(this, OPLanguageHandler.getInstance(this.getApplicationContext()).getStringValue("enter_confirm_password"),
                            Toast.LENGTH_SHORT).show();
                    Utils.goyangTextField(confirmPasswordField);
                } else if (!confirmPasswordField.getText().toString().trim().matches("^[ A-Za-z0-9_@.,:/#&+?\\-%$!*()]{6,20}$")) {
                    Toast.makeText(this, OPLanguageHandler.getInstance(this.getApplicationContext()).getStringValue("password_6_to_20"),
                            Toast.LENGTH_SHORT).show();
                    Utils.goyangTextField(confirmPasswordField);
                } else if (!newPasswordField.getText().toString().equals(confirmPasswordField.getText().toString())) {
                    Toast.makeText(this, OPLanguageHandler.getInstance(this.getApplicationContext()).getStringValue("password_not_match"),
                            Toast.LENGTH_SHORT).show();
                    Utils.goyangTextField(newPasswordField);
                    Utils.goyangTextField(confirmPasswordField);
                } else {
                    // Reached only when every check passed. Both fields are then sent exactly as
                    // typed, including any leading or trailing spaces.
                    changePassword();
                }
                break;

            // When the flag is true, a tap shows the "off" icon, clears the flag and removes the
            // transformation so the text appears in plain form. When it is false, a tap shows the
            // "on" icon, sets the flag and applies PasswordTransformationMethod so the text is
            // masked. The new and confirm cases below follow the same pattern.
            case R.id.current_password_icon:
                if (showCurrentPassword) {
                    currentPasswordIcon.setBackgroundResource(R.drawable.ic_visibility_off);
                    showCurrentPassword = false;
                    currentPasswordField.setTransformationMethod(null);
                } else {
                    currentPasswordIcon.setBackgroundResource(R.drawable.ic_visibility_on);
                    showCurrentPassword = true;
                    currentPasswordField.setTransformationMethod(new PasswordTransformationMethod());
                }
                break;

            case R.id.new_password_icon:
                if (showNewPassword) {
                    newPasswordIcon.setBackgroundResource(R.drawable.ic_visibility_off);
                    showNewPassword = false;
                    newPasswordField.setTransformationMethod(null);
                } else {
                    newPasswordIcon.setBackgroundResource(R.drawable.ic_visibility_on);
                    showNewPassword = true;
                    newPasswordField.setTransformationMethod(new PasswordTransformationMethod());
                }
                break;

            case R.id.confirm_password_icon:
                if (showConfirmPassword) {
                    confirmPasswordIcon.setBackgroundResource(R.drawable.ic_visibility_off);
                    showConfirmPassword = false;
                    confirmPasswordField.setTransformationMethod(null);
                } else {
                    confirmPasswordIcon.setBackgroundResource(R.drawable.ic_visibility_on);
                    showConfirmPassword = true;
                    confirmPasswordField.setTransformationMethod(new PasswordTransformationMethod());
                }
                break;
        }
    }

    /**
     * Shows the overlay, attaches the reply listener and only then starts the request. The
     * callbacks therefore always find the listener in place.
     */
    private void changePassword () {
        this.progressLayout.setVisibility (View.VISIBLE);

        OPMainNetworkHandler networkHandler = new OPMainNetworkHandler (OPChangePasswordActivity.this);
        networkHandler.setMainNetworkHandlerListener(new OPMainNetworkHandler.OPMainNetworkHandlerListener() {
            @Override
            public void onFailure(String message) {

                progressLayout.setVisibility(View.GONE);
                changeButton.setEnabled(true)            ;
                // Uses the dialog subclass so the back key cannot dismiss it; only the confirm
                // button closes it.
                new CustomSweetAlertDialog(OPChangePasswordActivity.this, SweetAlertDialog.ERROR_TYPE)
                        .setTitleText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("failed_text"))
                        .setContentText("Owh... " + OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("sorry_problem_toast"))
                        .setConfirmText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("ok_button"))
                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                sweetAlertDialog.dismissWithAnimation();
                            }
                        })
                        .show();
            }

            @Override
            public void onResponse(String response) {

                // The overlay is hidden before the reply is parsed, so it also goes away when
                // parsing fails.
                progressLayout.setVisibility(View.GONE);

                try {

                    JSONObject object = new JSONObject(response);

                    // A missing "status" key falls back to 0 and is shown as invalid credentials.
                    // Android's optInt also turns a numeric string such as "3" into 3.
                    int statusCode = object.optInt("status", 0);

                    switch (statusCode) {

                        // Codes map to messages as follows: -1 change failed, 0 invalid
                        // credentials, 1 success, 2 new password empty, 3 new password same as
                        // old, 4 old password incorrect. Any other value gets the generic
                        // "Oops..." dialog.
                        case -1:

                            changeButton.setEnabled(true);
                            new CustomSweetAlertDialog(OPChangePasswordActivity.this, SweetAlertDialog.ERROR_TYPE)
                                    .setTitleText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("failed_text"))
                                    .setContentText("Oops... " + OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("change_password_failed"))
                                    .setConfirmText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("ok_button"))
                                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                                            sweetAlertDialog.dismissWithAnimation();
                                        }
                                    })
                                    .show();

                            break;

                        case 0:

                            changeButton.setEnabled(true);
                            new CustomSweetAlertDialog(OPChangePasswordActivity.this, SweetAlertDialog.ERROR_TYPE)
                                    .setTitleText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("failed_text"))
                                    .setContentText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("invalid_credential") + ".")
                                    .setConfirmText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("ok_button"))
                                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                                            sweetAlertDialog.dismissWithAnimation();
                                        }
                                    })
                                    .show();

                            break;

                        case 1:

                           changeButton.setEnabled(true);

                           // Saves the new password in the "InsightSCSSP" shared data under
                           // "password". This has to happen before the dialog's confirm handler
                           // clears the fields, because it reads newPasswordField directly.
                           ShareDataUtils.setSharedStringData(OPChangePasswordActivity.this, "InsightSCSSP", "password", newPasswordField.getText().toString());
                           // Clears the change-required setting right away, before the user
                           // confirms the dialog.
                           OPSettingInfo.setChangePasswordRequired(getApplicationContext(), false);

                           new CustomSweetAlertDialog(OPChangePasswordActivity.this, SweetAlertDialog.SUCCESS_TYPE)
                                   .setTitleText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("password_changed"))
                                   .setContentText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("change_passwd_success"))
                                   .setConfirmText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("ok_button"))
                                   .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                       @Override
                                       public void onClick(SweetAlertDialog sweetAlertDialog) {

                                           sweetAlertDialog.dismissWithAnimation();

                                           // Also switches off fingerprint login after a change.
                                           OPUserInfo.setPasswordJustChanged (getApplicationContext(), false);
                                           OPUserInfo.setLoginFingerPrintEnabled(getApplicationContext(), false);

                                           // The fields are emptied only after the password has
                                           // been stored, so no typed password stays on screen.
                                           currentPasswordField.setText("");
                                           newPasswordField.setText("");
                                           confirmPasswordField.setText("");

                                           // With callerActivity "LoginActivity" the user goes on
                                           // to MainTabActivity and this screen finishes. With no
                                           // extra it just finishes with the push-right animation.
                                           // With any other caller value the dialog closes and the
                                           // activity stays open with empty fields.
                                           if (getIntent().hasExtra("callerActivity")) {
                                               if (getIntent().getStringExtra("callerActivity").equals("LoginActivity")) {

                                                   Intent main = new Intent(OPChangePasswordActivity.this, MainTabActivity.class);
                                                   startActivity(main);
                                                   finish();
                                                   overridePendingTransition(R.anim.rotate_in, R.anim.rotate_out);
                                               }
                                           } else {
                                               finish();
                                               overridePendingTransition(com.adiacipta.paptoslic.R.anim.push_right_in, com.adiacipta.paptoslic.R.anim.push_right_out);
                                           }
                                       }
                                   })
                                   .show();

                           break;

                        case 2:

                            changeButton.setEnabled(true);
                            new CustomSweetAlertDialog(OPChangePasswordActivity.this, SweetAlertDialog.ERROR_TYPE)
                                    .setTitleText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("failed_text"))
                                    .setContentText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("new_passwd_empty"))
                                    .setConfirmText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("ok_button"))
                                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                                            sweetAlertDialog.dismissWithAnimation();
                                        }
                                    })
                                    .show();

                            break;

                        case 3:

                            changeButton.setEnabled(true);
                            new CustomSweetAlertDialog(OPChangePasswordActivity.this, SweetAlertDialog.ERROR_TYPE)
                                    .setTitleText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("failed_text"))
                                    .setContentText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("new_and_old_passwd_same"))
                                    .setConfirmText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("ok_button"))
                                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                                            sweetAlertDialog.dismissWithAnimation();
                                        }
                                    })
                                    .show();
                            break;

                        case 4:
                            changeButton.setEnabled(true);
                            new CustomSweetAlertDialog(OPChangePasswordActivity.this, SweetAlertDialog.ERROR_TYPE)
                                    .setTitleText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("failed_text"))
                                    .setContentText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("old_passwd_incorrect"))
                                    .setConfirmText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("ok_button"))
                                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                                            sweetAlertDialog.dismissWithAnimation();
                                        }
                                    })
                                    .show();
                            break;

                        default:

                            changeButton.setEnabled(true);
                            new CustomSweetAlertDialog(OPChangePasswordActivity.this, SweetAlertDialog.ERROR_TYPE)
                                    .setTitleText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("failed_text"))
                                    .setContentText("Oops... " + OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("sorry_problem_toast"))
                                    .setConfirmText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("ok_button"))
                                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                                            sweetAlertDialog.dismissWithAnimation();
                                        }
                                    })
                                    .show();

                            break;
                    }

                    } catch (JSONException e) {
                        // Invalid JSON ends in a generic dialog whose text starts with "Woof...".
                        // That prefix sets it apart from the "Owh..." failure dialog and the
                        // "Oops..." fallback.
                        e.printStackTrace();

                    changeButton.setEnabled(true);
                    new CustomSweetAlertDialog(OPChangePasswordActivity.this, SweetAlertDialog.ERROR_TYPE)
                            .setTitleText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("failed_text"))
                            .setContentText("Woof... " + OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("sorry_problem_toast"))
                            .setConfirmText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("ok_button"))
                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    sweetAlertDialog.dismissWithAnimation();
                                }
                            })
                            .show();

                    }
            }

            @Override
            public void onResponseWithErrorCode(String response) {

            }
        });
        // Arguments go in the order current password, then new password, both untrimmed.
        networkHandler.changePassword (currentPasswordField.getText().toString (), newPasswordField.getText().toString());
    }

    /**
     * Another request path built on MainTask. It disables the button first and reads string status
     * codes: "200" is success, while "401" and "403" show the server's "message" in a toast. Any
     * other status, a null reply or invalid JSON leaves the button disabled.
     */
    private void loadData () {

        changeButton.setEnabled(false);

        MainTask mainTask = new MainTask (this);
        mainTask.setMainTaskListener(new MainTask.MainTaskListener() {
            @Override
            public void result(String val) {
                System.out.println ("IKT-change password-result: " + val);

                if (val != null) {
                    try {
                        JSONObject obj = new JSONObject (val);

                        String status = obj.optString ("status");

                        if ("200".equals(status)) {

                            changeButton.setEnabled(true);

                            // As in changePassword, the new password is stored and the
                            // change-required setting cleared before the user confirms the dialog.
                            ShareDataUtils.setSharedStringData(OPChangePasswordActivity.this, "InsightSCSSP", "password", newPasswordField.getText().toString());
                            OPSettingInfo.setChangePasswordRequired(getApplicationContext(), false);

                            new CustomSweetAlertDialog(OPChangePasswordActivity.this, SweetAlertDialog.SUCCESS_TYPE)
                                    .setTitleText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("password_changed"))
                                    .setContentText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("change_passwd_success"))
                                    .setConfirmText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("ok_button"))
                                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                                            sweetAlertDialog.dismissWithAnimation();

                                            // Reuses onBackPressed for navigation after success,
                                            // so the LoginActivity caller check there decides the
                                            // exit animation.
                                            onBackPressed();
                                        }
                                    })
                                    .show();

                        } else if ("401".equals(status)) {

                            changeButton.setEnabled(true);

                            String message = obj.optString ("message");
                            // The toast shows the server's "message" text as is. If the key is
                            // missing, optString returns an empty string and the toast is empty.
                            Toast.makeText(OPChangePasswordActivity.this, message, Toast.LENGTH_SHORT).show();

                        } else if ("403".equals(status)) {
                            changeButton.setEnabled(true);

                            String message = obj.optString ("message");
                            Toast.makeText(OPChangePasswordActivity.this, message, Toast.LENGTH_SHORT).show();
                        }

                    } catch (JSONException e) {
                        // Invalid JSON and a null reply both show the localized change-failed
                        // toast, and the button stays disabled in both cases.
                        Toast.makeText(OPChangePasswordActivity.this, OPLanguageHandler.getInstance(OPChangePasswordActivity.this.getApplicationContext()).getStringValue("change_password_failed"),
                                Toast.LENGTH_SHORT).show();
                        e.printStackTrace();

                    }
                } else {
                    Toast.makeText(OPChangePasswordActivity.this, OPLanguageHandler.getInstance(OPChangePasswordActivity.this.getApplicationContext()).getStringValue("change_password_failed"),
                            Toast.LENGTH_SHORT).show();

                }
            }
        });

        // MainTask takes the action name first, then the new password, the current password and
        // the literal "true". The password order here is the reverse of
        // networkHandler.changePassword.
        mainTask.execute ("changePassword", newPasswordField.getText().toString (), currentPasswordField.getText().toString (), "true");
    }

    // Custom Sweet Alert Dialog tidak bisa pencet back button
    private class CustomSweetAlertDialog extends SweetAlertDialog {

        /**
         * Passes the context and alert type straight to SweetAlertDialog; this activity uses it
         * with ERROR_TYPE and SUCCESS_TYPE.
         */
        CustomSweetAlertDialog(Context context, int alertType) {
            super(context, alertType);
        }

        /**
         * Leaves out the superclass call, so the back key only writes a debug log and the dialog
         * stays up until its confirm button is pressed.
         */
        @Override
        public void onBackPressed() {
            Log.d(TAG, "onBackPressed: IKT-no, back cannot be pressed here");
        }
    }
}
