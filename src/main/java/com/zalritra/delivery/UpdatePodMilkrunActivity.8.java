package com.zalritra.delivery;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;
import com.zalritra.bean.ShipmentInfoMilkRun;
import com.zalritra.helper.OPAutoRefreshSettingReceiver;
import com.zalritra.helper.OPNetworkChangeReceiver;
import com.zalritra.httprequest.MainTask;
import com.zalritra.lang.OPLanguageHandler;
import com.zalritra.tools.OPDatabaseHandler;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/**
 * Screen for updating a milkrun shipment; this part queues load/unload events offline and switches
 * the visible controls to match the new status.
 */
public class UpdatePodMilkrunActivity extends Activity implements ReasonCodePopupWindow.FinishListener, OPNetworkChangeReceiver.OPNetworkStateCallBack, OPAutoRefreshSettingReceiver.OPAutoRefreshSettingInterface, MainTask.OPImageUploadListener, MyLocationManager.OPLocationUpdateListener {

    private ShipmentInfoMilkRun shipmentInfoMilkRun;
    private RelativeLayout uploadImageLayout;

    private Button undeliverableBtn, loadUnloadButton, updateBtn;
    private LinearLayout updateAndUndeliverLayout, layout2, actualCountValLayout, loaderRecipientLayout;
    private boolean isShipmentUpdated = false;
    private boolean isStopLoadAvailable = false;
    private boolean isFinishUnloadingAvailable = false;

    // Queues a milkrun load/unload event locally (no network) and updates the screen accordingly
    private void createLoadUnloadingEventQueue(String eventName, String latitude, String longitude) {
        // Local device time, second precision, no zone; the queued event carries this time, not
        // the time it is later sent.
        String eventDateTime;
        eventDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());

        switch (eventName) {
            case "event_loading":
                // Loading and unloading queue every shipment of the milkrun under one event, so
                // the ids are collected from the whole list.
                int[] milkRunShipmentIdArray = new int[shipmentInfoMilkRun.getMilkRunShipmentList().size()];
                for (int i = 0; i < shipmentInfoMilkRun.getMilkRunShipmentList().size(); i++) {
                    // Throws NumberFormatException if any shipment id is not a plain integer;
                    // nothing is queued for this event in that case.
                    milkRunShipmentIdArray[i] = Integer.parseInt(shipmentInfoMilkRun.getMilkRunShipmentList().get(i).getId());
                }

                // Ids are stored as Arrays.toString text, e.g. ids 5 and 9 give "[5, 9]", so
                // whatever reads the queue must parse that form. An empty list gives "[]".
                OPDatabaseHandler.getInstance(getApplicationContext()).createMilkrunLoadUnloadEventQueue("milkrun_event_loading", Arrays.toString(milkRunShipmentIdArray), "", eventDateTime, latitude, longitude);

                // The local status is written in the same step as the queue entry so the screen
                // reflects the event before it is sent.
                OPDatabaseHandler.getInstance(getApplicationContext()).updateMilkrunShipmentStatusId(milkRunShipmentIdArray, String.valueOf(13));

                Toast.makeText(UpdatePodMilkrunActivity.this, OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("toast_no_network_add_to_queue"), Toast.LENGTH_LONG).show();

                // Must run after the local status update above, since it decides from current
                // state whether stop loading is the next step.
                checkIsStopLoadingAvailable();
                // When stop loading is next, the button is relabelled and the screen closes with a
                // reload broadcast instead of showing the update form.
                if (isStopLoadAvailable) {
                    loadUnloadButton.setVisibility(View.VISIBLE);
                    loadUnloadButton.setEnabled(true);
                    loadUnloadButton.setBackgroundResource(R.drawable.ripple_effect_main_button);
                    updateBtn.setVisibility(View.GONE);
                    loadUnloadButton.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("button_stop_load_text"));
                    // Status 13 is applied in both branches; only the follow-up screen differs.
                    updateMilkrunShipmentStatusId(13);
                    sendReloadDataBroadcast(0, true, false);
                    // finish must come before overridePendingTransition for the slide animation to
                    // apply to this exit.
                    UpdatePodMilkrunActivity.this.finish();
                    UpdatePodMilkrunActivity.this.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                } else {
                    updateBtn.setVisibility(View.VISIBLE);
                    // Otherwise the update form stays open and isShipmentUpdated marks that the
                    // status already changed on this screen.
                    updateAndUndeliverLayout.setVisibility(View.VISIBLE);
                    undeliverableBtn.setVisibility(View.GONE);
                    loadUnloadButton.setVisibility(View.GONE);
                    layout2.setVisibility(View.VISIBLE);
                    actualCountValLayout.setVisibility(View.VISIBLE);
                    loaderRecipientLayout.setVisibility(View.VISIBLE);
                    uploadImageLayout.setVisibility(View.VISIBLE);
                    isShipmentUpdated = true;
                    updateMilkrunShipmentStatusId(13);
                }
                break;
            case "event_unloading":
                int[] milkRunShipmentIdArray1 = new int[shipmentInfoMilkRun.getMilkRunShipmentList().size()];
                for (int i = 0; i < shipmentInfoMilkRun.getMilkRunShipmentList().size(); i++) {
                    milkRunShipmentIdArray1[i] = Integer.parseInt(shipmentInfoMilkRun.getMilkRunShipmentList().get(i).getId());
                }

                OPDatabaseHandler.getInstance(getApplicationContext()).createMilkrunLoadUnloadEventQueue("milkrun_event_unloading", Arrays.toString(milkRunShipmentIdArray1), "", eventDateTime, latitude, longitude);

                OPDatabaseHandler.getInstance(getApplicationContext()).updateMilkrunShipmentStatusId(milkRunShipmentIdArray1, String.valueOf(14));

                Toast.makeText(UpdatePodMilkrunActivity.this, OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("toast_no_network_add_to_queue"), Toast.LENGTH_LONG).show();

                // Same pattern as loading: the local status 14 must be saved before checking
                // whether finish unloading is next.
                checkIsFinishUnloadingAvailable();
                if (isFinishUnloadingAvailable) {
                    loadUnloadButton.setVisibility(View.VISIBLE);
                    loadUnloadButton.setEnabled(true);
                    loadUnloadButton.setBackgroundResource(R.drawable.ripple_effect_main_button);
                    updateBtn.setVisibility(View.GONE);
                    loadUnloadButton.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("button_finish_unloading_text"));
                    updateMilkrunShipmentStatusId(14);
                    // The first argument differs from the loading path (1 here, 0 there), so the
                    // receiver can tell which event closed the screen.
                    sendReloadDataBroadcast(1, true, false);
                    UpdatePodMilkrunActivity.this.finish();
                    UpdatePodMilkrunActivity.this.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                } else {
                    updateBtn.setVisibility(View.VISIBLE);
                    updateAndUndeliverLayout.setVisibility(View.VISIBLE);
                    undeliverableBtn.setVisibility(View.GONE);
                    loadUnloadButton.setVisibility(View.GONE);
                    layout2.setVisibility(View.VISIBLE);
                    actualCountValLayout.setVisibility(View.VISIBLE);
                    loaderRecipientLayout.setVisibility(View.VISIBLE);
                    uploadImageLayout.setVisibility(View.VISIBLE);
                    isShipmentUpdated = true;
                    updateMilkrunShipmentStatusId(14);
                }
                break;
            case "event_stop_loading":
                // Unlike loading and unloading, the ids come from getMilkrunListIdsForEvent rather
                // than the full shipment list.
                int[] milkRunListsId = getMilkrunListIdsForEvent(eventName);

                OPDatabaseHandler.getInstance(getApplicationContext()).createMilkrunLoadUnloadEventQueue("milkrun_event_stop_loading", Arrays.toString(milkRunListsId), "", eventDateTime, latitude, longitude);

                OPDatabaseHandler.getInstance(getApplicationContext()).updateMilkrunShipmentStatusId(milkRunListsId, String.valueOf(22));

                Toast.makeText(UpdatePodMilkrunActivity.this, OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("toast_no_network_add_to_queue"), Toast.LENGTH_LONG).show();

                // After stop loading the form always opens; there is no further load step that
                // closes the screen.
                updateBtn.setVisibility(View.VISIBLE);
                updateAndUndeliverLayout.setVisibility(View.VISIBLE);
                layout2.setVisibility(View.VISIBLE);
                actualCountValLayout.setVisibility(View.VISIBLE);
                loaderRecipientLayout.setVisibility(View.VISIBLE);
                uploadImageLayout.setVisibility(View.VISIBLE);
                undeliverableBtn.setVisibility(View.GONE);
                loadUnloadButton.setVisibility(View.GONE);

                isShipmentUpdated = true;
                updateMilkrunShipmentStatusId(22);
                break;
            case "event_finish_unloading":
                // Finish unloading uses the event-specific id set and status 24, then always opens
                // the update form.
                int[] milkRunListsId2 = getMilkrunListIdsForEvent(eventName);

                OPDatabaseHandler.getInstance(getApplicationContext()).createMilkrunLoadUnloadEventQueue("milkrun_event_finish_unloading", Arrays.toString(milkRunListsId2), "", eventDateTime, latitude, longitude);

                OPDatabaseHandler.getInstance(getApplicationContext()).updateMilkrunShipmentStatusId(milkRunListsId2, String.valueOf(24));

                Toast.makeText(UpdatePodMilkrunActivity.this, OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("toast_no_network_add_to_queue"), Toast.LENGTH_LONG).show();

                updateBtn.setVisibility(View.VISIBLE);
                updateAndUndeliverLayout.setVisibility(View.VISIBLE);
                layout2.setVisibility(View.VISIBLE);
                actualCountValLayout.setVisibility(View.VISIBLE);
                loaderRecipientLayout.setVisibility(View.VISIBLE);
                uploadImageLayout.setVisibility(View.VISIBLE);
                undeliverableBtn.setVisibility(View.GONE);
                loadUnloadButton.setVisibility(View.GONE);

                isShipmentUpdated = true;
                updateMilkrunShipmentStatusId(24);
                break;
        }
    }
}
