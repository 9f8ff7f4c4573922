/*
 * Shows a driver's profile screen: name initials, name, phone, a level and score summary, an
 * optional wallet reward amount, a top-10 leaderboard and an inline change-password form. onCreate
 * binds the views, sets localized text from OPLanguageHandler and, when online, requests the
 * reward summary. The summary handler then requests the leaderboard, so the two network calls run
 * one after the other, and a timeout or null summary result stops the chain. One progress overlay
 * is shared by both requests and by the password change. rewardSummaryInfo is filled by the
 * summary response and read later when the reward card is tapped.
 */
package com.zalritra.delivery;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.gson.Gson;
import com.zalritra.bean.OPRewardSummaryInfo;
import com.zalritra.bean.OPSettingInfo;
import com.zalritra.bean.OPUserInfo;
import com.zalritra.fiat.OPFiatWalletActivity;
import com.zalritra.httprequest.MainTask;
import com.zalritra.httprequest.OPMainNetworkHandler;
import com.zalritra.lang.OPLanguageHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every clickable view registered in onCreate (back button, reward card, form buttons and eye
 * icons) uses this activity as its listener, and onClick dispatches on the view id.
 */
public class OPDriverProfileV2Activity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Log tag used by the network result logs and by the dialog's back-key handler.
     */
    private static final String TAG = "OPDrvProfileV2Activity";

    private TextView driverInitialLabel;
    private TextView statusLabel;
    private TextView levelLabel;
    private TextView rewardValueLabel;
    private Button cancelButton;
    private Button saveButton;
    private Button changePasswdButton;
    private TextInputLayout currentPasswordInputLayout;
    private TextInputLayout newPasswordInputLayout;
    private TextInputLayout confirmPasswordInputLayout;
    private LinearLayout leaderboardLayout;
    private LinearLayout changePasswdLayout;
    private RelativeLayout progressLayout;
    private RelativeLayout rewardContainerLayout;
    private EditText currentPasswordField;
    private EditText newPasswordField;
    private EditText confirmPasswordField;
    private TextView currentPasswordIcon;
    private TextView newPasswordIcon;
    private TextView confirmPasswordIcon;
    /**
     * Stays null until a summary response with a "currency" key is parsed while the wallet is
     * displayed. The reward card opens the wallet only when this is non-null and otherwise shows a
     * loading toast.
     */
    private OPRewardSummaryInfo rewardSummaryInfo;

    // prepare global variables
    private boolean showCurrentPassword;
    /**
     * Each eye-icon flag starts false, and each tap on that icon flips it. A tap that sets the
     * flag true applies PasswordTransformationMethod, which masks the field. A tap that sets it
     * false removes the transformation, so the text shows plainly. On the first tap, the field
     * becomes masked.
     */
    private boolean showNewPassword;
    private boolean showConfirmPassword = false;

    private final static int WHATS_NEW_REQUEST_CODE = 114;
    private static final int MY_PERMISSIONS_REQUEST_STORAGE = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to run before setContentView, because Android rejects window
        // feature requests once content has been added.
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_profile_v2);

        // One bold typeface is loaded from assets and reused for the title, the initials, the
        // name, the leaderboard title and the three form buttons.
        Typeface customBoldFont = Typeface.createFromAsset(getAssets(), "HurmeGeometricSans-Bold.ttf");

        // setup reward section
        rewardContainerLayout = (RelativeLayout) findViewById(R.id.reward_item_bg_layout);
        rewardValueLabel = (TextView) findViewById(R.id.reward_value_label);
        // The reward card is only visible when the wallet is displayed (see below), and tapping it
        // opens the wallet screen.
        rewardContainerLayout.setOnClickListener(this);

        leaderboardLayout = (LinearLayout) findViewById(R.id.leaderboard_layout);
        // Kept hidden until setupLeaderboardView gets status "200" and fills it with rows.
        leaderboardLayout.setVisibility(View.GONE);

        TextView titleLabel = (TextView)findViewById(R.id.tv_setting_title);
        titleLabel.setTypeface(customBoldFont);

        // setup user info section
        driverInitialLabel = (TextView)findViewById(R.id.driver_profile_label);
        driverInitialLabel.setTypeface(customBoldFont);
        TextView nameLabel = (TextView)findViewById(R.id.name_label);
        nameLabel.setTypeface(customBoldFont);
        TextView phoneLabel = (TextView)findViewById(R.id.phone_label);
        levelLabel = (TextView)findViewById(R.id.level_label);

        TextView topLeaderboardLabel = (TextView)findViewById(R.id.leaderboard_label);
        topLeaderboardLabel.setTypeface(customBoldFont);
        topLeaderboardLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("driver_rank_title_label"));

        // This must run after driverInitialLabel is assigned just above, because it writes the
        // initials and starts an animation on that label.
        setupDriverProfileInitial();
        nameLabel.setText(OPUserInfo.getUserName(getApplicationContext()));
        phoneLabel.setText(OPUserInfo.getPhoneNumber(getApplicationContext()));

        // setup progress bar layout
        progressLayout = (RelativeLayout) findViewById(R.id.progress_layout);
        // The loading overlay is shown by getUserRewardSummary, getLeaderboardTop10List and
        // changePassword, and each of their result paths decides when to hide it again.
        statusLabel = (TextView)findViewById(R.id.loading_label);
        statusLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("button_loading"));

        // setup back button
        findViewById(R.id.profile_backBtn).setOnClickListener(this);

        // setup change password section
        cancelButton = (Button)findViewById(R.id.cancel_button);
        saveButton = (Button)findViewById(R.id.save_button);
        changePasswdButton = (Button)findViewById(R.id.change_password_button);
        changePasswdButton.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("change_passwd_text"));
        cancelButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        changePasswdButton.setOnClickListener(this);

        changePasswdButton.setTypeface(customBoldFont);
        saveButton.setTypeface(customBoldFont);
        cancelButton.setTypeface(customBoldFont);

        changePasswdLayout = (LinearLayout) findViewById(R.id.change_password_layout);
        // The password form starts hidden. The change-password button swaps itself for the form,
        // and cancel or a confirmed success swaps them back.
        changePasswdLayout.setVisibility(View.GONE);

        currentPasswordField = (EditText) findViewById(R.id.current_password_field);
        newPasswordField = (EditText) findViewById(R.id.new_password_field);
        confirmPasswordField = (EditText) findViewById(R.id.confirm_password_field);

        currentPasswordInputLayout = (TextInputLayout) findViewById(R.id.current_password_input_layout);
        newPasswordInputLayout = (TextInputLayout) findViewById(R.id.new_password_input_layout);
        confirmPasswordInputLayout = (TextInputLayout) findViewById(R.id.confirm_password_input_layout);
        // Hints go on the TextInputLayout wrappers rather than the EditTexts, so the wrappers show
        // the localized labels.
        currentPasswordInputLayout.setHint(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("current_passwd_hint"));
        newPasswordInputLayout.setHint(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("new_passwd_hint"));
        confirmPasswordInputLayout.setHint(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("confirm_passwd_hint"));

        currentPasswordIcon = (TextView) findViewById(R.id.current_password_icon);
        newPasswordIcon = (TextView) findViewById(R.id.new_password_icon);
        confirmPasswordIcon = (TextView) findViewById(R.id.confirm_password_icon);
        currentPasswordIcon.setOnClickListener(this);
        newPasswordIcon.setOnClickListener(this);
        confirmPasswordIcon.setOnClickListener(this);

        // The reward card follows the stored wallet-display setting, and setupRewardSummaryView
        // checks the same setting before it fills the reward value.
        if (OPUserInfo.isWalletDisplayed(getApplicationContext())) {
            rewardContainerLayout.setVisibility(View.VISIBLE);
        } else {
            rewardContainerLayout.setVisibility(View.GONE);
        }

        // load top10 and summary
        if (isOnline()) {
            getUserRewardSummary();
        } else {
            Toast.makeText(this, OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("toast_no_network"), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Logs the screen view with the label "About Driver App" and this class's simple name on
        // every resume, including the first one after onCreate.
        Utils.recordScreenViewForFirebaseAnalytics(this, "About Driver App", getClass().getSimpleName());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    private void changeStatusBarColor() {
        // Window.setStatusBarColor only exists from API 21 (Lollipop), hence the version guard.
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is needed for the transparent color to take effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        }
    }

    @Override
    public void onBackPressed() {
        // finish comes first, and overridePendingTransition right after it replaces the default
        // exit animation with the push-right pair.
        finish();
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.profile_backBtn: {
                // The on-screen back button goes through onBackPressed, so it uses the same
                // finish-and-animate exit as the system back key.
                onBackPressed();
            } break;
            case R.id.change_password_button: {
                changePasswdButton.setVisibility(View.GONE);
                changePasswdLayout.setVisibility(View.VISIBLE);
            } break;
            case R.id.cancel_button: {
                // Cancel clears all three fields so old input is not shown the next time the form
                // opens. The eye-icon flags and masking are left as they are.
                currentPasswordField.setText("");
                newPasswordField.setText("");
                confirmPasswordField.setText("");
                changePasswdButton.setVisibility(View.VISIBLE);
                changePasswdLayout.setVisibility(View.GONE);
            } break;
            case R.id.save_button: {
                // Validation is a single chain, so only the first failing check shows its toast
                // and shakes its field through Utils.goyangTextField. The order is: current
                // password empty, then whitespace-only; new password empty, whitespace-only, then
                // pattern; confirm password the same three checks; and finally new and confirm
                // equality. The current password has no pattern check.
                if (TextUtils.isEmpty(currentPasswordField.getText()))
                {
                    Toast.makeText(this, OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("enter_current_password"), Toast.LENGTH_SHORT).show();
                    Utils.goyangTextField(currentPasswordField);
                }
                else if(currentPasswordField.getText().toString().trim().equals(""))
                {
                    Toast.makeText(this, OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("enter_current_password"), Toast.LENGTH_SHORT).show();
                    Utils.goyangTextField(currentPasswordField);
                }
                else if("".equals(newPasswordField.getText().toString()))
                {
                    Toast.makeText(this, OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("enter_new_password"), Toast.LENGTH_SHORT).show();
                    Utils.goyangTextField(newPasswordField);
                }
                else if(newPasswordField.getText().toString().trim().equals(""))
                {
                    Toast.makeText(this, OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("enter_new_password"), Toast.LENGTH_SHORT).show();
                    Utils.goyangTextField(newPasswordField);
                }
                else if(!(newPasswordField.getText().toString().trim()).matches("^[ A-Za-z0-9_@.,:/#&+?\\-%$!*()]{6,20}$"))
                {
                    Toast.makeText(this, OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("password_6_to_20"), Toast.LENGTH_SHORT).show();
                    Utils.goyangTextField(newPasswordField);
                }
                else if("".equals(confirmPasswordField.getText().toString()))
                {
                    Toast.makeText(this, OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("enter_confirm_password"), Toast.LENGTH_SHORT).show();
                    Utils.goyangTextField(confirmPasswordField);
                }
                else if("".equals(confirmPasswordField.getText().toString().trim()))
                {
                    Toast.makeText(this, OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("enter_confirm_password"), Toast.LENGTH_SHORT).show();
                    Utils.goyangTextField(confirmPasswordField);
                }
                else if(!(confirmPasswordField.getText().toString().trim()).matches("^[ A-Za-z0-9_@.,:/#&+?\\-%$!*()]{6,20}$"))
                {
                    Toast.makeText(this, OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("password_6_to_20"), Toast.LENGTH_SHORT).show();
                    Utils.goyangTextField(confirmPasswordField);
                }
                else if (!newPasswordField.getText().toString().equals(confirmPasswordField.getText().toString()))
                {
                    Toast.makeText(this, OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("password_not_match"), Toast.LENGTH_SHORT).show();
                    Utils.goyangTextField(newPasswordField);
                    Utils.goyangTextField(confirmPasswordField);
                }
                else
                    changePassword();
            } break;
            case R.id.current_password_icon: {
                if (showCurrentPassword) {
                    currentPasswordIcon.setBackgroundResource(R.drawable.ic_visibility_off);
                    showCurrentPassword = false;
                    currentPasswordField.setTransformationMethod(null);
                } else {
                    currentPasswordIcon.setBackgroundResource(R.drawable.ic_visibility_on);
                    showCurrentPassword = true;
                    currentPasswordField.setTransformationMethod(new PasswordTransformationMethod());
                }
            } break;
            case R.id.new_password_icon: {
                if (showNewPassword) {
                    newPasswordIcon.setBackgroundResource(R.drawable.ic_visibility_off);
                    showNewPassword = false;
                    newPasswordField.setTransformationMethod(null);
                } else {
                    newPasswordIcon.setBackgroundResource(R.drawable.ic_visibility_on);
                    showNewPassword = true;
                    newPasswordField.setTransformationMethod(new PasswordTransformationMethod());
                }
            } break;
            case R.id.confirm_password_icon: {
                if (showConfirmPassword) {
                    confirmPasswordIcon.setBackgroundResource(R.drawable.ic_visibility_off);
                    showConfirmPassword = false;
                    confirmPasswordField.setTransformationMethod(null);
                } else {
                    confirmPasswordIcon.setBackgroundResource(R.drawable.ic_visibility_on);
                    showConfirmPassword = true;
                    confirmPasswordField.setTransformationMethod(new PasswordTransformationMethod());
                }
            } break;
            case R.id.reward_item_bg_layout: {
                // The "fromMain" extra is always "1" here. The wallet screen starts only once the
                // summary has filled rewardSummaryInfo, which travels as the
                // "extra_reward_summary_info" extra.
                Intent intent = new Intent(this, OPFiatWalletActivity.class);
                intent.putExtra("fromMain", "1");
                if (rewardSummaryInfo != null) {
                    intent.putExtra("extra_reward_summary_info", rewardSummaryInfo);
                    startActivity(intent);
                    overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                } else {
                    // rewardSummaryInfo is still null while the summary request is pending, after
                    // a failed or "{}" summary, or when the response had no "currency" key.
                    Toast.makeText(this, OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("fiat_is_loading"), Toast.LENGTH_SHORT).show();
                }
            } break;
        }
    }

    /**
     * Shows the overlay, builds a listener that maps the server's numeric status to a dialog,
     * registers it and only then sends the request. This order lets the response reach the
     * listener. The current and new passwords are read raw from their fields at send time.
     */
    private void changePassword() {
        progressLayout.setVisibility(View.VISIBLE);
        OPMainNetworkHandler networkHandler = new OPMainNetworkHandler(this);
        OPMainNetworkHandler.OPMainNetworkHandlerListener mainNetworkHandlerListener = new OPMainNetworkHandler.OPMainNetworkHandlerListener(){

            @Override
            public void onResponse(String result) {
                // Hidden before parsing, so onResponse clears the overlay whatever the status, and
                // whether or not parsing throws.
                progressLayout.setVisibility(View.GONE);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // optInt falls back to 0 when "status" is missing or not numeric, so such a
                    // body lands in the invalid-credential branch. Statuses -1, 1, 2, 3 and 4 have
                    // their own branches, and any other number falls to default.
                    switch (jsonObject.optInt("status", 0)) {
                        case 0: {
                            // invalid credential
                            saveButton.setEnabled(true);
                            // CustomSweetAlertDialog ignores the back key, so these dialogs close
                            // through the confirm button, which calls dismissWithAnimation.
                            new CustomSweetAlertDialog(OPDriverProfileV2Activity.this, SweetAlertDialog.ERROR_TYPE)
                                    .setTitleText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("failed_text"))
                                    .setContentText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("invalid_credential") +".")
                                    .setConfirmText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("ok_button"))
                                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sDialog) {
                                            sDialog.dismissWithAnimation();
                                        }
                                    })
                                    .show();
                        } break;
                        case -1: {
                            // change password failed
                            saveButton.setEnabled(true);
                            new CustomSweetAlertDialog(OPDriverProfileV2Activity.this, SweetAlertDialog.ERROR_TYPE)
                                    .setTitleText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("failed_text"))
                                    .setContentText("Oops... " + OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("change_password_failed"))
                                    .setConfirmText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("ok_button"))
                                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sDialog) {
                                            sDialog.dismissWithAnimation();
                                        }
                                    })
                                    .show();
                        } break;
                        case 1: {
                            // success
                            saveButton.setEnabled(true);
                            // This stores the new password under "InsightSCSSP"/"password". It
                            // works because the fields are cleared only later, in the confirm
                            // handler, so newPasswordField still holds the entered text here.
                            ShareDataUtils.setSharedStringData(OPDriverProfileV2Activity.this, "InsightSCSSP", "password", newPasswordField.getText().toString());
                            // Clears the stored change-password-required setting once the server
                            // reports success.
                            OPSettingInfo.setChangePasswordRequired(getApplicationContext(), false);
                            new CustomSweetAlertDialog(OPDriverProfileV2Activity.this, SweetAlertDialog.SUCCESS_TYPE)
                                    .setTitleText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("password_changed"))
                                    .setContentText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("change_passwd_success"))
                                    .setConfirmText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("ok_button"))
                                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sDialog) {
                                            sDialog.dismissWithAnimation();
                                            // These resets, including turning off fingerprint
                                            // login and clearing and collapsing the form, run only
                                            // when the user confirms the success dialog, not when
                                            // the response arrives.
                                            OPUserInfo.setPasswordJustChanged(getApplicationContext(), false);
                                            // reset also the fingerprint login
                                            OPUserInfo.setLoginFingerPrintEnabled(getApplicationContext(), false);
                                            currentPasswordField.setText("");
                                            newPasswordField.setText("");
                                            confirmPasswordField.setText("");
                                            changePasswdLayout.setVisibility(View.GONE);
                                            changePasswdButton.setVisibility(View.VISIBLE);
                                        }
                                    })
                                    .show();
                        } break;
                        case 2: {
                            // new password empty
                            saveButton.setEnabled(true);
                            new CustomSweetAlertDialog(OPDriverProfileV2Activity.this, SweetAlertDialog.ERROR_TYPE)
                                    .setTitleText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("failed_text"))
                                    .setContentText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("new_passwd_empty"))
                                    .setConfirmText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("ok_button"))
                                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sDialog) {
                                            sDialog.dismissWithAnimation();
                                        }
                                    })
                                    .show();
                        } break;
                        case 3: {
                            // new password same with old password
                            saveButton.setEnabled(true);
                            new CustomSweetAlertDialog(OPDriverProfileV2Activity.this, SweetAlertDialog.ERROR_TYPE)
                                    .setTitleText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("failed_text"))
                                    .setContentText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("new_and_old_passwd_same"))
                                    .setConfirmText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("ok_button"))
                                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sDialog) {
                                            sDialog.dismissWithAnimation();
                                        }
                                    })
                                    .show();
                        } break;
                        case 4: {
                            // incorrect password
                            saveButton.setEnabled(true);
                            new CustomSweetAlertDialog(OPDriverProfileV2Activity.this, SweetAlertDialog.ERROR_TYPE)
                                    .setTitleText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("failed_text"))
                                    .setContentText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("old_passwd_incorrect"))
                                    .setConfirmText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("ok_button"))
                                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sDialog) {
                                            sDialog.dismissWithAnimation();
                                        }
                                    })
                                    .show();
                        } break;
                        default: {
                            saveButton.setEnabled(true);
                            new CustomSweetAlertDialog(OPDriverProfileV2Activity.this, SweetAlertDialog.ERROR_TYPE)
                                    .setTitleText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("failed_text"))
                                    .setContentText("Oops... " + OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("sorry_problem_toast"))
                                    .setConfirmText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("ok_button"))
                                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sDialog) {
                                            sDialog.dismissWithAnimation();
                                        }
                                    })
                                    .show();
                        } break;
                    }
                } catch (JSONException e) {
                    // Reached when the body is not valid JSON. The user sees the "Woof..." generic
                    // failure dialog.
                    e.printStackTrace();
                    saveButton.setEnabled(true);
                    new CustomSweetAlertDialog(OPDriverProfileV2Activity.this, SweetAlertDialog.ERROR_TYPE)
                            .setTitleText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("failed_text"))
                            .setContentText("Woof... " + OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("sorry_problem_toast"))
                            .setConfirmText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("ok_button"))
                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sDialog) {
                                    sDialog.dismissWithAnimation();
                                }
                            })
                            .show();
                }
            }

            @Override
            public void onResponseWithErrorCode(String result) {

            }

            @Override
            public void onFailure(String result) {
                // A transport-level failure hides the overlay, re-enables save and shows the
                // "Owh..." generic dialog, and no stored settings change.
                progressLayout.setVisibility(View.GONE);
                saveButton.setEnabled(true);
                new CustomSweetAlertDialog(OPDriverProfileV2Activity.this, SweetAlertDialog.ERROR_TYPE)
                        .setTitleText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("failed_text"))
                        .setContentText("Owh... " + OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("sorry_problem_toast"))
                        .setConfirmText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("ok_button"))
                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {
                                sDialog.dismissWithAnimation();
                            }
                        })
                        .show();
            }
        };
        // The listener is attached before changePassword is called so the callbacks for this
        // request are delivered to it.
        networkHandler.setMainNetworkHandlerListener(mainNetworkHandlerListener);
        networkHandler.changePassword(currentPasswordField.getText().toString(), newPasswordField.getText().toString());
    }


    /**
     * A non-static inner dialog that overrides onBackPressed without calling super. The back key
     * only logs and leaves the dialog open, and it is used for every password-change result.
     */
    private class CustomSweetAlertDialog extends SweetAlertDialog {
        CustomSweetAlertDialog(Context context, int alertType) {
            super(context, alertType);
        }

        @Override
        public void onBackPressed() {
            // do nothing
            Log.d(TAG,"onBackPressed: IKT-no, back cannot be pressed here");
        }
    }

    /**
     * Builds up to two initials from the stored user name. The name is trimmed and split on runs
     * of spaces, then takes the first letters of the first two words, or the first two characters
     * of a single word. For example, "  John   Smith Doe " gives "JS", "Madonna" gives "Ma", "X"
     * gives "X", and an empty name gives "". Tabs are not separators, so "Ann\tLee" gives "An".
     * Case is kept, and the name must be non-null because trim is called on it directly.
     */
    private void setupDriverProfileInitial() {
        String driverName = OPUserInfo.getUserName(getApplicationContext());
        String tempInitial;
        String[] parts = driverName.trim().split(" +");
        if (parts.length > 1) {
            tempInitial = "" + parts[0].substring(0, 1);
            tempInitial += parts[1].substring(0, 1);
        } else {
            tempInitial = parts[0].substring(0, Math.min(2, parts[0].length()));
        }
        driverInitialLabel.setText(tempInitial);
        driverInitialLabel.setVisibility(View.VISIBLE);
        // The label is made visible and then animated with hyperspace_jump each time the activity
        // is created.
        Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.hyperspace_jump);
        driverInitialLabel.startAnimation(animation);
    }

    /**
     * Treats only the exact string "0" from SystemUtils.getNetworkType as offline. Any other
     * value, including null, counts as online.
     */
    private boolean isOnline() {
        String internetSpeedMbps = SystemUtils.getNetworkType(this);
        return (!"0".equals(internetSpeedMbps));
    }

    /**
     * Runs MainTask with "reward_data_summary". A null result is treated as failure and the
     * literal "timeout" as a timeout, and both only toast and hide the overlay. Any other string
     * goes to setupRewardSummaryView, which leaves the overlay to the leaderboard request that
     * follows.
     */
    private void getUserRewardSummary() {
        progressLayout.setVisibility(View.VISIBLE);
        MainTask mainTask = new MainTask(this);
        MainTask.MainTaskListener mainTaskListener = new MainTask.MainTaskListener() {
            @Override
            public void result(String result) {
                Log.d(TAG, "IKT-result-summary: " + result);
                if (result != null) {
                    if (result.equals("timeout")) { // timeout
                        progressLayout.setVisibility(View.GONE);
                        Toast.makeText(getApplicationContext(), OPLanguageHandler.getInstance(getApplication()).getStringValue("dialog_connection_problem_message"), Toast.LENGTH_SHORT).show();
                    }
                    else { // success
                        setupRewardSummaryView(result);
                    }
                } else { // failure
                    Toast.makeText(getApplicationContext(), OPLanguageHandler.getInstance(getApplication()).getStringValue("dialog_connection_problem_message"), Toast.LENGTH_SHORT).show();
                    progressLayout.setVisibility(View.GONE);
                }
            }
        };
        // The listener must be set before execute so the result callback has a receiver.
        mainTask.setMainTaskListener(mainTaskListener);
        mainTask.execute("reward_data_summary");
    }

    private void setupRewardSummaryView(String result) {
        // Only the exact text "{}" means no summary. The level shows "Level N/A" and the
        // leaderboard is still requested, which re-shows the overlay and later hides it.
        if (result.equals("{}")) { // not available
            levelLabel.setText("Level N/A");
            // proceed call top 10 list
            getLeaderboardTop10List();
        } else { // success
            try {
                JSONObject jsonObject = new JSONObject(result);
                String levelText = jsonObject.optString("lvl");
                String scoreText = jsonObject.optString("score");
                // For example, {"lvl":"3","score":"120"} gives "Level 3 (120) Driver". optString
                // returns "" for missing keys, so a body without them gives "Level  () Driver".
                String finalText = "Level " + levelText + " (" +scoreText + ") Driver";
                levelLabel.setText(finalText);

                // Hidden before the leaderboard call, which immediately shows the overlay again
                // until its own result arrives.
                progressLayout.setVisibility(View.GONE);

                // proceed call top 10 list
                getLeaderboardTop10List();

                // The reward value is filled only when the wallet is displayed. With a "currency"
                // key, the same response text is parsed by Gson into rewardSummaryInfo. Without
                // one, the "XXX"/0 pair makes setupFiatReward show "00" and rewardSummaryInfo
                // stays null.
                if (OPUserInfo.isWalletDisplayed(getApplicationContext())) {
                    if (jsonObject.has("currency")) {
                        Gson gson = new Gson();
                        rewardSummaryInfo = gson.fromJson(result, OPRewardSummaryInfo.class);
                        setupFiatReward(rewardSummaryInfo.getCurrency(), rewardSummaryInfo.getValue());
                    } else {
                        setupFiatReward("XXX", 0);
                    }
                }
            } catch (JSONException e) {
                // A body that is not "{}" but not valid JSON gets a toast and "Level N/A", and in
                // this case the leaderboard is not requested.
                progressLayout.setVisibility(View.GONE);
                Toast.makeText(getApplicationContext(), OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("sorry_problem_toast"), Toast.LENGTH_SHORT).show();
                levelLabel.setText("Level N/A");
                e.printStackTrace();
            }
        }
    }

    /**
     * "XXX" is this class's marker for no currency and shows "00". Otherwise the label is the
     * Utils currency symbol followed by the Utils-formatted value. The slide-in animation runs in
     * both cases.
     */
    private void setupFiatReward(String currency, double value) {
        if (currency.equals("XXX")) {
            rewardValueLabel.setText("00");
        } else {
            String label = Utils.getFiatCurrencySymbol(currency) + Utils.getFiatRewardValueFormatted(value);
            rewardValueLabel.setText(label);
        }
        animateFiatReward();
    }

    private void animateFiatReward() {
        Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.push_left_in);
        rewardValueLabel.startAnimation(animation);
    }

    /**
     * Same result handling as getUserRewardSummary but for "leaderboard_top10": null and "timeout"
     * toast and hide the overlay, and anything else goes to setupLeaderboardView.
     */
    private void getLeaderboardTop10List() {
        progressLayout.setVisibility(View.VISIBLE);
        MainTask mainTask = new MainTask(this);
        MainTask.MainTaskListener mainTaskListener = new MainTask.MainTaskListener() {
            @Override
            public void result(String result) {
                Log.d(TAG, "IKT-result-top10: " + result);
                if (result != null) {
                    if (result.equals("timeout")) { // timeout
                        Toast.makeText(getApplicationContext(), OPLanguageHandler.getInstance(getApplication()).getStringValue("dialog_connection_problem_message"), Toast.LENGTH_SHORT).show();
                        progressLayout.setVisibility(View.GONE);
                    } else { // success
                        setupLeaderboardView(result);
                    }
                } else { // failure
                    Toast.makeText(getApplicationContext(), OPLanguageHandler.getInstance(getApplication()).getStringValue("dialog_connection_problem_message"), Toast.LENGTH_SHORT).show();
                    progressLayout.setVisibility(View.GONE);
                }
            }
        };
        mainTask.setMainTaskListener(mainTaskListener);
        mainTask.execute("leaderboard_top10");
    }

    private void setupLeaderboardView(String result) {
        try {
            JSONObject jsonObject = new JSONObject(result);
            // optString turns the status into text, so a numeric 200 and the string "200" both
            // select the success case, and a missing status becomes "".
            String status = jsonObject.optString("status");

            switch (status) {
                case "200":
                    // Existing children are removed first so a rebuild does not stack a second
                    // header and set of rows on top of the old ones.
                    leaderboardLayout.removeAllViews();

                    View titleView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.reward_rank_title_layout, null);

                    TextView rankTitleLabel = (TextView) titleView.findViewById(R.id.rank_title_label);
                    rankTitleLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("rank_title_label"));

                    TextView nameTitleLabel = (TextView) titleView.findViewById(R.id.name_title_label);
                    nameTitleLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("name_title_label"));

                    TextView levelTitleLabel = (TextView) titleView.findViewById(R.id.badge_title_label);
                    levelTitleLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("driver_level_label"));

                    TextView scoreTitleLabel = (TextView) titleView.findViewById(R.id.score_title_label);
                    scoreTitleLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("score_title_label"));

                    leaderboardLayout.addView(titleView);

                    // getJSONArray throws when "top10" is missing or not an array, which goes to
                    // the catch below. Each row gets a separator except the last. For three
                    // entries, indexes 0 and 1 pass true and index 2 passes false. An empty array
                    // leaves only the header.
                    JSONArray top10List = jsonObject.getJSONArray("top10");
                    for (int i = 0; i < top10List.length(); i++) {
                        JSONObject properties = top10List.getJSONObject(i);

                        if (i == top10List.length() - 1) {
                            createLeaderboardListItem(properties, false);
                        } else {
                            createLeaderboardListItem(properties, true);
                        }
                    }

                    progressLayout.setVisibility(View.GONE);

                    leaderboardLayout.setVisibility(View.VISIBLE);
                    break;
                // A 401 or 403 status shows the session-expired dialog from Utils, and no rows are
                // added.
                case "401":     // unauthorized
                case "403": // forbidden
                    Utils.showSessionExpiredDialog(this);
                    break;

                default:
                    // The raw status is appended to the toast, so a "500" reads "…: 500" and a
                    // missing status ends with ": ".
                    Toast.makeText(getApplicationContext(), OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("sorry_problem_toast") + ": " + status, Toast.LENGTH_SHORT).show();
                    progressLayout.setVisibility(View.GONE);
                    break;
            }
        } catch (JSONException e) {
            // Reached for invalid JSON or a missing or malformed "top10" array. The header may
            // already have been added when this runs.
            Toast.makeText(getApplicationContext(), OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("sorry_problem_toast"), Toast.LENGTH_SHORT).show();
            progressLayout.setVisibility(View.GONE);
            e.printStackTrace();
        }
    }

    /**
     * Inflates one row for a leaderboard entry. The text comes from the "lvl", "rnk", "name" and
     * "score" keys, and optString makes missing ones "". isResize only controls whether the row's
     * separator stays visible. The local levelLabel here shadows the levelLabel field, so the
     * profile's own level text is not touched.
     */
    private void createLeaderboardListItem(JSONObject properties, boolean isResize) {

        final View convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.reward_rank_item_layout_v2, null);

        TextView rankLabel = (TextView)convertView.findViewById(R.id.rank_label);
        TextView nameLabel = (TextView)convertView.findViewById(R.id.name_label);
        TextView levelLabel = (TextView)convertView.findViewById(R.id.level_label);
        TextView scoreLabel = (TextView)convertView.findViewById(R.id.score_label);

        View separator = convertView.findViewById(R.id.separator);

        // setup badge/level label
        levelLabel.setText(properties.optString("lvl"));

        // setup rank label
        rankLabel.setText(properties.optString("rnk"));

        // setup name label
        nameLabel.setText(properties.optString("name"));

        // setup score label
        scoreLabel.setText(properties.optString("score"));

        if (!isResize) {
            separator.setVisibility(View.GONE);
        }

        // The row's tag holds the entry's JSONObject, so the click handler can pass that entry's
        // data on.
        convertView.setTag(properties);

        // setup item tap, will show detail box
        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view) {

                // The row disables itself on the first tap so quick repeat taps do not open
                // several detail screens. Nothing in this class re-enables it, and new rows are
                // only created when the leaderboard is rebuilt.
                convertView.setEnabled(false);

                Log.d(TAG, view.getTag().toString());

                Intent intent = new Intent(OPDriverProfileV2Activity.this, RewardDialogActivity.class);
                // The entry is passed to RewardDialogActivity as JSON text under
                // "driverStringData", produced by JSONObject.toString.
                intent.putExtra("driverStringData", view.getTag().toString());
                startActivity(intent);
                overridePendingTransition(R.anim.bottomin, R.anim.normal);
            }
        });

        // Rows are appended after the header in array order, so on-screen order follows the
        // server's "top10" order, not the "rnk" values.
        leaderboardLayout.addView(convertView);
    }

}
