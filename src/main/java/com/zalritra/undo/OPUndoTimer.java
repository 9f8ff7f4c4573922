/*
 * Counts down one pending undo of a delivery event and, once the window closes, commits that
 * event. A java.util.Timer posts a message each second to a Handler. The Handler computes the
 * elapsed time from startDate, reports it to the callback and updates the optional label, bar and
 * button. When elapsed reaches interval it calls onTimerFinish, which re-enables the button,
 * cancels the timer, removes the undo record, updates local status for pickup or delivery events,
 * and then either sends the event or stores it with its pictures in local queues. Server success
 * triggers uploads of the saved pictures, and failed uploads also fall back to the queues.
 */
package com.zalritra.undo;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.zalritra.bean.OPSettingInfo;
import com.zalritra.bean.ShipmentInfo;
import com.zalritra.bean.ShipmentInfoMilkRun;
import com.zalritra.bean.event.OPDeliveryInfo;
import com.zalritra.bean.event.OPLoadUnloadInfo;
import com.zalritra.bean.event.OPLoadUnloadMilkrunInfo;
import com.zalritra.bean.event.OPPickupInfo;
import com.zalritra.bean.queue.OPePodQueueInfo;
import com.zalritra.bean.undo.OPUndoInfo;
import com.zalritra.bean.undo.OPUndoPicInfo;
import com.zalritra.delivery.R;
import com.zalritra.delivery.SystemUtils;
import com.zalritra.delivery.Utils;
import com.zalritra.httprequest.Api;
import com.zalritra.httprequest.MainTask;
import com.zalritra.httprequest.OPMainNetworkHandler;
import com.zalritra.lang.OPLanguageHandler;
import com.zalritra.tools.OPDatabaseHandler;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances come from Builder. The action button is not a builder option and is attached only
 * through setActionButton.
 */
public class OPUndoTimer {

    private static final String TAG = "OPUndoTimer";
    /**
     * Optional. When it is null, the tick handler skips the elapsed-time report.
     */
    private OPUndoTimerCallback timerCallback;

    /**
     * The pending event. Its type string selects nearly every branch below: the four
     * pickup/delivery types pickup, pod, pickupsku and podsku, versus load-type events. Its entity
     * JSON is parsed into the bean each branch needs. The tick handler and stop() use it directly,
     * so it must be set before start().
     */
    private OPUndoInfo undoInfo;


    /**
     * Start of the undo window. Each tick passes it to Utils.getTimeDiff together with the current
     * time formatted by dateFormat.
     */
    private String startDate;
    /**
     * Length of the undo window in seconds (Settings allow 20 to 90), the unit that
     * Utils.getTimeDiff returns.
     */
    private int interval = 20;
    /**
     * Used only inside the Handler callback, so it is not shared across threads.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    /**
     * Null until start() and again after stop(). A cancelled Timer cannot accept new tasks, so
     * stop() clears it and the next start() creates a fresh one.
     */
    private Timer mTimer;

    /**
     * Optional views. Each is null-checked before use, so a timer can run with no UI attached.
     */
    private TextView progressLabel;
    private ProgressBar progressBar;

    /**
     * Disabled and greyed on every tick while the undo is pending. onTimerFinish enables it again
     * and picks its background from its label.
     */
    private Button actionButton;
    /**
     * Made visible on each tick before expiry and hidden at the end of onTimerFinish.
     */
    private View containerView;

    /**
     * Needed by onTimerFinish, stop() and every queue or network step, for toasts, language
     * strings, the database and broadcasts.
     */
    private Context context;

    /**
     * Used by Builder.build(). Stores every reference as given, with no checks.
     */
    private OPUndoTimer(Context context, OPUndoTimerCallback timerCallback, String startDate, int interval, TextView progressLabel, ProgressBar progressBar, View container, OPUndoInfo undoInfo) {
        this.timerCallback = timerCallback;
        this.startDate = startDate;
        this.interval = interval;
        this.progressLabel = progressLabel;
        this.progressBar = progressBar;
        this.containerView = container;
        this.undoInfo = undoInfo;
        this.context = context;
    }


    /**
     * Sets only the start and the interval. Context, views and undoInfo stay null, and context has
     * no setter.
     */
    private OPUndoTimer(String startDate, int interval) {
        this.startDate = startDate;
        this.interval = interval;
    }

    public void setTimerCallback(OPUndoTimerCallback timerCallback) {
        this.timerCallback = timerCallback;
    }

    public OPUndoInfo getUndoInfo() {
        return undoInfo;
    }

    public void setUndoInfo(OPUndoInfo undoInfo) {
        this.undoInfo = undoInfo;
    }

    public TextView getProgressLabel() {
        return progressLabel;
    }

    public void setProgressLabel(TextView progressLabel) {
        this.progressLabel = progressLabel;
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }

    public void setProgressBar(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    public Button getActionButton() {
        return actionButton;
    }

    public void setActionButton(Button actionButton) {
        this.actionButton = actionButton;
    }

    public View getContainerView() {
        return containerView;
    }

    public void setContainerView(View containerView) {
        this.containerView = containerView;
    }

    /**
     * Created without a Looper argument, so it binds to the looper of the thread that constructs
     * this object, and that thread must have one. The Timer thread only posts messages; all view
     * updates and the finish logic run on this Handler's thread.
     */
    private Handler timerMessage = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Only what == 1 is handled, which is the value start() posts.
            if (msg.what == 1) {

                Date currentDate = new Date();
                String currentDateString = dateFormat.format(currentDate);
                // Elapsed time in whatever unit getTimeDiff returns; interval is compared in that
                // same unit.
                int intervalSinceStart = Utils.getTimeDiff(startDate, currentDateString);
                if (timerCallback != null) {
                    // Reported on every tick, including the tick that ends the window.
                    timerCallback.onTimerUpdated(intervalSinceStart);
                }
                int timeLeftInMins = interval - intervalSinceStart;
                // Remaining share of the window as a percent. With interval 20 and 5 elapsed,
                // (20-5)*100/20 = 75; at 20 elapsed it is 0. The float math keeps the fraction
                // until the final cast truncates it: 7 elapsed of 30 gives 76.67, which becomes
                // 76.
                int progress = (int) (((float)interval - (float)intervalSinceStart) * 100 / (float)interval);

                Log.d(TAG, "handleMessage: IKT-intervalSinceStart, timeLeftInMins, progress, event, shipmentID: " + intervalSinceStart + ", " + timeLeftInMins + ", " + progress + ", " + undoInfo.getEventType() + ", " + undoInfo.getShipmentId());

                if (progressLabel != null) {
                    String text = String.valueOf(timeLeftInMins);
                    progressLabel.setText(text);
                }

                if (progressBar != null) {
                    progressBar.setProgress(progress);
                }

                // Re-applied on every tick, so the button stays off for the whole undo window even
                // if something else enables it.
                if (actionButton != null) {
                    actionButton.setEnabled(false);
                    actionButton.setBackgroundResource(R.drawable.button_disabled_rounded);
                }

                // Expiry uses >=, so with interval 20 the tick that reports 20 elapsed commits the
                // event. Until then, the container is kept visible on each tick.
                if (intervalSinceStart >= interval) {
                    onTimerFinish(true);
                } else {
                    if (containerView != null) {
                        containerView.setVisibility(View.VISIBLE);
                    }
                }
            }
            // Returning false lets the Handler's own handleMessage run as well, which does nothing
            // because the Handler is not subclassed.
            return false;
        }
    });

    /**
     * The first tick fires after one second, then one fires every second. A new Timer is made only
     * when none exists, so after stop() a fresh Timer replaces the cancelled one.
     */
    public void start() {
        if (mTimer == null) {
            mTimer = new Timer();
        }
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's background thread, so it only posts to timerMessage and
                // never touches views.
                Message msg = new Message();
                msg.what = 1;
                timerMessage.sendMessage(msg);
            }
        }, 1000, 1000);
    }

    /**
     * Package-private entry point that commits the pending event. isExpired true is the timeout
     * path, and its toast names the event. false shows the canceled-by-new-timer toast but still
     * commits the event in the same way.
     */
    void onTimerFinish(boolean isExpired) {
        String text;
        Log.d(TAG, "onTimerFinish: IKT-sending the event now");

        if (isExpired) {
            // The language string serves as a format pattern, with the event's display name as its
            // single argument.
            text = OPLanguageHandler.getInstance(context).getStringValue("undo_timer_expired");
            Toast.makeText(context, String.format(text, getHumanUnderstandableEventName(undoInfo.getEventType())), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(context, "Previous undo canceled due to new timer", Toast.LENGTH_SHORT).show();
        }

        if (actionButton != null) {
            actionButton.setEnabled(true);

            // The background follows the button's current label: the four load/unload labels get
            // the main style, and any other label gets the green one.
            if (actionButton.getText().equals(OPLanguageHandler.getInstance(context).getStringValue("button_load_text")) || actionButton.getText().equals(OPLanguageHandler.getInstance(context).getStringValue("button_unload_text"))
                    || actionButton.getText().equals(OPLanguageHandler.getInstance(context).getStringValue("button_stop_load_text")) ||
                    actionButton.getText().equals(OPLanguageHandler.getInstance(context).getStringValue("button_finish_unloading_text"))) {
                actionButton.setBackgroundResource(R.drawable.ripple_effect_main_button);
            } else {
                actionButton.setBackgroundResource(R.drawable.ripple_effect_green_button);
            }
        }

        // Runs before the local update and the send, so the undo record is removed and a reload is
        // broadcast whatever the network outcome.
        stop();

        if (undoInfo != null) {
            // Only the four pickup/delivery types move the local shipment row to its next status
            // here. Load-type events change local status only when they are queued.
            if (undoInfo.getEventType().equals("pickup") || undoInfo.getEventType().equals("pod") || undoInfo.getEventType().equals("pickupsku") || undoInfo.getEventType().equals("podsku")) {
                updateShipment();
            }

            // Network type "0" takes the path that stores the event, and for pickup or delivery
            // also its pictures, in the local database. Any other value sends the event now
            // through processEvent.
            if (SystemUtils.getNetworkType(context).equals("0")) {
                if (undoInfo.getEventType().equals("pickup") || undoInfo.getEventType().equals("pod") || undoInfo.getEventType().equals("pickupsku") || undoInfo.getEventType().equals("podsku")) {
                    queuePickupDeliveryEventAndPictures(undoInfo);
                } else {
                    createLoadUnloadEventQueue(undoInfo);
                }
            } else {
                processEvent(undoInfo);
            }
        }


        // Hidden last. Network sends and uploads started above finish later through their own
        // listeners.
        if (containerView != null) {
            containerView.setVisibility(View.GONE);
        }

    }

    /**
     * Cancels the tick timer, then removes the undo record, which also broadcasts a reload. A
     * second call skips the timer part because mTimer is null, but it still removes the undo and
     * broadcasts again. The log line reads undoInfo.
     */
    public void stop() {
        Log.d(TAG, "stop: IKT-Stopping UNDO timer for " + undoInfo.getEventType() + " and shipment ID " + undoInfo.getShipmentId() );

        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }

        removeUndo();
    }

    /**
     * Maps an event type to the upper-cased label of its button or submit string. The sku variants
     * share the plain pickup and delivery labels, and an unknown type gets the load label. A null
     * type throws, because a switch on a String calls hashCode.
     */
    private String getHumanUnderstandableEventName(String eventName) {
        switch (eventName) {
            case "load":
                return OPLanguageHandler.getInstance(context).getStringValue("button_load_text").toUpperCase();
            case "stopload":
                return OPLanguageHandler.getInstance(context).getStringValue("button_stop_load_text").toUpperCase();
            case "unload":
                return OPLanguageHandler.getInstance(context).getStringValue("button_unload_text").toUpperCase();
            case "finishunload":
                return OPLanguageHandler.getInstance(context).getStringValue("button_finish_unloading_text").toUpperCase();
            case "pickup":
                return OPLanguageHandler.getInstance(context).getStringValue("submit_pickup").toUpperCase();
            case "pod":
                return OPLanguageHandler.getInstance(context).getStringValue("submit_delivery").toUpperCase();
            case "pickupsku":
                return OPLanguageHandler.getInstance(context).getStringValue("submit_pickup").toUpperCase();
            case "podsku":
                return OPLanguageHandler.getInstance(context).getStringValue("submit_delivery").toUpperCase();
            default:
                return OPLanguageHandler.getInstance(context).getStringValue("button_load_text").toUpperCase();
        }
    }


    /**
     * Removes this undo from OPUndoManager, then broadcasts a reload with fragment 0 and neither
     * refresh nor reward.
     */
    private void removeUndo() {
        OPUndoManager.getInstance().removeUndo(context, undoInfo);

        // reload the listing
        sendReloadDataBroadcast(0, false, false);
    }

    /**
     * Builds the reload broadcast that every path in this class ends with. undo_trigger is always
     * true, and need_refresh and is_rewarded are passed through unchanged.
     */
    private void sendReloadDataBroadcast(int selectedFragment, boolean needRefresh, boolean isRewarded) {
        if (isRewarded) {
            // Clears the stored reward-animation-played setting before listeners are told that the
            // event was rewarded.
            OPSettingInfo.setRewardAnimationPlayed(context, false);
        }

        Intent intent = new Intent("com.zalritra.delivery.RELOAD_DATA_INTENT_FILTER");
        // Only pickup/delivery events ask for a local refresh and keep the caller's fragment. For
        // every other type selected_fragment is forced to -1; for example, a stopload queued with
        // fragment 0 still broadcasts -1.
        if (undoInfo.getEventType().equals("pickup") || undoInfo.getEventType().equals("pod") || undoInfo.getEventType().equals("pickupsku") || undoInfo.getEventType().equals("podsku")) {
            intent.putExtra("need_local_refresh", true);
        } else {
            selectedFragment = -1;
        }
        intent.putExtra("selected_fragment", selectedFragment);
        intent.putExtra("is_rewarded", isRewarded);
        intent.putExtra("need_refresh", needRefresh);
        intent.putExtra("undo_trigger", true);

        context.sendBroadcast(intent);
    }

    /**
     * Sent on a 403 from either the event send or a picture upload. It carries no extras.
     */
    private void sendForbiddenBroadcast() {
        Intent intent = new Intent("com.zalritra.delivery.FORBIDDEN_RESPONSE");
        context.sendBroadcast(intent);
    }

    /**
     * Sends the event online through a fresh OPMainNetworkHandler. A regular ShipmentInfo uses
     * sendPodEvent; otherwise the milkrun variant is used, even when getShipmentInfoMilkRun() is
     * also null. The listener decides what follows: success uploads pictures and reloads, 403
     * broadcasts forbidden, other errors show a toast, and a transport failure falls back to the
     * same queues as the offline path.
     */
    private void processEvent(OPUndoInfo undoInfo) {
        OPMainNetworkHandler mainNetworkHandler = new OPMainNetworkHandler(context);
        mainNetworkHandler.setMainNetworkHandlerListener(new OPMainNetworkHandler.OPMainNetworkHandlerListener() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, "onResponse: IKT-undo processed for event: " + undoInfo.getEventType());
                try {
                    JSONObject jsonObj = new JSONObject(response);
                    String status = jsonObj.optString("status");

                    // Success means the string "202" in the body's status field, not the HTTP
                    // code. optString yields "" when the field is absent, which lands in the toast
                    // branch.
                    if ("202".equals(status)) {
                        if (undoInfo.getEventType().equals("pickup") || undoInfo.getEventType().equals("pod") || undoInfo.getEventType().equals("pickupsku")|| undoInfo.getEventType().equals("podsku")) {
                            int selectedFragment = 1;


                            Log.d(TAG, "onResponse: IKT-will upload POD pics undo..");
                            // Pictures saved for this shipment during the undo window are uploaded
                            // only after the event itself has been accepted.
                            List<OPUndoPicInfo> undoPicInfoList = OPUndoManager.getInstance().getUndoPicForShipmentId(context, undoInfo.getShipmentId());

                            if (undoInfo.getShipmentInfo() != null) {
                                for (OPUndoPicInfo undoPicInfo : undoPicInfoList) {
                                    // For a regular shipment, sku pictures go through the milkrun
                                    // uploader, which posts to the URL stored with the picture.
                                    // All other pictures use the shipment upload request.
                                    if(undoPicInfo.isSku()==true) {
                                        proceedUploadPodMilkrun(undoPicInfo);
                                    }else{
                                        proceedUploadPod(undoPicInfo);
                                    }
                                }
                            } else if (undoInfo.getShipmentInfoMilkRun() != null) {
                                for (OPUndoPicInfo undoPicInfo : undoPicInfoList) {
                                    proceedUploadPodMilkrun(undoPicInfo);
                                }
                            }

                            // Deliveries reload fragment 2, or 3 when an undeliverable shipment
                            // exists and showing undelivered is enabled, and flag a reward.
                            // Pickups reload fragment 1 with no reward.
                            if (undoInfo.getEventType().equals("pod") || undoInfo.getEventType().equals("podsku")) {
                                selectedFragment = 2;
                                if (OPDatabaseHandler.getInstance(context).isUndeliverableShipmentAvailable(context) && OPSettingInfo.isShowUndelivered(context)) {
                                    selectedFragment = 3;
                                }
                                sendReloadDataBroadcast(selectedFragment, true, true);
                            } else {
                                selectedFragment = 1;
                                sendReloadDataBroadcast(selectedFragment, true, false);
                            }
                        } else {
                            // Load-type events pick 0 for load and stopload and 1 for the rest,
                            // but sendReloadDataBroadcast replaces this with -1 for these types.
                            int selectedFragment = 1;
                            if (undoInfo.getEventType().equals("load") || undoInfo.getEventType().equals("stopload")) {
                                selectedFragment = 0;
                            }
                            sendReloadDataBroadcast(selectedFragment, true, false);
                        }
                    } else if ("403".equals(status)) {
                        sendForbiddenBroadcast();
                    } else {
                        String result = OPLanguageHandler.getInstance(context).getStringValue("sorry_problem_toast");
                        Toast.makeText(context, result, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onResponseWithErrorCode(String errorCode) {
                if ("403".equals(errorCode)) {
                    sendForbiddenBroadcast();
                } else {
                    String result = OPLanguageHandler.getInstance(context).getStringValue("sorry_problem_toast");
                    Toast.makeText(context, result, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(String errorDetail) {
                Log.d(TAG, "onFailure: IKT-failed to process undo event: " + undoInfo.getEventType() );
                if (undoInfo.getEventType().equals("pickup") || undoInfo.getEventType().equals("pod") || undoInfo.getEventType().equals("pickupsku") || undoInfo.getEventType().equals("podsku")) {
                    queuePickupDeliveryEventAndPictures(undoInfo);
                } else {
                    createLoadUnloadEventQueue(undoInfo);
                }
            }
        });
        if(undoInfo.getShipmentInfo() != null) {
            mainNetworkHandler.sendPodEvent(undoInfo.getEventType(), undoInfo.getEntity(), undoInfo.getUrl());
        }
        else{
            mainNetworkHandler.sendPodEventMilkrun(undoInfo.getEventType(), undoInfo.getEntity(), undoInfo.getUrl());
        }

    }


    /**
     * Moves the local record to the status the event implies, judged by the status in undoInfo's
     * shipment copy. ETD means a pickup, which becomes ETA with the picked-up count. Any other
     * status is treated as a delivery, which becomes DELIVERED with the delivered count. Milkruns
     * update every shipment in the event's group by status only, with no unit counts, and when
     * both shipment objects are set, both are updated.
     */
    private void updateShipment() {
        ShipmentInfo shipmentInfo = undoInfo.getShipmentInfo();
        ShipmentInfoMilkRun shipmentInfoMilkRun = undoInfo.getShipmentInfoMilkRun();

        Gson gson = new Gson();
        if (shipmentInfo != null) {
            if ("ETD".equals(shipmentInfo.getShipmentStatus())) {
                OPPickupInfo pickupInfo = gson.fromJson(undoInfo.getEntity(), OPPickupInfo.class);
                OPDatabaseHandler.getInstance(context).updateShipmentStatus(shipmentInfo.getId(), "ETA");
                OPDatabaseHandler.getInstance(context).updateShipmentPickupUnitCount(shipmentInfo.getId(), pickupInfo.getPickedUpQty());
            } else {
                OPDeliveryInfo deliveryInfo= gson.fromJson(undoInfo.getEntity(), OPDeliveryInfo.class);
                OPDatabaseHandler.getInstance(context).updateShipmentStatus(shipmentInfo.getId(), "DELIVERED");
                OPDatabaseHandler.getInstance(context).updateShipmentDeliveredUnitCount(shipmentInfo.getId(), deliveryInfo.getDeliveredQty());
            }
        }

        if (shipmentInfoMilkRun != null) {
            if ("ETD".equals(shipmentInfoMilkRun.getShipmentStatus())) {
                OPPickupInfo pickupInfo = gson.fromJson(undoInfo.getEntity(), OPPickupInfo.class);
                OPDatabaseHandler.getInstance(context).updateMilkrunShipmentStatus(pickupInfo.getGroup(), "ETA");
            } else {
                OPDeliveryInfo deliveryInfo = gson.fromJson(undoInfo.getEntity(), OPDeliveryInfo.class);
                OPDatabaseHandler.getInstance(context).updateMilkrunShipmentStatus(deliveryInfo.getGroup(), "DELIVERED");
            }
        }
    }

    /**
     * Queues a pickup or delivery event with its pictures: a regular shipment's in the POD queue
     * (sku pictures under their own upload URL), a milkrun's in the milkrun POD queue.
     */
    private void queuePickupDeliveryEventAndPictures(OPUndoInfo undoInfo) {
        // The event row is written first. Then each saved picture for the shipment is moved out of
        // the undo store into its queue.
        createPickupDeliveryEventQueue(undoInfo);

        List<OPUndoPicInfo> undoPicInfoList = OPUndoManager.getInstance().getUndoPicForShipmentId(context, undoInfo.getShipmentId());
        if (undoInfo.getShipmentInfo() != null) {
            for (OPUndoPicInfo undoPicInfo : undoPicInfoList) {
                createPodQueue(undoPicInfo);
            }
        } else if (undoInfo.getShipmentInfoMilkRun() != null) {
            for (OPUndoPicInfo undoPicInfo : undoPicInfoList) {
                createPodQueueMilkrun(undoPicInfo);
            }
        }
    }

    /**
     * Writes the queue row for a pickup or delivery, applies the status change locally, then shows
     * a toast and broadcasts a reload. Regular shipments branch on the stored status. A
     * receipt-required shipment at ETA uses the sku delivery queue, with the OTP and
     * JSON-serialised shipment details. ETD means a pickup, and anything else is a delivery.
     */
    private void createPickupDeliveryEventQueue(OPUndoInfo undoInfo){
        ShipmentInfo shipmentInfo = undoInfo.getShipmentInfo();
        ShipmentInfoMilkRun shipmentInfoMilkRun = undoInfo.getShipmentInfoMilkRun();
        int numDeliveredShipment;
        Gson gson = new Gson();

        if (shipmentInfo != null) {

            // Both conditions must hold. A receipt-required shipment still at ETD goes to the
            // pickup branch, and one at any other status goes to the plain delivery branch.
            if (shipmentInfo.isReceiptReq()==true && shipmentInfo.getShipmentStatus().equals("ETA")) {
                OPDeliveryInfo deliveryInfo = gson.fromJson(undoInfo.getEntity(), OPDeliveryInfo.class);
                OPDatabaseHandler.getInstance(context).createSkuDeliveryQueue(shipmentInfo.getId(), shipmentInfo.getShipmentNumber(), deliveryInfo.getEventDate(), deliveryInfo.getDeliveredQty(), deliveryInfo.getReasonCode(), deliveryInfo.getRecipientName(), deliveryInfo.getLatitude(), deliveryInfo.getLongitude(), deliveryInfo.getOtpValue(), gson.toJson(deliveryInfo.getShipmentDetails()));
                OPDatabaseHandler.getInstance(context).updateShipmentStatus(shipmentInfo.getId(), "DELIVERED");
                OPDatabaseHandler.getInstance(context).updateShipmentDeliveredUnitCount(shipmentInfo.getId(), String.valueOf(deliveryInfo.getDeliveredQty()));

                // The delivered-shipment total kept in settings grows by one for each queued
                // delivery that moves a shipment to DELIVERED.
                numDeliveredShipment = OPSettingInfo.getNumDeliveredShipment(context);
                numDeliveredShipment = numDeliveredShipment + 1;
                OPSettingInfo.setNumDeliveredShipment(context, numDeliveredShipment);

            }
            else if ("ETD".equals(shipmentInfo.getShipmentStatus())) {
                OPPickupInfo pickupInfo = gson.fromJson(undoInfo.getEntity(), OPPickupInfo.class);
                OPDatabaseHandler.getInstance(context).createPickupQueue(shipmentInfo.getId(), shipmentInfo.getShipmentNumber(), pickupInfo.getEventDate(), pickupInfo.getPickedUpQty(),
                        pickupInfo.getPickupCountReasonCode(), pickupInfo.getPickupLoaderName(), pickupInfo.getLatitude(), pickupInfo.getLongitude());
                OPDatabaseHandler.getInstance(context).updateShipmentStatus(shipmentInfo.getId(), "ETA");
                OPDatabaseHandler.getInstance(context).updateShipmentPickupUnitCount(shipmentInfo.getId(), pickupInfo.getPickedUpQty());
            } else {


                OPDeliveryInfo deliveryInfo = gson.fromJson(undoInfo.getEntity(), OPDeliveryInfo.class);
                OPDatabaseHandler.getInstance(context).createDeliveryQueue(shipmentInfo.getId(), shipmentInfo.getShipmentNumber(), deliveryInfo.getEventDate(), deliveryInfo.getDeliveredQty(), deliveryInfo.getReasonCode(), deliveryInfo.getRecipientName(), deliveryInfo.getLatitude(), deliveryInfo.getLongitude());

                // A status other than ETA or ETD, such as one already DELIVERED, still queues the
                // delivery but leaves the status and the counter untouched.
                if ("ETA".equals(shipmentInfo.getShipmentStatus())) {
                    OPDatabaseHandler.getInstance(context).updateShipmentStatus(shipmentInfo.getId(), "DELIVERED");
                    OPDatabaseHandler.getInstance(context).updateShipmentDeliveredUnitCount(shipmentInfo.getId(), deliveryInfo.getDeliveredQty());
                    numDeliveredShipment = OPSettingInfo.getNumDeliveredShipment(context);
                    numDeliveredShipment = numDeliveredShipment + 1;
                    OPSettingInfo.setNumDeliveredShipment(context, numDeliveredShipment);
                }
            }

            // Shown once per shipment kind, so an undo holding both a regular and a milkrun
            // shipment shows this toast twice.
            Toast.makeText(context, OPLanguageHandler.getInstance(context).getStringValue("toast_no_network_add_to_queue"), Toast.LENGTH_LONG).show();

        }

        if (shipmentInfoMilkRun != null) {
            if ("ETD".equals(shipmentInfoMilkRun.getShipmentStatus())) {
                OPPickupInfo pickupInfo = gson.fromJson(undoInfo.getEntity(), OPPickupInfo.class);
                // Milkrun queue rows key on the group array rendered by Arrays.toString, so {4, 9}
                // becomes "[4, 9]", and the shipment number is left empty.
                OPDatabaseHandler.getInstance(context).createMilkrunPickupQueue(Arrays.toString(pickupInfo.getGroup()), "", pickupInfo.getEventDate(), pickupInfo.getPickedUpQty(), pickupInfo.getPickupCountReasonCode(), pickupInfo.getPickupLoaderName(), pickupInfo.getLatitude(), pickupInfo.getLongitude());
                OPDatabaseHandler.getInstance(context).updateMilkrunShipmentStatus(pickupInfo.getGroup(), "ETA");
            } else {
                OPDeliveryInfo deliveryInfo = gson.fromJson(undoInfo.getEntity(), OPDeliveryInfo.class);
                OPDatabaseHandler.getInstance(context).createMilkrunDeliveryQueue(Arrays.toString(deliveryInfo.getGroup()), "", deliveryInfo.getEventDate(), deliveryInfo.getDeliveredQty(), deliveryInfo.getReasonCode(), deliveryInfo.getRecipientName(), deliveryInfo.getLatitude(), deliveryInfo.getLongitude());
                OPDatabaseHandler.getInstance(context).updateMilkrunShipmentStatus(deliveryInfo.getGroup(), "DELIVERED");

                // Each queued milkrun delivery counts as one delivered shipment, however many
                // shipments the group holds.
                numDeliveredShipment = OPSettingInfo.getNumDeliveredShipment(context);
                numDeliveredShipment = numDeliveredShipment + 1;
                OPSettingInfo.setNumDeliveredShipment(context, numDeliveredShipment);
            }

            Toast.makeText(context, OPLanguageHandler.getInstance(context).getStringValue("toast_no_network_add_to_queue"), Toast.LENGTH_LONG).show();
        }

        // Same fragment choice as the success path in processEvent.
        int selectedFragment;
        if (undoInfo.getEventType().equals("pod") || undoInfo.getEventType().equals("podsku")) {
            selectedFragment = 2;
            if (OPDatabaseHandler.getInstance(context).isUndeliverableShipmentAvailable(context) && OPSettingInfo.isShowUndelivered(context)) {
                selectedFragment = 3;
            }
            sendReloadDataBroadcast(selectedFragment, true, true);
        } else {
            selectedFragment = 1;
            sendReloadDataBroadcast(selectedFragment, true, false);
        }
    }

    /**
     * Stores a load-type event for later sending, sets the shipment's status id locally, then
     * shows a toast and broadcasts a reload. The mapping is load to 13, unload to 14, finishunload
     * to 24 and stopload to 22. Any other type falls back to 13 with a loading event name.
     */
    private void createLoadUnloadEventQueue(OPUndoInfo undoInfo) {
        ShipmentInfo shipmentInfo = undoInfo.getShipmentInfo();
        ShipmentInfoMilkRun shipmentInfoMilkRun = undoInfo.getShipmentInfoMilkRun();
        Gson gson = new Gson();

        if (shipmentInfo != null) {
            String event = "";
            String statusId = "";

            switch (undoInfo.getEventType()) {
                case "load":
                    event = "event_loading";
                    statusId = String.valueOf(13);
                    break;
                case "unload":
                    event = "event_unloading";
                    statusId = String.valueOf(14);
                    break;
                case "finishunload":
                    event = "event_finish_unloading";
                    statusId = String.valueOf(24);
                    break;
                case "stopload":
                    event = "event_stop_loading";
                    statusId = String.valueOf(22);
                    break;
                default:
                    event = "event_loading";
                    statusId = String.valueOf(13);
            }


            OPLoadUnloadInfo loadUnloadInfo = gson.fromJson(undoInfo.getEntity(), OPLoadUnloadInfo.class);
            // The status id is written immediately, before the queued event is ever sent.
            OPDatabaseHandler.getInstance(context).createLoadUnloadEventQueue(event, shipmentInfo.getId(), shipmentInfo.getShipmentNumber(), loadUnloadInfo.getEventDate(), loadUnloadInfo.getLatitude(), loadUnloadInfo.getLongitude());
            OPDatabaseHandler.getInstance(context).updateShipmentStatusId(shipmentInfo.getId(), statusId);

            Toast.makeText(context, OPLanguageHandler.getInstance(context).getStringValue("toast_no_network_add_to_queue"), Toast.LENGTH_LONG).show();
        }

        if (shipmentInfoMilkRun != null) {
            String event = "";
            String statusId = "";

            switch (undoInfo.getEventType()) {
                case "load":
                    event = "milkrun_event_loading";
                    statusId = String.valueOf(13);
                    break;
                case "unload":
                    event = "milkrun_event_unloading";
                    statusId = String.valueOf(14);
                    break;
                case "finishunload":
                    event = "milkrun_event_finish_unloading";
                    statusId = String.valueOf(24);
                    break;
                case "stopload":
                    event = "milkrun_event_stop_loading";
                    statusId = String.valueOf(22);
                    break;
                default:
                    event = "event_loading";
                    statusId = String.valueOf(13);
            }


            OPLoadUnloadMilkrunInfo loadUnloadMilkrunInfo = gson.fromJson(undoInfo.getEntity(), OPLoadUnloadMilkrunInfo.class);
            // The milkrun row keys on the group string, and the status id is applied to every
            // shipment in the group array.
            OPDatabaseHandler.getInstance(context).createMilkrunLoadUnloadEventQueue(event, Arrays.toString(loadUnloadMilkrunInfo.getGroup()), "", loadUnloadMilkrunInfo.getEventDate(), loadUnloadMilkrunInfo.getLatitude(), loadUnloadMilkrunInfo.getLongitude());
            OPDatabaseHandler.getInstance(context).updateMilkrunShipmentStatusId(loadUnloadMilkrunInfo.getGroup(), statusId);

            Toast.makeText(context, OPLanguageHandler.getInstance(context).getStringValue("toast_no_network_add_to_queue"), Toast.LENGTH_LONG).show();
        }

        int selectedfragment = 1;
        if (undoInfo.getEventType().equals("load") || undoInfo.getEventType().equals("stopload")) {
            selectedfragment = 0;
        }
        sendReloadDataBroadcast(selectedfragment, true, false);
    }


    /**
     * Uploads one saved picture through MainTask with the "uploadFileRequest" command, the
     * shipment id, the file path and the shipment status. A 202 removes it from the undo store and
     * deletes the file if it is a signature. A 403 removes it without queueing it. "timeout", any
     * other status or bad JSON move it to the POD queue. A null response does nothing, so the
     * picture stays in the undo store.
     */
    private void proceedUploadPod(OPUndoPicInfo undoPicInfo) {
        MainTask uploadTask = new MainTask(context);

        uploadTask.setMainTaskListener(new MainTask.MainTaskListener() {
            @Override
            public void result(String response) {
                Log.d(TAG, "proceedUploadPod: IKT-result-upload-file: " + response);

                if (response != null) {
                    if (response.equals("timeout")) {
                        createPodQueue(undoPicInfo);
                    } else {
                        try {
                            JSONObject jObj = new JSONObject(response);
                            String status = jObj.optString("status");

                            if ("202".equals(status)) {

                                // set last pod uploaded
                                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                                Date currentDate = new Date();
                                String date = simpleDateFormat.format(currentDate);
                                // Records the local time of the latest successful upload, in the
                                // same pattern as dateFormat.
                                OPSettingInfo.setLastEpodUploaded(context, date);

                                // Removal is by path, so a picture's path is its key in the undo
                                // store.
                                OPUndoManager.getInstance().removeUndoPicForPath(context, undoPicInfo.getPath());


                                //
                                // delete signature file if shipment status == Signature
                                //
                                if (undoPicInfo.getShipmentStatus().equals("Signature")) {
                                    Log.d(TAG, "proceedUploadPod: IKT-try to delete signature file");
                                    // Only signature images are deleted after upload; other
                                    // pictures keep their files on disk.
                                    File signatureFile = new File(undoPicInfo.getPath());

                                    if (signatureFile.exists()) {
                                        boolean deleted = signatureFile.delete();

                                        if (deleted) {
                                            Log.d(TAG, "proceedUploadPod: IKT-signature file deleted");
                                        } else {
                                            Log.d(TAG, "proceedUploadPod: IKT-failed to delete signature file");
                                        }
                                    } else {

                                        Log.d(TAG, "proceedUploadPod: IKT-signature file does not exist");
                                    }
                                }
                            } else if ("403".equals(jObj.optString("status"))) {
                                Log.d(TAG, "proceedUploadPod: IKT-throws 403");
                                // On 403 the picture is discarded rather than queued, and
                                // listeners are told through the forbidden broadcast.
                                OPUndoManager.getInstance().removeUndoPicForPath(context, undoPicInfo.getPath());
                                sendForbiddenBroadcast();
                            } else {
                                Log.d(TAG, "proceedUploadPod: IKT-upload pic failed");
                                createPodQueue(undoPicInfo);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            createPodQueue(undoPicInfo);
                        }
                    }
                }
            }
        });

        uploadTask.execute("uploadFileRequest", undoPicInfo.getShipmentId(),
                undoPicInfo.getPath(), undoPicInfo.getShipmentStatus());
    }

    /**
     * Same flow as proceedUploadPod, but it posts to the URL stored with the picture and falls
     * back to createPodQueueMilkrun. That method in turn routes the sku pictures of a regular
     * shipment to createPodQueue.
     */
    private void proceedUploadPodMilkrun(OPUndoPicInfo undoPicInfo) {
        MainTask uploadTask = new MainTask(context);

        uploadTask.setMainTaskListener(new MainTask.MainTaskListener() {
            @Override
            public void result(String response) {
                Log.d(TAG, "proceedUploadPod: IKT-result-upload-file-milkrun: " + response);

                // file name is the last segment of the path
                String[] urlArray = undoPicInfo.getPath().split(Pattern.quote("/"));
                // Pattern.quote makes the slash a literal separator. "a/b/sig.png" gives
                // "sig.png", and a path with no slash is returned whole. The name is only printed.
                String lastElement = new String();
                if (urlArray.length > 0) {
                    lastElement = urlArray[urlArray.length - 1];
                }

                System.out.println("IKT-filename: " + lastElement);


                if (response != null) {
                    if (response.equals("timeout")) {
                        createPodQueueMilkrun(undoPicInfo);
                    } else {
                        try {
                            JSONObject jObj = new JSONObject(response);
                            String status = jObj.optString("status");

                            if ("202".equals(status)) {

                                // set last pod uploaded
                                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                                Date currentDate = new Date();
                                String date = simpleDateFormat.format(currentDate);
                                OPSettingInfo.setLastEpodUploaded(context, date);

                                OPUndoManager.getInstance().removeUndoPicForPath(context, undoPicInfo.getPath());


                                //
                                // delete signature file if shipment status == Signature
                                //
                                if (undoPicInfo.getShipmentStatus().equals("Signature")) {
                                    Log.d(TAG, "proceedUploadPodMilkrun: IKT-try to delete signature file");
                                    File signatureFile = new File(undoPicInfo.getPath());

                                    if (signatureFile.exists()) {
                                        boolean deleted = signatureFile.delete();

                                        if (deleted) {
                                            Log.d(TAG, "proceedUploadPodMilkrun: IKT-signature file deleted");
                                        } else {
                                            Log.d(TAG, "proceedUploadPodMilkrun: IKT-failed to delete signature file");
                                        }
                                    } else {

                                        Log.d(TAG, "proceedUploadPodMilkrun: IKT-signature file does not exist");
                                    }
                                }
                            } else if ("403".equals(jObj.optString("status"))) {
                                Log.d(TAG, "proceedUploadPodMilkrun: IKT-throws 403");
                                OPUndoManager.getInstance().removeUndoPicForPath(context, undoPicInfo.getPath());
                                sendForbiddenBroadcast();
                            } else {
                                Log.d(TAG, "proceedUploadPodMilkrun: IKT-upload milkrun pod failed");
                                createPodQueueMilkrun(undoPicInfo);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            createPodQueueMilkrun(undoPicInfo);
                        }
                    }
                }
            }
        });

        uploadTask.execute("undo_pod_upload_milkrun", undoPicInfo.getUrl(),
                undoPicInfo.getPath(), undoPicInfo.getShipmentStatus());
    }


    /**
     * Queues a picture in the database's upload-picture table rather than the POD queue, then
     * removes it from the undo store.
     */
    private void addPictureToQueue(OPUndoPicInfo undoPicInfo) {
        OPDatabaseHandler.getInstance(context).createUploadPictureQueue(undoPicInfo.getShipmentId(), undoPicInfo.getShipmentNumber(), undoPicInfo.getPath(), undoPicInfo.getShipmentStatus());
        // remove the item from undo
        OPUndoManager.getInstance().removeUndoPicForPath(context, undoPicInfo.getPath());
    }

    /**
     * Turns one undo picture into an unprocessed POD queue entry, then removes it from the undo
     * store, so after this call it sits in the queue and not in the undo store. Timestamps are
     * local time with a literal T separator. A picture without its own URL gets the shipment
     * upload endpoint; for shipment 42 that is the API base followed by
     * /delivery/shipments/42/upload/.
     */
    private void createPodQueue(OPUndoPicInfo undoPicInfo) {
        Date currentDate = new Date();

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
        String date = simpleDateFormat.format(currentDate);
        // A sku picture keeps the receiving URL it was taken for.
        String url = undoPicInfo.getUrl() != null ? undoPicInfo.getUrl()
                : Api.getApiUrl(context) + "/delivery/shipments/" + undoPicInfo.getShipmentId() + "/upload/";

        OPePodQueueInfo queueInfo = new OPePodQueueInfo();
        queueInfo.setShipmentId(undoPicInfo.getShipmentId());
        queueInfo.setShipmentNumber(undoPicInfo.getShipmentNumber());
        queueInfo.setShipmentStatus(undoPicInfo.getShipmentStatus());
        queueInfo.setQueueStatus("unprocessed");
        queueInfo.setPath(undoPicInfo.getPath());
        queueInfo.setUrl(url);
        queueInfo.setCreatedDate(date);
        queueInfo.setUpdatedDate(date);

        queueInfo.store(context);

        // remove the item from undo
        OPUndoManager.getInstance().removeUndoPicForPath(context, undoPicInfo.getPath());
    }

    /**
     * Builds a single POD queue entry that covers the whole milkrun for this picture.
     */
    private void createPodQueueMilkrun(OPUndoPicInfo undoPicInfo) {
        // Sku pictures of a regular shipment are queued under their own upload URL.
        if (undoInfo.getShipmentInfoMilkRun() == null) {
            createPodQueue(undoPicInfo);
            return;
        }
        // Query string of the selected shipments. For shipments 5, 6 and 7 with 5 and 7 selected,
        // i=0 appends "id=5&", i=1 adds nothing, and i=2 appends "id=7" with no "&" because it is
        // the last index, giving "id=5&id=7".
        StringBuilder shipmentParam = new StringBuilder();
        for (int i = 0; i < undoInfo.getShipmentInfoMilkRun().getMilkRunShipmentList().size(); ++i) {
            ShipmentInfo shipmentInfo = undoInfo.getShipmentInfoMilkRun().getMilkRunShipmentList().get(i);
            if (shipmentInfo.isSelected()) {
                shipmentParam.append("id=");
                shipmentParam.append(shipmentInfo.getId());
                if (i != (undoInfo.getShipmentInfoMilkRun().getMilkRunShipmentList().size() - 1)) {
                    shipmentParam.append("&");
                }
            }
        }

        // Unlike the query, this array covers every shipment in the run, selected or not, for
        // example [5, 6, 7]. Each id must parse as an int, or parseInt throws
        // NumberFormatException.
        int[] shipmentId = new int[undoInfo.getShipmentInfoMilkRun().getMilkRunShipmentList().size()];
        for (int i = 0; i < undoInfo.getShipmentInfoMilkRun().getMilkRunShipmentList().size(); ++i) {
            shipmentId[i] = Integer.parseInt(undoInfo.getShipmentInfoMilkRun().getMilkRunShipmentList().get(i).getId());
        }

        Date currentDate = new Date();

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
        String date = simpleDateFormat.format(currentDate);
        String url = Api.getApiUrl(context) + "/delivery/shipments/multi/upload?" + shipmentParam.toString();

        OPePodQueueInfo queueInfo = new OPePodQueueInfo();
        queueInfo.setShipmentId(Arrays.toString(shipmentId));
        // The shipment number field holds the literal "MILKRUN". The per-shipment ids and numbers
        // travel in the two lists below.
        queueInfo.setShipmentNumber("MILKRUN");
        queueInfo.setShipmentStatus(undoPicInfo.getShipmentStatus());
        queueInfo.setQueueStatus("unprocessed");
        queueInfo.setPath(undoPicInfo.getPath());
        queueInfo.setUrl(url);
        queueInfo.setCreatedDate(date);
        queueInfo.setUpdatedDate(date);
        // Both lists hold the selected shipments in run order, so index i in each refers to the
        // same shipment.
        queueInfo.getMilkrunShipmentIdList().addAll(getMilkrunShipmentIdList());
        queueInfo.getMilkrunShipmentNumberList().addAll(getMilkrunShipmentNumberList());

        queueInfo.store(context);

        // remove the item from undo
        OPUndoManager.getInstance().removeUndoPicForPath(context, undoPicInfo.getPath());
    }

    /**
     * Ids of the selected shipments as strings, in run order. The list is empty when none is
     * selected.
     */
    private List<String> getMilkrunShipmentIdList() {
        List<String> shipmentIdList = new ArrayList<>();
        for (int i = 0; i < undoInfo.getShipmentInfoMilkRun().getMilkRunShipmentList().size(); ++i) {
            ShipmentInfo shipmentInfo = undoInfo.getShipmentInfoMilkRun().getMilkRunShipmentList().get(i);
            if (shipmentInfo.isSelected()) {
                shipmentIdList.add(String.valueOf(shipmentInfo.getId()));
            }
        }
        return shipmentIdList;
    }

    /**
     * Numbers of the selected shipments, in the same order as getMilkrunShipmentIdList.
     */
    private List<String> getMilkrunShipmentNumberList() {
        List<String> shipmentNumberList = new ArrayList<>();
        for (int i = 0; i < undoInfo.getShipmentInfoMilkRun().getMilkRunShipmentList().size(); ++i) {
            ShipmentInfo shipmentInfo = undoInfo.getShipmentInfoMilkRun().getMilkRunShipmentList().get(i);
            if (shipmentInfo.isSelected()) {
                shipmentNumberList.add(shipmentInfo.getShipmentNumber());
            }
        }
        return shipmentNumberList;
    }


    //====================================================
    // builder
    //====================================================
    public static class Builder {
        private Context context;
        private OPUndoTimerCallback timerCallback;
        private String startDate;
        /**
         * Stays 0 unless interval() is called. The tick handler divides by it, so it must be
         * positive.
         */
        private int interval;
        private TextView progressLabel;
        private ProgressBar progressBar;
        private View containerView;
        private OPUndoInfo undoInfo;

        public Builder() {
        }

        public Builder withContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder undoInfo(OPUndoInfo undoInfo) {
            this.undoInfo = undoInfo;
            return this;
        }

        public Builder timerCallback(OPUndoTimerCallback timerCallback) {
            this.timerCallback = timerCallback;
            return this;
        }

        public Builder startDate(String date) {
            this.startDate = date;
            return this;
        }

        /**
         * Stored as given. It is compared with the output of Utils.getTimeDiff, so it must use
         * that unit.
         */
        public Builder interval(int minutes) {
            this.interval = minutes;
            return this;
        }

        public Builder withProgressLabel(TextView progressLabel) {
            this.progressLabel = progressLabel;
            return this;
        }

        public Builder withProgressBar(ProgressBar progressBar) {
            this.progressBar = progressBar;
            return this;
        }

        public Builder withContainer(View containerView) {
            this.containerView = containerView;
            return this;
        }

        /**
         * No field is checked. Context and undoInfo must be set, because the first tick and
         * onTimerFinish use them.
         */
        public OPUndoTimer build() {
            return new OPUndoTimer(context, timerCallback, startDate, interval, progressLabel, progressBar, containerView, undoInfo);
        }
    }


    //====================================================
    // timer listener
    //====================================================
    public interface OPUndoTimerCallback {
        /**
         * Called on the Handler's thread once per tick with the value from Utils.getTimeDiff,
         * before the expiry check. The last call therefore carries the value that ended the
         * window.
         */
        void onTimerUpdated(int minutesSinceStart);
    }

}
