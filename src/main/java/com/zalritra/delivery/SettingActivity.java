/*
 * Settings screen that reads stored preferences from OPSettingInfo and OPUserInfo into its views,
 * writes each change back as switches, dialogs, the seek bar or text fields change, and tells
 * other screens through broadcasts. Taps go through one shared click listener, switch changes
 * through onCheckedChanged, and the language and country picked in OPOptionDialogActivity return
 * through onActivityResult. Label reloads chain getLanguageList or getLabelList into
 * parseLabelResult and UpdateLanguageLabelBackground, which stores labels off the UI thread and
 * then relabels the screen in resetLabelText; these helpers show progressLayout and disable
 * exitBtn and backBtn while they work, which blocks leaving the screen. Logging out first clears
 * queues, services, cached location and local tables, then exitLogin asks the server and opens the
 * login screen. Changes that affect the main tab list set recreateMainTabActivity, so going back
 * restarts MainTabActivity.
 */
package com.zalritra.delivery;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.zalritra.bean.OPSettingInfo;
import com.zalritra.bean.OPUserInfo;
import com.zalritra.blue.OPSensorService;
import com.zalritra.helper.OPChangeLangSpinnerListener;
import com.zalritra.helper.OPRefreshFrequencySpinnerListener;
import com.zalritra.helper.OPRoundedTransformation;
import com.zalritra.httprequest.Api;
import com.zalritra.httprequest.MainTask;
import com.zalritra.httprequest.OPMainNetworkHandler;
import com.zalritra.lang.OPLanguageHandler;
import com.zalritra.net.NetworkInfoActivity;
import com.zalritra.passwd.ChangePasswordActivity;
import com.zalritra.queue.OPQueueActivity;
import com.zalritra.tools.OPBatteryStateHandler;
import com.zalritra.tools.OPDatabaseHandler;
import com.zalritra.tools.OPLogCatHandler;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class SettingActivity extends Activity implements AdapterView.OnItemSelectedListener,
        OPRefreshFrequencySpinnerListener.OPRefreshFrequencySettingInterface,
        OPChangeLangSpinnerListener.OPChangeLangSettingInterface, CompoundButton.OnCheckedChangeListener {
    public static final String TAG = "SettingActivity";
    /**
     * Request codes passed to startActivityForResult for the language and country pickers.
     * onActivityResult tells the two results apart only by these values, so they must stay
     * distinct from each other and from any other request code this activity uses.
     */
    private static final int SELECT_LANGUAGE_REQUEST_CODE = 114;
    private static final int SELECT_COUNTRY_REQUEST_CODE = 132;
    /**
     * Request code matched in onRequestPermissionsResult; a grant there is the only path in this
     * class that calls startLogging and turns debugging on.
     */
    private static final int MY_PERMISSIONS_REQUEST_STORAGE = 3;
    private TextView shipmentListLabel;
    private TextView selectedShipmentListLabel;
    private TextView titleLabel;
    private TextView countryLabel;
    private TextView languageLabel;
    private TextView autoRefreshFreqLabel;
    private TextView autoRefreshValLabel;
    private TextView vpoGroupLabel;
    private TextView aboutVersionLabel;
    private TextView aboutTitleLabel;
    private TextView groupingShipmentLabel;
    private TextView enableMilkrunLabel;
    private TextView currentRouteLabel;
    private TextView countrySettingLabel;
    private TextView changeLangLabel;
    private TextView tabTextLabel;
    private TextView countryTitleLabel;
    private TextView accountTitleLabel;
    private TextView shipmentTitleLabel;
    private TextView autoRefreshTitleLabel;
    private TextView languageTitleLabel;
    private TextView networkDetailTitleLabel;
    private TextView networkDetailLabel;
    private TextView rateAppLabel;
    private TextView rateAppTitle;
    private TextView pingTitleLabel;
    private LinearLayout pingSettingLayout;
    private TextView pingSettingLabel;
    private TextView queuedEventLabel;
    private TextView imageQualityTitleLabel;
    private TextView imageQualityLabel;
    private TextView imageQualityValLabel;
    private TextView loadingLabel;
    private TextView queueNumLabel;
    private RelativeLayout progressLayout;
    private Switch offlineSwitch;
    private TextView modifyPassword;
    private TextView shipmentListTitleLabel;
    private TextView pageSizeLabel;
    private TextView undeliveredLabel;
    private TextView tabIconLabel;
    private TextView pageSizeValLabel;
    private Button backBtn;
    private Button exitBtn;

    private TextView oldShipmentTextView;
    private TextView oldDeliveredTextView;
    private TextView oldShipmentPastValue;
    private TextView oldDeliveredPastValue;

    /**
     * Both receivers are created and registered in onCreate with the two filters below, and
     * onDestroy unregisters each one only when it is non-null.
     */
    private ChangeProfileImageReceiver receiver;
    private SwitchPhoneNumberReceiver receiverSwitchPhoneNum;
    /**
     * Action names the receivers listen for. The phone-number action is also sent by exitLogin
     * after a successful logout, so SwitchPhoneNumberReceiver finishes this screen at that point
     * as well.
     */
    private IntentFilter filter = new IntentFilter("com.zalritra.delivery.CHANGE_PROFILE_IMAGE_INTENT_FILTER");
    private IntentFilter filterSwitchPhoneNum = new IntentFilter("com.zalritra.delivery.EDIT_PHONE_NUMBER_INTENT_FILTER");
    private List<String> codeOptionList = new ArrayList<>();
    private TextView currentRouteTitleLabel;

    private OPRefreshFrequencySpinnerListener spinnerListener;
    private Spinner autoRefreshSpinner;

    private ImageView reloadLabelIcon;
    private Button reloadLabelButton;
    private TextView reloadLabelLabel;
    private TextView checkForUpdateLabel;
    private ProgressBar reloadLangProgressBar;
    private Button reloadLangButton;
    private TextView reloadLangLabel;
    private TextView undoSettingLabel;
    /**
     * Image quality percentage shown beside the seek bar, computed as seek bar progress plus 75.
     * It is written to OPSettingInfo only when the user lifts a finger from the seek bar, not on
     * every progress change.
     */
    private int imageQuality;

    private ImageView driverProfileImageView;

    private TextView driverProfileLabel;

    /**
     * Tap counter and the start time of the current burst for the hidden five-tap toggle on
     * titleLabel. A burst lasts 3000 ms measured from its first tap, not from the most recent one,
     * and a startMillis of 0 means no burst has started yet.
     */
    private int count = 0;
    private long startMillis = 0;
    private LinearLayout cleanLogLayout;
    private LinearLayout stopLogLayout;
    private LinearLayout debuggingLayout;
    private TextView loggingTitle;
    private LinearLayout loggingLayout;
    /**
     * Set when a change needs the main tab screen rebuilt, such as a new hide-old-data age or a
     * list switch. proceedBackPressed reads it and starts MainTabActivity before finishing this
     * screen.
     */
    private boolean recreateMainTabActivity = false;

    /**
     * One flag per list switch; these three and the grouping and VPO flags below follow the same
     * rule. While true, the next onCheckedChanged call for that switch is taken as the
     * programmatic setChecked from onCreate, so it stores the value but skips the broadcast and
     * the recreate flag. onCreate clears a flag first when the stored value is false, since
     * setChecked(false) on a switch that is not checked fires no callback and the first real
     * toggle must broadcast.
     */
    private boolean isOnCreateUndeliveredSwitch = true;
    private boolean isOnCreateIconTabSwitch = true;
    private boolean isOnCreateTextTabSwitch = true;

    private boolean isOnGroupingShipmentSwitch = true;
    private boolean isOnVpoGroupingShipment = true;
    private boolean isOnEnableMilkrunSwitch = true;
    private boolean isOnEnableRouteFromCurrLocSwitch = true;
    /**
     * Separator and row of the tab-text switch. They are shown only while tab icons are enabled,
     * both when the screen opens and whenever the icons switch changes in onCheckedChanged.
     */
    private LinearLayout separator;
    private LinearLayout tabTextLayout;

    /**
     * Single click handler shared by most rows and buttons on this screen. It dispatches on the
     * view id, so a newly added clickable view needs both a setOnClickListener call in onCreate
     * and a matching case here.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.setting_backBtn:
                    proceedBackPressed();
                    break;
                case R.id.btn_exit:
                    // Logout is refused while any event or photo POD is still queued, because the
                    // teardown below empties the queue tables. The event queue is checked first,
                    // then the POD queue, and both show the same exit_not_allowed_toast text.
                    if (isQueueAvailable()) {// check queued event
                        Toast.makeText(SettingActivity.this, OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("exit_not_allowed_toast"), Toast.LENGTH_LONG).show();
                    } else if (OPDatabaseHandler.getInstance(getApplicationContext()).isPodQueueAvailable()) {// check queued photo pod
                        Toast.makeText(SettingActivity.this, OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("exit_not_allowed_toast"), Toast.LENGTH_LONG).show();
                    } else {
                        OPSettingInfo.setIsLogin(getApplicationContext(), "true");
                        // TimerService exposes a static instance. When one exists, its location
                        // updates are stopped first and then the service is stopped through an
                        // explicit intent.
                        if (TimerService.getInstance() != null) {
                            TimerService.getInstance().stopLocationService();
                            Intent intent = new Intent(SettingActivity.this, TimerService.class);
                            stopService(intent);
                        }
                        // Which tables are cleared depends on the schema version: version 2 clears
                        // only the queue table, version 3 or higher clears the queue and shipment
                        // tables, and versions below 2 clear neither. For example version 4 skips
                        // the first branch and runs only the second.
                        if (OPDatabaseHandler.getInstance(getApplicationContext()).getDatabaseVersion() == 2) { // reset queued table ONLY if database version is 2
                            OPDatabaseHandler.getInstance(getApplicationContext()).resetQueueTable();
                        }
                        if (OPDatabaseHandler.getInstance(getApplicationContext()).getDatabaseVersion() >= 3) { // reset queued and shipment table if database version is 3 or newer
                            OPDatabaseHandler.getInstance(getApplicationContext()).resetQueueAndShipmentTable();
                        }
                        // Empties the last ping time and the cached latitude, longitude, speed and
                        // bearing so none of this session's position values remain in settings.
                        OPSettingInfo.setLastPingTime(getApplicationContext(), "");
                        OPSettingInfo.setLatitude(getApplicationContext(), "");
                        OPSettingInfo.setLongitude(getApplicationContext(), "");
                        OPSettingInfo.setSpeed(getApplicationContext(), "");
                        OPSettingInfo.setBearing(getApplicationContext(), "");
                        if (OPUserInfo.isDcUser(getApplicationContext())) {
                            OPUserInfo.setDcUser(getApplicationContext(), false);
                        }
                        // Forgets the paired BLE address and the sensor-service flag in the shared
                        // data store. checkSensorService reads that same flag, so it will not
                        // start OPSensorService again until something sets the flag back to true.
                        ShareDataUtils.setSharedStringData(getApplicationContext(), "InsightSCSSP", "ble_mac_address", "");
                        ShareDataUtils.setSharedBooleanData(getApplicationContext(), "InsightSCSSP", "sensor_service_required", false);
                        // OPSensorService is only looked up and stopped on devices that report
                        // Bluetooth LE support; on other devices this step is skipped.
                        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                            if (OPSensorService.getInstance() != null) {
                                OPSensorService.getInstance().stopSensorService();
                            }
                        }
                        // Logging is switched off and the log, expense and chat tables are emptied
                        // before the network logout starts.
                        OPSettingInfo.setLoggingEnabled(getApplicationContext(), false);
                        OPDatabaseHandler.getInstance(getApplicationContext()).resetLogTable();
                        OPDatabaseHandler.getInstance(getApplicationContext()).resetExpenseTable();
                        OPDatabaseHandler.getInstance(getApplicationContext()).resetChatsTable();

                        // Cancels every notification this app has posted. getSystemService can
                        // return null, which is why the manager is checked before use.
                        NotificationManager mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        if (mNotifyMgr != null) {
                            mNotifyMgr.cancelAll();
                        }

                        OPSettingInfo.setLastDeliveredDate(getApplicationContext(), "");
                        OPSettingInfo.setLastDeliveredId(getApplicationContext(), "");
                        // exitLogin runs last, after all local state is cleared. It is
                        // asynchronous, and its callback alone decides whether the login screen
                        // opens or this screen stays with backBtn enabled again.
                        exitLogin();
                    }
                    break;
                case R.id.change_lang_layout:
                    // Opens the option picker in language mode. The chosen value comes back in
                    // onActivityResult under SELECT_LANGUAGE_REQUEST_CODE as a "code|name" string.
                    Intent openLang = new Intent(SettingActivity.this, OPOptionDialogActivity.class);
                    openLang.putExtra("extra_option_dialog", "option_select_lang");
                    startActivityForResult(openLang, SELECT_LANGUAGE_REQUEST_CODE);
                    overridePendingTransition(R.anim.bottomin, R.anim.normal);
                    break;
                case R.id.country_setting:
                    // Opens the same picker in country mode. Its result is a plain country name,
                    // handled under SELECT_COUNTRY_REQUEST_CODE.
                    Intent openCountry = new Intent(SettingActivity.this, OPOptionDialogActivity.class);
                    openCountry.putExtra("extra_option_dialog", "option_select_country");
                    startActivityForResult(openCountry, SELECT_COUNTRY_REQUEST_CODE);
                    overridePendingTransition(R.anim.bottomin, R.anim.normal);
                    break;
                case R.id.about_x_layout:
                case R.id.version_number:
                    Intent openAbout = new Intent(SettingActivity.this, AboutActivity.class);
                    startActivity(openAbout);
                    overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                    break;
                case R.id.userinfo_layout:
                    // Opening the profile marks the new-profile badge as seen, so onCreate hides
                    // profile_new_label the next time this screen opens.
                    if (!OPSettingInfo.isNewProfileSeen(getApplicationContext())) {
                        OPSettingInfo.setNewProfileSeen(getApplicationContext(), true);
                    }
                    startActivity(new Intent(SettingActivity.this, OPDriverProfileV2Activity.class));
                    overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                    break;
                case R.id.updatepassword_layout:
                    Intent openPasswd = new Intent(SettingActivity.this, ChangePasswordActivity.class);
                    startActivity(openPasswd);
                    overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                    break;
                case R.id.rate_app_layout:
                    // Tries the market: scheme first and falls back to the web page URL when no
                    // app handles it. rateViaPlayStore turns ActivityNotFoundException into false,
                    // so a toast is shown only when neither intent could be started.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=com.zalritra.delivery"));
                    if (!rateViaPlayStore(intent)) {
                        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.zalritra.delivery"));
                        if (!rateViaPlayStore(intent)) {
                            Toast.makeText(SettingActivity.this, "Could not open Android market, please install the market app.", Toast.LENGTH_SHORT).show();
                        }

                    }
                    break;
                case R.id.queue_event_layout:
                    startActivity(new Intent(SettingActivity.this, OPQueueActivity.class));
                    overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                    break;
                case R.id.list_view_layout:
                case R.id.selected_list_view_label:
                case R.id.list_view_label:
                    // Preselection for the list-view dialog: a null or empty stored value and
                    // "Simple" select index 0, any other stored text selects index 1 ("Details").
                    final CharSequence[] items = {"Simple", "Details"};
                    int checkedItem1 = 0;
                    String selectedText = OPSettingInfo.getSelectedListView(getApplicationContext());
                    if (selectedText == null || selectedText.equals("")) {
                        checkedItem1 = 0;
                    } else if (selectedText.equals(items[0].toString())) {
                        checkedItem1 = 0;
                    } else {
                        checkedItem1 = 1;
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(SettingActivity.this);
                    builder.setTitle(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("select_shipment_list_dialog"));
                    // Each pick stores the choice, updates the label and sets the
                    // list-view-changed flag at once; the OK button only dismisses the dialog.
                    builder.setSingleChoiceItems(items, checkedItem1, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0:
                                    OPSettingInfo.setSelectedListView(getApplicationContext(), items[which].toString());
                                    selectedShipmentListLabel.setText(items[which].toString());
                                    break;
                                case 1:
                                    OPSettingInfo.setSelectedListView(getApplicationContext(), items[which].toString());
                                    selectedShipmentListLabel.setText(items[which].toString());
                                    break;
                            }
                            OPSettingInfo.setListViewChange(getApplicationContext(), true);
                        }
                    });
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();

                    break;
                case R.id.shipment_num_val_label:
                case R.id.list_num_label:
                case R.id.list_num_layout:
                    // Preselection for the page-size dialog: null or empty selects index 1 ("50").
                    // A stored value found in the list selects its index, so "75" selects 2; a
                    // value not in the list, such as "30", selects 0 ("25").
                    final CharSequence[] itemsListNum = {"25", "50", "75", "100"};
                    int checkedItemValue = 1;
                    String selectedValue = OPSettingInfo.getListPageSize(getApplicationContext());
                    if (selectedValue == null || selectedValue.equals("")) {
                        checkedItemValue = 1;
                    } else {
                        checkedItemValue = 0;
                        for (int i = 0; i < itemsListNum.length; i++) {
                            if (selectedValue.equals(itemsListNum[i].toString())) {
                                checkedItemValue = i;
                                break;
                            }
                        }
                    }
                    AlertDialog.Builder builder2 = new AlertDialog.Builder(SettingActivity.this);
                    builder2.setTitle(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("select_num_shipment_list_dialog"));
                    builder2.setSingleChoiceItems(itemsListNum, checkedItemValue, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The page size is saved as soon as an option is tapped, not on OK,
                            // and the list-view-changed flag is set together with it.
                            OPSettingInfo.setListPageSize(getApplicationContext(), itemsListNum[which].toString());
                            pageSizeValLabel.setText(itemsListNum[which].toString());
                            OPSettingInfo.setListViewChange(getApplicationContext(), true);
                        }
                    });
                    builder2.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder2.create().show();
                    break;
                case R.id.reload_label_button:
                    // Reloads labels for the stored language only. The reload_lang_button case
                    // instead refreshes the language list first and then chains into the same
                    // label reload.
                    getLabelList(OPSettingInfo.getLanguage(getApplicationContext()));
                    break;
                case R.id.reload_lang_button:
                    getLanguageList();
                    break;
                case R.id.network_layout:
                    Intent networkIntent = new Intent(SettingActivity.this, NetworkInfoActivity.class);
                    startActivity(networkIntent);
                    overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                    break;
                case R.id.old_shipment_layout:
                    showDialogFor("shipment");
                    break;
                case R.id.old_delivered_layout:
                    showDialogFor("delivered");
                    break;
                case R.id.logging_layout:
                    startActivity(new Intent(SettingActivity.this, LogListActivity.class));
                    overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                    break;
                case R.id.stop_logging_layout:
                    stopLogging();
                    break;
                case R.id.clean_log_layout:
                    // Empties the log table, then deletes the last logcat file whose path
                    // OPSettingInfo holds. A missing file is skipped and a failed delete is only
                    // logged. The logging rows are then hidden until onResume finds logs again or
                    // logging restarts.
                    OPDatabaseHandler.getInstance(getApplicationContext()).resetLogTable();
                    Toast.makeText(SettingActivity.this, "Logging data is cleaned!", Toast.LENGTH_LONG).show();
                    String filePath = OPSettingInfo.getLastLogCatFile(getApplicationContext());
                    File file = new File(filePath);
                    if (file.exists()) {
                        boolean deleted = file.delete();
                        if (deleted) {
                            Log.d(TAG, "IKT-file Deleted :" + filePath);
                        } else {
                            Log.d(TAG, "IKT-file not Deleted :" + filePath);
                        }
                    }
                    loggingLayout.setVisibility(View.GONE);
                    loggingTitle.setVisibility(View.GONE);
                    cleanLogLayout.setVisibility(View.GONE);
                    stopLogLayout.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must come before setContentView, because the framework rejects
        // window features requested after content has been added.
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_setting_layout);
        MainApplication.getInstance().addActivity(this);

        // The bold typeface from assets is loaded once and reused for the app name, the settings
        // title and the exit button.
        Typeface type = Typeface.createFromAsset(getAssets(), "HurmeGeometricSans-Bold.ttf");
        TextView titleAppLabel = (TextView) findViewById(R.id.app_name_label);
        titleAppLabel.setTypeface(type);

        ImageView imageIcon = (ImageView) findViewById(R.id.image_icon);
        imageIcon.setImageDrawable(Utils.changeDrawableColor(getApplicationContext(), R.drawable.ic_image, R.color.colorPrimary));

        LinearLayout experimentalLayout = (LinearLayout) findViewById(R.id.experimental_layout);
        Switch undoSwitch = (Switch) findViewById(R.id.undo_switch);
        // The undo switch, slow-connection switch, undo delay field and end-point field live in
        // experimentalLayout, which is made visible further down only when SystemUtils.isUAT is
        // true.
        boolean enableUndo = OPSettingInfo.isUndoEnabled(getApplicationContext());
        undoSwitch.setChecked(enableUndo);
        undoSwitch.setOnCheckedChangeListener(this);

        ImageView undoConfigIcon = (ImageView) findViewById(R.id.undo_icon);
        undoConfigIcon.setImageDrawable(Utils.changeDrawableColor(getApplicationContext(), R.drawable.ic_undo, R.color.colorPrimary));

        undoSettingLabel = (TextView) findViewById(R.id.undo_setting_label);
        undoSettingLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("enable_undo"));

        ImageView undoDelayIcon = (ImageView) findViewById(R.id.undo_delay_icon);
        undoDelayIcon.setImageDrawable(Utils.changeDrawableColor(getApplicationContext(), R.drawable.ic_undo_timer, R.color.colorPrimary));

        EditText undoDelayField = (EditText) findViewById(R.id.undo_delay_field);
        // Saves the undo delay only when the field holds exactly two characters that parse to a
        // value from 20 to 90. For example "45" is stored, "15" is only logged, and "5" or "100"
        // do nothing. setText calls made elsewhere in this method also pass through this watcher.
        undoDelayField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                Log.d(TAG, "afterTextChanged: IKT-editable: " + editable.toString());
                if (editable.length() == 2) {
                    try {
                        // Check Input
                        int intActualDelay = Integer.parseInt(editable.toString());
                        if (intActualDelay >= 20 && intActualDelay <= 90) {
                            OPSettingInfo.setUndoDelayInterval(getApplicationContext(), editable.toString());
                        } else {
                            Log.d(TAG, "afterTextChanged: IKT-UNDO delay must be between 20 to 90 seconds");
                        }
                    } catch (NumberFormatException nfe) {
                        nfe.printStackTrace();
                    }
                }
            }
        });
        // On the keyboard's Done action the whole field is checked again: empty or unparsable text
        // counts as 0, and anything outside 20 to 90 shows a toast and puts back the stored value
        // with the cursor at the end. Returning false leaves the default Done handling to the
        // keyboard.
        undoDelayField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    int intActualDelay;
                    try {
                        intActualDelay = Integer.parseInt(undoDelayField.getText().toString());
                    } catch (NumberFormatException nfe) {
                        // empty or invalid input is treated as out of range
                        intActualDelay = 0;
                    }
                    if (intActualDelay < 20 || intActualDelay > 90) {
                        // reset to previous value
                        Toast.makeText(SettingActivity.this, "UNDO delay must be between 20 to 90 seconds", Toast.LENGTH_SHORT).show();
                        undoDelayField.setText(OPSettingInfo.getUndoDelayInterval(getApplicationContext()));
                        undoDelayField.setSelection(undoDelayField.getText().length());
                    }
                }
                return false;
            }
        });
        String delayValue = "";
        String loadedValueFromStorage = OPSettingInfo.getUndoDelayInterval(getApplicationContext());
        // An unset or empty stored delay shows 20. Because the watcher is already attached, this
        // setText runs it: "20" has two characters and lies in range, so it is stored as well.
        delayValue = (loadedValueFromStorage == null || loadedValueFromStorage.equals("") || loadedValueFromStorage.equalsIgnoreCase(null)) ? "20" : loadedValueFromStorage;
        undoDelayField.setText(delayValue);
        undoDelayField.setSelection(undoDelayField.getText().length());

        ImageView slowEventIcon = (ImageView) findViewById(R.id.slow_conn_icon);
        slowEventIcon.setImageDrawable(Utils.changeDrawableColor(getApplicationContext(), R.drawable.ic_snail, R.color.colorPrimary));

        Switch slowConnSwitch = (Switch) findViewById(R.id.slow_conn_switch);
        boolean enableSlow = OPSettingInfo.isEventQueueOnSlowConnEnabled(getApplicationContext());
        slowConnSwitch.setChecked(enableSlow);
        slowConnSwitch.setOnCheckedChangeListener(this);

        ImageView endPointIcon = (ImageView) findViewById(R.id.end_point_icon);
        endPointIcon.setImageDrawable(Utils.changeDrawableColor(getApplicationContext(), R.drawable.ic_end_point, R.color.colorPrimary));

        EditText endPointField = (EditText) findViewById(R.id.end_point_field);
        // Every non-empty edit is stored as the custom end point at once. Clearing the field
        // leaves the last non-empty text stored, since an empty editable is skipped.
        endPointField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                Log.d(TAG, "afterTextChanged: IKT-editable-endPoint: " + editable.toString());
                if (editable.length() != 0) {
                    OPSettingInfo.setCustomEndPoint(getApplicationContext(), editable.toString());
                }
            }
        });

        String endPoint = OPSettingInfo.getCustomEndPoint(getApplicationContext());
        // An unset, empty or literal "null" stored end point shows the default from Api.getApiUrl.
        // Because the watcher is already attached, this setText also stores whichever text ends up
        // in the field.
        if (endPoint == null || endPoint.equals("") || endPoint.equalsIgnoreCase("null")) {
            endPointField.setText(Api.getApiUrl(getApplicationContext()));
        } else {
            endPointField.setText(endPoint);
        }

        Button endPointResetButton = (Button) findViewById(R.id.end_point_reset_button);
        // The reset first stores an empty end point; the following setText then runs the watcher,
        // which stores the default URL text that was just shown.
        endPointResetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OPSettingInfo.setCustomEndPoint(getApplicationContext(), "");
                endPointField.setText(Api.getApiUrl(getApplicationContext()));
            }
        });

        // hide all experimental function except when UAT
        if (SystemUtils.isUAT(getApplicationContext())) {
            experimentalLayout.setVisibility(View.VISIBLE);
        } else {
            experimentalLayout.setVisibility(View.GONE);
        }

        // Row for reloading labels of the current language; its button goes through the shared
        // click listener to getLabelList.
        reloadLabelLabel = (TextView) findViewById(R.id.reload_label_label);
        reloadLabelIcon = (ImageView) findViewById(R.id.reload_label_icon);
        reloadLabelButton = (Button) findViewById(R.id.reload_label_button);
        reloadLabelButton.setOnClickListener(clickListener);

        reloadLabelIcon.setImageDrawable(Utils.changeDrawableColor(getApplicationContext(), R.drawable.ic_label, R.color.colorPrimary));

        reloadLabelLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("reload_label"));
        // The reload_lang_button text is reused here, upper-cased. resetLabelText sets both texts
        // again after a label reload so they follow the new language.
        reloadLabelButton.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("reload_lang_button").toUpperCase());

        backBtn = (Button) findViewById(R.id.setting_backBtn);

        LinearLayout userInfoLayout = (LinearLayout) findViewById(R.id.userinfo_layout);
        LinearLayout changePasswordLayout = (LinearLayout) findViewById(R.id.updatepassword_layout);
        exitBtn = (Button) findViewById(R.id.btn_exit);
        exitBtn.setTypeface(type);
        exitBtn.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("label_exit"));

        backBtn.setOnClickListener(clickListener);
        userInfoLayout.setOnClickListener(clickListener);
        changePasswordLayout.setOnClickListener(clickListener);
        exitBtn.setOnClickListener(clickListener);

        // reloadLangProgressBar and loadingLabel are toggled together with progressLayout by every
        // network helper in this class, so their visibility must be reset on each success and
        // failure path.
        reloadLangProgressBar = (ProgressBar) findViewById(R.id.reload_lang_progressbar);
        reloadLangButton = (Button) findViewById(R.id.reload_lang_button);
        reloadLangLabel = (TextView) findViewById(R.id.reload_lang_label);
        reloadLangLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("reload_lang_label"));
        reloadLangButton.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("reload_lang_button"));
        reloadLangButton.setOnClickListener(clickListener);

        countryTitleLabel = (TextView) findViewById(R.id.country_title_label);
        accountTitleLabel = (TextView) findViewById(R.id.account_title_label);
        shipmentTitleLabel = (TextView) findViewById(R.id.shipment_title_label);
        autoRefreshTitleLabel = (TextView) findViewById(R.id.auto_refresh_title_label);
        languageTitleLabel = (TextView) findViewById(R.id.language_title_label);

        countryTitleLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("country_title_label"));
        accountTitleLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("account_title_label"));
        shipmentTitleLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("shipment_title_label"));
        autoRefreshTitleLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("auto_refresh_title_label"));
        languageTitleLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("language_title_label"));

        // The version row reads "Version <name> Build #<build>" from SystemUtils; tapping it opens
        // AboutActivity, the same as the about row.
        TextView versionNumberLabel = (TextView) findViewById(R.id.version_number);
        versionNumberLabel.setText("Version " + SystemUtils.getVersion(this) + " Build #" + SystemUtils.getBuildNumber(this));
        versionNumberLabel.setOnClickListener(clickListener);
        aboutVersionLabel = (TextView) findViewById(R.id.about_version_label);
        aboutTitleLabel = (TextView) findViewById(R.id.about_title_label);
        autoRefreshValLabel = (TextView) findViewById(R.id.auto_refresh_val_label);

        autoRefreshFreqLabel = (TextView) findViewById(R.id.refresh_frequency_label);

        autoRefreshSpinner = (Spinner) findViewById(R.id.auto_refresh_spinner);

        aboutVersionLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("version_label") + " " + SystemUtils.getVersion(this));
        aboutTitleLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("about_label"));
        autoRefreshFreqLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("label_auto_refresh"));

        // The listener receives this activity both as a Context and as its
        // OPRefreshFrequencySettingInterface, whose onRefreshFrequencySettingStored broadcasts the
        // change. The true argument is the initialisation flag that resetLabelText sets again
        // before re-running setupAutoRefreshSpinner.
        spinnerListener = new OPRefreshFrequencySpinnerListener(this, autoRefreshValLabel, autoRefreshSpinner, true, SettingActivity.this);
        autoRefreshSpinner.setOnItemSelectedListener(spinnerListener);

        // Country names in the same order as the position switch in onItemSelected. The last entry
        // is a translated label, while onItemSelected stores the literal "Other" for that
        // position.
        List<String> countryList = new ArrayList<>();
        countryList.add("China");
        countryList.add("Indonesia");
        countryList.add("Pakistan");
        countryList.add("Philippines");
        countryList.add("India");
        countryList.add("US");
        countryList.add("Hong Kong");
        countryList.add(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("label_country_other"));

        String[] langArrays = new String[countryList.size()];
        countryList.toArray(langArrays);


        LinearLayout countrySetting = (LinearLayout) findViewById(R.id.country_setting);
        countrySettingLabel = (TextView) findViewById(R.id.country_setting_label);
        countrySettingLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("label_select_country"));
        countrySetting.setOnClickListener(clickListener);

        // The stored country fills countryLabel, hides the rate-app row when it is "China", and
        // decides in setupPingSetting and the ping switch whether offline mode is honoured, which
        // happens only for "India".
        String country = OPSettingInfo.getCountry(getApplicationContext());
        countryLabel = (TextView) findViewById(R.id.country_label);
        countryLabel.setText(country);

        // setupAutoRefreshSpinner needs autoRefreshSpinner, autoRefreshValLabel and
        // autoRefreshFreqLabel, so it must run after they are looked up above.
        setupAutoRefreshSpinner();

        String nameLang = OPSettingInfo.getLanguage(SettingActivity.this);
        // The label shows the name Utils.getLanguageName derives from the stored code; after a
        // pick, onActivityResult sets the label directly from the name part of the picker's result
        // instead.
        String languageName = Utils.getLanguageName(SettingActivity.this, nameLang);

        LinearLayout langSetting = (LinearLayout) findViewById(R.id.change_lang_layout);
        langSetting.setOnClickListener(clickListener);
        languageLabel = (TextView) findViewById(R.id.language_label);
        languageLabel.setText(languageName);

        changeLangLabel = (TextView) findViewById(R.id.change_lang_label);
        changeLangLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("label_lang_change"));

        TextView usernameLabel = (TextView) findViewById(R.id.user_profile);
        titleLabel = (TextView) findViewById(R.id.tv_setting_title);
        titleLabel.setTypeface(type);
        titleLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("action_settings"));
        // Name, role and phone come from OPUserInfo once. A phone-number change does not refresh
        // them here, because that broadcast finishes this screen through
        // SwitchPhoneNumberReceiver.
        usernameLabel.setText(OPUserInfo.getUserName(getApplicationContext()));
        modifyPassword = (TextView) findViewById(R.id.modify_password);
        modifyPassword.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("label_modify_password"));

        TextView roleLabel = (TextView) findViewById(R.id.role);
        roleLabel.setText(OPUserInfo.getRole(getApplicationContext()));

        TextView phoneLabel = (TextView) findViewById(R.id.phone);
        phoneLabel.setText(OPUserInfo.getPhoneNumber(getApplicationContext()));

        driverProfileImageView = (ImageView) findViewById(R.id.driver_profile_image);
        driverProfileLabel = (TextView) findViewById(R.id.driver_profile_label);
        String profilePicturePath = OPSettingInfo.getProfilePicturePath(getApplicationContext());
        // Shows the stored picture or initials. ChangeProfileImageReceiver runs this again with
        // the newly stored path when another screen announces a new picture.
        setupDriverProfilePicture(profilePicturePath);

        // Receivers are registered here and unregistered in onDestroy; registering twice without
        // unregistering would leak them, so both calls stay paired.
        receiver = new ChangeProfileImageReceiver();
        registerReceiver(receiver, filter);
        receiverSwitchPhoneNum = new SwitchPhoneNumberReceiver();
        registerReceiver(receiverSwitchPhoneNum, filterSwitchPhoneNum);

        LinearLayout oldShipmentLayout = (LinearLayout) findViewById(R.id.old_shipment_layout);
        oldShipmentTextView = (TextView) findViewById(R.id.hide_old_shipment_label);
        oldShipmentTextView.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("dialog_hide_old_shipment_title"));
        oldShipmentPastValue = (TextView) findViewById(R.id.old_shipment_past_value);

        oldShipmentLayout.setOnClickListener(clickListener);

        // An empty stored age shows 31 days for shipments. Only "1" picks the singular text_day
        // label, so the default "31" shows "31" followed by text_days. showDialogFor and
        // resetLabelText use the same defaults.
        String pastValue = OPSettingInfo.getShipmentAge(getApplicationContext());
        if (pastValue.equals("")) {
            pastValue = "31";
        }

        String textDays = pastValue.equals("1") ? OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("text_day") : OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("text_days");
        oldShipmentPastValue.setText(pastValue + textDays);


        LinearLayout oldDeliveredLayout = (LinearLayout) findViewById(R.id.old_delivered_layout);
        oldDeliveredTextView = (TextView) findViewById(R.id.hide_old_delivered_label);
        oldDeliveredTextView.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("dialog_hide_old_delivered_title"));

        oldDeliveredLayout.setOnClickListener(clickListener);

        oldDeliveredPastValue = (TextView) findViewById(R.id.old_delivered_past_value);
        String deliveredPastValue = OPSettingInfo.getDeliveredShipmentAge(getApplicationContext());
        if (deliveredPastValue.equals("")) {
            deliveredPastValue = "1";
        }

        // Delivered age label: an unset value shows "1" with the singular text_day.
        String deliveredTextDays = deliveredPastValue.equals("1") ? OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("text_day") : OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("text_days");
        oldDeliveredPastValue.setText(deliveredPastValue + deliveredTextDays);

        // Hidden toggle for GPS notifications: five ACTION_DOWN events within 3000 ms of the first
        // one flip the setting. Taps at 0, 500, 1000, 1500 and 2000 ms reach count 5 on the last;
        // a sixth tap inside the window does nothing, and a tap at 3500 ms starts over with count
        // 1.
        titleLabel.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    long millis = System.currentTimeMillis();
                    if (startMillis == 0 || (millis - startMillis) > 3000) {
                        startMillis = millis;
                        count = 1;
                    } else {
                        count++;
                    }
                    if (count == 5) {
                        // A stored value that is set and is not "ON" becomes "ON"; "ON", an empty
                        // string or null become "OFF". So the first toggle from an unset value
                        // turns notifications off.
                        if (OPSettingInfo.getGpsNotificationEnabled(getApplicationContext()) != null && !OPSettingInfo.getGpsNotificationEnabled(getApplicationContext()).equals("") && !OPSettingInfo.getGpsNotificationEnabled(getApplicationContext()).equals("ON")) {
                            OPSettingInfo.setGpsNotificationEnabled(getApplicationContext(), "ON");
                            Toast.makeText(SettingActivity.this, OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("toast_gps_notification_enabled"), Toast.LENGTH_LONG).show();
                        } else {
                            OPSettingInfo.setGpsNotificationEnabled(getApplicationContext(), "OFF");
                            Toast.makeText(SettingActivity.this, OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("toast_gps_notification_disabled"), Toast.LENGTH_LONG).show();
                        }
                    }
                    // Consuming ACTION_DOWN keeps the later events of the same gesture on this
                    // listener; all other actions return false.
                    return true;
                }
                return false;
            }
        });

        // UAT builds show the current battery percentage on this button and keep it updated
        // through the OPBatteryStateHandler listener; other builds hide the button.
        final Button regButton = (Button) findViewById(R.id.podmain_reg_button);
        if (SystemUtils.isUAT(getApplicationContext())) {
            regButton.setText(String.valueOf(Utils.getBatteryLevelInPercent(getApplicationContext())) + "%");
            OPBatteryStateHandler.getInstance().setListener(new OPBatteryStateHandler.OPBatteryStateHandlerListener() {
                @Override
                public void onBatteryLevelUpdated(int batteryLevel) {
                    regButton.setText(String.valueOf(batteryLevel) + "%");
                }
            });
            regButton.setVisibility(View.VISIBLE);
        } else {
            regButton.setVisibility(View.GONE);
        }

        LinearLayout exitLayout = (LinearLayout) findViewById(R.id.btn_exit_layout);

        TextView newProfileLabel = (TextView) findViewById(R.id.profile_new_label);
        newProfileLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("profile_new_label"));

        // The "new" badge on the profile row disappears once the profile has been opened from this
        // screen.
        if (OPSettingInfo.isNewProfileSeen(getApplicationContext())) {
            newProfileLabel.setVisibility(View.GONE);
        }

        LinearLayout RateAppLayout = (LinearLayout) findViewById(R.id.rate_app_layout);
        rateAppLabel = (TextView) findViewById(R.id.rate_app_label);
        rateAppTitle = (TextView) findViewById(R.id.rate_app_title_label);
        rateAppTitle.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("setting_rate_op_title"));
        rateAppLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("setting_rate_op_label"));

        // For "China" the rate row and its title are hidden and no click listener is attached; for
        // other countries the row opens the store page.
        if (country.equals("China")) {
            RateAppLayout.setVisibility(View.GONE);
            rateAppTitle.setVisibility(View.GONE);
        } else {
            RateAppLayout.setOnClickListener(clickListener);
        }

        LinearLayout queueEventLayout = (LinearLayout) findViewById(R.id.queue_event_layout);
        queuedEventLabel = (TextView) findViewById(R.id.queue_event_label);
        queueNumLabel = (TextView) findViewById(R.id.queue_num_label);
        queuedEventLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("queued_event_label"));
        queueEventLayout.setOnClickListener(clickListener);

        // The queue badge shows the sum of queued PODs and queued events, for example 2 + 3 shows
        // 5. A total of 0 shows the no_queue_label text. resetLabelText repeats this after a label
        // reload.
        int queuePodNum = OPDatabaseHandler.getInstance(getApplicationContext()).getPodQueueNumber();
        int queueNum = OPDatabaseHandler.getInstance(getApplicationContext()).getQueueNumber();
        int totalNum = queuePodNum + queueNum;
        if (totalNum > 0) {
            queueNumLabel.setText(String.valueOf(totalNum));
        } else {
            queueNumLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("no_queue_label"));
        }

        LinearLayout listViewLayout = (LinearLayout) findViewById(R.id.list_view_layout);
        shipmentListTitleLabel = (TextView) findViewById(R.id.list_view_title_label);
        shipmentListLabel = (TextView) findViewById(R.id.list_view_label);
        selectedShipmentListLabel = (TextView) findViewById(R.id.selected_list_view_label);
        LinearLayout separatorLayout = (LinearLayout) findViewById(R.id.shipment_separator_view);

        // The list-view row and its separator are hidden from the start; their click handlers are
        // still attached further down.
        listViewLayout.setVisibility(View.GONE);
        separatorLayout.setVisibility(View.GONE);

        LinearLayout listPageSizeLayout = (LinearLayout) findViewById(R.id.list_num_layout);
        pageSizeLabel = (TextView) findViewById(R.id.list_num_label);
        pageSizeLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("list_num_page_label"));

        pageSizeValLabel = (TextView) findViewById(R.id.shipment_num_val_label);
        String shipmentPageSize = OPSettingInfo.getListPageSize(getApplicationContext());
        Log.d(SettingActivity.TAG, "IKT-page size: " + shipmentPageSize);
        // With no stored page size the label shows 100.
        if (shipmentPageSize == null || shipmentPageSize.equals("")) {
            pageSizeValLabel.setText(String.valueOf(100)); // show the default value
        } else {
            pageSizeValLabel.setText(shipmentPageSize);
        }

        listPageSizeLayout.setOnClickListener(clickListener);
        pageSizeLabel.setOnClickListener(clickListener);
        pageSizeValLabel.setOnClickListener(clickListener);

        // With no stored list view the label shows "Simple", which matches index 0 in the
        // list-view dialog.
        String selectedValue = OPSettingInfo.getSelectedListView(getApplicationContext());
        if (selectedValue == null || selectedValue.equals("")) {
            selectedShipmentListLabel.setText("Simple");
        } else {
            selectedShipmentListLabel.setText(selectedValue);
        }

        shipmentListTitleLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("shipment_list_title_label"));
        shipmentListLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("selected_list_view_label"));
        listViewLayout.setOnClickListener(clickListener);
        selectedShipmentListLabel.setOnClickListener(clickListener);
        shipmentListLabel.setOnClickListener(clickListener);

        networkDetailTitleLabel = (TextView) findViewById(R.id.network_title_label);
        networkDetailTitleLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("setting_network_detail_title"));

        networkDetailLabel = (TextView) findViewById(R.id.network_label);
        networkDetailLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("setting_network_detail_label"));

        TextView connectionType = (TextView) findViewById(R.id.connection_type_label);
        // The connection type is read once when the screen opens and does not follow network
        // changes while it stays open.
        connectionType.setText(getNetworkType());

        LinearLayout networkLayout = (LinearLayout) findViewById(R.id.network_layout);
        networkLayout.setVisibility(View.VISIBLE);
        networkDetailTitleLabel.setVisibility(View.VISIBLE);

        networkLayout.setOnClickListener(clickListener);

        pingTitleLabel = (TextView) findViewById(R.id.ping_title_label);

        pingSettingLayout = (LinearLayout) findViewById(R.id.ping_setting);
        pingSettingLabel = (TextView) findViewById(R.id.ping_setting_label);
        pingSettingLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("setting_offline_label"));

        offlineSwitch = (Switch) findViewById(R.id.ping_slide_button);
        offlineSwitch.setOnCheckedChangeListener(this);

        // setupPingSetting calls setChecked after the listener above is attached, so a change of
        // state runs onCheckedChanged, which stores the offline flag again by the same India rule
        // and starts or stops TimerService.
        setupPingSetting();

        Switch undeliveredSwitch = (Switch) findViewById(R.id.undelivered_switch);
        undeliveredSwitch.setOnCheckedChangeListener(this);

        boolean isShowUndelivered = OPSettingInfo.isShowUndelivered(getApplicationContext());

        // Example of the flag rule: with undelivered hidden in settings, the flag is cleared here
        // and setChecked(false) fires nothing, so the user's first toggle broadcasts; with it
        // shown, the setChecked(true) callback finds the flag true and only stores the value.
        if (!isShowUndelivered) {
            isOnCreateUndeliveredSwitch = false;
        }
        undeliveredSwitch.setChecked(isShowUndelivered);

        undeliveredLabel = (TextView) findViewById(R.id.undelivered_label);
        undeliveredLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("show_undelivered_label"));

        Switch grouping = (Switch) findViewById(R.id.shipment_groupin_switch);
        grouping.setOnCheckedChangeListener(this);

        boolean isGroupedByDate = OPSettingInfo.isGroupedByDate(getApplicationContext());
        if (!isGroupedByDate) {
            isOnGroupingShipmentSwitch = false;
        }
        grouping.setChecked(isGroupedByDate);

        groupingShipmentLabel = (TextView) findViewById(R.id.shipment_groupin_label);
        groupingShipmentLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("shipment_groupin_label"));


        Switch enableMilkrun = (Switch) findViewById(R.id.enable_milkrun_switch);
        enableMilkrun.setOnCheckedChangeListener(this);

        boolean enableMilkrunOnRouteVisualEnabled = OPSettingInfo.isMilkrunOnRouteVisualEnabled(getApplicationContext());
        if (!enableMilkrunOnRouteVisualEnabled) {
            isOnEnableMilkrunSwitch = false;
        }
        enableMilkrun.setChecked(enableMilkrunOnRouteVisualEnabled);

        enableMilkrunLabel = (TextView) findViewById(R.id.enable_milkrun_label);
        enableMilkrunLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("enable_milkrun_label"));

        Switch currentRoute = (Switch) findViewById(R.id.current_route_switch);
        currentRoute.setOnCheckedChangeListener(this);

        boolean isRouteFromCurrentLocationEnabled = OPSettingInfo.isRouteFromCurrentLocationEnabled(getApplicationContext());

        if (!isRouteFromCurrentLocationEnabled) {
            isOnEnableRouteFromCurrLocSwitch = false;
        }
        currentRoute.setChecked(isRouteFromCurrentLocationEnabled);

        currentRouteTitleLabel = (TextView) findViewById(R.id.route_title_label);
        currentRouteLabel = (TextView) findViewById(R.id.current_route_label);
        currentRouteLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("display_current_route_label"));
        currentRouteTitleLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("display_current_route_title"));

        separator = (LinearLayout) findViewById(R.id.tab_text_separator_view);
        tabTextLayout = (LinearLayout) findViewById(R.id.tab_text_layout);

        Switch icons = (Switch) findViewById(R.id.tab_icons_switch);
        icons.setOnCheckedChangeListener(this);


        // The tab-text row and its separator are shown only while tab icons are enabled;
        // onCheckedChanged applies the same rule when the icons switch changes.
        boolean isShowTabIcons = OPSettingInfo.isShowTabIcons(getApplicationContext());
        if (!isShowTabIcons) {
            isOnCreateIconTabSwitch = false;

            separator.setVisibility(View.GONE);
            tabTextLayout.setVisibility(View.GONE);
        } else {
            separator.setVisibility(View.VISIBLE);
            tabTextLayout.setVisibility(View.VISIBLE);
        }

        icons.setChecked(isShowTabIcons);

        tabIconLabel = (TextView) findViewById(R.id.tab_icons_label);
        tabIconLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("show_tab_icon_label"));

        Switch tabTextSwitch = (Switch) findViewById(R.id.tab_text_switch);
        tabTextSwitch.setOnCheckedChangeListener(this);

        boolean isShowTabText = OPSettingInfo.isShowTabText(getApplicationContext());
        if (!isShowTabText) {
            isOnCreateTextTabSwitch = false;
        }
        tabTextSwitch.setChecked(isShowTabText);

        vpoGroupLabel = (TextView) findViewById(R.id.vpo_label);
        vpoGroupLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("vpo_group_setting_label"));

        Switch vpo = (Switch) findViewById(R.id.vpo_switch);
        vpo.setOnCheckedChangeListener(this);

        boolean isVpoGroupEnabled = OPSettingInfo.isVpoGroupingEnabled(getApplicationContext());
        if (!isVpoGroupEnabled) {
            isOnVpoGroupingShipment = false;
        }
        vpo.setChecked(isVpoGroupEnabled);

        tabTextLabel = (TextView) findViewById(R.id.tab_text_label);
        tabTextLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("show_tab_text_label"));

        // The loading label and overlay start hidden until a network helper shows them.
        loadingLabel = (TextView) findViewById(R.id.loading_label);
        loadingLabel.setVisibility(View.GONE);

        progressLayout = (RelativeLayout) findViewById(R.id.progress_layout);
        progressLayout.setVisibility(View.GONE);

        // The debugging section starts hidden; onResume decides its visibility from the logging
        // flag and whether the database still holds logs.
        debuggingLayout = (LinearLayout) findViewById(R.id.debugging_layout);
        debuggingLayout.setVisibility(View.GONE);

        loggingLayout = (LinearLayout) findViewById(R.id.logging_layout);
        loggingTitle = (TextView) findViewById(R.id.logging_title_label);
        cleanLogLayout = (LinearLayout) findViewById(R.id.clean_log_layout);
        stopLogLayout = (LinearLayout) findViewById(R.id.stop_logging_layout);

        cleanLogLayout.setOnClickListener(clickListener);
        stopLogLayout.setOnClickListener(clickListener);
        loggingLayout.setOnClickListener(clickListener);

        SeekBar seekbar = (SeekBar) findViewById(R.id.quality_seekbar);
        imageQualityTitleLabel = (TextView) findViewById(R.id.image_compression_title_label);
        imageQualityLabel = (TextView) findViewById(R.id.image_quality_label);
        imageQualityValLabel = (TextView) findViewById(R.id.image_quality_val_label);

        // The seek bar stores an offset from 75: a stored 0 (unset) shows 75% at progress 0, and a
        // stored 90 sets progress 15. The listener is attached afterwards, so these setProgress
        // calls do not write anything back.
        int storeimageQuality = OPSettingInfo.getImageQuality(getApplicationContext());
        if (storeimageQuality == 0) {
            imageQuality = 75;
            seekbar.setProgress(0);
        } else {
            imageQuality = storeimageQuality;
            seekbar.setProgress(storeimageQuality - 75);
        }

        imageQualityValLabel.setText(String.valueOf(imageQuality) + "%");
        imageQualityTitleLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("image_quality_title"));
        imageQualityLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("selected_image_quality_label"));

        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 10 shows 85%. The value is stored only in onStopTrackingTouch, so
                // progress changes that are not finger drags update the label without saving.
                imageQuality = (progress + 75);
                imageQualityValLabel.setText(String.valueOf(imageQuality) + "%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                OPSettingInfo.setImageQuality(getApplicationContext(), imageQuality);
            }
        });

        RelativeLayout versionLayout = (RelativeLayout) findViewById(R.id.about_x_layout);
        versionLayout.setOnClickListener(clickListener);

        Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up);
        exitBtn.startAnimation(animation);

        RelativeLayout updateLayout = (RelativeLayout) findViewById(R.id.update_layout);
        checkForUpdateLabel = (TextView) findViewById(R.id.update_label);
        checkForUpdateLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("check_update"));
        // Only asks the backend when Utils.isOnline reports a connection; otherwise an error
        // dialog appears whose only button closes it.
        updateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utils.isOnline(getApplicationContext())) {
                    checkForUpdate();
                } else {
                    SweetAlertDialog alertDialog = new SweetAlertDialog(SettingActivity.this, SweetAlertDialog.ERROR_TYPE)
                            .setTitleText(OPLanguageHandler.getInstance(SettingActivity.this).getStringValue("offline_text"))
                            .setContentText("Oops, " + OPLanguageHandler.getInstance(SettingActivity.this).getStringValue("no_internet_connection_label").toLowerCase())
                            .setConfirmText(OPLanguageHandler.getInstance(SettingActivity.this).getStringValue("ok_button"))
                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    sweetAlertDialog.dismissWithAnimation();
                                }
                            });
                    alertDialog.show();
                }
            }
        });

        setupIconColor();

    }

    /**
     * Tints every settings icon with colorPrimary through Utils.changeDrawableColor.
     * reloadLabelIcon was already tinted in onCreate and is tinted again here.
     */
    private void setupIconColor() {
        reloadLabelIcon.setImageDrawable(Utils.changeDrawableColor(getApplicationContext(), R.drawable.ic_label, R.color.colorPrimary));
        ImageView countryIcon = (ImageView) findViewById(R.id.country_icon);
        ImageView langIcon = (ImageView) findViewById(R.id.language_icon);
        ImageView reloadIcon = (ImageView) findViewById(R.id.refresh_lang_icon);
        ImageView pingIcon = (ImageView) findViewById(R.id.no_ping_icon);
        ImageView queueIcon = (ImageView) findViewById(R.id.queue_icon);
        ImageView oldShipmentIcon = (ImageView) findViewById(R.id.old_shipment_icon);
        ImageView oldDeliveredIcon = (ImageView) findViewById(R.id.delivered_icon);
        ImageView undeliveredIcon = (ImageView) findViewById(R.id.undelivered_icon);
        ImageView vpoIcon = (ImageView) findViewById(R.id.vpo_icon);
        ImageView shipmentListIcon = (ImageView) findViewById(R.id.shipment_list_icon);
        ImageView shipmentNumIcon = (ImageView) findViewById(R.id.shipment_num_icon);
        ImageView tabIcon = (ImageView) findViewById(R.id.tab_icons_icon);
        ImageView tabTextIcon = (ImageView) findViewById(R.id.tab_text_icon);
        ImageView shipmentGroupingIcon = (ImageView) findViewById(R.id.shipment_groupin_icon);
        ImageView milkrunIcon = (ImageView) findViewById(R.id.enable_milkrun_icon);
        ImageView currentRouteIcon = (ImageView) findViewById(R.id.current_route_icon);
        ImageView autoRefresh = (ImageView) findViewById(R.id.auto_refresh_icon);
        ImageView apiIcon = (ImageView) findViewById(R.id.api_icon);
        ImageView ratingIcon = (ImageView) findViewById(R.id.rating_icon);
        ImageView aboutIcon = (ImageView) findViewById(R.id.about_icon);
        ImageView updateIcon = (ImageView) findViewById(R.id.update_icon);

        countryIcon.setImageDrawable(Utils.changeDrawableColor(getApplicationContext(), R.drawable.ic_country, R.color.colorPrimary));
        langIcon.setImageDrawable(Utils.changeDrawableColor(getApplicationContext(), R.drawable.ic_language, R.color.colorPrimary));
        reloadIcon.setImageDrawable(Utils.changeDrawableColor(getApplicationContext(), R.drawable.ic_lang_refresh, R.color.colorPrimary));
        pingIcon.setImageDrawable(Utils.changeDrawableColor(getApplicationContext(), R.drawable.ic_no_ping, R.color.colorPrimary));
        queueIcon.setImageDrawable(Utils.changeDrawableColor(getApplicationContext(), R.drawable.ic_queue, R.color.colorPrimary));
        oldShipmentIcon.setImageDrawable(Utils.changeDrawableColor(getApplicationContext(), R.drawable.ic_old_shipment, R.color.colorPrimary));
        oldDeliveredIcon.setImageDrawable(Utils.changeDrawableColor(getApplicationContext(), R.drawable.ic_delivered, R.color.colorPrimary));
        undeliveredIcon.setImageDrawable(Utils.changeDrawableColor(getApplicationContext(), R.drawable.ic_undelivered, R.color.colorPrimary));
        vpoIcon.setImageDrawable(Utils.changeDrawableColor(getApplicationContext(), R.drawable.ic_vpo_group, R.color.colorPrimary));
        shipmentListIcon.setImageDrawable(Utils.changeDrawableColor(getApplicationContext(), R.drawable.ic_shipment_list, R.color.colorPrimary));
        shipmentNumIcon.setImageDrawable(Utils.changeDrawableColor(getApplicationContext(), R.drawable.ic_page_num, R.color.colorPrimary));
        tabIcon.setImageDrawable(Utils.changeDrawableColor(getApplicationContext(), R.drawable.ic_tab_icon, R.color.colorPrimary));
        tabTextIcon.setImageDrawable(Utils.changeDrawableColor(getApplicationContext(), R.drawable.ic_text, R.color.colorPrimary));
        shipmentGroupingIcon.setImageDrawable(Utils.changeDrawableColor(getApplicationContext(), R.drawable.ic_route, R.color.colorPrimary));
        milkrunIcon.setImageDrawable(Utils.changeDrawableColor(getApplicationContext(), R.drawable.ic_milkrun_group, R.color.colorPrimary));
        currentRouteIcon.setImageDrawable(Utils.changeDrawableColor(getApplicationContext(), R.drawable.ic_current_location, R.color.colorPrimary));
        autoRefresh.setImageDrawable(Utils.changeDrawableColor(getApplicationContext(), R.drawable.ic_auto_refresh, R.color.colorPrimary));
        apiIcon.setImageDrawable(Utils.changeDrawableColor(getApplicationContext(), R.drawable.ic_api, R.color.colorPrimary));
        ratingIcon.setImageDrawable(Utils.changeDrawableColor(getApplicationContext(), R.drawable.ic_rating, R.color.colorPrimary));
        aboutIcon.setImageDrawable(Utils.changeDrawableColor(getApplicationContext(), R.drawable.ic_about, R.color.colorPrimary));
        updateIcon.setImageDrawable(Utils.changeDrawableColor(getApplicationContext(), R.drawable.ic_update, R.color.colorPrimary));

    }

    /**
     * Compares build numbers as integers, not version names: current build "120" against store
     * build "125" opens the update prompt, while an equal or higher current build shows the
     * up-to-date dialog. Version and build pairs are filled into the translated
     * update_app_maessage text, which takes two %s values.
     */
    private void checkPlayStoreAppVersion(String playStoreVersion, String playStoreBuild) {
        String currAppVersion = SystemUtils.getVersion(this);
        String currAppBuild = SystemUtils.getBuildNumber(this);
        Log.d(TAG, "checkPlayStoreAppVersion: Current PlayStore app version: " + playStoreVersion);

        String question = OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("update_app_maessage");
        String message = String.format(question, currAppVersion + " (" + currAppBuild + ")", playStoreVersion + " (" + playStoreBuild + ")");
        Log.d(TAG, "checkPlayStoreAppVersion: question: " + question);
        Log.d(TAG, "checkPlayStoreAppVersion: message: " + message);
        if (Integer.parseInt(currAppBuild) < Integer.parseInt(playStoreBuild)) {
            final SweetAlertDialog errorDialog = new SweetAlertDialog(SettingActivity.this, SweetAlertDialog.WARNING_TYPE)
                    .setTitleText(OPLanguageHandler.getInstance(SettingActivity.this).getStringValue("update_app"))
                    .setContentText(message)
                    .setConfirmText(OPLanguageHandler.getInstance(SettingActivity.this).getStringValue("update_button").toUpperCase())
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            // Same market-then-web fallback as the rate row; the dialog closes
                            // whether or not a store screen opened.
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("market://details?id=com.zalritra.delivery"));
                            if (!rateViaPlayStore(intent)) {
                                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.zalritra.delivery"));
                                if (!rateViaPlayStore(intent)) {
                                    Toast.makeText(SettingActivity.this, "Could not open Android market, please install the market app.", Toast.LENGTH_SHORT).show();
                                }
                            }
                            sweetAlertDialog.dismissWithAnimation();
                        }
                    })
                    .setCancelText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("button_cancel").toUpperCase());
            errorDialog.show();
        } else {
            // The up_to_date_msg text is lower-cased before formatting and takes one value, the
            // current version followed by its build in parentheses.
            final SweetAlertDialog errorDialog = new SweetAlertDialog(SettingActivity.this, SweetAlertDialog.SUCCESS_TYPE)
                    .setTitleText(OPLanguageHandler.getInstance(SettingActivity.this).getStringValue("up_to_date"))
                    .setContentText("Yey, " + String.format(OPLanguageHandler.getInstance(SettingActivity.this).getStringValue("up_to_date_msg").toLowerCase(), currAppVersion + " (" + currAppBuild + ")"))
                    .setConfirmText(OPLanguageHandler.getInstance(SettingActivity.this).getStringValue("ok_button"))
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.dismissWithAnimation();
                        }
                    });
            errorDialog.show();
        }
    }

    // class to check if there are new app in play store
    class PlayStoreVersionChecker extends AsyncTask<String, String, String> {

        /**
         * Progress dialog created in onPreExecute and dismissed in onPostExecute; both run on the
         * UI thread, so no synchronisation is needed.
         */
        SweetAlertDialog pDialog;

        @Override
        protected void onPreExecute() {
            // The progress dialog cannot be cancelled by the user and is dismissed in
            // onPostExecute whatever the result.
            pDialog = new SweetAlertDialog(SettingActivity.this, SweetAlertDialog.PROGRESS_TYPE);
            pDialog.getProgressHelper().setBarColor(ContextCompat.getColor(SettingActivity.this, R.color.colorPrimary));
            pDialog.setTitleText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("button_loading"));
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // Requests the English store page with a 30000 ms timeout, a fixed desktop user
                // agent and a referrer header.
                Document doc = Jsoup.connect("https://play.google.com/store/apps/details?id=com.zalritra.delivery" + "&hl=en")
                        .timeout(30000)
                        .userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
                        .referrer("http://www.google.com")
                        .get();
                // first() takes the first div whose itemprop is softwareVersion, and ownText
                // returns only that element's own text without the text of its children.
                String version = doc.select("div[itemprop=softwareVersion]").first().ownText();
                return version;
            } catch (IOException e) {
                e.printStackTrace();

            }
            return "";
        }

        @Override
        protected void onPostExecute(String onlineVersion) {
            if (pDialog != null) {
                pDialog.dismissWithAnimation();
            }
            if (onlineVersion != null && !onlineVersion.equals("")) {
                checkPlayStoreAppVersion(onlineVersion, onlineVersion);
            }
        }
    }

    /**
     * show dialog to set the age in days of old data to hide
     *
     * @param pastData shipment or delivered
     */
    private void showDialogFor(String pastData) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String title = "";
        String message = "";
        String pastValue = "";
        // Prefills the field with the stored age or the same defaults as onCreate, 31 for
        // shipments and 1 for delivered ones.
        if (pastData.equals("shipment")) {
            title = OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("dialog_hide_old_shipment_title");
            message = OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("dialog_hide_old_shipment_message");
            pastValue = OPSettingInfo.getShipmentAge(getApplicationContext());
            if (pastValue.equals("")) {
                pastValue = "31";
            }
        } else if (pastData.equals("delivered")) {
            title = OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("dialog_hide_old_delivered_title");
            message = OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("dialog_hide_old_delivered_message");
            pastValue = OPSettingInfo.getDeliveredShipmentAge(getApplicationContext());
            if (pastValue.equals("")) {
                pastValue = "1";
            }
        }

        builder.setTitle(title);
        builder.setMessage(message);
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);

        // The four numbers are the left, top, right and bottom spacing around the input field
        // inside the dialog.
        builder.setView(input, 60, 8, 60, 8);
        input.setText(pastValue);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A shipment age is accepted only with 1 to 3 characters, a value from 1 to 365,
                // and not below the delivered age. With delivered age 7: "30" is stored, "5" gives
                // the greater-than toast, "0" and "400" give the invalid toast. The dialog closes
                // on OK either way, so a rejected value must be entered again.
                if (pastData.equals("shipment")) {
                    String deliveredValue = OPSettingInfo.getDeliveredShipmentAge(getApplicationContext());
                    if (deliveredValue.equals("")) {
                        deliveredValue = "1";
                    }

                    if (input.getText().toString().equals("")) {
                        Toast.makeText(getApplicationContext(), OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("toast_invalid_num_day"), Toast.LENGTH_LONG).show();
                    } else if (input.getText().toString().length() > 3) {
                        Toast.makeText(getApplicationContext(), OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("toast_invalid_num_day"), Toast.LENGTH_LONG).show();
                    } else if (Integer.parseInt(input.getText().toString()) >= 1 && Integer.parseInt(input.getText().toString()) <= 365) {
                        if (Integer.parseInt(input.getText().toString()) < Integer.parseInt(deliveredValue)) {
                            Toast.makeText(getApplicationContext(), OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("toast_shipment_days_greater_than"), Toast.LENGTH_LONG).show();
                        } else {
                            int val = Integer.parseInt(input.getText().toString());
                            OPSettingInfo.setShipmentAge(getApplicationContext(), String.valueOf(val));
                            String textDays = input.getText().toString().equals("1") ? OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("text_day") : OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("text_days");
                            oldShipmentPastValue.setText(input.getText().toString() + textDays);
                            // A stored change broadcasts the undelivered action and marks the main
                            // tab screen for rebuilding when the user goes back.
                            Intent intent = new Intent("com.zalritra.delivery.UNDELIVERED_INTENT_FILTER");
                            sendBroadcast(intent);
                            recreateMainTabActivity = true;
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("toast_invalid_num_day"), Toast.LENGTH_LONG).show();
                    }
                } else if (pastData.equals("delivered")) {
                    // Mirror rule for the delivered age: 1 to 3 characters, a value from 1 to 365,
                    // and not above the shipment age, which defaults to 31 when unset. With
                    // shipment age 31, "7" is stored and "40" gives the less-than toast.
                    String shipmentValue = OPSettingInfo.getShipmentAge(getApplicationContext());
                    if (shipmentValue.equals("")) {
                        shipmentValue = "31";
                    }

                    if (input.getText().toString().equals("")) {
                        Toast.makeText(getApplicationContext(), OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("toast_invalid_num_day"), Toast.LENGTH_LONG).show();
                    } else if (input.getText().toString().length() > 3) {
                        Toast.makeText(getApplicationContext(), OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("toast_invalid_num_day"), Toast.LENGTH_LONG).show();
                    } else if (Integer.parseInt(input.getText().toString()) >= 1 && Integer.parseInt(input.getText().toString()) <= 365) {
                        if (Integer.parseInt(input.getText().toString()) > Integer.parseInt(shipmentValue)) {
                            Toast.makeText(getApplicationContext(), OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("toast_delivered_days_less_than"), Toast.LENGTH_LONG).show();
                        } else {
                            int val = Integer.parseInt(input.getText().toString());
                            OPSettingInfo.setDeliveredShipmentAge(getApplicationContext(), String.valueOf(val));
                            String textDays = input.getText().toString().equals("1") ? OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("text_day") : OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("text_days");
                            oldDeliveredPastValue.setText(input.getText().toString() + textDays);
                            Intent intent = new Intent("com.zalritra.delivery.UNDELIVERED_INTENT_FILTER");
                            sendBroadcast(intent);
                            recreateMainTabActivity = true;
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("toast_invalid_num_day"), Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
        // Cancel closes the dialog and changes nothing.
        builder.setNegativeButton(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("button_cancel"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.show();
    }

    /**
     * With no picture path, the view shows initials instead: the first letter of the first two
     * words, or up to the first two characters of a one-word name.
     */
    private void setupDriverProfilePicture(String profilePicturePath) {
        Log.d(TAG, "IKT-profile-path: " + profilePicturePath);
        if (profilePicturePath == null || profilePicturePath.equals("")) {
            driverProfileImageView.setVisibility(View.GONE);

            String name = OPUserInfo.getUserName(getApplicationContext());
            // Splitting on runs of spaces after trimming: "Ab  Cd Ef" gives "AC", "Bo" gives "Bo",
            // "X" gives "X". An empty or blank name splits into one empty string, so the initials
            // are empty.
            String[] nameArrays = name.trim().split(" +");
            String initials = "";
            if (nameArrays.length > 1) {
                initials += nameArrays[0].substring(0, 1);
                initials += nameArrays[1].substring(0, 1);
            } else {
                initials += nameArrays[0].substring(0, Math.min(2, nameArrays[0].length()));
            }

            driverProfileLabel.setText(initials);
            driverProfileLabel.setVisibility(View.VISIBLE);

            Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.hyperspace_jump);
            driverProfileLabel.startAnimation(animation);
        } else {
            driverProfileLabel.setVisibility(View.GONE);
            driverProfileImageView.setVisibility(View.VISIBLE);

            final File f = new File(profilePicturePath);
            // Picasso loads the file scaled to fit the view, applies OPRoundedTransformation,
            // center-crops the result and puts it into driverProfileImageView.
            Picasso.with(getApplicationContext())
                    .load(f)
                    .fit()
                    .transform(new OPRoundedTransformation(200, 4))
                    .centerCrop()
                    .into(driverProfileImageView);

            Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.hyperspace_jump);
            driverProfileImageView.startAnimation(animation);
        }
    }

    /**
     * Fills the spinner with three translated options in the fixed order Server, On, Off and
     * selects the one matching the stored mode. The stored mode must be exactly "Server", "On" or
     * "Off"; any other value is shown as Server.
     */
    private void setupAutoRefreshSpinner() {
        List<String> spinnerList = new ArrayList<>();
        spinnerList.add(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("spinner_auto_refresh_server"));
        spinnerList.add(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("spinner_auto_refresh_on"));
        spinnerList.add(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("spinner_auto_refresh_off"));

        String[] spinnerArrays = new String[spinnerList.size()];
        spinnerList.toArray(spinnerArrays);


        MyAdapter adapter = new MyAdapter(SettingActivity.this, R.layout.language_option_list, spinnerArrays);
        autoRefreshSpinner.setAdapter(adapter);

        boolean isAutoRefresh = OPSettingInfo.isAutoRefreshStored(getApplicationContext());

        if (isAutoRefresh) {
            String autoRefresh = OPSettingInfo.getAutoRefresh(getApplicationContext());
            Log.d(TAG, "IKT-autoRefresh: " + autoRefresh);

            switch (autoRefresh) {
                case "Server":
                    autoRefreshSpinner.setSelection(0);

                    // Server mode shows the stored refresh interval in whole minutes, defaulting
                    // to 300 s. Integer division means 300 shows "5" with text_minutes, 90 shows
                    // "1" with text_minute, and 30 shows "0" with text_minutes.
                    String refreshSeconds = OPSettingInfo.getRefreshSeconds(getApplicationContext());
                    if (refreshSeconds == null || refreshSeconds.equals("")) {
                        refreshSeconds = String.valueOf(5 * 60);
                    }
                    int value = Integer.parseInt(refreshSeconds) / 60;
                    String minute = String.valueOf(value).equals("1") ? OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("text_minute") : OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("text_minutes");
                    autoRefreshValLabel.setText(value + " " + minute);
                    autoRefreshValLabel.setVisibility(View.VISIBLE);

                    break;
                case "On":
                    autoRefreshSpinner.setSelection(1);

                    // On mode shows the stored minute value as it is, with text_minute only for
                    // exactly "1".
                    String autoRefreshValue = OPSettingInfo.getAutoRefreshOnValue(getApplicationContext());

                    String minuteOn;
                    if (autoRefreshValue.equals("1")) {
                        minuteOn = OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("text_minute");
                    } else {
                        minuteOn = OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("text_minutes");
                    }

                    autoRefreshFreqLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("label_auto_refresh"));
                    autoRefreshValLabel.setText(autoRefreshValue + " " + minuteOn);
                    autoRefreshValLabel.setVisibility(View.VISIBLE);
                    break;
                case "Off":
                    autoRefreshSpinner.setSelection(2);
                    autoRefreshValLabel.setVisibility(View.GONE);
                    break;
                default:
                    autoRefreshSpinner.setSelection(0);
                    String refreshSecondsDef = OPSettingInfo.getRefreshSeconds(getApplicationContext());
                    if (refreshSecondsDef == null || refreshSecondsDef.equals("")) {
                        refreshSecondsDef = String.valueOf(5 * 60);
                    }
                    int valueDef = Integer.parseInt(refreshSecondsDef) / 60;
                    String minuteDef = String.valueOf(valueDef).equals("1") ? OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("text_minute") : OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("text_minutes");
                    autoRefreshValLabel.setText(valueDef + " " + minuteDef);
                    autoRefreshValLabel.setVisibility(View.VISIBLE);
                    break;
            }
        } else {
            // With no stored mode the spinner shows Server and the same interval text as the
            // Server case, including the 300 s default.
            autoRefreshSpinner.setSelection(0);
            String refreshSeconds = OPSettingInfo.getRefreshSeconds(getApplicationContext());
            if (refreshSeconds == null || refreshSeconds.equals("")) {
                refreshSeconds = String.valueOf(5 * 60);
            }

            int value = Integer.parseInt(refreshSeconds) / 60;
            String minutes = String.valueOf(value).equals("1") ? OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("text_minute") : OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("text_minutes");
            autoRefreshValLabel.setText(value + " " + minutes);
            autoRefreshValLabel.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Reached only after the storage permission is granted. It turns logging on, shows the stop
     * row in place of the clean row, starts writing logcat through OPLogCatHandler and sets a red
     * status bar on Lollipop or newer.
     */
    private void startLogging() {
        OPSettingInfo.setLoggingEnabled(getApplicationContext(), true);
        Toast.makeText(SettingActivity.this, "Debugging is now enabled. Please disabled as soon as possible", Toast.LENGTH_LONG).show();
        debuggingLayout.setVisibility(View.VISIBLE);
        loggingLayout.setVisibility(View.VISIBLE);
        loggingTitle.setVisibility(View.VISIBLE);
        loggingLayout.setOnClickListener(clickListener);
        cleanLogLayout.setVisibility(View.GONE);
        stopLogLayout.setVisibility(View.VISIBLE);
        OPLogCatHandler.getInstance(getApplicationContext()).writeLogCat();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(getApplicationContext(), R.color.button_red_dark));
        }
    }

    /**
     * Counterpart of startLogging, called from the stop row: logcat writing stops, the clean row
     * appears so the collected logs can be removed, and the status bar returns to
     * colorPrimaryDark.
     */
    private void stopLogging() {
        OPSettingInfo.setLoggingEnabled(getApplicationContext(), false);
        Toast.makeText(SettingActivity.this, "Debugging is disabled. Thank you!", Toast.LENGTH_LONG).show();
        debuggingLayout.setVisibility(View.VISIBLE);
        loggingLayout.setVisibility(View.VISIBLE);
        loggingTitle.setVisibility(View.VISIBLE);
        cleanLogLayout.setVisibility(View.VISIBLE);
        stopLogLayout.setVisibility(View.GONE);
        OPLogCatHandler.getInstance(getApplicationContext()).stopLogCat();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimaryDark));
        }
    }

    /**
     * The debugging section is rebuilt on every resume. Logging on shows the stop row and a red
     * status bar; logging off shows the clean row only while the database still holds logs,
     * otherwise hides the whole section, and restores the normal status bar colour.
     */
    @Override
    protected void onResume() {
        if (OPSettingInfo.isLoggingEnabled(getApplicationContext())) {
            loggingLayout.setVisibility(View.VISIBLE);
            loggingTitle.setVisibility(View.VISIBLE);
            cleanLogLayout.setVisibility(View.GONE);
            stopLogLayout.setVisibility(View.VISIBLE);
            debuggingLayout.setVisibility(View.VISIBLE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(ContextCompat.getColor(getApplicationContext(), R.color.button_red_dark));
            }
        } else {
            if (OPDatabaseHandler.getInstance(getApplicationContext()).isLogAvailable()) {
                loggingLayout.setVisibility(View.VISIBLE);
                loggingTitle.setVisibility(View.VISIBLE);
                cleanLogLayout.setVisibility(View.VISIBLE);
                debuggingLayout.setVisibility(View.VISIBLE);
            } else {
                loggingLayout.setVisibility(View.GONE);
                loggingTitle.setVisibility(View.GONE);
                cleanLogLayout.setVisibility(View.GONE);
                debuggingLayout.setVisibility(View.GONE);
            }
            stopLogLayout.setVisibility(View.GONE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimaryDark));
            }
        }
        // Records this screen view in Firebase Analytics under the name "App Settings" and this
        // class's simple name.
        Utils.recordScreenViewForFirebaseAnalytics(this, "App Settings", this.getClass().getSimpleName());
        super.onResume();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only the storage request is handled here; any other request code is passed to the
        // superclass.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted, start logging
                    Log.d(TAG, "IKT-access storage: granted by user");
                    startLogging();
                } else {
                    // permission denied
                    Log.d(TAG, "IKT-access storage: not granted by user");
                    Toast.makeText(SettingActivity.this, OPLanguageHandler.getInstance(SettingActivity.this).getStringValue("storage_access_not_granted_toast"), Toast.LENGTH_LONG).show();
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        // Only RESULT_OK results are handled, so a cancelled picker changes nothing.
        if (resultCode == RESULT_OK) {
            if (requestCode == SELECT_LANGUAGE_REQUEST_CODE) {
                String langString = result.getStringExtra("opt_intent_result");
                System.out.println("IKT-langRequest-result: " + langString);
                if (langString != null && !langString.equals("")) {
                    // The language result is "code|name". Pattern.quote is needed because split
                    // takes a regex and a bare "|" would split between every character. "xx|Name"
                    // stores code xx and name Name, "|Name" stores code "en", and text without "|"
                    // gives the broken toast.
                    String[] langData = langString.split(Pattern.quote("|"));

                    if (langData.length > 1) {
                        languageLabel.setText(langData[1]);

                        if (langData[0].equals("") || langData[0] == null) {
                            langData[0] = "en";
                        }
                        OPSettingInfo.setLanguage(getApplicationContext(), langData[0]);
                        OPSettingInfo.setLanguageName(SettingActivity.this, langData[1]);

                        // Loading labels for the new code relabels the screen once
                        // UpdateLanguageLabelBackground has stored them.
                        getLabelList(OPSettingInfo.getLanguage(getApplicationContext()));

                    } else {
                        Toast.makeText(SettingActivity.this, "Oops, something was broken...", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(SettingActivity.this, "Oops, something went wrong...", Toast.LENGTH_SHORT).show();
                }

            } else if (requestCode == SELECT_COUNTRY_REQUEST_CODE) {
                String langString = result.getStringExtra("opt_intent_result");
                System.out.println("IKT-select-country-result: " + langString);
                if (langString != null && !langString.equals("")) {
                    // The country result is stored as it is and the country-stored flag is set;
                    // countryLabel shows the new value at once.
                    OPSettingInfo.setCountry(SettingActivity.this, langString);
                    OPSettingInfo.setCountryStored(SettingActivity.this, true);

                    countryLabel.setText(langString);

                } else {
                    Toast.makeText(SettingActivity.this, "Oops, something was broken...", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back does nothing while backBtn is disabled, which is the case during every network call
        // in this class.
        if (backBtn.isEnabled()) {
            proceedBackPressed();
        }
    }

    private void proceedBackPressed() {
        // exitBtn is disabled during label and language reloads, so this check blocks leaving
        // then. exitLogin disables only backBtn, which onBackPressed checks before calling this.
        if (exitBtn.isEnabled()) {
            if (recreateMainTabActivity) {
                startActivity(new Intent(SettingActivity.this, MainTabActivity.class));
            }
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        if (receiver != null) {
            Log.d(TAG, "IKT-Un-registering ChangeProfileImageReceiver");
            unregisterReceiver(receiver);
        }

        if (receiverSwitchPhoneNum != null) {
            Log.d(TAG, "IKT-SettingActivity-Un-registering SwitchPhoneNumberReceiver");
            unregisterReceiver(receiverSwitchPhoneNum);
        }
        super.onDestroy();
    }

    /**
     * Offline mode takes effect only when the country is "India", and then a running TimerService
     * stops itself. Any other combination makes sure TimerService is running, as a foreground
     * service on Android O or newer, where the platform restricts background service starts.
     */
    private void setupPingSetting() {
        boolean offLine = OPSettingInfo.isOffline(getApplicationContext());
        offlineSwitch.setChecked(offLine);
        pingTitleLabel.setVisibility(View.VISIBLE);

        pingSettingLayout.setVisibility(View.VISIBLE);

        if (offLine && "India".equals(OPSettingInfo.getCountry(getApplicationContext()))) {
            if (TimerService.getInstance() != null) {
                TimerService.getInstance().stopSelf();
            }
        } else {
            if (TimerService.getInstance() == null) {
                Intent service = new Intent(this, TimerService.class);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(service);
                } else {
                    startService(service);
                }
            }
        }
    }

    /**
     * Re-reads the visible texts from OPLanguageHandler after new labels are stored, together with
     * the queue badge and the age values, whose unit words are translated. The spinner listener is
     * put back into initialisation mode before setupAutoRefreshSpinner rebuilds the adapter and
     * reselects, and CHANGE_LANG_STORED is broadcast last.
     */
    private void resetLabelText() {
        titleLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("action_settings"));
        exitBtn.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("label_exit"));
        countrySettingLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("label_select_country"));
        autoRefreshFreqLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("label_auto_refresh"));
        modifyPassword.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("label_modify_password"));
        oldShipmentTextView.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("dialog_hide_old_shipment_title"));
        oldDeliveredTextView.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("dialog_hide_old_delivered_title"));
        changeLangLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("label_lang_change"));
        reloadLangLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("reload_lang_label"));
        reloadLangButton.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("reload_lang_button"));
        countryTitleLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("country_title_label"));
        accountTitleLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("account_title_label"));
        shipmentTitleLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("shipment_title_label"));
        autoRefreshTitleLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("auto_refresh_title_label"));
        languageTitleLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("language_title_label"));
        networkDetailTitleLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("setting_network_detail_title"));
        networkDetailLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("setting_network_detail_label"));
        rateAppTitle.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("setting_rate_op_title"));
        rateAppLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("setting_rate_op_label"));
        pingSettingLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("setting_offline_label"));
        queuedEventLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("queued_event_label"));
        imageQualityTitleLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("image_quality_title"));
        imageQualityLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("selected_image_quality_label"));
        shipmentListLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("selected_list_view_label"));
        shipmentListTitleLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("shipment_list_title_label"));
        aboutVersionLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("version_label") + " " + SystemUtils.getVersion(this));
        aboutTitleLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("about_label"));
        pageSizeLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("list_num_page_label"));
        undeliveredLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("show_undelivered_label"));
        tabIconLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("show_tab_icon_label"));
        tabTextLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("show_tab_text_label"));
        groupingShipmentLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("shipment_groupin_label"));
        enableMilkrunLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("enable_milkrun_label"));
        currentRouteLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("display_current_route_label"));
        currentRouteTitleLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("display_current_route_title"));

        vpoGroupLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("vpo_group_setting_label"));
        checkForUpdateLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("check_update"));

        reloadLabelLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("reload_label"));
        reloadLabelButton.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("reload_lang_button").toUpperCase());
        undoSettingLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("enable_undo"));

        int queuePodNum = OPDatabaseHandler.getInstance(getApplicationContext()).getPodQueueNumber();
        int queueNum = OPDatabaseHandler.getInstance(getApplicationContext()).getQueueNumber();
        int totalNum = queuePodNum + queueNum;
        if (totalNum > 0) {
            queueNumLabel.setText(String.valueOf(totalNum));
        } else {
            queueNumLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("no_queue_label"));
        }

        String pastValue = OPSettingInfo.getShipmentAge(getApplicationContext());
        if (pastValue.equals("")) {
            // Falls back to 31 days when no shipment age is stored.
            pastValue = "31";
        }

        String textDays = pastValue.equals("1") ? OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("text_day") : OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("text_days");
        oldShipmentPastValue.setText(pastValue + textDays);

        String deliveredPastValue = OPSettingInfo.getDeliveredShipmentAge(getApplicationContext());
        if (deliveredPastValue.equals("")) {
            deliveredPastValue = "1";
        }

        String deliveredTextDays = deliveredPastValue.equals("1") ? OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("text_day") : OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("text_days");
        oldDeliveredPastValue.setText(deliveredPastValue + deliveredTextDays);

        spinnerListener.setInitialisation(true);
        setupAutoRefreshSpinner();
        sendBroadcast(new Intent("com.zalritra.delivery.CHANGE_LANG_STORED"));
    }

    // interface
    @Override
    public void onChangeLangSettingStored() {
        // Callback from OPChangeLangSpinnerListener once it has stored a language; it reloads
        // labels for whichever language is now stored.
        getLabelList(OPSettingInfo.getLanguage(getApplicationContext()));
    }

    @Override
    public void onRefreshFrequencySettingStored() {
        // Callback from OPRefreshFrequencySpinnerListener once it has stored a refresh setting;
        // receivers of AUTO_REFRESH_STORED read the new value.
        Log.d(TAG, "IKT-onRefreshFrequencySettingStored Interface called");
        sendBroadcast(new Intent("com.zalritra.delivery.AUTO_REFRESH_STORED"));
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Maps a position to a stored country name in the order of countryList in onCreate;
        // position 7 and any other position store "Other". The country-stored flag is set in every
        // case.
        switch (position) {
            case 0:
                OPSettingInfo.setCountry(getApplicationContext(), "China");
                break;
            case 1:
                OPSettingInfo.setCountry(getApplicationContext(), "Indonesia");
                break;
            case 2:
                OPSettingInfo.setCountry(getApplicationContext(), "Pakistan");
                break;
            case 3:
                OPSettingInfo.setCountry(getApplicationContext(), "Philippines");
                break;
            case 4:
                OPSettingInfo.setCountry(getApplicationContext(), "India");
                break;
            case 5:
                OPSettingInfo.setCountry(getApplicationContext(), "US");
                break;
            case 6:
                OPSettingInfo.setCountry(getApplicationContext(), "Hong Kong");
                break;
            case 7:
                OPSettingInfo.setCountry(getApplicationContext(), "Other");
                break;
            default:
                OPSettingInfo.setCountry(getApplicationContext(), "Other");
                break;
        }
        OPSettingInfo.setCountryStored(getApplicationContext(), true);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Starts OPSensorService only when the shared flag says it is required, the user is not a DC
     * user, no service instance exists and offline mode is off.
     */
    private void checkSensorService() {
        boolean isDcUser = OPUserInfo.isDcUser(getApplicationContext());
        boolean offline = OPSettingInfo.isOffline(getApplicationContext());
        boolean isSensorServiceRequired = ShareDataUtils.getSharedBooleanData(getApplicationContext(), "InsightSCSSP", "sensor_service_required");

        if (isSensorServiceRequired) {
            if (!isDcUser) {
                if (OPSensorService.getInstance() == null && !offline) {
                    startService(new Intent(SettingActivity.this, OPSensorService.class));
                }
            }
        }
    }

    /**
     * Sends the logout request and shows a blocking progress overlay. Only status "1", "401" or
     * "403" logs the analytics event, broadcasts the phone-number intent (which also finishes this
     * activity through SwitchPhoneNumberReceiver) and opens the login screen. Any other status
     * only hides the overlay and enables backBtn again.
     */
    private void exitLogin() {
        // The overlay covers the screen and backBtn is disabled until the callback below runs.
        progressLayout.setVisibility(View.VISIBLE);
        reloadLangProgressBar.setVisibility(View.VISIBLE);
        loadingLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("button_loading"));
        loadingLabel.setVisibility(View.VISIBLE);
        backBtn.setEnabled(false);
        MainTask networkTask = new MainTask(SettingActivity.this);
        networkTask.setMainTaskListener(new MainTask.MainTaskListener() {
            @Override
            public void result(String result) {
                Log.d(TAG, "IKT-logout-result: " + result);
                Bundle logoutEvent;

                // A null result hides the progress overlay and enables backBtn again.
                if (getApplicationContext() != null) {
                    if (result != null) {
                        try {
                            JSONObject obj = new JSONObject(result);

                            // optString also turns a numeric status into text, so both 1 and "1"
                            // match the first branch.
                            String status = obj.optString("status");
                            // Statuses "1", "401" and "403" run identical steps: a LOGIN analytics
                            // event with variant LOGOUT, the phone-number broadcast and the login
                            // screen.
                            if ("1".equals(status)) {
                                logoutEvent = new Bundle();
                                logoutEvent.putString(FirebaseAnalytics.Param.ITEM_ID, OPUserInfo.getPhoneNumber(getApplicationContext()));
                                logoutEvent.putString(FirebaseAnalytics.Param.ITEM_NAME, OPUserInfo.getUserName(getApplicationContext()));
                                logoutEvent.putString(FirebaseAnalytics.Param.ITEM_VARIANT, "LOGOUT");
                                FirebaseAnalytics fcAnalytics = MainApplication.getFirebaseAnalyticsInstance();
                                fcAnalytics.logEvent(FirebaseAnalytics.Event.LOGIN, logoutEvent);
                                sendBroadcast(new Intent("com.zalritra.delivery.EDIT_PHONE_NUMBER_INTENT_FILTER"));
                                startLoginActivity();
                            } else if ("401".equals(status)) {
                                logoutEvent = new Bundle();
                                logoutEvent.putString(FirebaseAnalytics.Param.ITEM_ID, OPUserInfo.getPhoneNumber(getApplicationContext()));
                                logoutEvent.putString(FirebaseAnalytics.Param.ITEM_NAME, OPUserInfo.getUserName(getApplicationContext()));
                                logoutEvent.putString(FirebaseAnalytics.Param.ITEM_VARIANT, "LOGOUT");
                                FirebaseAnalytics fcAnalytics = MainApplication.getFirebaseAnalyticsInstance();
                                fcAnalytics.logEvent(FirebaseAnalytics.Event.LOGIN, logoutEvent);
                                sendBroadcast(new Intent("com.zalritra.delivery.EDIT_PHONE_NUMBER_INTENT_FILTER"));
                                startLoginActivity();
                            } else if ("403".equals(status)) {
                                logoutEvent = new Bundle();
                                logoutEvent.putString(FirebaseAnalytics.Param.ITEM_ID, OPUserInfo.getPhoneNumber(getApplicationContext()));
                                logoutEvent.putString(FirebaseAnalytics.Param.ITEM_NAME, OPUserInfo.getUserName(getApplicationContext()));
                                logoutEvent.putString(FirebaseAnalytics.Param.ITEM_VARIANT, "LOGOUT");
                                FirebaseAnalytics fcAnalytics = MainApplication.getFirebaseAnalyticsInstance();
                                fcAnalytics.logEvent(FirebaseAnalytics.Event.LOGIN, logoutEvent);
                                sendBroadcast(new Intent("com.zalritra.delivery.EDIT_PHONE_NUMBER_INTENT_FILTER"));
                                startLoginActivity();
                            }
                            // Runs for every parsed status, including after startLoginActivity has
                            // already finished this activity.
                            backBtn.setEnabled(true);
                            progressLayout.setVisibility(View.GONE);
                        } catch (JSONException e) {
                            // A JSON parse failure re-enables back so the user is not stuck on the
                            // overlay.
                            backBtn.setEnabled(true);
                            progressLayout.setVisibility(View.GONE);
                            e.printStackTrace();
                        }
                    } else {
                        backBtn.setEnabled(true);
                        progressLayout.setVisibility(View.GONE);
                    }
                }
            }
        });
        // The "back" action string tells MainTask which request to send; the result arrives in the
        // listener above.
        networkTask.execute("back");
    }

    /**
     * finish removes this screen, so going back from the login screen does not return here.
     */
    private void startLoginActivity() {
        Intent loginIntent = new Intent(SettingActivity.this, LoginActivity.class);
        startActivity(loginIntent);
        finish();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Routes each switch to its stored setting. The undelivered, grouping, VPO, tab-icon and
        // tab-text cases broadcast the undelivered action and set recreateMainTabActivity except
        // on the call from onCreate's setChecked; milkrun and current-route changes are only
        // stored.
        switch (buttonView.getId()) {
            case R.id.undo_switch:
                OPSettingInfo.setUndoEnabled(getApplicationContext(), isChecked);
                break;
            case R.id.slow_conn_switch:
                OPSettingInfo.setEventQueueOnSlowConnEnabled(getApplicationContext(), isChecked);
                break;
            case R.id.ping_slide_button:
                // Offline is stored true only when the switch is checked and the country is
                // "India". Otherwise it is stored false and TimerService is started if it has no
                // instance, while the switch keeps the state the user chose.
                if (isChecked && "India".equals(OPSettingInfo.getCountry(getApplicationContext()))) {
                    OPSettingInfo.setOffline(getApplicationContext(), true);
                    if (TimerService.getInstance() != null) {
                        TimerService.getInstance().stopSelf();
                    }
                    // AUTO_REFRESH_STORED is broadcast only when going offline.
                    sendBroadcast(new Intent("com.zalritra.delivery.AUTO_REFRESH_STORED"));
                } else {
                    OPSettingInfo.setOffline(getApplicationContext(), false);
                    if (TimerService.getInstance() == null) {
                        Intent service = new Intent(this, TimerService.class);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            startForegroundService(service);
                        } else {
                            startService(service);
                        }
                    }
                }
                break;
            case R.id.undelivered_switch:
                if (isChecked) {
                    Log.d(TAG, "IKT-Undelivered shipment displayed");
                    OPSettingInfo.setShowUndelivered(getApplicationContext(), true);
                } else {
                    Log.d(TAG, "IKT-Undelivered shipment hided");
                    OPSettingInfo.setShowUndelivered(getApplicationContext(), false);
                }
                if (!isOnCreateUndeliveredSwitch) {
                    Intent intent = new Intent("com.zalritra.delivery.UNDELIVERED_INTENT_FILTER");
                    sendBroadcast(intent);
                    recreateMainTabActivity = true;
                }
                isOnCreateUndeliveredSwitch = false;
                break;
            case R.id.shipment_groupin_switch:
                if (isChecked) {
                    Log.d(TAG, "IKT-Grouping shipment on");
                    OPSettingInfo.setShipmentGroupedByDate(getApplicationContext(), true);
                } else {
                    Log.d(TAG, "IKT-Grouping shipment off");
                    OPSettingInfo.setShipmentGroupedByDate(getApplicationContext(), false);
                }
                if (!isOnGroupingShipmentSwitch) {
                    Intent intent = new Intent("com.zalritra.delivery.UNDELIVERED_INTENT_FILTER");
                    sendBroadcast(intent);
                    recreateMainTabActivity = true;
                }
                isOnGroupingShipmentSwitch = false;
                break;
            case R.id.vpo_switch:
                if (isChecked) {
                    Log.d(TAG, "IKT-VPO-Group displayed");
                    OPSettingInfo.setVpoGroupingEnabled(getApplicationContext(), true);
                } else {
                    Log.d(TAG, "IKT-VPO-Group hided");
                    OPSettingInfo.setVpoGroupingEnabled(getApplicationContext(), false);
                }
                if (!isOnVpoGroupingShipment) {
                    Intent intent = new Intent("com.zalritra.delivery.UNDELIVERED_INTENT_FILTER");
                    sendBroadcast(intent);
                    recreateMainTabActivity = true;
                }
                isOnVpoGroupingShipment = false;
                break;
            case R.id.enable_milkrun_switch:
                if (isChecked) {
                    Log.d(TAG, "IKT-enable milkrun on");
                    OPSettingInfo.setEnableMilkrunOnRouteVisual(getApplicationContext(), true);
                } else {
                    Log.d(TAG, "IKT-enable milkrun off");
                    OPSettingInfo.setEnableMilkrunOnRouteVisual(getApplicationContext(), false);
                }
                break;
            case R.id.current_route_switch:
                if (isChecked) {
                    Log.d(TAG, "IKT-enable route from current location on");
                    OPSettingInfo.setRouteFromCurrentLocationEnabled(getApplicationContext(), true);
                } else {
                    Log.d(TAG, "IKT-enable route from current location off");
                    OPSettingInfo.setRouteFromCurrentLocationEnabled(getApplicationContext(), false);
                }
                break;
            // The tab-text row and separator follow the icons switch immediately, in the same way
            // as in onCreate.
            case R.id.tab_icons_switch:
                if (isChecked) {
                    Log.d(TAG, "IKT-TabIcons displayed");
                    OPSettingInfo.setShowTabIcons(getApplicationContext(), true);
                    separator.setVisibility(View.VISIBLE);
                    tabTextLayout.setVisibility(View.VISIBLE);

                } else {
                    Log.d(TAG, "IKT-TabIcons hided");
                    OPSettingInfo.setShowTabIcons(getApplicationContext(), false);
                    separator.setVisibility(View.GONE);
                    tabTextLayout.setVisibility(View.GONE);

                }
                if (!isOnCreateIconTabSwitch) {
                    Intent intent = new Intent("com.zalritra.delivery.UNDELIVERED_INTENT_FILTER");
                    sendBroadcast(intent);
                    recreateMainTabActivity = true;
                }
                isOnCreateIconTabSwitch = false;
                break;
            case R.id.tab_text_switch:
                if (isChecked) {
                    Log.d(TAG, "IKT-TabIcons displayed");
                    OPSettingInfo.setShowTabText(getApplicationContext(), "ON");
                } else {
                    Log.d(TAG, "IKT-TabIcons hided");
                    OPSettingInfo.setShowTabText(getApplicationContext(), "OFF");
                }
                // isOnCreateTextTabSwitch is only cleared in onCreate when text tabs are off. With
                // text tabs on, onCreate's setChecked(true) call is the initial one and sends no
                // broadcast.
                if (!isOnCreateTextTabSwitch) {
                    Intent intent = new Intent("com.zalritra.delivery.UNDELIVERED_INTENT_FILTER");
                    sendBroadcast(intent);
                    recreateMainTabActivity = true;
                }
                isOnCreateTextTabSwitch = false;
                break;
            default:
                break;
        }
    }

    /**
     * Custom Adapter to inflate the spinner option items
     */
    private class MyAdapter extends ArrayAdapter {
        private String[] listData;

        MyAdapter(Context ctx, int txtViewResourceId, String[] objects) {
            super(ctx, txtViewResourceId, objects);
            listData = objects;
        }

        @Override
        public View getDropDownView(int position, View cnvtView, ViewGroup prnt) {
            return getCustomView(position, cnvtView, prnt);
        }

        @Override
        public View getView(int pos, View cnvtView, ViewGroup prnt) {
            return getCustomView(pos, cnvtView, prnt);
        }

        View getCustomView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = getLayoutInflater();
            View mySpinner = inflater.inflate(R.layout.language_option_list, parent,
                    false);
            TextView main_text = (TextView) mySpinner
                    .findViewById(R.id.languageTextView);
            main_text.setText(listData[position]);

            return mySpinner;
        }
    }

    /**
     * Looks for a service class name among at most 100 running services reported by
     * ActivityManager; an empty list returns false. The name must be the full class name as
     * getClassName returns it.
     */
    public boolean isServiceWork(Context mContext, String serviceName) {
        boolean isWork = false;
        ActivityManager myManager = (ActivityManager) mContext
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> runningService = myManager
                .getRunningServices(100);
        if (runningService.size() <= 0) {
            return false;
        }
        for (int i = 0; i < runningService.size(); i++) {
            if (runningService.get(i).service.getClassName().toString().equals(serviceName)) {
                isWork = true;
                break;
            }
        }
        return isWork;
    }

    /**
     * Maps the active network to "Wi-Fi", "Mobile Data" or "Other", and no active network to "Not
     * connected".
     */
    public String getNetworkType() {

        String netType = "Not connected";
        ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        if (networkInfo == null) {
            return "Not connected";
        }
        if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            netType = "Wi-Fi";
        } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            netType = "Mobile Data";
        } else {
            netType = "Other";
        }
        return netType;
    }

    /**
     * Fetches the label list for a language code. The overlay stays up and both buttons stay
     * disabled through parseLabelResult and UpdateLanguageLabelBackground; each failure path, a
     * "timeout" result, null, a non-200 status or bad JSON, undoes them.
     */
    private void getLabelList(final String language) {
        loadingLabel.setText("Fetching labels...");
        loadingLabel.setVisibility(View.VISIBLE);
        reloadLangProgressBar.setVisibility(View.VISIBLE);
        progressLayout.setVisibility(View.VISIBLE);
        exitBtn.setEnabled(false);
        backBtn.setEnabled(false);

        MainTask labelListTask = new MainTask(SettingActivity.this);
        labelListTask.setMainTaskListener(new MainTask.MainTaskListener() {
            @Override
            public void result(String result) {
                Log.d(TAG, "IKT-label-list-result" + result);

                if (result != null) {
                    if (result.equals("timeout")) {
                        Toast.makeText(SettingActivity.this, OPLanguageHandler.getInstance(SettingActivity.this.getApplication()).getStringValue("dialog_connection_problem_message"), Toast.LENGTH_SHORT).show();
                        reloadLangProgressBar.setVisibility(View.GONE);
                        loadingLabel.setVisibility(View.GONE);
                        progressLayout.setVisibility(View.GONE);
                        exitBtn.setEnabled(true);
                        backBtn.setEnabled(true);
                    } else {
                        parseLabelResult(result, language);
                    }
                } else {
                    reloadLangProgressBar.setVisibility(View.GONE);
                    loadingLabel.setVisibility(View.GONE);
                    progressLayout.setVisibility(View.GONE);
                    exitBtn.setEnabled(true);
                    backBtn.setEnabled(true);
                    Toast.makeText(SettingActivity.this, OPLanguageHandler.getInstance(SettingActivity.this.getApplication()).getStringValue("sorry_problem_toast"), Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Arguments are the action name, a fixed "569", the language code, the app version and the
        // package name, in the order MainTask reads them.
        labelListTask.execute("req_label_list", "569", language, SystemUtils.getVersion(getApplicationContext()), getApplicationContext().getPackageName());
    }

    /**
     * Only status "200" stores labels. On any other status, or on malformed JSON, a toast is
     * shown, and the overlay and disabled buttons from getLabelList are cleared here.
     */
    private void parseLabelResult(String result, String language) {
        try {
            JSONObject data = new JSONObject(result);

            String status = data.optString("status");

            // Only after status "200" is the language version stored and the labels array handed
            // to the background task, which clears the overlay when it finishes.
            if ("200".equals(status)) {
                String langVer = data.optString("langVer");
                OPSettingInfo.setCurrentLangVersion(getApplicationContext(), langVer);
                JSONArray languages = data.optJSONArray("labels");
                new UpdateLanguageLabelBackground(languages, language).execute();
            } else {
                Toast.makeText(getApplicationContext(), "Failed to fetch language data", Toast.LENGTH_SHORT).show();
                reloadLangProgressBar.setVisibility(View.GONE);
                loadingLabel.setVisibility(View.GONE);
                progressLayout.setVisibility(View.GONE);
                exitBtn.setEnabled(true);
                backBtn.setEnabled(true);
            }
        } catch (JSONException e) {
            Toast.makeText(getApplicationContext(), "Failed to fetch language data", Toast.LENGTH_SHORT).show();
            reloadLangProgressBar.setVisibility(View.GONE);
            loadingLabel.setVisibility(View.GONE);
            progressLayout.setVisibility(View.GONE);
            exitBtn.setEnabled(true);
            backBtn.setEnabled(true);
            e.printStackTrace();
        }
    }

    /**
     * background task to store language data to database
     */
    private class UpdateLanguageLabelBackground extends AsyncTask<Object, Integer, String> {
        /**
         * Labels array and language code captured when the task is created, before execute starts
         * the background work.
         */
        private JSONArray languages;
        private String langCode;

        UpdateLanguageLabelBackground(JSONArray languages, String language) {
            this.languages = languages;
            langCode = language;
        }

        @Override
        protected void onPreExecute() {
            // Re-shows the overlay with its own text, since the getLanguageList path may have
            // hidden it while the label request was pending.
            loadingLabel.setText("Storing labels...");
            loadingLabel.setVisibility(View.VISIBLE);
            reloadLangProgressBar.setVisibility(View.VISIBLE);
            progressLayout.setVisibility(View.VISIBLE);
            exitBtn.setEnabled(false);
            backBtn.setEnabled(false);
        }

        @Override
        protected String doInBackground(Object... params) {
            // storeLabels runs on the AsyncTask worker thread, with this activity passed as its
            // context.
            OPDatabaseHandler.getInstance(getApplicationContext()).storeLabels(SettingActivity.this, langCode, languages);
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            loadingLabel.setVisibility(View.GONE);
            reloadLangProgressBar.setVisibility(View.GONE);
            progressLayout.setVisibility(View.GONE);
            exitBtn.setEnabled(true);
            backBtn.setEnabled(true);
            // The language handler is reset before resetLabelText so the texts are read through
            // the handler after the new labels were stored.
            OPLanguageHandler.getInstance(getApplicationContext()).resetHandler();
            resetLabelText();
        }
    }

    /**
     * Fetches the available languages. On a 200 status it stores the codes and chains into
     * getLabelList for the stored language.
     */
    private void getLanguageList() {
        reloadLangProgressBar.setVisibility(View.VISIBLE);
        loadingLabel.setVisibility(View.VISIBLE);
        progressLayout.setVisibility(View.VISIBLE);
        exitBtn.setEnabled(false);
        backBtn.setEnabled(false);

        MainTask langListTask = new MainTask(SettingActivity.this);
        langListTask.setMainTaskListener(new MainTask.MainTaskListener() {
            @Override
            public void result(String result) {
                Log.d(TAG, "IKT-lang-list-result" + result);

                if (result != null) {
                    if (result.equals("timeout")) {
                        Toast.makeText(getApplicationContext(), OPLanguageHandler.getInstance(SettingActivity.this.getApplication()).getStringValue("dialog_connection_problem_message"), Toast.LENGTH_SHORT).show();
                        reloadLangProgressBar.setVisibility(View.GONE);
                        loadingLabel.setVisibility(View.GONE);
                        progressLayout.setVisibility(View.GONE);
                        exitBtn.setEnabled(true);
                        backBtn.setEnabled(true);
                    } else {
                        try {
                            JSONObject data = new JSONObject(result);

                            // optInt accepts 200 given either as a number or as the string "200".
                            if (data.optInt("status") == 200) {
                                JSONArray langArray = data.getJSONArray("languages");
                                OPDatabaseHandler.getInstance(getApplicationContext()).storeLangCode(langArray);

                                getLabelList(OPSettingInfo.getLanguage(getApplicationContext()));

                            } else {
                                Toast.makeText(getApplicationContext(), OPLanguageHandler.getInstance(SettingActivity.this.getApplication()).getStringValue("sorry_problem_toast"), Toast.LENGTH_SHORT).show();
                            }
                            // These lines run right after getLabelList has shown the overlay, so
                            // the overlay hides and the buttons work again while the label request
                            // is pending; UpdateLanguageLabelBackground shows it again once
                            // storing starts.
                            reloadLangProgressBar.setVisibility(View.GONE);
                            loadingLabel.setVisibility(View.GONE);
                            progressLayout.setVisibility(View.GONE);
                            exitBtn.setEnabled(true);
                            backBtn.setEnabled(true);
                        } catch (JSONException e) {
                            reloadLangProgressBar.setVisibility(View.GONE);
                            loadingLabel.setVisibility(View.GONE);
                            progressLayout.setVisibility(View.GONE);
                            exitBtn.setEnabled(true);
                            backBtn.setEnabled(true);
                            e.printStackTrace();
                        }
                    }
                } else {
                    reloadLangProgressBar.setVisibility(View.GONE);
                    loadingLabel.setVisibility(View.GONE);
                    progressLayout.setVisibility(View.GONE);
                    exitBtn.setEnabled(true);
                    backBtn.setEnabled(true);
                    Toast.makeText(SettingActivity.this, OPLanguageHandler.getInstance(SettingActivity.this.getApplication()).getStringValue("sorry_problem_toast"), Toast.LENGTH_SHORT).show();
                }
            }
        });
        langListTask.execute("get_lang_list");

    }

    /**
     * Starts the intent and reports whether an activity handled it; only ActivityNotFoundException
     * maps to false.
     */
    private boolean rateViaPlayStore(Intent intent) {
        try {
            startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    private boolean isQueueAvailable() {
        // Checks only the event queue table; queued photo PODs are checked separately in the exit
        // case.
        return OPDatabaseHandler.getInstance(getApplicationContext()).isQueueAvailable();
    }

    /**
     * This broadcast receiver is to change profile image in setting page
     */
    private class ChangeProfileImageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "IKT-Got profile image change receiver..");
            // Reads the newly stored picture path when another screen announces a profile image
            // change and redraws the picture or the initials.
            String profilePicturePath = OPSettingInfo.getProfilePicturePath(getApplicationContext());
            setupDriverProfilePicture(profilePicturePath);
        }
    }

    private class SwitchPhoneNumberReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "IKT-SettingActivity-Got switch phone number receiver..");
            // Finishes this screen when the phone-number action arrives, including the broadcast
            // exitLogin sends after a successful logout.
            finish();
        }
    }

    private void requestLanguageUpdate(final String version) {
        reloadLangProgressBar.setVisibility(View.VISIBLE);

        MainTask networkTask = new MainTask(SettingActivity.this);
        networkTask.setMainTaskListener(new MainTask.MainTaskListener() {
            @Override
            public void result(String result) {
                Log.d(TAG, "IKT-lang-update-result" + result);
                if (result != null) {
                    if (result.equals("timeout")) {
                        Toast.makeText(getApplicationContext(), OPLanguageHandler.getInstance(getApplication()).getStringValue("dialog_connection_problem_message"), Toast.LENGTH_SHORT).show();
                    } else {
                        parseLanguageDataResult(result);
                    }
                } else {
                    Toast.makeText(SettingActivity.this, OPLanguageHandler.getInstance(getApplication()).getStringValue("dialog_connection_problem_message"), Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Sends "en" unless a language is stored and non-empty. The result goes to
        // parseLanguageDataResult; a "timeout" or null result shows the connection toast.
        String lang = "en";
        if (OPSettingInfo.isLanguageStored(getApplicationContext())) {
            lang = OPSettingInfo.getLanguage(getApplicationContext());

            if ("".equals(lang)) {
                lang = "en";
            }
        }
        networkTask.execute("language_update", version, lang, SystemUtils.getVersion(this), getApplicationContext().getPackageName());
    }

    private void parseLanguageDataResult(String result) {
        try {
            JSONObject data = new JSONObject(result);

            String status = data.optString("status");

            // Status "200" with an updateLanguage object passes it to
            // OPDatabaseHandler.updateLanguage; 200 without it only logs, and any other status or
            // bad JSON shows a toast.
            if ("200".equals(status)) {
                if (data.has("updateLanguage")) {
                    JSONObject langUpdate = data.optJSONObject("updateLanguage");
                    OPDatabaseHandler.getInstance(getApplicationContext()).updateLanguage(langUpdate, SettingActivity.this);
                } else {
                    Log.d(TAG, "IKT-updateLanguage is empty, nothing to update..");
                }
            } else {
                Toast.makeText(this, "Failed to fetch language data", Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            Toast.makeText(this, "Failed to fetch language data", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /**
     * Asks the backend for the latest version and build. The prompt is shown only when the build
     * is all digits. The progress dialog is closed on every outcome except a finishing activity,
     * which leaves it open.
     */
    private void checkForUpdate() {
        SweetAlertDialog pDialog = new SweetAlertDialog(SettingActivity.this, SweetAlertDialog.PROGRESS_TYPE);
        pDialog.getProgressHelper().setBarColor(ContextCompat.getColor(SettingActivity.this, R.color.colorPrimary));
        pDialog.setTitleText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("button_loading"));
        pDialog.setCancelable(false);
        pDialog.show();
        OPMainNetworkHandler networkHandler = new OPMainNetworkHandler(SettingActivity.this);
        networkHandler.setMainNetworkHandlerListener(new OPMainNetworkHandler.OPMainNetworkHandlerListener() {
            @Override
            public void onResponse(String response) {
                // A null or empty response just closes the dialog.
                if (response != null && !response.equals("")) {
                    if (!isFinishing()) {
                        try {
                            JSONObject data = new JSONObject(response);
                            String playStoreVersion = data.optString("version");
                            String playStoreBuild = data.optString("build");
                            // The prompt needs a non-empty, all-digit build, which
                            // checkPlayStoreAppVersion parses as an integer; the version string is
                            // only displayed. For {"version":"2.1","build":"130"} the check runs,
                            // while a build of "13a" only closes the dialog.
                            if (playStoreBuild != null && !playStoreBuild.equals("") && TextUtils.isDigitsOnly(playStoreBuild)) {
                                checkPlayStoreAppVersion(playStoreVersion, playStoreBuild);
                            }
                            pDialog.dismissWithAnimation();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            pDialog.dismissWithAnimation();
                        }
                    }
                } else {
                    pDialog.dismissWithAnimation();
                }
            }

            @Override
            public void onResponseWithErrorCode(String s) {
                Log.d(TAG, "onResponseWithErrorCode: IKT-failed to get update version with errorCode: " + s);
                pDialog.dismissWithAnimation();
            }

            @Override
            public void onFailure(String error) {
                Log.d(TAG, "onFailure: IKT-failed to get update version with error message: " + error);
                pDialog.dismissWithAnimation();
            }
        });

        networkHandler.checkForUpdate();
    }

}
