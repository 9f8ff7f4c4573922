/*
 * Lets a driver collect proof-of-delivery photos for one shipment, up to the shipment's maximum
 * picture count, and hands the final set back to the calling screen. The screen starts from photos
 * passed in the intent, then adds photos still waiting in the local upload queue or held by the
 * undo manager. The three buttons start the camera, the gallery picker or a document capture, and
 * their results return through onActivityResult. Every path ends in OPImageCompressor, whose
 * shared listener appends the compressed file to ePodPhotoList and records it as an undo entry or
 * an upload queue row. The cameraMode field, set when a button is tapped, is read later to choose
 * the post-capture path and the status stored with each upload.
 */
package com.zalritra.delivery;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zalritra.bean.DeliveryPicInfo;
import com.zalritra.bean.OPEpodPhoto;
import com.zalritra.bean.OPEpodPhotoInfo;
import com.zalritra.bean.OPSettingInfo;
import com.zalritra.bean.OPUserInfo;
import com.zalritra.bean.OPePodPhotoWrapper;
import com.zalritra.bean.PickupPicInfo;
import com.zalritra.bean.ShipmentInfo;
import com.zalritra.bean.queue.OPePodQueueInfo;
import com.zalritra.bean.undo.OPUndoPicInfo;
import com.zalritra.httprequest.Api;
import com.zalritra.httprequest.MainTask;
import com.zalritra.lang.OPLanguageHandler;
import com.zalritra.ocr.OPDocumentRecognizer;
import com.zalritra.tools.OPDatabaseHandler;
import com.zalritra.tools.OPImageCompressor;
import com.zalritra.undo.OPUndoManager;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

/**
 * Screen holding the editable photo list for one shipment; ePodPhotoList is the single source for
 * the grid, the count label and the Done result.
 */
public class OPAddPhotoActivity extends AppCompatActivity implements View.OnClickListener {
    private final static String TAG = "OPAddPhotoActivity";
    /**
     * SELECT_PICTURE and TAKE_PHOTO are the request codes onActivityResult dispatches on; the
     * comment dialog uses the literal code 33 instead.
     */
    private static final int SELECT_PICTURE = 11;
    private static final int TAKE_PHOTO = 22;
    /**
     * Permission request codes matched in onRequestPermissionsResult; only the camera code leads
     * to a follow-up action.
     */
    private static final int MY_PERMISSIONS_REQUEST_STORAGE = 3;
    private static final int MY_PERMISSIONS_REQUEST_CAMERA = 4;
    private static final int WHATS_NEW_REQUEST_CODE = 114;

    private TextView noPhotoLabel;
    private TextView numPodLabel, numPodValLabel;
    private Button choosePicBtn, newPhotoBtn, takeDocPhotoButton;
    private GridView gridView;
    private OPEpodGridViewAdapter adapter;

    private ShipmentInfo shipmentInfo;

    private List<PickupPicInfo> pickupPicInfos = new ArrayList<>();
    private List<DeliveryPicInfo> deliveryPicInfos = new ArrayList<>();
    private String filename;
    /**
     * Directory the camera writes captures into, and where the adapter looks for a "<fileId>.jpg"
     * copy of a photo whose own file is missing.
     */
    private String picDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/openport/photo/";
    private ProgressBar uploadImageProgressbar;

    /**
     * Capture target created by openPhotoCamera; onActivityResult and doDocumentRecognition read
     * it, so they rely on a capture having set it first.
     */
    private File picture = null;

    /**
     * Upper bound on ePodPhotoList size, checked before launching any picker or camera, per
     * gallery item, and again in onCompressed.
     */
    private int maxAllowedPodNum;

    private boolean isUploaded = false;

    private boolean isUploading = false;

    /**
     * One of "camera_mode_photo", "camera_mode_document" or "camera_mode_none"; set when a button
     * is tapped and read after the capture returns, so a later tap replaces the mode for any
     * compression still pending.
     */
    private String cameraMode;

    /**
     * Document comment from the comment dialog; createPodQueue attaches it to the next queue row
     * and then clears it.
     */
    private String comment;

    /**
     * Photos shown in the grid; every change is followed by updateNumPodLabel, the empty-label
     * visibility toggle and notifyDataSetChanged so the count, label and grid agree.
     */
    private List<OPEpodPhoto> ePodPhotoList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_add_photo);

        // Default mode, so a camera result that arrives before any button sets the mode is treated
        // as an ordinary photo.
        cameraMode = "camera_mode_photo";

        // The shipment_info extra is required: it is dereferenced on the next line, and its id and
        // status key every queue, undo and delete call below.
        shipmentInfo = getIntent().getParcelableExtra("shipment_info");
        maxAllowedPodNum = shipmentInfo.getMaxPictures();

        // Photos the caller already holds come back as DeliveryPicInfo and are converted, keeping
        // the caller's order at the front of the list.
        OPEpodPhotoInfo ePodPhotoInfo = (OPEpodPhotoInfo) getIntent().getParcelableExtra("extra_add_epod_photo");
        if (ePodPhotoInfo != null && ePodPhotoInfo.getPicInfoList().size() > 0) {
            for (DeliveryPicInfo info : ePodPhotoInfo.getPicInfoList()) {
                ePodPhotoList.add(OPEpodPhoto.fromDeliveryPicInfo(info));
            }
        }
        Typeface customFont = Typeface.createFromAsset(this.getAssets(), "HurmeGeometricSans-Bold.ttf");

        TextView title = (TextView) this.findViewById(R.id.tv_setting_title);
        title.setTypeface(customFont);

        gridView = (GridView) findViewById(R.id.epod_grid_view);
        adapter = new OPEpodGridViewAdapter();
        gridView.setAdapter(adapter);

        Button done = (Button) findViewById(R.id.done_button);
        Button back = (Button) findViewById(R.id.network_backBtn);
        choosePicBtn = (Button) findViewById(R.id.updatepod_btn_choosepic);
        newPhotoBtn = (Button) findViewById(R.id.updatepod_btn_newphoto);
        takeDocPhotoButton = (Button) findViewById(R.id.updatepod_btn_doc);

        done.setOnClickListener(this);
        back.setOnClickListener(this);
        choosePicBtn.setOnClickListener(this);
        newPhotoBtn.setOnClickListener(this);
        takeDocPhotoButton.setOnClickListener(this);

        numPodLabel = (TextView) findViewById(R.id.pod_num_label);
        numPodValLabel = (TextView) findViewById(R.id.pod_num_val_label);
        // Runs after both label views are found and the intent photos are loaded, so the first
        // count already includes them.
        updateNumPodLabel();

        noPhotoLabel = (TextView) findViewById(R.id.no_photo_label);
        noPhotoLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("no_epod_photo"));

        // Picks the empty label or the grid from the intent photos alone;
        // updatePodImageFromQueueAndUndo repeats this once the stored photos are added.
        if (ePodPhotoList.size() > 0) {
            noPhotoLabel.setVisibility(View.GONE);
            gridView.setVisibility(View.VISIBLE);
        } else {
            noPhotoLabel.setVisibility(View.VISIBLE);
            gridView.setVisibility(View.GONE);
        }

        uploadImageProgressbar = (ProgressBar) this.findViewById(R.id.image_upload_progressbar);

        //check if pod pic is stored in queue or undo
        updatePodImageFromQueueAndUndo();
    }

    /**
     * Appends photos that are still pending for this shipment: queue rows stored under the
     * shipment's current status, then undo entries whose status matches exactly. Rows stored under
     * "Document", "Pickup_Document" or "Signature" do not equal a shipment status, so this lookup
     * does not load them. The view refresh at the end repeats onCreate's so the label and grid
     * include the added items.
     */
    private void updatePodImageFromQueueAndUndo() {
        List<OPePodQueueInfo> infos = OPDatabaseHandler.getInstance(getApplicationContext()).getPodQueueForShipmentId(shipmentInfo.getId(), shipmentInfo.getShipmentStatus());

        for (OPePodQueueInfo ePodQueueInfo : infos) {
            isUploaded = true;
            ePodPhotoList.add(new OPEpodPhoto(ePodQueueInfo.getPath(), new File(ePodQueueInfo.getPath())));
        }

        List<OPUndoPicInfo> undoPicInfos = OPUndoManager.getInstance().getUndoPicForShipmentId(getApplicationContext(), shipmentInfo.getId());
        if (undoPicInfos != null && undoPicInfos.size() > 0) {
            for (OPUndoPicInfo undoPicInfo : undoPicInfos) {
                if (undoPicInfo.getShipmentStatus().equals(shipmentInfo.getShipmentStatus())) {
                    isUploaded = true;
                    ePodPhotoList.add(new OPEpodPhoto(undoPicInfo.getPath(), new File(undoPicInfo.getPath())));
                }
            }

        }

        updateNumPodLabel();

        if (ePodPhotoList.size() > 0) {
            noPhotoLabel.setVisibility(View.GONE);
            gridView.setVisibility(View.VISIBLE);
        } else {
            noPhotoLabel.setVisibility(View.VISIBLE);
            gridView.setVisibility(View.GONE);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Collects queue rows under the shipment's status plus its document status, which is
     * "Document" for an ETA shipment and "Pickup_Document" for any other status. The delete
     * handler uses this so deleting a document photo also finds its queue row.
     */
    private List<OPePodQueueInfo> getPodQueueIncludingDocuments() {
        OPDatabaseHandler handler = OPDatabaseHandler.getInstance(getApplicationContext());
        List<OPePodQueueInfo> infos = new ArrayList<>(handler.getPodQueueForShipmentId(shipmentInfo.getId(), shipmentInfo.getShipmentStatus()));
        String docStatus = shipmentInfo.getShipmentStatus().equals("ETA") ? "Document" : "Pickup_Document";
        infos.addAll(handler.getPodQueueForShipmentId(shipmentInfo.getId(), docStatus));
        return infos;
    }

    /**
     * Shows the localized label with every colon removed, and the value as count over limit; for
     * example, 2 photos with a limit of 5 gives "2/5".
     */
    private void updateNumPodLabel() {
        numPodLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("num_of_pod_label").replace(":", ""));
        numPodValLabel.setText(String.valueOf(ePodPhotoList.size()) + "/" + String.valueOf(maxAllowedPodNum));
    }

    /**
     * All three buttons are re-enabled first because each tap disables its own button to block a
     * second launch; they must come back even when the result is cancelled and the method returns
     * early.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        Log.d(TAG, "onActivityResult: IKT-requestCode, resultCode, data: " + requestCode + ", " + resultCode + ", " + data);
        choosePicBtn.setEnabled(true);
        newPhotoBtn.setEnabled(true);
        takeDocPhotoButton.setEnabled(true);
        if (resultCode != RESULT_OK) {
            return;

        }
        // A document capture goes through the optional comment dialog and then the OCR check
        // before compression; a plain photo is compressed straight away.
        if (requestCode == TAKE_PHOTO) {
            if (cameraMode != null && cameraMode.equals("camera_mode_document")) {
                if (shipmentInfo.isEnableDocComment()) {
                    Intent docCommentIntent = new Intent(this, DocumentCommentDialogActivity.class);
                    // Request code 33 marks the comment dialog, whose result is handled in the
                    // branch below and then starts the same document recognition.
                    startActivityForResult(docCommentIntent, 33);
                    overridePendingTransition(R.anim.bottomin, R.anim.normal);
                } else {
                    doDocumentRecognition();
                }
            } else {
                Log.d(TAG, "onActivityResult: IKT-cameraMode: " + cameraMode);
                try {
                    // Compression runs asynchronously and reports to imageCompressionListener,
                    // which adds the photo and records its upload.
                    new OPImageCompressor.Builder().setContext(this).setPath(picture.getAbsolutePath())
                            .setSignature(false).setOtp("").setCameraMode("camera_mode_photo")
                            .setListener(imageCompressionListener).build().compress();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (requestCode == 33) {
            // The comment is kept in the field so that createPodQueue, reached after OCR and
            // compression, can attach it to the queue row.
            String comment = data.getStringExtra("extra_document_comment");
            this.comment = comment;
            doDocumentRecognition();
        } else if (requestCode == SELECT_PICTURE) {
            // A multi-select pick returns its items in ClipData, while a single pick returns only
            // getData, so both forms are handled.
            if (data.getClipData() != null) {
                Log.d(TAG, "onActivityResult: IKT-clipData is NOT null..");
                int count = data.getClipData().getItemCount();

                for (int i=0; i<count; i++) {
                    Uri selectedImageUri = data.getClipData().getItemAt(i).getUri();
                    // The limit is checked before each item, so picking 8 images with 3 slots free
                    // processes 3 and shows the limit toast once. Compression runs asynchronously,
                    // though, so the list may not have grown yet. onCompressed enforces the limit
                    // again.
                    if (ePodPhotoList.size() >= maxAllowedPodNum) {
                        String message = String.format(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("max_picture_allowed_toast"), maxAllowedPodNum);
                        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                        break;
                    }
                    processSelectedPhoto(selectedImageUri);
                }
            } else {
                if (data.getData() != null) {
                    Log.d(TAG, "onActivityResult: IKT-clipData is null but getData is NOT null...");
                    Uri selectedImageUri = data.getData();
                    // A single pick is checked once against the limit; if the list is already
                    // full, the toast is shown and nothing is compressed.
                    if (ePodPhotoList.size() >= maxAllowedPodNum) {
                        String message = String.format(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("max_picture_allowed_toast"), maxAllowedPodNum);
                        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                    } else {
                        processSelectedPhoto(selectedImageUri);
                    }
                } else {
                    Log.d(TAG, "onActivityResult: IKT-Oops, what is it in data here...");
                    Log.d(TAG, "onActivityResult: IKT-data is: " + data.toString());
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Utils.recordScreenViewForFirebaseAnalytics(this, "About Driver App", this.getClass().getSimpleName());
    }

    @Override
    public void onBackPressed() {
        // No result is set here, so the caller gets the default cancelled result and none of the
        // changes to the photo list.
        finish();
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // When access is granted the camera opens at once, since cameraMode was already set by the
        // tap that asked for permission; when it is denied, both camera buttons are re-enabled
        // because no camera result will come back to do it.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_CAMERA: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    openPhotoCamera();
                } else {
                    Log.d(TAG, "IKT-access camera: not granted by user");
                    newPhotoBtn.setEnabled(true);
                    takeDocPhotoButton.setEnabled(true);
                    Toast.makeText(this, OPLanguageHandler.getInstance(this).getStringValue("camera_access_not_granted_toast"), Toast.LENGTH_LONG).show();
                }
                return;
            }
            // The storage result only logs or shows a toast; no action is retried.
            case MY_PERMISSIONS_REQUEST_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission granted

                    Log.d(TAG, "IKT-access storage: granted by user");
                } else {
                    Log.d(TAG, "IKT-access storage: not granted by user");
                    Toast.makeText(this, OPLanguageHandler.getInstance(this).getStringValue("storage_access_not_granted_toast"), Toast.LENGTH_LONG).show();
                }
                return;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    public void onClick(View view) {
        Intent intent;
        switch (view.getId()) {
            case R.id.network_backBtn:
                onBackPressed();
                break;
            case R.id.done_button:

                // Done returns parallel lists of paths and DeliveryPicInfo in list order, plus
                // shipmentInfo with any document flags set by createPodQueue. An empty list
                // returns RESULT_CANCELED, the same as backing out.
                if (ePodPhotoList.size() > 0) {
                    List<String> paths = new ArrayList<>();
                    List<DeliveryPicInfo> deliveryPicInfoList = new ArrayList<>();

                    for (OPEpodPhoto ePodPhoto : ePodPhotoList) {
                        paths.add(ePodPhoto.getPath());
                        DeliveryPicInfo deliveryPicInfo = ePodPhoto.toDeliveryPicInfo();
                        deliveryPicInfoList.add(deliveryPicInfo);
                    }
                    OPEpodPhotoInfo ePodPhotoInfo = new OPEpodPhotoInfo(paths, deliveryPicInfoList);

                    intent = new Intent();
                    intent.putExtra("extra_add_epod_photo", ePodPhotoInfo);
                    intent.putExtra("shipment_info", shipmentInfo);
                    setResult(RESULT_OK, intent);
                } else {
                    intent = new Intent();
                    setResult(RESULT_CANCELED, intent);
                }

                finish();
                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);

                break;

            case R.id.updatepod_btn_newphoto:
                // The button is disabled before the checks so repeated taps cannot start two
                // captures; each exit path below re-enables it, directly or after the camera
                // result.
                newPhotoBtn.setEnabled(false);
                if (ePodPhotoList.size() >= maxAllowedPodNum) {
                    newPhotoBtn.setEnabled(true);
                    createPodOverLimitAlertDialog();
                    break;
                }

                cameraMode = "camera_mode_photo";
                onCameraButtonTapped(newPhotoBtn);

                break;
            case R.id.updatepod_btn_choosepic:
                choosePicBtn.setEnabled(false);
                if (ePodPhotoList.size() >= maxAllowedPodNum) {
                    choosePicBtn.setEnabled(true);
                    createPodOverLimitAlertDialog();
                    break;
                }
                // Gallery picks use camera_mode_none, which the compressor also receives, so they
                // are stored under the shipment's own status rather than as documents.
                cameraMode = "camera_mode_none";
                intent = new Intent(Intent.ACTION_GET_CONTENT, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                // EXTRA_ALLOW_MULTIPLE exists only from API 18; older devices return one item,
                // which is handled by the getData branch.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                }
                startActivityForResult(Intent.createChooser(intent, "Select Picture"), SELECT_PICTURE);
                break;

            case R.id.updatepod_btn_doc:
                takeDocPhotoButton.setEnabled(false);
                if (ePodPhotoList.size() >= maxAllowedPodNum) {
                    takeDocPhotoButton.setEnabled(true);
                    createPodOverLimitAlertDialog();
                    break;
                }
                // Document mode sends the capture through the OCR check and stores it under the
                // document status.
                cameraMode = "camera_mode_document";
                onCameraButtonTapped(takeDocPhotoButton);
                break;
        }
    }

    /**
     * The message is the localized limit text formatted with maxAllowedPodNum; the OK button does
     * nothing beyond dismissing the dialog.
     */
    private void createPodOverLimitAlertDialog() {
        String message = String.format(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("max_picture_allowed_toast"), maxAllowedPodNum);

        AlertDialog alertDialog = new AlertDialog.Builder(this)

                .setTitle("")
                .setMessage(message)
                .setPositiveButton(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("ok_button"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    /**
     * Resolves the content Uri to a file path, lets ImageOptionUtils.upfilepath produce a second
     * Uri, and compresses the file at that Uri's path. A null at any step stops processing; only a
     * path that cannot be resolved shows a toast to the user.
     */
    private void processSelectedPhoto(Uri uri) {
        Log.d(TAG, "IKT-processSelectedPhoto() called with: uri = [" + uri + "]");
        if (uri != null) {
            String srcPath = ImageOptionUtils.getRealPathFromURI(uri, OPAddPhotoActivity.this);
            if (srcPath != null) {
                Uri uri1 = ImageOptionUtils.upfilepath(srcPath, this, false);
                if (uri1 != null) {
                    String newpath = uri1.getPath();
                    Log.d(TAG, "processSelectedPhoto: IKT-newpath: " + newpath);

                    new OPImageCompressor.Builder()
                            .setContext(OPAddPhotoActivity.this)
                            .setPath(newpath)
                            .setSignature(false)
                            .setOtp("")
                            .setCameraMode("camera_mode_none")
                            .setListener(imageCompressionListener)
                            .build()
                            .compress();
                } else {
                    Log.d(TAG, "processSelectedPhoto: IKT-uri1 is null...");
                }
            } else {
                Log.d(TAG, "processSelectedPhoto: IKT-srcPath is null...");
                Toast.makeText(this, OPLanguageHandler.getInstance(OPAddPhotoActivity.this).getStringValue("upload_image_from_local_toast"), Toast.LENGTH_SHORT).show();
            }
        } else {
            Log.d(TAG, "processSelectedPhoto: IKT-uri is null...");
        }
    }

    /**
     * Checks free space first, and at 100 MB or less shows the storage alert and stops. It then
     * checks camera permission. When a rationale is due, it only shows a toast and re-enables the
     * button without asking again. Otherwise it requests permission, and the answer arrives in
     * onRequestPermissionsResult.
     */
    private void onCameraButtonTapped(final Button button) {
        if (SystemUtils.getAvailableSpaceInMB() <= 100L) {
            Utils.createStorageAlert(OPAddPhotoActivity.this);
            button.setEnabled(true);
            return;
        }

        final int cameraPermission = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA);
        Log.d(TAG, "IKT-cameraPermission: " + cameraPermission);
        if (cameraPermission != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(OPAddPhotoActivity.this,
                    Manifest.permission.CAMERA)) {
                Log.d(TAG, "IKT-camera permission NOT granted");
                String message = OPLanguageHandler.getInstance(this).getStringValue("camera_access_needed_toast");
                Log.d(TAG, "IKT-camera: " + message);
                Toast.makeText(this, OPLanguageHandler.getInstance(this).getStringValue("camera_access_needed_toast"), Toast.LENGTH_SHORT).show();
                button.setEnabled(true);

            } else {
                Log.d(TAG, "IKT-camera permission NOT granted - request permission");
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(OPAddPhotoActivity.this,
                        new String[]{Manifest.permission.CAMERA},
                        MY_PERMISSIONS_REQUEST_CAMERA);
            }
        } else {
            openPhotoCamera();
        }
    }

    private void openPhotoCamera() {
        Log.d(TAG, "IKT-camera permission granted");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The name is whole seconds since the epoch, so 12345678 ms becomes "12345.jpg"; two
        // captures within the same second get the same file name.
        String timeStamp = Long.valueOf(System.currentTimeMillis() / 1000).toString();
        String picdir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/openport/photo/";
        File dir = new File(picdir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        filename = timeStamp + ".jpg";
        picture = new File(dir, filename);
        Uri imageUri;
        // From API 24, sharing a file Uri with another app throws FileUriExposedException, so a
        // FileProvider content Uri is used; its authority string has to match the provider
        // declared for the app.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            imageUri = Uri.fromFile(picture);
        } else {
            imageUri = FileProvider.getUriForFile(getApplicationContext(), "com.zalritra.delivery.provider", picture);
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        startActivityForResult(intent, TAKE_PHOTO);
    }


    /**
     * Records a compressed file with the undo manager instead of the upload queue. The status is
     * "Signature" for signatures, the document status in document mode, and the shipment status
     * otherwise. The timestamp uses a space between date and time, where queue rows use 'T'. The
     * method also saves the last upload time and hides the bar that the compressor's onStart
     * showed.
     */
    private void createUndoPodUpload(String imagePath, boolean isSignature) {
        Date currentDate = new Date();
        SimpleDateFormat requiredDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        String requiredDateString = requiredDateFormat.format(currentDate);

        OPUndoPicInfo undoPicInfo;
        String shipmentStatus;
        if (isSignature) {
            shipmentStatus = "Signature";
        } else if (cameraMode != null && cameraMode.equals("camera_mode_document")) {
            shipmentStatus = shipmentInfo.getShipmentStatus().equals("ETA") ? "Document" : "Pickup_Document";
        } else {
            shipmentStatus = shipmentInfo.getShipmentStatus();
        }
        undoPicInfo = new OPUndoPicInfo(shipmentInfo.getId(), imagePath, shipmentInfo.getShipmentNumber(), shipmentStatus, requiredDateString);
        OPUndoManager.getInstance().createPicUndo(getApplicationContext(), undoPicInfo);

        String pattern = Pattern.quote("/");
        // Keeps the last path segment as filename; for example, "/x/openport/photo/12345.jpg"
        // gives "12345.jpg".
        String[] splited = imagePath.split(pattern);

        if (splited.length > 0) {
            filename = splited[splited.length - 1];
        }
        isUploaded = true;
        String lastePodUploadedTime = requiredDateFormat.format(new Date());
        OPSettingInfo.setLastEpodUploaded(getApplicationContext(), lastePodUploadedTime);


        uploadImageProgressbar.setIndeterminate(false);
        uploadImageProgressbar.setVisibility(View.GONE);
    }

    /**
     * Stores an "unprocessed" queue row that points at "<api
     * url>/delivery/shipments/<id>/upload/", with the same status rule as createUndoPodUpload and
     * equal created and updated times. The status depends on cameraMode at callback time, not at
     * capture time.
     */
    private void createPodQueue(String path, boolean isSignature) {
        final Date successDate = new Date();
        SimpleDateFormat successDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
        final String successDateString = successDateFormat.format(successDate);
        String shipmentUploadUrl = Api.getApiUrl(getApplicationContext()) + "/delivery/shipments/" + shipmentInfo.getId() + "/upload/";
        OPePodQueueInfo queueInfo = new OPePodQueueInfo();
        queueInfo.setShipmentId(shipmentInfo.getId());
        queueInfo.setShipmentNumber(shipmentInfo.getShipmentNumber());
        String shipmentStatus;
        if (isSignature) {
            shipmentStatus = "Signature";
        } else if (cameraMode != null && cameraMode.equals("camera_mode_document")) {
            shipmentStatus = shipmentInfo.getShipmentStatus().equals("ETA") ? "Document" : "Pickup_Document";
        } else {
            shipmentStatus = shipmentInfo.getShipmentStatus();
        }
        queueInfo.setShipmentStatus(shipmentStatus);
        queueInfo.setQueueStatus("unprocessed");
        queueInfo.setPath(path);
        queueInfo.setUrl(shipmentUploadUrl);

        queueInfo.setCreatedDate(successDateString);
        queueInfo.setUpdatedDate(successDateString);
        // A blank or null comment is left off the row; the field is cleared at the end so the next
        // photo does not inherit it.
        if (!StringUtil.isBlank(comment)) {
            queueInfo.setComment(comment);
        }

        queueInfo.store(getApplicationContext());

        isUploaded = true;

        uploadImageProgressbar.setIndeterminate(false);
        uploadImageProgressbar.setVisibility(View.GONE);

        // The document flags are set only when the queue status belongs to the shipment's own leg:
        // ETD with Pickup_Document, or ETA with Document. The Done result carries these flags back
        // to the caller.
        if ("ETD".equals(shipmentInfo.getShipmentStatus()) && "Pickup_Document".equals(queueInfo.getShipmentStatus())) {
            shipmentInfo.setPickupDocIncluded(true);
        }
        if ("ETA".equals(shipmentInfo.getShipmentStatus()) && "Document".equals(queueInfo.getShipmentStatus())) {
            shipmentInfo.setDeliveryDocIncluded(true);
        }
        comment = null;
    }

    /**
     * Treats any network type other than the string "0" as connected.
     */
    private boolean isOnline() {
        String networkType = SystemUtils.getNetworkType(this);
        return (!"0".equals(networkType));
    }

    /**
     * Sends an asynchronous delete for one server file id through MainTask with the shipment id.
     * The reply is parsed as JSON, and its "status" field is compared as a string: 202 and 409
     * only hide the bar, and 403 also opens the session-expired dialog. A null response is
     * ignored.
     */
    private void deleteData(String fileId) {
        MainTask task = new MainTask(this);
        task.setMainTaskListener(new MainTask.MainTaskListener() {
            @Override
            public void result(String response) {
                Log.d(TAG, "IKT-delete picture result: " + response);
                uploadImageProgressbar.setVisibility(View.VISIBLE);
                if (response != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        String status = jsonObject.optString("status");
                        if ("202".equals(status)) {
                            Log.d(TAG, "IKT-delete picture success: 202");
                            uploadImageProgressbar.setVisibility(View.GONE);
                        } else if ("409".equals(status)) {
                            Log.d(TAG, "IKT-delete picture failed: 409");
                            uploadImageProgressbar.setVisibility(View.GONE);
                        } else if ("403".equals(status)) {
                            uploadImageProgressbar.setVisibility(View.GONE);
                            Utils.showSessionExpiredDialog(OPAddPhotoActivity.this);
                        }

                    } catch (JSONException e) {
                        uploadImageProgressbar.setVisibility(View.GONE);
                        e.printStackTrace();
                    }
                }
            }
        });
        task.execute("deletePicRequest", shipmentInfo.getId(), fileId);
    }

    private OPePodPhotoWrapper createDeliveryPicList() {
        List<DeliveryPicInfo> infos = new ArrayList<>();
        for (OPEpodPhoto ePodPhoto : ePodPhotoList) {
            infos.add(new DeliveryPicInfo(ePodPhoto.getFileId(), ePodPhoto.getPath()));
        }
        OPePodPhotoWrapper wrapper = new OPePodPhotoWrapper(infos);
        return wrapper;
    }

    /**
     * One listener shared by camera, gallery and document compressions, so every added photo
     * passes the same limit check and storage step.
     */
    private OPImageCompressor.OPImageCompressorListener imageCompressionListener = new OPImageCompressor.OPImageCompressorListener() {
        @Override
        public void onStart() {
            Log.d(TAG, "onStart: IKT-Start compressing...");
            uploadImageProgressbar.setVisibility(View.VISIBLE);
            uploadImageProgressbar.setIndeterminate(true);
        }

        @Override
        public void onCompressed(String path, boolean isSignature, String otp) {
            Log.d(TAG, "IKT-onCompressed() called with: path = [" + path + "], isSignature = [" + isSignature + "], otp = [" + otp + "]");
            if (ePodPhotoList.size() >= maxAllowedPodNum) {
                String message = String.format(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("max_picture_allowed_toast"), maxAllowedPodNum);
                Toast.makeText(OPAddPhotoActivity.this, message, Toast.LENGTH_SHORT).show();
            } else {
                if (isOnline()) {
                    String networkClass = SystemUtils.getNetworkClass(getApplicationContext());
                    String networkType = SystemUtils.getNetworkType(getApplicationContext());

                    // In UAT builds only, shows the network class and type so the connection can
                    // be seen during testing.
                    if (SystemUtils.isUAT(getApplicationContext())) {
                        Toast.makeText(OPAddPhotoActivity.this, networkClass + ", Network Type: " + SystemUtils.getNetworkTypeName(getApplicationContext()), Toast.LENGTH_LONG).show();
                    }

                    ePodPhotoList.add(new OPEpodPhoto(path, new File(path)));
                    updateNumPodLabel();
                    if (ePodPhotoList.size() > 0) {
                        noPhotoLabel.setVisibility(View.GONE);
                        gridView.setVisibility(View.VISIBLE);
                    } else {
                        noPhotoLabel.setVisibility(View.VISIBLE);
                        gridView.setVisibility(View.GONE);
                    }
                    adapter.notifyDataSetChanged();

                    if (
                            networkType.equals("2")
                            ) {
                        if (OPSettingInfo.isUndoEnabled(getApplicationContext())) {
                            createUndoPodUpload(path, isSignature);
                        } else {
                            createPodQueue(path, isSignature);
                        }
                    } else if ("2G".equals(networkClass)) {
                        if (OPSettingInfo.isUndoEnabled(getApplicationContext())) {
                            createUndoPodUpload(path, isSignature);
                        } else {
                            createPodQueue(path, isSignature);
                        }
                    } else {
                        if (OPSettingInfo.isUndoEnabled(getApplicationContext())) {
                            createUndoPodUpload(path, isSignature);
                        } else {
                            createPodQueue(path, isSignature);
                        }
                    }

                } else {
                    // The offline path adds and stores the photo the same way, but skips the
                    // network lookups.
                    ePodPhotoList.add(new OPEpodPhoto(path, new File(path)));
                    updateNumPodLabel();
                    if (ePodPhotoList.size() > 0) {
                        noPhotoLabel.setVisibility(View.GONE);
                        gridView.setVisibility(View.VISIBLE);
                    } else {
                        noPhotoLabel.setVisibility(View.VISIBLE);
                        gridView.setVisibility(View.GONE);
                    }
                    adapter.notifyDataSetChanged();
                    if (OPSettingInfo.isUndoEnabled(getApplicationContext())) {
                        createUndoPodUpload(path, isSignature);
                    } else {
                        createPodQueue(path, isSignature);
                    }
                }
            }
        }
    };

    /**
     * Runs text recognition on the captured picture. If it is judged a document, the picture is
     * compressed in document mode. If not, the user sees a dialog with the character count, and OK
     * deletes the capture and reopens the camera; cameraMode stays document, so the retake takes
     * this path again. When OCR is unavailable or storage is too low, only a toast is shown and
     * the capture is not added.
     */
    private void doDocumentRecognition() {
        new OPDocumentRecognizer.Builder().withContext(this).setListener(new OPDocumentRecognizer.OPDocumentRecognizerListener() {
            @Override
            public void onStart() {
                Log.d(TAG, "onStart: IKT-start checking image for document");
                uploadImageProgressbar.setVisibility(View.VISIBLE);
                uploadImageProgressbar.setIndeterminate(true);
            }

            @Override
            public void onFinish(boolean isDoc, int totalChar) {
                Log.d(TAG, "onFinish: IKT-finish checking image for document: " + isDoc);
                // Builds other than production show the detected character count for checking the
                // recognizer.
                if (!SystemUtils.isProd(getApplicationContext())) {
                    Toast.makeText(OPAddPhotoActivity.this, "Num detected chars: " + totalChar, Toast.LENGTH_LONG).show();
                }
                uploadImageProgressbar.setIndeterminate(false);
                uploadImageProgressbar.setVisibility(View.GONE);
                if (isDoc) {
                    try {
                        new OPImageCompressor.Builder()
                                .setContext(OPAddPhotoActivity.this)
                                .setPath(picture.getAbsolutePath())
                                .setSignature(false)
                                .setOtp("")
                                .setCameraMode("camera_mode_document")
                                .setListener(imageCompressionListener)
                                .build().compress();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Log.d(TAG, "onActivityResult: IKT-photo is not a document");

                    Utils.DocumentValidationAlertDialogListener listener = new Utils.DocumentValidationAlertDialogListener() {
                        @Override
                        public void onOkButtonTapped() {
                            if (picture != null) picture.delete();
                            openPhotoCamera();
                        }
                    };
                    Utils.showDocumentValidationAlertDialog(OPAddPhotoActivity.this, totalChar, listener);
                }

            }

            @Override
            public void onOcrNotOperational() {
                Log.d(TAG, "onOcrNotOperational: IKT-ORC dependency is not ready yet..");
                Toast.makeText(OPAddPhotoActivity.this, OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("ocr_not_ready"), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onLowStorage() {
                Log.d(TAG, "onLowStorage: IKT-IKT-storage is too low to download OCR dependency");
                Toast.makeText(OPAddPhotoActivity.this, OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("storage_full_for_ocr"), Toast.LENGTH_SHORT).show();
            }
        }).setImagePath(picture.getAbsolutePath()).build().recognize();
    }

    /**
     * Grid adapter over ePodPhotoList that uses each list index as the item id, so ids shift after
     * a delete.
     */
    private class OPEpodGridViewAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return ePodPhotoList.size();
        }

        @Override
        public Object getItem(int index) {
            return ePodPhotoList.get(index);
        }

        @Override
        public long getItemId(int index) {
            return index;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            Log.d(TAG, "getView: IKT-file: " + ePodPhotoList.get(position).getFile().getAbsolutePath());

            View v = getLayoutInflater().inflate(R.layout.epod_grid_item, parent, false);
            final ImageView imageView = (ImageView) v.findViewById(R.id.image_view);
            Button delete = (Button) v.findViewById(R.id.delete_img_btn);

            // Fallback copy in picDir named from the server file id; for example, fileId "abc"
            // maps to picDir + "abc.jpg".
            final File ePodFile = new File(picDir, ePodPhotoList.get(position).getFileId() + ".jpg");

            // Image source order: the photo's own file, then the fallback copy, then a download by
            // ImageLoaderTask using the user token, shipment id and file id.
            if (ePodPhotoList.get(position).getFile().exists()) {
                Picasso.with(getApplicationContext()).load(ePodPhotoList.get(position).getFile()).placeholder(R.drawable.placeholder).centerCrop().fit().into(imageView);
            }
            else if (ePodFile.exists()){
                Picasso.with(getApplicationContext()).load(ePodFile).placeholder(R.drawable.placeholder).centerCrop().fit().into(imageView);
            }else {
                TaskParam param = new TaskParam();
                param.setFileId(ePodPhotoList.get(position).getFileId());
                param.setToken(OPUserInfo.getToken(getApplicationContext()));
                param.setShipmentId(shipmentInfo.getId());
                new ImageLoaderTask(getApplicationContext(), imageView).execute(param);
            }

            // Opens the full-screen viewer only for a file on the device, trying the photo's own
            // file first and then the fallback copy.
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ePodPhotoList.get(position).getFile().exists()) {

                        Log.d(TAG, "onItemClick: IKT-file exists");
                        Intent imgIntent = new Intent(OPAddPhotoActivity.this, DisplayImageActivity.class);
                        imgIntent.putExtra("filePath", ePodPhotoList.get(position).getPath());
                        startActivity(imgIntent);
                        overridePendingTransition(R.anim.bottomin, R.anim.normal);

                    } else if (ePodFile.exists()) {
                        Intent imgIntent = new Intent(OPAddPhotoActivity.this, DisplayImageActivity.class);
                        imgIntent.putExtra("filePath", picDir + ePodPhotoList.get(position).getFileId() + ".jpg");
                        startActivity(imgIntent);
                        overridePendingTransition(R.anim.bottomin, R.anim.normal);
                    } else {
                        Log.d(TAG, "onItemClick: IKT-file doesn't exist");
                    }
                }
            });

            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Delete is ignored while isUploading is true.
                    if (isUploading)
                        return;

                    // Removes the undo entry for this path, if any, and every queue row with the
                    // same path, including document rows, before the item leaves the list.
                    if (OPUndoManager.getInstance().isUndoPicWithPathAvailable(getApplicationContext(), ePodPhotoList.get(position).getPath())) {
                        OPUndoManager.getInstance().removeUndoPicForPath(getApplicationContext(), ePodPhotoList.get(position).getPath());
                    }

                    List<OPePodQueueInfo> infos = getPodQueueIncludingDocuments();
                    for (OPePodQueueInfo queueInfo : infos) {
                        if (queueInfo.getPath().equals(ePodPhotoList.get(position).getPath())) {
                            queueInfo.remove(getApplicationContext());
                        }
                    }

                    // The position was captured when this item view was built;
                    // notifyDataSetChanged then rebuilds the views, so the remaining items get
                    // fresh positions.
                    OPEpodPhoto removedPhoto = ePodPhotoList.remove(position); //remove photo from list
                    updateNumPodLabel();
                    if (ePodPhotoList.size() > 0) {
                        noPhotoLabel.setVisibility(View.GONE);
                        gridView.setVisibility(View.VISIBLE);
                    } else {
                        noPhotoLabel.setVisibility(View.VISIBLE);
                        gridView.setVisibility(View.GONE);
                    }
                    adapter.notifyDataSetChanged();

                    // Only photos with a non-empty server file id need a server delete. When
                    // online it is sent now; when offline it is queued in the database and a toast
                    // tells the user.
                    if (removedPhoto.getFileId() != null && !removedPhoto.getFileId().equals("")) {
                        if (isOnline()) {
                            deleteData(removedPhoto.getFileId());
                        } else {
                            OPDatabaseHandler.getInstance(getApplicationContext()).createDeletePictureQueue(shipmentInfo.getId(), shipmentInfo.getShipmentNumber(), removedPhoto.getFileId(), shipmentInfo.getShipmentStatus());
                            Toast.makeText(OPAddPhotoActivity.this, OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("toast_no_network_add_to_queue"), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });
            return v;
        }
    }
}
