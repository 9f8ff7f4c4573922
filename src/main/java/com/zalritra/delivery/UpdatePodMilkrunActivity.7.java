package com.zalritra.delivery;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.zalritra.bean.OPSettingInfo;
import com.zalritra.bean.ShipmentInfo;
import com.zalritra.bean.ShipmentInfoMilkRun;
import com.zalritra.helper.OPAutoRefreshSettingReceiver;
import com.zalritra.helper.OPNetworkChangeReceiver;
import com.zalritra.httprequest.MainTask;
import com.zalritra.lang.OPLanguageHandler;
import com.zalritra.tools.OPDatabaseHandler;
import com.zalritra.tools.OPQueueHandler;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for updating proof of delivery or pickup on a milk-run stop. It collects a recipient, a
 * carton count and photos, then sends the update online or queues it. orderStatus "ETD" means
 * pickup and "ETA" means delivery.
 */
public class UpdatePodMilkrunActivity extends Activity implements ReasonCodePopupWindow.FinishListener, OPNetworkChangeReceiver.OPNetworkStateCallBack, OPAutoRefreshSettingReceiver.OPAutoRefreshSettingInterface, MainTask.OPImageUploadListener, MyLocationManager.OPLocationUpdateListener {

    private ShipmentInfoMilkRun shipmentInfoMilkRun;
    private TextView cartonCount;
    private EditText updateRecipientET, updateCountET;
    private Button undeliverableBtn, updateBtn;
    private int maxAllowedPodNum;
    private String orderStatus = "";
    private boolean isPictureRequested;
    private TextView statusTV;
    private RelativeLayout progressLayout;
    private ProgressBar progressBar;
    private List<String> filePathList = new ArrayList<>();
    private LinearLayout reasonCodeLayout;
    private String reasonCode = "";
    private AlertDialog dialog;
    private boolean isUploaded = false;
    private boolean isOnline = true;
    private boolean isQtyValidated = true;
    private boolean isShipmentUpdated = false;
    private List<String> loadingShipmentIds = new ArrayList<>();
    private List<String> unLoadingShipmentIds = new ArrayList<>();
    private Location mLocation;
    private boolean isLdrOpt = false;
    private boolean isRcvrOpt = false;
    private List<String> stopLoadingShipmentIds = new ArrayList<>();
    private List<String> finishUnloadingShipmentIds = new ArrayList<>();

    /**
     * Deletes one uploaded POD file on the server. Progress views are hidden whether or not a
     * reply arrived. A null reply does nothing more.
     */
    private void deleteData(final String parameter) {
        MainTask task = new MainTask(UpdatePodMilkrunActivity.this);
        task.setMainTaskListener(new MainTask.MainTaskListener() {
            @Override
            public void result(String s) {
                Log.d("UpdatePodMkActivity", "IKT-result-delete-file" + s);
                progressBar.setVisibility(ProgressBar.GONE);
                statusTV.setVisibility(View.GONE);
                progressLayout.setVisibility(View.GONE);
                if (s != null) {
                    try {
                        JSONObject object = new JSONObject(s);
                        String status_code = object.optString("status");
                        String announcement = object.optString("announcement");
                        // A server announcement is shown for any status, before the status code is
                        // handled. The dialog is kept in a field so its OK button can dismiss it.
                        if (announcement != null && !"".equals(announcement)) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(UpdatePodMilkrunActivity.this);
                            builder.setMessage(announcement);
                            builder.setCancelable(false);
                            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    UpdatePodMilkrunActivity.this.dialog.dismiss();
                                }
                            });
                            dialog = builder.create();
                            dialog.show();
                        }
                        // On 202, a request that requires pictures is marked not uploaded again,
                        // so the remaining files must be sent before the update goes through. 409
                        // is ignored and 403 ends the session.
                        if ("202".equals(status_code)) {
                            Toast.makeText(UpdatePodMilkrunActivity.this, OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("file_deleted_toast"), Toast.LENGTH_SHORT).show();
                            if (isPictureRequested) {
                                isUploaded = false;  // force upload if file removed
                            }

                        } else if ("409".equals(status_code)) {
                            // conflict: nothing to do
                        } else if ("403".equals(status_code)) {
                            Utils.showSessionExpiredDialog(UpdatePodMilkrunActivity.this);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        // The command name selects the delete request. The parameter identifies the file to
        // delete.
        task.execute("milkrun_delete_file", shipmentInfoMilkRun, parameter);
    }

    @Override
    public void onBackPressed() {
        proceedBackNavigation();
    }

    /**
     * Picks the list tab to return to. A caller that passed "fromList", or an update made on this
     * screen, triggers a reload broadcast. Otherwise the user goes back to the screen that opened
     * this one.
     */
    private void proceedBackNavigation(){
        if (getIntent().hasExtra("fromList")) {
            // Tab 2 is the default. An ETA order stays on tab 2 only when the milk-run status id
            // is 20, otherwise it goes to tab 1.
            int activeTabIndex = 2;
            if ("ETA".equals(orderStatus)) {
                if (getMilkrunShipmentStatusId() != 20) {
                    activeTabIndex = 1;
                }
            } else if ("ETD".equals(orderStatus) || !"DELIVERED".equals(orderStatus)) {
                activeTabIndex = 0;
            } else {
                // Tab 3 is chosen only when undeliverable shipments exist and the setting shows
                // them. Otherwise a delivered order stays on tab 2.
                if (OPDatabaseHandler.getInstance(getApplicationContext()).isUndeliverableShipmentAvailable(getApplicationContext()) && OPSettingInfo.isShowUndelivered(getApplicationContext())) {
                    activeTabIndex = 3;
                }
            }
            sendReloadDataBroadcast(activeTabIndex, false, false);
            finish();
            overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
        } else if (isShipmentUpdated) {
            int activeTabIndex = 2;
            if ("ETA".equals(orderStatus)) {
                if (getMilkrunShipmentStatusId() != 20) {
                    activeTabIndex = 1;
                }
            } else if ("ETD".equals(orderStatus) || !"DELIVERED".equals(orderStatus)) {
                activeTabIndex = 0;
            } else {
                if (OPDatabaseHandler.getInstance(getApplicationContext()).isUndeliverableShipmentAvailable(getApplicationContext()) && OPSettingInfo.isShowUndelivered(getApplicationContext())) {
                    activeTabIndex = 3;
                }
            }
            // Same tab choice as above, but the second flag is true because this screen changed a
            // shipment.
            sendReloadDataBroadcast(activeTabIndex, true, false);
            finish();
            overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
        } else {
            Intent intent = null;
            if (OPSettingInfo.isCountryStored(getApplicationContext())) {
                OPSettingInfo.getCountry(getApplicationContext());
            }
            boolean flag = false;
            if (getIntent().hasExtra("fromSlim")) {
                intent = new Intent(UpdatePodMilkrunActivity.this, UpdatePodSlimMilkrunActivity.class);
                intent.putExtra("shipment_milk_run", shipmentInfoMilkRun);
            } else if (getIntent().hasExtra("fromMilkrun")) {
                intent = null;
                flag = true;
            } else {
                intent = new Intent(UpdatePodMilkrunActivity.this, ReviewPodMilkrunActivity.class);
                intent.putExtra("shipment_milk_run", shipmentInfoMilkRun);
            }
            if (flag) {
                finish();
                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
            } else {
                startActivity(intent);
                finish();
                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
            }
        }
    }
    /**
     * True when at least one selected shipment is awaiting delivery (ETA) and needs a receipt.
     */
    private boolean isPodTwoDotO() {
        for (ShipmentInfo info : shipmentInfoMilkRun.getMilkRunShipmentList()) {
            if (info.isReceiptReq() && info.getShipmentStatus().equals("ETA") && info.isSelected()) {
                return true;
            }
        }
        return false;
    }
    /**
     * True if any shipment in the milk run has signatures enabled, whether or not it is selected.
     */
    private boolean isSignatureEnabled() {
        for (ShipmentInfo info : shipmentInfoMilkRun.getMilkRunShipmentList()) {
            if (info.isSignatureEnabled()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs before the camera opens. It re-checks the entered count and recipient, sets which
     * action buttons are enabled, and then opens the camera or handles the camera permission.
     * Every early exit turns the tapped button back on, because the caller is expected to have
     * disabled it.
     */
    private void onCameraButtonTapped(Button button) {
        // The camera is blocked when 100 MB or less of storage is free, since saved photos need
        // room.
        if (SystemUtils.getAvailableSpaceInMB() <= 100) {
            Utils.createStorageAlert(this);
            button.setEnabled(true);
            return;
        }
        // Empty fields count as "0". For example, a blank entry against 12 cartons compares 0 with
        // 12. Text that is not a number makes parseInt throw.
        String carton = "0";
        int actualCount = 0;
        if (updateCountET.getText() != null && !"".equals(updateCountET.getText().toString().trim())) {
            carton = updateCountET.getText().toString().trim();
        }
        actualCount = Integer.parseInt(carton.trim());
        String carton1 = "0";
        if (cartonCount.getText() != null && !"".equals(cartonCount.getText().toString().trim())) {
            carton1 = cartonCount.getText().toString().trim();
        }
        int totalCount = Integer.parseInt(carton1);
        if (actualCount == totalCount) {
            reasonCodeLayout.setVisibility(View.GONE);
            reasonCode = "";
            updateCountET.setText(String.valueOf(actualCount));
        } else {
            if (isQtyValidated) {
                Toast.makeText(UpdatePodMilkrunActivity.this, OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("dialog_milkrun_shipment_wrong_qty"), Toast.LENGTH_SHORT).show();
            }

        }
        if (!"".equals(updateRecipientET.getText().toString().trim())) {
            updateRecipientET.setBackgroundResource(R.drawable.edittext_round);
        } else {
            updateRecipientET.setBackgroundResource(R.drawable.edittext_round_def);
        }
        if (!"".equals(updateCountET.getText().toString())) {
            Log.d("UpdatePodMkActivity", "onCameraButtonTapped: IKT-update count is good...");
        } else {
            reasonCodeLayout.setVisibility(View.GONE);
            reasonCode = "";
        }
        if (filePathList.size() > 0) {
            // Update stays off while the count is empty. It also stays off while the recipient is
            // empty, unless the recipient is optional for this leg: loader-optional on pickup,
            // receiver-optional on delivery. When quantity validation is off, a missing field does
            // not block Update.
            if ("".equals(updateCountET.getText().toString()) || ("".equals(updateRecipientET.getText().toString()) && !("ETD".equals(orderStatus) && isLdrOpt) && !("ETA".equals(orderStatus) && isRcvrOpt))) {
                if (isQtyValidated) {
                    updateBtn.setBackgroundResource(R.drawable.ripple_effect_grey_button);
                    updateBtn.setEnabled(false);
                } else {
                    updateBtn.setBackgroundResource(R.drawable.ripple_effect_green_button);
                    updateBtn.setEnabled(true);
                }
                undeliverableBtn.setBackgroundResource(R.drawable.ripple_effect_green_button);
                undeliverableBtn.setEnabled(true);
            } else {
                if (!"".equals(updateRecipientET.getText().toString().trim())) {
                    updateRecipientET.setBackgroundResource(R.drawable.edittext_round);
                }
                // A count that differs from the carton total still allows Update. When validation
                // is on and no reason code has been chosen yet, the user is also warned.
                if (!updateCountET.getText().toString().equals(cartonCount.getText().toString())) {
                    if (isQtyValidated) {
                        if ("".equals(reasonCode)) {
                            Toast.makeText(UpdatePodMilkrunActivity.this, OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("dialog_milkrun_shipment_wrong_qty"), Toast.LENGTH_SHORT).show();
                            updateBtn.setBackgroundResource(R.drawable.ripple_effect_green_button);
                            updateBtn.setEnabled(true);
                            undeliverableBtn.setBackgroundResource(R.drawable.ripple_effect_green_button);
                            undeliverableBtn.setEnabled(true);
                        } else {
                            updateBtn.setBackgroundResource(R.drawable.ripple_effect_green_button);
                            updateBtn.setEnabled(true);
                            undeliverableBtn.setBackgroundResource(R.drawable.ripple_effect_green_button);
                            undeliverableBtn.setEnabled(true);
                        }
                    } else {
                        updateBtn.setBackgroundResource(R.drawable.ripple_effect_green_button);
                        updateBtn.setEnabled(true);
                        undeliverableBtn.setBackgroundResource(R.drawable.ripple_effect_green_button);
                        undeliverableBtn.setEnabled(true);
                    }
                } else {
                    updateBtn.setBackgroundResource(R.drawable.ripple_effect_green_button);
                    updateBtn.setEnabled(true);
                    undeliverableBtn.setBackgroundResource(R.drawable.ripple_effect_green_button);
                    undeliverableBtn.setEnabled(true);
                }
            }
        } else {
            updateBtn.setBackgroundResource(R.drawable.ripple_effect_grey_button);
            updateBtn.setEnabled(false);
            undeliverableBtn.setBackgroundResource(R.drawable.ripple_effect_green_button);
            undeliverableBtn.setEnabled(true);
        }

        // With photos already at the allowed maximum, no more are taken. The format fills in the
        // limit, for example 3.
        if (filePathList.size() == maxAllowedPodNum) {
            Toast.makeText(UpdatePodMilkrunActivity.this, String.format(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("max_picture_allowed_toast"), maxAllowedPodNum), Toast.LENGTH_SHORT).show();
            button.setEnabled(true);
        } else {
            int cameraPermission = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA);
            Log.d("UpdatePodMkActivity", "IKT-cameraPermission: " + cameraPermission);
            if (cameraPermission == PackageManager.PERMISSION_GRANTED) {
                Log.d("UpdatePodMkActivity", "IKT-camera permission granted");
                openPhotoCamera();
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(UpdatePodMilkrunActivity.this, Manifest.permission.CAMERA)) {
                Log.d("UpdatePodMkActivity", "IKT-camera permission NOT granted");
                Log.d("UpdatePodMkActivity", "IKT-camera: " + OPLanguageHandler.getInstance(UpdatePodMilkrunActivity.this).getStringValue("camera_access_needed_toast"));
                Toast.makeText(UpdatePodMilkrunActivity.this, OPLanguageHandler.getInstance(UpdatePodMilkrunActivity.this).getStringValue("camera_access_needed_toast"), Toast.LENGTH_SHORT).show();
                button.setEnabled(true);
            } else {
                Log.d("UpdatePodMkActivity", "IKT-camera permission NOT granted - request permission");
                // Request code 4 must match the code checked in the permission result handler. The
                // button is not re-enabled here, so that handler has to do it.
                ActivityCompat.requestPermissions(UpdatePodMilkrunActivity.this, new String[]{Manifest.permission.CAMERA}, 4);
            }
        }
    }

    /**
     * Uses the live fix if there is one, or else the last stored coordinates.
     */
    private void processUpdatePod() {
        String latitude;
        String longitude;
        if (mLocation != null) {
            latitude = String.valueOf(mLocation.getLatitude());
            longitude = String.valueOf(mLocation.getLongitude());
        } else {
            latitude = OPSettingInfo.getLatitude(getApplicationContext());
            longitude = OPSettingInfo.getLongitude(getApplicationContext());
        }
        if (isOnline) {
            // If queued items exist for any of these shipments, this update is queued too, so the
            // server receives them in order.
            if (OPQueueHandler.getInstance().isQueueAvailableForShipment(getApplicationContext(), getMilkrunShipmentIds())) {
                addUpdatePodToQueue(latitude, longitude);
            } else {
                // With undo enabled, an undo event is created instead of sending at once. Statuses
                // other than ETD or ETA then do nothing.
                if (OPSettingInfo.isUndoEnabled(getApplicationContext())) {
                    if (orderStatus.equals("ETD")) {
                        createUndoEvent("pickup");
                    } else if (orderStatus.equals("ETA")) {
                        createUndoEvent("pod");
                    }
                } else {
                    loadData(latitude, longitude);
                }
            }
        } else {
            if (OPSettingInfo.isUndoEnabled(getApplicationContext())) {
                if (orderStatus.equals("ETD")) {
                    createUndoEvent("pickup");
                } else if (orderStatus.equals("ETA")) {
                    createUndoEvent("pod");
                }
            } else {
                addUpdatePodToQueue(latitude, longitude);
            }
        }
    }

    public void showDialog() {
        DateTimePickerDialog dateTimePickerDialog = new DateTimePickerDialog(this, System.currentTimeMillis());
        dateTimePickerDialog.setOnDateTimeSetListener(new DateTimePickerDialog.OnDateTimeSetListener() {
            public void OnDateTimeSet(AlertDialog dialog, long date) {
            }

        });
        dateTimePickerDialog.show();
    }

    /**
     * Formats epoch milliseconds in the device time zone, for example "2020-01-31 14:05:09". A
     * null value fails on unboxing.
     */
    public static String getStringDate(Long currentTime) {
        SimpleDateFormat sdf = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss");
        String currentDateandTime = sdf.format(currentTime);
        return currentDateandTime;
    }

    /**
     * Turns the stored id strings for an event into ints. Any event name that is not listed falls
     * through to the unloading ids. An empty list gives an empty array, and an id that is not a
     * number makes parseInt throw.
     */
    private int[] getMilkrunListIdsForEvent(String event) {
        switch (event) {
            case "event_loading":
                int[] shipmentIds = new int[loadingShipmentIds.size()];
                for (int i = 0; i < loadingShipmentIds.size(); i++) {
                    shipmentIds[i] = Integer.parseInt(loadingShipmentIds.get(i));
                }
                return shipmentIds;
            case "event_stop_loading":
                int[] stopLoadingShipIds = new int[stopLoadingShipmentIds.size()];
                for (int i = 0; i < stopLoadingShipmentIds.size(); i++) {
                    stopLoadingShipIds[i] = Integer.parseInt(stopLoadingShipmentIds.get(i));
                }
                return stopLoadingShipIds;
            case "event_finish_unloading":
                int[] finishUnloadingShipIds = new int[finishUnloadingShipmentIds.size()];
                for (int i = 0; i < finishUnloadingShipmentIds.size(); i++) {
                    finishUnloadingShipIds[i] = Integer.parseInt(finishUnloadingShipmentIds.get(i));
                }
                return finishUnloadingShipIds;
        }
        int[] unloadingShipIds = new int[unLoadingShipmentIds.size()];
        for (int i = 0; i < unLoadingShipmentIds.size(); i++) {
            unloadingShipIds[i] = Integer.parseInt(unLoadingShipmentIds.get(i));
        }
        return unloadingShipIds;
    }
}
