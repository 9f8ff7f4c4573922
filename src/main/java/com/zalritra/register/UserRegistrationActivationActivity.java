/*
 * Runs the screen where a newly registered user enters the six-digit activation code sent by SMS,
 * either typed into six single-character fields or filled in from an incoming SMS. Typed digits
 * move focus from field to field, and a non-empty sixth field triggers activation. An SMS whose
 * text after its last colon is exactly six characters fills all six fields, and that in turn
 * triggers activation through the same path. A java.util.Timer sends one message per second to a
 * main-thread Handler, which counts down and then re-enables the resend action. Resending the code
 * and activating both call OPMainNetworkHandler and show a SweetAlertDialog for each status the
 * server returns.
 */
package com.zalritra.register;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.adiacipta.whatsnew.R;
import com.zalritra.bean.OPDriverRegistrationInfo;
import com.zalritra.bean.OPSettingInfo;
import com.zalritra.delivery.MainApplication;
import com.zalritra.delivery.Utils;
import com.zalritra.httprequest.OPMainNetworkHandler;
import com.zalritra.lang.OPLanguageHandler;

import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener itself, so onClick routes both the activation button and the
 * resend label by view id.
 */
public class UserRegistrationActivationActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "RegActivationActivity";
    /**
     * Request codes passed back to onRequestPermissionsResult; only
     * MY_PERMISSIONS_REQUEST_SEND_SMS gets its own branch there, and any other code goes to the
     * superclass.
     */
    private static final int MY_PERMISSIONS_REQUEST_LOCATION = 1;
    private static final int MY_PERMISSIONS_REQUEST_PHONE_STATE = 2;
    private static final int MY_PERMISSIONS_REQUEST_STORAGE = 3;
    private static final int MY_PERMISSIONS_REQUEST_SEND_SMS = 69;
    private RelativeLayout progressLayout;
    /**
     * Filled from the launching intent's "registration_info" extra in onCreate; both
     * resendActivationCode and activateUser read its mobile number, so the intent must carry that
     * extra before either request can be sent.
     */
    private OPDriverRegistrationInfo registrationInfo = null;
    private EditText codeField1;
    private EditText codeField2;
    private EditText codeField3;
    private EditText codeField4;
    private EditText codeField5;
    private EditText codeField6;
    private Button activationButton;
    private TextView resendActivationLabel;
    private TextView resendActivationAction;
    private boolean isActivated = false;
    /**
     * Length of the countdown in seconds: it is the starting value of minutes and, multiplied by
     * 1000, the delay of runnableSync (300 * 1000 = 300000 ms).
     */
    private int refreshSeconds = 5*60;//five minute sync
    /**
     * Despite the name, holds the remaining countdown in seconds; startCountdown and
     * setCountdownTimerTask set it to refreshSeconds and each timer tick lowers it by one.
     */
    private int minutes = 0;
    /**
     * Replaced on every countdown start; the old instance is cancelled first so that two timers
     * never feed ticks into countdownTimerMessage at the same time.
     */
    private Timer mTimer;
    /**
     * Registered in onCreate and unregistered in onDestroy, so incoming SMS are only parsed while
     * this activity exists.
     */
    private OPSmsReceiver smsReceiver = new OPSmsReceiver();
    /**
     * Created during field initialisation on the main thread, so runnableSync runs on the UI
     * thread and may touch views.
     */
    private Handler handler = new Handler();
    /**
     * Posted refreshSeconds seconds after a countdown starts; it turns the resend label back into
     * an enabled, accent-coloured, smaller link showing the localized resend text.
     */
    private Runnable runnableSync = new Runnable() {
        @Override
        public void run() {
            resendActivationAction.setEnabled(true);
            resendActivationAction.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorAccent));
            resendActivationAction.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue( "resend_code_action_label"));
            resendActivationAction.setTextSize(18);
        }
    };
    /**
     * Receives the what == 1 messages sent from the TimerTask's background thread and applies them
     * on the main thread, where it is safe to change the resend label's text.
     */
    private Handler countdownTimerMessage = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                // The last tick: instead of showing 00:00 it resets the counter, stops the timer
                // and puts the resend text back, which is also the text onClick compares against
                // before allowing a resend.
                if (minutes == 1) {
                    minutes = refreshSeconds;
                    mTimer.cancel();
                    resendActivationAction.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("resend_code_action_label"));
                    resendActivationLabel.setVisibility(View.INVISIBLE);
                } else {
                    minutes--;
                    // Splits the remaining seconds into minutes and seconds; for example 299 gives
                    // 299 % 3600 / 60 = 4 and 299 % 60 = 59.
                    int min = minutes % 3600 / 60;
                    int sec = minutes % 3600 % 60;

                    String minute = "" + min;
                    String second = "" + sec;
                    // Left-pads single digits so the label reads as mm:ss, e.g. 4 and 9 become
                    // "04:09".
                    if (minute.length() == 1)
                        minute = "0" + minute;
                    if (second.length() == 1)
                        second = "0" + second;
                    String countdownText = "" + minute + ":" + second;
                    resendActivationAction.setText(countdownText);
                    resendActivationAction.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because the window refuses feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(com.zalritra.delivery.R.layout.activity_registration_activation_layout);
        MainApplication.getInstance().addActivity(this);

        Typeface typeface = Typeface.createFromAsset(getAssets(), "HurmeGeometricSans-Bold.ttf");
        // Without the extra, registrationInfo stays null.
        if (getIntent().hasExtra("registration_info")) {
            registrationInfo = getIntent().getParcelableExtra("registration_info");
        }

        // On API 21 and up the layout draws behind the status bar while the bar stays visible and
        // is coloured by changeStatusBarColor; older versions hide the status bar with the
        // fullscreen flag instead.
        if (Build.VERSION.SDK_INT >= 21) {
            View decor = getWindow().getDecorView();
            decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        } else {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        changeStatusBarColor();

        progressLayout = (RelativeLayout) findViewById(com.zalritra.delivery.R.id.progress_layout);
        // Hidden until a network call starts; each request shows it and each response or failure
        // callback hides it again.
        progressLayout.setVisibility(View.GONE);

        codeField1 = (EditText) findViewById(com.zalritra.delivery.R.id.code_field_1);
        codeField2 = (EditText) findViewById(com.zalritra.delivery.R.id.code_field_2);
        codeField3 = (EditText) findViewById(com.zalritra.delivery.R.id.code_field_3);
        codeField4 = (EditText) findViewById(com.zalritra.delivery.R.id.code_field_4);
        codeField5 = (EditText) findViewById(com.zalritra.delivery.R.id.code_field_5);
        codeField6 = (EditText) findViewById(com.zalritra.delivery.R.id.code_field_6);
        // Each watcher is given its own field's id so the shared CustomTextWatcher class knows
        // which field to move focus to next.
        codeField1.addTextChangedListener(new CustomTextWatcher(com.zalritra.delivery.R.id.code_field_1));
        codeField2.addTextChangedListener(new CustomTextWatcher(com.zalritra.delivery.R.id.code_field_2));
        codeField3.addTextChangedListener(new CustomTextWatcher(com.zalritra.delivery.R.id.code_field_3));
        codeField4.addTextChangedListener(new CustomTextWatcher(com.zalritra.delivery.R.id.code_field_4));
        codeField5.addTextChangedListener(new CustomTextWatcher(com.zalritra.delivery.R.id.code_field_5));
        codeField6.addTextChangedListener(new CustomTextWatcher(com.zalritra.delivery.R.id.code_field_6));

        resendActivationLabel = (TextView) findViewById(com.zalritra.delivery.R.id.timer_title_label);
        TextView activationLabel = (TextView) findViewById(com.zalritra.delivery.R.id.activation_code_label);
        TextView activationCodeInfoLabel = (TextView) findViewById(com.zalritra.delivery.R.id.activation_code_info_label);
        resendActivationAction = (TextView) findViewById(com.zalritra.delivery.R.id.resend_code_action_label);
        resendActivationAction.setOnClickListener(this);

        // Start hidden; startCountdown later makes the timer title visible and the action label
        // appears on the first countdown tick.
        resendActivationLabel.setVisibility(View.INVISIBLE);
        resendActivationAction.setVisibility(View.GONE);

        resendActivationLabel.setText( OPLanguageHandler.getInstance(getApplicationContext()).getStringValue( "timer_title_label"));

        String activationInfoText = OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("activation_code_info_label") ;
        String registeredMobileNumberText = OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("registered_mobile_text") ;
        String savedMobileNumber = OPSettingInfo.getRegistrationMobileNumber(this);
        activationLabel.setTypeface(typeface);
        activationLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("activation_code_label") );
        // The localized template takes one string argument: the mobile number saved in settings,
        // or the generic registered-number text when nothing is saved. A missing or empty template
        // leaves the label's layout text unchanged.
        if (null != activationInfoText && !activationInfoText.equals("")) {
            activationCodeInfoLabel.setText(String.format(activationInfoText, ((null != savedMobileNumber && !savedMobileNumber.equals("")) ? savedMobileNumber : registeredMobileNumberText)) );
        }

        resendActivationAction.setText("...");

        activationButton = (Button) findViewById(com.zalritra.delivery.R.id.activation_button);
        activationButton.setOnClickListener(this);
        activationButton.setTypeface(typeface);
        activationButton.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("activation_button") );

        // The countdown starts straight away, so the resend action stays disabled for the first
        // refreshSeconds seconds after the screen opens.
        startCountdown();
        registerReceiver(smsReceiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));

        Animation fadeInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), com.zalritra.delivery.R.anim.slide_up);
        activationButton.startAnimation(fadeInAnimation);
    }

    /**
     * The colour is only applied on API 21 and up, where Window.setStatusBarColor exists and
     * FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS lets the window paint the bar.
     */
    private void changeStatusBarColor() {
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, com.zalritra.delivery.R.color.registrationTaskBar));
        }
    }

    /**
     * Starts the countdown at once when both SEND_SMS and RECEIVE_SMS are granted. Otherwise it
     * shows a toast if the system asks for a rationale for SEND_SMS, or else requests SEND_SMS
     * under request code 69, whose answer arrives in onRequestPermissionsResult.
     */
    private void requestPermission() {
        int sendSmsPermission = ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.SEND_SMS);
        int readSmsPermission = ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.RECEIVE_SMS);

        if ( (sendSmsPermission == PackageManager.PERMISSION_GRANTED) && (readSmsPermission == PackageManager.PERMISSION_GRANTED) ) {
            Log.d(TAG, "requestPermission: Send and Receive SMS permission granted");
            startCountdown();
        } else {
            Log.d(TAG, "requestPermission: Send and Receive SMS permission NOT granted");
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.SEND_SMS)) {
                Log.d(TAG, "requestPermission: Send and Receive SMS permission NOT granted rationale");
                Toast.makeText(this, "Send SMS permission is not granted. Please grant from Setting",
                        Toast.LENGTH_SHORT).show();
            } else {
                Log.d(TAG, "requestPermission: Send and Receive SMS permission NOT granted, requesting..");
                ActivityCompat.requestPermissions(this, new String[]{Manifest
                        .permission.SEND_SMS}, MY_PERMISSIONS_REQUEST_SEND_SMS);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_SEND_SMS:
                // An empty grantResults array, which can happen when the request is interrupted,
                // is handled as a refusal; only the first result, SEND_SMS, is checked.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "onRequestPermissionsResult: Send and Receive SMS permission GRANTED. GREAT!");
                    startCountdown(); // proceed to show time counter and resend button.
                } else {
                    Log.d(TAG, "onRequestPermissionsResult: Nah! Send and Receive SMS permission NOT GRANTED. BAD!");
                    Toast.makeText(this, "Not granted. App won't be able to send SMS", Toast.LENGTH_LONG).show();
                }
                break;
            default:
                // Unhandled request codes are passed to the superclass so that fragments and the
                // support library still receive their own results.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the screen view is recorded each time the user comes back, not
        // only on first creation.
        Utils.recordScreenViewForFirebaseAnalytics(this, "App User Activation", getClass().getSimpleName());
    }

    @Override
    public void onBackPressed() {
        // Closes the screen with the same slide-right transition used by the dialogs that finish
        // it.
        finish();
        overridePendingTransition(com.adiacipta.paptoslic.R.anim.push_right_in, com.adiacipta.paptoslic.R.anim.push_right_out);
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registerReceiver call in onCreate; it runs before super.onDestroy.
        unregisterReceiver(smsReceiver);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case com.zalritra.delivery.R.id.activation_button:
                processActivation();
                break;
            case com.zalritra.delivery.R.id.resend_code_action_label:
                // During the countdown the label shows digits or "...", so this comparison lets a
                // tap trigger a resend only once the localized resend text is shown again.
                if (resendActivationAction.getText().toString().equals(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("resend_code_action_label"))) {
                    resendActivationCode();
                }
                break;
            default:
                break;
        }
    }


    /**
     * Checks the six fields in order and stops at the first empty one, showing a toast and calling
     * Utils.goyangTextField on that field. Only when all six hold text does it send the code. It
     * is reached from the activation button and also from the sixth field's watcher.
     */
    private void processActivation() {
        if (TextUtils.isEmpty(codeField1.getText())) {
            Toast.makeText(this, OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("enter_correct_code_toast") , Toast.LENGTH_SHORT).show();
            Utils.goyangTextField(codeField1);
        } else if (TextUtils.isEmpty(codeField2.getText())) {
            Toast.makeText(this, OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("enter_correct_code_toast") , Toast.LENGTH_SHORT).show();
            Utils.goyangTextField(codeField2);
        } else if (TextUtils.isEmpty(codeField3.getText())) {
            Toast.makeText(this, OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("enter_correct_code_toast") , Toast.LENGTH_SHORT).show();
            Utils.goyangTextField(codeField3);
        } else if (TextUtils.isEmpty(codeField4.getText())) {
            Toast.makeText(this, OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("enter_correct_code_toast"), Toast.LENGTH_SHORT).show();
            Utils.goyangTextField(codeField4);
        } else if (TextUtils.isEmpty(codeField5.getText())) {
            Toast.makeText(this, OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("enter_correct_code_toast") , Toast.LENGTH_SHORT).show();
            Utils.goyangTextField(codeField5);
        } else if (TextUtils.isEmpty(codeField6.getText())) {
            Toast.makeText(this, OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("enter_correct_code_toast") , Toast.LENGTH_SHORT).show();
            Utils.goyangTextField(codeField6);
        } else {
            // Set just before the network call, whatever the server later answers.
            isActivated = true;
            activateUser();
        }
    }

    /**
     * Concatenates the fields in order, so "1","2","3","4","5","6" becomes "123456"; each field is
     * expected to hold one character, but longer content would be concatenated as is.
     */
    private String getActivationCode() {
        return (codeField1.getText().toString() + codeField2.getText().toString() + codeField3.getText().toString() +
                codeField4.getText().toString() + codeField5.getText().toString() + codeField6.getText().toString());
    }

    /**
     * @param body the body of the sms received
     */
    private void parseAndSetupActivationCode(String body) {
        // String.split takes a regular expression; Pattern.quote makes the colon match literally.
        String[] bodyParts = body.split(Pattern.quote(":"));
        if (bodyParts.length >= 2) {
            // Takes the text after the last colon, so "Code: 123456" gives "123456" and "a:b:
            // 654321" gives "654321"; a body without a colon splits into one part and is only
            // logged.
            String activationCode = bodyParts[bodyParts.length - 1].trim();
            // Only a six-character remainder is used. Setting the fields one by one fires each
            // CustomTextWatcher, so focus moves along and the sixth setText calls
            // processActivation, sending the code without a button press.
            if (activationCode.length() == 6) { // means it is the code
                codeField1.setText(String.valueOf(activationCode.charAt(0)));
                codeField2.setText(String.valueOf(activationCode.charAt(1)));
                codeField3.setText(String.valueOf(activationCode.charAt(2)));
                codeField4.setText(String.valueOf(activationCode.charAt(3)));
                codeField5.setText(String.valueOf(activationCode.charAt(4)));
                codeField6.setText(String.valueOf(activationCode.charAt(5)));
            } else {
                Log.d(TAG, "parseAndSetupActivationCode: NOT the correct code: " + activationCode);
            }
        } else {
            Log.d(TAG, "parseAndSetupActivationCode: IKT-Not the expected SMS, you know!");
        }
    }

    private void resendActivationCode() {
        // Shown for the duration of the request; every handled callback below hides it first.
        progressLayout.setVisibility(View.VISIBLE);
        OPMainNetworkHandler mainNetworkHandler = new OPMainNetworkHandler(this);
        mainNetworkHandler.setMainNetworkHandlerListener(new OPMainNetworkHandler.OPMainNetworkHandlerListener() {
            @Override
            public void onResponse(String response) {
                progressLayout.setVisibility(View.GONE);
                try {
                    JSONObject jsonResponse = new JSONObject(response);
                    // A missing or non-numeric "status" becomes 0 and so falls into the "send
                    // failed" case rather than the parse-error branch.
                    int returnCode = jsonResponse.optInt("status",0);
                    switch (returnCode) {
                        // Status 1 means the code was sent again; confirming restarts the
                        // countdown, which disables the resend action for another refreshSeconds
                        // seconds.
                        case 1:
                            CustomSweetAlertDialog activationSuccessSweet = new CustomSweetAlertDialog(UserRegistrationActivationActivity.this, SweetAlertDialog.SUCCESS_TYPE);
                            activationSuccessSweet.setTitleText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("activation_code"))
                                    .setContentText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("activation_code_sent"))
                                    .setConfirmText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("ok_button"))
                                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sDialog) {
                                            sDialog.dismissWithAnimation();

                                            startCountdown();
                                        }
                                    }).show();
                            break;
                        case -1:
                            CustomSweetAlertDialog activationFailSweet = new CustomSweetAlertDialog(UserRegistrationActivationActivity.this, SweetAlertDialog.ERROR_TYPE);
                            activationFailSweet.setTitleText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("failed_text"))
                                    .setContentText("Oops... " + OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("sorry_problem_toast"))
                                    .setConfirmText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("ok_button"))
                                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sDialog) {
                                            sDialog.dismissWithAnimation();
                                        }
                                    }).show();
                            break;
                        // Status 0 leaves the countdown alone, so the resend text stays shown and
                        // the user can tap it again.
                        case 0:
                            CustomSweetAlertDialog baikLahSweet = new CustomSweetAlertDialog(UserRegistrationActivationActivity.this, SweetAlertDialog.ERROR_TYPE);
                            baikLahSweet.setTitleText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("activation_code"))
                                    .setContentText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("activation_code_send_failed"))
                                    .setConfirmText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("ok_button"))
                                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sDialog) {
                                            sDialog.dismissWithAnimation();
                                        }
                                    }).show();
                            break;
                        // Any other status shows the generic error, but confirming restarts the
                        // countdown the same way as a success does.
                        default:
                            CustomSweetAlertDialog sweetCodeNative = new CustomSweetAlertDialog(UserRegistrationActivationActivity.this, SweetAlertDialog.ERROR_TYPE);

                            sweetCodeNative.setTitleText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("failed_text"))
                                    .setContentText("Oops... " + OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("sorry_problem_toast"))
                                    .setConfirmText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("ok_button"))
                                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sDialog) {
                                            sDialog.dismissWithAnimation();
                                            startCountdown();
                                        }
                                    }).show();
                            break;
                    }

                } catch (JSONException e) {
                    // Reached when the response is not a JSON object; the dialog does not restart
                    // the countdown, so resending stays available.
                    e.printStackTrace();
                    CustomSweetAlertDialog sweetCodeNative = new CustomSweetAlertDialog(UserRegistrationActivationActivity.this, SweetAlertDialog.ERROR_TYPE);

                    sweetCodeNative.setTitleText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("failed_text"))
                            .setContentText("Woof... " + OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("sorry_problem_toast"))
                            .setConfirmText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("ok_button"))
                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sDialog) {
                                    sDialog.dismissWithAnimation();
                                }
                            }).show();
                }
            }

            @Override
            public void onFailure(String failureCode) {
                // Transport-level failure: the same generic error dialog, with the resend state
                // left unchanged.
                progressLayout.setVisibility(View.GONE);
                CustomSweetAlertDialog errorSweet = new CustomSweetAlertDialog(UserRegistrationActivationActivity.this, SweetAlertDialog.ERROR_TYPE);
                errorSweet.setTitleText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("failed_text"))
                        .setContentText("Owh... " + OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("sorry_problem_toast"))
                        .setConfirmText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("ok_button"))
                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {
                                sDialog.dismissWithAnimation();
                            }
                        }).show();
            }

            // Left empty, so responses delivered through this callback produce no dialog and no
            // change to the progress overlay.
            @Override
            public void onResponseWithErrorCode(String errorCode) {

            }
        });
        // The listener is attached before the request is sent so that no callback can arrive
        // before it is set.
        mainNetworkHandler.resendActivationCode(registrationInfo.getMobileNumber());
    }

    /**
     * Cancels any running timer, resets the counter and delegates to setCountdownTimerTask, which
     * replaces the timer again and schedules the ticks; afterwards it posts runnableSync and shows
     * the timer title. Called from onCreate, after a resend succeeds or fails with an unknown
     * status, and from the permission paths.
     */
    private void startCountdown() {
        if (mTimer != null) {
            mTimer.cancel();
        }

        // Counter reset to 300 seconds; setCountdownTimerTask repeats the reset, and the first
        // tick brings it to 299 (04:59).
        minutes = refreshSeconds;
        mTimer = new Timer();
        // mTimer is non-null here, which setCountdownTimerTask requires before it schedules
        // anything.
        setCountdownTimerTask();
        // Posted after setCountdownTimerTask has removed any earlier pending runnableSync, so only
        // one re-enable callback is ever queued.
        handler.postDelayed(runnableSync, refreshSeconds * 1000);
        // Must run after setCountdownTimerTask, which sets this label INVISIBLE; reversing the
        // order would leave the timer title hidden.
        resendActivationLabel.setVisibility(View.VISIBLE);
        resendActivationAction.setText("...");
    }

    /**
     * Does nothing unless mTimer already exists. It removes the pending re-enable callback, swaps
     * in a fresh Timer, resets the counter and schedules a tick every 1000 ms after a 1000 ms
     * delay, then shows the resend label as a large, white, disabled countdown.
     */
    private void setCountdownTimerTask() {
        if (mTimer != null) {
            // Without this, a runnableSync from an earlier countdown could re-enable the resend
            // action partway through the new one.
            handler.removeCallbacks(runnableSync);
            mTimer.cancel();
            mTimer = null;
            mTimer = new Timer();
            minutes = refreshSeconds;
            // The TimerTask runs on the Timer's own thread, so it only sends a message and leaves
            // all view changes to countdownTimerMessage on the main thread.
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // what = 1 is the only value countdownTimerMessage reacts to.
                    Message message = new Message();
                    message.what = 1;
                    countdownTimerMessage.sendMessage(message);
                }
            }, 1000,1000);

            // Disabled while counting down, so taps are ignored until runnableSync enables the
            // label again.
            resendActivationAction.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
            resendActivationAction.setEnabled(false);
            resendActivationAction.setTextSize(30);
            resendActivationLabel.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Sends the mobile number from registrationInfo and the six-character code to the server, then
     * shows a dialog per status. Success, status -1, a parse error and a transport failure all
     * close the screen when confirmed, while status 0 (invalid phone number) and 2 (invalid code)
     * keep it open for another attempt.
     */
    private void activateUser() {
        progressLayout.setVisibility(View.VISIBLE);
        OPMainNetworkHandler mainNetworkHandler = new OPMainNetworkHandler(this);
        mainNetworkHandler.setMainNetworkHandlerListener(new OPMainNetworkHandler.OPMainNetworkHandlerListener() {
            @Override
            public void onResponse(String response) {
                progressLayout.setVisibility(View.GONE);
                try {
                    JSONObject jsonResponse = new JSONObject(response);
                    // As in the resend flow, a missing "status" is read as 0 and reported as an
                    // invalid phone number.
                    int returnCode = jsonResponse.optInt("status",0);
                    switch (returnCode) {
                        // The content template is formatted with the localized continue-button
                        // text, which is also the confirm button's label.
                        case 1:
                            CustomSweetAlertDialog activationSuccessSweet = new CustomSweetAlertDialog(UserRegistrationActivationActivity.this, SweetAlertDialog.SUCCESS_TYPE);
                            activationSuccessSweet.setTitleText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("activation_success"))
                                    .setContentText(String.format(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("activation_success_continue"), OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("continue_button")))
                                    .setConfirmText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("continue_button"))
                                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sDialog) {
                                            sDialog.dismissWithAnimation();
                                            // Closing the screen is the only way forward after
                                            // success, since the dialog ignores the back key.
                                            finish();
                                            overridePendingTransition(com.adiacipta.paptoslic.R.anim.push_right_in, com.adiacipta.paptoslic.R.anim.push_right_out);
                                        }
                                    }).show();
                            break;
                        case -1:
                            CustomSweetAlertDialog activationFailSweet = new CustomSweetAlertDialog(UserRegistrationActivationActivity.this, SweetAlertDialog.ERROR_TYPE);
                            activationFailSweet.setTitleText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("activation_failed"))
                                    .setContentText("Oops... " + OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("sorry_problem_toast"))
                                    .setConfirmText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("continue_button"))
                                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sDialog) {
                                            sDialog.dismissWithAnimation();
                                            finish();
                                            overridePendingTransition(com.adiacipta.paptoslic.R.anim.push_right_in, com.adiacipta.paptoslic.R.anim.push_right_out);
                                        }
                                    }).show();
                            break;
                        // The dialog only dismisses, so the user stays on this screen with the
                        // entered digits still in the fields.
                        case 0:
                            CustomSweetAlertDialog baikLahSweet = new CustomSweetAlertDialog(UserRegistrationActivationActivity.this, SweetAlertDialog.ERROR_TYPE);
                            baikLahSweet.setTitleText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("activation_failed"))
                                    .setContentText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("invalid_phone_number"))
                                    .setConfirmText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("ok_button"))
                                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sDialog) {
                                            sDialog.dismissWithAnimation();
                                        }
                                    }).show();
                            break;
                        // Status 2 is shown as an invalid code; the fields keep their contents, so
                        // the user has to edit them and activate again.
                        case 2:
                            CustomSweetAlertDialog sweetCodeInvalid = new CustomSweetAlertDialog(UserRegistrationActivationActivity.this, SweetAlertDialog.ERROR_TYPE);
                            sweetCodeInvalid.setTitleText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("activation_failed"))
                                    .setContentText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("invalid_activation_code"))
                                    .setConfirmText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("ok_button"))
                                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sDialog) {
                                            sDialog.dismissWithAnimation();
                                        }
                                    }).show();
                            break;
                        // Any other status shows nothing, and since the progress overlay was
                        // already hidden, the screen simply returns to idle.
                        default:
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // An unparseable response is treated as a failure that ends the screen once
                    // confirmed.
                    CustomSweetAlertDialog sweetCodeNative = new CustomSweetAlertDialog(UserRegistrationActivationActivity.this, SweetAlertDialog.ERROR_TYPE);

                    sweetCodeNative.setTitleText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("activation_failed"))
                            .setContentText("Woof... " + OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("sorry_problem_toast"))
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
            public void onFailure(String failureCode) {
                progressLayout.setVisibility(View.GONE);
                // A transport failure also finishes the activity on confirm, unlike the resend
                // flow, which stays open.
                CustomSweetAlertDialog errorSweet = new CustomSweetAlertDialog(UserRegistrationActivationActivity.this, SweetAlertDialog.ERROR_TYPE);
                errorSweet.setTitleText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("activation_failed"))
                        .setContentText("Owh... " + OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("sorry_problem_toast"))
                        .setConfirmText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("ok_button"))
                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {
                                sDialog.dismissWithAnimation();
                                finish();
                                overridePendingTransition(com.adiacipta.paptoslic.R.anim.push_right_in, com.adiacipta.paptoslic.R.anim.push_right_out);
                            }
                        }).show();
            }

            @Override
            public void onResponseWithErrorCode(String errorCode) {

            }
        });
        // The code is read from the fields at send time, after processActivation has confirmed
        // that all six are non-empty.
        mainNetworkHandler.activate(registrationInfo.getMobileNumber(), getActivationCode());
    }

    /**
     * All result dialogs in this activity use this subclass so that the back key cannot dismiss
     * them; the confirm button, whose listener decides whether the screen closes or the countdown
     * restarts, is the way out.
     */
    private class CustomSweetAlertDialog extends SweetAlertDialog {
        CustomSweetAlertDialog(Context context, int alertType) {
            super(context, alertType);
        }

        @Override
        public void onBackPressed() {
            // Does not call super, so the back key only writes a log line.
            Log.d(TAG, "onBackPressed: IKT-no, back cannot be pressed here");
        }
    }

    /**
     * One instance per code field, each keyed by that field's view id, so focus moves on as soon
     * as a field gets a character.
     */
    private class CustomTextWatcher implements TextWatcher {
        private int resourceId = 0;
        CustomTextWatcher(int resId) {
            resourceId = resId;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Only non-empty text moves focus; clearing a field leaves focus where it is, so
            // backspacing does not jump to the previous field.
            switch (resourceId) {
                case com.zalritra.delivery.R.id.code_field_1:
                    if (s.length() > 0) {
                        codeField2.requestFocus();
                    }
                    break;
                case com.zalritra.delivery.R.id.code_field_2:
                    if (s.length() > 0) {
                        codeField3.requestFocus();
                    }
                    break;
                case com.zalritra.delivery.R.id.code_field_3:
                    if (s.length() > 0) {
                        codeField4.requestFocus();
                    }
                    break;
                case com.zalritra.delivery.R.id.code_field_4:
                    if (s.length() > 0) {
                        codeField5.requestFocus();
                    }
                    break;
                case com.zalritra.delivery.R.id.code_field_5:
                    if (s.length() > 0) {
                        codeField6.requestFocus();
                    }
                    break;
                case com.zalritra.delivery.R.id.code_field_6:
                    if (s.length() > 0) {
                        // The sixth field triggers activation directly, and processActivation
                        // still re-checks the earlier five fields before sending.
                        processActivation();
                    }
                    break;
            }
        }
    }

    /**
     * Reads the "pdus" extra of the SMS broadcast, builds each message and passes every message
     * body to parseAndSetupActivationCode on the main thread, where onReceive runs.
     */
    private class OPSmsReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Get Bundle object contained in the SMS intent passed in
            Bundle bundle = intent.getExtras();

            if (bundle != null) {
                // Get the SMS message
                Object[] pdus = (Object[]) bundle.get("pdus");
                // A missing "pdus" extra yields an empty array, so the loop does nothing.
                SmsMessage[] messages = new SmsMessage[pdus != null ? pdus.length : 0];

                for (int i = 0; i < messages.length; i++) {
                    byte[] pdu = null;
                    String format = null;
                    // From API 23 the PDU format string from the broadcast ("3gpp" or "3gpp2") is
                    // passed along; older versions use the single-argument createFromPdu.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        format = bundle.getString("format");
                        if (pdus != null) {
                            pdu = (byte[]) pdus[i];
                        }

                        // If Android version M or newer:
                        messages[i] = SmsMessage.createFromPdu(pdu, format);
                    } else {
                        if (pdus != null) {
                            pdu = (byte[]) pdus[i];
                        }
                        // If older version of Android:
                        messages[i] = SmsMessage.createFromPdu(pdu);
                    }
                    // Get sms message contents
                    String body = messages[i].getMessageBody();
                    // Get the phone number of the SMS message
                    String sender = messages[i].getOriginatingAddress();

                    // Each message body is parsed separately, so a message split over several PDUs
                    // is tried part by part and only a part ending in ":" plus six characters
                    // fills the fields.
                    Log.d(TAG, "onReceive: IKT-sms-received-a: " + body);
                    // Any message that reaches this receiver goes through the same parser; only
                    // the shape of the body decides whether the fields are filled.
                    parseAndSetupActivationCode(body);

                }


            }
        }
    }


}
