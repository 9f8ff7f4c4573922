package com.zalritra.delivery;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.zalritra.bean.OPSettingInfo;
import com.zalritra.bean.ShipmentInfoMilkRun;
import com.zalritra.epod.ReasonCodeDialogActivity;
import com.zalritra.helper.OPAutoRefreshSettingReceiver;
import com.zalritra.helper.OPNetworkChangeReceiver;
import com.zalritra.httprequest.MainTask;
import com.zalritra.lang.OPLanguageHandler;
import com.zalritra.tools.OPQueueHandler;
import com.zalritra.undo.OPUndoManager;
import com.zalritra.undo.OPUndoTimer;
import java.util.ArrayList;
import java.util.List;

/**
 * Screen for recording a milk-run proof of delivery: it checks the counted cartons against the
 * expected count and collects photos, recipient or loader name and an optional signature. It also
 * sends load, unload, stop-load and finish-unloading events, and it implements the listener
 * interfaces for reason codes, network state, auto-refresh settings, image uploads and location
 * updates.
 */
public class UpdatePodMilkrunActivity extends Activity implements
        ReasonCodePopupWindow.FinishListener, OPNetworkChangeReceiver.OPNetworkStateCallBack,
        OPAutoRefreshSettingReceiver.OPAutoRefreshSettingInterface, MainTask.OPImageUploadListener,
        MyLocationManager.OPLocationUpdateListener {

    private LinearLayout reasonCodeLayout;
    private TextView cartonCount;
    private String reasonCode = "";
    private String cameraMode;
    private String orderStatus = "";
    private List<String> filePathList = new ArrayList<>();
    private int maxAllowedPodNum;

    private ShipmentInfoMilkRun shipmentInfoMilkRun;


    private Button updateBtn, undeliverableBtn, newPhotoBtn, takeDocPhotoButton, choosePicBtn, loadUnloadButton;
    private EditText updateCountET, updateRecipientET;
    private String recipientName = "";

    private Location mLocation;
    private boolean isUploaded = false;
    private boolean isOnline = true;
    private boolean isQtyValidated = true;
    private boolean isLdrOpt = false;
    private boolean isRcvrOpt = false;
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {

            String latitude, longitude;

            // The live location is used when a fix is available. Otherwise the last coordinates
            // stored in settings are used, so the load/unload events below always have a position.
            if (mLocation != null) {

                latitude = String.valueOf(mLocation.getLatitude());
                longitude = String.valueOf(mLocation.getLongitude());
            } else {

                latitude = OPSettingInfo.getLatitude(getApplicationContext());
                longitude = OPSettingInfo.getLongitude(getApplicationContext());
            }


            Intent i;

            switch (arg0.getId()) {

                case R.id.updatepod_setBtn:
                    i = new Intent(UpdatePodMilkrunActivity.this, SettingActivity.class);
                    startActivity(i);
                    overridePendingTransition(R.anim.bottomin, R.anim.normal);
                    break;
                case R.id.updatepod_backBtn:
                    proceedBackNavigation();
                    break;

                case R.id.undo_container_layout:

                    Log.d("UpdatePodMkActivity", "onClick: IKT-undo is clicked");

                    OPUndoTimer undoTimer =
                            OPUndoManager.getInstance().findUndoTimerForShipmentId(getMilkrunShipmentId());


                    // Stopping the timer cancels the pending action. The screen then reloads with
                    // the shipment state saved when the undo was created.
                    if (undoTimer != null) {

                        undoTimer.stop();

                        ShipmentInfoMilkRun shipmentInfoMilkRun = undoTimer.getUndoInfo().getShipmentInfoMilkRun();

                        reloadActivity(shipmentInfoMilkRun);
                    }

                    break;

                case R.id.updatepod_reasoncode_layout:

                    reasonCodeLayout.setEnabled(false);

                    i = new Intent(UpdatePodMilkrunActivity.this, ReasonCodeDialogActivity.class);
                    i.putExtra("reason_code_dialog_type", "reason_code_dialog_type_shipment");
                    // Request code 117 identifies the reason-code result. The layout stays
                    // disabled from here so a second tap cannot open the dialog twice.
                    startActivityForResult(i, 117);
                    overridePendingTransition(R.anim.bottomin, R.anim.normal);

                    break;

                case R.id.updatepod_edittext_updatetime:
                    showDialog();
                    break;
                case R.id.btn_update:
                    // A shipment that is already DELIVERED only closes the screen, and no update
                    // is sent.
                    if ("DELIVERED".equals(orderStatus)) {

                        finish();
                        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                        return;
                    }

                    // POD 2.0 shipments cannot be updated from this screen. The user only sees a
                    // toast.
                    if (isPodTwoDotO()) {

                        Toast.makeText(UpdatePodMilkrunActivity.this, OPLanguageHandler.getInstance
                                (getApplicationContext()).getStringValue("pod_2_0_milkrun_toast") ,
                                Toast.LENGTH_SHORT).show();

                        return;
                    }


                    // Both submit paths wait until isUploaded is true, so no update is sent while
                    // a photo upload is still in progress.
                    if (!isUploaded) {
                        Toast.makeText(UpdatePodMilkrunActivity.this, OPLanguageHandler.getInstance
                                (getApplicationContext()).getStringValue("toast_image_uploading"),
                                Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // The buttons are disabled before validation runs. Each early return below
                    // leaves them disabled.
                    updateBtn.setEnabled(false);
                    undeliverableBtn.setEnabled(false);


                    // These checks run in order: empty, blank, more than six characters, then
                    // zero. The length cap keeps the value well within int range before parseInt
                    // runs, so "999999" is the largest count that gets through. Text that is not
                    // digits still throws NumberFormatException at the parse.
                    if (updateCountET.getText() == null || updateCountET.getText().toString().equals("") || updateCountET.getText().toString().trim().equals("")) {

                        Toast.makeText(UpdatePodMilkrunActivity.this, OPLanguageHandler.getInstance
                                (getApplicationContext()).getStringValue("toast_enter_number"),
                                Toast.LENGTH_SHORT).show();
                        return;
                    } else if ("".equals(updateCountET.getText().toString().trim())) {
                        {
                            Toast.makeText(UpdatePodMilkrunActivity.this, OPLanguageHandler.getInstance
                                            (getApplicationContext()).getStringValue("toast_enter_number"),
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                    } else if (updateCountET.getText().toString().length() > 6) {

                        Toast.makeText(UpdatePodMilkrunActivity.this, OPLanguageHandler.getInstance
                                        (getApplicationContext()).getStringValue("enter_valid_count_num_toast"),
                                Toast.LENGTH_SHORT).show();
                        return;
                    } else if ((Integer.parseInt(updateCountET.getText().toString().trim())) == 0) {

                        Toast.makeText(UpdatePodMilkrunActivity.this, OPLanguageHandler.getInstance
                                        (getApplicationContext()).getStringValue("toast_enter_number"),
                                Toast.LENGTH_SHORT).show();
                        return;

                    } else {

                        // This compares the trimmed input with the expected carton count as text.
                        // "012" against "12" therefore counts as a mismatch.
                        if (updateCountET.getText().toString().trim().equals(cartonCount.getText().toString())) {
                            reasonCode = "";
                        } else {
                            // When quantity validation is on, a count that does not match the
                            // expected count blocks the update. Confirming the dialog keeps the
                            // update button greyed out. When validation is off, the mismatch is
                            // accepted with no reason code.
                            if (isQtyValidated) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(UpdatePodMilkrunActivity.this);
                                builder.setMessage(OPLanguageHandler.getInstance(getApplicationContext())
                                        .getStringValue("dialog_milkrun_shipment_wrong_qty"));
                                builder.setCancelable(false);
                                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {

                                                updateBtn.setBackgroundResource(R.drawable.ripple_effect_grey_button);
                                                updateBtn.setEnabled(false);
                                            }
                                        }
                                );

                                android.app.AlertDialog dialog = builder.create();
                                dialog.show();
                                return;
                            } else {

                                reasonCode = "";
                            }
                        }

                        // ETD needs a loader name and ETA needs a recipient name, unless the
                        // matching optional flag is set. Any other status skips the name check.
                        if ("ETD".equals(orderStatus)) {
                            if (!isLdrOpt) {
                                if ("".equals(updateRecipientET.getText().toString().trim())) {
                                    Toast.makeText(UpdatePodMilkrunActivity.this,
                                            OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("toast_enter_loader"), Toast.LENGTH_SHORT).show();
                                    return;
                                }
                            }

                        } else if ("ETA".equals(orderStatus)) {

                            if (!isRcvrOpt) {
                                if ("".equals(updateRecipientET.getText().toString().trim())) {
                                    Toast.makeText(UpdatePodMilkrunActivity.this,
                                            OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("toast_enter_recipient"), Toast.LENGTH_SHORT).show();
                                    return;
                                }
                            }

                        }
                    }


                    // From this point the submission is committed, so the inputs are locked to
                    // keep the values from changing while the update is processed.
                    choosePicBtn.setEnabled(false);
                    newPhotoBtn.setEnabled(false);
                    updateCountET.setEnabled(false);
                    updateRecipientET.setEnabled(false);

                    // A signature is only offered on ETA and only when it is enabled. In every
                    // other case the update is processed straight away.
                    if (orderStatus.equals("ETA")) {

                        if (isSignatureEnabled()) {

                            Utils.showSignaturePad(UpdatePodMilkrunActivity.this, recipientName, "",
                                    Integer.parseInt(updateCountET.getText().toString()), null,
                                    shipmentInfoMilkRun);
                        } else {

                            processUpdatePod();
                        }
                    } else {
                        processUpdatePod();
                    }

                    break;

                case R.id.updatepod_btn_choosepic:

                    choosePicBtn.setEnabled(false);

                    // Picking from the gallery takes no camera capture, so cameraMode is set to
                    // mark the source as the gallery.
                    cameraMode = "camera_mode_none";

                    // This throws NumberFormatException if the count field is empty or not
                    // numeric, so the picker expects a valid count to be entered first.
                    int cartonNum = Integer.parseInt(updateCountET.getText().toString().trim());
                    int cartonCountStr = 0;
                    // A missing or blank expected count is treated as 0.
                    if (cartonCount.getText() == null || "".equals(cartonCount.getText().toString().trim())) {

                        cartonCountStr = Integer.parseInt("0");
                    } else {

                        cartonCountStr = Integer.parseInt(cartonCount.getText().toString().trim());
                    }

                    if (cartonNum == cartonCountStr) {
                        reasonCodeLayout.setVisibility(View.GONE);
                        reasonCode = "";
                        updateCountET.setText(String.valueOf(cartonNum));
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
                        updateCountET.setBackgroundResource(R.drawable.edittext_round);
                    } else {
                        reasonCodeLayout.setVisibility(View.GONE);
                        reasonCode = "";
                        updateCountET.setBackgroundResource(R.drawable.edittext_round_def);
                    }

                    // The update button is only enabled once at least one photo exists and the
                    // required fields pass. The undeliverable button stays enabled in every branch
                    // here.
                    if (filePathList.size() > 0) {

                        // Because of && and || precedence, this reads as: count present AND
                        // (recipient present, OR ETD with an optional loader, OR ETA with an
                        // optional recipient). The recipient test appears twice.
                        if (!"".equals(updateCountET.getText().toString()) && ((!"".equals(updateRecipientET.getText().toString()) || "ETD".equals(orderStatus) && isLdrOpt) || (!"".equals(updateRecipientET.getText().toString()) || "ETA".equals(orderStatus) && isRcvrOpt))) {

                            if (!"".equals(updateRecipientET.getText().toString().trim())) {
                                updateRecipientET.setBackgroundResource(R.drawable.edittext_round);
                            }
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
                        } else {
                            if (isQtyValidated) {
                                updateBtn.setBackgroundResource(R.drawable.ripple_effect_grey_button);
                                updateBtn.setEnabled(false);
                            } else {
                                updateBtn.setBackgroundResource(R.drawable.ripple_effect_green_button);
                                updateBtn.setEnabled(true);
                            }

                            undeliverableBtn.setBackgroundResource(R.drawable.ripple_effect_green_button);
                            undeliverableBtn.setEnabled(true);
                        }
                    } else {
                        updateBtn.setBackgroundResource(R.drawable.ripple_effect_grey_button);
                        updateBtn.setEnabled(false);
                        undeliverableBtn.setBackgroundResource(R.drawable.ripple_effect_green_button);
                        undeliverableBtn.setEnabled(true);

                    }

                    // At the limit the picker does not open, and the button is enabled again so
                    // the user is not left stuck with it disabled. The check uses ==, so a list
                    // that has already gone past maxAllowedPodNum would still open the picker.
                    if (filePathList.size() == maxAllowedPodNum) {

                        String message =
                                String.format(
                                        OPLanguageHandler.getInstance(
                                                getApplicationContext()).getStringValue("max_picture_allowed_toast"),
                                        maxAllowedPodNum);

                        Toast.makeText(UpdatePodMilkrunActivity.this, message, Toast.LENGTH_SHORT).show();

                        choosePicBtn.setEnabled(true);

                        return;
                    }

                    Intent i2 = new Intent(Intent.ACTION_GET_CONTENT, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    i2.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                    // EXTRA_ALLOW_MULTIPLE only exists from API 18 onward, so older devices get a
                    // single-image picker.
                    if (Build.VERSION.SDK_INT >= 18) {
                        i2.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                    }

                    // Request code 11 must match the value that onActivityResult expects for
                    // gallery picks.
                    startActivityForResult(i2, 11);

                    break;
                case R.id.updatepod_btn_doc:

                    takeDocPhotoButton.setEnabled(false);

                    cameraMode = "camera_mode_document";

                    onCameraButtonTapped(takeDocPhotoButton);

                    break;
                case R.id.updatepod_btn_newphoto:

                    newPhotoBtn.setEnabled(false);

                    cameraMode = "camera_mode_photo";

                    onCameraButtonTapped(newPhotoBtn);

                    break;

                case R.id.btn_undeliverable:
                    if ("DELIVERED".equals(orderStatus)) {

                        finish();
                        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);

                        return;
                    }

                    if (!isUploaded) {
                        Toast.makeText(UpdatePodMilkrunActivity.this, OPLanguageHandler.getInstance
                                        (getApplicationContext()).getStringValue("toast_image_uploading"),
                                Toast.LENGTH_SHORT).show();
                        return;
                    }


                    undeliverableBtn.setBackgroundResource(R.drawable.ripple_effect_grey_button);
                    undeliverableBtn.setEnabled(false);

                    choosePicBtn.setEnabled(false);
                    newPhotoBtn.setEnabled(false);
                    updateCountET.setEnabled(false);
                    updateRecipientET.setEnabled(false);

                    i = new Intent(UpdatePodMilkrunActivity.this, UpdatePodUndeliverableActivity.class);

                    // Request code 114 identifies the undeliverable-screen result. Inputs are
                    // locked first so nothing changes while that screen is open.
                    startActivityForResult(i, 114);
                    overridePendingTransition(R.anim.bottomin, R.anim.normal);

                    break;
                case R.id.btn_load_unload:

                    // The action is chosen by comparing the button's current label with the
                    // localized strings. The label therefore carries the state, and this branch
                    // depends on the current language's text.
                    if (loadUnloadButton.getText().equals(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("button_load_text"))) {

                        // Each event follows the same rule. When online and a queue already exists
                        // for these shipments, the event joins the queue, which keeps it in order
                        // behind the entries already waiting. When online with no queue, the event
                        // is sent directly, or held for undo if undo is enabled. When offline, the
                        // event is queued, or held for undo if undo is enabled.
                        if (isOnline) {
                            if (OPQueueHandler.getInstance().isQueueAvailableForShipment(getApplicationContext(), getMilkrunShipmentIds())) {
                                createLoadUnloadingEventQueue("event_loading", latitude, longitude);

                            } else {
                                if (OPSettingInfo.isUndoEnabled(getApplicationContext())) {
                                    createUndoEvent("load");
                                } else {
                                    updateLoadingUnloadingEvent("event_loading", latitude, longitude);

                                }
                            }
                        } else {
                            if (OPSettingInfo.isUndoEnabled(getApplicationContext())) {
                                createUndoEvent("load");
                            } else {
                                createLoadUnloadingEventQueue("event_loading", latitude, longitude);

                            }
                        }
                    } else if (loadUnloadButton.getText().equals(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("button_unload_text"))) {

                        if (isOnline) {
                            if (OPQueueHandler.getInstance().isQueueAvailableForShipment(getApplicationContext(), getMilkrunShipmentIds())) {
                                createLoadUnloadingEventQueue("event_unloading", latitude, longitude);

                            } else {
                                if (OPSettingInfo.isUndoEnabled(getApplicationContext())) {
                                    createUndoEvent("unload");
                                } else {
                                    updateLoadingUnloadingEvent("event_unloading", latitude, longitude);

                                }
                            }
                        } else {
                            if (OPSettingInfo.isUndoEnabled(getApplicationContext())) {
                                createUndoEvent("unload");
                            } else {
                                createLoadUnloadingEventQueue("event_unloading", latitude, longitude);

                            }
                        }

                    } else if (loadUnloadButton.getText().equals(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("button_stop_load_text"))) {

                        if (isOnline) {
                            if (OPQueueHandler.getInstance().isQueueAvailableForShipment(getApplicationContext(), getMilkrunShipmentIds())) {
                                createLoadUnloadingEventQueue("event_stop_loading", latitude, longitude);

                            } else {
                                if (OPSettingInfo.isUndoEnabled(getApplicationContext())) {
                                    createUndoEvent("stopload");
                                } else {
                                    updateLoadingUnloadingEvent("event_stop_loading", latitude, longitude);

                                }
                            }
                        } else {
                            if (OPSettingInfo.isUndoEnabled(getApplicationContext())) {
                                createUndoEvent("stopload");
                            } else {
                                createLoadUnloadingEventQueue("event_stop_loading", latitude, longitude);
                            }
                        }
                    }else if (loadUnloadButton.getText().equals(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("button_finish_unloading_text"))) {

                        if (isOnline) {
                            if (OPQueueHandler.getInstance().isQueueAvailableForShipment(getApplicationContext(), getMilkrunShipmentIds())) {
                                createLoadUnloadingEventQueue("event_finish_unloading", latitude, longitude);

                            } else {
                                if (OPSettingInfo.isUndoEnabled(getApplicationContext())) {
                                    createUndoEvent("finishunload");
                                } else {
                                    updateLoadingUnloadingEvent("event_finish_unloading", latitude, longitude);

                                }
                            }
                        } else {
                            if (OPSettingInfo.isUndoEnabled(getApplicationContext())) {
                                createUndoEvent("finishunload");
                            } else {
                                createLoadUnloadingEventQueue("event_finish_unloading", latitude, longitude);
                            }
                        }
                    }

                    break;

                default:
                    break;
            }
        }
    };

}
