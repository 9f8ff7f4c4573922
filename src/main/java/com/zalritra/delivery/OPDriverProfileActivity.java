/*
 * Shows the signed-in driver's account details, avatar, header image, reward level and score, and
 * a top-ten leaderboard. onCreate binds and localizes the views and, when online, calls
 * getUserRewardSummary. Its callback hands the response to setupRewardSummaryView, which then
 * calls getLeaderboardTop10List, so the leaderboard loads after the summary whenever the summary
 * is "{}" or parses. Network calls run through MainTask with listener callbacks, and each one
 * shows progressLayout and hides it on completion. Tapped actions disable themselves, and
 * onResume, onActivityResult or the request callbacks enable them again. Picked images and the
 * edit-phone dialog come back through onActivityResult; the dialog's result clears local data and
 * logs out through exitLogin.
 */
package com.zalritra.delivery;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.adiacipta.litterahud.LitteraHud;
import com.zalritra.bean.OPSettingInfo;
import com.zalritra.bean.OPUserInfo;
import com.zalritra.blue.OPSensorService;
import com.zalritra.helper.OPRoundedTransformation;
import com.zalritra.helper.OPTextProgressBar;
import com.zalritra.httprequest.MainTask;
import com.zalritra.lang.OPLanguageHandler;
import com.zalritra.passwd.OPChangePasswordActivity;
import com.zalritra.tools.ButtonAwesome;
import com.zalritra.tools.OPDatabaseHandler;
import com.squareup.picasso.Picasso;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * OPDriverProfileActivity - Displays driver's profile with account details, reward points, and leaderboard.
 * <p>
 * This activity shows user information, gamification stats, and allows profile customization.
 */
public class OPDriverProfileActivity extends AppCompatActivity {
    private static final String TAG = "ProfileActivity";

    // Request codes
    private static final int OP_SELECT_PROFILE_PICTURE_REQUEST_CODE = 114;
    /**
     * Request code for picking the header background image. onActivityResult stores and shows the
     * chosen file for this code but does not upload it or broadcast, unlike the profile picture.
     */
    private static final int OP_SELECT_BG_PICTURE_REQUEST_CODE = 994;
    /**
     * For this code, onActivityResult reads a "newPhoneNumber" string extra and puts it in the
     * phone label.
     */
    private static final int REQUEST_CODE_CHANGE_PHONE_NUM = 995;

    /**
     * These actions are disabled when tapped so they cannot start a second request or child
     * screen, and are enabled again when the result or callback arrives.
     */
    private TextView viewDetailsAction, editProfileAction, leaderboardRefreshAction, editPhoneNumAction;
    /**
     * Set up once in onCreate as a progress dialog with a localized status; the network methods
     * show and hide progressLayout rather than this view.
     */
    private LitteraHud litteraHud;

    // Reward summary views
    private TextView coinIconLabel, fiatTitleLabel, fiatSubtitleLabel, fiatRewardValueLabel,
            withdrawableLabel, withdrawableValLabel, lastTxLabel, lastTxValLabel;
    /**
     * Made visible when a summary or leaderboard request starts, and hidden on that request's
     * completion paths.
     */
    private RelativeLayout progressLayout;

    // Gamification views
    private ImageView driverBadgeImageView;
    /**
     * noPointLabel takes the place of pointContainerLayout when the summary response is exactly
     * "{}".
     */
    private TextView driverLevelLabel, currentPointLabel, lastPointLabel, nextLevelPercentLabel, noPointLabel;
    /**
     * The bar's text is cleared in onCreate; its progress comes from the integer part of the
     * summary's "pct" value.
     */
    private OPTextProgressBar nextLevelProgress;

    /**
     * Rebuilt on each successful leaderboard response: a header row first, then one row per entry.
     * onResume enables every child again.
     */
    private LinearLayout leaderboardLayout;

    /**
     * Only one of driverProfileImageView (chosen photo) and driverProfileLabel (initials) is
     * visible at a time; setupDriverProfilePicture decides which.
     */
    private ImageView driverProfileImageView, profileBackgroundFrame;
    private TextView driverProfileLabel;
    private ButtonAwesome bgEditButton;
    private TextView phone;

    /**
     * Filled only by a summary that parses, then sent as extras to RewardDetailActivity. They stay
     * null until then, so an early tap on view details sends null extras.
     */
    private String currentPoint, currentLevel, currentProgress;
    /**
     * Set to true after a "{}" summary or a parse failure. onResume then leaves view details
     * disabled instead of turning it back on.
     */
    private boolean isPointEmpty = false;
    private RelativeLayout pointContainerLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, because Android rejects window
        // features requested after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_profile);
        MainApplication.getInstance().addActivity(this);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Button backButton = findViewById(R.id.personalcenter_backbtn);
        TextView roleLabel = findViewById(R.id.role);
        // The toolbar title is the stored user name, read from OPUserInfo.
        setTitle(OPUserInfo.getUserName(this));

        // Set full screen mode based on Android version
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Log.d(TAG, "onCreate: IKT-The window will be full screen");
            // These flags let the layout draw under the status bar while keeping insets stable.
            // With the transparent bar set in changeStatusBarColor, the header reaches the top
            // edge.
            int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(uiOptions);
        } else {
            // Old version
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // Does anything only on Lollipop and later; older versions use the FLAG_FULLSCREEN branch
        // above.
        changeStatusBarColor();

        // Set back button icon based on how activity was opened
        if (getIntent().hasExtra("fromMain")) {
            // The "fromMain" extra picks a close icon or a back arrow here, and the same extra
            // picks the exit animation in both back handlers.
            backButton.setBackgroundResource(R.drawable.button_close_b);
        } else {
            backButton.setBackgroundResource(R.drawable.ic_action_back);
        }

        TextView accountTitleLabel = findViewById(R.id.account_title_label);
        TextView accountNameLabel = findViewById(R.id.account_detail_name_label);
        TextView accountNameValLabel = findViewById(R.id.account_detail_name_val_label);
        TextView accountMobileLabel = findViewById(R.id.account_detail_mobile_label);
        TextView accountMobileValLabel = findViewById(R.id.account_detail_mobile_val_label);
        TextView accountRoleLabel = findViewById(R.id.account_detail_role_label);
        TextView accountRoleValLabel = findViewById(R.id.account_detail_role_val_label);
        TextView accountPasswordLabel = findViewById(R.id.account_detail_password_label);
        LinearLayout changePasswordLayout = findViewById(R.id.change_password_layout);
        // The change-password row shares clickListener with the other actions; the view id selects
        // its branch.
        changePasswordLayout.setOnClickListener(clickListener);

        // Labels come from OPLanguageHandler by string key instead of Android resources, so a new
        // label needs a key there.
        accountTitleLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("account_details_text"));
        accountNameLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("name_text"));
        accountMobileLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("mobile_text"));
        accountRoleLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("role_text"));
        accountPasswordLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("change_passwd_text"));

        // Account values are read once at creation. Only the phone label can change later, through
        // onActivityResult.
        accountNameValLabel.setText(OPUserInfo.getUserName(getApplicationContext()));
        accountMobileValLabel.setText(OPUserInfo.getPhoneNumber(getApplicationContext()));
        accountRoleValLabel.setText(OPUserInfo.getRole(getApplicationContext()));

        TextView rewardTitleLabel = findViewById(R.id.fiat_reward_label);
        rewardTitleLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("current_reward"));

        fiatTitleLabel = findViewById(R.id.fiat_reward_title_label);
        fiatSubtitleLabel = findViewById(R.id.fiat_reward_view_details_label);
        coinIconLabel = findViewById(R.id.coin_currency_icon);
        fiatRewardValueLabel = findViewById(R.id.fiat_reward_value_label);
        coinIconLabel.setOnClickListener(clickListener);
        withdrawableLabel = findViewById(R.id.withdrawable_label);
        withdrawableValLabel = findViewById(R.id.withdrawable_val_label);
        lastTxLabel = findViewById(R.id.last_tx_label);
        lastTxValLabel = findViewById(R.id.last_tx_val_label);
        fiatTitleLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("fiat_reward"));
        viewDetailsAction = findViewById(R.id.view_details_button);
        viewDetailsAction.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("view_details_button"));

        progressLayout = findViewById(R.id.progress_layout);
        litteraHud = findViewById(R.id.litterahud);
        litteraHud.setMode(LitteraHud.Mode.PROGRESS_DIALOG);
        litteraHud.setStatus(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("getting_data_label"));
        // Hidden until getUserRewardSummary makes it visible for the first request.
        progressLayout.setVisibility(View.GONE);

        driverBadgeImageView = findViewById(R.id.driver_badge_imageview);
        driverLevelLabel = findViewById(R.id.driver_level_label);
        currentPointLabel = findViewById(R.id.current_point_label);
        lastPointLabel = findViewById(R.id.last_point_label);
        TextView nextLevelLabel = findViewById(R.id.next_level_label);
        nextLevelLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("next_level_label"));
        nextLevelPercentLabel = findViewById(R.id.next_level_percent);
        leaderboardLayout = findViewById(R.id.leaderboard_layout);

        editProfileAction = findViewById(R.id.edit_profile_action);
        editProfileAction.setOnClickListener(clickListener);
        editProfileAction.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("change_photo_action"));
        driverProfileImageView = findViewById(R.id.driver_profile_image);
        driverProfileLabel = findViewById(R.id.driver_profile_label);

        bgEditButton = findViewById(R.id.edit_bg_button);
        profileBackgroundFrame = findViewById(R.id.bg_header);

        TextView rewardPointTitleLabel = (TextView) findViewById(R.id.reward_point_title_label);
        rewardPointTitleLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("reward_point_title_label"));
        TextView driverRankTitleLabel = (TextView) findViewById(R.id.driver_rank_title_label);
        driverRankTitleLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("driver_rank_title_label"));

        leaderboardRefreshAction = findViewById(R.id.leaderboard_refresh_button);
        leaderboardRefreshAction.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("leaderboard_refresh_button"));

        roleLabel.setText(OPUserInfo.getRole(getApplicationContext()));

        phone = findViewById(R.id.phone);
        phone.setText(OPUserInfo.getPhoneNumber(getApplicationContext()));

        editPhoneNumAction = (TextView) findViewById(R.id.edit_phone_action);
        editPhoneNumAction.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("edit_profile_action"));
        editPhoneNumAction.setOnClickListener(clickListener);
        // Hidden from the start; later code only changes whether it is enabled, never whether it
        // is visible.
        editPhoneNumAction.setVisibility(View.GONE);

        nextLevelProgress = (OPTextProgressBar) findViewById(R.id.next_level_progress);
        // The percentage is shown in nextLevelPercentLabel, so the bar's own text is left empty.
        nextLevelProgress.setProgressDrawable(getResources().getDrawable(R.drawable.reward_progress_bar));
        nextLevelProgress.setText("");

        backButton.setOnClickListener(clickListener);
        viewDetailsAction.setOnClickListener(clickListener);
        leaderboardRefreshAction.setOnClickListener(clickListener);
        bgEditButton.setOnClickListener(clickListener);

        // Restores image paths saved by earlier picks. A null or empty profile path shows the
        // initials; an empty background path leaves the header unchanged.
        setupDriverProfilePicture(OPSettingInfo.getProfilePicturePath(getApplicationContext()));
        setupDriverProfileBackgroundPicture(OPSettingInfo.getProfileBackgroundPath(getApplicationContext()));

        noPointLabel = findViewById(R.id.no_point_label);
        // Hidden until setupRewardSummaryView receives the "{}" no-points response.
        noPointLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("no_point_label"));
        noPointLabel.setVisibility(View.GONE);
        pointContainerLayout = findViewById(R.id.level_container_layout);

        // Load reward data if online
        if (isOnline()) {
            getUserRewardSummary();
        } else {
            Toast.makeText(this, OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("toast_no_network"), Toast.LENGTH_SHORT).show();
        }

        RelativeLayout fiatRewardTitleLayout = (RelativeLayout) findViewById(R.id.fiat_reward_title_layout);
        RelativeLayout fiatRewardLayout = (RelativeLayout) findViewById(R.id.fiat_reward_layout);
        // Both fiat sections are hidden here no matter what the summary returns;
        // setupRewardSummaryView still fills their labels.
        fiatRewardTitleLayout.setVisibility(View.GONE);
        fiatRewardLayout.setVisibility(View.GONE);

        setupIconColor();
    }

    /**
     * Setup icon colors for various UI elements
     */
    private void setupIconColor() {
        // Each icon is tinted with colorPrimary through Utils.changeDrawableColor. no_ping_icon
        // gets the user drawable and queue_icon gets the telephone drawable.
        ImageView noPingIcon = (ImageView) findViewById(R.id.no_ping_icon);
        ImageView queueIcon = (ImageView) findViewById(R.id.queue_icon);
        ImageView roleIcon = (ImageView) findViewById(R.id.role_icon);
        ImageView changePasswordIcon = findViewById(R.id.change_password_icon);

        noPingIcon.setImageDrawable(Utils.changeDrawableColor(getApplicationContext(), R.drawable.icon_user, R.color.colorPrimary));
        queueIcon.setImageDrawable(Utils.changeDrawableColor(getApplicationContext(), R.drawable.icon_telephone, R.color.colorPrimary));
        roleIcon.setImageDrawable(Utils.changeDrawableColor(getApplicationContext(), R.drawable.ic_role, R.color.colorPrimary));
        changePasswordIcon.setImageDrawable(Utils.changeDrawableColor(getApplicationContext(), R.drawable.icon_lock, R.color.colorPrimary));
    }


    /**
     * Click listener for all interactive views in this activity.
     * Handles taps on buttons, labels and layouts.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Dispatches by view id. Ids not listed here fall through and do nothing.
            switch (v.getId()) {
                case R.id.personalcenter_backbtn:
                    // finish is called first and overridePendingTransition right after, so the
                    // chosen animation applies to this exit.
                    finish();
                    if (getIntent().hasExtra("fromMain")) {
                        overridePendingTransition(R.anim.normal,R.anim.topin);
                    }else {
                        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                    }
                    break;
                case R.id.view_details_button:
                    // Greyed and disabled until onResume, which enables it again only when
                    // isPointEmpty is false.
                    viewDetailsAction.setEnabled(false);
                    viewDetailsAction.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.greyline));
                    Intent intent = new Intent(OPDriverProfileActivity.this, RewardDetailActivity.class);
                    // These extras come from the last summary that parsed and may be null if none
                    // has arrived yet.
                    intent.putExtra("currentPoint",currentPoint);
                    intent.putExtra("currentLevel",currentLevel);
                    intent.putExtra("currentProgress",currentProgress);
                    startActivity(intent);
                    overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
                    break;
                case R.id.edit_profile_action:
                    editProfileAction.setEnabled(false);
                    // The image picker result returns with OP_SELECT_PROFILE_PICTURE_REQUEST_CODE.
                    // onActivityResult enables this action again on any result, including cancel.
                    Intent intentEdit = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    intentEdit.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                    startActivityForResult(intentEdit, OP_SELECT_PROFILE_PICTURE_REQUEST_CODE);
                    break;
                case R.id.coin_currency_icon:
                    // The coin spin is only visual and starts no request.
                    Animation animation= AnimationUtils.loadAnimation(getApplicationContext(),R.anim.rotate_coin);
                    coinIconLabel.startAnimation(animation);
                    break;
                case R.id.leaderboard_refresh_button:
                    // Enabled again on every leaderboard completion path except 401/403, where the
                    // session-expired dialog is shown.
                    leaderboardRefreshAction.setEnabled(false);
                    getLeaderboardTop10List();
                    break;
                case R.id.edit_bg_button:
                    bgEditButton.setEnabled(false);
                    Intent intentBG = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    intentBG.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                    startActivityForResult(intentBG, OP_SELECT_BG_PICTURE_REQUEST_CODE);
                    break;
                case R.id.edit_phone_action:
                    editPhoneNumAction.setEnabled(false);
                    // When the local database reports queued work, the phone edit is refused with
                    // a toast and the action is enabled again at once.
                    if (isQueueAvailable()) {
                        Toast.makeText(OPDriverProfileActivity.this, OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("exit_not_allowed_toast"), Toast.LENGTH_LONG).show();
                        editPhoneNumAction.setEnabled(true);
                    } else {
                        Intent intentEditPhone = new Intent(OPDriverProfileActivity.this, EditPhoneDialogActivity.class);
                        // Started with request code 116, so an OK result runs the reset-and-logout
                        // branch of onActivityResult.
                        startActivityForResult(intentEditPhone, 116);
                        overridePendingTransition(R.anim.bottomin, R.anim.normal);
                    }
                    break;
                case R.id.change_password_layout:
                    // Opened without a request code, so no result comes back here.
                    Intent changePasswordIntent = new Intent(OPDriverProfileActivity.this, OPChangePasswordActivity.class);
                    startActivity(changePasswordIntent);
                    overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
                    break;
            }
        }
    };


    @Override
    public void onBackPressed() {
        // Does not call super; it finishes directly and applies the same "fromMain"-dependent
        // animation as the back button.
        finish();
        if (getIntent().hasExtra("fromMain")) {
            overridePendingTransition(R.anim.normal,R.anim.topin);
        }else {
            overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
        }
    }


    @Override
    protected void onResume() {
        // Runs when returning from RewardDetailActivity. With no points, view details stays greyed
        // out.
        if (!isPointEmpty) {
            viewDetailsAction.setEnabled(true);
            viewDetailsAction.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));
        }
        // Rows are disabled when tapped to open RewardDialogActivity and enabled again here. The
        // header row is at index 0 and is included.
        for (int i = 0; i < leaderboardLayout.getChildCount(); i++) {
            View view = leaderboardLayout.getChildAt(i);
            view.setEnabled(true);
        }
        // Logs a screen view on every resume, not only on the first creation.
        Utils.recordScreenViewForFirebaseAnalytics(this, "Driver Profile", getClass().getSimpleName());
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // All three actions are enabled again before the result code is checked, so a cancelled
        // pick or dialog still restores them.
        editProfileAction.setEnabled(true);
        bgEditButton.setEnabled(true);
        editPhoneNumAction.setEnabled(true);
        Uri upfileuri;
        super.onActivityResult(requestCode, resultCode, data);
        // Non-OK results, such as a cancelled picker, stop after the actions are enabled again.
        if (resultCode == RESULT_OK) {
            String filePath;
            if (requestCode == OP_SELECT_PROFILE_PICTURE_REQUEST_CODE) {
                // A null data URI is ignored without a message; only the path failures below show
                // a toast.
                Uri uri = data.getData();
                if (uri != null) {
                    // Converts the content URI to a file path. A null path means the image cannot
                    // be used as a local file, and the user is asked for a local image.
                    filePath = ImageOptionUtils.getRealPathFromURI(uri, OPDriverProfileActivity.this);
                    if (filePath != null) {
                        // upfilepath yields the URI of the file to use. Its path, not the picked
                        // path, is shown, saved, uploaded and broadcast.
                        upfileuri = ImageOptionUtils.upfilepath(filePath, this, false);
                        if (upfileuri != null) {
                            filePath = upfileuri.getPath();
                            // Order matters: show the image, save its path for the next onCreate,
                            // upload it, then broadcast so other screens can refresh the avatar.
                            setupDriverProfilePicture(filePath);
                            OPSettingInfo.setProfilePicturePath(getApplicationContext(), filePath);
                            uploadPicture(filePath);
                            // Other components pick up the avatar change only if they register
                            // this exact action string.
                            sendBroadcast(new Intent("com.zalritra.delivery.CHANGE_PROFILE_IMAGE_INTENT_FILTER"));
                        } else {
                            Toast.makeText(getApplicationContext(), OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("select_image_from_local_toast"), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("select_image_from_local_toast"), Toast.LENGTH_SHORT).show();
                    }
                }
            } else if (requestCode == OP_SELECT_BG_PICTURE_REQUEST_CODE) {
                Uri uri = data.getData();
                if (uri != null) {
                    filePath = ImageOptionUtils.getRealPathFromURI(uri, OPDriverProfileActivity.this);
                    if (filePath != null) {
                        upfileuri = ImageOptionUtils.upfilepath(filePath, this, false);
                        if (upfileuri != null) {
                            filePath = upfileuri.getPath();
                            setupDriverProfileBackgroundPicture(filePath);
                            // The background path is saved only locally; there is no upload and no
                            // broadcast.
                            OPSettingInfo.setProfileBackgroundPath(getApplicationContext(), filePath);
                        } else {
                            Toast.makeText(getApplicationContext(), OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("select_image_from_local_toast"), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("select_image_from_local_toast"), Toast.LENGTH_SHORT).show();
                    }
                }
            } else if (requestCode == REQUEST_CODE_CHANGE_PHONE_NUM) {
                String newPhoneNumber = data.getStringExtra("newPhoneNumber");
                phone.setText(newPhoneNumber);
            } else if (requestCode == 116) {
                // The dialog has to return an "actionCode" extra, because the equals call below
                // dereferences it.
                String actionCode = data.getStringExtra("actionCode");
                OPSettingInfo.setIsLogin(getApplicationContext(), "true");
                // getInstance is null when TimerService is not running; otherwise its location
                // updates are stopped and then the service itself.
                if (TimerService.getInstance() != null) {
                    TimerService.getInstance().stopLocationService();
                    TimerService.getInstance().stopSelf();
                }
                // Only "clean" also wipes the queue data and the saved last ping, position, speed
                // and bearing. Any other code keeps them.
                if (actionCode.equals("clean")) {
                    // Which reset runs depends on the database version: 2 resets only the queue
                    // table, 3 or higher resets queue and shipment, and anything below 2 resets
                    // neither.
                    if (OPDatabaseHandler.getInstance(getApplicationContext()).getDatabaseVersion() == 2) {
                        OPDatabaseHandler.getInstance(getApplicationContext()).resetQueueTable();
                    }
                    if (OPDatabaseHandler.getInstance(getApplicationContext()).getDatabaseVersion() >= 3) {
                        OPDatabaseHandler.getInstance(getApplicationContext()).resetQueueAndShipmentTable();
                    }
                    OPSettingInfo.setLastPingTime(getApplicationContext(), "");
                    OPSettingInfo.setLatitude(getApplicationContext(), "");
                    OPSettingInfo.setLongitude(getApplicationContext(), "");
                    OPSettingInfo.setSpeed(getApplicationContext(), "");
                    OPSettingInfo.setBearing(getApplicationContext(), "");
                }
                if (OPUserInfo.isDcUser(getApplicationContext())) {
                    OPUserInfo.setDcUser(getApplicationContext(), false);
                }

                // Clears the stored BLE MAC address and the sensor-required flag in the
                // "InsightSCSSP" shared preferences.
                ShareDataUtils.setSharedStringData(getApplicationContext(), "InsightSCSSP", "ble_mac_address", "");
                ShareDataUtils.setSharedBooleanData(getApplicationContext(), "InsightSCSSP", "sensor_service_required", false);

                // The sensor service is stopped only on devices that report Bluetooth LE and only
                // while an instance exists.
                if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                    if (OPSensorService.getInstance() != null) {
                        OPSensorService.getInstance().stopSensorService();
                    }
                }

                // Logging is turned off and the log, expense and chat tables are emptied for every
                // action code.
                OPSettingInfo.setLoggingEnabled(getApplicationContext(), false);
                OPDatabaseHandler.getInstance(getApplicationContext()).resetLogTable();
                OPDatabaseHandler.getInstance(getApplicationContext()).resetExpenseTable();
                OPDatabaseHandler.getInstance(getApplicationContext()).resetChatsTable();

                // Runs after all local cleanup, so local state is already cleared whatever the
                // server answers.
                exitLogin();
            }
        }
    }

    private void exitLogin() {
        // Sends the "back" command through MainTask; the listener gets the raw response string.
        MainTask mainTask = new MainTask(OPDriverProfileActivity.this);
        mainTask.setMainTaskListener(new MainTask.MainTaskListener() {
            @Override
            public void result(String result) {
                Log.d(TAG, "IKT-result-exitLogin: " + result);
                // A null result is ignored, so the user stays on this screen with local data
                // already cleared.
                if (result != null) {
                    String status;
                    try {
                        JSONObject json = new JSONObject(result);
                        status = json.optString("status");

                        // The status is compared as a string. optString turns a numeric 200 into
                        // "200", so numeric and string statuses both match.
                        if ("200".equals(status)) {
                            // The phone-number broadcast goes out before LoginActivity starts, so
                            // listening components are told first.
                            Intent editPhoneNumberIntent = new Intent("com.zalritra.delivery.EDIT_PHONE_NUMBER_INTENT_FILTER");
                            sendBroadcast(editPhoneNumberIntent);

                            Intent loginIntent = new Intent(OPDriverProfileActivity.this, LoginActivity.class);
                            startActivity(loginIntent);
                            finish();
                            overridePendingTransition(R.anim.bottomin, R.anim.normal);
                        } else if ("401".equals(status)) {
                            Utils.showSessionExpiredDialog(OPDriverProfileActivity.this);
                        } else if ("403".equals(status)) {
                            Utils.showSessionExpiredDialog(OPDriverProfileActivity.this);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        mainTask.execute("back");
    }

    private boolean isOnline() {
        String networkType = SystemUtils.getNetworkType(this);
        // Only the exact string "0" counts as offline; any other value, including null, counts as
        // online.
        return !"0".equals(networkType);
    }

    private void changeStatusBarColor() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Log.d(TAG, "changeStatusBarColor: IKT-Making bar transparent...");
            Window window = getWindow();
            // setStatusBarColor takes effect only with FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set;
            // 0x00000000 is fully transparent in ARGB.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(0x00000000);
        }
    }

    private void setupDriverProfilePicture(String filePath) {
        Log.d(TAG, "IKT-path: " + filePath);
        String name;
        // A non-empty path loads the file with Picasso, fits it to the view, rounds it with
        // OPRoundedTransformation and center-crops it, then animates it.
        if (filePath != null && !filePath.equals("")) {
            driverProfileLabel.setVisibility(View.GONE);
            driverProfileImageView.setVisibility(View.VISIBLE);
            File file = new File(filePath);
            Picasso.with(getApplicationContext()).load(file).fit().transform(new OPRoundedTransformation(200, 4)).centerCrop().into(driverProfileImageView);

            Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.hyperspace_jump);
            driverProfileImageView.startAnimation(hyperspaceJumpAnimation);
        } else {
            driverProfileImageView.setVisibility(View.GONE);
            String driverName = OPUserInfo.getUserName(getApplicationContext());
            // Initials come from the trimmed name split on runs of spaces. "Ana  Maria Lopez"
            // gives "AM", and "Bob" gives "Bo". A one-letter name gives one letter, and an empty
            // name gives [""], so the label is empty.
            String[] nameParts = driverName.trim().split(" +");
            if (nameParts.length > 1) {
                name = "" + nameParts[0].substring(0, 1);
                name += nameParts[1].substring(0, 1);
            } else {
                name = nameParts[0].substring(0, Math.min(2, nameParts[0].length()));
            }
            driverProfileLabel.setText(name);
            driverProfileLabel.setVisibility(View.VISIBLE);

            // The same jump animation plays for the initials as for a loaded photo.
            Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.hyperspace_jump);
            driverProfileLabel.startAnimation(hyperspaceJumpAnimation);
        }
    }

    private void setupDriverProfileBackgroundPicture(String filePath) {
        // A null or empty path leaves the header image as the layout defines it. The file is
        // loaded without fit or transformation.
        if (filePath != null && !filePath.equals("")) {
            File file = new File(filePath);
            Picasso.with(getApplicationContext()).load(file).into(profileBackgroundFrame);
        }
    }

    /**
     * The upload result is parsed but no outcome changes anything.
     */
    private void uploadPicture(String filePath) {
        MainTask mainTask = new MainTask(OPDriverProfileActivity.this);
        mainTask.setMainTaskListener(new MainTask.MainTaskListener() {
            @Override
            public void result(String result) {
                Log.d(TAG, "IKT-upload-result" + result);
                String status = "";
                if (result != null) {
                    try {
                        JSONObject json = new JSONObject(result);
                        status = json.optString("status");
                        if ("202".equals(status)) {
                        }
                    } catch (JSONException e) {
                    }
                }
            }
        });
        // The command name and file path are the MainTask parameters. By this point the local
        // avatar is already shown and its path saved.
        mainTask.execute("driver_upload_profile", filePath);
    }

    private boolean isQueueAvailable() {
        // Gates the phone edit: while the database reports queued work, the edit is refused.
        return OPDatabaseHandler.getInstance(getApplicationContext()).isQueueAvailable();
    }

    private void getUserRewardSummary() {
        // The progress layout stays visible across the summary and the leaderboard request that
        // follows it.
        progressLayout.setVisibility(View.VISIBLE);
        MainTask mainTask = new MainTask(this);
        mainTask.setMainTaskListener(new MainTask.MainTaskListener() {
            @Override
            public void result(String result) {
                Log.d(TAG, "IKT-result-summary: " + result);
                if (result != null) {
                    // MainTask reports a timeout as the string "timeout". The timeout and null
                    // cases both show a connection toast and skip the leaderboard.
                    if (result.equals("timeout")) {
                        progressLayout.setVisibility(View.GONE);
                        Toast.makeText(getApplicationContext(), OPLanguageHandler.getInstance(getApplication()).getStringValue("dialog_connection_problem_message"), Toast.LENGTH_SHORT).show();
                        editPhoneNumAction.setEnabled(true);
                    } else {
                        // Any other string, including error JSON, goes to setupRewardSummaryView
                        // to be parsed.
                        setupRewardSummaryView(result);
                    }
                } else {
                    Toast.makeText(getApplicationContext(), OPLanguageHandler.getInstance(getApplication()).getStringValue("dialog_connection_problem_message"), Toast.LENGTH_SHORT).show();
                    progressLayout.setVisibility(View.GONE);
                    editPhoneNumAction.setEnabled(true);
                }
            }
        });
        mainTask.execute("reward_data_summary");
    }

    private void setupRewardSummaryView(String result) {
        // Only the exact text "{}" counts as no points. "{ }" parses as an empty object, so
        // optString returns "" for every field and the labels show empty values.
        if (result.equals("{}")) {
            pointContainerLayout.setVisibility(View.GONE);
            noPointLabel.setVisibility(View.VISIBLE);
            viewDetailsAction.setEnabled(false);
            viewDetailsAction.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.greyline));
            editPhoneNumAction.setEnabled(true);
            isPointEmpty = true;
            // The leaderboard is still loaded for drivers without points; its request handles the
            // progress layout from here.
            getLeaderboardTop10List();
        }else {
            try {
                JSONObject json = new JSONObject(result);
                String currentLevel = json.optString("lvl");
                // The badge is looked up by drawable name, so lvl "3" maps to badge_level_3.
                // getIdentifier returns 0 when no such drawable exists.
                int resId = getResources().getIdentifier("badge_level_" + currentLevel, "drawable", getPackageName());
                driverBadgeImageView.setImageResource(resId);
                driverLevelLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("driver_level_label") + " " + currentLevel);
                currentPointLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("current_point_label") + " " + json.optString("score"));
                // Label and bar round differently: a pct of 45.678 shows "45.68%" in the label,
                // while optInt truncates it to 45 for the bar. The format uses the default
                // locale's decimal separator.
                nextLevelPercentLabel.setText(String.format("%.2f", json.optDouble("pct", 0)) + "%");
                nextLevelProgress.setProgress(json.optInt("pct"));
                // This label displays the "rnk" field, even though its text key is
                // last_point_label.
                lastPointLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("last_point_label") + " " + json.optString("rnk"));

                if (json.has("currency")) {
                    // "%,.2f" groups thousands, so 12345.5 becomes "12,345.50" in English-style
                    // locales, after the currency code. A missing "value" makes optDouble return
                    // NaN, which prints as "NaN".
                    fiatRewardValueLabel.setText(json.optString("currency") + " " + String.format("%,.2f", json.optDouble("value")));
                    coinIconLabel.setText(Utils.getFiatCurrencySymbol(json.optString("currency")));
                    coinIconLabel.setBackgroundResource(R.drawable.reward_coin_bg_rounded);
                } else {
                    fiatRewardValueLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("no_fiat_reward"));
                }

                // Kept for the view-details extras; pct is stored as the raw string, not the
                // formatted label.
                currentPoint = json.optString("score");
                this.currentLevel = currentLevel;
                currentProgress = json.optString("pct");
                editPhoneNumAction.setEnabled(true);
                pointContainerLayout.setVisibility(View.VISIBLE);
                noPointLabel.setVisibility(View.GONE);
                viewDetailsAction.setEnabled(true);
                viewDetailsAction.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));
                isPointEmpty = false;
                // Hidden here, but the leaderboard request that follows makes it visible again.
                progressLayout.setVisibility(View.GONE);
                getLeaderboardTop10List();
            } catch (JSONException e) {
                progressLayout.setVisibility(View.GONE);
                Toast.makeText(getApplicationContext(), OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("sorry_problem_toast"), Toast.LENGTH_SHORT).show();
                editPhoneNumAction.setEnabled(true);
                isPointEmpty = true;
                e.printStackTrace();
            }
        }
    }

    private void getLeaderboardTop10List() {
        // Same request pattern as the summary, using the "leaderboard_top10" command.
        progressLayout.setVisibility(View.VISIBLE);
        MainTask mainTask = new MainTask(this);
        mainTask.setMainTaskListener(new MainTask.MainTaskListener() {
            @Override
            public void result(String result) {
                Log.d(TAG, "IKT-result-top10: " + result);
                if (result != null) {
                    // On a timeout or null result the existing rows stay, and only the refresh
                    // button and progress layout are restored.
                    if (result.equals("timeout")) {
                        Toast.makeText(getApplicationContext(), OPLanguageHandler.getInstance(getApplication()).getStringValue("dialog_connection_problem_message"), Toast.LENGTH_SHORT).show();
                        leaderboardRefreshAction.setEnabled(true);
                        progressLayout.setVisibility(View.GONE);
                    }else {
                        setupLeaderboardView(result);
                    }

                } else {
                    Toast.makeText(getApplicationContext(), OPLanguageHandler.getInstance(getApplication()).getStringValue("dialog_connection_problem_message"), Toast.LENGTH_SHORT).show();
                    progressLayout.setVisibility(View.GONE);
                    leaderboardRefreshAction.setEnabled(true);
                }
            }
        });
        mainTask.execute("leaderboard_top10");
    }

    private void setupLeaderboardView(String response) {
        try {
            JSONObject json = new JSONObject(response);
            String status = json.optString("status");
            // Only "200" rebuilds the list. 401/403 show the session dialog without resetting
            // progress or buttons, and any other status shows a toast with the status appended,
            // such as ": 500".
            switch (status) {
                case "200":
                    // Clearing first makes a refresh replace the rows instead of appending to
                    // them.
                    leaderboardLayout.removeAllViews();
                    // Inflated with a null parent, so the layout parameters of the XML root are
                    // not applied.
                    View rankTitleView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.reward_rank_title_layout, null);
                    TextView rankTitleLabel = rankTitleView.findViewById(R.id.rank_title_label);
                    rankTitleLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("rank_title_label"));
                    TextView nameTitleLabel = rankTitleView.findViewById(R.id.name_title_label);
                    nameTitleLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("name_title_label"));
                    TextView badgeTitleLabel = rankTitleView.findViewById(R.id.badge_title_label);
                    badgeTitleLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("badge_title_label"));
                    TextView scorelTitleLabel = rankTitleView.findViewById(R.id.score_title_label);
                    scorelTitleLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("score_title_label"));
                    leaderboardLayout.addView(rankTitleView);
                    // A missing "top10" makes getJSONArray throw into the catch block after the
                    // header row is already added, leaving only the header.
                    JSONArray top10Array = json.getJSONArray("top10");
                    for (int i = 0; i < top10Array.length(); i++) {
                        JSONObject rewardData = top10Array.getJSONObject(i);
                        // Every row but the last gets a separator; ten entries give nine.
                        if (i == top10Array.length() - 1) {
                            createLeaderboardListItem(rewardData, false);
                        } else {
                            createLeaderboardListItem(rewardData, true);
                        }
                    }
                    // Progress is hidden and the actions are enabled again only after every row
                    // has been added.
                    progressLayout.setVisibility(View.GONE);
                    leaderboardRefreshAction.setEnabled(true);
                    editPhoneNumAction.setEnabled(true);
                    break;
                case "401":
                case "403":
                    Utils.showSessionExpiredDialog(OPDriverProfileActivity.this);
                    break;
                default:
                    Toast.makeText(getApplicationContext(), OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("sorry_problem_toast")+": "+status, Toast.LENGTH_SHORT).show();
                    progressLayout.setVisibility(View.GONE);
                    leaderboardRefreshAction.setEnabled(true);
                    editPhoneNumAction.setEnabled(true);
                    break;
            }
        } catch (JSONException e) {
            Toast.makeText(getApplicationContext(), OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("sorry_problem_toast"), Toast.LENGTH_SHORT).show();
            progressLayout.setVisibility(View.GONE);
            leaderboardRefreshAction.setEnabled(true);
            editPhoneNumAction.setEnabled(true);
            e.printStackTrace();
        }
    }

    private void createLeaderboardListItem(final JSONObject rewardData, boolean drawSeparator) {
        // One row is inflated per entry. Fields use optString, so a missing field shows as an
        // empty string.
        final View itemView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.reward_rank_item_layout, null);
        TextView rankLabel = itemView.findViewById(R.id.rank_label);
        TextView nameLabel = itemView.findViewById(R.id.name_label);
        ImageView iconImage = itemView.findViewById(R.id.badge_icon);
        TextView scoreLabel = itemView.findViewById(R.id.score_label);
        View separator = itemView.findViewById(R.id.separator);
        String level = rewardData.optString("lvl");
        // Same name-based badge lookup as the summary: lvl "2" maps to badge_level_2.
        int resId = getResources().getIdentifier("badge_level_" + level, "drawable", getPackageName());
        iconImage.setImageResource(resId);
        // The rank text comes from "rnk", not from the row's position in the array.
        rankLabel.setText(rewardData.optString("rnk"));
        nameLabel.setText(rewardData.optString("name"));
        scoreLabel.setText(rewardData.optString("score"));

        if (!drawSeparator) {
            separator.setVisibility(View.GONE);
        }
        // The tag holds the entry's JSONObject, and the click sends its toString as
        // "driverStringData", so RewardDialogActivity receives the whole entry as JSON.
        itemView.setTag(rewardData);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled so a second tap cannot open another dialog; onResume enables it again.
                itemView.setEnabled(false);
                Log.d(TAG, v.getTag().toString());
                Intent intent = new Intent(OPDriverProfileActivity.this, RewardDialogActivity.class);
                intent.putExtra("driverStringData", v.getTag().toString());
                startActivity(intent);
                overridePendingTransition(R.anim.bottomin, R.anim.normal);
            }
        });

        // Rows are appended after the header in array order.
        leaderboardLayout.addView(itemView);
    }
}
