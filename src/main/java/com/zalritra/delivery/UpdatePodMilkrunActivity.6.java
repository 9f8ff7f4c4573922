package com.zalritra.delivery;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.zalritra.bean.ShipmentInfo;
import com.zalritra.bean.ShipmentInfoMilkRun;
import com.zalritra.helper.OPAutoRefreshSettingReceiver;
import com.zalritra.helper.OPNetworkChangeReceiver;
import com.zalritra.httprequest.MainTask;
import com.zalritra.lang.OPLanguageHandler;
import com.zalritra.tools.OPDatabaseHandler;
import com.zalritra.undo.OPUndoManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class UpdatePodMilkrunActivity extends Activity
    implements ReasonCodePopupWindow.FinishListener, OPNetworkChangeReceiver.OPNetworkStateCallBack,
        OPAutoRefreshSettingReceiver.OPAutoRefreshSettingInterface, MainTask.OPImageUploadListener,
        MyLocationManager.OPLocationUpdateListener {

    private TextView cartonCount;
    private Button choosePicBtn;
    private Context context;
    private boolean isPictureRequested;
    private int maxAllowedPodNum;
    private Button newPhotoBtn;
    private TextView numPodLabel;
    private LinearLayout reasonCodeLayout;
    private Button undeliverableBtn;
    private Button updateBtn;
    private EditText updateCountET;
    private EditText updateRecipientET;
    private String orderStatus = "";
    private List<String> filePathList = new ArrayList<String>();
    private String reasonCode = "";
    private boolean isUploaded = false;
    private boolean isUploading = false;

    private String PicDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/openport/photo/";

    private String token = "";

    // keep track of id
    private List<String> fileIds = new ArrayList<String>();

    private ShipmentInfoMilkRun shipmentInfoMilkRun;

    private boolean isOnline = true;

    private boolean isQtyValidated = true;
    private boolean isLdrOpt = false;
    private boolean isRcvrOpt = false;

    private void setItemImageLayout(LinearLayout LL, final String filepath, final String fileId) {
        LayoutInflater inflater = getLayoutInflater();


        View ale = inflater.inflate(R.layout.img_layout, null);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(10, 10, 0, 0);

        ale.setLayoutParams(layoutParams);

        final Button delete_img_btn = (Button) ale.findViewById(R.id.delete_img_btn);


        ImageView img = (ImageView) ale.findViewById(R.id.display_img);

        // filepath in filepathlist for phone
        filePathList.add(filepath);

        // update text
        numPodLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("num_of_pod_label")
                + " " + String.valueOf(filePathList.size()) + "/" + String.valueOf(maxAllowedPodNum));

        // Enabling needs at least one photo, a non-empty count, and either a recipient or an
        // optional-signer case: "ETD" with isLdrOpt, or "ETA" with isRcvrOpt. The recipient test
        // appears twice, so an empty recipient passes only through one of those two status cases.
        if (filePathList.size() > 0 && !"".equals(updateCountET.getText().toString())
                && (!"".equals(updateRecipientET.getText().toString())
                || "ETD".equals(orderStatus) && isLdrOpt
                || !"".equals(updateRecipientET.getText().toString())
                || "ETA".equals(orderStatus) && isRcvrOpt)) {

            // A count that differs from cartonCount still enables both buttons on every branch
            // below. With isQtyValidated set and no reason code chosen, the only extra effect is
            // the wrong-quantity toast.
            if (!updateCountET.getText().toString().equals(cartonCount.getText().toString())) {

                if (!isQtyValidated) {

                    updateBtn.setBackgroundResource(R.drawable.ripple_effect_green_button);
                    updateBtn.setEnabled(true);
                    undeliverableBtn.setBackgroundResource(R.drawable.ripple_effect_green_button);
                    undeliverableBtn.setEnabled(true);

                } else {

                    if ("".equals(reasonCode)) {
                        Toast.makeText(UpdatePodMilkrunActivity.this,
                                OPLanguageHandler.getInstance(getApplicationContext())
                                        .getStringValue("dialog_milkrun_shipment_wrong_qty"), Toast.LENGTH_SHORT)
                                .show();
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

                }

            } else {

                updateBtn.setBackgroundResource(R.drawable.ripple_effect_green_button);
                updateBtn.setEnabled(true);
                undeliverableBtn.setBackgroundResource(R.drawable.ripple_effect_green_button);
                undeliverableBtn.setEnabled(true);
            }

        } else {
            // Without enough input the update button is greyed out and disabled, but undeliverable
            // stays enabled. Marking a stop undeliverable does not depend on having a photo or a
            // recipient.
            updateBtn.setBackgroundResource(R.drawable.ripple_effect_grey_button);
            updateBtn.setEnabled(false);
            undeliverableBtn.setBackgroundResource(R.drawable.ripple_effect_green_button);
            undeliverableBtn.setEnabled(true);
        }

        // The preview is looked up in order: first the path as given, then a cached copy named
        // fileId + ".jpg" under PicDir, and only then from the server. The server request uses the
        // first shipment in the milk run, so that list must not be empty when neither local file
        // exists.
        File file = new File(filepath);
        File file2 = new File(PicDir, fileId + ".jpg");
        Bitmap bitmap = null;
        if (file.exists()) {
            int degree = readPictureDegree(file.getAbsolutePath());
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                // A sample size of 6 decodes about one sixth of the width and height, so a
                // 3000x4000 photo becomes roughly 500x667 pixels for the thumbnail.
                options.inSampleSize = 6;
                options.inPurgeable = true;
                options.inInputShareable = true;

                // readPictureDegree and rotaingImageView correct the stored orientation so the
                // preview shows upright. If decoding fails or runs out of memory, bitmap stays
                // null and the preview is left empty.
                bitmap = rotaingImageView(degree, BitmapFactory.decodeFile(file.getAbsolutePath(), options));

            } catch (Exception e1) {
                e1.printStackTrace();
            } catch (OutOfMemoryError e2) {
                // image too large; leave the preview empty
            }
        } else if (file2.exists()) {

            int degree = readPictureDegree(file2.getAbsolutePath());
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                options.inSampleSize = 6;
                options.inPurgeable = true;
                options.inInputShareable = true;

                bitmap = rotaingImageView(degree, BitmapFactory.decodeFile(file2.getAbsolutePath(), options));

            } catch (Exception e1) {
                e1.printStackTrace();
            } catch (OutOfMemoryError e2) {
                // image too large; leave the preview empty
            }
        } else {

            TaskParam param = new TaskParam();
            param.setFileId(fileId);
            param.setToken(token);
            param.setShipmentId(shipmentInfoMilkRun.getMilkRunShipmentList().get(0).getId());

            // ImageLoaderTask fills img asynchronously, so bitmap stays null on this path and the
            // setImageBitmap call below is skipped.
            new ImageLoaderTask(context, img).execute(param);

        }
        if (bitmap != null) {
            img.setImageBitmap(bitmap);
        }

        img.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Opening or deleting a photo is ignored while an upload runs, so the lists are
                // not changed under it.
                if (isUploading) {
                    return;
                }

                // The file at filepath is opened only if filepath is still in filePathList.
                // Otherwise the click falls back to the cached fileId copy, and does nothing if
                // that copy is missing too.
                int len = filePathList.size();
                for (int j = 0; j < len; j++) {
                    if (filepath.equals(filePathList.get(j))) {
                        File file = new File(filepath);
                        if (file.exists()) {
                            Intent intent = new Intent(UpdatePodMilkrunActivity.this, DisplayImageActivity.class);
                            intent.putExtra("filePath", file.getAbsolutePath());
                            startActivity(intent);
                            overridePendingTransition(R.anim.bottomin, R.anim.normal);
                            return;
                        }
                    }
                }

                File file2 = new File(PicDir, fileId + ".jpg");
                if (file2.exists()) {
                    Intent intent = new Intent(UpdatePodMilkrunActivity.this, DisplayImageActivity.class);
                    intent.putExtra("filePath", file2.getAbsolutePath());
                    startActivity(intent);
                    overridePendingTransition(R.anim.bottomin, R.anim.normal);
                }


            }

        });
        delete_img_btn.setOnClickListener(new View.OnClickListener() {

            @SuppressWarnings("SuspiciousMethodCalls")
            @Override
            public void onClick(View v) {
                if (isUploading) {
                    return;
                }


                // A photo still waiting in the upload queue is taken out of the queue only. In
                // that case filePathList and fileIds are not touched here.
                if (removePodFromQueue(filepath)) {

                    Log.d("UpdatePodMkActivity", "onClick: IKT-wohoo...POD queue removed...");

                } else {

                    // Equal list sizes mean every shown photo has a server id at the same index.
                    // That pairing is what lets fileIds.get(i) be used for filePathList.get(i).
                    if (filePathList.size() == fileIds.size()) {

                        for (int i = 0; i < filePathList.size(); i++) {
                            if (filepath.equals(filePathList.get(i))) {
                                // filePathList.remove(i) runs before fileIds.get(i) is read. That
                                // works because fileIds keeps its own index until
                                // fileIds.remove(i) runs after the delete or the queueing.
                                if (fileIds.get(i) != null) {

                                    // remove file
                                    filePathList.remove(i);

                                    // update text
                                    numPodLabel.setText(
                                            OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("num_of_pod_label")
                                                    + " " + String.valueOf(filePathList.size()) + "/"
                                                    + String.valueOf(maxAllowedPodNum));
                                    // When offline, the delete is stored for later: it records the
                                    // id and orderStatus with a query string of every shipment id,
                                    // such as "id=7&id=9" for two shipments. With a single
                                    // shipment the string is "id=7" with no '&'.
                                    if (isOnline) {
                                        deleteData(fileIds.get(i));
                                    } else {
                                        String tokenString = "";

                                        for (int id = 0; id < shipmentInfoMilkRun.getMilkRunShipmentList().size(); id++) {
                                            ShipmentInfo shipmentInfo = shipmentInfoMilkRun.getMilkRunShipmentList().get(id);

                                            tokenString = tokenString + "id=" + shipmentInfo.getId();

                                            if (id != shipmentInfoMilkRun.getMilkRunShipmentList().size() - 1)
                                                tokenString = tokenString + "&";
                                        }
                                        OPDatabaseHandler.getInstance(getApplicationContext())
                                                .createMilkrunDeletePictureQueue(tokenString, fileIds.get(i), orderStatus);

                                        Toast.makeText(UpdatePodMilkrunActivity.this,
                                                OPLanguageHandler.getInstance(getApplicationContext())
                                                        .getStringValue("toast_no_network_add_to_queue"),
                                                Toast.LENGTH_LONG)
                                                .show();
                                    }
                                    // The loop keeps going after a removal, so the element that
                                    // shifts into index i is skipped. Paths are expected to be
                                    // unique, so that element should not match anyway.
                                    fileIds.remove(i);
                                }
                            }
                        }
                    }


                    // Different list sizes mean some shown photos have no server id yet. From
                    // here, deleting mostly means dropping the path from the undo store, not from
                    // the server.
                    if (filePathList.size() != fileIds.size()) {
                        for (int i = 0; i < filePathList.size(); i++) {
                            // With no ids at all, nothing has been uploaded. On a match, the path
                            // is removed from undo only; filePathList keeps it and the label shows
                            // the same count.
                            if (fileIds.size() == 0) {
                                Log.d("UpdatePodMkActivity", "onClick: deleting image: fileIds == 0");

                                Log.d("UpdatePodMkActivity", "onClick: deleting image: filepath: " + filepath);
                                Log.d("UpdatePodMkActivity", "onClick: deleting image: filePathList.get(i): " + filePathList.get(i));

                                if (filepath.equals(filePathList.get(i))) {
                                    // not uploaded yet, so only drop it from the undo list

                                    if (OPUndoManager.getInstance().isUdoPicWithPathAvailable(getApplicationContext(), filePathList.get(i))) {

                                        Log.d("UpdatePodMkActivity", "onClick: deleting image:: filepath is in UNDO");

                                        OPUndoManager.getInstance().removeUndoPicForPath(getApplicationContext(), filePathList.get(i));

                                        numPodLabel.setText(
                                                OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("num_of_pod_label")
                                                        + " " + String.valueOf(filePathList.size()) + "/"
                                                        + String.valueOf(maxAllowedPodNum));

                                        break;
                                    } else {

                                        Log.d("UpdatePodMkActivity", "onClick: deleting image:: filepath is NOT in UNDO");

                                    }

                                } else {
                                    Log.d("UpdatePodMkActivity", "onClick: deleting image: filepath NOT equals to filepathlist ith...");

                                    Log.d("UpdatePodMkActivity", "onClick: deleting image: filepath: " + filepath);
                                    Log.d("UpdatePodMkActivity", "onClick: deleting image: filePathList: " + filePathList.toString());

                                    // A path that is no longer in filePathList is treated as an
                                    // upload in progress. The user is told so, and the view is not
                                    // removed.
                                    if (filePathList.contains(filepath)) {

                                        if (OPUndoManager.getInstance().isUdoPicWithPathAvailable(getApplicationContext(), filePathList.get(i))) {
                                            OPUndoManager.getInstance().removeUndoPicForPath(getApplicationContext(), filePathList.get(i));
                                            filePathList.remove(i);
                                            numPodLabel.setText(
                                                    OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("num_of_pod_label")
                                                            + " " + String.valueOf(filePathList.size()) + "/"
                                                            + String.valueOf(maxAllowedPodNum));
                                            break;
                                        }

                                    } else {
                                        Toast.makeText(UpdatePodMilkrunActivity.this,
                                                OPLanguageHandler.getInstance(getApplicationContext())
                                                        .getStringValue("toast_image_uploading"), Toast.LENGTH_SHORT)
                                                .show();
                                        return;
                                    }


                                    // Whether or not the undo entry was removed, this branch
                                    // returns early. Any path that differs from index 0 therefore
                                    // never reaches the view removal below.
                                    return;
                                }
                            }


                            if (filePathList.size() != 0) {
                                Log.d("UpdatePodMkActivity", "onClick: IKT-deleting image: filePathList size: " + filePathList.size());

                                if (filepath.equals(filePathList.get(i))) {

                                    // If sizes differ, the matching path is dropped from undo and
                                    // from the list. If they match, it has a server id and is
                                    // deleted or queued like in the equal-size branch above.
                                    if (filePathList.size() != fileIds.size()) {
                                        if (filepath.equals(filePathList.get(i))) {
                                            // not uploaded yet, so only drop it from the undo list
                                            if (OPUndoManager.getInstance().isUdoPicWithPathAvailable(getApplicationContext(), filePathList.get(i))) {
                                                Log.d("UpdatePodMkActivity", "onClick: deleting image:: filepath is in UNDO");

                                                OPUndoManager.getInstance().removeUndoPicForPath(getApplicationContext(), filePathList.get(i));

                                                filePathList.remove(i);
                                                numPodLabel.setText(
                                                        OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("num_of_pod_label")
                                                                + " " + String.valueOf(filePathList.size()) + "/"
                                                                + String.valueOf(maxAllowedPodNum));
                                            }
                                        } else {
                                            Toast.makeText(UpdatePodMilkrunActivity.this,
                                                    OPLanguageHandler.getInstance(getApplicationContext())
                                                            .getStringValue("toast_image_uploading"),
                                                    Toast.LENGTH_SHORT)
                                                    .show();
                                            return;
                                        }
                                    } else {
                                        try {
                                            // A null id means the upload has not answered yet. The
                                            // photo is kept, and the user is told it is still
                                            // uploading.
                                            if (fileIds.get(i) != null) {
                                                // remove file
                                                filePathList.remove(i);

                                                // update text
                                                numPodLabel.setText(
                                                        OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("num_of_pod_label")
                                                                + " " + String.valueOf(filePathList.size()) + "/"
                                                                + String.valueOf(maxAllowedPodNum));
                                                if (isOnline) {
                                                    deleteData(fileIds.get(i));
                                                } else {
                                                    String tokenString = "";

                                                    for (int id = 0; id < shipmentInfoMilkRun.getMilkRunShipmentList().size(); id++) {
                                                        ShipmentInfo shipmentInfo = shipmentInfoMilkRun.getMilkRunShipmentList().get(id);

                                                        tokenString = tokenString + "id=" + shipmentInfo.getId();

                                                        if (id != shipmentInfoMilkRun.getMilkRunShipmentList().size() - 1)
                                                            tokenString += "&";
                                                    }
                                                    OPDatabaseHandler.getInstance(getApplicationContext())
                                                            .createMilkrunDeletePictureQueue(tokenString, fileIds.get(i),
                                                                    orderStatus);

                                                    Toast.makeText(UpdatePodMilkrunActivity.this,
                                                            OPLanguageHandler.getInstance(getApplicationContext())
                                                                    .getStringValue("toast_no_network_add_to_queue"),
                                                            Toast.LENGTH_LONG)
                                                            .show();
                                                }
                                                fileIds.remove(i);
                                            } else {
                                                Log.d("UpdatePodMkActivity", "onClick: deleting image: fileIds @ " + i + " is null");
                                                Toast.makeText(UpdatePodMilkrunActivity.this,
                                                        OPLanguageHandler.getInstance(getApplicationContext())
                                                                .getStringValue("toast_image_uploading"),
                                                        Toast.LENGTH_SHORT)
                                                        .show();
                                            }
                                        } catch (Exception e) {
                                            Log.d("UpdatePodMkActivity", "onClick: deleting image: exception");
                                            e.printStackTrace();
                                            Toast.makeText(UpdatePodMilkrunActivity.this,
                                                    OPLanguageHandler.getInstance(getApplicationContext())
                                                            .getStringValue("toast_image_uploading"),
                                                    Toast.LENGTH_SHORT)
                                                    .show();
                                            return;
                                        }
                                    }
                                    break;
                                }
                            }

                        }
                    }
                }
                // Dropping below maxAllowedPodNum turns the photo buttons back on, since they may
                // have been disabled when the limit was reached.
                if (filePathList.size() < maxAllowedPodNum) {
                    choosePicBtn.setEnabled(true);
                    newPhotoBtn.setEnabled(true);
                }

                // The thumbnail is removed only after the list checks above. Every early return
                // leaves it on screen.
                LL.removeView(ale);
                // If the count matches cartonCount again or is empty, no reason code is needed, so
                // both the code and its layout are cleared.
                if (updateCountET.getText().toString().trim().equals(cartonCount.getText()
                        .toString()
                        .trim())) {
                    reasonCodeLayout.setVisibility(View.GONE);
                    reasonCode = "";
                }

                if ("".equals(updateCountET.getText().toString().trim())) {
                    reasonCodeLayout.setVisibility(View.GONE);
                    reasonCode = "";
                }

                // This rechecks the same enable rule as when a photo is added, now with the photo
                // removed. Deleting the last photo disables update.
                if (filePathList.size() > 0
                        && !"".equals(updateCountET.getText().toString())
                        && ((!"".equals(updateRecipientET.getText().toString())
                        || "ETD".equals(orderStatus) && isLdrOpt)
                        || ((!"".equals(updateRecipientET.getText().toString())
                        || "ETA".equals(orderStatus) && isRcvrOpt)))) {

                    if (!"".equals(updateRecipientET.getText().toString().trim())) {
                        updateRecipientET.setBackgroundResource(R.drawable.edittext_round);
                    }

                    if (!updateCountET.getText().toString().equals(cartonCount.getText().toString())) {

                        if (!isQtyValidated) {
                            updateBtn.setBackgroundResource(R.drawable.ripple_effect_green_button);
                            updateBtn.setEnabled(true);
                            undeliverableBtn.setBackgroundResource(R.drawable.ripple_effect_green_button);
                            undeliverableBtn.setEnabled(true);
                        } else {
                            if ("".equals(reasonCode)) {
                                Toast.makeText(UpdatePodMilkrunActivity.this,
                                        OPLanguageHandler.getInstance(getApplicationContext())
                                                .getStringValue("dialog_milkrun_shipment_wrong_qty"),
                                        Toast.LENGTH_SHORT).show();
                                updateBtn.setBackgroundResource(R.drawable.ripple_effect_green_button);
                                updateBtn.setEnabled(true);
                                undeliverableBtn.setBackgroundResource(R.drawable.ripple_effect_green_button);
                                undeliverableBtn.setEnabled(true);
                            } else {
                                updateBtn.setBackgroundResource(R.drawable.ripple_effect_green_button);
                                updateBtn.setEnabled(true);
                                undeliverableBtn.setBackgroundResource(R.drawable.ripple_effect_green_button);                                undeliverableBtn.setEnabled(true);

                            }
                        }
                    } else {
                        updateBtn.setBackgroundResource(R.drawable.ripple_effect_green_button);
                        updateBtn.setEnabled(true);
                        undeliverableBtn.setBackgroundResource(R.drawable.ripple_effect_green_button);                                undeliverableBtn.setEnabled(true);
                    }

                } else {
                    // so if user there were at least one picture and user delete all image but user not finish yet that time my isUploaded will be false
                    if (isPictureRequested) {
                        isUploaded = false;
                    }
                    updateBtn.setBackgroundResource(R.drawable.ripple_effect_grey_button);
                    updateBtn.setEnabled(false);
                    undeliverableBtn.setBackgroundResource(R.drawable.ripple_effect_green_button);
                    undeliverableBtn.setEnabled(true);
                }
            }
        });
        // The view is added last, after filePathList already holds filepath. The label count and
        // the button state set above therefore include this photo.
        LL.addView(ale);
    }

}
