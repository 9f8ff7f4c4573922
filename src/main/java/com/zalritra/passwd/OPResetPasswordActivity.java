/*
 * Lets a user ask for a password reset by entering a phone number, which may be prefilled from the
 * "phoneNumber" intent extra. onCreate builds the screen with localized text from
 * OPLanguageHandler. onClick checks the number and only then calls resetPassword. resetPassword
 * shows a loading overlay, registers a listener on an OPMainNetworkHandler and sends the number.
 * The listener maps the numeric "status" of the reply to a success or error dialog. For status 0
 * or 1, the success dialog's confirm button records the password change and closes the screen.
 * Every dialog is a CustomSweetAlertDialog, which ignores the back key.
 */
package com.zalritra.passwd;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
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

import com.zalritra.bean.OPUserInfo;
import com.zalritra.delivery.MainApplication;
import com.zalritra.delivery.R;
import com.zalritra.delivery.Utils;
import com.zalritra.httprequest.OPMainNetworkHandler;
import com.zalritra.lang.OPLanguageHandler;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class OPResetPasswordActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "ResetPasswdActivity";

    /**
     * Read twice per tap: once for validation in onClick and once as the request argument at the
     * end of resetPassword.
     */
    private EditText phoneNumberField;
    private TextView statusLabel;
    /**
     * Loading overlay. It is hidden at creation, shown when a request starts, and hidden again in
     * onResponse and onFailure.
     */
    private RelativeLayout progressLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature must be requested before setContentView; requesting it after content
        // is added makes Android throw.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_reset_password_hero);

        MainApplication.getInstance().addActivity(this);

        // The bold font is loaded once here and applied to both the retrieve button and the title
        // label.
        Typeface fontBold = Typeface.createFromAsset(getAssets(), "HurmeGeometricSans-Bold.ttf");

        // lay the content out behind the status bar, or hide it on older versions
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View decorView = getWindow().getDecorView();
            // LAYOUT_STABLE with LAYOUT_FULLSCREEN lets the layout draw under the status bar while
            // keeping the insets fixed. The transparent bar colour set in changeStatusBarColor
            // then lets the header show through.
            int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            decorView.setSystemUiVisibility(uiOptions);
        } else {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        changeStatusBarColor();

        ImageView headerImage = (ImageView) findViewById(R.id.bg_header);
        progressLayout = (RelativeLayout) findViewById(R.id.progress_layout);
        // The overlay stays hidden until resetPassword shows it.
        progressLayout.setVisibility(View.GONE);

        statusLabel = (TextView) findViewById(R.id.loading_label);
        // The loading text is set now, so the overlay is ready when it appears.
        statusLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("button_loading"));

        TextView commandLabel = (TextView) findViewById(R.id.command_label);

        TextInputLayout phoneNumberLayout = (TextInputLayout) findViewById(R.id.mobile_input_layout);

        phoneNumberField = (EditText) findViewById(R.id.mobile_field);
        // Prefilled only when the caller passes the extra; otherwise the field starts empty.
        if (getIntent().hasExtra("phoneNumber")) {
            String phoneNumber = getIntent().getStringExtra("phoneNumber");
            phoneNumberField.setText(phoneNumber);
        }

        TextView rightIcon = (TextView) findViewById(R.id.mobile_clear_icon);
        Button retrieveButton = (Button) findViewById(R.id.retrieve_button);

        retrieveButton.setTypeface(fontBold);

        // One listener serves both the button and the clear icon; onClick tells them apart by view
        // id.
        retrieveButton.setOnClickListener(OPResetPasswordActivity.this);

        rightIcon.setOnClickListener(OPResetPasswordActivity.this);

        retrieveButton.setText(OPLanguageHandler.getInstance(getApplicationContext())
                .getStringValue("reset_button"));

        TextView retrievePasswordLabel = (TextView) findViewById(R.id.retrieve_label);
        retrievePasswordLabel.setTypeface(fontBold);
        retrievePasswordLabel.setText(OPLanguageHandler.getInstance(getApplicationContext())
                .getStringValue("reset_password_title"));

        commandLabel.setText(OPLanguageHandler.getInstance(getApplicationContext())
                .getStringValue("reset_passwd_subtitle"));

        phoneNumberLayout.setHint(OPLanguageHandler.getInstance(getApplicationContext())
                .getStringValue("mobile_text_hint"));
    }

    /**
     * On API 21 and above, FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be set for setStatusBarColor to
     * take effect. Older versions rely on the fullscreen flag set in onCreate instead.
     */
    private void changeStatusBarColor() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so returning to this screen from another one records the "Reset
        // Password" view again.
        Utils.recordScreenViewForFirebaseAnalytics(this, "Reset Password", this.getClass().getSimpleName());
    }

    @Override
    public void onBackPressed() {
        finish();
        // Called right after finish so the slide-right animation replaces the default exit
        // transition.
        overridePendingTransition(com.adiacipta.paptoslic.R.anim.push_right_in,
                com.adiacipta.paptoslic.R.anim.push_right_out);
    }

    public boolean isEmail(String str) {
        Pattern pattern;
        Matcher matcher;
        String check = "^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$";
        // The pattern is compiled again on each call.
        pattern = Pattern.compile(check);
        matcher = pattern.matcher(str);
        return matcher.matches();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.mobile_clear_icon:
                // The clear icon empties the field without any request or validation.
                phoneNumberField.setText("");
                break;

            case R.id.retrieve_button:
                // The empty check comes first, so blank input gets the enter-number prompt rather
                // than the invalid-number message.
                if ("".equals(phoneNumberField.getText().toString())) {
                    android.widget.Toast.makeText(OPResetPasswordActivity.this,
                            OPLanguageHandler.getInstance(getApplicationContext())
                                    .getStringValue("enter_mobile_toast"), android.widget.Toast.LENGTH_SHORT).show();
                    Utils.goyangTextField(phoneNumberField);

                } else if (!phoneNumberField.getText().toString().matches("^[+]?[0-9]{8,15}$")) {
                    // Reached when the text fails ^[+]?[0-9]{8,15}$. For example, "+6281234567"
                    // (plus sign and 10 digits) passes, while "1234567" (7 digits) or "12-345678"
                    // (hyphen) lands here.
                    android.widget.Toast.makeText(OPResetPasswordActivity.this,
                            OPLanguageHandler.getInstance(getApplicationContext())
                                    .getStringValue("enter_valid_phone_number_toast"), android.widget.Toast.LENGTH_SHORT).show();
                    Utils.goyangTextField(phoneNumberField);

                } else {
                    // Only text that passed both checks reaches the network request.
                    resetPassword();
                }
                break;
        }
    }

    private void resetPassword() {
        // The overlay is shown before the request, so the user sees progress while waiting.
        progressLayout.setVisibility(View.VISIBLE);

        OPMainNetworkHandler networkHandler = new OPMainNetworkHandler(OPResetPasswordActivity.this);
        // The listener is attached before networkHandler.resetPassword is called at the end of
        // this method, so the reply is delivered to it.
        networkHandler.setMainNetworkHandlerListener(new OPMainNetworkHandler.OPMainNetworkHandlerListener() {
            @Override
            public void onResponseWithErrorCode(String responseWithErrorCode) {

            }

            @Override
            public void onResponse(String result) {
                // The overlay is hidden before parsing, so it disappears on every path, including
                // a JSON parse error.
                progressLayout.setVisibility(View.GONE);
                try {
                    JSONObject responseObject = new JSONObject(result);

                    // optInt falls back to 0 when "status" is missing or not numeric. So a reply
                    // like {} takes the status-0 success branch.
                    final int status = responseObject.optInt("status", 0);
                    switch (status) {

                        case 0: {

                            // Status 0 shows a success dialog whose text ends with a period. Its
                            // confirm button marks the password as just changed and closes the
                            // screen.
                            CustomSweetAlertDialog sAlert = new CustomSweetAlertDialog(OPResetPasswordActivity.this,
                                    SweetAlertDialog.SUCCESS_TYPE);

                            sAlert.setTitleText(OPLanguageHandler.getInstance(getApplicationContext())
                                    .getStringValue("reset_password_title"))
                                    .setContentText(OPLanguageHandler.getInstance(getApplicationContext())
                                            .getStringValue("reset_passwd_success_desc") + ".")
                                    .setConfirmText(OPLanguageHandler.getInstance(getApplicationContext())
                                            .getStringValue("ok_button"))
                                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                                            sweetAlertDialog.dismissWithAnimation();

                                            // mark the password as just changed
                                            OPUserInfo.setPasswordJustChanged(getApplicationContext(), true);

                                            // Because CustomSweetAlertDialog ignores back, this
                                            // confirm button is the only way out of the dialog,
                                            // and it closes the activity too.
                                            finish();
                                            overridePendingTransition(com.adiacipta.paptoslic.R.anim.push_right_in,
                                                    com.adiacipta.paptoslic.R.anim.push_right_out);
                                        }
                                    })
                                    .show();
                        }
                        break;

                        case 1: {

                            // Status 1 shows the same dialog as status 0 without the trailing
                            // period. Its confirm button also turns off fingerprint login before
                            // closing.
                            CustomSweetAlertDialog cAlert = new CustomSweetAlertDialog(OPResetPasswordActivity.this,
                                    SweetAlertDialog.SUCCESS_TYPE);

                            cAlert.setTitleText(OPLanguageHandler.getInstance(getApplicationContext())
                                    .getStringValue("reset_password_title"))
                                    .setContentText(OPLanguageHandler.getInstance(getApplicationContext())
                                            .getStringValue("reset_passwd_success_desc"))
                                    .setConfirmText(OPLanguageHandler.getInstance(getApplicationContext())
                                            .getStringValue("ok_button"))
                                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                                            sweetAlertDialog.dismissWithAnimation();

                                            // update that the password has just changed
                                            OPUserInfo.setPasswordJustChanged(getApplicationContext(), true);

                                            // disable login using fingerprint
                                            OPUserInfo.setLoginFingerPrintEnabled(getApplicationContext(), false);

                                            finish();
                                            overridePendingTransition(com.adiacipta.paptoslic.R.anim.push_right_in,
                                                    com.adiacipta.paptoslic.R.anim.push_right_out);
                                        }
                                    })
                                    .show();
                        }
                        break;

                        // Status -1 and any unlisted status show the same "Oops..." error dialog.
                        // Dismissing it leaves the user on this screen with the number still
                        // filled in, so they can retry.
                        case -1: {

                            CustomSweetAlertDialog cAlert = new CustomSweetAlertDialog(OPResetPasswordActivity.this,
                                    SweetAlertDialog.ERROR_TYPE);

                            cAlert.setTitleText(OPLanguageHandler.getInstance(getApplicationContext())
                                    .getStringValue("failed_text"))
                                    .setContentText("Oops... " +
                                            OPLanguageHandler.getInstance(getApplicationContext())
                                                    .getStringValue("sorry_problem_toast"))
                                    .setConfirmText(OPLanguageHandler.getInstance(getApplicationContext())
                                            .getStringValue("ok_button"))
                                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                                            sweetAlertDialog.dismissWithAnimation();
                                        }
                                    })
                                    .show();
                        }
                        break;

                        default: {

                            CustomSweetAlertDialog cAlert = new CustomSweetAlertDialog(OPResetPasswordActivity.this,
                                    SweetAlertDialog.ERROR_TYPE);

                            cAlert.setTitleText(OPLanguageHandler.getInstance(getApplicationContext())
                                    .getStringValue("failed_text"))
                                    .setContentText("Oops... " +
                                            OPLanguageHandler.getInstance(getApplicationContext())
                                                    .getStringValue("sorry_problem_toast"))
                                    .setConfirmText(OPLanguageHandler.getInstance(getApplicationContext())
                                            .getStringValue("ok_button"))
                                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                                            sweetAlertDialog.dismissWithAnimation();
                                        }
                                    })
                                    .show();
                        }
                        break;
                    }

                } catch (JSONException jse) {
                    // Unparseable reply text leads here. The "Woof..." prefix tells this path
                    // apart from the "Oops..." status errors and the "Owh..." network failure.
                    jse.printStackTrace();

                    CustomSweetAlertDialog cAlert = new CustomSweetAlertDialog(OPResetPasswordActivity.this,
                            SweetAlertDialog.ERROR_TYPE);

                    cAlert.setTitleText(OPLanguageHandler.getInstance(getApplicationContext())
                            .getStringValue("failed_text"))
                            .setContentText("Woof... " +
                                    OPLanguageHandler.getInstance(getApplicationContext())
                                            .getStringValue("sorry_problem_toast"))
                            .setConfirmText(OPLanguageHandler.getInstance(getApplicationContext())
                                    .getStringValue("ok_button"))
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
            public void onFailure(String failure) {
                // A request failure also hides the overlay, then shows its own "Owh..." error
                // dialog. The activity stays open.
                progressLayout.setVisibility(View.GONE);

                CustomSweetAlertDialog cAlert = new CustomSweetAlertDialog(OPResetPasswordActivity.this,
                        SweetAlertDialog.ERROR_TYPE);

                cAlert.setTitleText(OPLanguageHandler.getInstance(getApplicationContext())
                        .getStringValue("failed_text"))
                        .setContentText("Owh... " +
                                OPLanguageHandler.getInstance(getApplicationContext())
                                        .getStringValue("sorry_problem_toast"))
                        .setConfirmText(OPLanguageHandler.getInstance(getApplicationContext())
                                .getStringValue("ok_button"))
                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                sweetAlertDialog.dismissWithAnimation();
                            }
                        })
                        .show();
            }
        });
        // Sends the field text as typed, which onClick has already checked against the phone
        // pattern.
        networkHandler.resetPassword(phoneNumberField.getText().toString());
    }


    /**
     * Inner class, so it can reach TAG. Overriding onBackPressed to only log means the back key
     * never closes these dialogs; the user must press the confirm button.
     */
    private class CustomSweetAlertDialog extends SweetAlertDialog {
        CustomSweetAlertDialog(Context context, int alertType) {
            super(context, alertType);
        }

        @Override
        public void onBackPressed() {
            // back is not allowed to close this dialog
            Log.d(TAG, "onBackPressed: IKT-no, back cannot be pressed here");
        }
    }
}
