/*
 * Collects a problem report for one shipment. The user ticks one or more exception reasons passed
 * in by the launching intent, may type a comment, and may attach a photo from the camera or the
 * gallery. The photo path runs from askForPictureDialog through the camera permission check,
 * openUpCamera or the gallery picker, and ends in onActivityResult, which stores the file path in
 * uploadedImagePath. submitComment reads that path and the checked reasons, chains an optional
 * photo upload before posting the exception text, and closes the screen on success. viewState and
 * the enabled state of both buttons guard against repeated taps while work is pending.
 */
package com.zalritra.delivery;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalritra.adapter.ExceptionsAdapter;
import com.zalritra.async.OPDeferred;
import com.zalritra.async.OPPromise;
import com.zalritra.bean.OPExceptionReason;
import com.zalritra.bean.ShipmentException;
import com.zalritra.bean.ShipmentInfo;
import com.zalritra.httprequest.MainTask;
import com.zalritra.lang.OPLanguageHandler;
import com.zalritra.service.ShipmentExceptionService;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import me.pushy.sdk.util.PushyStringUtils;

/**
 * Also receives upload progress callbacks through MainTask.OPImageUploadListener and drives
 * imageUploadProgressBar from them.
 */
public class ReportProblemActivity
        extends AppCompatActivity
        implements View.OnClickListener, MainTask.OPImageUploadListener {
    /**
     * viewState tracks whether the form is editable or a submit is pending; submitComment sets
     * SAVING_STATE and errorOnSubmit puts EDIT_STATE back.
     */
    private static final int EDIT_STATE = 0;
    private static final int SAVING_STATE = 1;
    private int viewState = EDIT_STATE;
    /**
     * Target file of the camera capture; it is set before the camera starts so onActivityResult
     * can read its path afterwards.
     */
    private File picture;
    /**
     * Request codes matched in onActivityResult; TAKE_PHOTO works out to 22, so the two codes
     * never collide.
     */
    private static final int SELECT_PICTURE = 11;
    private static final int TAKE_PHOTO = SELECT_PICTURE + 11;
    /**
     * Request codes matched in onRequestPermissionsResult.
     */
    private static final int MY_PERMISSIONS_REQUEST_STORAGE = 3;
    private static final int MY_PERMISSIONS_REQUEST_CAMERA = 4;

    ShipmentInfo shipmentInfo;

    EditText commentTxt;

    RelativeLayout dialogTakePhotoBtn;
    Button dialogSubmitBtn;
    TextView dialogTitle;
    TextView dialogTakePhotoTxt;
    ImageView dialogTakePhotoIcon;
    List<ShipmentException> exceptions;
    ExceptionsAdapter adapter;
    ListView listView;
    View progressBarContainer;
    ProgressBar imageUploadProgressBar;
    View editDialogContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, otherwise Android throws at
        // runtime.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_report_problem_dialog);
        setProgressBarIndeterminate(true);
        exceptions = new LinkedList<>();
        picture = null;
        // Only the camera target survives recreation; uploadedImagePath is cleared below and is
        // filled again by onActivityResult when a pending result is delivered after onCreate.
        if (savedInstanceState != null && savedInstanceState.getString("picture_path") != null) {
            picture = new File(savedInstanceState.getString("picture_path"));
        }
        uploadedImagePath = "";

        Typeface bold =
                Typeface.createFromAsset(
                        getAssets(),
                        "HurmeGeometricSans-Bold.ttf"
                );
        dialogTitle = (TextView) findViewById(R.id.report_problem_title);
        dialogTakePhotoBtn = (RelativeLayout) findViewById(R.id.take_photo_button);
        dialogTakePhotoTxt = (TextView) findViewById(R.id.take_photo_button_label);
        dialogTakePhotoIcon = (ImageView) findViewById(R.id.take_photo_button_check_icon);
        dialogSubmitBtn = (Button) findViewById(R.id.submit_button);
        listView = (ListView) findViewById(R.id.reason_list_view);
        imageUploadProgressBar=(ProgressBar)findViewById(R.id.image_upload_progressbar);
        imageUploadProgressBar.setVisibility(View.INVISIBLE);

        //comment
        commentTxt = (EditText) findViewById(R.id.edit_text);

        progressBarContainer = findViewById(R.id.progress_bar_container);
        progressBarContainer.setVisibility(View.INVISIBLE);
        editDialogContainer = findViewById(R.id.edit_dialog_container);

        dialogTitle.setTypeface(bold);
        dialogTakePhotoTxt.setTypeface(bold);
        dialogSubmitBtn.setTypeface(bold);

        dialogTitle.setText("Select any that apply");
        String addphotoTxt = "Add photo";
        dialogTakePhotoTxt.setText(addphotoTxt);
        dialogSubmitBtn.setText("Submit");


        // The launching intent must carry both extras; a missing "exception_reasons" array makes
        // the loop below throw, and any element that is not an OPExceptionReason fails the cast.
        shipmentInfo = getIntent().getParcelableExtra("shipment_info");

        Parcelable[] pReasons = getIntent().getExtras().getParcelableArray("exception_reasons");

        exceptions.clear();
        for (Parcelable reason : pReasons) {
            OPExceptionReason opExceptionReason = (OPExceptionReason) reason;
            // Each reason is wrapped in a ShipmentException, which holds the checked flag that the
            // list clicks toggle and submitComment reads.
            exceptions.add(new ShipmentException(opExceptionReason));
        }
        adapter = new ExceptionsAdapter(this, exceptions);
        listView.setAdapter(adapter);

        dialogSubmitBtn.setOnClickListener(view -> {
            Boolean hasChecked=false;
            final ReportProblemActivity activity = ReportProblemActivity.this;
            // The button is disabled first so a second tap cannot start a second submit; it is
            // re-enabled here when nothing is checked and in errorOnSubmit on failure, and stays
            // disabled on success because the activity finishes.
            activity.dialogSubmitBtn.setEnabled(false);
            for (ShipmentException shipmentException : adapter.getItems()) {
                if (shipmentException.isChecked()) {
                    hasChecked = true;
                    break;
                }
            }

            if (!hasChecked) {
                Toast.makeText(activity, "Please select any reason code that apply", Toast.LENGTH_SHORT).show();
                activity.dialogSubmitBtn.setEnabled(true);
                return;
            }
            activity.submitComment(view);
        });
        dialogTakePhotoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogTakePhotoBtn.setEnabled(false);
                // With 100 MB or less free, only the storage alert is shown and the button is
                // re-enabled; at 101 MB the choice dialog opens and the button stays disabled
                // until that flow re-enables it.
                if(SystemUtils.getAvailableSpaceInMB()<=100){
                    Utils.createStorageAlert(ReportProblemActivity.this);
                    dialogTakePhotoBtn.setEnabled(true);
                }else{
                    askForPictureDialog();
                }
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ExceptionsAdapter.ViewHolder viewHolder = (ExceptionsAdapter.ViewHolder) view.getTag();
                // Rows are recycled, so the toggle happens only when the holder reports it is
                // bound to the clicked position; the model flag and the CheckBox are flipped
                // together to keep them in step.
                if (viewHolder.isPosition(position)) {
                    ShipmentException shipmentException = viewHolder.getShipmentException();
                    CheckBox checkBox = viewHolder.getCheckBox();
                    Boolean isChecked = shipmentException.isChecked();
                    shipmentException.setChecked(!isChecked);
                    checkBox.setChecked(!isChecked);
                }
            }
        });

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is written when there is no camera target, so onCreate then leaves picture null.
        if (picture != null) {
            outState.putString("picture_path", picture.getAbsolutePath());
        }
    }

    public void submitComment(View v) {
        // Joins the descriptions of the checked reasons with ", " and adds the typed comment after
        // a period. With "Damaged" and "Late" checked and "box wet" typed, the text is "Damaged,
        // Late. box wet"; with an empty comment the trailing space is trimmed, giving "Damaged,
        // Late.".
        StringBuilder s = new StringBuilder();
        for (ShipmentException exception : exceptions) {
            if (exception.isChecked()) {
                if (s.length() != 0) {
                    s.append(", ");
                }
                s.append(exception.getDescription());
            }
        }
        final Integer shipmentId = Integer.valueOf(shipmentInfo.getId());
        final String desc = s.toString();
        final String comment = String.format("%s. %s", desc, commentTxt.getText().toString()).trim();

        // The form is swapped for the progress view and SAVING_STATE is set, so doFinishActivity
        // will not close the screen until errorOnSubmit restores EDIT_STATE.
        progressBarContainer.setVisibility(View.VISIBLE);
        editDialogContainer.setVisibility(View.GONE);
        viewState = SAVING_STATE;

        // The chain starts from the shipment id; the photo upload step is added only when a path
        // was chosen, and it is chained before the exception post.
        OPPromise promise = OPDeferred.when(shipmentId);
        final ReportProblemActivity caller = this;
        if (!PushyStringUtils.stringIsNullOrEmpty(uploadedImagePath)) {
            promise = promise.thenReturn((k -> ShipmentExceptionService.uploadPhotoException(caller.shipmentInfo, caller.uploadedImagePath, "ExceptionPhoto")));
        }

        promise
                .thenReturn((l -> ShipmentExceptionService.postShipmentException(shipmentId, comment)))
                .thenReturn((i -> {
                    Log.d("ReportProblemActivity", "Success submit");

                    Toast.makeText(caller, "Report Sent", Toast.LENGTH_SHORT).show();
                    caller.finish();
                    return i;
                }))
                .error((e) -> {
                    caller.errorOnSubmit(e);
                });
    }

    /**
     * Reverses what submitComment set up: re-enables submit, hides the progress view, shows the
     * form again and returns to EDIT_STATE so the user can retry or close.
     */
    private void errorOnSubmit(Exception e) {
        Log.d("ReportProblemActivity", e.getMessage(), e);
        Toast.makeText(ReportProblemActivity.this, "Something Went Wrong", Toast.LENGTH_SHORT).show();
        dialogSubmitBtn.setEnabled(true);
        progressBarContainer.setVisibility(View.INVISIBLE);
        editDialogContainer.setVisibility(View.VISIBLE);
        viewState = EDIT_STATE;
    }

    /**
     * Path of the photo to attach; null or empty means no photo, and submitComment then skips the
     * upload step.
     */
    String uploadedImagePath = "";

    private void hideEditDialog() {

    }

    @Override
    public void onClick(View view) {

    }

    @Override
    public void imageUploadStarted() {
        // The bar is made determinate over 0 to 100 so the percentages passed to
        // imageUploadIsProgressing map straight onto it.
        imageUploadProgressBar.setVisibility(View.VISIBLE);
        imageUploadProgressBar.setIndeterminate(false);
        imageUploadProgressBar.setProgress(0);
        imageUploadProgressBar.setMax(100);
    }

    @Override
    public void imageUploadIsProgressing(int percentage) {
        imageUploadProgressBar.setProgress(percentage);
    }

    @Override
    public void imageUploadFinished() {
        imageUploadProgressBar.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            @NonNull String permissions[],
            @NonNull int[] grantResults
    ) {
        // Only grantResults[0] is read; an empty array, which Android delivers when a request is
        // interrupted, is treated as a denial.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_STORAGE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    System.out.println("IKT-access storage: granted by user");

                } else {
                    System.out.println("IKT-access storage: not granted by user");
                    Toast.makeText(
                            this,
                            OPLanguageHandler.getInstance(this).getStringValue("storage_access_not_granted_toast"),
                            Toast.LENGTH_LONG
                    ).show();
                }
                break;
            }
            case MY_PERMISSIONS_REQUEST_CAMERA: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    System.out.println("IKT-access camera: granted by user");
                    // A granted camera permission goes straight on to the capture, so the user
                    // does not have to press the photo button again.
                    openUpCamera();
                } else {
                    System.out.println("IKT-access camera: not granted by user");
                    Toast.makeText(
                            this,
                            OPLanguageHandler.getInstance(this).getStringValue("camera_access_not_granted_toast"),
                            Toast.LENGTH_LONG
                    ).show();
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Any non-OK result, such as backing out of the camera or picker, keeps the earlier
        // uploadedImagePath and only re-enables the photo button.
        if (resultCode != RESULT_OK) {
            dialogTakePhotoBtn.setEnabled(true);
            return;
        }
        if (requestCode == TAKE_PHOTO) {
            try {
                // The catch also covers a null picture, in which case the stored path stays
                // unchanged.
                System.out.println("IKT-pic-absolute-path: " + picture.getAbsolutePath());
                // picture is set in openUpCamera before the capture starts and is kept in the
                // saved instance state if the activity is recreated meanwhile.
                uploadedImagePath = picture.getAbsolutePath();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (requestCode == SELECT_PICTURE) {
            Uri uri = intent.getData();
            if (uri != null) {
                // The content Uri is resolved to a file path; an empty result replaces any earlier
                // photo path, so the report goes without a photo and a localized toast is shown.
                uploadedImagePath = ImageOptionUtils.getRealPathFromURI(uri, this);
                if (PushyStringUtils.stringIsNullOrEmpty(uploadedImagePath)) {
                    Toast.makeText(getApplicationContext(),
                            OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("upload_image_from_local_toast"),
                            Toast.LENGTH_SHORT).show();
                }
            } else {
                Log.d("RepProblemDialogAct", "onActivityResult: IKT-uri is null");
            }
        }

        if (!PushyStringUtils.stringIsNullOrEmpty(uploadedImagePath)) {
            // The check icon marks that a photo is attached and is set only when a path exists.
            dialogTakePhotoIcon.setImageResource(R.drawable.ic_check_circle);
        }
        dialogTakePhotoBtn.setEnabled(true);
    }

    private void askForPictureDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        alertDialog.setTitle(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("add_photo"));

        alertDialog.setMessage(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("select_gallery_or_camera"));

        // Cancelling, by back press or tapping outside, re-enables the photo button here; the two
        // choices leave it disabled until onActivityResult or a permission branch re-enables it.
        alertDialog.setCancelable(true);

        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialogTakePhotoBtn.setEnabled(true);
            }
        });

        alertDialog.setNeutralButton(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("label_gallery"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                // EXTRA_ALLOW_MULTIPLE exists from API 18; false keeps the picker to one image,
                // matching the single getData read in onActivityResult.
                if (Build.VERSION.SDK_INT >= 18) {
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
                }
                startActivityForResult(intent, SELECT_PICTURE);
            }
        });

        alertDialog.setPositiveButton(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("label_new_photo"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                checkAndOpenCamera();
            }
        });

        alertDialog.show();
    }

    private void checkAndOpenCamera() {
        int cameraPermission = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA);
        System.out.println("IKT-cameraPermission: " + cameraPermission);

        // Granted opens the camera at once; a denial for which Android wants a rationale only
        // shows a toast; otherwise the system request is made and its answer arrives in
        // onRequestPermissionsResult. The last two re-enable the button because no activity result
        // will follow.
        if (cameraPermission == PackageManager.PERMISSION_GRANTED) {
            System.out.println("IKT-camera permission granted");
            openUpCamera();
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
            System.out.println("IKT-camera permission NOT granted");
            System.out.println("IKT-camera: " + OPLanguageHandler.getInstance(this).getStringValue("camera_access_needed_toast"));
            Toast.makeText(
                    this,
                    OPLanguageHandler.getInstance(this).getStringValue("camera_access_needed_toast"),
                    Toast.LENGTH_SHORT
            ).show();
            dialogTakePhotoBtn.setEnabled(true);
        } else {
            System.out.println("IKT-camera permission NOT granted - request permission");
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    MY_PERMISSIONS_REQUEST_CAMERA);
            dialogTakePhotoBtn.setEnabled(true);
        }
    }

    private void openUpCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The name is the current time in whole seconds, e.g. 1234567 ms gives "1234.jpg", so two
        // captures within the same second share one file name.
        String timeStamp = Long.valueOf(System.currentTimeMillis() / 1000).toString();
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/openport/photo/";
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
        final String name = timeStamp + ".jpg";
        picture = new File(file, name);

        intent.putExtra(MediaStore.EXTRA_OUTPUT, (Build.VERSION.SDK_INT < 24) ? Uri.fromFile(picture) :
                FileProvider.getUriForFile(
                        getApplicationContext(),
                        "com.zalritra.delivery.provider",
                        picture));

        startActivityForResult(intent, TAKE_PHOTO);
    }

    public void doFinishActivity(View view) {
        // A close request made while a submit is in flight is ignored, so the pending chain can
        // still finish or report its error on this screen.
        if (viewState == EDIT_STATE) {
            this.finish();
        }
    }
}
