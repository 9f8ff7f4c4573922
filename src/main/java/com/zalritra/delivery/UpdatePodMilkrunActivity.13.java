package com.zalritra.delivery;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import com.zalritra.bean.OPSettingInfo;
import com.zalritra.bean.ShipmentInfo;
import com.zalritra.bean.ShipmentInfoMilkRun;
import com.zalritra.helper.OPAutoRefreshSettingReceiver;
import com.zalritra.helper.OPImageUploadingUtils;
import com.zalritra.helper.OPNetworkChangeReceiver;
import com.zalritra.httprequest.MainTask;
import com.zalritra.lang.OPLanguageHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdatePodMilkrunActivity extends Activity implements ReasonCodePopupWindow.FinishListener,
        OPNetworkChangeReceiver.OPNetworkStateCallBack, OPAutoRefreshSettingReceiver.OPAutoRefreshSettingInterface,
        MainTask.OPImageUploadListener, MyLocationManager.OPLocationUpdateListener {

    private String orderStatus = "";
    private int maxAllowedPodNum;

    private Context context;
    private Button updateBtn, undeliverableBtn;
    private ShipmentInfoMilkRun shipmentInfoMilkRun;
    private TextView reasonCodeTV;
    private LinearLayout imglayout;
    private String cameraMode;
    private List<String> filePathList = new ArrayList<String>();
    private ProgressBar uploadImageProgressbar;
    private AlertDialog dialog;
    private boolean isUploaded = false;
    private List<String> fileIds = new ArrayList<String>();
    private SwitchPhoneNumberReceiver receiverSwitchPhoneNum;

    private boolean isOnline = true;

    @Override
    public void onFinished(int reasonCode) {

        // Codes 1 to 6 map to localized problem labels. Any other code leaves the label unchanged.
        if (reasonCode == 1) {
            reasonCodeTV.setText(OPLanguageHandler.getInstance(this.getApplicationContext())
                    .getStringValue("label_order_problem1"));
        } else if (reasonCode == 2) {
            reasonCodeTV.setText(OPLanguageHandler.getInstance(this.getApplicationContext())
                    .getStringValue("label_order_problem2"));
        } else if (reasonCode == 3) {
            reasonCodeTV.setText(OPLanguageHandler.getInstance(this.getApplicationContext())
                    .getStringValue("label_order_problem3"));
        } else if (reasonCode == 4) {
            reasonCodeTV.setText(OPLanguageHandler.getInstance(this.getApplicationContext())
                    .getStringValue("label_order_problem4"));
        } else if (reasonCode == 5) {
            reasonCodeTV.setText(OPLanguageHandler.getInstance(this.getApplicationContext())
                    .getStringValue("label_order_problem5"));
        } else if (reasonCode == 6) {
            reasonCodeTV.setText(OPLanguageHandler.getInstance(this.getApplicationContext())
                    .getStringValue("label_order_problem6"));
        }

    }

    private void uploadFile(final String filepath) {
        MainTask mainTask = new MainTask(this);
        mainTask.setMainTaskListener(new MainTask.MainTaskListener() {
            @Override
            public void result(String response) {
                Log.d("UpdatePodMkActivity", "IKT-result-upload-file: " + response);

                //extract the filename
                String[] parts = filepath.split(Pattern.quote("/"));
                String fileName = "";
                if (parts.length > 0) {
                    fileName = parts[parts.length - 1];
                }
                Log.d("UpdatePodMkActivity", "IKT-filename: " + fileName);

                if (response != null) {
                    // The literal "timeout" reply puts the photo into the POD queue as a
                    // non-signature item instead of failing.
                    if (response.equals("timeout")) { // If Photo Upload timed out
                        createPodQueue(filepath, false);
                    } else {
                        JSONObject jsonObject = null;
                        try {
                            jsonObject = new JSONObject(response);

                            String announcement = jsonObject.optString("announcement");
                            // optString returns an empty string for a missing key, so the dialog
                            // only shows when a message is present. It can show together with any
                            // status result below.
                            if (announcement != null && !"".equals(announcement)) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(UpdatePodMilkrunActivity
                                        .this);
                                builder.setMessage(announcement);
                                builder.setCancelable(false);
                                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // This closes the activity's dialog field, which is
                                        // reassigned each time a new announcement is built.
                                        UpdatePodMilkrunActivity.this.dialog.dismiss();
                                    }
                                });
                                dialog = builder.create();
                                dialog.show();
                            }

                            // Only status "202" counts as a successful upload. The file id is
                            // recorded, and the selected shipments' picture lists are updated.
                            if ("202".equals(jsonObject.optString("status"))) {
                                String fileId = jsonObject.optString("fileId");
                                fileIds.add(fileId);

                                isUploaded = true;
                                Toast.makeText(context, OPLanguageHandler.getInstance(getApplicationContext())
                                        .getStringValue("toast_success"), Toast.LENGTH_SHORT).show();

                                //update shipment info Images
                                updateShipmentInfoPicture(jsonObject.optString("fileId"), fileName);

                                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd " +
                                        "HH:mm:ss", Locale.getDefault());
                                String currentTime = simpleDateFormat.format(new Date());

                                OPSettingInfo.setLastePodUploadded(getApplicationContext(), currentTime);
                            } else if ("403".equals(jsonObject.optString("status"))) {
                                Utils.showSessionExpiredDialog(UpdatePodMilkrunActivity.this);
                            } else {
                                Toast.makeText(context, OPLanguageHandler.getInstance(getApplicationContext())
                                        .getStringValue("toast_fail"), Toast.LENGTH_SHORT).show();
                                // Any other status disables both action buttons, so the POD cannot
                                // be submitted after a failed upload.
                                updateBtn.setBackgroundResource(R.drawable.ripple_effect_grey_button);
                                updateBtn.setEnabled(false);

                                undeliverableBtn.setBackgroundResource(R.drawable.ripple_effect_grey_button);
                                undeliverableBtn.setEnabled(false);
                            }
                        } catch (JSONException e) {
                            Toast.makeText(context, OPLanguageHandler.getInstance(getApplicationContext())
                                    .getStringValue("toast_fail"), Toast.LENGTH_SHORT).show();
                            updateBtn.setBackgroundResource(R.drawable.ripple_effect_grey_button);
                            updateBtn.setEnabled(false);

                            undeliverableBtn.setBackgroundResource(R.drawable.ripple_effect_grey_button);
                            undeliverableBtn.setEnabled(false);

                            e.printStackTrace();
                        }
                    }
                }
            }
        });
        mainTask.setImageUploadListener(this);
        // The order of arguments is fixed by MainTask's "picture_upload_milkrun_shipment" task.
        mainTask.execute("picture_upload_milkrun_shipment", shipmentInfoMilkRun, filepath, orderStatus);
    }

    public static Bitmap rotaingImageView(int angle, Bitmap bitmap) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        // The bitmap keeps its size and is only rotated. The filter flag smooths the rotated
        // pixels.
        Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap
                .getHeight(), matrix, true);
        return resizedBitmap;
    }

    public static int readPictureDegree(String path) {
        int degree = 0;
        try {
            ExifInterface exifInterface = new ExifInterface(path);

            String height = exifInterface.getAttribute("ImageLength");
            String width = exifInterface.getAttribute("ImageWidth");
            if (height != null && !height.equals("") && width != null && !width.equals("")) {
                // A landscape size gives 90 degrees as a first guess. Any explicit EXIF rotation
                // tag below overrides it, while a normal or missing tag keeps the guess.
                if (Integer.parseInt(height) < Integer.parseInt(width)) degree = 90;
            }

            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface
                    .ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;
                default:
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // If EXIF cannot be read the result stays 0, unless the size check already set 90.
        return degree;
    }

    @Override
    protected void onDestroy() {
        // The receiver is only unregistered when it was created, so unregisterReceiver is never
        // called for one that was never registered.
        if (receiverSwitchPhoneNum != null) {
            Log.d("UpdatePodMkActivity", "IKT-UpdatePodMilkrunActivity-Un-registering SwitchPhoneNumberReceiver");
            unregisterReceiver(receiverSwitchPhoneNum);
        }
        super.onDestroy();
    }

    private void updateShipmentInfoPicture(String fileId, String fileName) {
        // Only selected shipments get the picture. Status ETD adds it to the pickup list and ETA
        // to the delivery list.
        for (ShipmentInfo shipmentInfo : shipmentInfoMilkRun.getMilkRunShipmentList()) {
            if (shipmentInfo.isSelected()) {
                //add new picture json object
                String newPictureUrl = null;
                String newJsonPicture = null;
                if (shipmentInfo.getShipmentStatus().equals("ETD")) {
                    newPictureUrl = shipmentInfo.getPickupPics();
                    // The id and name are joined into the JSON text without escaping, so a quote
                    // in either one breaks the later parse.
                    newJsonPicture = "{\"fileId\":\"" + fileId + "\",\"fileName\":\"" + fileName + "\",\"picture_type\":\"pickup\"}";
                } else if (shipmentInfo.getShipmentStatus().equals("ETA")) {
                    newPictureUrl = shipmentInfo.getDeliveryPics();
                    newJsonPicture = "{\"fileId\":\"" + fileId + "\",\"fileName\":\"" + fileName + "\",\"picture_type\":\"delivery\"}";
                }

                String newPictures = "";
                // An empty value or the text "null" starts a new one-item array.
                if (newPictureUrl == null || newPictureUrl.equals("") || newPictureUrl.equalsIgnoreCase("null")) {
                    //add for first time
                    newPictures = "[" + newJsonPicture + "]";
                } else {
                    //add for second time or more
                    try {
                        JSONArray jsonArray = new JSONArray(newPictureUrl);
                        JSONObject jsonObject = new JSONObject(newJsonPicture);
                        jsonArray.put(jsonObject);

                        newPictures = jsonArray.toString();
                        Log.d("UpdatePodMkActivity", "IKT-new pics: " + newPictures);
                    } catch (JSONException e) {
                        // If the stored list cannot be parsed, newPictures stays empty, and that
                        // empty value overwrites the stored list below.
                        e.printStackTrace();
                    }
                }

                //update the correct pictures
                if (shipmentInfo.getShipmentStatus().equals("ETD")) {
                    shipmentInfo.setPickupPics(newPictures);
                } else if (shipmentInfo.getShipmentStatus().equals("ETA")) {
                    shipmentInfo.setDeliveryPics(newPictures);
                }
            }
        }
    }

    @Override
    public void imageUploadDidStarted() {
        Log.d("UpdatePodMkActivity", "IKT-Upload Image started");
        // Switches the bar from the indeterminate compression spinner to a determinate 0 to 100
        // progress bar.
        uploadImageProgressbar.setVisibility(View.VISIBLE);
        uploadImageProgressbar.setIndeterminate(false);
        uploadImageProgressbar.setProgress(0);
        uploadImageProgressbar.setMax(100);
    }

    @Override
    public void imageUploadIsProgressing(int i) {
        uploadImageProgressbar.setProgress(i);
    }

    @Override
    public void imageUploadDiFinished() {
        Log.d("UpdatePodMkActivity", "IKT-Upload Image finished");
        uploadImageProgressbar.setVisibility(View.GONE);
    }

    private class SwitchPhoneNumberReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("UpdatePodMkActivity", "IKT-UpdatePodMilkrunActivity-Got switch phone number receiver..");
            // A phone number switch closes this screen.
            finish();
        }
    }

    class ImageCompressionAsyncTask extends AsyncTask<String, Void, String> {

        private Context context;
        private OPImageUploadingUtils utils;
        private boolean isSignature;

        public ImageCompressionAsyncTask(Context context) {
            this.context = context;
            utils = new OPImageUploadingUtils(this.context);
        }

        public void setSignature(boolean signature) {
            isSignature = signature;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d("UpdatePodMkActivity", "IKT-Compressing image..");
            uploadImageProgressbar.setVisibility(View.VISIBLE);
            uploadImageProgressbar.setIndeterminate(true);
        }

        @Override
        protected String doInBackground(String... paths) {
            return compressImage(paths[0]);
        }

        public String compressImage(String filePath) {
            Bitmap scaledBitmap = null;
            filePath = getRealPathFromURI(filePath);

            int imageQuality = OPSettingInfo.getImageQuality(getApplicationContext());
            Log.d("UpdatePodMkActivity", "IKT-imageQuality: " + imageQuality);

            // A quality of 100 skips compression, so the returned path is the original file and it
            // is never deleted.
            if (imageQuality == 100) { // original quality
                return filePath;
            } else {
                // no quality setting: fall back to 75
                int compressQuality = imageQuality == 0 ? 75 : imageQuality;

                BitmapFactory.Options options = new BitmapFactory.Options();
                // The first decode only fills outWidth and outHeight, so the size can be known
                // without allocating pixel memory.
                options.inJustDecodeBounds = true;
                Bitmap bmp = BitmapFactory.decodeFile(filePath, options);

                int actualHeight = options.outHeight;
                int actualWidth = options.outWidth;

                // A zero width or height means the bounds decode could not read the file, so the
                // path is returned unchanged and nothing is written or deleted.
                if (actualHeight == 0 || actualWidth == 0) {
                    return filePath;
                } else {

                    float ratio = (float) actualWidth / actualHeight;
                    float maxHeight = 1024.0f;
                    float maxWidth = 1280.0f;

                    // Images already inside both limits keep their decoded size, and only
                    // recompression applies.
                    if (actualHeight > maxHeight || actualWidth > maxWidth) {

                        // Keeps the aspect ratio while fitting inside 1280x1024. Example:
                        // 4000x3000 has ratio 1.33, above 1.25, so the height becomes
                        // (1280/4000)*3000 = 960 and the width 1280.
                        if (ratio < (maxWidth / maxHeight)) {
                            // The ratio is below 1.25, so height is the tighter limit. Example:
                            // 3000x4000 becomes (1024/4000)*3000 = 768 wide and 1024 high.
                            actualWidth = (int) ((maxHeight / actualHeight) * actualWidth);
                            actualHeight = (int) maxHeight;
                        } else if (ratio > (maxWidth / maxHeight)) {
                            actualHeight = (int) ((maxWidth / actualWidth) * actualHeight);
                            actualWidth = (int) maxWidth;
                        } else {
                            actualHeight = (int) maxHeight;
                            actualWidth = (int) maxWidth;
                        }
                    }

                    //setting inSampleSize value allows to load a scaled down version of the original image
                    options.inSampleSize = utils.calculateInSampleSize(options, actualWidth, actualHeight);
                    //inJustDecodeBounds set to false to load the actual bitmap
                    options.inJustDecodeBounds = false;
                    //this options allow android to claim the bitmap memory if it runs low on memory
                    options.inDither = false;
                    options.inPurgeable = true;
                    options.inInputShareable = true;
                    options.inTempStorage = new byte[1024 * 16];
                    //load the bitmap from its path

                    try {
                        bmp = BitmapFactory.decodeFile(filePath, options);
                    } catch (OutOfMemoryError exception) {
                        exception.printStackTrace();
                    }
                    try {
                        scaledBitmap = Bitmap.createBitmap(actualWidth, actualHeight, Bitmap.Config.ARGB_8888);
                    } catch (OutOfMemoryError exception) {
                        exception.printStackTrace();
                    }

                    // options.outWidth and outHeight now hold the sampled bitmap's size, so these
                    // ratios scale that bitmap onto the target canvas, not the original file size.
                    float ratioX = actualWidth / (float) options.outWidth;
                    float ratioY = actualHeight / (float) options.outHeight;
                    float middleX = actualWidth / 2.0f;
                    float middleY = actualHeight / 2.0f;

                    Matrix scaleMatrix = new Matrix();
                    scaleMatrix.setScale(ratioX, ratioY, middleX, middleY);

                    Canvas canvas = new Canvas(scaledBitmap);
                    canvas.setMatrix(scaleMatrix);
                    // The bitmap is centred on the canvas midpoint, and the scale matrix around
                    // that midpoint stretches it to fill the target size exactly.
                    canvas.drawBitmap(bmp, middleX - bmp.getWidth() / 2, middleY - bmp.getHeight() / 2, new
                            Paint(Paint.FILTER_BITMAP_FLAG));

                    //check the rotation of the image and display it properly
                    ExifInterface exif;
                    try {
                        exif = new ExifInterface(filePath);

                        // Only values 6, 3 and 8 rotate, by 90, 180 and 270 degrees. The default
                        // of 0 and any other value leave the identity matrix, so the bitmap keeps
                        // its orientation.
                        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
                        Log.d("EXIF", "Exif: " + orientation);
                        Matrix matrix = new Matrix();
                        if (orientation == 6) {
                            matrix.postRotate(90);
                            Log.d("EXIF", "Exif: " + orientation);
                        } else if (orientation == 3) {
                            matrix.postRotate(180);
                            Log.d("EXIF", "Exif: " + orientation);
                        } else if (orientation == 8) {
                            matrix.postRotate(270);
                            Log.d("EXIF", "Exif: " + orientation);
                        }
                        // The rotated copy is made from the drawn bitmap, so width and height swap
                        // for 90 and 270 degrees.
                        scaledBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(),
                                scaledBitmap.getHeight(), matrix, true);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    FileOutputStream out = null;
                    // The output name comes from the current time in milliseconds, so each
                    // compression writes a new file under openport/photo.
                    String filename = getFilename();
                    try {
                        out = new FileOutputStream(filename);
                        //compress to jpeg
                        scaledBitmap.compress(Bitmap.CompressFormat.JPEG, compressQuality, out);
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // The original is deleted in every mode except camera_mode_none, and only
                    // after the compressed copy has been written.
                    if (!cameraMode.equals("camera_mode_none")) {
                        // If we decided to compress the original image, we can delete the original image to save space.
                        Log.d("UpdatePodMkActivity", "compressImage: IKT-Try to delete the original image: " + filePath);
                        File file = new File(filePath);
                        if (file.delete()) {
                            Log.d("UpdatePodMkActivity", "compressImage: IKT-The original image is deleted!");
                        } else {
                            Log.d("UpdatePodMkActivity", "compressImage: IKT-Failed to delete the original image");
                        }
                    }

                    return filename;
                }
            }
        }

        private String getRealPathFromURI(String contentURI) {
            Uri contentUri = Uri.parse(contentURI);
            Cursor cursor = getContentResolver().query(contentUri, null, null, null, null);
            if (cursor == null) {
                return contentUri.getPath();
            } else {
                // Only the first row is read, and the path comes from the MediaStore DATA column.
                // A null cursor means the string is used as a plain path.
                cursor.moveToFirst();
                int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                String path = cursor.getString(index);
                cursor.close();
                return path;
            }
        }

        public String getFilename() {
            File file = new File(Environment.getExternalStorageDirectory().getPath(), "openport/photo");
            if (!file.exists()) {
                file.mkdirs();
            }
            String uriSting = (file.getAbsolutePath() + "/" + System.currentTimeMillis() + ".jpg");
            return uriSting;
        }

        @Override
        protected void onPostExecute(String filePath) {
            super.onPostExecute(filePath);

            //check if the number of captured images has reached the allowed maximum
            if (UpdatePodMilkrunActivity.this.filePathList.size() >= maxAllowedPodNum && !isSignature) {
                String toastMsg = OPLanguageHandler.getInstance(getApplicationContext())
                        .getStringValue
                                ("max_picture_allowed_toast");
                // The localized message is expected to hold one format slot for the limit.
                toastMsg = String.format(toastMsg, maxAllowedPodNum);
                Toast.makeText(UpdatePodMilkrunActivity.this, toastMsg, Toast.LENGTH_SHORT).show();
            } else {
                // With connection
                if (isOnline) {
                    String connectionType = SystemUtils.getNetworkClass(context);
                    String networkType = SystemUtils.getNetworkType(getApplicationContext());
                    if (SystemUtils.isUAT(getApplicationContext())) {
                        Toast.makeText(UpdatePodMilkrunActivity.this, connectionType + ", " + "Network Type: " + SystemUtils.getNetworkTypeName(getApplicationContext()), Toast
                                .LENGTH_LONG)
                                .show();
                    }


                    // Signatures are queued but never added to the gallery strip.
                    if (!isSignature) {
                        // set compressed image on gallery view
                        setItemImageLayout(imglayout, filePath, "");
                    }

                    // Network type "2", a 2G connection class and every other case all take the
                    // same path. Each one queues or creates an undo upload depending on the undo
                    // setting.
                    if (networkType.equals("2")) {
                        if (OPSettingInfo.isUndoEnabled(getApplicationContext())) {
                            createUndoPodUpload(filePath, isSignature);
                        } else {
                            createPodQueue(filePath, isSignature);
                        }
                    } else if ("2G".equals(connectionType)) {
                        if (OPSettingInfo.isUndoEnabled(getApplicationContext())) {
                            createUndoPodUpload(filePath, isSignature);
                        } else {
                            createPodQueue(filePath, isSignature);
                        }
                    } else {
                        if (OPSettingInfo.isUndoEnabled(getApplicationContext())) {
                            createUndoPodUpload(filePath, isSignature);
                        } else {
                            createPodQueue(filePath, isSignature);
                        }
                    }
                }
                // Without connection
                else {

                    if (!isSignature) {
                        // set compressed image on gallery view
                        setItemImageLayout(imglayout, filePath, "");
                    }

                    // Offline follows the same undo or queue rule as online, so nothing is
                    // uploaded from here directly.
                    if (OPSettingInfo.isUndoEnabled(getApplicationContext())) {
                        createUndoPodUpload(filePath, isSignature);
                    } else {
                        createPodQueue(filePath, isSignature);
                    }
                }

                // Uploading a signature moves straight on to the POD update after it is queued.
                if (isSignature) {
                    processUpdatePod();
                }
            }
        }
    }

}
