/*
 * Builds the settings screen: onCreate reads each stored preference through OPSettingInfo, fills
 * labels from OPLanguageHandler and binds switches, fields and rows, and most edits are written
 * back as soon as they happen. Rows for language and country open OPOptionDialogActivity for a
 * result, which onActivityResult stores. A language change triggers getLabelList, then
 * UpdateLanguageLabelBackground stores the labels and resetLabelText redraws them. The exit button
 * clears local state and sends a logout request through exitLogin. While a request runs, the
 * progress overlay and the disabled back and exit buttons act as a busy lock that each callback
 * path releases, and recreateMainTabActivity tells back navigation to relaunch MainTabActivity
 * after list-affecting changes.
 */
package com.zalritra.delivery;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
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
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.zalritra.bean.OPSettingInfo;
import com.zalritra.bean.OPUserInfo;
import com.zalritra.blue.OPSensorService;
import com.zalritra.helper.OPChangeLangSpinnerListener;
import com.zalritra.helper.OPRefreshFrequencySpinnerListener;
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
import com.zalritra.utils.HelpDocUtil;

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

/**
 * <h1>Setting page</h1>
 * Lets the user change the country and language of the application, hide old shipment or
 * delivered cases on the dashboard list, toggle undo and other options, and log out.
 */
public class SettingActivityV2 extends Activity implements AdapterView.OnItemSelectedListener,
        OPRefreshFrequencySpinnerListener.OPRefreshFrequencySettingInterface,
        OPChangeLangSpinnerListener.OPChangeLangSettingInterface, CompoundButton.OnCheckedChangeListener {

    public static final String TAG = "SettingActivity";
    /**
     * Request code matched in onActivityResult to read the "code|name" result of the language
     * option dialog; it must differ from the country code below so the two results are not
     * confused.
     */
    private static final int SELECT_LANGUAGE_REQUEST_CODE = 114;
    /**
     * Request code matched in onActivityResult; the country result is stored as-is, with no
     * parsing.
     */
    private static final int SELECT_COUNTRY_REQUEST_CODE = 132;
    /**
     * Matched in onRequestPermissionsResult, where a grant for this code calls startLogging and a
     * denial only shows a toast.
     */
    private static final int MY_PERMISSIONS_REQUEST_STORAGE = 3;
    private TextView titleLabel;
    private Button backBtn, exitBtn;
    private TextView countrySettingLabel;
    private TextView oldShipmentTextView;
    private TextView oldDeliveredTextView;
    private TextView oldShipmentPastValue;
    private TextView oldDeliveredPastValue;
    /**
     * Both receivers are registered in onCreate and unregistered in onDestroy; the null checks
     * there skip unregistering when onCreate never reached the registration.
     */
    private ChangeProfileImageReceiver receiver;
    private SwitchPhoneNumberReceiver receiverSwitchPhoneNum;
    /**
     * Action for profile image changes; ChangeProfileImageReceiver handles it while this screen
     * exists.
     */
    private IntentFilter filter = new IntentFilter("com.zalritra.delivery.CHANGE_PROFILE_IMAGE_INTENT_FILTER");
    /**
     * Action handled by SwitchPhoneNumberReceiver, which finishes this screen; exitLogin sends
     * this same action after a successful logout, so the screen also closes itself through its own
     * receiver.
     */
    private IntentFilter filterSwitchPhoneNum = new IntentFilter("com.zalritra.delivery.EDIT_PHONE_NUMBER_INTENT_FILTER");
    private TextView languageLabel;
    private TextView countryLabel;
    private TextView changeLangLabel;
    /**
     * Full-screen overlay shown together with reloadLangProgressBar and loadingLabel while a
     * language, label or logout request runs; every callback path hides it again.
     */
    private RelativeLayout progressLayout;
    private ProgressBar reloadLangProgressBar;
    private TextView loadingLabel;
    private TextView countryTitleLabel;
    private TextView shipmentTitleLabel;
    private TextView aboutVersionLabel;
    private TextView aboutTitleLabel;

    private TextView groupingShipmentLabel;
    private TextView loggingTitle;
    private TextView currentRouteLabel;
    private TextView currentRouteTitleLabel;
    private TextView undeliveredLabel;
    private TextView enableMilkrunLabel;
    private TextView vpoGroupLabel;

    private List<String> codeOptionList = new ArrayList<String>();
    private TextView imageQualityTitleLabel;
    private TextView imageQualityLabel;

    private int imageQuality;

    /**
     * Tap counter for the hidden title gesture; it counts ACTION_DOWN events within a 3000 ms
     * window that starts at startMillis.
     */
    private int count = 0;
    /**
     * Time of the first tap in the current counting window; 0 means no window has started yet.
     */
    private long startMillis = 0;
    /**
     * Set to true once a change that affects the shipment list has been saved; proceedBackPressed
     * then starts MainTabActivity before finishing.
     */
    private boolean recreateMainTabActivity = false;
    /**
     * True until the undelivered switch's first onCheckedChanged call. setChecked only calls the
     * listener when the state changes, so for a switch that starts unchecked a stored true fires
     * once at startup and this flag absorbs it; with a stored false nothing fires, so onCreate
     * clears the flag first so the user's first toggle broadcasts.
     */
    private boolean isOnCreateUndeliveredSwitch = true;
    /**
     * Cleared only by the first tab_text_switch callback in onCheckedChanged; onCreate never
     * clears it, so that first callback never broadcasts.
     */
    private boolean isOnCreateTextTabSwitch = true;
    /**
     * Same startup guard as isOnCreateUndeliveredSwitch, for the grouping-by-date switch.
     */
    private boolean isOnGroupingShipmentSwitch = true;
    /**
     * Same startup guard as isOnCreateUndeliveredSwitch, for the VPO grouping switch.
     */
    private boolean isOnVpoGroupingShipment = true;

    private LinearLayout loggingLayout;
    private LinearLayout debuggingLayout;
    private LinearLayout cleanLogLayout;
    private LinearLayout stopLogLayout;
    private TextView networkDetailLabel;
    private TextView networkDetailTitleLabel;
    private TextView undoSettingLabel;
    private TextView imageQtySubLabel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, or the platform throws; the order
        // of these two calls must not change.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_setting_layout_v2);

        MainApplication.getInstance().addActivity(this);
        // The bold font from the app's assets is applied to the title and the exit button only.
        Typeface typefaceBold = Typeface.createFromAsset(getAssets(), "HurmeGeometricSans-Bold.ttf");
        titleLabel = (TextView) findViewById(R.id.tv_setting_title);
        titleLabel.setTypeface(typefaceBold);

        // Labels are looked up by key in OPLanguageHandler; resetLabelText sets the same keys
        // again after new labels are downloaded, so a label added here must also be added there to
        // follow a language change.
        titleLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("action_settings"));

        // ------------------------------------------------------------------------------------
        // experimental shipment stuff
        LinearLayout experimentalLayout = (LinearLayout) findViewById(R.id.experimental_layout);

        Switch undoSwitch = (Switch) findViewById(R.id.undo_switch);
        // The state is set before the listener is attached, so showing the stored value does not
        // write it back through onCheckedChanged.
        undoSwitch.setChecked(OPSettingInfo.isUndoEnabled(getApplicationContext()));
        undoSwitch.setOnCheckedChangeListener(this);

        undoSettingLabel = (TextView) findViewById(R.id.undo_setting_label);
        undoSettingLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("enable_undo"));

        Switch locationSwitch = (Switch) findViewById(R.id.location_switch);
        TextView locationSettingLabel = (TextView) findViewById(R.id.location_setting_label);
        locationSettingLabel.setText(OPLanguageHandler.getStringValue(R.string.location_setting_label));
        locationSwitch.setChecked(OPSettingInfo.isShowLocationName(getApplicationContext()));
        // The location switch has its own listener and writes its preference directly, so it has
        // no case in onCheckedChanged.
        locationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                OPSettingInfo.setShowLocationName(getApplicationContext(), isChecked);
            }
        });

        TextView helpDocLabel = (TextView) findViewById(R.id.help_doc_label);
        helpDocLabel.setText(OPLanguageHandler.getStringValue(R.string.help_doc_label));
        final Button helpDocButton = (Button) findViewById(R.id.help_doc_button);
        helpDocButton.setText(OPLanguageHandler.getStringValue(R.string.help_doc_button));
        // Opens the intent built by HelpDocUtil; no fallback is attempted here, unlike the store
        // links that go through rateViaPlayStore.
        helpDocButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = HelpDocUtil.createDocIntent();
                startActivity(intent);
            }
        });

        final EditText undoDelayField = (EditText) findViewById(R.id.undo_delay_field);
        undoDelayField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                Log.d(TAG, "afterTextChanged: IKT-editable: " + editable.toString());
                if (editable.length() == 2) {
                    try {
                        int interval = Integer.parseInt(editable.toString());
                        if (interval >= 20 && interval <= 90) {
                            OPSettingInfo.setUndoDelayInterval(getApplicationContext(), editable.toString());
                        } else {
                            Log.d(TAG, "afterTextChanged: IKT-UNDO delay must be between 20 to 90 seconds");
                        }
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        undoDelayField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    int userInput;
                    try {
                        userInput = Integer.parseInt(undoDelayField.getText().toString());
                    } catch (NumberFormatException e) {
                        // empty or invalid input is treated as out of range
                        userInput = -1;
                    }
                    if (userInput < 20 || userInput > 90) {
                        Toast.makeText(SettingActivityV2.this, "UNDO delay must be between 20 to 90 seconds", Toast.LENGTH_SHORT).show();
                        undoDelayField.setText(OPSettingInfo.getUndoDelayInterval(getApplicationContext()));
                        undoDelayField.setSelection(undoDelayField.getText().length());
                    }
                }
                return false;
            }
        });
        // With no stored interval the field shows 20, the lower bound of the accepted range.
        String delay = OPSettingInfo.getUndoDelayInterval(getApplicationContext());
        if (delay == null || delay.equals("") || delay.equalsIgnoreCase(null)) {
            delay = "20";
        }
        undoDelayField.setText(delay);
        undoDelayField.setSelection(undoDelayField.getText().length());

        Switch slowConnSwitch = (Switch) findViewById(R.id.slow_conn_switch);
        slowConnSwitch.setChecked(OPSettingInfo.isEventQueueOnSlowConnEnabled(getApplicationContext()));
        slowConnSwitch.setOnCheckedChangeListener(this);

        final EditText endPointField = (EditText) findViewById(R.id.end_point_field);
        endPointField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                Log.d(TAG, "afterTextChanged: IKT-editable-endPoint: " + editable.toString());
                if (editable.length() != 0) {
                    OPSettingInfo.setCustomEndPoint(getApplicationContext(), editable.toString());
                }
            }
        });
        String customEndPoint = OPSettingInfo.getCustomEndPoint(getApplicationContext());
        // A stored value that is empty or the literal text "null" counts as no custom endpoint,
        // and the field shows the default from Api.getApiUrl instead.
        if (customEndPoint != null && !customEndPoint.equals("") && !customEndPoint.equalsIgnoreCase("null")) {
            endPointField.setText(customEndPoint);
        } else {
            endPointField.setText(Api.getApiUrl(getApplicationContext()));
        }


        Button endPointResetButton = (Button) findViewById(R.id.end_point_reset_button);
        endPointResetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                OPSettingInfo.setCustomEndPoint(getApplicationContext(), "");
                endPointField.setText(Api.getApiUrl(getApplicationContext()));
            }
        });

        // The whole experimental block (undo, location, help, slow connection, endpoint) is
        // visible only when SystemUtils.isUAT is true.
        if (SystemUtils.isUAT(getApplicationContext())) {
            experimentalLayout.setVisibility(View.VISIBLE);
        } else {
            experimentalLayout.setVisibility(View.GONE);
        }
        // ------------------------------------------------------------------------------------

        backBtn = (Button) findViewById(R.id.setting_backBtn);
        exitBtn = (Button) findViewById(R.id.btn_exit);
        exitBtn.setTypeface(typefaceBold);
        exitBtn.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("label_exit"));

        // Back and exit share clickListener, which dispatches on the view id.
        backBtn.setOnClickListener(clickListener);
        exitBtn.setOnClickListener(clickListener);

        reloadLangProgressBar = (ProgressBar) findViewById(R.id.reload_lang_progressbar);

        countryTitleLabel = (TextView) findViewById(R.id.country_title_label);
        shipmentTitleLabel = (TextView) findViewById(R.id.shipment_title_label);

        countryTitleLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("locale_settings"));
        shipmentTitleLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("shipments_label"));

        aboutVersionLabel = (TextView) findViewById(R.id.about_version_label);
        aboutTitleLabel = (TextView) findViewById(R.id.about_title_label);

        // Here the version line includes the build number, for example "<version label> <version>
        // Build #<build>"; resetLabelText later rewrites it without the build part.
        aboutVersionLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("version_label") + " " + SystemUtils.getVersion(this) + " Build #" + SystemUtils.getBuildNumber(this));
        aboutTitleLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("app_version"));

        // Order matters: onItemSelected maps positions 0 to 7 to the same names, storing position
        // 7 as the untranslated "Other" while this list shows a localized label.
        List<String> countryList = new ArrayList<>();
        countryList.add("China");
        countryList.add("Indonesia");
        countryList.add("Pakistan");
        countryList.add("Philippines");
        countryList.add("India");
        countryList.add("US");
        countryList.add("Hong Kong");
        countryList.add(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("label_country_other"));

        countryList.toArray(new String[countryList.size()]);

        RelativeLayout select_country_layout = (RelativeLayout) findViewById(R.id.country_layout);
        select_country_layout.setOnClickListener(clickListener);
        countrySettingLabel = (TextView) findViewById(R.id.country_setting_label);
        countrySettingLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("country_title_label"));
        // The row shows the stored country text as it is; a new choice comes back through
        // SELECT_COUNTRY_REQUEST_CODE.
        String countrySelected = OPSettingInfo.getCountry(getApplicationContext());

        countryLabel = (TextView) findViewById(R.id.country_label);
        countryLabel.setText(countrySelected);

        RelativeLayout language_layout = (RelativeLayout) findViewById(R.id.language_layout);
        language_layout.setOnClickListener(clickListener);

        String languageCode = OPSettingInfo.getLanguage(this);
        // The stored value is a language code; Utils turns it into the display name shown on the
        // row.
        String languageName = Utils.getLanguageName(this, languageCode);

        languageLabel = (TextView) findViewById(R.id.language_label);
        languageLabel.setText(languageName);
        changeLangLabel = (TextView) findViewById(R.id.change_lang_label);
        changeLangLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("language_title_label"));

        // receivers for profile image changes and phone number switches
        receiver = new ChangeProfileImageReceiver();
        // Registered with no extra flags, so these receivers live only as long as the activity and
        // are removed in onDestroy.
        registerReceiver(receiver, filter);
        receiverSwitchPhoneNum = new SwitchPhoneNumberReceiver();
        registerReceiver(receiverSwitchPhoneNum, filterSwitchPhoneNum);

        String shipmentAge;
        RelativeLayout profile_settings_layout = (RelativeLayout) findViewById(R.id.assigned_shipment_layout);
        profile_settings_layout.setOnClickListener(clickListener);

        oldShipmentTextView = (TextView) findViewById(R.id.hide_old_shipment_label);
        oldShipmentTextView.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("dialog_hide_old_shipment_title"));
        oldShipmentPastValue = (TextView) findViewById(R.id.old_shipment_past_value);
        shipmentAge = OPSettingInfo.getShipmentAge(getApplicationContext());
        // With no stored value the old-shipment age shows 31 days, as resetLabelText and the
        // dialogs do.
        if (shipmentAge.equals("")) {
            shipmentAge = "31";
        }
        // Only the exact text "1" gets the singular word; any other value, for example "7", gets
        // the plural, and the word is appended with no space, giving "7" followed by text_days.
        String day;
        if (shipmentAge.equals("1")) {
            day = OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("text_day");
        } else {
            day = OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("text_days");
        }
        oldShipmentPastValue.setText(shipmentAge + day);

        RelativeLayout hide_old_delivered_layout = (RelativeLayout) findViewById(R.id.delivered_vis_layout);
        oldDeliveredTextView = (TextView) findViewById(R.id.hide_old_delivered_label);
        oldDeliveredTextView.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("dialog_hide_old_delivered_title"));
        hide_old_delivered_layout.setOnClickListener(clickListener);
        oldDeliveredPastValue = (TextView) findViewById(R.id.old_delivered_past_value);
        shipmentAge = OPSettingInfo.getDeliveredShipmentAge(getApplicationContext());
        // The delivered age falls back to 1 day, while the shipment age falls back to 31;
        // showDialogFor and resetLabelText use the same fallbacks.
        if (shipmentAge.equals("")) {
            shipmentAge = "1";
        }

        if (shipmentAge.equals("1")) {
            day = OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("text_day");
        } else {
            day = OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("text_days");
        }
        oldDeliveredPastValue.setText(shipmentAge + day);

        titleLabel.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Counts taps that land within 3000 ms of the first one. Taps at 0, 500, 1000,
                // 1500 and 2000 ms reach 5 and toggle the GPS notification setting; a sixth quick
                // tap makes 6 and does nothing. A tap 3000 ms or more after the window began
                // starts a new window with count 1.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    long timer = System.currentTimeMillis();
                    if (startMillis == 0 || (timer - startMillis) > 3000) {
                        startMillis = timer;
                        count = 1;
                    } else {
                        count++;
                    }

                    if (count == 5) {
                        // Switches to ON only when a value is stored, is not empty and is not
                        // "ON", so "OFF" becomes "ON" while "ON", null or empty become "OFF".
                        if (OPSettingInfo.getGpsNotificationEnabled(getApplicationContext()) != null && !OPSettingInfo.getGpsNotificationEnabled(getApplicationContext()).equals("") && !OPSettingInfo.getGpsNotificationEnabled(getApplicationContext()).equals("ON")) {
                            OPSettingInfo.setGpsNotificationEnabled(getApplicationContext(), "ON");
                            Toast.makeText(SettingActivityV2.this, OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("toast_gps_notification_enabled"), Toast.LENGTH_LONG).show();
                        } else {
                            OPSettingInfo.setGpsNotificationEnabled(getApplicationContext(), "OFF");
                            Toast.makeText(SettingActivityV2.this, OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("toast_gps_notification_disabled"), Toast.LENGTH_LONG).show();

                        }
                    }
                    // Returning true consumes ACTION_DOWN so the rest of the gesture is delivered
                    // to this listener; other first actions return false.
                    return true;
                }
                return false;
            }
        });

        final Button regButton = (Button) findViewById(R.id.podmain_reg_button);
        // On UAT builds the button shows the battery percentage at startup and is updated through
        // the OPBatteryStateHandler listener; elsewhere it is hidden.
        if (SystemUtils.isUAT(getApplicationContext())) {
            int batteryLevel = Utils.getBatteryLevelInPercent(getApplicationContext());
            regButton.setText(String.valueOf(batteryLevel) + "%");
            OPBatteryStateHandler.getInstance().setListener(new OPBatteryStateHandler.OPBatteryStateHandlerListener() {
                @Override
                public void onBatteryLevelUpdated(int currentLevel) {
                    regButton.setText(String.valueOf(currentLevel) + "%");
                }
            });
            regButton.setVisibility(View.VISIBLE);
        } else {
            regButton.setVisibility(View.GONE);
        }

        networkDetailTitleLabel = (TextView) findViewById(R.id.network_title_label);
        networkDetailTitleLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("setting_network_detail_title"));
        networkDetailLabel = (TextView) findViewById(R.id.network_label);
        networkDetailLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("setting_network_detail_label"));
        TextView netTypeLabel = (TextView) findViewById(R.id.connection_type_label);
        // The connection type is read once here and is not refreshed while the screen stays open.
        netTypeLabel.setText(getNetworkType());
        RelativeLayout netLayout = (RelativeLayout) findViewById(R.id.network_layout);
        netLayout.setVisibility(View.VISIBLE);
        networkDetailTitleLabel.setVisibility(View.VISIBLE);
        netLayout.setOnClickListener(clickListener);

        Switch imageQualitySwitch = (Switch) findViewById(R.id.compression_switch);
        imageQualitySwitch.setOnCheckedChangeListener(this);
        // Any stored quality other than 100 shows compression as on. The listener is attached
        // first, so a change of state here runs onCheckedChanged, which stores 75 or 100.
        if (OPSettingInfo.getImageQuality(getApplicationContext()) != 100) {
            imageQualitySwitch.setChecked(true);
        } else {
            imageQualitySwitch.setChecked(false);
        }

        Switch undeliveredSwitch = (Switch) findViewById(R.id.undelivered_switch);
        undeliveredSwitch.setOnCheckedChangeListener(this);
        // The flag is cleared before setChecked; see isOnCreateUndeliveredSwitch for why the order
        // matters.
        boolean shouldShowUndelivered = OPSettingInfo.isShowUndelivered(getApplicationContext());
        if (shouldShowUndelivered == false) {
            isOnCreateUndeliveredSwitch = false;
        }
        undeliveredSwitch.setChecked(shouldShowUndelivered);
        undeliveredLabel = (TextView) findViewById(R.id.undelivered_label);
        undeliveredLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("show_undelivered_label"));

        Switch groupingSwitch = (Switch) findViewById(R.id.shipment_groupin_switch);
        groupingSwitch.setOnCheckedChangeListener(this);
        boolean isShouldGroupShipment = OPSettingInfo.isGroupedByDate(getApplicationContext());
        if (isShouldGroupShipment == false) {
            isOnGroupingShipmentSwitch = false;
        }
        groupingSwitch.setChecked(isShouldGroupShipment);
        groupingShipmentLabel = (TextView) findViewById(R.id.shipment_groupin_label);
        groupingShipmentLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("shipment_groupin_label"));

        Switch milkrunSwitch = (Switch) findViewById(R.id.enable_milkrun_switch);
        milkrunSwitch.setOnCheckedChangeListener(this);
        // The listener is already attached, so a change of state here writes the same value back;
        // this switch sends no broadcast, so nothing else follows.
        milkrunSwitch.setChecked(OPSettingInfo.isMilkrunOnRouteVisualEnabled(getApplicationContext()));
        enableMilkrunLabel = (TextView) findViewById(R.id.enable_milkrun_label);
        enableMilkrunLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("enable_milkrun_label"));

        Switch currentRouteSwitch = (Switch) findViewById(R.id.current_route_switch);
        currentRouteSwitch.setOnCheckedChangeListener(this);
        boolean isShouldDisplayRouteFromCurrentLocation = OPSettingInfo.isRouteFromCurrentLocationEnabled(getApplicationContext());
        currentRouteSwitch.setChecked(isShouldDisplayRouteFromCurrentLocation);
        currentRouteTitleLabel = (TextView) findViewById(R.id.route_title_label);
        currentRouteLabel = (TextView) findViewById(R.id.current_route_label);
        currentRouteLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("display_current_route_label"));
        currentRouteTitleLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("display_current_route_title"));

        vpoGroupLabel = (TextView) findViewById(R.id.vpo_label);
        vpoGroupLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("vpo_group_setting_label"));

        Switch vpoSwitch = (Switch) findViewById(R.id.vpo_switch);
        vpoSwitch.setOnCheckedChangeListener(this);
        boolean isShouldGroupVpoShipment = OPSettingInfo.isVpoGroupingEnabled(getApplicationContext());

        if (isShouldGroupVpoShipment == false) {
            isOnVpoGroupingShipment = false;
        }
        vpoSwitch.setChecked(isShouldGroupVpoShipment);

        loadingLabel = (TextView) findViewById(R.id.loading_label);
        // Overlay, loading label and debugging section start hidden; onResume then decides which
        // logging rows to show.
        loadingLabel.setVisibility(View.GONE);

        progressLayout = (RelativeLayout) findViewById(R.id.progress_layout);
        progressLayout.setVisibility(View.GONE);

        debuggingLayout = (LinearLayout) findViewById(R.id.debugging_layout);
        debuggingLayout.setVisibility(View.GONE);

        loggingLayout = (LinearLayout) findViewById(R.id.logging_layout);
        loggingTitle = (TextView) findViewById(R.id.logging_title_label);
        cleanLogLayout = (LinearLayout) findViewById(R.id.clean_log_layout);
        stopLogLayout = (LinearLayout) findViewById(R.id.stop_logging_layout);
        cleanLogLayout.setOnClickListener(clickListener);
        stopLogLayout.setOnClickListener(clickListener);
        // Tapping the logging section opens LogListActivity; the clean and stop rows inside it
        // have their own cases in clickListener.
        loggingLayout.setOnClickListener(clickListener);

        imageQualityTitleLabel = (TextView) findViewById(R.id.image_compression_title_label);
        imageQualityLabel = (TextView) findViewById(R.id.image_quality_label);
        imageQtySubLabel = (TextView) findViewById(R.id.image_quality_sub_label);
        imageQualityTitleLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("camera_settings"));
        imageQtySubLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("compress_image_sub"));
        imageQualityLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("compress_image"));


        RelativeLayout about_version_layout = (RelativeLayout) findViewById(R.id.about_x_layout);
        about_version_layout.setOnClickListener(clickListener);
        // Each of these ids has a case in clickListener; an id added here without a case is
        // ignored by the switch.
        for (int rowId : new int[]{R.id.reload_lang_button, R.id.reload_label_button, R.id.updatepassword_layout,
                R.id.rate_app_layout, R.id.version_number, R.id.userinfo_layout, R.id.queue_event_layout}) {
            findViewById(rowId).setOnClickListener(clickListener);
        }

        Animation animSlideUp = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.slide_up);
        // Start animation
        exitBtn.startAnimation(animSlideUp);

        Button checkForUpdateButton = (Button) findViewById(R.id.check_for_update_button);
        checkForUpdateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The update check only starts when Utils.isOnline says so; otherwise an error
                // dialog with a single OK button is shown and no request is made.
                if (Utils.isOnline(getApplicationContext())) {
                    checkForUpdate();
                } else {
                    new SweetAlertDialog(SettingActivityV2.this, SweetAlertDialog.ERROR_TYPE)
                            .setTitleText(OPLanguageHandler.getInstance(SettingActivityV2.this).getStringValue("offline_text"))
                            .setContentText("Oops, " + OPLanguageHandler.getInstance(SettingActivityV2.this).getStringValue("no_internet_connection_label").toLowerCase())
                            .setConfirmText(OPLanguageHandler.getInstance(SettingActivityV2.this).getStringValue("ok_button"))
                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    sweetAlertDialog.dismissWithAnimation();
                                }
                            })
                            .show();
                }
            }
        });

    }

    private void checkPlayStoreAppVersion(String latestVersion, String latestBuild) {
        // Only the build numbers decide: current build 120 with latest 121 shows the update
        // dialog, while equal builds or a lower latest show the up-to-date dialog. Both are parsed
        // with Integer.parseInt; checkForUpdate checks that latestBuild is digits only before
        // calling.
        String currentVersion = SystemUtils.getVersion(this);
        String currentBuild = SystemUtils.getBuildNumber(this);
        Log.d(TAG, "checkPlayStoreAppVersion: Current PlayStore app version: " + latestVersion);
        String question = OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("update_app_maessage");
        // The localized text gets two arguments, each formatted as "version (build)": the
        // installed one first, then the latest one.
        String message = String.format(question, (currentVersion + " (" + currentBuild + ")"), (latestVersion + " (" + latestBuild + ")"));
        Log.d(TAG, "checkPlayStoreAppVersion: question: " + question);
        Log.d(TAG, "checkPlayStoreAppVersion: message: " + message);

        if (Integer.parseInt(currentBuild) < Integer.parseInt(latestBuild)) {
            new SweetAlertDialog(SettingActivityV2.this, SweetAlertDialog.WARNING_TYPE)
                    .setTitleText(OPLanguageHandler.getInstance(SettingActivityV2.this).getStringValue("update_app"))
                    .setContentText(message)
                    .setConfirmText(OPLanguageHandler.getInstance(SettingActivityV2.this).getStringValue("update_button").toUpperCase())
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            // Tries the store app first and falls back to the store web page;
                            // rateViaPlayStore returns false when no activity handles the intent,
                            // and if both fail a toast asks the user to install the market app.
                            final Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("market://details?id=com.zalritra.delivery"));
                            if (!rateViaPlayStore(intent)) {
                                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.zalritra.delivery"));
                                if (!rateViaPlayStore(intent)) {
                                    Toast.makeText(SettingActivityV2.this, "Could not open Android market, please install the market app.", Toast.LENGTH_SHORT).show();
                                }
                            }
                            sweetAlertDialog.dismissWithAnimation();
                        }
                    })
                    .setCancelText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("button_cancel").toUpperCase())
                    .show();
        } else {
            new SweetAlertDialog(SettingActivityV2.this, SweetAlertDialog.SUCCESS_TYPE)
                    .setTitleText(OPLanguageHandler.getInstance(SettingActivityV2.this).getStringValue("up_to_date"))
                    .setContentText("Yey, " + String.format(OPLanguageHandler.getInstance(SettingActivityV2.this).getStringValue("up_to_date_msg").toLowerCase(), (currentVersion + " (" + currentBuild + ")")))
                    .setConfirmText(OPLanguageHandler.getInstance(SettingActivityV2.this).getStringValue("ok_button"))
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.dismissWithAnimation();
                        }
                    })
                    .show();
        }
    }

    private void startLogging() {
        // Turns logging on, shows the stop row instead of the clean row, starts log capture
        // through OPLogCatHandler, and on API 21+ turns the status bar dark red as a reminder; the
        // system bar flag is needed for setStatusBarColor to take effect.
        OPSettingInfo.setLoggingEnabled(getApplicationContext(), true);
        Toast.makeText(SettingActivityV2.this, "Debugging is now enabled. Please disabled as soon as possible", Toast.LENGTH_LONG).show();
        debuggingLayout.setVisibility(View.VISIBLE);
        loggingLayout.setVisibility(View.VISIBLE);
        loggingTitle.setVisibility(View.VISIBLE);
        loggingLayout.setOnClickListener(clickListener);
        cleanLogLayout.setVisibility(View.GONE);
        stopLogLayout.setVisibility(View.VISIBLE);
        OPLogCatHandler.getInstance(getApplicationContext()).writeLogCat();
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(getApplicationContext(), R.color.button_red_dark));
        }
    }

    private void stopLogging() {
        // Turns logging off and stops the capture, but keeps the section visible with the clean
        // row so the collected log can still be viewed or deleted.
        OPSettingInfo.setLoggingEnabled(getApplicationContext(), false);
        Toast.makeText(SettingActivityV2.this, "Debugging is disabled. Thank you!", Toast.LENGTH_LONG).show();
        debuggingLayout.setVisibility(View.VISIBLE);
        loggingLayout.setVisibility(View.VISIBLE);
        loggingTitle.setVisibility(View.VISIBLE);
        cleanLogLayout.setVisibility(View.VISIBLE);
        stopLogLayout.setVisibility(View.GONE);
        OPLogCatHandler.getInstance(getApplicationContext()).stopLogCat();
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimaryDark));
        }
    }

    @Override
    protected void onResume() {
        // Runs each time the screen becomes visible. With logging on, the stop row and red status
        // bar are shown. With logging off, the section appears only if the log table still has
        // rows, offering the clean row, and the bar goes back to the primary color.
        if (OPSettingInfo.isLoggingEnabled(getApplicationContext())) {
            loggingLayout.setVisibility(View.VISIBLE);
            loggingTitle.setVisibility(View.VISIBLE);
            cleanLogLayout.setVisibility(View.GONE);
            stopLogLayout.setVisibility(View.VISIBLE);
            debuggingLayout.setVisibility(View.VISIBLE);
            if (Build.VERSION.SDK_INT >= 21) {
                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(ContextCompat.getColor(getApplicationContext(), R.color.button_red_dark));
            }
        } else {
            boolean isLogTableNotEmpty = OPDatabaseHandler.getInstance(getApplicationContext()).isLogAvailable();
            if (isLogTableNotEmpty) {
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
            if (Build.VERSION.SDK_INT >= 21) {
                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimaryDark));
            }
        }
        // Records this screen view in Firebase Analytics under the name "App Settings" and the
        // class name.
        Utils.recordScreenViewForFirebaseAnalytics(this, "App Settings", getClass().getSimpleName());
        super.onResume();
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    Log.d(TAG, "IKT-access storage: granted by user");
                    startLogging();

                } else {

                    // permission denied,
                    Log.d(TAG, "IKT-access storage: not granted by user");
                    Toast.makeText(this, OPLanguageHandler.getInstance(this).getStringValue("storage_access_not_granted_toast"), Toast.LENGTH_LONG).show();
                }
                return;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK, such as a back press in the option dialog, are ignored and
        // nothing is stored.
        if (resultCode == RESULT_OK) {
            if (requestCode == SELECT_LANGUAGE_REQUEST_CODE) {
                String result = data.getStringExtra("opt_intent_result");
                System.out.println("IKT-langRequest-result: " + result);
                if (result != null && !result.equals("")) {
                    // The result has the form "code|name". Pattern.quote is needed because split
                    // takes a regex and a bare pipe would split between every character.
                    // "en|English" shows English, stores "en" and its name, then fetches labels
                    // for "en".
                    String[] split = result.split(Pattern.quote("|"));
                    if (split.length > 1) {
                        languageLabel.setText(split[1]);
                        String langCode = split[0];
                        // An empty code falls back to "en" before it is stored.
                        if (langCode.equals("") || langCode == null) {
                            langCode = "en";
                        }
                        OPSettingInfo.setLanguage(getApplicationContext(), langCode);
                        OPSettingInfo.setLanguageName(this, split[1]);
                        getLabelList(OPSettingInfo.getLanguage(getApplicationContext()));
                    } else {
                        Toast.makeText(this, "Oops, something was broken...", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(this, "Oops, something went wrong...", Toast.LENGTH_SHORT).show();
                }
            } else if (requestCode == SELECT_COUNTRY_REQUEST_CODE) {
                String result = data.getStringExtra("opt_intent_result");
                System.out.println("IKT-select-country-result: " + result);
                if (result != null && !result.equals("")) {
                    // The country text is stored as given and marked as stored, and the row shows
                    // it at once; no labels are fetched for a country change.
                    OPSettingInfo.setCountry(this, result);
                    OPSettingInfo.setCountryStored(this, true);
                    countryLabel.setText(result);
                } else {
                    Toast.makeText(this, "Oops, something was broken...", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Each case handles one row or button id; several pairs of ids share a case so the
            // same action works from either view.
            switch (v.getId()) {
                case R.id.setting_backBtn:
                    proceedBackPressed();
                    break;
                case R.id.reload_lang_button:
                    getLanguageList();
                    break;
                case R.id.reload_label_button:
                    getLabelList(OPSettingInfo.getLanguage(getApplicationContext()));
                    break;
                case R.id.btn_exit:
                    // Exit is refused while the event queue or the POD queue still holds items, so
                    // queued work is not lost by the table resets below.
                    if (isQueueAvailable()) {
                        Toast.makeText(SettingActivityV2.this, OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("exit_not_allowed_toast"), Toast.LENGTH_LONG).show();
                    } else if (OPDatabaseHandler.getInstance(getApplicationContext()).isPodQueueAvailable()) {
                        Toast.makeText(SettingActivityV2.this, OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("exit_not_allowed_toast"), Toast.LENGTH_LONG).show();
                    } else {
                        // Local cleanup runs before the logout request. If exitLogin then stays on
                        // this screen after a failed request, none of these resets are undone.
                        OPSettingInfo.setIsLogin(getApplicationContext(), "true");
                        OPSettingInfo.setLastDeliveredId(SettingActivityV2.this.getApplicationContext(), "0") ;
                        OPSettingInfo.setLastDeliveredDate(SettingActivityV2.this.getApplicationContext(), "");

                        if (TimerService.getInstance() != null) {
                            TimerService.getInstance().stopLocationService();
                            Intent serviceIntent = new Intent(SettingActivityV2.this, TimerService.class);
                            stopService(serviceIntent);
                        }

                        // The tables reset depend on the stored database version: 2 resets the
                        // queue table only, 3 or higher resets queue and shipment tables, and a
                        // lower version resets neither.
                        int dbVersion = OPDatabaseHandler.getInstance(getApplicationContext()).getDatabaseVersion();
                        if (dbVersion == 2) {
                            OPDatabaseHandler.getInstance(getApplicationContext()).resetQueueTable();
                        }
                        if (dbVersion >= 3) {
                            OPDatabaseHandler.getInstance(getApplicationContext()).resetQueueAndShipmentTable();
                        }

                        OPSettingInfo.setLastPingTime(getApplicationContext(), "");
                        OPSettingInfo.setLatitude(getApplicationContext(), "");
                        OPSettingInfo.setLongitude(getApplicationContext(), "");
                        OPSettingInfo.setSpeed(getApplicationContext(), "");
                        OPSettingInfo.setBearing(getApplicationContext(), "");
                        if (OPUserInfo.isDcUser(getApplicationContext()))  {
                            OPUserInfo.setDcUser(getApplicationContext(), false);
                        }

                        // clear the stored BLE mac address
                        ShareDataUtils.setSharedStringData(getApplicationContext(), "InsightSCSSP", "ble_mac_address", "");

                        ShareDataUtils.setSharedBooleanData(getApplicationContext(), "InsightSCSSP", "sensor_service_required", false);
                        // The sensor service is stopped only on devices with Bluetooth LE and only
                        // if an instance exists; its required flag was already cleared above.
                        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                            if (OPSensorService.getInstance() != null) {
                                OPSensorService.getInstance().stopSensorService();
                            }
                        }

                        // Logging is switched off and the log, expense and chat tables are emptied
                        // before notifications are cancelled and exitLogin sends the request.
                        OPSettingInfo.setLoggingEnabled(getApplicationContext(), false);
                        OPDatabaseHandler.getInstance(getApplicationContext()).resetLogTable();
                        OPDatabaseHandler.getInstance(getApplicationContext()).resetExpenseTable();
                        OPDatabaseHandler.getInstance(getApplicationContext()).resetChatsTable();
                        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                        if (notificationManager != null) {
                            notificationManager.cancelAll();
                        }

                        exitLogin();
                    }
                    break;
                case R.id.change_lang_layout:
                case R.id.language_layout:
                    // The "option_select_lang" extra selects the language list in
                    // OPOptionDialogActivity; the reply arrives in onActivityResult under
                    // SELECT_LANGUAGE_REQUEST_CODE.
                    Intent intentLang = new Intent(SettingActivityV2.this, OPOptionDialogActivity.class);
                    intentLang.putExtra("extra_option_dialog", "option_select_lang");
                    startActivityForResult(intentLang, SELECT_LANGUAGE_REQUEST_CODE);
                    overridePendingTransition(R.anim.bottomin, R.anim.normal);
                    break;
                case R.id.delivered_vis_layout:
                // Both delivered rows open the same number dialog; see showDialogFor for its
                // checks.
                case R.id.old_delivered_layout:
                    showDialogFor("delivered");
                    break;
                case R.id.assigned_shipment_layout:
                case R.id.old_shipment_layout:
                    showDialogFor("shipment");
                    break;
                case R.id.updatepassword_layout:
                    Intent intent = new Intent(SettingActivityV2.this, ChangePasswordActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                    break;
                case R.id.rate_app_layout:
                    final Intent intentPlayStore = new Intent(Intent.ACTION_VIEW);
                    intentPlayStore.setData(Uri.parse("market://details?id=com.zalritra.delivery"));
                    if (!rateViaPlayStore(intentPlayStore)) {
                        intentPlayStore.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.zalritra.delivery"));
                        if (!rateViaPlayStore(intentPlayStore)) {
                            Toast.makeText(SettingActivityV2.this, "Could not open Android market, please install the market app.", Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                case R.id.about_x_layout:
                case R.id.version_number:
                    Intent aboutIntent = new Intent(SettingActivityV2.this, AboutActivity.class);
                    startActivity(aboutIntent);
                    overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                    break;
                case R.id.userinfo_layout:
                    // The profile is marked as seen before it opens, so the flag is set even if
                    // the user backs out at once.
                    if (!OPSettingInfo.isNewProfileSeen(getApplicationContext())) {
                        OPSettingInfo.setNewProfileSeen(getApplicationContext(), true);
                    }
                    Intent intentDriverProfile = new Intent(SettingActivityV2.this, OPDriverProfileV2Activity.class);
                    startActivity(intentDriverProfile);
                    overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                    break;
                case R.id.stop_logging_layout:
                    stopLogging();
                    break;
                case R.id.clean_log_layout:
                    // Empties the log table, deletes the last log capture file if it exists, and
                    // hides the logging rows; debuggingLayout stays as it is until onResume
                    // recomputes it.
                    OPDatabaseHandler.getInstance(getApplicationContext()).resetLogTable();
                    Toast.makeText(SettingActivityV2.this, "Logging data is cleaned!", Toast.LENGTH_LONG).show();

                    String path = OPSettingInfo.getLastLogCatFile(getApplicationContext());
                    File fdelete = new File(path);
                    if (fdelete.exists()) {
                        if (fdelete.delete()) {
                            Log.d(TAG, "IKT-file Deleted :" + path);
                        } else {
                            Log.d(TAG, "IKT-file not Deleted :" + path);
                        }
                    }

                    loggingLayout.setVisibility(View.GONE);
                    loggingTitle.setVisibility(View.GONE);
                    cleanLogLayout.setVisibility(View.GONE);
                    stopLogLayout.setVisibility(View.GONE);
                    break;
                case R.id.logging_layout:
                    Intent logIntent = new Intent(SettingActivityV2.this, LogListActivity.class);
                    startActivity(logIntent);
                    overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                    break;
                case R.id.queue_event_layout:
                    Intent qIntent = new Intent(SettingActivityV2.this, OPQueueActivity.class);
                    startActivity(qIntent);
                    overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                    break;
                case R.id.country_layout:
                case R.id.country_setting:
                    // Same option dialog as the language row, selected by the
                    // "option_select_country" extra and answered under
                    // SELECT_COUNTRY_REQUEST_CODE.
                    Intent intentSelectCountryDialog = new Intent(SettingActivityV2.this, OPOptionDialogActivity.class);
                    intentSelectCountryDialog.putExtra("extra_option_dialog", "option_select_country");
                    startActivityForResult(intentSelectCountryDialog, SELECT_COUNTRY_REQUEST_CODE);
                    overridePendingTransition(R.anim.bottomin, R.anim.normal);
                    break;
                case R.id.network_layout:
                    Intent networkInfoIntent = new Intent(SettingActivityV2.this, NetworkInfoActivity.class);
                    startActivity(networkInfoIntent);
                    overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                    break;


            }

        }
    };


    @Override
    public void onBackPressed() {
        // System back follows the back button's enabled state, so it is ignored while a request
        // holds the busy lock.
        if (backBtn.isEnabled()) {
            proceedBackPressed();
        }
    }

    private void proceedBackPressed() {
        // Leaves only when the exit button is enabled too. exitLogin disables only the back
        // button, while the language and label requests disable both.
        if (exitBtn.isEnabled()) {
            // After a list-affecting change, MainTabActivity is started before finishing so the
            // main screen is built with the new settings.
            if (recreateMainTabActivity) {
                Intent intent = new Intent(SettingActivityV2.this, MainTabActivity.class);
                startActivity(intent);
            }
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Undoes the two registerReceiver calls from onCreate; without this the platform reports a
        // leaked receiver when the activity is destroyed.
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


    private void resetLabelText() {
        // Sets every label from onCreate again after a label download. The about title uses
        // "about_label" and the version line leaves out the build number, which differ from
        // onCreate.
        titleLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("action_settings"));
        exitBtn.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("label_exit"));
        countrySettingLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("country_title_label"));
        oldShipmentTextView.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("dialog_hide_old_shipment_title"));
        oldDeliveredTextView.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("dialog_hide_old_delivered_title"));
        changeLangLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("language_title_label"));
        countryTitleLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("locale_settings"));
        shipmentTitleLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("shipments_label"));
        networkDetailTitleLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("setting_network_detail_title"));
        networkDetailLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("setting_network_detail_label"));
        imageQualityTitleLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("camera_settings"));
        imageQtySubLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("compress_image_sub"));
        imageQualityLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("compress_image"));
        aboutVersionLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("version_label") + " " + SystemUtils.getVersion(this));
        aboutTitleLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("about_label"));
        undeliveredLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("show_undelivered_label"));
        groupingShipmentLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("shipment_groupin_label"));
        enableMilkrunLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("enable_milkrun_label"));
        currentRouteLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("display_current_route_label"));
        currentRouteTitleLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("display_current_route_title"));

        vpoGroupLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("vpo_group_setting_label"));
        undoSettingLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("enable_undo"));
        // The age values are rebuilt with the same fallbacks (31 and 1) and the same singular rule
        // as onCreate, so their day words follow the new language.
        String pastDays = OPSettingInfo.getShipmentAge(getApplicationContext());


        if (pastDays.equals("")) {
            pastDays = "31";
        }

        String day;
        if (pastDays.equals("1")) {
            day = OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("text_day");
        } else {
            day = OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("text_days");
        }
        oldShipmentPastValue.setText(pastDays + day);

        pastDays = OPSettingInfo.getDeliveredShipmentAge(getApplicationContext());

        if (pastDays.equals("")) {
            pastDays = "1";
        }
        if (pastDays.equals("1")) {
            day = OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("text_day");
        } else {
            day = OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("text_days");
        }
        oldDeliveredPastValue.setText(pastDays + day);

        // Sent after all labels on this screen are redrawn, so a receiver of CHANGE_LANG_STORED
        // sees the new labels stored.
        sendBroadcast(new Intent("com.zalritra.delivery.CHANGE_LANG_STORED"));
    }

    @Override
    public void onChangeLangSettingStored() {
        // Fetches labels for the stored language code, the same path that onActivityResult and the
        // reload button take.
        getLabelList(OPSettingInfo.getLanguage(getApplicationContext()));
    }

    @Override
    public void onRefreshFrequencySettingStored() {
        Log.d(TAG, "IKT-onRefreshFrequencySettingStored Interface called");
        // Only rebroadcasts AUTO_REFRESH_STORED; nothing on this screen changes.
        sendBroadcast(new Intent("com.zalritra.delivery.AUTO_REFRESH_STORED"));
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Positions follow the order of countryList in onCreate, from 0 China to 6 Hong Kong; 7
        // and any higher position store "Other". Every selection also marks the country as stored.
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

    private void checkSensorService() {
        // Starts OPSensorService only when the required flag is set, the user is not a DC user, no
        // instance exists yet and the user has not switched to offline; if any check fails nothing
        // happens.
        boolean isSensorServiceRequired = ShareDataUtils.getSharedBooleanData(getApplicationContext(), "InsightSCSSP", "sensor_service_required");
        boolean isUserDC = OPUserInfo.isDcUser(getApplicationContext());
        boolean isUserSwitchOff = OPSettingInfo.isOffline(getApplicationContext());

        if (isSensorServiceRequired && !isUserDC) {
            if (OPSensorService.getInstance() == null) {
                if(!isUserSwitchOff) {
                    Intent sensorServiceIntent = new Intent(SettingActivityV2.this, OPSensorService.class);
                    startService(sensorServiceIntent);
                }
            }
        }

    }

    private boolean isQueueAvailable() {
        return OPDatabaseHandler.getInstance(getApplicationContext()).isQueueAvailable();
    }

    private boolean rateViaPlayStore(Intent intentPlayStore) {
        // Returns false instead of throwing when no activity can handle the intent, so callers can
        // try the web page next.
        try {
            startActivity(intentPlayStore);
            return true;
        } catch (ActivityNotFoundException anfe) {
            return false;
        }
    }

    /**
     * Number dialog for "shipment" or "delivered"; any other value leaves title, message and value
     * empty, and OK then does nothing. The shipment age falls back to 31 and the delivered age to
     * 1, like the labels.
     */
    private void showDialogFor(String pastData) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String title = "";
        String message = "";
        String currentValue = "";
        if (pastData.equals("shipment")) {
            title = OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("dialog_hide_old_shipment_title");
            message = OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("dialog_hide_old_shipment_message");
            currentValue = OPSettingInfo.getShipmentAge(getApplicationContext());
            if (currentValue.equals("")) {
                currentValue = "31";
            }

        } else if (pastData.equals("delivered")) {
            title = OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("dialog_hide_old_delivered_title");
            message = OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("dialog_hide_old_delivered_message");
            currentValue = OPSettingInfo.getDeliveredShipmentAge(getApplicationContext());
            if (currentValue.equals("")) {
                currentValue = "1";
            }
        }
        builder.setTitle(title);
        builder.setMessage(message);

        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        // The field is added with 60 and 8 pixel spacing on left/right and top/bottom.
        builder.setView(input, 60, 8, 60, 8);
        input.setText(currentValue);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Checks in order: empty, more than 3 characters, outside 1..365, then not smaller
                // than the delivered age. With delivered age 7, entering 5 gives the greater-than
                // toast and 30 is stored. Since the field is numeric, the length check keeps the
                // text small enough for parseInt.
                if (pastData.equals("shipment")) {
                    String delivered_day = OPSettingInfo.getDeliveredShipmentAge(getApplicationContext());
                    if (delivered_day.equals("")) {
                        delivered_day = "1";
                    }

                    if (input.getText().toString().equals("")) {
                        Toast.makeText(getApplicationContext(), OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("toast_invalid_num_day"), Toast.LENGTH_LONG).show();
                    } else if (input.getText().toString().length() > 3) {
                        Toast.makeText(getApplicationContext(), OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("toast_invalid_num_day"), Toast.LENGTH_LONG).show();
                    } else if (Integer.parseInt(input.getText().toString()) < 1 || Integer.parseInt(input.getText().toString()) > 365) {
                        Toast.makeText(getApplicationContext(), OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("toast_invalid_num_day"), Toast.LENGTH_LONG).show();
                    } else if (Integer.parseInt(input.getText().toString()) < Integer.parseInt(delivered_day)) {
                        Toast.makeText(getApplicationContext(), OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("toast_shipment_days_greater_than"), Toast.LENGTH_LONG).show();
                    } else {
                        int inputValue = Integer.parseInt(input.getText().toString());
                        // The value is stored through int, so "030" is stored as "30" while the
                        // label shows the typed text; a change broadcasts
                        // UNDELIVERED_INTENT_FILTER and marks the main screen for recreation.
                        OPSettingInfo.setShipmentAge(getApplicationContext(), String.valueOf(inputValue));
                        String dd = "";
                        if (input.getText().toString().equals("1")) {
                            dd = OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("text_day");
                        } else {
                            dd = OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("text_days");
                        }
                        oldShipmentPastValue.setText(input.getText().toString() + dd);
                        Intent intent = new Intent("com.zalritra.delivery.UNDELIVERED_INTENT_FILTER");
                        sendBroadcast(intent);
                        recreateMainTabActivity = true;

                    }
                } else if (pastData.equals("delivered")) {

                    String shipmentAgeVisibility = OPSettingInfo.getShipmentAge(getApplicationContext());
                    if (shipmentAgeVisibility.equals("")) {
                        // The fallback shipment age matches the 31 shown in the dialog.
                        shipmentAgeVisibility = "31";
                    }

                    if (input.getText().toString().equals("")) {
                        Toast.makeText(getApplicationContext(), OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("toast_invalid_num_day"), Toast.LENGTH_LONG).show();
                    } else if (input.getText().toString().length() > 3) {
                        Toast.makeText(getApplicationContext(), OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("toast_invalid_num_day"), Toast.LENGTH_LONG).show();
                    } else if (Integer.parseInt(input.getText().toString()) < 1 || Integer.parseInt(input.getText().toString()) > 365) {
                        Toast.makeText(getApplicationContext(), OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("toast_invalid_num_day"), Toast.LENGTH_LONG).show();
                    } else if (Integer.parseInt(input.getText().toString()) > Integer.parseInt(shipmentAgeVisibility)) {
                        Toast.makeText(getApplicationContext(), OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("toast_delivered_days_less_than"), Toast.LENGTH_LONG).show();
                    } else {

                        int inputValue = Integer.parseInt(input.getText().toString());
                        OPSettingInfo.setDeliveredShipmentAge(getApplicationContext(), String.valueOf(inputValue));
                        String dd = "";
                        if (input.getText().toString().equals("1")) {
                            dd = OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("text_day");
                        } else {
                            dd = OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("text_days");
                        }
                        oldDeliveredPastValue.setText(input.getText().toString() + dd);
                        Intent intent = new Intent("com.zalritra.delivery.UNDELIVERED_INTENT_FILTER");
                        sendBroadcast(intent);
                        recreateMainTabActivity = true;

                    }
                }
            }
        });
        // Cancel only closes the dialog. OK closes it too, even after a failed check, so a
        // rejected value must be entered again.
        builder.setNegativeButton(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("button_cancel"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.show();
    }

    private void exitLogin() {
        // Shows the overlay and disables only the back button; the exit button stays enabled
        // during the logout request.
        progressLayout.setVisibility(View.VISIBLE);
        reloadLangProgressBar.setVisibility(View.VISIBLE);
        loadingLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("button_loading"));
        loadingLabel.setVisibility(View.VISIBLE);
        backBtn.setEnabled(false);

        MainTask mainTask = new MainTask(SettingActivityV2.this);
        mainTask.setMainTaskListener(new MainTask.MainTaskListener() {
            @Override
            public void result(String response) {
                Log.d(TAG, "IKT-logout-result: " + response);
                if (getApplicationContext() != null && response != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        String status = jsonObject.optString("status");
                        // Status "1", "401" and "403" are handled the same way: a Firebase "login"
                        // event with variant LOGOUT, the phone number broadcast that also makes
                        // this screen finish itself, and the login screen. Any other status leaves
                        // the user here.
                        if ("1".equals(status)) {

                            Bundle params = new Bundle();
                            params.putString("item_id", OPUserInfo.getPhoneNumber(getApplicationContext()));
                            params.putString("item_name", OPUserInfo.getUserName(getApplicationContext()));
                            params.putString("item_variant", "LOGOUT");
                            // The event carries the phone number and user name of the account
                            // being logged out, read before login starts.
                            MainApplication.getFirebaseAnalyticsInstance().logEvent("login", params);

                            Intent intent = new Intent("com.zalritra.delivery.EDIT_PHONE_NUMBER_INTENT_FILTER");
                            sendBroadcast(intent);
                            startLoginActivity();

                        } else if ("401".equals(status)) {
                            Bundle params = new Bundle();
                            params.putString("item_id", OPUserInfo.getPhoneNumber(getApplicationContext()));
                            params.putString("item_name", OPUserInfo.getUserName(getApplicationContext()));
                            params.putString("item_variant", "LOGOUT");
                            MainApplication.getFirebaseAnalyticsInstance().logEvent("login", params);

                            Intent intent = new Intent("com.zalritra.delivery.EDIT_PHONE_NUMBER_INTENT_FILTER");
                            sendBroadcast(intent);
                            startLoginActivity();

                        } else if ("403".equals(status)) {
                            Bundle params = new Bundle();
                            params.putString("item_id", OPUserInfo.getPhoneNumber(getApplicationContext()));
                            params.putString("item_name", OPUserInfo.getUserName(getApplicationContext()));
                            params.putString("item_variant", "LOGOUT");
                            MainApplication.getFirebaseAnalyticsInstance().logEvent("login", params);

                            Intent intent = new Intent("com.zalritra.delivery.EDIT_PHONE_NUMBER_INTENT_FILTER");
                            sendBroadcast(intent);
                            startLoginActivity();
                        }
                        // For any other status the overlay is hidden and back is enabled again,
                        // so the user stays on this screen.
                        backBtn.setEnabled(true);
                        progressLayout.setVisibility(View.GONE);
                    } catch (JSONException e) {
                        backBtn.setEnabled(true);
                        progressLayout.setVisibility(View.GONE);
                        e.printStackTrace();
                    }
                } else {
                    backBtn.setEnabled(true);
                    progressLayout.setVisibility(View.GONE);
                }
            }
        });
        // A null response hides the overlay and enables back again.
        mainTask.execute("back");
    }


    private void startLoginActivity() {

        // The login screen is started before this screen finishes, so the task keeps an activity
        // in front.
        Intent intent = new Intent(SettingActivityV2.this, LoginActivity.class);
        startActivity(intent);
        finish();

    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Each case stores one switch's state. For the tab-text, undelivered, VPO and grouping
        // switches, every call after the first also broadcasts UNDELIVERED_INTENT_FILTER and sets
        // recreateMainTabActivity; the first call is absorbed by that switch's startup flag.
        switch (compoundButton.getId()) {
            case R.id.slow_conn_switch:
                OPSettingInfo.setEventQueueOnSlowConnEnabled(getApplicationContext(), isChecked);
                break;

            case R.id.compression_switch:
                // Compression on stores quality 75 and off stores 100; onCreate treats anything
                // other than 100 as on.
                if (isChecked) {
                    Log.d(TAG, "IKT-enable compression on");
                    OPSettingInfo.setImageQuality(getApplicationContext(), 75);
                } else {
                    Log.d(TAG, "IKT-enable compression off");
                    OPSettingInfo.setImageQuality(getApplicationContext(), 100);
                }

                break;

            case R.id.undo_switch:
                OPSettingInfo.setUndoEnabled(getApplicationContext(), isChecked);
                break;

            // Stores "ON" or "OFF" as text rather than a boolean.
            case R.id.tab_text_switch:
                if (isChecked) {
                    Log.d(TAG, "IKT-TabIcons displayed");
                    OPSettingInfo.setShowTabText(getApplicationContext(), "ON");
                } else {
                    Log.d(TAG, "IKT-TabIcons hided");
                    OPSettingInfo.setShowTabText(getApplicationContext(), "OFF");
                }
                if (!isOnCreateTextTabSwitch) {

                    sendBroadcast(new Intent("com.zalritra.delivery.UNDELIVERED_INTENT_FILTER"));
                    recreateMainTabActivity = true;
                }
                isOnCreateTextTabSwitch = false;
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
                    sendBroadcast(new Intent("com.zalritra.delivery.UNDELIVERED_INTENT_FILTER"));
                    recreateMainTabActivity = true;
                }
                isOnCreateUndeliveredSwitch = false;
                break;

            case R.id.enable_milkrun_switch:
                // Milkrun and current-route changes are stored only; they send no broadcast and do
                // not mark the main screen for recreation.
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


            case R.id.vpo_switch:
                if (isChecked) {
                    Log.d(TAG, "IKT-VPO-Group displayed");
                    OPSettingInfo.setVpoGroupingEnabled(getApplicationContext(), true);
                } else {
                    Log.d(TAG, "IKT-VPO-Group hided");
                    OPSettingInfo.setVpoGroupingEnabled(getApplicationContext(), false);
                }

                if (!isOnVpoGroupingShipment) {

                    sendBroadcast(new Intent("com.zalritra.delivery.UNDELIVERED_INTENT_FILTER"));
                    recreateMainTabActivity = true;
                }
                isOnVpoGroupingShipment = false;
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
                    sendBroadcast(new Intent("com.zalritra.delivery.UNDELIVERED_INTENT_FILTER"));
                    recreateMainTabActivity = true;
                }
                isOnGroupingShipmentSwitch = false;
                break;

            case R.id.ping_slide_button:
                // Offline mode is set only when checked and the stored country is exactly "India".
                // Then TimerService is stopped and AUTO_REFRESH_STORED is broadcast. Any other
                // case, such as checked with "US", sets online and starts TimerService if none
                // runs.
                if (isChecked && "India".equals(OPSettingInfo.getCountry(getApplicationContext()))) {
                    OPSettingInfo.setOffline(getApplicationContext(),true);
                    if (TimerService.getInstance() != null) {
                        TimerService.getInstance().stopSelf();
                    }
                    sendBroadcast(new Intent("com.zalritra.delivery.AUTO_REFRESH_STORED"));
                } else {
                    OPSettingInfo.setOffline(getApplicationContext(),false);
                    if (TimerService.getInstance() == null) {
                        Intent serviceIntent = new Intent(SettingActivityV2.this, TimerService.class);
                        // From API 26 a service started from here has to use
                        // startForegroundService; older versions use startService.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            startForegroundService(serviceIntent);
                        } else {
                            startService(serviceIntent);
                        }
                    }
                }
                break;


        }
    }

    /**
     * Returns true when a running service's class name equals serviceName exactly, looking at no
     * more than 100 running services; an empty list returns false.
     */
    public boolean isServiceWork(Context context, String serviceName) {
        boolean isWork = false;
        ActivityManager myManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> runningService = myManager.getRunningServices(100);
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
     * Returns a readable name for the type of the active network connection.
     */
    public String getNetworkType() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network gives "Not connected"; Wi-Fi and mobile get their own names, and any
        // other type, such as Ethernet or VPN, gives "Other".
        if (networkInfo == null) return "Not connected";
        if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            return "Wi-Fi";
        } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            return "Mobile Data";
        }
        return "Other";
    }

    private class ChangeProfileImageReceiver extends android.content.BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only logs the change and reads the stored profile picture path; no view on this
            // screen is updated.
            Log.d(TAG, "IKT-Got profile image change receiver..");
            // get current driver profile image path
            OPSettingInfo.getProfilePicturePath(getApplicationContext());
        }
    }

    private class SwitchPhoneNumberReceiver extends android.content.BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "IKT-SettingActivity-Got switch phone number receiver..");
            // Closes this screen whenever the phone number action arrives, including the one
            // exitLogin sends after logout.
            finish();
        }
    }


    class PlayStoreVersionChecker extends AsyncTask<String, String, String> {

        /**
         * Progress dialog created in onPreExecute and dismissed in onPostExecute; it cannot be
         * cancelled by the user.
         */
        SweetAlertDialog pDialog;

        @Override
        protected void onPreExecute() {
            pDialog = new SweetAlertDialog(SettingActivityV2.this, SweetAlertDialog.PROGRESS_TYPE);
            pDialog.getProgressHelper().setBarColor(ContextCompat.getColor(SettingActivityV2.this, R.color.colorPrimary));
            pDialog.setTitleText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("button_loading"));
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            // An empty string is returned when the page cannot be fetched, and onPostExecute then
            // shows nothing.
            String newVersion = "";
            try {
                String urlStr = "https://play.google.com/store/apps/details?id=com.zalritra.delivery&hl=en";
                Document document = Jsoup.connect(urlStr)
                        .timeout(30000)
                        .userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
                        .referrer("http://www.google.com")
                        .get();

                // Takes the own text of the first element marked with itemprop softwareVersion on
                // the store page.
                newVersion = document.select("div[itemprop=softwareVersion]").first().ownText();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return newVersion;
        }

        @Override
        protected void onPostExecute(String buildTagLabel) {
            if (pDialog != null) {
                pDialog.dismissWithAnimation();
            }
            if (buildTagLabel != null && !buildTagLabel.equals("")) {
                // The scraped string is passed as both the latest version and the latest build, so
                // checkPlayStoreAppVersion compares it with the current build as an integer.
                checkPlayStoreAppVersion(buildTagLabel, buildTagLabel);
            }
        }
    }


    private void requestLanguageUpdate(String clientVersion) {
        // Shows the small progress bar only, not the overlay, and leaves the buttons enabled.
        reloadLangProgressBar.setVisibility(View.VISIBLE);

        MainTask mainTask = new MainTask(SettingActivityV2.this);
        mainTask.setMainTaskListener(new MainTask.MainTaskListener() {
            @Override
            public void result(String output) {
                Log.d(TAG, "IKT-lang-update-result" + output);
                if (output != null) {
                    // The text "timeout" from MainTask means the request timed out and gets the
                    // connection-problem toast; a null reply gets the same toast.
                    if (output.equals("timeout")) {
                        Toast.makeText(getApplicationContext(), OPLanguageHandler.getInstance(getApplication()).getStringValue("dialog_connection_problem_message"), Toast.LENGTH_SHORT).show();
                    } else {
                        parseLanguageDataResult(output);
                    }
                } else {
                    Toast.makeText(SettingActivityV2.this, OPLanguageHandler.getInstance(getApplication()).getStringValue("dialog_connection_problem_message"), Toast.LENGTH_SHORT).show();
                }
            }


        });

        // Uses the stored language code only when one is marked as stored and not empty; otherwise
        // "en".
        String langCode = "en";
        if (OPSettingInfo.isLanguageStored(getApplicationContext())) {
            langCode = OPSettingInfo.getLanguage(getApplicationContext());
            if ("".equals(langCode)) {
                langCode = "en";
            }
        }

        mainTask.execute("language_update", clientVersion, langCode, SystemUtils.getVersion(SettingActivityV2.this), getApplicationContext().getPackageName());
    }

    private void parseLanguageDataResult(String output) {
        try {
            JSONObject result = new JSONObject(output);
            String status = result.optString("status");
            // Status "200" with an updateLanguage object hands it to the database; "200" without
            // it only logs, and any other status or bad JSON shows a toast.
            if (status.equals("200")) {
                if (result.has("updateLanguage")) {
                    JSONObject language = result.optJSONObject("updateLanguage");
                    OPDatabaseHandler.getInstance(getApplicationContext()).updateLanguage(language, SettingActivityV2.this);
                } else {
                    Log.d(TAG, "IKT-updateLanguage is empty, nothing to update..");
                }

            } else {
                Toast.makeText(SettingActivityV2.this, "Failed to fetch language data", Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            Toast.makeText(SettingActivityV2.this, "Failed to fetch language data", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    private void getLanguageList() {
        // Takes the busy lock: overlay, loading label and progress bar shown, exit and back
        // disabled. Each path below releases it.
        reloadLangProgressBar.setVisibility(View.VISIBLE);
        loadingLabel.setVisibility(View.VISIBLE);
        progressLayout.setVisibility(View.VISIBLE);
        exitBtn.setEnabled(false);
        backBtn.setEnabled(false);

        MainTask mainTask = new MainTask(SettingActivityV2.this);
        mainTask.setMainTaskListener(new MainTask.MainTaskListener() {
            @Override
            public void result(String output) {
                Log.d(TAG, "IKT-lang-list-result" + output);
                if (output != null) {
                    if (output.equals("timeout")) {
                        Toast.makeText(getApplicationContext(), OPLanguageHandler.getInstance(getApplication()).getStringValue("dialog_connection_problem_message"), Toast.LENGTH_SHORT).show();
                        reloadLangProgressBar.setVisibility(View.GONE);
                        loadingLabel.setVisibility(View.GONE);
                        progressLayout.setVisibility(View.GONE);
                        exitBtn.setEnabled(true);
                        backBtn.setEnabled(true);
                    } else {


                        try {
                            JSONObject result = new JSONObject(output);
                            int status = result.optInt("status");
                            // On 200 the language codes are stored and labels for the stored
                            // language are requested next; any other status shows a toast and
                            // stops there.
                            if (status == 200) {
                                JSONArray languageCodes = result.getJSONArray("languages");
                                OPDatabaseHandler.getInstance(getApplicationContext()).storeLangCode(languageCodes);
                                getLabelList(OPSettingInfo.getLanguage(getApplicationContext()));
                            } else {
                                Toast.makeText(getApplicationContext(), OPLanguageHandler.getInstance(getApplication()).getStringValue("sorry_problem_toast"), Toast.LENGTH_SHORT).show();
                            }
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
                    Toast.makeText(SettingActivityV2.this, OPLanguageHandler.getInstance(getApplication()).getStringValue("sorry_problem_toast"), Toast.LENGTH_SHORT).show();
                }
            }


        });
        mainTask.execute("get_lang_list");
    }

    private void getLabelList(String langCode) {
        // Takes the same busy lock as getLanguageList but shows the "Fetching labels..." text.
        loadingLabel.setText("Fetching labels...");
        loadingLabel.setVisibility(View.VISIBLE);
        reloadLangProgressBar.setVisibility(View.VISIBLE);
        progressLayout.setVisibility(View.VISIBLE);
        exitBtn.setEnabled(false);
        backBtn.setEnabled(false);
        MainTask mainTask = new MainTask(SettingActivityV2.this);
        mainTask.setMainTaskListener(new MainTask.MainTaskListener() {
            @Override
            public void result(String output) {
                Log.d(TAG, "IKT-label-list-result" + output);
                if (output != null) {

                    if (output.equals("timeout")) {
                        Toast.makeText(SettingActivityV2.this, OPLanguageHandler.getInstance(getApplication()).getStringValue("dialog_connection_problem_message"), Toast.LENGTH_SHORT).show();
                        reloadLangProgressBar.setVisibility(View.GONE);
                        loadingLabel.setVisibility(View.GONE);
                        progressLayout.setVisibility(View.GONE);
                        exitBtn.setEnabled(true);
                        backBtn.setEnabled(true);
                    } else {
                        // On a non-timeout response the overlay stays up; parseLabelResult and the
                        // background task take over and clear it, also on parse failure.
                        parseLabelResult(output, langCode);
                    }
                } else {
                    reloadLangProgressBar.setVisibility(View.GONE);
                    loadingLabel.setVisibility(View.GONE);
                    progressLayout.setVisibility(View.GONE);
                    exitBtn.setEnabled(true);
                    backBtn.setEnabled(true);
                    Toast.makeText(SettingActivityV2.this, OPLanguageHandler.getInstance(getApplication()).getStringValue("sorry_problem_toast"), Toast.LENGTH_SHORT).show();
                }
            }


        });
        // Sends the label request with this fixed value, the language code, the app version and
        // the package name; the reply goes to parseLabelResult unless it is null or "timeout".
        mainTask.execute("req_label_list", "569", langCode, SystemUtils.getVersion(getApplicationContext()), getApplicationContext().getPackageName());
    }

    private void parseLabelResult(String output, String langCode) {
        try {
            JSONObject result = new JSONObject(output);
            // On "200" the server's label version is stored first, then the labels array goes to
            // UpdateLanguageLabelBackground, which keeps the lock until it finishes. Any other
            // status or bad JSON releases the lock with a toast.
            if (result.optString("status").equals("200")) {
                String langVer = result.optString("langVer");
                OPSettingInfo.setCurrentLangVersion(getApplicationContext(), langVer);
                new UpdateLanguageLabelBackground(result.optJSONArray("labels"), langCode).execute();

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

    private void checkForUpdate() {
        // Progress dialog that cannot be cancelled; each of the three callbacks below dismisses
        // it.
        final SweetAlertDialog pDialog = new SweetAlertDialog(SettingActivityV2.this, SweetAlertDialog.PROGRESS_TYPE);
        pDialog.getProgressHelper().setBarColor(ContextCompat.getColor(SettingActivityV2.this, R.color.colorPrimary));
        pDialog.setTitleText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("button_loading"));
        pDialog.setCancelable(false);
        pDialog.show();

        OPMainNetworkHandler networkHandler = new OPMainNetworkHandler(SettingActivityV2.this);
        networkHandler.setMainNetworkHandlerListener(new OPMainNetworkHandler.OPMainNetworkHandlerListener() {
            @Override
            public void onResponse(String response) {
                // A null or empty response, or one that arrives while finishing, just closes the
                // progress dialog. It is not cancelable.
                if (response != null && !response.equals("") && !isFinishing()) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        String version = jsonObject.optString("version");
                        String build = jsonObject.optString("build");
                        // The version dialog appears only when build is non-empty and all digits,
                        // for example "140"; a value like "14a" closes the dialog with no message.
                        if (build != null && !build.equals("") && TextUtils.isDigitsOnly(build)) {
                            checkPlayStoreAppVersion(version, build);
                        }
                        pDialog.dismissWithAnimation();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        pDialog.dismissWithAnimation();
                    }
                } else {
                    pDialog.dismissWithAnimation();
                }
            }

            @Override
            public void onResponseWithErrorCode(String errorCode) {
                Log.d(TAG, "onResponseWithErrorCode: IKT-failed to get update version with errorCode: " + errorCode);
                // Error codes and failures are only logged; the user sees just the dialog close.
                pDialog.dismissWithAnimation();
            }

            @Override
            public void onFailure(String errorMessage) {
                Log.d(TAG, "onFailure: IKT-failed to get update version with error message: " + errorMessage);
                pDialog.dismissWithAnimation();
            }
        });
        networkHandler.checkForUpdate();
    }

    private class UpdateLanguageLabelBackground extends AsyncTask<Object, Integer, String> {
        /**
         * Labels array and language code given by parseLabelResult, passed to storeLabels in the
         * background.
         */
        private JSONArray languages;
        private String langCode;

        UpdateLanguageLabelBackground(JSONArray languages, String langCode) {
            this.languages = languages;
            this.langCode = langCode;
        }

        @Override
        protected void onPreExecute() {
            loadingLabel.setText("Storing labels...");
            loadingLabel.setVisibility(View.VISIBLE);
            reloadLangProgressBar.setVisibility(View.VISIBLE);
            progressLayout.setVisibility(View.VISIBLE);
            exitBtn.setEnabled(false);
            backBtn.setEnabled(false);
        }

        @Override
        protected String doInBackground(Object... objects) {
            // The database write runs off the main thread so a large label set does not block the
            // UI.
            OPDatabaseHandler.getInstance(getApplicationContext()).storeLabels(SettingActivityV2.this, langCode, languages);
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            loadingLabel.setVisibility(View.GONE);
            reloadLangProgressBar.setVisibility(View.GONE);
            progressLayout.setVisibility(View.GONE);
            exitBtn.setEnabled(true);
            backBtn.setEnabled(true);
            // resetHandler runs before resetLabelText, which reads every label back through the
            // same handler; the lock is released just before.
            OPLanguageHandler.getInstance(getApplicationContext()).resetHandler();
            resetLabelText();
        }

    }

    /**
     * Array adapter that shows each string in a row inflated from language_option_list, used for
     * both the closed view and the drop-down.
     */
    private class MyAdapter extends ArrayAdapter {

        private String[] listData;

        MyAdapter(Context context, int resource, String[] listData) {
            super(context, resource, listData);
            this.listData = listData;
        }

        @Override
        public View getDropDownView(int position, View convertView,
                                    ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        /**
         * A new row is inflated on every call and convertView is ignored; the row text is the
         * string at that position.
         */
        View getCustomView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = getLayoutInflater();
            View mySpinner = inflater.inflate(R.layout.language_option_list, parent, false);
            TextView main_text = (TextView) mySpinner
                    .findViewById(R.id.languageTextView);
            main_text.setText(listData[position]);
            return mySpinner;
        }
    }

}
