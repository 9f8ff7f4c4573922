package com.zalritra.delivery;

import android.app.Activity;
import android.location.Location;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.zalritra.bean.OPSettingInfo;
import com.zalritra.bean.OPUserInfo;
import com.zalritra.bean.ShipmentInfo;
import com.zalritra.bean.ShipmentInfoMilkRun;
import com.zalritra.bean.event.OPDeliveryInfo;
import com.zalritra.bean.event.OPLoadUnloadMilkrunInfo;
import com.zalritra.bean.event.OPPickupInfo;
import com.zalritra.bean.undo.OPUndoInfo;
import com.zalritra.bean.undo.OPUndoPicInfo;
import com.zalritra.helper.OPAutoRefreshSettingReceiver;
import com.zalritra.helper.OPNetworkChangeReceiver;
import com.zalritra.httprequest.Api;
import com.zalritra.httprequest.MainTask;
import com.zalritra.lang.OPLanguageHandler;
import com.zalritra.tools.OPDatabaseHandler;
import com.zalritra.undo.OPUndoManager;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class UpdatePodMilkrunActivity extends Activity implements ReasonCodePopupWindow.FinishListener, OPNetworkChangeReceiver.OPNetworkStateCallBack, OPAutoRefreshSettingReceiver.OPAutoRefreshSettingInterface, MainTask.OPImageUploadListener, MyLocationManager.OPLocationUpdateListener {
    private RelativeLayout uploadImageLayout;
    private ProgressBar uploadImageProgressbar;

    // Update pod
    private LinearLayout layout2;
    private LinearLayout actualCountValLayout;


    private EditText updateCountET;


    // Loader
    private LinearLayout loaderRecipientLayout;

    private ShipmentInfoMilkRun shipmentInfoMilkRun;


    private Button updateBtn;
    private LinearLayout updateAndUndeliverLayout;
    private Button undeliverableBtn;
    private Button loadUnloadButton;
    private LinearLayout undoContainerView;
    private ProgressBar undoProgressBar;
    private TextView undoProgressLabel;

    private Location mLocation;

    private String orderStatus = "";
    private String reasonCode = "";
    private String recipientName = "";
    private boolean isUploaded = false;
    private boolean isShipmentUpdated = false;

    private String cameraMode;

    private boolean isStopLoadAvailable = false;
    private boolean isFinishUnloadingAvailable = false;


    /**
     * Records a milkrun event ("load", "stopload", "unload", "finishunload", "pickup" or "pod") as
     * a pending undo entry and updates the screen and the local copy to match. Any other eventType
     * changes only the visibility of the views below and records nothing.
     */
    private void createUndoEvent(String eventType) {
        String lat = "";
        String lng = "";

        // A fresh fix from the location listener is used first. Without one, the last coordinates
        // kept in settings are sent instead, so an event always carries some position.
        if (mLocation != null) {
            lat = String.valueOf(mLocation.getLatitude());
            lng = String.valueOf(mLocation.getLongitude());
        } else {
            lat = OPSettingInfo.getLatitude(getApplicationContext());
            lng = OPSettingInfo.getLongitude(getApplicationContext());
        }


        // This array holds every shipment in the milkrun, selected or not, and feeds the local DB
        // status updates below. Integer.parseInt throws NumberFormatException if any id is not
        // numeric, before any view or DB change is made.
        int[] shipments = new int[shipmentInfoMilkRun.getMilkRunShipmentList().size()];
        for (int i = 0; i < shipmentInfoMilkRun.getMilkRunShipmentList().size(); i++) {
            shipments[i] = Integer.parseInt(shipmentInfoMilkRun.getMilkRunShipmentList().get(i).getId());
        }

        // Set before any branch runs, so the shipment counts as updated even when eventType
        // matches no branch.
        isShipmentUpdated = true;

        updateBtn.setVisibility(View.VISIBLE);
        loadUnloadButton.setVisibility(View.GONE);

        layout2.setVisibility(View.VISIBLE); // Actual count layout is visible
        actualCountValLayout.setVisibility(View.VISIBLE);

        loaderRecipientLayout.setVisibility(View.VISIBLE);

        uploadImageLayout.setVisibility(View.VISIBLE);


        if (eventType.equals("load")) {

            Gson gson = new Gson();

            Date currentDate = new Date();
            // The 'Z' in the second pattern is a literal character. Both strings come from the
            // same Date in the device's default time zone, so createdAt and createdAtLocal show
            // the same clock time.
            SimpleDateFormat toServerDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            SimpleDateFormat toUtcTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());

            String createdAt = toUtcTime.format(currentDate);
            String createdAtLocal = toServerDateFormat.format(currentDate);

            OPLoadUnloadMilkrunInfo loadUnloadInfo = new OPLoadUnloadMilkrunInfo(eventType, lat, lng, createdAt, getMilkrunShipmentIdGroup());

            final String entityData = loadUnloadInfo.toJson();
            Log.d("UpdatePodMkActivity", "createUndoEvent: IKT-undo-entity: " + entityData);

            final String url = Api.getApiUrl(getApplicationContext()) + "/delivery/shipments/multi";


            Log.d("UpdatePodMkActivity", "createUndoEvent: IKT-undo-url: " + url);

            OPUndoInfo undoInfo = new OPUndoInfo();
            undoInfo.setShipmentId(getMilkrunShipmentId());
            undoInfo.setEventType(eventType);
            undoInfo.setCreatedDate(createdAtLocal);
            undoInfo.setUpdatedDate(createdAtLocal);
            undoInfo.setStatus("new");
            undoInfo.setEntity(entityData);
            undoInfo.setUrl(url);
            undoInfo.setMethod("PUT");

            // The Gson round trip gives the undo entry its own copy of the milkrun. Later status
            // changes made by updateMilkrunShipmentStatusId below do not alter the snapshot it
            // keeps.
            ShipmentInfoMilkRun undoShipmentInfoMilkRun = gson.fromJson(gson.toJson(shipmentInfoMilkRun), ShipmentInfoMilkRun.class);

            undoInfo.setShipmentInfoMilkRun(undoShipmentInfoMilkRun);


            // Store shipment status to local DB as UNDO event
            OPDatabaseHandler.getInstance(getApplicationContext()).updateMilkrunShipmentStatusId(shipments, String.valueOf(13));

            // logic to check whether stop loading or finish unloading button to show
            checkIsStopLoadingAvailable();

            // The DB status is written and checkIsStopLoadingAvailable runs before this test, so
            // the check sees the new load status. When stop-load is offered, the undo entry is
            // created without progress views, because the activity finishes right after.
            if (isStopLoadAvailable) {
                loadUnloadButton.setVisibility(View.VISIBLE);
                loadUnloadButton.setEnabled(true);
                loadUnloadButton.setBackgroundResource(R.drawable.ripple_effect_main_button);
                updateBtn.setVisibility(View.GONE);

                loadUnloadButton.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("button_stop_load_text"));

                // Only selected shipments get the new status in memory. The DB update above covers
                // the whole list.
                updateMilkrunShipmentStatusId(13);

                OPUndoManager.getInstance().createUndo(getApplicationContext(), undoInfo);

                // The broadcast goes out before finish() so the list screen can reload while this
                // screen closes.
                sendReloadDataBroadcast(0, true, false);

                this.finish();
                this.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);

            } else {
                updateBtn.setVisibility(View.VISIBLE);
                loadUnloadButton.setVisibility(View.GONE);

                updateMilkrunShipmentStatusId(13);

                updateAndUndeliverLayout.setVisibility(View.VISIBLE);
                undeliverableBtn.setVisibility(View.GONE);


                // This overload receives the progress label, bar and container, so the undo
                // countdown is shown on this screen, which stays open.
                OPUndoManager.getInstance().createUndo(getApplicationContext(), undoInfo, undoProgressLabel, undoProgressBar, undoContainerView);


            }

        } else if (eventType.equals("stopload")) {
            Gson gson = new Gson();

            Date currentDate = new Date();
            SimpleDateFormat toServerDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            SimpleDateFormat toUtcTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());

            String createdAt = toUtcTime.format(currentDate);
            String createdAtLocal = toServerDateFormat.format(currentDate);

            OPLoadUnloadMilkrunInfo loadUnloadInfo = new OPLoadUnloadMilkrunInfo(eventType, lat, lng, createdAt, getMilkrunShipmentIdGroup());

            final String entityData = loadUnloadInfo.toJson();
            Log.d("UpdatePodMkActivity", "createUndoEvent: IKT-undo-entity: " + entityData);

            final String url = Api.getApiUrl(getApplicationContext()) + "/delivery/shipments/multi";


            Log.d("UpdatePodMkActivity", "createUndoEvent: IKT-undo-url: " + url);

            OPUndoInfo undoInfo = new OPUndoInfo();
            undoInfo.setShipmentId(getMilkrunShipmentId());
            undoInfo.setEventType(eventType);
            undoInfo.setCreatedDate(createdAtLocal);
            undoInfo.setUpdatedDate(createdAtLocal);
            undoInfo.setStatus("new");
            undoInfo.setEntity(entityData);
            undoInfo.setUrl(url);
            undoInfo.setMethod("PUT");

            ShipmentInfoMilkRun undoShipmentInfoMilkRun = gson.fromJson(gson.toJson(shipmentInfoMilkRun), ShipmentInfoMilkRun.class);

            undoInfo.setShipmentInfoMilkRun(undoShipmentInfoMilkRun);

            // Store shipment status to local DB as UNDO event
            OPDatabaseHandler.getInstance(getApplicationContext()).updateMilkrunShipmentStatusId(shipments, String.valueOf(22));

            updateBtn.setVisibility(View.VISIBLE);
            updateAndUndeliverLayout.setVisibility(View.VISIBLE);
            undeliverableBtn.setVisibility(View.GONE);
            loadUnloadButton.setVisibility(View.GONE);

            updateMilkrunShipmentStatusId(22);

            OPUndoManager.getInstance().createUndo(getApplicationContext(), undoInfo, undoProgressLabel, undoProgressBar, undoContainerView);

        } else if (eventType.equals("unload")) {
            Gson gson = new Gson();

            Date currentDate = new Date();
            SimpleDateFormat toServerDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            SimpleDateFormat toUtcTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());

            String createdAt = toUtcTime.format(currentDate);
            String createdAtLocal = toServerDateFormat.format(currentDate);

            OPLoadUnloadMilkrunInfo loadUnloadInfo = new OPLoadUnloadMilkrunInfo(eventType, lat, lng, createdAt, getMilkrunShipmentIdGroup());

            final String entityData = loadUnloadInfo.toJson();
            Log.d("UpdatePodMkActivity", "createUndoEvent: IKT-undo-entity: " + entityData);

            final String url = Api.getApiUrl(getApplicationContext()) + "/delivery/shipments/multi";


            Log.d("UpdatePodMkActivity", "createUndoEvent: IKT-undo-url: " + url);

            OPUndoInfo undoInfo = new OPUndoInfo();
            undoInfo.setShipmentId(getMilkrunShipmentId());
            undoInfo.setEventType(eventType);
            undoInfo.setCreatedDate(createdAtLocal);
            undoInfo.setUpdatedDate(createdAtLocal);
            undoInfo.setStatus("new");
            undoInfo.setEntity(entityData);
            undoInfo.setUrl(url);
            undoInfo.setMethod("PUT");

            ShipmentInfoMilkRun undoShipmentInfoMilkRun = gson.fromJson(gson.toJson(shipmentInfoMilkRun), ShipmentInfoMilkRun.class);

            undoInfo.setShipmentInfoMilkRun(undoShipmentInfoMilkRun);


            // Store shipment status to local DB as UNDO event
            OPDatabaseHandler.getInstance(getApplicationContext()).updateMilkrunShipmentStatusId(shipments, String.valueOf(14));

            updateMilkrunShipmentStatusId(14);

            checkIsFinishUnloadingAvailable();

            // The in-memory status is set before checkIsFinishUnloadingAvailable here, unlike the
            // load branch, where the check runs before the in-memory update.
            if (isFinishUnloadingAvailable) {
                loadUnloadButton.setVisibility(View.VISIBLE);
                loadUnloadButton.setEnabled(true);
                loadUnloadButton.setBackgroundResource(R.drawable.ripple_effect_main_button);
                updateBtn.setVisibility(View.GONE);

                loadUnloadButton.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("button_finish_unloading_text"));

                OPUndoManager.getInstance().createUndo(getApplicationContext(), undoInfo);

                sendReloadDataBroadcast(1, true, false);

                this.finish();
                this.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
            } else {
                updateAndUndeliverLayout.setVisibility(View.VISIBLE);
                undeliverableBtn.setVisibility(View.GONE);
                updateBtn.setVisibility(View.VISIBLE);
                loadUnloadButton.setVisibility(View.GONE);


                OPUndoManager.getInstance().createUndo(getApplicationContext(), undoInfo, undoProgressLabel, undoProgressBar, undoContainerView);

            }
        } else if (eventType.equals("finishunload")) {
            Gson gson = new Gson();

            Date currentDate = new Date();
            SimpleDateFormat toServerDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            SimpleDateFormat toUtcTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());

            String createdAt = toUtcTime.format(currentDate);
            String createdAtLocal = toServerDateFormat.format(currentDate);

            OPLoadUnloadMilkrunInfo loadUnloadInfo = new OPLoadUnloadMilkrunInfo(eventType, lat, lng, createdAt, getMilkrunShipmentIdGroup());

            final String entityData = loadUnloadInfo.toJson();
            Log.d("UpdatePodMkActivity", "createUndoEvent: IKT-undo-entity: " + entityData);

            final String url = Api.getApiUrl(getApplicationContext()) + "/delivery/shipments/multi";


            Log.d("UpdatePodMkActivity", "createUndoEvent: IKT-undo-url: " + url);

            OPUndoInfo undoInfo = new OPUndoInfo();
            undoInfo.setShipmentId(getMilkrunShipmentId());
            undoInfo.setEventType(eventType);
            undoInfo.setCreatedDate(createdAtLocal);
            undoInfo.setUpdatedDate(createdAtLocal);
            undoInfo.setStatus("new");
            undoInfo.setEntity(entityData);
            undoInfo.setUrl(url);
            undoInfo.setMethod("PUT");

            ShipmentInfoMilkRun undoShipmentInfoMilkRun = gson.fromJson(gson.toJson(shipmentInfoMilkRun), ShipmentInfoMilkRun.class);

            undoInfo.setShipmentInfoMilkRun(undoShipmentInfoMilkRun);

            // Store shipment status to local DB as UNDO event
            OPDatabaseHandler.getInstance(getApplicationContext()).updateMilkrunShipmentStatusId(shipments, String.valueOf(24));


            updateBtn.setVisibility(View.VISIBLE);
            updateAndUndeliverLayout.setVisibility(View.VISIBLE);
            undeliverableBtn.setVisibility(View.GONE);
            loadUnloadButton.setVisibility(View.GONE);

            updateMilkrunShipmentStatusId(24);

            OPUndoManager.getInstance().createUndo(getApplicationContext(), undoInfo, undoProgressLabel, undoProgressBar, undoContainerView);

        } else if (eventType.equals("pickup")) {
            Date currentDate = new Date();
            SimpleDateFormat toServerDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            // This pattern has no literal suffix. The device's current UTC offset string is
            // appended instead, so eventTime carries its own offset.
            SimpleDateFormat toUtcTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());

            String eventTime = toUtcTime.format(currentDate) + Utils.getCurrentUtcOffsetString();
            String eventTimeLocal = toServerDateFormat.format(currentDate);

            // The count field must hold an integer. An empty or non-numeric entry throws
            // NumberFormatException, and nothing is queued.
            int recipientCount = Integer.parseInt(updateCountET.getText().toString());
            String pickupCount = String.valueOf(recipientCount);

            OPPickupInfo pickupInfo = new OPPickupInfo(OPUserInfo.getToken(getApplicationContext()), "pickup", pickupCount, eventTime, lat, lng, recipientName, reasonCode, getMilkrunShipmentIdGroup());

            final String entityData = pickupInfo.toJson();
            Log.d("UpdatePodMkActivity", "createUndoEvent: IKT-undo-entity: " + entityData);

            final String url = Api.getApiUrl(getApplicationContext()) + "/delivery/shipments/multi";


            Log.d("UpdatePodMkActivity", "createUndoEvent: IKT-undo-url: " + url);

            Gson gson = new Gson();

            OPUndoInfo undoInfo = new OPUndoInfo();
            undoInfo.setShipmentId(getMilkrunShipmentId());
            undoInfo.setEventType(eventType);
            undoInfo.setCreatedDate(eventTimeLocal);
            undoInfo.setUpdatedDate(eventTimeLocal);
            undoInfo.setStatus("new");
            undoInfo.setEntity(entityData);
            undoInfo.setUrl(url);
            undoInfo.setMethod("PUT");

            ShipmentInfoMilkRun undoShipmentInfoMilkRun = gson.fromJson(gson.toJson(shipmentInfoMilkRun), ShipmentInfoMilkRun.class);

            undoInfo.setShipmentInfoMilkRun(undoShipmentInfoMilkRun);


            // Pickup and pod do not write a status id to the local DB here. handleBackOnUpdate
            // changes the status text and dates instead, then closes the screen.
            OPUndoManager.getInstance().createUndo(getApplicationContext(), undoInfo);

            handleBackOnUpdate(eventTime);
        } else if (eventType.equals("pod")) {
            Date currentDate = new Date();
            SimpleDateFormat toServerDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            SimpleDateFormat toUtcTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());

            String eventTime = toUtcTime.format(currentDate) + Utils.getCurrentUtcOffsetString();
            String eventTimeLocal = toServerDateFormat.format(currentDate);

            int recipientCount = Integer.parseInt(updateCountET.getText().toString());
            String deliverCount = String.valueOf(recipientCount);

            OPDeliveryInfo deliveryInfo = new OPDeliveryInfo(OPUserInfo.getToken(getApplicationContext()), "pod", deliverCount, eventTime, lat, lng, recipientName, reasonCode, getMilkrunShipmentIdGroup());

            final String entityData = deliveryInfo.toJson();
            Log.d("UpdatePodMkActivity", "createUndoEvent: IKT-undo-entity: " + entityData);

            final String url = Api.getApiUrl(getApplicationContext()) + "/delivery/shipments/multi";


            Log.d("UpdatePodMkActivity", "createUndoEvent: IKT-undo-url: " + url);

            Gson gson = new Gson();

            OPUndoInfo undoInfo = new OPUndoInfo();
            undoInfo.setShipmentId(getMilkrunShipmentId());
            undoInfo.setEventType(eventType);
            undoInfo.setCreatedDate(eventTimeLocal);
            undoInfo.setUpdatedDate(eventTimeLocal);
            undoInfo.setStatus("new");
            undoInfo.setEntity(entityData);
            undoInfo.setUrl(url);
            undoInfo.setMethod("PUT");

            ShipmentInfoMilkRun undoShipmentInfoMilkRun = gson.fromJson(gson.toJson(shipmentInfoMilkRun), ShipmentInfoMilkRun.class);

            undoInfo.setShipmentInfoMilkRun(undoShipmentInfoMilkRun);


            OPUndoManager.getInstance().createUndo(getApplicationContext(), undoInfo);

            handleBackOnUpdate(eventTime);

        }
    }


    /**
     * Queues a proof-of-delivery image or signature for upload through the undo manager. The
     * upload uses the selected shipments' URL, and the current time is stored as the last POD
     * upload.
     */
    private void createUndoPodUpload(String filePath, boolean isSignature) {
        Log.d("UpdatePodMkActivity", "createUndoPodUpload: IKT-creating undo POD for file path: " + filePath);
        Date currentDate = new Date();
        SimpleDateFormat toServerDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        SimpleDateFormat toUtcTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());

        String createdAt = toUtcTime.format(currentDate);
        String createdAtLocal = toServerDateFormat.format(currentDate);

        OPUndoPicInfo undoPicInfo = new OPUndoPicInfo(
                getMilkrunShipmentId(),
                getUploadPodUrl(),
                filePath,
                "MILKRUN",
                isSignature ? "Signature" : ((cameraMode != null && cameraMode.equals("camera_mode_document")) ? (orderStatus.equals("ETA")) ? "Document" : "Pickup_Document" : orderStatus),

                createdAtLocal
        );

        OPUndoManager.getInstance().createPicUndo(getApplicationContext(), undoPicInfo);

        isUploaded = true;
        String lastUploadedPod = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
        OPSettingInfo.setLastePodUploadded(getApplicationContext(), lastUploadedPod);

        // Indeterminate mode is turned off before hiding, so the bar is not left animating once it
        // is shown again.
        uploadImageProgressbar.setIndeterminate(false);
        uploadImageProgressbar.setVisibility(View.GONE);
    }


    /**
     * Builds the multi-upload URL from the selected shipments only. With ids 5, 7 and 9 all
     * selected, the query is "id=5&id=7&id=9". The "&" is skipped by list index, not by selection,
     * after the last list entry only.
     */
    private String getUploadPodUrl() {
        StringBuilder builder = new StringBuilder();

        for (int i = 0; i < shipmentInfoMilkRun.getMilkRunShipmentList().size(); i++) {
            ShipmentInfo shipmentInfo = shipmentInfoMilkRun.getMilkRunShipmentList().get(i);

            if (shipmentInfo.isSelected()) {
                builder.append("id=").append(shipmentInfo.getId());

                if (i != shipmentInfoMilkRun.getMilkRunShipmentList().size() - 1) builder.append("&");
            }
        }

        return Api.getApiUrl(getApplicationContext()) + "/delivery/shipments/multi/upload?" + builder.toString();
    }

    /**
     * The updated milkrun is put back into the launching intent and saved to the DB before
     * restarting. The new instance then reads the updated data from either source.
     */
    private void reloadActivity(ShipmentInfoMilkRun info) {
        getIntent().putExtra("shipment_milk_run", info);
        OPDatabaseHandler.getInstance(getApplicationContext()).updateShipmentMilkrun(info);

        this.finish();
        this.startActivity(getIntent());
    }

    /**
     * An "ETD" order becomes "ETA" with a pickup date. Any other status is marked "DELIVERED" with
     * a delivery date, and the delivered-shipment counter goes up by one. The same eventTime
     * string, including its offset, is stored as the date.
     */
    private void handleBackOnUpdate(final String eventTime) {
        if ("ETD".equals(orderStatus)) {

            updateMilkrunShipmentStatus("ETA");
            updateMilkrunShipmentPickupDate(eventTime);


            // Persist the in-memory changes made just above. Otherwise the list would show the old
            // status after reload.
            OPDatabaseHandler.getInstance(getApplicationContext()).updateShipmentMilkrun(shipmentInfoMilkRun);

        } else {


            updateMilkrunShipmentStatus("DELIVERED");
            updateMilkrunShipmentDeliveryDate(eventTime);


            OPDatabaseHandler.getInstance(getApplicationContext()).updateShipmentMilkrun(shipmentInfoMilkRun);


            int numberDeliveredShipment = OPSettingInfo.getNumDeliveredShipment(getApplicationContext());
            OPSettingInfo.setNumDeliveredShipment(getApplicationContext(), numberDeliveredShipment + 1);
        }

        // The position sent with the reload broadcast is chosen from orderStatus. That field is
        // not changed by updateMilkrunShipmentStatus, so the choice follows the status the screen
        // opened with. For example, "ETD" gives 1, and "ETA" gives 2, or 3 when undeliverable
        // shipments exist and showing them is enabled. Any other status gives 0.
        int position = 0;
        if ("ETA".equals(orderStatus)) {
            position = 2;
            if (OPDatabaseHandler.getInstance(getApplicationContext()).isUndeliverableShipmentAvailable(getApplicationContext())
                    && OPSettingInfo.isShowUndelivered(getApplicationContext())
                ) {
                position = 3;
            }

        } else if ("ETD".equals(orderStatus)) {
            position = 1;

        } else if ("DELIVERED".equals(orderStatus)) {
            position = 2;
            if (OPDatabaseHandler.getInstance(getApplicationContext()).isUndeliverableShipmentAvailable(getApplicationContext())
                    && OPSettingInfo.isShowUndelivered(getApplicationContext())
                ) {
                position = 3;
            }

        }

        sendReloadDataBroadcastForUndo(position);

        isShipmentUpdated = true;


        this.finish();
        this.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    /**
     * The helpers below change only shipments whose isSelected() is true. Unselected members of
     * the milkrun keep their values.
     */
    private void updateMilkrunShipmentStatus(String newStatus) {
        for (int i = 0; i < shipmentInfoMilkRun.getMilkRunShipmentList().size(); i++) {
            ShipmentInfo shipmentInfo = shipmentInfoMilkRun.getMilkRunShipmentList().get(i);

            if (shipmentInfo.isSelected()) {
                shipmentInfo.setShipmentStatus(newStatus);
            }
        }
    }

    private void updateMilkrunShipmentPickupDate(String pickupDate) {
        for (int i = 0; i < shipmentInfoMilkRun.getMilkRunShipmentList().size(); i++) {
            ShipmentInfo shipmentInfo = shipmentInfoMilkRun.getMilkRunShipmentList().get(i);

            if (shipmentInfo.isSelected()) {
                shipmentInfo.setPickupDate(pickupDate);
            }
        }
    }

    private void updateMilkrunShipmentDeliveryDate(String deliveryDate) {
        for (int i = 0; i < shipmentInfoMilkRun.getMilkRunShipmentList().size(); i++) {
            ShipmentInfo shipmentInfo = shipmentInfoMilkRun.getMilkRunShipmentList().get(i);

            if (shipmentInfo.isSelected()) {
                shipmentInfo.setDeliveryDate(deliveryDate);
            }
        }
    }

    /**
     * This changes the in-memory objects only. The DB is written separately, by status id in
     * createUndoEvent or through updateShipmentMilkrun.
     */
    private void updateMilkrunShipmentStatusId(int newStatusId) {
        for (int i = 0; i < shipmentInfoMilkRun.getMilkRunShipmentList().size(); i++) {
            ShipmentInfo shipmentInfo = shipmentInfoMilkRun.getMilkRunShipmentList().get(i);

            if (shipmentInfo.isSelected()) {
                shipmentInfo.setStatusId(newStatusId);
            }
        }
    }

    /**
     * Returns every shipment id in list order, formatted by Arrays.toString. For ids 5, 7 and 9
     * this gives "[5, 7, 9]". A non-numeric id throws NumberFormatException.
     */
    private String getMilkrunShipmentIds() {
        int[] shipmentIdGroup = new int[shipmentInfoMilkRun.getMilkRunShipmentList().size()];
        for (int i = 0; i < shipmentInfoMilkRun.getMilkRunShipmentList().size(); i++) {
            shipmentIdGroup[i] = Integer.parseInt(shipmentInfoMilkRun.getMilkRunShipmentList().get(i).getId());
        }

        return Arrays.toString(shipmentIdGroup);
    }

}
