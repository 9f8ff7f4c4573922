package com.zalritra.delivery;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;
import com.zalritra.bean.ShipmentInfo;
import com.zalritra.bean.ShipmentInfoMilkRun;
import com.zalritra.bean.queue.OPePodQueueInfo;
import com.zalritra.helper.OPAutoRefreshSettingReceiver;
import com.zalritra.helper.OPNetworkChangeReceiver;
import com.zalritra.httprequest.Api;
import com.zalritra.httprequest.MainTask;
import com.zalritra.lang.OPLanguageHandler;
import com.zalritra.ocr.OPDocumentRecognizer;
import com.zalritra.tools.OPDatabaseHandler;
import com.zalritra.tools.OPImageCompressor;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Screen that submits one proof of delivery (photos, documents or a signature) for the selected
 * shipments of a milk run, uploading each image or queueing it when there is no network.
 */
public class UpdatePodMilkrunActivity extends Activity implements ReasonCodePopupWindow.FinishListener,
        OPNetworkChangeReceiver.OPNetworkStateCallBack, OPAutoRefreshSettingReceiver.OPAutoRefreshSettingInterface,
        MainTask.OPImageUploadListener, MyLocationManager.OPLocationUpdateListener {
    private Location mLocation;

    private TextView reasonCodeTV;
    private Button updateBtn, choosePicBtn, newPhotoBtn, undeliverableBtn,
            takeDocPhotoButton;
    private EditText updateCountET, updateRecipientET;
    private ProgressBar uploadImageProgressbar;

    private LinearLayout reasonCodeLayout;

    private Context context;

    private ShipmentInfoMilkRun shipmentInfoMilkRun;

    private boolean isUploaded = false;

    private String orderStatus = "";

    private List<String> filePathList = new ArrayList<>();

    private int maxAllowedPodNum;

    private File picture = null;
    private String cameraMode;
    private List<File> picturePath = new ArrayList<>();

    @Override
    protected void onResume() {
        super.onResume();
        // orderStatus starts as "", so until it is set to "ETA" or "ETD" the screen is recorded
        // under the default "Delivered" name.
        switch (orderStatus) {
            case "ETA":
                Utils.recordScreenViewForFirebaseAnalytics(this,
                        "Delivery Submission Milkrun",
                        this.getClass().getSimpleName());
                break;
            case "ETD":
                Utils.recordScreenViewForFirebaseAnalytics(this,
                        "Pickup Submission Milkrun",
                        this.getClass().getSimpleName());
                break;
            default:
                Utils.recordScreenViewForFirebaseAnalytics(this,
                        "Delivered Submission Milkrun",
                        this.getClass().getSimpleName());
                break;
        }
    }

    @Override
    public void onNewLocationUpdate(Location location) {
        this.mLocation = location;

        // mLocation is dereferenced straight away, so a null location passed in here throws.
        Log.d("UpdatePodMkActivity", "IKT-mlocation-lat: " + mLocation.getLatitude());
        Log.d("UpdatePodMkActivity", "IKT-mlocation-lon: " + mLocation.getLongitude());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // re-enable buttons
        reasonCodeLayout.setEnabled(true);
        choosePicBtn.setEnabled(true);
        newPhotoBtn.setEnabled(true);
        takeDocPhotoButton.setEnabled(true);

        // The buttons are re-enabled before any result handling, so they become usable again
        // whether the result is OK, cancelled or an unknown request code.
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            // 11: pictures picked from the gallery
            if (requestCode == 11) {

                // Multiple selection arrives as ClipData and a single pick as getData(); ClipData
                // is checked first so a multi-pick is not handled as one item.
                if (data.getClipData() != null) {

                    for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                        ClipData.Item item = data.getClipData().getItemAt(i);
                        Uri picPath = item.getUri();

                        // The cap is checked before each item, so with maxAllowedPodNum 5 and 4
                        // stored, one item is processed and the rest are dropped with a single
                        // toast.
                        if (filePathList.size() >= maxAllowedPodNum) {
                            Toast.makeText(UpdatePodMilkrunActivity.this, String.format(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("max_picture_allowed_toast"), maxAllowedPodNum), Toast.LENGTH_SHORT).show();
                            break;
                        }

                        processSelectedPhoto(picPath);
                    }
                } else if (data.getData() != null) {
                    Uri picPath = data.getData();

                    if (filePathList.size() >= maxAllowedPodNum) {
                        Toast.makeText(UpdatePodMilkrunActivity.this, String.format(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("max_picture_allowed_toast"), maxAllowedPodNum), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    processSelectedPhoto(picPath);
                }

            } else if (requestCode == 22) {
                // 22: photo taken with the camera

                // in document mode, verify the photo is a document before compressing it
                if (cameraMode != null && cameraMode.equals("camera_mode_document")) {
                    // Document mode runs recognition before compressing; the photo is added to
                    // picturePath and compressed only when recognition reports a document.
                    OPDocumentRecognizer documentRecognizer = new OPDocumentRecognizer.Builder()
                            .withContext(UpdatePodMilkrunActivity.this)
                            .setListener(new OPDocumentRecognizer.OPDocumentRecognizerListener() {
                                @Override
                                public void onStart() {
                                    Log.d("UpdatePodMkActivity", "onStart: IKT-start checking image for document");
                                    uploadImageProgressbar.setVisibility(View.VISIBLE);
                                    uploadImageProgressbar.setIndeterminate(true);
                                }

                                @Override
                                public void onFinish(boolean isDocument, int charSequenceSize) {
                                    Log.d("UpdatePodMkActivity", "onFinish: IKT-finish checking image for document: " + isDocument);

                                    if (!SystemUtils.isProd(getApplicationContext())) {
                                        Toast.makeText(UpdatePodMilkrunActivity.this, "Num detected chars: " + charSequenceSize, Toast.LENGTH_LONG).show();
                                    }

                                    // The progress bar is hidden before the branch, so it clears
                                    // whether or not the photo passes.
                                    uploadImageProgressbar.setIndeterminate(false);
                                    uploadImageProgressbar.setVisibility(View.GONE);

                                    if (isDocument) {

                                        // In document mode the file is recorded only after it
                                        // passes recognition; a rejected photo never enters
                                        // picturePath.
                                        picturePath.add(picture);

                                        // compress the image
                                        try {
                                            new OPImageCompressor.Builder()
                                                    .setContext(UpdatePodMilkrunActivity.this)
                                                    .setPath(picture.getAbsolutePath())
                                                    .setSignature(false)
                                                    .setOtp("")
                                                    .setCameraMode("camera_mode_document")
                                                    .setListener(imageCompressionListener)
                                                    .build()
                                                    .compress();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        Log.d("UpdatePodMkActivity", "onActivityResult: IKT-photo is not a document");
                                        Utils.showDocumentValidationAlertDialog(UpdatePodMilkrunActivity.this, charSequenceSize, new Utils.DocumentValidationAlertDialogListener() {
                                            @Override
                                            public void onOkButtonTapped() {
                                                // A rejected document photo is deleted before the
                                                // camera is reopened, so retries do not leave unused
                                                // files behind.
                                                if (picture != null) {
                                                    picture.delete();
                                                }
                                                openPhotoCamera();
                                            }
                                        });
                                    }
                                }

                                @Override
                                public void onOcrNotOperational() {
                                    // notify that the OCR dependency is not ready yet
                                    Log.d("UpdatePodMkActivity", "onOcrNotOperational: IKT-ORC dependency is not ready yet..");
                                    // Neither the OCR-not-ready nor the low-storage path
                                    // compresses or records the photo, and neither hides the
                                    // progress bar shown in onStart.
                                    Toast.makeText(UpdatePodMilkrunActivity.this, OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("ocr_not_ready"), Toast.LENGTH_SHORT).show();
                                }

                                @Override
                                public void onLowStorage() {
                                    // notify that there is not enough storage for ocr dependency download..
                                    Log.d("UpdatePodMkActivity", "onLowStorage: IKT-IKT-storage is too low to download OCR dependency");
                                    Toast.makeText(UpdatePodMilkrunActivity.this, OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("storage_full_for_ocr"), Toast.LENGTH_SHORT).show();
                                }
                            })
                            .setImagePath(picture.getAbsolutePath())
                            .build();

                    documentRecognizer.recognize();
                } else {

                    // Outside document mode the photo is recorded and compressed with no
                    // recognition step.
                    picturePath.add(picture);

                    // compress the image
                    try {
                        new OPImageCompressor.Builder()
                                .setContext(this)
                                .setPath(picture.getAbsolutePath())
                                .setSignature(false)
                                .setOtp("")
                                .setCameraMode("camera_mode_photo")
                                .setListener(imageCompressionListener)
                                .build()
                                .compress();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            } else if (requestCode == 114) {
                // 114: undeliverable action
                String undeliverableReasonCode = data.getStringExtra("undeliverableReasonCode");
                Log.d("UpdatePodMkActivity", "IKT-undeliverableReasonCode: " + undeliverableReasonCode);
            } else if (requestCode == 117) {
                // 117: reason code selection
                String reasonCode = data.getStringExtra("reasonCode");
                reasonCodeTV.setText(reasonCode);
            } else if (requestCode == 34) {
                // 34: signature pad
                String signatureFilePath = data.getStringExtra("extra_signature_file_path");
                Log.d("UpdatePodMkActivity", "onActivityResult: IKT-signatureFilePath: " + signatureFilePath);

                // A signature result without a file path is ignored and nothing is compressed.
                if (signatureFilePath != null) {
                    // compress the signature image
                    new OPImageCompressor.Builder()
                            .setContext(this)
                            .setPath(signatureFilePath)
                            .setSignature(true)
                            .setOtp("")
                            .setCameraMode("camera_mode_photo")
                            .setListener(imageCompressionListener)
                            .build()
                            .compress();
                }


            }

        } else {

            // A cancelled undeliverable or signature screen hands control back, so the inputs it
            // needed are re-enabled here; other cancelled requests change nothing beyond the
            // buttons re-enabled above.
            if (requestCode == 114) {
                undeliverableBtn.setEnabled(true);
                undeliverableBtn
                        .setBackgroundResource(R.drawable.ripple_effect_green_button);
                choosePicBtn.setEnabled(true);
                newPhotoBtn.setEnabled(true);
                updateCountET.setEnabled(true);
                updateRecipientET.setEnabled(true);
            } else if (requestCode == 34) {
                updateBtn.setEnabled(true);
                choosePicBtn.setEnabled(true);
                newPhotoBtn.setEnabled(true);
                updateCountET.setEnabled(true);
                updateRecipientET.setEnabled(true);
            }

        }
    }

    /**
     * Asks for the authorised receiver's name and opens the signature pad only once the name is
     * valid; every rejected input keeps the dialog open and shakes the field.
     */
    private void createAutorizedReceiverNameDialog() {
        final EditText editText = new EditText(UpdatePodMilkrunActivity.this);
        editText.setHint(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("name_text"));
        editText.setTextColor(Color.DKGRAY);
        editText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);

        LinearLayout editTextLayout = new LinearLayout(getApplicationContext());
        editTextLayout.setOrientation(LinearLayout.VERTICAL);
        editTextLayout.addView(editText);

        final SweetAlertDialog authorisedReceiverNameDialog = new SweetAlertDialog(this,
                SweetAlertDialog.WARNING_TYPE)
                .setTitleText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("authorised_receiver_name"))
                .setContentText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("authorised_receiver_name_msg"))
                .setConfirmText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("continue_button"))
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        // Checks run in order: empty, whitespace only, then blacklisted
                        // characters. Only a name that passes all three reaches the signature pad,
                        // and it is passed trimmed.
                        if (TextUtils.isEmpty(editText.getText())) {
                            Toast.makeText(
                                    getApplicationContext(),
                                    OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("authorised_receiver_name_msg"),
                                    Toast.LENGTH_SHORT).show();
                            Utils.goyangTextField(editText);
                        } else if (editText.getText().toString().trim().equals("")) {
                            Toast.makeText(
                                    getApplicationContext(),
                                    OPLanguageHandler.getInstance(getApplicationContext())
                                            .getStringValue("authorised_receiver_name_msg"),
                                    Toast.LENGTH_SHORT).show();
                            Utils.goyangTextField(editText);
                        } else if (Utils.containsBlackListChar(editText.getText().toString())) {
                            Toast.makeText(
                                    getApplicationContext(),
                                    OPLanguageHandler.getInstance(getApplicationContext())
                                            .getStringValue("enter_valid_name_toast"),
                                    Toast.LENGTH_SHORT).show();
                            Utils.goyangTextField(editText);
                        } else {
                            // Integer.parseInt throws NumberFormatException when the count field
                            // is empty or not a whole number.
                            Utils.showSignaturePad(UpdatePodMilkrunActivity.this,
                                    editText.getText().toString().trim(), "", Integer.parseInt(updateCountET.getText().toString()), null,
                                    shipmentInfoMilkRun);

                            // The dialog is dismissed only after the signature pad has been
                            // requested, so a valid name closes it exactly once.
                            sDialog.dismissWithAnimation();
                        }
                    }
                });

        authorisedReceiverNameDialog
                .setCustomView(editTextLayout);

        authorisedReceiverNameDialog.show();

    }

    /**
     * A null URI does nothing. A URI with no real path shows a toast. A path for which upfilepath
     * returns null is dropped without a message.
     */
    private void processSelectedPhoto(Uri pictureUri) {
        if (pictureUri != null) {
            String picword = ImageOptionUtils.getRealPathFromURI(pictureUri, this);
            if (picword != null) {
                String imagePath = picword;
                Uri newuri = ImageOptionUtils.upfilepath(imagePath, this, false);
                if (newuri != null) {
                    String newpath = newuri.getPath();

                    Log.d("UpdatePodMkActivity", "IKT-newpath: " + newpath);

                    // compress the image
                    new OPImageCompressor.Builder()
                            .setContext(this)
                            .setPath(newpath)
                            .setSignature(false)
                            .setOtp("")
                            .setCameraMode("camera_mode_none")
                            .setListener(imageCompressionListener)
                            .build()
                            .compress();
                }
            } else {
                Toast.makeText(context, OPLanguageHandler.getInstance(context).getStringValue("upload_image_from_local_toast"), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Returns the ids of the selected shipments in list order, as strings; it runs parallel to
     * getMilkrunShipmentNumberList, so index i of both lists refers to the same shipment.
     */
    private List<String> getMilkrunShipmentIdList() {
        List<String> milkrunShipmentIdList = new ArrayList<>();

        for (int i = 0; i < shipmentInfoMilkRun.getMilkRunShipmentList().size(); i++) {
            if (shipmentInfoMilkRun.getMilkRunShipmentList().get(i).isSelected()) {
                milkrunShipmentIdList.add(String.valueOf(shipmentInfoMilkRun.getMilkRunShipmentList().get(i).getId()));
            }
        }

        return milkrunShipmentIdList;
    }

    private List<String> getMilkrunShipmentNumberList() {
        List<String> milkrunShipmentNumberList = new ArrayList<>();

        for (int i = 0; i < shipmentInfoMilkRun.getMilkRunShipmentList().size(); i++) {
            if (shipmentInfoMilkRun.getMilkRunShipmentList().get(i).isSelected()) {
                milkrunShipmentNumberList.add(shipmentInfoMilkRun.getMilkRunShipmentList().get(i).getShipmentNumber());
            }
        }

        return milkrunShipmentNumberList;
    }

    /**
     * Stores the picture in the local milk-run upload queue, tagged with orderStatus, and marks
     * the screen as uploaded even though nothing has been sent yet.
     */
    private void addPictureToQueue(String path) {
        StringBuilder shipmentIdStringBuilder = new StringBuilder();
        for (int i = 0; i < shipmentInfoMilkRun.getMilkRunShipmentList().size(); i++) {
            if (shipmentInfoMilkRun.getMilkRunShipmentList().get(i).isSelected()) {

                // Builds a query string of selected ids, e.g. ids 5, 7 and 9 all selected give
                // "id=5&id=7&id=9".
                shipmentIdStringBuilder.append("id=");
                shipmentIdStringBuilder
                        .append(shipmentInfoMilkRun.getMilkRunShipmentList().get(i).getId());

                // dont put "&" symbol on the last string when it is the last
                // index
                if (i != shipmentInfoMilkRun.getMilkRunShipmentList().size() - 1) {
                    shipmentIdStringBuilder.append("&");
                }
            }
        }

        OPDatabaseHandler.getInstance(getApplicationContext()).createMilkrunUploadPictureQueue(shipmentIdStringBuilder.toString(), path, orderStatus);

        Toast.makeText(UpdatePodMilkrunActivity.this,
                OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("toast_no_network_add_to_queue"),
                Toast.LENGTH_LONG).show();

        // Set after queueing, so the screen treats a queued picture the same as an uploaded one.
        isUploaded = true;
        // hide progress bar
        uploadImageProgressbar.setIndeterminate(false);
        uploadImageProgressbar.setVisibility(View.GONE);
    }

    /**
     * Builds and stores an e-POD queue entry for the image at path; the entry starts as
     * "unprocessed" and carries the upload URL for the selected shipments.
     */
    private void createPodQueue(String path, boolean isSignature) {
        // BUILD SHIPMENT ID STRING
        StringBuilder shipmentIdStringBuilder = new StringBuilder();
        for (int i = 0; i < shipmentInfoMilkRun.getMilkRunShipmentList().size(); i++) {
            if (shipmentInfoMilkRun.getMilkRunShipmentList().get(i).isSelected()) {

                shipmentIdStringBuilder.append("id=");
                shipmentIdStringBuilder
                        .append(shipmentInfoMilkRun.getMilkRunShipmentList().get(i).getId());

                // dont put "&" symbol on the last string when it is the last
                // index
                if (i != shipmentInfoMilkRun.getMilkRunShipmentList().size() - 1) {
                    shipmentIdStringBuilder.append("&");
                }
            }
        }

        // Unlike the query string, this array holds the ids of every shipment in the milk run,
        // selected or not.
        int[] shipmentIdList = new int[shipmentInfoMilkRun.getMilkRunShipmentList().size()];

        for (int i = 0; i < shipmentInfoMilkRun.getMilkRunShipmentList().size(); i++) {
            // Integer.parseInt throws NumberFormatException if any shipment id is not numeric, and
            // then no queue entry is stored.
            shipmentIdList[i] = Integer.parseInt(shipmentInfoMilkRun.getMilkRunShipmentList().get(i).getId());
        }

        // BUILD QUEUE - Start

        // set created date and updated date
        Date currentDate = new Date();
        // Local time with no zone offset, formatted in the device locale, e.g.
        // "2020-01-31T14:05:09"; created and updated dates start out equal.
        SimpleDateFormat buildTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
        String createdDate = buildTimeFormat.format(currentDate);

        String url = Api.getApiUrl(getApplicationContext()) + "/delivery/shipments/multi/upload?"
                + shipmentIdStringBuilder.toString();

        // build queue
        OPePodQueueInfo ePodQueueInfo = new OPePodQueueInfo();
        // Arrays.toString gives a bracketed form such as "[5, 7, 9]".
        ePodQueueInfo.setShipmentId(Arrays.toString(shipmentIdList));
        ePodQueueInfo.setShipmentNumber("MILKRUN");
        // A signature is always "Signature". A document-mode image is "Document" when orderStatus
        // is "ETA" and "Pickup_Document" for any other status. Every other image takes orderStatus
        // itself.
        ePodQueueInfo.setShipmentStatus(isSignature ? "Signature" : cameraMode != null && cameraMode.equals("camera_mode_document") ? orderStatus.equals("ETA") ? "Document" : "Pickup_Document" : orderStatus);
        ePodQueueInfo.setQueueStatus("unprocessed");
        ePodQueueInfo.setPath(path);
        ePodQueueInfo.setUrl(url);
        ePodQueueInfo.setCreatedDate(createdDate);
        ePodQueueInfo.setUpdatedDate(createdDate);

        // The id and number lists hold only selected shipments and are appended in the same order,
        // so their entries stay paired.
        ePodQueueInfo.getMilkrunShipmentIdList().addAll(getMilkrunShipmentIdList());
        ePodQueueInfo.getMilkrunShipmentNumberList().addAll(getMilkrunShipmentNumberList());

        // The progress bar is hidden only after the entry is stored, so it stays visible if
        // building the entry throws.
        ePodQueueInfo.store(getApplicationContext());
        // BUILD QUEUE - End

        isUploaded = true;

        // hide progress bar
        uploadImageProgressbar.setIndeterminate(false);
        uploadImageProgressbar.setVisibility(View.GONE);
    }

}
