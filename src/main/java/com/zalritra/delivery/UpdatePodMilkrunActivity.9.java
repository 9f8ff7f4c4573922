package com.zalritra.delivery;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The screen for updating proof of delivery on a milk run. It handles load, unload, stop-load and
 * finish-unload events for the grouped shipments.
 */
public class UpdatePodMilkrunActivity extends Activity implements ReasonCodePopupWindow.FinishListener, OPNetworkChangeReceiver.OPNetworkStateCallBack, OPAutoRefreshSettingReceiver.OPAutoRefreshSettingInterface, MainTask.OPImageUploadListener, MyLocationManager.OPLocationUpdateListener{

    private LinearLayout actualCountValLayout, loaderRecipientLayout, updateAndUndeliverLayout, reasonCodeLayout;
    private RelativeLayout uploadImageLayout;
    private Button updateBtn, undeliverableBtn, choosePicBtn, newPhotoBtn;
    private Button loadUnloadButton;
    private EditText updateCountET, updateRecipientET;
    private AlertDialog dialog;
    private ShipmentInfoMilkRun shipmentInfoMilkRun;
    private LinearLayout layout2;
    private String orderStatus = "";
    private boolean isUploading = false;
    private boolean isShipmentUpdated = false;
    private List<String> loadingShipmentIds = new ArrayList<>();
    private List<String> unLoadingShipmentIds = new ArrayList<>();
    private boolean isStopLoadAvailable = false;
    private List<String> stopLoadingShipmentIds = new ArrayList<>();
    private boolean isFinishUnloadingAvailable = false;
    private List<String> finishUnloadingShipmentIds = new ArrayList<>();

    /**
     * Sends one milk-run load or unload event for the shipment IDs collected for that event, then
     * updates the UI and local status from the reply. Replies that time out, are null or cannot be
     * parsed are queued to be resent with the same event and coordinates.
     */
    private void updateLoadingUnloadingEvent(final String event, String latitude, String longitude) {
        // The button shows a progress label while the request runs. Later branches replace it or
        // hide the button.
        loadUnloadButton.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("button_loading"));
        MainTask mainTask = new MainTask(UpdatePodMilkrunActivity.this);
        mainTask.setMainTaskListener(new MainTask.MainTaskListener() {
            @Override
            public void result(String result) {

                Log.d("UpdatePodMkActivity", "IKT-result-loading-unloading-milkrun: " + result);
                if (result != null) {

                    // The literal "timeout" is checked before JSON parsing, because it is not a
                    // JSON document.
                    if (result.equals("timeout")) {
                        // Queue the event to be sent again later
                        createLoadUnloadingEventQueue(event, latitude, longitude);
                    } else {
                        try {

                            String status, announcement;
                            JSONObject jSONObject = new JSONObject(result);
                            status = jSONObject.optString("status");
                            announcement = jSONObject.optString("announcement");
                            // optString returns an empty string when the key is absent, so an
                            // empty announcement is skipped and no dialog is shown. The
                            // announcement is shown whatever status comes with it.
                            if (announcement != null && !"".equals(announcement)) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(UpdatePodMilkrunActivity.this);
                                builder.setMessage(announcement);
                                builder.setCancelable(false);
                                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int whichButton) {
                                        // This dismisses the shared dialog field, which at this
                                        // point holds the dialog created just below.
                                        dialog.dismiss();
                                    }
                                });
                                dialog = builder.create();
                                dialog.show();
                            }

                            if ("202".equals(status)) {

                                // The IDs are taken from every shipment in the milk run, not from
                                // the per-event ID list that was sent. The local status update
                                // therefore covers the whole group.
                                int[] shipmentIdArray = new int[shipmentInfoMilkRun.getMilkRunShipmentList().size()];
                                for (int i = 0; i < shipmentInfoMilkRun.getMilkRunShipmentList().size(); i++) {
                                    // Each shipment ID is parsed as an int. An ID that is not
                                    // numeric throws NumberFormatException, which the
                                    // JSONException catch below does not handle.
                                    shipmentIdArray[i] = Integer.parseInt(((ShipmentInfo) shipmentInfoMilkRun.getMilkRunShipmentList().get(i)).getId());
                                }

                                // This is set only on a 202 reply. Timeouts, queued events and
                                // error statuses leave it unchanged.
                                isShipmentUpdated = true;

                                updateBtn.setVisibility(View.VISIBLE);
                                loadUnloadButton.setVisibility(View.GONE);
                                layout2.setVisibility(View.VISIBLE);
                                actualCountValLayout.setVisibility(View.VISIBLE);
                                loaderRecipientLayout.setVisibility(View.VISIBLE);
                                uploadImageLayout.setVisibility(View.VISIBLE);

                                switch (event) {
                                    case "event_loading":
                                        Toast.makeText(UpdatePodMilkrunActivity.this, OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("toast_loading_event_success"), Toast.LENGTH_SHORT).show();
                                        // The local database status is written for all shipments
                                        // before the availability check runs, so that check sees
                                        // the new status.
                                        OPDatabaseHandler.getInstance(getApplicationContext()).updateMilkrunShipmentStatusId(shipmentIdArray, String.valueOf(13));
                                        // This call sets isStopLoadAvailable, so it has to run
                                        // before the branch reads that flag.
                                        checkIsStopLoadingAvailable();
                                        if (isStopLoadAvailable) {
                                            loadUnloadButton.setVisibility(View.VISIBLE);
                                            loadUnloadButton.setEnabled(true);
                                            loadUnloadButton.setBackgroundResource(R.drawable.ripple_effect_main_button);
                                            updateBtn.setVisibility(View.GONE);
                                            loadUnloadButton.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("button_stop_load_text"));
                                            // In both branches the status is set to 13 before the
                                            // activity closes or stays open. Reload tab 0 matches
                                            // the ETD mapping used in the 409 and 404 handling.
                                            updateMilkrunShipmentStatusId(13);
                                            sendReloadDataBroadcast(0, true, false);
                                            finish();
                                            overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                                        } else {
                                            updateBtn.setVisibility(View.VISIBLE);
                                            loadUnloadButton.setVisibility(View.GONE);
                                            updateMilkrunShipmentStatusId(13);
                                            updateAndUndeliverLayout.setVisibility(View.VISIBLE);
                                            undeliverableBtn.setVisibility(View.GONE);
                                        }
                                        break;
                                    case "event_unloading":
                                        Toast.makeText(UpdatePodMilkrunActivity.this, OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("toast_unloading_event_success"), Toast.LENGTH_SHORT).show();
                                        OPDatabaseHandler.getInstance(getApplicationContext()).updateMilkrunShipmentStatusId(shipmentIdArray, String.valueOf(14));
                                        // Unlike loading, the status is updated here before the
                                        // finish-unloading check. Reload tab 1 matches the ETA
                                        // mapping.
                                        updateMilkrunShipmentStatusId(14);
                                        // This call sets isFinishUnloadingAvailable, so it must
                                        // run before the branch below.
                                        checkIsFinishUnloadingAvailable();
                                        if (isFinishUnloadingAvailable) {
                                            loadUnloadButton.setVisibility(View.VISIBLE);
                                            loadUnloadButton.setEnabled(true);
                                            loadUnloadButton.setBackgroundResource(R.drawable.ripple_effect_main_button);
                                            updateBtn.setVisibility(View.GONE);
                                            loadUnloadButton.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("button_finish_unloading_text"));
                                            sendReloadDataBroadcast(1, true, false);
                                            finish();
                                            overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                                        } else {
                                            updateAndUndeliverLayout.setVisibility(View.VISIBLE);
                                            undeliverableBtn.setVisibility(View.GONE);
                                            updateBtn.setVisibility(View.VISIBLE);
                                            loadUnloadButton.setVisibility(View.GONE);
                                        }
                                        break;
                                    case "event_stop_loading":
                                        Toast.makeText(UpdatePodMilkrunActivity.this, OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("toast_stop_loading_event_success"), Toast.LENGTH_SHORT).show();
                                        OPDatabaseHandler.getInstance(getApplicationContext()).updateMilkrunShipmentStatusId(shipmentIdArray, String.valueOf(22));
                                        updateBtn.setVisibility(View.VISIBLE);
                                        updateAndUndeliverLayout.setVisibility(View.VISIBLE);
                                        undeliverableBtn.setVisibility(View.GONE);
                                        loadUnloadButton.setVisibility(View.GONE);
                                        updateMilkrunShipmentStatusId(22);
                                        break;
                                    case "event_finish_unloading":
                                        Toast.makeText(UpdatePodMilkrunActivity.this, OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("toast_finish_unloading_event_success"), Toast.LENGTH_SHORT).show();
                                        OPDatabaseHandler.getInstance(getApplicationContext()).updateMilkrunShipmentStatusId(shipmentIdArray, String.valueOf(24));
                                        updateBtn.setVisibility(View.VISIBLE);
                                        updateAndUndeliverLayout.setVisibility(View.VISIBLE);
                                        undeliverableBtn.setVisibility(View.GONE);
                                        loadUnloadButton.setVisibility(View.GONE);
                                        updateMilkrunShipmentStatusId(24);
                                        break;
                                    default:
                                        break;
                                }
                            } else if ("409".equals(status)) {

                                Toast.makeText(UpdatePodMilkrunActivity.this, OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("statuschanged"), Toast.LENGTH_SHORT).show();

                                int i = 0;
                                // This maps orderStatus to the tab index sent with the reload
                                // broadcast: ETD is 0, ETA is 1, DELIVERED is 2, and DELIVERED is
                                // 3 when undeliverable shipments exist and showing them is
                                // enabled. Any other value, including the initial empty string,
                                // falls back to 0.
                                if ("ETA".equals(orderStatus)) {
                                    i = 1;
                                } else if ("ETD".equals(orderStatus)) {
                                    i = 0;
                                } else if ("DELIVERED".equals(orderStatus)) {
                                    if ((OPDatabaseHandler.getInstance(getApplicationContext()).isUndeliverableShipmentAvailable(getApplicationContext()) &&
                                            OPSettingInfo.isShowUndelivered(getApplicationContext()))) {
                                        i = 3;
                                    } else {
                                        i = 2;
                                    }
                                }

                                // The reload is broadcast before finish(), so the list screen gets
                                // the current tab index while this screen closes.
                                sendReloadDataBroadcast(i, true, false);
                                finish();
                                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                            } else if ("403".equals(status)) {

                                // On a 403 the input controls are enabled again and isUploading is
                                // cleared, so the screen can be used once the session is renewed.
                                updateBtn.setEnabled(true);
                                choosePicBtn.setEnabled(true);
                                newPhotoBtn.setEnabled(true);
                                updateCountET.setEnabled(true);
                                updateRecipientET.setEnabled(true);
                                reasonCodeLayout.setEnabled(true);

                                isUploading = false;
                                Utils.showSessionExpiredDialog(UpdatePodMilkrunActivity.this);
                                // Only the button label goes back to the event's starting text.
                                // The event is not queued, so it must be triggered again by hand.
                                switch (event) {
                                    case "event_loading":
                                        loadUnloadButton.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("button_load_text"));
                                        updateAndUndeliverLayout.setVisibility(View.VISIBLE);
                                        undeliverableBtn.setVisibility(View.GONE);
                                        break;
                                    case "event_unloading":
                                        loadUnloadButton.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("button_unload_text"));
                                        updateAndUndeliverLayout.setVisibility(View.VISIBLE);
                                        undeliverableBtn.setVisibility(View.GONE);
                                        break;
                                    case "event_stop_loading":
                                        loadUnloadButton.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("button_stop_load_text"));
                                        updateAndUndeliverLayout.setVisibility(View.VISIBLE);
                                        undeliverableBtn.setVisibility(View.GONE);
                                        break;
                                    case "event_finish_unloading":
                                        loadUnloadButton.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("button_finish_unloading_text"));
                                        updateAndUndeliverLayout.setVisibility(View.VISIBLE);
                                        undeliverableBtn.setVisibility(View.GONE);
                                        break;
                                }


                            } else if ("404".equals(status)) {

                                // This uses the same tab mapping as the 409 case. It is
                                // duplicated, so changes must be made in both places.
                                int i = 0;
                                if ("ETA".equals(orderStatus)) {
                                    i = 1;
                                } else if ("ETD".equals(orderStatus)) {
                                    i = 0;
                                } else if ("DELIVERED".equals(orderStatus)) {
                                    if ((OPDatabaseHandler.getInstance(getApplicationContext()).isUndeliverableShipmentAvailable(getApplicationContext()) &&
                                            OPSettingInfo.isShowUndelivered(getApplicationContext()))) {
                                        i = 3;
                                    } else {
                                        i = 2;
                                    }
                                }

                                sendReloadDataBroadcast(i, true, false);
                                // Here the toast comes after the broadcast, while in the 409 case
                                // it comes before. Both then close the screen.
                                Toast.makeText(UpdatePodMilkrunActivity.this, OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("statuschanged"), Toast.LENGTH_SHORT).show();
                                finish();
                                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                            }
                        } catch (JSONException e) {

                            // A reply that is not valid JSON is treated like a timeout, and the
                            // event is queued to be resent.
                            createLoadUnloadingEventQueue(event, latitude, longitude);

                            e.printStackTrace();
                        }
                    }
                } else {

                    // A null result means no usable reply, so the event is queued to be resent
                    // instead of being dropped.
                    createLoadUnloadingEventQueue(event, latitude, longitude);
                }
            }
        });

        String eventType;
        String shipmentIds;
        // This maps the UI event name to the server event type and chooses which collected ID list
        // is sent.
        switch (event) {
            case "event_loading":
                eventType = "milkrun_event_loading";
                String[] shipmentIDStringArr = new String[loadingShipmentIds.size()];
                loadingShipmentIds.toArray(shipmentIDStringArr);
                // Arrays.toString sends the IDs as one bracketed, comma-separated string. For
                // example, IDs "101" and "102" become "[101, 102]", and an empty list becomes
                // "[]". The receiving side has to parse this format.
                shipmentIds = Arrays.toString(shipmentIDStringArr);
                break;
            case "event_unloading":
                eventType = "milkrun_event_unloading";
                String[] unLoadingShipmentIDStringArr = new String[unLoadingShipmentIds.size()];
                unLoadingShipmentIds.toArray(unLoadingShipmentIDStringArr);
                shipmentIds = Arrays.toString(unLoadingShipmentIDStringArr);
                break;
            case "event_stop_loading":
                eventType = "milkrun_event_stop_loading";
                String[] stopLoadingShipmentIDStringArr = new String[stopLoadingShipmentIds.size()];
                stopLoadingShipmentIds.toArray(stopLoadingShipmentIDStringArr);
                shipmentIds = Arrays.toString(stopLoadingShipmentIDStringArr);
                break;
            case "event_finish_unloading":
                eventType = "milkrun_event_finish_unloading";
                String[] finishUnloadingShipmentIDStringArr = new String[finishUnloadingShipmentIds.size()];
                finishUnloadingShipmentIds.toArray(finishUnloadingShipmentIDStringArr);
                shipmentIds = Arrays.toString(finishUnloadingShipmentIDStringArr);
                break;
            default:
                // Unknown events are sent as loading events
                eventType = "milkrun_event_loading";
                String[] defaultShipmentIDStringArr = new String[loadingShipmentIds.size()];
                loadingShipmentIds.toArray(defaultShipmentIDStringArr);
                shipmentIds = Arrays.toString(defaultShipmentIDStringArr);
                break;
        }

        Log.d("UpdatePodMkActivity", "IKT-group: " + shipmentIds);
        // The request starts only after the listener is attached, so every reply reaches the
        // handler. The timestamp uses the device's default locale and clock, and is taken when the
        // request is sent, not when the reply comes back.
        mainTask.execute(eventType, shipmentIds, "", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date()), latitude, longitude);
    }

}
