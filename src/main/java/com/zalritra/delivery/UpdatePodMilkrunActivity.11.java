package com.zalritra.delivery;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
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
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdatePodMilkrunActivity extends Activity implements ReasonCodePopupWindow.FinishListener, OPNetworkChangeReceiver.OPNetworkStateCallBack, OPAutoRefreshSettingReceiver.OPAutoRefreshSettingInterface, MainTask.OPImageUploadListener, MyLocationManager.OPLocationUpdateListener {

    /** UI objects */
    private LinearLayout reasonCodeLayout;
    private Button choosePicBtn;
    private Button newPhotoBtn;
    private Button undeliverableBtn;
    private Button updateBtn;
    private EditText updateCountET;
    private EditText updateRecipientET;

    /** Dialog */
    private AlertDialog dialog;

    /** Shipment's details */
    private String orderStatus = "";
    private String shipNumber;
    private String reasonCode = "";
    private String recipientName = "";
    private ShipmentInfoMilkRun shipmentInfoMilkRun;

    /** Progress UI objects */
    private ProgressBar progressBar;
    private TextView statusTV;
    private RelativeLayout progressLayout;

    /** Boolean flags */
    private boolean isUploading = false;
    private boolean isShipmentUpdated = false;

    /**
     * Builds the ids in list order. Every id must parse as an int, or NumberFormatException is
     * thrown; an empty list gives an empty array.
     */
    private int[] getMilkrunShipmentIdGroup() {
        int[] result = new int[shipmentInfoMilkRun.getMilkRunShipmentList().size()];
        for (int i = 0; i < shipmentInfoMilkRun.getMilkRunShipmentList().size(); i++) {
            result[i] = Integer.parseInt(((ShipmentInfo) shipmentInfoMilkRun.getMilkRunShipmentList().get(i)).getId());
        }
        return result;
    }

    /**
     * Stores the update of all the milkrun shipments in the local queue, updates their status in the database and closes the screen.
     */
    private void addUpdatePodToQueue(String latitude, String longitude) {
        // Uses the device's default time zone and locale, so the server receives local wall-clock
        // time, e.g. "2024-03-05 14:07:09" in that zone.
        String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());

        int[] shipmentIdGroup = new int[shipmentInfoMilkRun.getMilkRunShipmentList().size()];
        for (int i = 0; i < shipmentInfoMilkRun.getMilkRunShipmentList().size(); i++) {
            shipmentIdGroup[i] = Integer.parseInt(((ShipmentInfo) shipmentInfoMilkRun.getMilkRunShipmentList().get(i)).getId());
        }

        // Throws NumberFormatException if the count field is empty or not a whole number, so the
        // field must hold a valid integer before any submission path reaches the queue.
        int updateCount = Integer.parseInt(updateCountET.getText().toString());
        if ("ETD".equals(orderStatus)) {
            // The id list is stored as its Arrays.toString form, e.g. ids 12, 15 and 20 become
            // "[12, 15, 20]", so the queue reader must parse that bracketed, comma-and-space
            // format.
            OPDatabaseHandler.getInstance(getApplicationContext()).createMilkrunPickupQueue(Arrays.toString(shipmentIdGroup), shipNumber, timestamp, String.valueOf(updateCount), reasonCode, recipientName, latitude, longitude);

            // The local status moves ahead at once without waiting for the server, so the list
            // already shows the new state while the update is still queued.
            OPDatabaseHandler.getInstance(getApplicationContext()).updateMilkrunShipmentStatus(shipmentIdGroup, "ETA");
        } else {
            OPDatabaseHandler.getInstance(getApplicationContext()).createMilkrunDeliveryQueue(Arrays.toString(shipmentIdGroup), shipNumber, timestamp, String.valueOf(updateCount), reasonCode, recipientName, latitude, longitude);

            OPDatabaseHandler.getInstance(getApplicationContext()).updateMilkrunShipmentStatus(shipmentIdGroup, "DELIVERED");
            // The delivered counter goes up by one per submission, not per shipment: a milkrun of
            // three shipments adds 1, not 3.
            int deliveredCount = OPSettingInfo.getNumDeliveredShipment(getApplicationContext());
            deliveredCount++;
            OPSettingInfo.setNumDeliveredShipment(getApplicationContext(), deliveredCount);
        }
        isShipmentUpdated = true;
        Toast.makeText(UpdatePodMilkrunActivity.this, OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("toast_no_network_add_to_queue"), Toast.LENGTH_LONG).show();

        // Starts at 3, and the branches below can also pick 0, 1 or 2 from the status the screen
        // opened with, not the status just written.
        int inboxType = 3;
        boolean isTabChanged = false;
        if ("ETA".equals(orderStatus)) {
            // Uses 2 unless undeliverable shipments exist and showing them is switched on; in that
            // case the value stays 3.
            if (!OPDatabaseHandler.getInstance(getApplicationContext()).isUndeliverableShipmentAvailable(getApplicationContext()) || !OPSettingInfo.isShowUndelivered(getApplicationContext())) {
                inboxType = 2;
            }
            isTabChanged = true;
        } else if ("ETD".equals(orderStatus)) {
            inboxType = 1;
        } else if ("DELIVERED".equals(orderStatus)) {
            if (!OPDatabaseHandler.getInstance(getApplicationContext()).isUndeliverableShipmentAvailable(getApplicationContext()) || !OPSettingInfo.isShowUndelivered(getApplicationContext())) {
                inboxType = 2;
            }
        } else {
            inboxType = 0;
        }
        // The listing screens reload from the local database before this screen closes, so they
        // see the queued status change.
        sendReloadDataBroadcast(inboxType, true, isTabChanged);

        UpdatePodMilkrunActivity.this.finish();
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    /**
     * Sends the pickup or delivery of the whole milkrun in one request. On timeout, a null result
     * or a body that is not JSON, the update falls back to the local queue instead of being lost.
     */
    private void loadData(String latitude, String longitude) {
        progressBar.setVisibility(View.VISIBLE);
        statusTV.setVisibility(View.VISIBLE);
        progressLayout.setVisibility(View.VISIBLE);

        // Blocks a second submission while the request runs. Only the 403 branch turns these
        // controls on again; the other outcomes close the screen.
        updateBtn.setEnabled(false);
        undeliverableBtn.setEnabled(false);
        reasonCodeLayout.setEnabled(false);

        // Marks a request as running; only the 403 branch sets it back to false.
        isUploading = true;

        MainTask mainTask = new MainTask(this);
        mainTask.setMainTaskListener(new MainTask.MainTaskListener() {

            @Override
            public void result(String result) {
                Log.d("UpdatePodMkActivity", "IKT-result-pod-submission: " + result);

                progressBar.setVisibility(View.GONE);
                statusTV.setVisibility(View.GONE);
                progressLayout.setVisibility(View.GONE);
                if (result != null) {
                    // The task reports a timeout with this exact string in place of a body, so the
                    // string must match what MainTask returns.
                    if (result.equals("timeout")) {
                        addUpdatePodToQueue(latitude, longitude);
                    } else {
                        try {
                            JSONObject object = new JSONObject(result);
                            String statusCode = object.optString("status");
                            String announcement = object.optString("announcement");
                            // optString returns "" for a missing key, so the dialog shows only
                            // when the server sends a non-empty announcement, whatever the status
                            // code.
                            if (announcement != null && !"".equals(announcement)) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(UpdatePodMilkrunActivity.this);
                                builder.setMessage(announcement);
                                builder.setCancelable(false);
                                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Dismisses through the field, which holds the latest
                                        // dialog built here; a later announcement replaces the
                                        // reference.
                                        UpdatePodMilkrunActivity.this.dialog.dismiss();
                                    }
                                });
                                dialog = builder.create();
                                dialog.show();
                            }

                            int inboxType = 3;
                            // Upload success (Status code is 202)
                            if ("202".equals(statusCode)) {
                                boolean isTabChanged = false;
                                // A pickup moves the group from ETD to ETA; every other status is
                                // treated as a delivery.
                                if ("ETD".equals(orderStatus)) {
                                    // The id array is built again for each call; it must match the
                                    // list the request was sent with.
                                    OPDatabaseHandler.getInstance(getApplicationContext()).updateMilkrunShipmentStatus(getMilkrunShipmentIdGroup(), "ETA");
                                    Utils.sendSubmitPickupMilkrunBroadcast(getApplicationContext(), Arrays.toString(getMilkrunShipmentIdGroup()), orderStatus);
                                } else {
                                    OPDatabaseHandler.getInstance(getApplicationContext()).updateMilkrunShipmentStatus(getMilkrunShipmentIdGroup(), "DELIVERED");
                                    int deliveredCount = OPSettingInfo.getNumDeliveredShipment(getApplicationContext());
                                    deliveredCount++;
                                    OPSettingInfo.setNumDeliveredShipment(getApplicationContext(), deliveredCount);

                                    // The broadcast carries the same bracketed id string as the
                                    // queue entry, so its receivers read both the same way.
                                    Utils.sendSubmitDeliveryMilkrunBroadcast(getApplicationContext(), Arrays.toString(getMilkrunShipmentIdGroup()), orderStatus);
                                }
                                if ("ETA".equals(orderStatus)) {
                                    if (!OPDatabaseHandler.getInstance(getApplicationContext()).isUndeliverableShipmentAvailable(getApplicationContext()) || !OPSettingInfo.isShowUndelivered(getApplicationContext())) {
                                        inboxType = 2;
                                    }
                                    isTabChanged = true;
                                } else if ("ETD".equals(orderStatus)) {
                                    inboxType = 1;
                                } else if ("DELIVERED".equals(orderStatus)) {
                                    if (!OPDatabaseHandler.getInstance(getApplicationContext()).isUndeliverableShipmentAvailable(getApplicationContext()) || !OPSettingInfo.isShowUndelivered(getApplicationContext())) {
                                        inboxType = 2;
                                    }
                                } else {
                                    inboxType = 0;
                                }
                                sendReloadDataBroadcast(inboxType, true, isTabChanged);

                                // Set just before finish so the close handling sees the shipment
                                // as updated.
                                isShipmentUpdated = true;
                                UpdatePodMilkrunActivity.this.finish();
                                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                            }
                            // Shipment's status is changed, refresh to update shipment's status
                            else if ("409".equals(statusCode)) {
                                Toast.makeText(UpdatePodMilkrunActivity.this, OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("statuschanged"), Toast.LENGTH_SHORT).show();

                                // After a status clash the tab choice differs from the success
                                // case: ETA chooses 1 and ETD chooses 0, and the tab-change flag
                                // stays false.
                                if ("ETA".equals(orderStatus)) {
                                    inboxType = 1;
                                } else if ("ETD".equals(orderStatus)) {
                                    inboxType = 0;
                                } else if ("DELIVERED".equals(orderStatus)) {
                                    if (!OPDatabaseHandler.getInstance(getApplicationContext()).isUndeliverableShipmentAvailable(getApplicationContext()) || !OPSettingInfo.isShowUndelivered(getApplicationContext())) {
                                        inboxType = 2;
                                    }
                                } else {
                                    inboxType = 0;
                                }
                                sendReloadDataBroadcast(inboxType, true, false);

                                UpdatePodMilkrunActivity.this.finish();
                                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                            }
                            // Invalid access token
                            else if ("403".equals(statusCode)) {
                                // A 403 leaves the screen open with every control turned on again,
                                // so the driver can sign in again and resend.
                                updateBtn.setEnabled(true);
                                undeliverableBtn.setEnabled(true);

                                choosePicBtn.setEnabled(true);
                                newPhotoBtn.setEnabled(true);
                                updateCountET.setEnabled(true);
                                updateRecipientET.setEnabled(true);
                                reasonCodeLayout.setEnabled(true);

                                isUploading = false;

                                Utils.showSessionExpiredDialog(UpdatePodMilkrunActivity.this);
                            }
                            // Shipment not found, refresh the list
                            else if ("404".equals(statusCode)) {
                                // Not found is handled like a status clash: the list reloads and
                                // the screen closes without changing local data.
                                if ("ETA".equals(orderStatus)) {
                                    inboxType = 1;
                                } else if ("ETD".equals(orderStatus)) {
                                    inboxType = 0;
                                } else if ("DELIVERED".equals(orderStatus)) {
                                    if (!OPDatabaseHandler.getInstance(getApplicationContext()).isUndeliverableShipmentAvailable(getApplicationContext()) || !OPSettingInfo.isShowUndelivered(getApplicationContext())) {
                                        inboxType = 2;
                                    }
                                } else {
                                    inboxType = 0;
                                }
                                sendReloadDataBroadcast(inboxType, true, false);

                                Toast.makeText(UpdatePodMilkrunActivity.this, OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("statuschanged"), Toast.LENGTH_SHORT).show();

                                UpdatePodMilkrunActivity.this.finish();
                                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                            }
                        } catch (JSONException e) {
                            addUpdatePodToQueue(latitude, longitude);
                            e.printStackTrace();
                        }
                    }
                } else {
                    addUpdatePodToQueue(latitude, longitude);
                }
            }
        });

        // The timestamp and count are read when the request is sent, not when the response
        // arrives.
        String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
        // Throws NumberFormatException on an empty or non-numeric count before any request is
        // sent; the spinner stays visible and the buttons stay off.
        int updateCount = Integer.parseInt(updateCountET.getText().toString());
        // The action name tells MainTask which endpoint to use; the arguments after it are read in
        // this position order.
        if ("ETD".equals(orderStatus)) {
            mainTask.execute("pickup_milkrun_shipment", shipmentInfoMilkRun, "", timestamp, String.valueOf(updateCount), reasonCode, recipientName, latitude, longitude);
        } else {
            mainTask.execute("deliver_milkrun_shipment", shipmentInfoMilkRun, "", timestamp, String.valueOf(updateCount), reasonCode, recipientName, latitude, longitude);
        }
    }

    /**
     * Reports the milkrun as undeliverable with the driver's remarks. This request sends no count,
     * reason code or recipient.
     */
    private void submitUndeliverable(String remarks, String latitude, String longitude) {
        progressBar.setVisibility(View.VISIBLE);
        statusTV.setVisibility(View.VISIBLE);
        progressLayout.setVisibility(View.VISIBLE);

        updateBtn.setEnabled(false);
        undeliverableBtn.setEnabled(false);
        reasonCodeLayout.setEnabled(false);

        isUploading = true;

        MainTask mainTask = new MainTask(this);
        mainTask.setMainTaskListener(new MainTask.MainTaskListener() {

            @Override
            public void result(String result) {
                Log.d("UpdatePodMkActivity", "IKT-result-undeliverable" + result);
                progressBar.setVisibility(View.GONE);
                statusTV.setVisibility(View.GONE);
                progressLayout.setVisibility(View.GONE);
                if (result != null) {
                    // A timeout or null result runs the same queue path as a normal update, which
                    // records a pickup or delivery queue entry and the matching local status.
                    if (result.equals("timeout")) {
                        addUpdatePodToQueue(latitude, longitude);
                    } else {
                        try {
                            JSONObject object = new JSONObject(result);
                            String statusCode = object.optString("status");
                            String announcement = object.optString("announcement");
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

                            int inboxType = 3;
                            // Upload success (Status code is 202)
                            if ("202".equals(statusCode)) {
                                // A successful undeliverable report leaves local shipment status
                                // and the delivered counter as they are; it only reloads the list
                                // and closes.
                                if ("ETA".equals(orderStatus)) {
                                    inboxType = 1;
                                } else if ("ETD".equals(orderStatus)) {
                                    inboxType = 0;
                                } else if ("DELIVERED".equals(orderStatus)) {
                                    if (!OPDatabaseHandler.getInstance(getApplicationContext()).isUndeliverableShipmentAvailable(getApplicationContext()) || !OPSettingInfo.isShowUndelivered(getApplicationContext())) {
                                        inboxType = 2;
                                    }
                                } else {
                                    inboxType = 0;
                                }
                                sendReloadDataBroadcast(inboxType, true, false);

                                isShipmentUpdated = true;
                                UpdatePodMilkrunActivity.this.finish();
                                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                            }
                            // Shipment's status is changed, refresh to update shipment's status
                            else if ("409".equals(statusCode)) {

                                Toast.makeText(UpdatePodMilkrunActivity.this, OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("statuschanged"), Toast.LENGTH_SHORT).show();

                                if ("ETA".equals(orderStatus)) {
                                    inboxType = 1;
                                } else if ("ETD".equals(orderStatus)) {
                                    inboxType = 0;
                                } else if ("DELIVERED".equals(orderStatus)) {
                                    if (!OPDatabaseHandler.getInstance(getApplicationContext()).isUndeliverableShipmentAvailable(getApplicationContext()) || !OPSettingInfo.isShowUndelivered(getApplicationContext())) {
                                        inboxType = 2;
                                    }
                                } else {
                                    inboxType = 0;
                                }
                                sendReloadDataBroadcast(inboxType, true, false);

                                UpdatePodMilkrunActivity.this.finish();
                                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                            }
                            // Invalid access token
                            else if ("403".equals(statusCode)) {
                                updateBtn.setEnabled(true);
                                undeliverableBtn.setEnabled(true);

                                choosePicBtn.setEnabled(true);
                                newPhotoBtn.setEnabled(true);
                                updateCountET.setEnabled(true);
                                updateRecipientET.setEnabled(true);
                                reasonCodeLayout.setEnabled(true);

                                isUploading = false;

                                Utils.showSessionExpiredDialog(UpdatePodMilkrunActivity.this);
                            }
                            // Shipment not found, refresh the list
                            else if ("404".equals(statusCode)) {
                                if ("ETA".equals(orderStatus)) {
                                    inboxType = 1;
                                } else if ("ETD".equals(orderStatus)) {
                                    inboxType = 0;
                                } else if ("DELIVERED".equals(orderStatus)) {
                                    if (!OPDatabaseHandler.getInstance(getApplicationContext()).isUndeliverableShipmentAvailable(getApplicationContext()) || !OPSettingInfo.isShowUndelivered(getApplicationContext())) {
                                        inboxType = 2;
                                    }
                                } else {
                                    inboxType = 0;
                                }
                                sendReloadDataBroadcast(inboxType, true, false);

                                Toast.makeText(UpdatePodMilkrunActivity.this, OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("statuschanged"), Toast.LENGTH_SHORT).show();

                                UpdatePodMilkrunActivity.this.finish();
                                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    addUpdatePodToQueue(latitude, longitude);
                }
            }
        });

        // Passes an empty string in the third position like the update call, with remarks where
        // that call puts the timestamp.
        mainTask.execute("submit_undeliverable_milkrun", shipmentInfoMilkRun, "", remarks, latitude, longitude);
    }
}
