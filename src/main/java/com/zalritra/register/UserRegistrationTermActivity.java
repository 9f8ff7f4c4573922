/*
 * Shows the last step of driver sign-up: a consent screen with tappable Terms of Service and
 * Privacy Policy links, the user's name, and a register button that submits the collected data.
 * onCreate reads the registration info passed under "registration_info", builds the localized UI
 * and routes register taps to onClick. onClick calls register only when that info is present.
 * register serializes the info with Gson, shows the progress overlay and sends it through
 * OPMainNetworkHandler. The listener's outcome picks a dialog that moves on to activation or
 * closes this screen, and CustomSweetAlertDialog keeps those dialogs from being dismissed with
 * back.
 */
package com.zalritra.register;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.adiacipta.paptoslic.ACPapTos;
import com.google.gson.Gson;
import com.zalritra.bean.OPDriverRegistrationInfo;
import com.zalritra.bean.OPSettingInfo;
import com.zalritra.delivery.MainApplication;
import com.zalritra.delivery.R;
import com.zalritra.delivery.Utils;
import com.zalritra.httprequest.OPMainNetworkHandler;
import com.zalritra.lang.OPLanguageHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click listener, so onClick tells views apart by id; only the register
 * button is attached to it.
 */
public class UserRegistrationTermActivity extends AppCompatActivity implements View.OnClickListener {

    private final static String TAG = "RegTermActivity";

    private TextView nameLabel;
    private Button registerButton;
    private RelativeLayout progressLayout;
    /**
     * Stays null when the launching intent has no "registration_info" extra; onClick checks it
     * before any request, and onBackPressed forwards it unchanged either way.
     */
    private OPDriverRegistrationInfo registrationInfo = null;

    private static final int MY_PERMISSIONS_REQUEST_LOCATION = 1;
    private static final int MY_PERMISSIONS_REQUEST_PHONE_STATE = 2;
    private static final int MY_PERMISSIONS_REQUEST_STORAGE = 3;
    private TextView termLabel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because window features can no longer be requested once
        // content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_registration_term_layout);
        MainApplication.getInstance().addActivity(this);

        // Loaded once from assets and applied to both the title label and the register button.
        Typeface heavyTypeface = Typeface.createFromAsset(getAssets(), "HurmeGeometricSans-Bold.ttf");

        // The previous step passes the info as a Parcelable under this key; the back and success
        // paths pass it on under the same key.
        if (getIntent().hasExtra("registration_info"))
            this.registrationInfo = getIntent().getParcelableExtra("registration_info");

        // On API 21 and above the layout is drawn behind the status bar with stable insets, so the
        // bar can be tinted by changeStatusBarColor; older versions fall back to a fullscreen
        // window flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View decorView = getWindow().getDecorView();
            // Set the content to appear under the status bar so that the
            // content doesn't resize when the system bars hide and show.
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        } else {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // Runs after the system UI flags are set and does nothing below API 21.
        changeStatusBarColor();

        progressLayout = (RelativeLayout) findViewById(R.id.progress_layout);
        // Hidden until register sends a request; each response or failure path hides it again.
        progressLayout.setVisibility(View.GONE);

        TextView registrationLabel = (TextView) findViewById(R.id.registration_label);
        TextView registrationSubTitleLabel = (TextView) findViewById(R.id.registration_subtitle_label);

        registrationLabel.setTypeface(heavyTypeface);
        registrationLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("registration_title_label"));
        registrationSubTitleLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("term_and_privacy_label"));

        termLabel = (TextView) findViewById(R.id.terms_label);
        // Without a movement method, the ClickableSpans added later would not receive taps;
        // makeLinks sets it again on the same view.
        termLabel.setMovementMethod(LinkMovementMethod.getInstance());

        final String termPolicyMarkup = OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("agree_term_policy_label");
        final String privacyPolicyLabel = OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("op_privacy_policy_text");
        final String termsOfService = OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("op_tos_label");
        final String registerText = OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("register_button_text");

        // The arguments fill the pattern's placeholders in this order, so positional %1$s, %2$s
        // and %3$s map to the terms label, the privacy label and the register text.
        String message = String.format(termPolicyMarkup, termsOfService, privacyPolicyLabel, registerText);

        // The two-argument fromHtml overload exists only from API 24; legacy mode parses the same
        // way as the single-argument call used on older versions.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            termLabel.setText(Html.fromHtml(message, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)?Html.FROM_HTML_MODE_LEGACY:0));
        }
        else
        {
            termLabel.setText(Html.fromHtml(message));
        }

        // Both spans open the same ACPapTos screen and differ only in their titles and the library
        // string resource passed as content; the app name is read from the SweetAlert library's
        // resource table.
        ClickableSpan clickableSpanTos = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(UserRegistrationTermActivity.this, ACPapTos.class);
                intent.putExtra("app_name", getResources().getString(cn.pedant.SweetAlert.R.string.app_name));
                intent.putExtra("window_title", "Terms of Service");
                intent.putExtra("content_title", "Terms of Service");
                intent.putExtra("back_as_close", true);
                intent.putExtra("content", getResources().getString(com.adiacipta.paptoslic.R.string.tos));
                startActivity(intent);
                // Must follow startActivity so that it overrides the transition of the launch just
                // made.
                overridePendingTransition(com.adiacipta.paptoslic.R.anim.bottomin, com.zalritra.delivery.R.anim.normal);
            }
        };

        ClickableSpan clickableSpanPrivacy = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(UserRegistrationTermActivity.this, ACPapTos.class);
                intent.putExtra("app_name", getResources().getString(cn.pedant.SweetAlert.R.string.app_name));
                intent.putExtra("window_title", "Privacy Policy");
                intent.putExtra("content_title", "Privacy Policy");
                intent.putExtra("back_as_close", true);
                intent.putExtra("content", getResources().getString(com.adiacipta.paptoslic.R.string.privacy_policy));
                startActivity(intent);
                overridePendingTransition(com.adiacipta.paptoslic.R.anim.bottomin, com.zalritra.delivery.R.anim.normal);
            }
        };


        // Runs after setText because makeLinks reads the label's current text. The link strings
        // are the same localized values that were substituted into the message, so indexOf is
        // expected to find them in the rendered text.
        makeLinks(termLabel, new String[]{termsOfService, privacyPolicyLabel}, new ClickableSpan[]{clickableSpanTos, clickableSpanPrivacy});

        nameLabel = (TextView) findViewById(R.id.name_label);
        // Without registration info the label keeps whatever the layout gives it.
        if(registrationInfo != null)
            nameLabel.setText(registrationInfo.getFirstName() + " " + registrationInfo.getLastName());

        registerButton = (Button) findViewById(R.id.register_button);
        registerButton.setOnClickListener(this);

        registerButton.setTypeface(heavyTypeface);
        registerButton.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("register_button"));

        // Plays once, when the screen is created.
        Animation bottomUp = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up);
        registerButton.startAnimation(bottomUp);
    }

    /**
     * Copies the label's current text, including any HTML styling spans, into a SpannableString.
     * For each index i it finds links[i] and attaches clickableSpans[i] over exactly that range,
     * so both arrays are paired by index and clickableSpans must be at least as long as links.
     * Example: in "Agree to Terms and Privacy", "Terms" is found at 9 and its span covers 9 to 14.
     */
    public void makeLinks(TextView textView, String[] links, ClickableSpan[] clickableSpans) {
        SpannableString spannableString = new SpannableString(textView.getText());
        for (int i = 0; i < links.length; i++) {
            ClickableSpan clickableSpan = clickableSpans[i];
            String link = links[i];

            // Only the first occurrence is linked, so if a label appears twice only its earlier
            // copy becomes clickable.
            int startIndexOfLink = textView.getText().toString().indexOf(link);
            // EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge of the link outside the span.
            spannableString.setSpan(clickableSpan, startIndexOfLink, startIndexOfLink + link.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        // The SPANNABLE buffer type keeps the attached spans on the view, and the movement method
        // set just above makes them respond to taps.
        textView.setText(spannableString, TextView.BufferType.SPANNABLE);
    }

    private void changeStatusBarColor() {
        // API 21 is where setStatusBarColor exists. The color only takes effect once the window is
        // flagged to draw system bar backgrounds.
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.registrationTaskBar));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so returning from a ToS or privacy screen records this screen
        // again.
        Utils.recordScreenViewForFirebaseAnalytics(this, "App Registration - Term",  this.getClass().getSimpleName());
    }

    @Override
    public void onBackPressed() {
        // Back goes explicitly to the truck step with the same registration info instead of
        // popping the back stack, and this screen is finished.
        Intent intent = new Intent(UserRegistrationTermActivity.this, UserRegistrationTruckActivity.class);
        intent.putExtra("registration_info", registrationInfo);
        startActivity(intent);
        finish();
        overridePendingTransition(com.adiacipta.paptoslic.R.anim.push_right_in, com.adiacipta.paptoslic.R.anim.push_right_out);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id == R.id.register_button) {
            // With no info there is nothing to send. The warning dialog instead restarts at the
            // personal step, which gets no extras.
            if(registrationInfo != null) {
                register();

            }
            else {
                new CustomSweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                        .setTitleText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("miss_something"))
                        .setContentText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("looks_like_miss_things"))
                        .setConfirmText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("continue_button"))
                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {
                                sDialog.dismissWithAnimation();
                                Intent intent = new Intent(UserRegistrationTermActivity.this, UserRegistrationPersonalActivity.class);
                                startActivity(intent);
                                finish();
                                overridePendingTransition(com.adiacipta.paptoslic.R.anim.push_right_in, com.adiacipta.paptoslic.R.anim.push_right_out);
                            }
                        }).show();
            }
        }
    }

    private void register() {
        Gson gson = new Gson();
        // The JSON body is built from the info's fields and handed to registerUser as a string.
        String jsonEntity = gson.toJson(registrationInfo);

        Log.d(TAG, "onClick: IKT-registering");

        // Shown before the request goes out so the user sees progress while waiting.
        progressLayout.setVisibility(View.VISIBLE);
        OPMainNetworkHandler networkHandler = new OPMainNetworkHandler(this);
        // The listener is attached before registerUser is called so the callbacks have somewhere
        // to go.
        networkHandler.setMainNetworkHandlerListener(new OPMainNetworkHandler.OPMainNetworkHandlerListener() {
            @Override
            public void onResponseWithErrorCode(String s) {

            }

            @Override
            public void onResponse(String response) {
                // Hiding first covers every branch below; the later hides in the catch and the
                // null branch repeat it.
                progressLayout.setVisibility(View.GONE);
                if(response != null) {
                    try {
                        JSONObject object = new JSONObject(response);
                        // optInt returns 0 when "status" is missing or not numeric. Such a
                        // response therefore takes the account-exists branch, not the generic
                        // error branch.
                        int status = object.optInt("status");

                        if(status == 1) {

                            // The mobile number is stored before the success dialog, so it is
                            // saved even if the user never taps continue.
                            OPSettingInfo.setRegistrationMobileNumber(UserRegistrationTermActivity.this, registrationInfo.getMobileNumber());
                            new CustomSweetAlertDialog(UserRegistrationTermActivity.this, SweetAlertDialog.SUCCESS_TYPE)
                                    .setTitleText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("registration_success"))
                                    .setContentText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("account_activation_needed"))
                                    .setConfirmText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("continue_button"))
                                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sDialog) {
                                            sDialog.dismissWithAnimation();
                                            // On success the flow continues to activation with the
                                            // info forwarded. Forward moves use the left-push
                                            // animations and backward or closing moves use the
                                            // right-push ones.
                                            Intent intent = new Intent(UserRegistrationTermActivity.this, UserRegistrationActivationActivity.class);
                                            intent.putExtra("registration_info", registrationInfo);
                                            startActivity(intent);
                                            finish();
                                            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                                        }
                                    }).show();
                        } else if(status == 0) {
                            // Status 0, including a missing status, reports an existing account.
                            // Finishing returns to whatever screen lies beneath this one in the
                            // back stack.
                            new CustomSweetAlertDialog(UserRegistrationTermActivity.this, SweetAlertDialog.ERROR_TYPE)
                                    .setTitleText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("registration_failed"))
                                    .setContentText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("account_exist"))
                                    .setConfirmText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("continue_button"))
                                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sDialog) {
                                            sDialog.dismissWithAnimation();
                                            finish();
                                            overridePendingTransition(com.adiacipta.paptoslic.R.anim.push_right_in, com.adiacipta.paptoslic.R.anim.push_right_out);
                                        }
                                    }).show();
                        }
                        else
                        {
                            // Covers every other status value, for example 2 or -1; the message
                            // prefix tells this case apart from the parse, null and failure cases.
                            new CustomSweetAlertDialog(UserRegistrationTermActivity.this, SweetAlertDialog.ERROR_TYPE)
                                    .setTitleText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("registration_failed"))
                                    .setContentText("Snap! " + OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("issue_creating_account"))
                                    .setConfirmText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("continue_button"))
                                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sDialog) {
                                            sDialog.dismissWithAnimation();
                                            finish();
                                            overridePendingTransition(com.adiacipta.paptoslic.R.anim.push_right_in, com.adiacipta.paptoslic.R.anim.push_right_out);
                                        }
                                    }).show();
                        }
                    } catch (JSONException e) {
                        // Reached when the body is not a JSON object, for example plain text; the
                        // user sees a generic failure and the screen closes.
                        progressLayout.setVisibility(View.GONE);
                        new CustomSweetAlertDialog(UserRegistrationTermActivity.this, SweetAlertDialog.ERROR_TYPE)
                                .setTitleText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("registration_failed"))
                                .setContentText("Woof! " + OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("issue_creating_account"))
                                .setConfirmText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("continue_button"))
                                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sDialog) {
                                        sDialog.dismissWithAnimation();
                                        finish();
                                        overridePendingTransition(com.adiacipta.paptoslic.R.anim.push_right_in, com.adiacipta.paptoslic.R.anim.push_right_out);
                                    }
                                }).show();
                        e.printStackTrace();
                    }
                }
                else {
                    // A null response is treated like a failed registration, with its own message
                    // prefix.
                    progressLayout.setVisibility(View.GONE);
                    new CustomSweetAlertDialog(UserRegistrationTermActivity.this, SweetAlertDialog.ERROR_TYPE)
                            .setTitleText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("registration_failed"))
                            .setContentText("Naah! " + OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("issue_creating_account"))
                            .setConfirmText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("continue_button"))
                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sDialog) {
                                    sDialog.dismissWithAnimation();
                                    finish();
                                    overridePendingTransition(com.adiacipta.paptoslic.R.anim.push_right_in, com.adiacipta.paptoslic.R.anim.push_right_out);
                                }
                            }).show();
                }
            }

            @Override
            public void onFailure(String message) {
                // The failure message is only logged as a fixed tag string; the user sees a
                // generic text with its own prefix.
                Log.d(TAG, "onFailure: IKT-registration-message");
                progressLayout.setVisibility(View.GONE);
                new CustomSweetAlertDialog(UserRegistrationTermActivity.this, SweetAlertDialog.ERROR_TYPE)
                        .setTitleText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("registration_failed"))
                        .setContentText("Woof..woof! " + OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("issue_creating_account"))
                        .setConfirmText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("continue_button"))
                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {
                                sDialog.dismissWithAnimation();
                                finish();
                                overridePendingTransition(com.adiacipta.paptoslic.R.anim.push_right_in, com.adiacipta.paptoslic.R.anim.push_right_out);
                            }
                        }).show();
            }
        });
        // Sent last, after the listener and overlay are in place, so no callback can arrive before
        // the listener is set.
        networkHandler.registerUser(jsonEntity);
    }

    // Dialog that ignores the back button
    private class CustomSweetAlertDialog extends SweetAlertDialog {

        /**
         * Passes the alert type straight to SweetAlertDialog; the callers use warning, success and
         * error types.
         */
        CustomSweetAlertDialog(Context context, int alertType) {
            super(context, alertType);
        }

        /**
         * Not calling super leaves the dialog open on back. The only way out is the confirm
         * button, which every caller wires to dismiss and navigate or finish.
         */
        @Override
        public void onBackPressed() {
            Log.d(TAG, "onBackPressed: IKT-no, back cannot be pressed here");
        }
    }
}
