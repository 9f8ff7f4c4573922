/*
 * Collects exception details for one SKU of a shipment in a dialog-styled activity: a reason code
 * picked in ReasonCodeDialogActivity, a rejected or over-delivered quantity, a comment and one
 * photo. It then returns the edited OPSkuInfo with its list position to the caller. A photo from
 * the camera or the gallery comes back through onActivityResult and is shrunk and re-oriented in
 * ImageCompressionAsyncTask. Its onPostExecute then sends the result to an undo record, a direct
 * MainTask upload or the local upload queue, depending on network state and settings. The photos
 * and podImages lists of opSkuInfo are shared by all these paths and are read at index 0 as the
 * single allowed photo, which the change-photo dialog and deleteImage rely on. While compression
 * or upload runs, setInterfaceEnable(false) locks the inputs until a result handler unlocks them.
 */
package com.zalritra.epod;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.adiacipta.litterahud.LitteraHud;
import com.zalritra.bean.OPSettingInfo;
import com.zalritra.bean.OPSkuInfo;
import com.zalritra.bean.PickupPicInfo;
import com.zalritra.bean.ShipmentInfo;
import com.zalritra.bean.undo.OPUndoPicInfo;
import com.zalritra.delivery.DisplayImageActivity;
import com.zalritra.delivery.ImageOptionUtils;
import com.zalritra.delivery.R;
import com.zalritra.delivery.SystemUtils;
import com.zalritra.delivery.Utils;
import com.zalritra.helper.OPImageUploadingUtils;
import com.zalritra.httprequest.Api;
import com.zalritra.httprequest.MainTask;
import com.zalritra.lang.OPLanguageHandler;
import com.zalritra.tools.OPDatabaseHandler;
import com.zalritra.tools.TextAwesome;
import com.zalritra.undo.OPUndoManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles every tap through onClick, which switches on the view id. It also receives upload
 * progress from MainTask, because uploadImage registers it with setImageUploadListener.
 */
public class ExceptionDetailsDialogActivity extends AppCompatActivity implements View.OnClickListener,
        MainTask.OPImageUploadListener {

    public static final String TAG = "ExcDetailsDialogAct";
    /**
     * Request code for the gallery pick. onActivityResult tells it apart from TAKE_PHOTO and from
     * the literal 117 used for the reason-code dialog.
     */
    private static final int SELECT_PICTURE = 11;
    private static final int TAKE_PHOTO = 22;
    /**
     * Permission request codes, matched in onRequestPermissionsResult. Only a camera grant starts
     * anything further there; the storage code just logs or shows a toast.
     */
    private static final int MY_PERMISSIONS_REQUEST_STORAGE = 3;
    private static final int MY_PERMISSIONS_REQUEST_CAMERA = 4;

    /* UI Components */
    private Button okButton, takePhotoButton, cancelButton;
    /**
     * commentText is read only when OK is pressed. qtyField holds either the rejected count or the
     * overage count, depending on chkOverDelivery.
     */
    private EditText qtyField, commentText;
    private TextView reasonCodeLabel;
    private CheckBox chkOverDelivery;
    /**
     * Both come from intent extras in onCreate. opSkuInfo is edited in place by this dialog and
     * sent back whole in finishAndSetResult.
     */
    private ShipmentInfo shipmentInfo;
    private OPSkuInfo opSkuInfo;
    /**
     * Target file for the camera. openUpCamera sets it before the capture intent starts, and it is
     * read when TAKE_PHOTO returns; it stays null if the camera was never opened.
     */
    private File picture = null;
    private List<String> filePathList = new ArrayList<>();
    private TextAwesome attachmentIcon;
    /**
     * Shows compression as a spinner and upload as a 0-100 bar. It is driven by
     * ImageCompressionAsyncTask and the OPImageUploadListener callbacks.
     */
    private ProgressBar imageUploadProgressBar;
    private LitteraHud litteraHud;
    private String filename; // to keep the uploaded pic filename info
    /**
     * Row index from the sku_position extra, default 0. It is not changed here and is echoed back
     * so the caller receives the same index it sent.
     */
    private int position;


    /**
     * Reads the SKU and shipment extras, fills labels from OPLanguageHandler strings, restores any
     * stored reason code and quantity, and checks storage access. The sku_info extra must be
     * present, because opSkuInfo is used without a null check before the guarded block below.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so these two calls come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_exception_details_dialog);
        setProgressBarIndeterminate(true);
        // The font is loaded once from assets and shared by the title, the OK and cancel buttons
        // and the photo button.
        Typeface textFont = Typeface.createFromAsset(getAssets(), "HurmeGeometricSans-Bold.ttf");
        // The extras are read with the same keys that finishAndSetResult writes back.
        opSkuInfo = getIntent().getParcelableExtra("sku_info");
        shipmentInfo = getIntent().getParcelableExtra("shipment_info");
        position = getIntent().getIntExtra("sku_position", 0);

        // The HUD starts hidden with the localized loading text, and deleteImage replaces that
        // text. It is shown only while a delete request waits for the server.
        litteraHud = findViewById(R.id.litterahud);
        litteraHud.setMode(LitteraHud.Mode.PROGRESS_DIALOG);
        litteraHud.setStatus(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("loading_label"));
        litteraHud.setVisibility(View.GONE);

        attachmentIcon = findViewById(R.id.attachment_icon);
        // A null or empty photo list shows ic_image_grey_c and any stored photo shows
        // ic_image_grey. The same pair is swapped later as photos are added or removed.
        if (opSkuInfo.getPhotos() != null) {
            if (opSkuInfo.getPhotos().size() > 0) {
                attachmentIcon.setBackgroundResource(R.drawable.ic_image_grey);
            } else {
                attachmentIcon.setBackgroundResource(R.drawable.ic_image_grey_c);
            }
        } else {
            attachmentIcon.setBackgroundResource(R.drawable.ic_image_grey_c);
        }
        attachmentIcon.setOnClickListener(this);

        imageUploadProgressBar = findViewById(R.id.image_upload_progressbar);
        // INVISIBLE rather than GONE keeps the bar's layout space, so the dialog does not shift
        // when an upload shows it.
        imageUploadProgressBar.setVisibility(View.INVISIBLE);


        /* to set title and elements from language data */
        TextView exceptionDialogTitle = findViewById(R.id.exception_details_title);
        okButton = findViewById(R.id.ok_button);
        okButton.setOnClickListener(this);
        cancelButton = findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(this);
        exceptionDialogTitle.setTypeface(textFont);
        okButton.setTypeface(textFont);
        cancelButton.setTypeface(textFont);

        TextView skuTitleLabel = findViewById(R.id.sku_title_label);
        TextView skuNumberLabel = findViewById(R.id.sku_num_label);
        // The label doubles as the tap target for choosing a reason code. It starts with the
        // localized placeholder and is replaced below when a code is already stored.
        reasonCodeLabel = findViewById(R.id.reason_code_label);
        reasonCodeLabel.setOnClickListener(this);
        reasonCodeLabel.setText(
                OPLanguageHandler.getInstance(getApplicationContext()).
                        getStringValue("label_reason_code")
        );
        takePhotoButton = findViewById(R.id.photo_button);
        takePhotoButton.setOnClickListener(this);
        qtyField = findViewById(R.id.rejected_qty_label);

        /* overdelivery checkbox */
        chkOverDelivery = (CheckBox) findViewById(R.id.chkOverDelivery);

        takePhotoButton.setTypeface(textFont);

        if (opSkuInfo != null) {
            // A stored code is shown only if it is non-null, non-empty and not the literal text
            // "null", so a serialized null never appears as a reason.
            if (opSkuInfo.getReasonCode() != null
                    && !opSkuInfo.getReasonCode().equals("")
                    && !opSkuInfo.getReasonCode().equalsIgnoreCase("null")) {
                reasonCodeLabel.setText(opSkuInfo.getReasonCode());
            }

            // A zero quantity leaves the field empty, so the localized hint stays visible.
            if (opSkuInfo.getRejectedSkuQuantity() != 0) {
                qtyField.setText(String.valueOf(opSkuInfo.getRejectedSkuQuantity()));
            }
        }

        // Titles, button labels and the quantity hint come from OPLanguageHandler keys rather than
        // Android string resources.
        exceptionDialogTitle.setText(
                OPLanguageHandler.getInstance(getApplicationContext()).
                        getStringValue("exception_details_title")
        );
        okButton.setText(
                OPLanguageHandler.getInstance(getApplicationContext()).
                        getStringValue("ok_button")
        );
        cancelButton.setText(
                OPLanguageHandler.getInstance(getApplicationContext()).
                        getStringValue("button_cancel")
        );
        takePhotoButton.setText(
                OPLanguageHandler.getInstance(getApplicationContext()).
                        getStringValue("take_photo_button")
        );
        qtyField.setHint(
                OPLanguageHandler.getInstance(getApplicationContext()).
                        getStringValue("num_rejected_field_hint")
        );

        skuTitleLabel.setText(opSkuInfo.getSkuDescription());
        // The localized sku_text is used as a format string, with the SKU number as its argument.
        skuNumberLabel.setText(String.format(OPLanguageHandler.getInstance(getApplicationContext())
                        .getStringValue("sku_text"),
                opSkuInfo.getSkuNumber()));

        /* Lollipop theme style */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(getApplicationContext(), R.color.transparent_80));
        }

        /* WRITE_EXTERNAL_STORAGE runtime permission */
        int storagePermission = ContextCompat
                .checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // When storage access is already granted, only a log line is written.
        if (storagePermission == PackageManager.PERMISSION_GRANTED) {
            System.out.println("IKT-storage permission granted");
        } else {
            // When the system expects a rationale, only a toast is shown and no request is made on
            // this path. Otherwise the request goes out, and its result arrives in
            // onRequestPermissionsResult under MY_PERMISSIONS_REQUEST_STORAGE.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Toast.makeText(this,
                        OPLanguageHandler.getInstance(this).
                                getStringValue("storage_access_needed_toast"),
                        Toast.LENGTH_SHORT).show();
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_REQUEST_STORAGE);
            }
        }

        commentText = findViewById(R.id.comment_text);

        // One slide_up animation object drives both buttons, so they enter together.
        Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up);
        okButton.startAnimation(animation);
        cancelButton.startAnimation(animation);
    }

    /**
     * Locks or unlocks the dialog's inputs as a group. The compression task and uploadImage call
     * it with false, and their result handlers call it with true.
     */
    private void setInterfaceEnable(boolean enableStatus) {
        okButton.setEnabled(enableStatus);
        cancelButton.setEnabled(enableStatus);
        reasonCodeLabel.setEnabled(enableStatus);
        takePhotoButton.setEnabled(enableStatus);
        qtyField.setEnabled(enableStatus);
        chkOverDelivery.setEnabled(enableStatus);
        attachmentIcon.setEnabled(enableStatus);
    }

    @Override
    protected void onResume() {
        // onClick disables the attachment icon on tap; re-enabling it here restores it after
        // DisplayImageActivity closes. super.onResume runs after the reset and the analytics call.
        attachmentIcon.setEnabled(true);
        Utils.recordScreenViewForFirebaseAnalytics(
                ExceptionDetailsDialogActivity.this,
                "ePOD 2.0 Exception Details Dialog",
                getClass().getSimpleName());
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // Back closes without calling setResult, so the caller receives RESULT_CANCELED and
        // opSkuInfo edits made here are not returned.
        finish();
        overridePendingTransition(R.anim.normal, R.anim.topin);
    }

    private boolean isOnline() {
        // Any network type string other than "0" counts as online. A null type also counts as
        // online, because the comparison is written with the constant first.
        return !"0".equals(SystemUtils.getNetworkType(this));
    }

    @Override
    public void onClick(View v) {
        // Views whose id is not listed fall through the switch and are ignored.
        switch (v.getId()) {
            case R.id.attachment_icon:
                // Disabled so repeated taps cannot open several viewers; onResume enables it
                // again.
                attachmentIcon.setEnabled(false);
                // Only the first stored path is shown, and only when that file still exists on
                // disk. A missing file opens nothing.
                if (opSkuInfo.getPhotos() != null && opSkuInfo.getPhotos().size() > 0) {
                    File photoFile = new File(opSkuInfo.getPhotos().get(0));
                    if (photoFile.exists()) {
                        Intent intentDisplayImage = new Intent(ExceptionDetailsDialogActivity.this,
                                DisplayImageActivity.class);
                        intentDisplayImage.putExtra("filePath", photoFile.getAbsolutePath());
                        startActivity(intentDisplayImage);
                        overridePendingTransition(com.adiacipta.paptoslic.R.anim.bottomin, R.anim.normal);
                    }
                } else {
                    Toast.makeText(this,
                            OPLanguageHandler.getInstance(getApplicationContext()).
                                    getStringValue("no_photo_to_be_displayed_toast"),
                            Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.ok_button:
                // The trimmed comment is saved to opSkuInfo before validation, so it is kept even
                // when a check below fails and the user corrects the form.
                String tempComment = commentText.getText().toString().trim();
                opSkuInfo.setComment(tempComment);
                // OK is disabled while the form is checked. Every failing branch below turns it
                // back on, and the success branches finish the activity instead.
                okButton.setEnabled(false);
                // The checks run in this order: reason code, empty quantity, quantity format and
                // length, then a stored photo. The first failure shows a toast, and the remaining
                // checks are skipped. The reason code is read from opSkuInfo, which
                // onActivityResult fills, not from the label text.
                if (opSkuInfo.getReasonCode() == null || opSkuInfo.getReasonCode().equals("")) {
                    Toast.makeText(this,
                            OPLanguageHandler.getInstance(getApplicationContext()).
                                    getStringValue("select_reason_code_toast"),
                            Toast.LENGTH_SHORT)
                            .show();
                    Utils.goyangTextField(reasonCodeLabel);
                    okButton.setEnabled(true);
                } else if (TextUtils.isEmpty(qtyField.getText())) {
                    Toast.makeText(this, OPLanguageHandler.getInstance(getApplicationContext())
                            .getStringValue("enter_qty_toast"), Toast.LENGTH_SHORT).show();
                    Utils.goyangTextField(qtyField);
                    okButton.setEnabled(true);
                }
                /* validating the field value */
                else if (!Utils.isValidFieldValue(qtyField.getText().toString())
                        || qtyField.getText().toString().length() > 6) {
                    Toast.makeText(this,
                            OPLanguageHandler.getInstance(getApplicationContext()).
                                    getStringValue("enter_valid_qty_toast"),
                            Toast.LENGTH_SHORT).show();
                    Utils.goyangTextField(qtyField);
                    okButton.setEnabled(true);
                } else if (opSkuInfo.getPhotos() == null || opSkuInfo.getPhotos().size() == 0) {
                    Toast.makeText(this,
                            OPLanguageHandler.getInstance(getApplicationContext()).
                                    getStringValue("take_photo_of_item_toast"),
                            Toast.LENGTH_SHORT).show();
                    Utils.goyangTextField(takePhotoButton);
                    okButton.setEnabled(true);
                } else {
                    try {
                        int numberRejected = 0;
                        int overageQty = 0;
                        // The same field fills exactly one of the two counts, and the other stays
                        // 0. For example, 4 with the box ticked gives an overage of 4 and a
                        // rejected count of 0.
                        if (chkOverDelivery.isChecked()) {
                            overageQty = Integer.parseInt(qtyField.getText().toString());
                        }else {
                            numberRejected = Integer.parseInt(qtyField.getText().toString());
                        }

                        // Only the rejected count is capped by the ordered quantity; an overage
                        // has no upper bound here. With 10 ordered, rejecting 12 shows this toast,
                        // while an overage of 12 is accepted.
                        if (numberRejected > opSkuInfo.getSkuQuantity()) {
                            Toast.makeText(this, String.format(
                                    OPLanguageHandler.getInstance(getApplicationContext())
                                            .getStringValue("rejected_qty_must_be_toast"),
                                    opSkuInfo.getSkuQuantity()), Toast.LENGTH_SHORT).show();
                            Utils.goyangTextField(qtyField);
                            okButton.setEnabled(true);
                        } else if (Integer.parseInt(qtyField.getText().toString()) != 0) {
                            // -- update the rejected quantity details
                            opSkuInfo.setRejectedSkuQuantity(numberRejected);
                            opSkuInfo.setOverageSkuQuantity(overageQty);

                            if (chkOverDelivery.isChecked()) {
                                // note: overdel qty add on top of order's ori qty
                                opSkuInfo.setUpdatedSkuQuantity(opSkuInfo.getSkuQuantity() + overageQty);
                            } else {
                                opSkuInfo.setUpdatedSkuQuantity(opSkuInfo.getSkuQuantity() - numberRejected);
                            }

                            opSkuInfo.setRejected(true);
                            finishAndSetResult();
                        } else if (opSkuInfo.isRejected()) {
                            // -- rejected qty has been changed to 0 so we need to undo old rejection info
                            opSkuInfo.setRejectedSkuQuantity(numberRejected);
                            opSkuInfo.setOverageSkuQuantity(overageQty);

                            opSkuInfo.setUpdatedSkuQuantity(opSkuInfo.getSkuQuantity());
                            opSkuInfo.setRejected(false);
                            finishAndSetResult();
                        } else {
                            Toast.makeText(this, String.format(
                                    OPLanguageHandler.getInstance(getApplicationContext())
                                            .getStringValue("rejected_qty_must_be_toast"),
                                    opSkuInfo.getSkuQuantity()), Toast.LENGTH_SHORT).show();
                            Utils.goyangTextField(qtyField);
                            okButton.setEnabled(true);
                        }
                    } catch (NumberFormatException nfe) {
                        Toast.makeText(this,
                                OPLanguageHandler.getInstance(getApplicationContext()).
                                        getStringValue("enter_valid_qty_toast"),
                                Toast.LENGTH_SHORT).show();
                        okButton.setEnabled(true);
                        nfe.printStackTrace();
                    }
                }
                break;
            // Cancel behaves like back: it finishes without a result, using the same closing
            // transition.
            case R.id.cancel_button:
                finish();
                overridePendingTransition(R.anim.normal, R.anim.topin);
                break;
            case R.id.reason_code_label:
                // The label stays disabled until onActivityResult re-enables it, so a second tap
                // cannot open another picker. The choice is read under request code 117 from the
                // reasonCode extra.
                reasonCodeLabel.setEnabled(false);
                Intent intentReasonCode = new Intent(ExceptionDetailsDialogActivity.this,
                        ReasonCodeDialogActivity.class);
                intentReasonCode.putExtra("reason_code_dialog_type", "reason_code_dialog_type_sku");
                startActivityForResult(intentReasonCode, 117);
                overridePendingTransition(com.adiacipta.paptoslic.R.anim.bottomin, R.anim.normal);
                break;
            case R.id.photo_button:
                /* Use one photo only */
                takePhotoButton.setEnabled(false);
                // With 100 MB or less of free space, the storage alert is shown instead of
                // starting a capture, and the button is enabled again right away.
                if (SystemUtils.getAvailableSpaceInMB() <= 100) {
                    Utils.createStorageAlert(ExceptionDetailsDialogActivity.this);
                    takePhotoButton.setEnabled(true);
                } else {
                    // Only one photo is allowed, so an existing photo leads to the change dialog
                    // instead. With none stored, the source choice opens and the button stays
                    // disabled until onActivityResult or a denied camera permission enables it.
                    if (opSkuInfo.getPhotos() != null && opSkuInfo.getPhotos().size() >= 1) {
                        takePhotoButton.setEnabled(true);
                        showChangePodImageDialog();
                    } else {
                        askForPictureDialog();
                    }
                }
                break;
        }
    }

    /**
     * Offers gallery or camera. Both results come back through onActivityResult, under
     * SELECT_PICTURE or TAKE_PHOTO.
     */
    private void askForPictureDialog() {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        builder1.setTitle(OPLanguageHandler.getInstance(
                getApplicationContext()).
                getStringValue("add_photo"));
        builder1.setMessage(
                OPLanguageHandler.getInstance(getApplicationContext()).
                        getStringValue("select_gallery_or_camera")
        );
        // The dialog cannot be dismissed by back or an outside tap, so the user must choose a
        // source.
        builder1.setCancelable(false);
        builder1.setNeutralButton(
                OPLanguageHandler.getInstance(getApplicationContext()).
                        getStringValue("label_gallery"),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // ACTION_GET_CONTENT is used with an image MIME type. EXTRA_ALLOW_MULTIPLE
                        // exists only from API 18, hence the version check, and false limits the
                        // pick to a single image.
                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT,
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
                        }
                        startActivityForResult(intent, SELECT_PICTURE);
                    }
                }
        );

        builder1.setPositiveButton(
                OPLanguageHandler.getInstance(getApplicationContext()).
                        getStringValue("label_new_photo"),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The camera opens only through the permission check in
                        // checkAndOpenCamera.
                        checkAndOpenCamera();
                    }
                }
        );
        builder1.show();
    }

    private void checkAndOpenCamera() {
        // If access is granted, the camera opens right away. Otherwise a toast appears when a
        // rationale is expected; if not, the permission is requested and
        // onRequestPermissionsResult opens the camera on a grant. Both denied branches re-enable
        // the photo button, because no capture has started yet.
        int cameraPermission = ContextCompat
                .checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA);
        System.out.println("IKT-cameraPermission: " + cameraPermission);
        if (cameraPermission == PackageManager.PERMISSION_GRANTED) {
            System.out.println("IKT-camera permission granted");
            openUpCamera();
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                System.out.println("IKT-camera permission NOT granted");
                System.out.println("IKT-camera: " + OPLanguageHandler.getInstance(this).
                        getStringValue("camera_access_needed_toast"));
                Toast.makeText(this,
                        OPLanguageHandler.getInstance(this).
                                getStringValue("camera_access_needed_toast"),
                        Toast.LENGTH_SHORT).show();
                takePhotoButton.setEnabled(true);
            } else {
                System.out.println("IKT-camera permission NOT granted - request permission");
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},
                        MY_PERMISSIONS_REQUEST_CAMERA);
                takePhotoButton.setEnabled(true);
            }
        }
    }

    /**
     * Asks to replace the single allowed photo. Choosing change removes it, deleting the server
     * copy first when one exists, then reopens the source choice.
     */
    private void showChangePodImageDialog() {
        String title = OPLanguageHandler.getInstance(getApplicationContext())
                .getStringValue("change_pod_image_title");
        // The max-photos text is formatted with 1, the one photo this dialog allows, and joined to
        // the change message with ". ".
        String message = String.format(
                OPLanguageHandler.getInstance(getApplicationContext())
                        .getStringValue("max_picture_allowed_toast"),
                1
        );
        message += ". ";
        message += OPLanguageHandler.getInstance(getApplicationContext())
                .getStringValue("change_pod_image_message");

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(title);
        dialogBuilder.setMessage(message);
        dialogBuilder.setPositiveButton(
                OPLanguageHandler.getInstance(getApplicationContext())
                        .getStringValue("change_button"),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // A podImages entry means the server holds a copy. It is deleted there
                        // first, and deleteImage then removes the local entries and reopens the
                        // picker; without such an entry, the local path is dropped here.
                        if (opSkuInfo.getPodImages().size() > 0) {
                            deleteImage(opSkuInfo.getPodImages().get(0).getFileId());
                        } else {
                            // no server copy yet: only the local photo is dropped
                            opSkuInfo.getPhotos().remove(0);
                            if (opSkuInfo.getPhotos().size() == 0) {
                                attachmentIcon.setBackgroundResource(R.drawable.ic_image_grey_c);
                            }
                            askForPictureDialog();
                        }
                    }
                }
        );
        dialogBuilder.setNegativeButton(
                OPLanguageHandler.getInstance(getApplicationContext())
                        .getStringValue("button_cancel"),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel unlocks all inputs and keeps the current photo in both lists.
                        setInterfaceEnable(true);
                    }
                }
        );
        dialogBuilder.show();
    }

    private void deleteImage(String fileId) {
        // The HUD is shown while the delete request runs. It is hidden again as soon as any result
        // arrives, before the response is parsed.
        litteraHud.setStatus("Deleting Photo...");
        litteraHud.setVisibility(View.VISIBLE);
        MainTask task = new MainTask(ExceptionDetailsDialogActivity.this);
        task.setMainTaskListener(new MainTask.MainTaskListener() {
            @Override
            public void result(String result) {
                System.out.println("IKT-delete picture result: " + result);
                litteraHud.setVisibility(View.GONE);
                try {
                    if(result != null) {
                        JSONObject jsonObject = new JSONObject(result);
                        String status = jsonObject.optString("status");
                        // Only status 202 removes the local photo and reopens the picker. Any other
                        // outcome hides the HUD; failures show a failure toast.
                        if ("202".equals(status)) {
                            litteraHud.setVisibility(View.GONE);
                            // Each list is size-checked before index 0 is removed. The icon
                            // reverts to the empty drawable only once no photo path remains.
                            if (opSkuInfo.getPhotos().size() > 0) {
                                opSkuInfo.getPhotos().remove(0);
                            }

                            if (opSkuInfo.getPodImages().size() > 0) {
                                opSkuInfo.getPodImages().remove(0);
                            }

                            if (opSkuInfo.getPhotos().size() == 0) {
                                attachmentIcon.setBackgroundResource(R.drawable.ic_image_grey_c);
                            }
                            askForPictureDialog();
                            System.out.println("IKT-delete picture success: 202");
                        } else if ("409".equals(status)) {
                            System.out.println("IKT-delete picture failed: 409");
                            showDeleteFailedToast();
                        } else if ("403".equals(status)) {
                            // 403 opens the session-expired dialog through Utils. 409 and any
                            // other status get the generic failure toast, and the photo stays in
                            // both lists.
                            Utils.showSessionExpiredDialog(ExceptionDetailsDialogActivity.this);
                        } else {
                            showDeleteFailedToast();
                        }
                    } else {
                        showDeleteFailedToast();
                    }
                } catch (JSONException e) {
                    showDeleteFailedToast();
                    e.printStackTrace();
                }
            }
        });
        // Runs the deletePicRequest command with the shipment id and the server file id that
        // uploadImage stored from the upload response.
        task.execute("deletePicRequest", shipmentInfo.getId(), fileId);
    }

    /**
     * One localized toast_fail message is shared by every delete failure: bad status, null
     * response and unparsable JSON.
     */
    private void showDeleteFailedToast() {
        Toast.makeText(ExceptionDetailsDialogActivity.this,
                OPLanguageHandler.getInstance(getApplicationContext()).
                        getStringValue("toast_fail"),
                Toast.LENGTH_SHORT).show();
    }

    private void finishAndSetResult() {
        // Writes back under the keys onCreate read, so the caller receives the edited SKU and its
        // row index together with RESULT_OK.
        Intent intent = new Intent();
        intent.putExtra("sku_info", opSkuInfo);
        intent.putExtra("sku_position", position);
        setResult(RESULT_OK, intent);
        finish();
        overridePendingTransition(R.anim.normal, R.anim.topin);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both controls are re-enabled for every returning request, including cancelled ones. This
        // undoes the disables onClick set before the picker or camera started.
        reasonCodeLabel.setEnabled(true);
        takePhotoButton.setEnabled(true);
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // The chosen code is written to both the label and opSkuInfo. The OK check reads
            // opSkuInfo.
            if (requestCode == 117) {
                reasonCodeLabel.setText(data.getStringExtra("reasonCode"));
                opSkuInfo.setReasonCode(data.getStringExtra("reasonCode"));
            } else if (requestCode == TAKE_PHOTO) {
                try {
                    // The camera wrote to the file given in EXTRA_OUTPUT, so data is not read
                    // here, and the path of picture goes to compression. Any exception, such as
                    // picture being null, is caught and only logged.
                    System.out.println("IKT-pic-absolute-path: " + picture.getAbsolutePath());
                    new ImageCompressionAsyncTask(getApplicationContext())
                            .execute(picture.getAbsolutePath());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (requestCode == SELECT_PICTURE) {
                // The gallery Uri is turned into a file path, then passed through
                // ImageOptionUtils.upfilepath. Only a non-null result reaches compression; a null
                // from upfilepath ends the flow without a message.
                Uri uri = data.getData();
                /* the data uri may be null */
                if (uri != null) {
                    String path = ImageOptionUtils.getRealPathFromURI(uri, this);
                    if (path != null) {
                        Uri upfilepath = ImageOptionUtils.upfilepath(path, ExceptionDetailsDialogActivity.this, false);
                        if (upfilepath != null) {
                            path = upfilepath.getPath();
                            new ImageCompressionAsyncTask(getApplicationContext()).execute(path);
                        }
                    } else {
                        Toast.makeText(getApplicationContext(),
                                OPLanguageHandler.getInstance(getApplicationContext()).
                                        getStringValue("upload_image_from_local_toast"),
                                Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Log.d(TAG, "onActivityResult: IKT-uri is null");
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_STORAGE:
                // An empty grantResults array, which Android returns when the request is
                // interrupted, counts as a denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    System.out.println("IKT-access storage: granted by user");
                } else {
                    System.out.println("IKT-access storage: not granted by user");
                    Toast.makeText(this,
                            OPLanguageHandler.getInstance(this).
                                    getStringValue("storage_access_not_granted_toast"),
                            Toast.LENGTH_LONG).show();
                }
                break;
            case MY_PERMISSIONS_REQUEST_CAMERA:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    System.out.println("IKT-access camera: granted by user");
                    /* open the camera if it gets permitted */
                    openUpCamera();
                } else {
                    System.out.println("IKT-access camera: not granted by user");
                    Toast.makeText(this,
                            OPLanguageHandler.getInstance(this).
                                    getStringValue("camera_access_not_granted_toast"),
                            Toast.LENGTH_LONG).show();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Creates the capture target and starts the camera with EXTRA_OUTPUT pointing at it, so the
     * full image is written to that file.
     */
    private void openUpCamera() {
        Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        // The name is the current time in whole seconds; for example, 1234567890123 ms gives
        // "1234567890.jpg". The file sits under openport/photo on external storage, and the folder
        // is created when absent.
        String fname = (Long.valueOf(System.currentTimeMillis() / 1000)).toString();
        String path = android.os.Environment.getExternalStorageDirectory().getAbsolutePath() +
                "/openport/photo/";
        File pictureDirectory = new File(path);
        if (!pictureDirectory.exists()) {
            pictureDirectory.mkdirs();
        }
        String pathIndicator = fname + ".jpg";
        picture = new File(pictureDirectory, pathIndicator);
        /* based on Android API Version to Resolve FileUriExposedException */
        Uri pictureUri;
        // Before Android N a file Uri is passed directly. From N on, a content Uri from
        // FileProvider is used, and its authority string must match the provider declared in the
        // app manifest.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            pictureUri = Uri.fromFile(picture);
        } else {
            pictureUri = FileProvider.getUriForFile(getApplicationContext(), "com.zalritra.delivery.provider", picture);
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, pictureUri);
        startActivityForResult(intent, TAKE_PHOTO);
    }

    private void uploadImage(final String filepath) {
        // The inputs stay locked until the result handler below runs.
        setInterfaceEnable(false);
        MainTask mainTask = new MainTask(this);
        mainTask.setMainTaskListener(new MainTask.MainTaskListener() {
            @Override
            public void result(String response) {
                System.out.println("IKT-result-upload-file: " + response);
                // manually extract out the filename
                String[] stringArray = filepath.split(java.util.regex.Pattern.quote("/"));
                int arrayLength = stringArray.length;
                if (arrayLength > 0) {
                    filename = stringArray[arrayLength - 1]; // get the last item of the split String array
                }
                System.out.println("IKT-filename: " + filename);
                if (response != null) {
                    // The text "timeout" from MainTask is treated as a failed send, so the photo
                    // goes to the local upload queue instead of being lost.
                    if (response.equals("timeout")) {
                        addPictureToQueue(filepath);
                    } else {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            String status = jsonObject.optString("status");
                            if ("202".equals(status)) {
                                PickupPicInfo pickupPicInfo = new PickupPicInfo();
                                pickupPicInfo.setFileName(filepath);
                                // The server's fileId is stored with the path, so a later change
                                // can delete the server copy through deleteImage.
                                pickupPicInfo.setFileId(jsonObject.optString("fileId"));

                                // keep a single photo: add it, or replace the existing one
                                if (opSkuInfo.getPhotos().size() == 0) {
                                    // this is the 1st time the image is being uploaded:
                                    opSkuInfo.getPhotos().add(filepath);
                                } else {
                                    opSkuInfo.getPhotos().set(0, filepath);
                                }

                                // podImages is kept in step with photos at index 0, so index 0 of
                                // both lists refers to the same upload.
                                if (opSkuInfo.getPodImages().size() == 0) {
                                    opSkuInfo.getPodImages().add(pickupPicInfo);
                                } else {
                                    opSkuInfo.getPodImages().set(0, pickupPicInfo);
                                }

                                setupAndAnimateAttachmentIcon();

                                Toast.makeText(ExceptionDetailsDialogActivity.this,
                                        OPLanguageHandler.getInstance(getApplicationContext()).
                                                getStringValue("toast_success"),
                                        Toast.LENGTH_SHORT).show();

                                setInterfaceEnable(true);

                                // Save last POD upload time
                                String lastUpdatedTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
                                OPSettingInfo.setLastEpodUploaded(getApplicationContext(), lastUpdatedTime);
                            } else if ("403".equals(status) || "401".equals(status)) {
                                // 403 and 401 both open the session-expired dialog, and no toast
                                // is shown on this branch.
                                Utils.showSessionExpiredDialog(ExceptionDetailsDialogActivity.this);
                            } else {
                                Toast.makeText(ExceptionDetailsDialogActivity.this,
                                        OPLanguageHandler.getInstance(getApplicationContext()).
                                                getStringValue("toast_fail"),
                                        Toast.LENGTH_SHORT).show();

                                setInterfaceEnable(true);
                            }
                        } catch (JSONException e) {
                            Toast.makeText(ExceptionDetailsDialogActivity.this,
                                    OPLanguageHandler.getInstance(getApplicationContext()).
                                            getStringValue("toast_fail"),
                                    Toast.LENGTH_SHORT).show();
                            setInterfaceEnable(true);
                            e.printStackTrace();
                        }
                    }
                } else {
                    // A null response is reported as a connection problem, and the photo is
                    // neither stored nor queued.
                    Toast.makeText(getApplicationContext(),
                            OPLanguageHandler.getInstance(getApplicationContext()).
                                    getStringValue("toast_connection_problem_message"),
                            Toast.LENGTH_SHORT).show();

                    setInterfaceEnable(true);
                }
            }
        });
        // Registers this activity for imageUploadStarted, imageUploadIsProgressing and
        // imageUploadFinished while the file is sent.
        mainTask.setImageUploadListener(this);
        //send task to execute() method
        mainTask.execute("sku_photo_upload",
                opSkuInfo.getShipmentId(),
                opSkuInfo.getSkuId(),
                filepath,
                shipmentInfo.getShipmentStatus().equals("ETD") ? "PickupSku" : "DeliverySku");
    }

    /**
     * Records the upload as an undo entry instead of sending it now. The entry carries the
     * shipment id, upload URL, path, shipment number, status and a local timestamp, and is flagged
     * as a SKU photo.
     */
    private void createUndoPodUpload(String filepath) {
        // get the current timestamp string
        Date date = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        SimpleDateFormat uploadDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());
        String uploadDateString = uploadDateFormat.format(date);
        String dateString = dateFormat.format(date);

        // The URL is the API base plus /delivery/receiving/{shipmentId}/{skuId}/upload/; for
        // example, shipment 12 and SKU 5 give .../delivery/receiving/12/5/upload/.
        String urlUpload = Api.getApiUrl(getApplicationContext()) + "/delivery/receiving/"
                + opSkuInfo.getShipmentId() + "/" + opSkuInfo.getSkuId() + "/upload/";

        OPUndoPicInfo undoPodPicInfo = new OPUndoPicInfo(
                shipmentInfo.getId(),
                urlUpload,
                filepath,
                shipmentInfo.getShipmentNumber(),
                shipmentInfo.getShipmentStatus(),
                dateString
        );
        undoPodPicInfo.setSku(true);

        // save to db table in undo_pic
        OPUndoManager.getInstance().createPicUndo(getApplicationContext(), undoPodPicInfo);

        // update the count and thumbnail images added
        opSkuInfo.getPhotos().add(filepath);
        // Only the path is added. Without a podImages entry, there is no server file id for
        // deleteImage to use.
        setupAndAnimateAttachmentIcon();

        // The bar is reset and hidden, since no upload runs on this path.
        imageUploadProgressBar.setIndeterminate(false);
        imageUploadProgressBar.setVisibility(View.INVISIBLE);
        setInterfaceEnable(true);

        // Save last POD upload time
        String lastUpdatedTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        OPSettingInfo.setLastEpodUploaded(getApplicationContext(), lastUpdatedTime);
    }

    /**
     * Queues the file in the local database with the shipment id, shipment number, SKU id as a
     * string, path and pickup or delivery type. The photo counts as attached right away, although
     * nothing has been sent.
     */
    private void addPictureToQueue(final String filepath) {
        // add to db queue
        OPDatabaseHandler.getInstance(getApplicationContext())
                .createUploadPictureSkuQueue(shipmentInfo.getId(),
                        shipmentInfo.getShipmentNumber(),
                        String.valueOf(opSkuInfo.getSkuId()),
                        filepath,
                        shipmentInfo.getShipmentStatus().equals("ETD") ? "PickupSku" : "DeliverySku");

        opSkuInfo.getPhotos().add(filepath);
        setupAndAnimateAttachmentIcon();

        imageUploadProgressBar.setIndeterminate(false);
        imageUploadProgressBar.setVisibility(View.INVISIBLE);

        Toast.makeText(ExceptionDetailsDialogActivity.this,
                OPLanguageHandler.getInstance(getApplicationContext()).
                        getStringValue("toast_no_network_add_to_queue"),
                Toast.LENGTH_SHORT).show();

        setInterfaceEnable(true);
    }

    private void setupAndAnimateAttachmentIcon() {
        // rocket_takeoff plays first. The listener swaps the drawable to ic_image_grey only when
        // that animation ends, then plays landing_jet.
        Animation animationIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rocket_takeoff);
        Animation.AnimationListener animationListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                attachmentIcon.setBackgroundResource(R.drawable.ic_image_grey);
                Animation animation2 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.landing_jet);
                attachmentIcon.startAnimation(animation2);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        };
        animationIn.setAnimationListener(animationListener);
        attachmentIcon.startAnimation(animationIn);
    }

    @Override
    public void imageUploadStarted() {
        // image upload started
        System.out.println("IKT-Upload SKU Image started");
        imageUploadProgressBar.setVisibility(View.VISIBLE);
        imageUploadProgressBar.setIndeterminate(false);
        imageUploadProgressBar.setProgress(0);
        imageUploadProgressBar.setMax(100);
    }

    @Override
    public void imageUploadIsProgressing(int percentage) {
        // update progress bar
        imageUploadProgressBar.setProgress(percentage);
    }

    @Override
    public void imageUploadFinished() {
        System.out.println("IKT-Upload SKU Image finished");
        imageUploadProgressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Runs off the main thread to shrink and rotate the chosen image, and returns the path of the
     * file to send. onPostExecute then routes that path on the main thread; the String parameter
     * is the source path or Uri string.
     */
    private class ImageCompressionAsyncTask extends AsyncTask<String, Void, String> {
        private Context context;
        private OPImageUploadingUtils opImageUploadingUtils;

        /**
         * The application context passed in is used for OPImageUploadingUtils and for the network
         * class check in onPostExecute.
         */
        ImageCompressionAsyncTask(Context context) {
            this.context = context;
            this.opImageUploadingUtils = new OPImageUploadingUtils(this.context);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            System.out.println("IKT-Compressing SKU image..");
            // image upload started
            imageUploadProgressBar.setVisibility(View.VISIBLE);
            imageUploadProgressBar.setIndeterminate(true);
            imageUploadProgressBar.getIndeterminateDrawable()
                    .setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.progressbar_progress_color), PorterDuff.Mode.SRC_IN);
            setInterfaceEnable(false);
        }

        @Override
        protected String doInBackground(String... params) {
            String compressedPath = params[0];
            // Get the dimensions of the bitmap
            BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
            Bitmap bitmap = null;
            Bitmap originalBitmap;

            // The target box is 612 wide by 816 high, a width-to-height ratio of 0.75. Larger
            // images are scaled to fit inside it with their aspect ratio kept.
            float maxHeight = 816.0f;
            float maxWidth = 612.0f;

            float imgRatio;
            float maxRatio;

            int actualHeight;
            int actualWidth;

            // only read the image bounds first
            bmpFactoryOptions.inJustDecodeBounds = true;

            String filePath = getRealPathFromURI(compressedPath);
            // With inJustDecodeBounds set, decodeFile fills outWidth and outHeight without
            // allocating pixels and returns null, so originalBitmap is null after this call.
            originalBitmap = BitmapFactory.decodeFile(filePath, bmpFactoryOptions);

            // get the width and the height of the bitmap
            actualHeight = bmpFactoryOptions.outHeight;
            actualWidth = bmpFactoryOptions.outWidth;
            imgRatio = (float) actualWidth / (float) actualHeight;

            // target ratio width/height
            maxRatio = maxWidth / maxHeight;

            int imageQualitySetting, selectedImageQuality;
            // A quality of 100 returns the file untouched. 0 is treated as unset and becomes 75,
            // and any other value is the JPEG quality used when writing below.
            imageQualitySetting = OPSettingInfo.getImageQuality(getApplicationContext());
            System.out.println("IKT-imageQuality: " + imageQualitySetting);

            /**
             * Based on settings from Info: 100% == keep original; compress the others.
             */
            if (imageQualitySetting == 100) {
                return filePath; // keep the original image
            } else {
                // set the selected image quality
                selectedImageQuality = imageQualitySetting;
                if (selectedImageQuality == 0) {
                    // if the value is not set
                    selectedImageQuality = 75;
                }
            }

            // image bounds could not be read: keep the original path
            if (actualHeight == 0 || actualWidth == 0) {
                return filePath;
            }

            // start to compress the image
            // if height exceeded OR width exceeded
            if (actualHeight > maxHeight || actualWidth > maxWidth) {
                // narrower than the target ratio: fit to the max height
                if (imgRatio < maxRatio) {
                    // set width based on the new height
                    imgRatio = maxHeight / actualHeight;
                    // Example: 2000x4000 has a ratio of 0.5, below 0.75, so the scale 816/4000 =
                    // 0.204 gives 408x816.
                    actualWidth = (int) (imgRatio * actualWidth);
                    actualHeight = (int) maxHeight;
                }
                // wider than the target ratio: fit to the max width
                else if (imgRatio > maxRatio) {
                    // set height based on the new width
                    imgRatio = maxWidth / actualWidth;
                    // Example: 4000x3000 has a ratio of 1.333, above 0.75, so the scale 612/4000 =
                    // 0.153 gives 612x459.
                    actualHeight = (int) (imgRatio * actualHeight);
                    actualWidth = (int) maxWidth;
                }
                // same ratio as the target
                else {
                    // Example: 3000x4000 matches 0.75 exactly and becomes 612x816.
                    actualHeight = (int) maxHeight;
                    actualWidth = (int) maxWidth;
                }
            }

            // setting inSampleSize value allows to load a scaled down version of the original image
            bmpFactoryOptions.inSampleSize = opImageUploadingUtils.calculateInSampleSize(bmpFactoryOptions, actualWidth, actualHeight);

            // inJustDecodeBounds set to false to load the actual bitmap
            bmpFactoryOptions.inJustDecodeBounds = false;

            // this options allow android to claim the bitmap memory if it runs low on memory
            bmpFactoryOptions.inDither = false;
            bmpFactoryOptions.inPurgeable = true;
            bmpFactoryOptions.inInputShareable = true;
            // inTempStorage gives the decoder a 16 KB scratch buffer for the real decode.
            bmpFactoryOptions.inTempStorage = new byte[16384];

            // load the bitmap from its path
            try {
                // Decodes the pixels at the sample size computed above. An OutOfMemoryError leaves
                // originalBitmap null from the bounds pass, so the check below returns the
                // original path.
                originalBitmap = BitmapFactory.decodeFile(filePath, bmpFactoryOptions);
            } catch (OutOfMemoryError exception) {
                exception.printStackTrace();
            }

            // image could not be decoded: keep the original path
            if (originalBitmap == null) {
                return filePath;
            }

            try {
                // Allocates the output bitmap at the target size in ARGB_8888. Images that fit the
                // box keep their own dimensions here.
                bitmap = Bitmap.createBitmap(actualWidth, actualHeight, Bitmap.Config.ARGB_8888);
            } catch (OutOfMemoryError exception) {
                exception.printStackTrace();
            }

            // outWidth and outHeight now hold the sampled size from the second decode, so these
            // ratios cover only what sampling left. For example, a sampled 1500x2000 drawn into
            // 612x816 gives 0.408 on both axes.
            float ratioX = actualWidth / (float) bmpFactoryOptions.outWidth;
            float ratioY = actualHeight / (float) bmpFactoryOptions.outHeight;
            float middleX = actualWidth / 2.0f;
            float middleY = actualHeight / 2.0f;

            Matrix scaleMatrix = new Matrix();
            scaleMatrix.setScale(ratioX, ratioY, middleX, middleY);

            Canvas canvas = new Canvas(bitmap);
            canvas.setMatrix(scaleMatrix);
            // The source is drawn centred on the target's middle, and the matrix scales about that
            // same point, so the image fills the output bitmap.
            canvas.drawBitmap(originalBitmap, middleX - originalBitmap.getWidth() / 2, middleY - originalBitmap.getHeight() / 2, new Paint(Paint.FILTER_BITMAP_FLAG));

            ExifInterface exif;
            try {
                exif = new ExifInterface(filePath);

                // The EXIF orientation is read from the source file, because the new bitmap
                // carries no metadata. ROTATE_90, ROTATE_180 and ROTATE_270 become rotations, and
                // any other value leaves the matrix as identity.
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
                Log.d("EXIF", "Exif: " + orientation);
                Matrix matrix = new Matrix();
                if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                    matrix.postRotate(90);
                    Log.d("EXIF", "Exif: " + orientation);
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                    matrix.postRotate(180);
                    Log.d("EXIF", "Exif: " + orientation);
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                    matrix.postRotate(270);
                    Log.d("EXIF", "Exif: " + orientation);
                }
                // createBitmap with the rotation matrix returns a new bitmap, so a 90 or 270 turn
                // swaps width and height; for example, 612x816 becomes 816x612. If reading the
                // EXIF data throws, the unrotated bitmap is kept.
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                        matrix, true); // rotating bitmap
            } catch (IOException e) {
                e.printStackTrace();
            }

            // The output goes to a new file named by getFilename, so the source image is not
            // overwritten.
            filePath = getFilename();
            FileOutputStream fileOutputStream;
            try {
                fileOutputStream = new FileOutputStream(filePath);
                // write the compressed bitmap at the destination specified by filename.
                bitmap.compress(Bitmap.CompressFormat.JPEG, selectedImageQuality, fileOutputStream);
                fileOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return filePath;
        }

        /**
         * Resolves a Uri string to a file path. When the resolver returns no cursor, the Uri's own
         * path is used; otherwise the DATA column of the first row is read.
         */
        private String getRealPathFromURI(String contentUri) {
            String result;
            Uri contentUriTmp = Uri.parse(contentUri);
            Cursor cursor = getContentResolver().query(contentUriTmp, null, null, null, null);
            if (cursor == null) {
                result = contentUriTmp.getPath();
            } else {
                cursor.moveToFirst();
                int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                result = cursor.getString(index);
            }
            return result;
        }

        /**
         * Builds a name from the current time in milliseconds under openport/photo, creating the
         * folder when absent; for example, 1234567890123.jpg.
         */
        public String getFilename() {
            File filesDir = new File(Environment.getExternalStorageDirectory().getPath(), "openport/photo");
            if (!filesDir.exists()) {
                filesDir.mkdirs();
            }
            return filesDir.getAbsolutePath() + "/" + System.currentTimeMillis() + ".jpg";
        }

        @Override
        protected void onPostExecute(String filepath) {
            super.onPostExecute(filepath);
            // The inputs are unlocked first; uploadImage locks them again if that route is chosen.
            setInterfaceEnable(true);
            // Offline, the photo is queued. Online, a network type of "2" goes to an undo record
            // or a direct upload whatever the class, and other types are queued on a "2G" class
            // and recorded or uploaded otherwise. OPSettingInfo.isUndoEnabled decides between undo
            // and direct upload.
            if (isOnline()) {
                String networkClass = SystemUtils.getNetworkClass(context);
                String networkType = SystemUtils.getNetworkType(getApplicationContext());
                // UAT builds show the network class and type name as a long toast before routing.
                if (SystemUtils.isUAT(getApplicationContext())) {
                    Toast.makeText(ExceptionDetailsDialogActivity.this,
                            networkClass + ", Network Type: " + SystemUtils.getNetworkTypeName(getApplicationContext()),
                            Toast.LENGTH_LONG).show();
                }
                if (networkType.equals("2")) {
                    if (OPSettingInfo.isUndoEnabled(getApplicationContext())) {
                        createUndoPodUpload(filepath);
                    } else {
                        uploadImage(filepath);
                    }
                } else {
                    if ("2G".equals(networkClass)) {
                        // on 2G: add to queue directly
                        addPictureToQueue(filepath);
                    } else {
                        // on 3G, 4G
                        if (OPSettingInfo.isUndoEnabled(getApplicationContext())) {
                            createUndoPodUpload(filepath);
                        } else {
                            uploadImage(filepath);
                        }
                    }
                }
            } else {
                addPictureToQueue(filepath);
            }
        }
    }
}
