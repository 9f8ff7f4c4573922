/*
 * Runs a driver profile screen that shows an avatar or initials, a background picture, role, name,
 * phone, a reward summary and a top-ten leaderboard. onCreate binds the views, fills localized
 * labels, restores stored picture paths and, when a network is reported, starts two MainTask
 * requests whose listener callbacks fill the reward panel and the leaderboard rows. All buttons
 * share one click listener; each launching case disables its view first, and onActivityResult,
 * onResume or the request callbacks turn it back on. Picked images become file paths that are
 * displayed and stored; a profile image is also uploaded and broadcast. A result from the
 * phone-edit dialog clears local data and services, then exitLogin returns to LoginActivity when
 * the server replies with status 200.
 */
package com.zalritra.delivery;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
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
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.adiacipta.litterahud.LitteraHud;
import com.zalritra.bean.OPSettingInfo;
import com.zalritra.bean.OPUserInfo;
import com.zalritra.blue.OPSensorService;
import com.zalritra.helper.OPCustomFrameLayout;
import com.zalritra.helper.OPRoundedTransformation;
import com.zalritra.helper.OPTextProgressBar;
import com.zalritra.httprequest.MainTask;
import com.zalritra.lang.OPLanguageHandler;
import com.zalritra.tools.ButtonAwesome;
import com.zalritra.tools.OPDatabaseHandler;
import com.squareup.picasso.Picasso;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PersonalCenterActivity extends Activity
{
    private ImageView driverProfileImageView, driverBadgeImageView;
    private TextView driverProfileLabel, driverLevelLabel, currentPointLabel, nextLevelPercentLabel, lastPointLabel;
    private TextView viewDetailsAction, leaderboardRefreshAction, editProfileAction, editPhoneNumAction;
    private LinearLayout leaderboardLayout;
    private RelativeLayout progressLayout, pointContainerLayout;
    private ScrollView scrollView;
    private LitteraHud litteraHud;
    private OPTextProgressBar nextLevelProgress;
    /**
     * Score, level and percentage strings copied from the last parsed summary reply; they are null
     * until one is parsed and are passed as extras to RewardDetailActivity.
     */
    private String currentPoint;
    private String currentLevel;
    private String currentProgress;
    /**
     * True after a "{}" summary reply or a parse failure, false after a successful parse; onResume
     * reads it so that it does not re-enable the details link when there are no points to show.
     */
    private boolean isPointEmpty = false;

    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult;
     * together with the literal 116 used for the phone dialog they must stay distinct.
     */
    private static final int OP_SELECT_PROFILE_PICTURE_REQUEST_CODE = 114;
    private static final int OP_SELECT_BG_PICTURE_REQUEST_CODE = 994;
    private static final int REQUEST_CODE_CHANGE_PHONE_NUM = 995;
    private ButtonAwesome bgEditButton;
	/**
	 * Title area that receives the chosen background image through Picasso's into(), so its type
	 * has to be one Picasso accepts as a target.
	 */
	private OPCustomFrameLayout profileBackgroundFrame;
    private TextView noPointLabel;
    private TextView phone;

    @Override
	protected void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, which is why it sits between
        // super.onCreate and the layout call.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_personalcenter_layout);
        MainApplication.getInstance().addActivity(this);

        Button backButton = (Button)findViewById(R.id.personalcenter_backbtn);
        TextView roleLabel = (TextView) findViewById(R.id.role);

		// On API 21 and above the content is laid out under the status bar, which
		// changeStatusBarColor then makes transparent; older versions fall back to a full-screen
		// window that hides the status bar.
		if(Build.VERSION.SDK_INT >= 21) {
		    getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		} else {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
        changeStatusBarColor();

        // The "fromMain" extra chooses the close icon or the back arrow here; the same test picks
        // the exit animation in onBackPressed and in the back button case, so the three places
        // must agree.
        if(getIntent().hasExtra("fromMain")) {
            backButton.setBackgroundResource(R.drawable.button_close_b);
        } else {
            backButton.setBackgroundResource(R.drawable.button_back);
        }

        scrollView = (ScrollView) findViewById(R.id.scroll_view);
        viewDetailsAction = (TextView) findViewById(R.id.view_details_button);
        viewDetailsAction.setText(OPLanguageHandler.getInstance(getApplicationContext())
                .getStringValue("view_details_button"));
        // Scroll content stays hidden until a leaderboard reply with status 200 reaches
        // setupLeaderboardView.
        scrollView.setVisibility(View.GONE);

        progressLayout = (RelativeLayout) findViewById(R.id.progress_layout);

        litteraHud = (LitteraHud) findViewById(R.id.litterahud);
        litteraHud.setMode(LitteraHud.Mode.PROGRESS_DIALOG);
        litteraHud.setStatus(OPLanguageHandler.getInstance(getApplicationContext())
                .getStringValue("getting_data_label"));
        // The overlay starts hidden. Each request method shows it, and only the leaderboard
        // callbacks hide it again; the summary callbacks never do.
        progressLayout.setVisibility(View.GONE);
        driverBadgeImageView = (ImageView) findViewById(R.id.driver_badge_imageview);
        driverLevelLabel = (TextView) findViewById(R.id.driver_level_label);
        currentPointLabel = (TextView) findViewById(R.id.current_point_label);
        lastPointLabel = (TextView) findViewById(R.id.last_point_label);

        TextView nextLevelLabel = (TextView) findViewById(R.id.next_level_label);
        nextLevelLabel.setText(OPLanguageHandler.getInstance(getApplicationContext())
                .getStringValue("next_level_label"));

        nextLevelPercentLabel = (TextView) findViewById(R.id.next_level_percent);
        leaderboardLayout = (LinearLayout) findViewById(R.id.leaderboard_layout);
        editProfileAction = (TextView) findViewById(R.id.edit_profile_action);
        editProfileAction.setOnClickListener(clickListener);
        editProfileAction.setText(OPLanguageHandler.getInstance(getApplicationContext())
                .getStringValue("change_photo_action"));
        driverProfileImageView = (ImageView) findViewById(R.id.driver_profile_image);
        driverProfileLabel = (TextView) findViewById(R.id.driver_profile_label);
        bgEditButton = (ButtonAwesome) findViewById(R.id.edit_bg_button);
		profileBackgroundFrame = (OPCustomFrameLayout) findViewById(R.id.personalcenter_title_layout);

        TextView pointTitleLabel = (TextView)findViewById(R.id.reward_point_title_label);
        pointTitleLabel.setText(OPLanguageHandler.getInstance(getApplicationContext())
                .getStringValue("reward_point_title_label"));
        TextView rankLabel = (TextView)findViewById(R.id.driver_rank_title_label);
        rankLabel.setText(OPLanguageHandler.getInstance(getApplicationContext())
                .getStringValue("driver_rank_title_label"));

        leaderboardRefreshAction = (TextView)findViewById(R.id.leaderboard_refresh_button);
        leaderboardRefreshAction.setText(OPLanguageHandler.getInstance(getApplicationContext())
                .getStringValue("leaderboard_refresh_button"));

        roleLabel.setText(OPUserInfo.getRole(getApplicationContext()));
        phone = (TextView) findViewById(R.id.phone);
        phone.setText(OPUserInfo.getPhoneNumber(getApplicationContext()));
        TextView userName = (TextView)findViewById(R.id.userName);
        userName.setText(OPUserInfo.getUserName(getApplicationContext()));
        editPhoneNumAction = (TextView)findViewById(R.id.edit_phone_action);
        editPhoneNumAction.setText(OPLanguageHandler.getInstance(getApplicationContext())
                .getStringValue("edit_profile_action"));
        editPhoneNumAction.setOnClickListener(clickListener);

        // The phone edit link starts hidden, but its enabled state is still toggled by the click
        // listener, the request callbacks and onActivityResult.
        editPhoneNumAction.setVisibility(View.GONE);

		nextLevelProgress = (OPTextProgressBar)findViewById(R.id.next_level_progress);
		nextLevelProgress.setProgressDrawable(getResources().getDrawable(R.drawable.reward_progress_bar));
		// The bar's own text stays empty, because the percentage is written into
		// nextLevelPercentLabel instead.
		nextLevelProgress.setText("");

        backButton.setOnClickListener(clickListener);
        viewDetailsAction.setOnClickListener(clickListener);
        leaderboardRefreshAction.setOnClickListener(clickListener);
        bgEditButton.setOnClickListener(clickListener);
		// Restores previously chosen images. An empty or null profile path shows initials, and an
		// empty background path leaves the title area unchanged.
		setupDriverProfilePicture(OPSettingInfo.getProfilePicturePath(getApplicationContext()));
		setupDriverProfileBackgroundPicture(OPSettingInfo.getProfileBackgroundPath(getApplicationContext()));

        noPointLabel = (TextView) findViewById(R.id.no_point_label);
        noPointLabel.setText(OPLanguageHandler.getInstance(getApplicationContext())
                .getStringValue("no_point_label"));
        noPointLabel.setVisibility(View.GONE);
        // setupRewardSummaryView swaps this panel with noPointLabel, depending on whether the
        // summary reply holds points.
        pointContainerLayout = (RelativeLayout) findViewById(R.id.level_container_layout);

        // Both requests start here and update separate parts of the screen. When offline only a
        // toast appears, the scroll view stays hidden and nothing is fetched.
        if (isOnline()) {
            getUserRewardSummary();
            getLeaderboardTop10List();
        } else {
            Toast.makeText(this, OPLanguageHandler.getInstance(getApplicationContext())
                    .getStringValue("toast_no_network"), Toast.LENGTH_SHORT).show();
        }
	}

    @Override
    public void onBackPressed()
    {
        // Kept in step with the back button case of clickListener, so both exits use the same
        // animation pair chosen by "fromMain".
        finish();
        if(getIntent().hasExtra("fromMain")) {
            overridePendingTransition(R.anim.normal, R.anim.topin);
        } else {
            overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
        }
    }

    @Override
    protected void onResume() {
        // Re-enables views that were disabled when tapped to open another screen. The details link
        // comes back only if points exist, and every leaderboard child is enabled, because each
        // row disables itself before opening RewardDialogActivity.
        if (!isPointEmpty) {
            viewDetailsAction.setEnabled(true);
            viewDetailsAction.setTextColor(ContextCompat.getColor(getApplicationContext(),
                    R.color.colorPrimary));
        }
        for(int i = 0; i < leaderboardLayout.getChildCount(); i++) {
            View v = leaderboardLayout.getChildAt(i);
            v.setEnabled(true);
        }
        // Logs this screen view to analytics under the name "Driver Profile" and the class's
        // simple name.
        Utils.recordScreenViewForFirebaseAnalytics(this, "Driver Profile",
                this.getClass().getSimpleName());
        super.onResume();
    }

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Re-enabled first and for every result code, so a cancelled picker or dialog does not
        // leave its button dead.
        editProfileAction.setEnabled(true);
        bgEditButton.setEnabled(true);
        editPhoneNumAction.setEnabled(true);

        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK is acted on; a cancel just leaves the buttons re-enabled above.
        if (resultCode == RESULT_OK) {
            if (requestCode == OP_SELECT_PROFILE_PICTURE_REQUEST_CODE) {
                // The picked content URI is turned into a file path and passed to
                // ImageOptionUtils.upfilepath. The path of the URI it returns is what gets
                // displayed, stored and uploaded, and a null at either step shows the same
                // "select_image_from_local_toast" message.
                Uri uri = data.getData();
                // With no URI in the result nothing happens and no toast is shown.
                if (uri != null) {
                    String imgpath = ImageOptionUtils.getRealPathFromURI(uri, this);
                    if (imgpath != null) {
                        Uri outuri = ImageOptionUtils.upfilepath(imgpath, this, false);
                        if (outuri != null) {
                            String filepath = outuri.getPath();
                            setupDriverProfilePicture(filepath);
                            OPSettingInfo.setProfilePicturePath(getApplicationContext(), filepath);
                            uploadPicture(filepath);
                            // Announces the new profile image with a broadcast of this action,
                            // after the path has already been stored.
                            sendBroadcast(new Intent("com.zalritra.delivery." +
                                    "CHANGE_PROFILE_IMAGE_INTENT_FILTER"));
                        } else {
                            Toast.makeText(getApplicationContext(), OPLanguageHandler
                                    .getInstance(getApplicationContext())
                                    .getStringValue("select_image_from_local_toast"), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), OPLanguageHandler
                                .getInstance(getApplicationContext())
                                .getStringValue("select_image_from_local_toast"), Toast.LENGTH_SHORT).show();
                    }
                }
            } else if (requestCode == OP_SELECT_BG_PICTURE_REQUEST_CODE) {
                // The background flow resolves the path the same way, but the result is only shown
                // and stored, never uploaded or broadcast.
                Uri uri = data.getData();
                if (uri != null) {
                    String imgpath = ImageOptionUtils.getRealPathFromURI(uri, this);
                    if (imgpath != null) {
                        Uri outuri = ImageOptionUtils.upfilepath(imgpath, this, false);
                        if (outuri != null) {
                            String filepath = outuri.getPath();
                            setupDriverProfileBackgroundPicture(filepath);
                            OPSettingInfo.setProfileBackgroundPath(getApplicationContext(), filepath);
                        } else {
                            Toast.makeText(getApplicationContext(), OPLanguageHandler
                                    .getInstance(getApplicationContext())
                                    .getStringValue("select_image_from_local_toast"), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), OPLanguageHandler
                                .getInstance(getApplicationContext())
                                .getStringValue("select_image_from_local_toast"), Toast.LENGTH_SHORT).show();
                    }
                }
            } else if(requestCode == REQUEST_CODE_CHANGE_PHONE_NUM) {
                // Phone number changed
                String newPhone = data.getStringExtra("newPhoneNumber");
                phone.setText(newPhone);
            } else if (requestCode == 116) {
                // Result of EditPhoneDialogActivity, which the edit phone case launches with code
                // 116. The branch tears down local session state and ends by calling exitLogin.
                String actionCode = data.getStringExtra("actionCode");
                OPSettingInfo.setIsLogin(getApplicationContext(), "true");
                // The timer service is stopped only when its singleton instance exists.
                if (TimerService.getInstance() != null) {
                    TimerService.getInstance().stopLocationService();
                    TimerService.getInstance().stopSelf();
                }
                // With actionCode "clean" the queue tables are cleared according to the database
                // version: version 2 resets only the queue table, version 3 or higher resets the
                // queue and shipment tables, and lower versions reset neither. The stored ping
                // time and location values are then emptied.
                if (actionCode.equals("clean")) {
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
                // Clears the stored "ble_mac_address" and "sensor_service_required" values,
                // whatever the action code.
                ShareDataUtils.setSharedStringData(getApplicationContext(),
                        "InsightSCSSP", "ble_mac_address", "");
                ShareDataUtils.setSharedBooleanData(getApplicationContext(),
                        "InsightSCSSP", "sensor_service_required", false);
                PackageManager packageManager = getPackageManager();
                // The sensor service is stopped only on devices that report the Bluetooth LE
                // feature and only if its instance exists.
                if (packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                    if (OPSensorService.getInstance() != null) {
                        OPSensorService.getInstance().stopSensorService();
                    }
                }
                // Logging is switched off and the log, expense and chat tables are emptied for
                // every action code, before the logout request goes out.
                OPSettingInfo.setLoggingEnabled(getApplicationContext(), false);
                OPDatabaseHandler.getInstance(getApplicationContext()).resetLogTable();
                OPDatabaseHandler.getInstance(getApplicationContext()).resetExpenseTable();
                OPDatabaseHandler.getInstance(getApplicationContext()).resetChatsTable();
                exitLogin();
            }
        }
	}

    /**
     * One listener serves every tappable view and branches on the view id. Each launching case
     * disables its view first, so a second tap cannot launch twice; onActivityResult, onResume or
     * a request callback turns the view back on.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
        	switch (v.getId())
            {
                case R.id.personalcenter_backbtn:
	        		finish();
                    if (getIntent().hasExtra("fromMain")) {
                        overridePendingTransition(R.anim.normal, R.anim.topin);
                    } else {
                        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                    }
	        		break;
                case R.id.view_details_button:
                    // Greyed and disabled until onResume restores it after returning from the
                    // detail screen.
                    viewDetailsAction.setEnabled(false);
                    viewDetailsAction.setTextColor(ContextCompat.getColor(getApplicationContext(),
                            R.color.greyline));
                    Intent intent = new Intent(PersonalCenterActivity.this, RewardDetailActivity.class);
                    // These extras are null if no summary reply has been parsed yet, for example
                    // when the link is tapped before the first reply arrives.
                    intent.putExtra("currentPoint", currentPoint);
                    intent.putExtra("currentLevel", currentLevel);
                    intent.putExtra("currentProgress", currentProgress);
                    startActivity(intent);
                    overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                    break;
                case R.id.leaderboard_refresh_button:
                    // Turned back on by every leaderboard callback path except the session-expired
                    // statuses.
                    leaderboardRefreshAction.setEnabled(false);
                    getLeaderboardTop10List();
                    break;
                case R.id.edit_profile_action:
                    editProfileAction.setEnabled(false);
                    // Both picker cases open the gallery for images only, and they differ only in
                    // the request code that routes the result.
                    Intent picintent = new Intent(Intent.ACTION_PICK, MediaStore
                            .Images.Media.EXTERNAL_CONTENT_URI);
                    picintent.setDataAndType(MediaStore.Images.Media.
                            EXTERNAL_CONTENT_URI, "image/*");
                    startActivityForResult(picintent, OP_SELECT_PROFILE_PICTURE_REQUEST_CODE);
                    break;
                case R.id.edit_bg_button:
                    bgEditButton.setEnabled(false);
                    Intent bgintent = new Intent(Intent.ACTION_PICK, MediaStore
                            .Images.Media.EXTERNAL_CONTENT_URI);
                    bgintent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                    startActivityForResult(bgintent, OP_SELECT_BG_PICTURE_REQUEST_CODE);
                    break;
                case R.id.edit_phone_action:
                    editPhoneNumAction.setEnabled(false);
                    // While the local queue holds entries, the change is refused with a toast and
                    // the link is re-enabled at once. Otherwise the dialog opens with request code
                    // 116, which onActivityResult handles.
                    if(isQueueAvailable()) {
                        Toast.makeText(PersonalCenterActivity.this, OPLanguageHandler.getInstance(getApplicationContext())
                                        .getStringValue("exit_not_allowed_toast"),
                                Toast.LENGTH_LONG).show();
                        editPhoneNumAction.setEnabled(true);
                    } else {
                        Intent editPhoneNumberIntent = new Intent(PersonalCenterActivity.this, EditPhoneDialogActivity.class);
                        startActivityForResult(editPhoneNumberIntent, 116);
                        overridePendingTransition(R.anim.bottomin, R.anim.normal);
                    }
                    break;
            }
        }
    };

    /**
     * Sends the "back" request through MainTask. On status 200 it broadcasts the phone-number
     * action, opens LoginActivity and finishes this screen, while 401 and 403 show the
     * session-expired dialog. Any other status, a null result or unparsable JSON changes nothing
     * on screen.
     */
    private void exitLogin() {
        MainTask task = new MainTask(PersonalCenterActivity.this);
        task.setMainTaskListener(new MainTask.MainTaskListener() {
            @Override
            public void result(String result) {
                System.out.println("IKT-result-exitLogin: " + result);
                if (result != null) {
                    try {
                        JSONObject jo = new JSONObject(result);
                        String status = jo.optString("status");
                        if ("200".equals(status)) {
                            Intent editPhoneNumberIntent = new Intent("com.zalritra.delivery.EDIT_PHONE_NUMBER_INTENT_FILTER");
                            sendBroadcast(editPhoneNumberIntent);
                            Intent gotoLogin = new Intent(PersonalCenterActivity.this, LoginActivity.class);
                            startActivity(gotoLogin);
                            finish();
                            overridePendingTransition(R.anim.bottomin, R.anim.normal);
                        } else if ("401".equals(status)) {
                            Utils.showSessionExpiredDialog(PersonalCenterActivity.this);
                        } else if ("403".equals(status)) {
                            Utils.showSessionExpiredDialog(PersonalCenterActivity.this);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        task.execute("back");
    }

    /**
     * Any network type other than the string "0" from SystemUtils counts as online, including a
     * null return.
     */
    private boolean isOnline() {
        return !"0".equals(
                SystemUtils.getNetworkType(this));
    }

	/**
	 * Only on API 21 and above, where system bar backgrounds can be drawn, is the status bar made
	 * transparent over the full-screen layout set in onCreate.
	 */
	private void changeStatusBarColor()
    {
		if (Build.VERSION.SDK_INT >= 21)
        {
	        Window window = getWindow();
	        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
	        window.setStatusBarColor(Color.TRANSPARENT);
	    }
	}

    /**
     * A non-empty path hides the initials and loads the file with Picasso, fitted, centre-cropped
     * and passed through OPRoundedTransformation(200, 4). Otherwise the image is hidden and
     * initials from the stored user name are shown. Whichever view ends up visible plays the
     * hyperspace_jump animation.
     */
    private void setupDriverProfilePicture(String path) {
        System.out.println("IKT-path: " + path);
        if(path != null && !path.equals("")) {
            driverProfileLabel.setVisibility(View.GONE);
            driverProfileImageView.setVisibility(View.VISIBLE);
            File file = new File(path);
            Picasso.with(getApplicationContext()).load(file)
                    .fit()
                    .transform(new OPRoundedTransformation(200, 4))
                    .centerCrop()
                    .into(driverProfileImageView);
            Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.hyperspace_jump);
            driverProfileImageView.startAnimation(animation);
        } else {
            driverProfileImageView.setVisibility(View.GONE);
            String driverName = OPUserInfo.getUserName(getApplicationContext());
            // The name is trimmed and split on runs of whitespace, and a one-word name uses at
            // most its first two characters. A name that is null still fails here.
            String[] nameParts = driverName.trim().split("\\s+");
            String labelText;
            // With two or more words only the first letters of the first two are used, so "ana
            // maria lopez" gives "am" and case is kept. A single word keeps up to two characters,
            // so "Li" gives "Li" and "J" gives "J", while a blank name splits to one empty part
            // and gives an empty label.
            if (nameParts.length > 1) {
                String firstName = nameParts[0];
                String lastName = nameParts[1];
                labelText = "" + firstName.substring(0, 1);
                labelText += lastName.substring(0, 1);
            } else {
                labelText = nameParts[0].substring(0, Math.min(2, nameParts[0].length()));
            }
            driverProfileLabel.setText(labelText);
            driverProfileLabel.setVisibility(View.VISIBLE);
            Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.hyperspace_jump);
            driverProfileLabel.startAnimation(animation);
        }
    }

	private void setupDriverProfileBackgroundPicture(String path) {
		// An empty or null path does nothing, so the title area keeps whatever background its
		// layout gives it.
		if(path != null && !path.equals("")) {
			File file = new File(path);
			Picasso.with(getApplicationContext()).load(file).into(profileBackgroundFrame);
		}
	}

    /**
     * Sends the stored profile file path with the "driver_upload_profile" command through
     * MainTask.
     */
    private void uploadPicture(String path) {
        MainTask task = new MainTask(PersonalCenterActivity.this);
        task.setMainTaskListener(new MainTask.MainTaskListener() {
            @Override
            public void result(String result) {
                System.out.println("result===" + result);
                if (result != null) {
                    try {
                        JSONObject jo = new JSONObject(result);
                        String statusCode = jo.optString("status");
                        if ("202".equals(statusCode)) {
                        }
                    } catch (JSONException e) {}
                }
            }
        });
        task.execute("driver_upload_profile", path);
    }

    /**
     * Asks the shared database handler whether queued entries exist; the edit phone case uses the
     * answer to block the change.
     */
    private boolean isQueueAvailable() {
        OPDatabaseHandler dbHandler = OPDatabaseHandler.getInstance(getApplicationContext());
        return dbHandler.isQueueAvailable();
    }

    /**
     * Shows the overlay and requests "reward_data_summary". A null result or the literal "timeout"
     * gives a connection toast and re-enables the phone link, and any other text goes to
     * setupRewardSummaryView.
     */
    private void getUserRewardSummary() {
        progressLayout.setVisibility(View.VISIBLE);
        MainTask task = new MainTask(PersonalCenterActivity.this);
        task.setMainTaskListener(new MainTask.MainTaskListener() {
            @Override
            public void result(String result) {
                System.out.println("IKT-result-summary: " + result);
                if(result != null) {
                    if(result.equals("timeout")) {
                        Toast.makeText(getApplicationContext(), OPLanguageHandler.
                                getInstance(getApplication()).getStringValue("dialog_connection_problem_message"),
                                Toast.LENGTH_SHORT).show();
                        editPhoneNumAction.setEnabled(true);
                    } else {
                        setupRewardSummaryView(result);
                    }
                } else {
                    Toast.makeText(getApplicationContext(), OPLanguageHandler.
                            getInstance(getApplication()).getStringValue("dialog_connection_problem_message"),
                            Toast.LENGTH_SHORT).show();
                    editPhoneNumAction.setEnabled(true);
                }
            }
        });
        task.execute("reward_data_summary");
    }

    private void setupRewardSummaryView(String result) {
        // The literal reply "{}" means the driver has no points. The level panel is swapped for
        // noPointLabel, the details link is disabled, and isPointEmpty keeps onResume from
        // re-enabling it.
        if (result.equals("{}")) {
            pointContainerLayout.setVisibility(View.GONE);
            noPointLabel.setVisibility(View.VISIBLE);
            viewDetailsAction.setEnabled(false);
            viewDetailsAction.setTextColor(ContextCompat.getColor(getApplicationContext(),
                    R.color.greyline));
            editPhoneNumAction.setEnabled(true);
            isPointEmpty = true;
        } else {
            try {
                JSONObject jo = new JSONObject(result);
                String level = jo.optString("lvl");
                // The badge drawable name is built from the level, so "lvl" 3 looks up
                // badge_level_3. getIdentifier returns 0 when no drawable of that name exists.
                int resourceId = getResources().getIdentifier("badge_level_" + level,
                        "drawable", getPackageName());
                driverBadgeImageView.setImageResource(resourceId);
                driverLevelLabel.setText(OPLanguageHandler.getInstance(getApplicationContext())
                        .getStringValue("driver_level_label") + " " + level);
                currentPointLabel.setText(OPLanguageHandler.getInstance(getApplicationContext())
                        .getStringValue("current_point_label") + " " + jo.optString("score"));

                // The label shows "pct" with two decimals, while the bar gets optInt, which
                // truncates; 45.678 shows "45.68%" with progress 45, and a missing "pct" gives
                // "0.00%" and 0.
                nextLevelPercentLabel.setText(String.format("%.2f", jo.optDouble("pct", 0)) + "%");
                nextLevelProgress.setProgress(jo.optInt("pct"));
                lastPointLabel.setText(OPLanguageHandler.getInstance(getApplicationContext())
                        .getStringValue("last_point_label") + " " + jo.optString("rnk"));
                currentPoint = jo.optString("score");
                currentLevel = level;
                // The raw "pct" string is kept unformatted for RewardDetailActivity.
                currentProgress = jo.optString("pct");

                editPhoneNumAction.setEnabled(true);
                pointContainerLayout.setVisibility(View.VISIBLE);
                noPointLabel.setVisibility(View.GONE);
                viewDetailsAction.setEnabled(true);
                viewDetailsAction.setTextColor(ContextCompat.getColor(getApplicationContext(),
                        R.color.colorPrimary));
                isPointEmpty = false;
            } catch (JSONException e) {
                Toast.makeText(getApplicationContext(), OPLanguageHandler.getInstance(getApplicationContext())
                        .getStringValue("sorry_problem_toast"), Toast.LENGTH_SHORT).show();
                editPhoneNumAction.setEnabled(true);
                isPointEmpty = true;
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows the overlay and requests "leaderboard_top10". A null result or "timeout" hides the
     * overlay, re-enables refresh and shows a toast, and any other text goes to
     * setupLeaderboardView.
     */
    private void getLeaderboardTop10List() {
        progressLayout.setVisibility(View.VISIBLE);
        MainTask task = new MainTask(PersonalCenterActivity.this);
        task.setMainTaskListener(new MainTask.MainTaskListener() {
            @Override
            public void result(String result) {
                System.out.println("IKT-result-top10: " + result);
                if(result != null) {
                    if(result.equals("timeout")) {
                        Toast.makeText(getApplicationContext(), OPLanguageHandler.
                                getInstance(getApplication()).getStringValue("dialog_connection_problem_message"),
                                Toast.LENGTH_SHORT).show();
                        progressLayout.setVisibility(View.GONE);
                        leaderboardRefreshAction.setEnabled(true);
                    } else {
                        setupLeaderboardView(result);
                    }
                } else {
                    Toast.makeText(getApplicationContext(), OPLanguageHandler.
                                    getInstance(getApplication()).getStringValue("dialog_connection_problem_message"),
                            Toast.LENGTH_SHORT).show();
                    progressLayout.setVisibility(View.GONE);
                    leaderboardRefreshAction.setEnabled(true);
                }
            }
        });
        task.execute("leaderboard_top10");
    }

    private void setupLeaderboardView(String result) {
        try {
            JSONObject jo = new JSONObject(result);
            String status = jo.optString("status");

            // Status "200" rebuilds the list. "401" and "403" show the session-expired dialog and
            // leave the overlay and refresh button as they are, while any other status is shown in
            // a toast and hides the list.
            switch (status) {
                case "200":
                    // Clearing first keeps a repeated refresh from stacking duplicate rows under a
                    // second title.
                    leaderboardLayout.removeAllViews();
                    // Add the title
                    View titleView = LayoutInflater.from(getApplicationContext())
                            .inflate(R.layout.reward_rank_title_layout, null);
                    TextView rankTitleLabel = (TextView) titleView.findViewById(R.id.rank_title_label);
                    rankTitleLabel.setText(OPLanguageHandler.getInstance(getApplicationContext())
                            .getStringValue("rank_title_label"));
                    TextView nameTitleLabel = (TextView) titleView.findViewById(R.id.name_title_label);
                    nameTitleLabel.setText(OPLanguageHandler.getInstance(getApplicationContext())
                            .getStringValue("name_title_label"));
                    TextView badgeTitleLabel = (TextView) titleView.findViewById(R.id.badge_title_label);
                    badgeTitleLabel.setText(OPLanguageHandler.getInstance(getApplicationContext())
                            .getStringValue("badge_title_label"));
                    TextView scoreTitleLabel = (TextView) titleView.findViewById(R.id.score_title_label);
                    scoreTitleLabel.setText(OPLanguageHandler.getInstance(getApplicationContext())
                            .getStringValue("score_title_label"));
                    leaderboardLayout.addView(titleView);

                    // A missing "top10" array throws a JSONException and lands in the catch below.
                    // With three entries the title is followed by rows 0 and 1 with separators and
                    // row 2 without one.
                    JSONArray ja = jo.getJSONArray("top10");
                    for (int i = 0; i < ja.length(); i++) {
                        JSONObject joData = ja.getJSONObject(i);
                        if (i == ja.length() - 1) { // Last
                            createLeaderboardListItem(joData, false);
                        } else {
                            createLeaderboardListItem(joData, true);
                        }
                    }
                    progressLayout.setVisibility(View.GONE);
                    scrollView.setVisibility(View.VISIBLE);
                    leaderboardRefreshAction.setEnabled(true);
                    editPhoneNumAction.setEnabled(true);
                    break;
                case "401": // Session Expired
                case "403":
                    Utils.showSessionExpiredDialog(this);
                    break;
                default:
                    Toast.makeText(getApplicationContext(), OPLanguageHandler.getInstance(getApplicationContext())
                            .getStringValue("sorry_problem_toast") + ": " + status, Toast.LENGTH_SHORT).show();
                    scrollView.setVisibility(View.GONE);
                    progressLayout.setVisibility(View.GONE);
                    leaderboardRefreshAction.setEnabled(true);
                    editPhoneNumAction.setEnabled(true);
                    break;
            }
        } catch (JSONException e) {
            // Bad JSON hides both the overlay and the list and re-enables the refresh and phone
            // actions so the user can retry.
            Toast.makeText(getApplicationContext(), OPLanguageHandler.getInstance(getApplicationContext())
                    .getStringValue("sorry_problem_toast"), Toast.LENGTH_SHORT).show();
            progressLayout.setVisibility(View.GONE);
            scrollView.setVisibility(View.GONE);
            leaderboardRefreshAction.setEnabled(true);
            editPhoneNumAction.setEnabled(true);
            e.printStackTrace();
        }
    }

    /**
     * Inflates one row and fills rank, name and score from the entry, with a badge looked up by
     * level the same way as in the summary. The row is appended to leaderboardLayout after the
     * title added by setupLeaderboardView.
     */
    private void createLeaderboardListItem(final JSONObject joData, boolean shouldAddSeparator) {
        final View itemView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.reward_rank_item_layout, null);
        TextView rank = (TextView) itemView.findViewById(R.id.rank_label);
        TextView name = (TextView) itemView.findViewById(R.id.name_label);
        ImageView badge = (ImageView) itemView.findViewById(R.id.badge_icon);
        TextView score = (TextView) itemView.findViewById(R.id.score_label);
        View separator = itemView.findViewById(R.id.separator);

        String level = joData.optString("lvl");
        int resourceId = getResources().getIdentifier("badge_level_" + level, "drawable", getPackageName());
        badge.setImageResource(resourceId);

        rank.setText(joData.optString("rnk"));
        name.setText(joData.optString("name"));
        score.setText(joData.optString("score"));
        if(!shouldAddSeparator) {
            separator.setVisibility(View.GONE);
        }

        // The row carries its JSON entry as its tag, and the click handler sends that entry's JSON
        // text as "driverStringData".
        itemView.setTag(joData);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The row disables itself so repeated taps do not open several dialogs; onResume
                // enables every leaderboard child again.
                itemView.setEnabled(false);
                System.out.println(view.getTag().toString());
                Intent intent = new Intent(PersonalCenterActivity.this, RewardDialogActivity.class);
                intent.putExtra("driverStringData", view.getTag().toString());
                startActivity(intent);
                overridePendingTransition(R.anim.bottomin, R.anim.normal);
            }
        });

        leaderboardLayout.addView(itemView);
    }
}
