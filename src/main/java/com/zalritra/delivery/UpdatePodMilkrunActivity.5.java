package com.zalritra.delivery;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.zalritra.bean.OPSettingInfo;
import com.zalritra.bean.ShipmentInfo;
import com.zalritra.bean.ShipmentInfoMilkRun;
import com.zalritra.bean.queue.OPePodQueueInfo;
import com.zalritra.bean.undo.OPUndoPicInfo;
import com.zalritra.helper.OPAutoRefreshSettingReceiver;
import com.zalritra.helper.OPNetworkChangeReceiver;
import com.zalritra.httprequest.MainTask;
import com.zalritra.lang.OPLanguageHandler;
import com.zalritra.tools.OPDatabaseHandler;
import com.zalritra.undo.OPUndoManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UpdatePodMilkrunActivity extends Activity implements ReasonCodePopupWindow.FinishListener, OPNetworkChangeReceiver.OPNetworkStateCallBack, OPAutoRefreshSettingReceiver.OPAutoRefreshSettingInterface,MainTask.OPImageUploadListener, MyLocationManager.OPLocationUpdateListener {

    private Context context;
    private Button newPhotoBtn;
    private Button choosePicBtn;
    private Button backBtn;
    private Button setBtn;

    private LinearLayout imglayout;
    private List<String> filePathList=new ArrayList<>();
    private TextView numPodLabel;
    private int maxAllowedPodNum;

    private ShipmentInfoMilkRun shipmentInfoMilkRun;
    private String orderStatus="";

    private File picture=null;
    private boolean isUploaded=false;

    private String PicDir=Environment.getExternalStorageDirectory().getAbsolutePath()+"/openport/photo/";
    private String token="";
    private boolean isRefreshEnabled=false;
    private int refreshSeconds;
    private boolean isOnline=true;
    private boolean isStopLoadAvailable=false;
    private List<String> stopLoadingShipmentIds=new ArrayList<>();
    private boolean isFinishUnloadingAvailable=false;
    private List<String> finishUnloadingShipmentIds=new ArrayList<>();

    private void checkIsStopLoadingAvailable(){
        List<ShipmentInfo> shipmentInfos=shipmentInfoMilkRun.getMilkRunShipmentList();
        for(ShipmentInfo info : shipmentInfos){
            // Shipments already at status 22 are left out, so only selected shipments not yet at
            // that status are collected. The list is never cleared, so calling this twice adds the
            // same ids twice.
            if(info.isStopLoadAvailable() &&info.getStatusId()!=22 && info.isSelected()){
                isStopLoadAvailable=true;
                stopLoadingShipmentIds.add(info.getId());
            }
        }
    }

    private void updatePodImageFromUndo(){
        // Undo pictures are looked up by the selected shipment ids concatenated with no separator,
        // unlike the queue lookup, which uses the bracketed Arrays.toString form of the id group.
        List<OPUndoPicInfo> undoPicList = OPUndoManager.getInstance().getUndoPicForShipmentId(getApplicationContext(),getMilkrunShipmentId());
        if(undoPicList!=null && undoPicList.size()>0){
            for(OPUndoPicInfo picInfo : undoPicList){
                // Only pictures saved for the current order status are restored; pictures from
                // other statuses of the same shipments are skipped.
                if(picInfo.getShipmentStatus().equals(orderStatus)){
                    isUploaded=true;
                    setItemImageLayout(imglayout,picInfo.getPath(),"");
                }
            }
        }
    }

    private void updatePodImageFromQueue(){
        // The queue is looked up by the Arrays.toString form of the selected-shipment id group, so
        // entries must have been stored under that exact string; a changed selection or order
        // gives a different key and finds nothing.
        List<OPePodQueueInfo> podQueueInfoList=OPDatabaseHandler.getInstance(getApplicationContext()).getPodQueueForShipmentId(Arrays.toString(getMilkrunShipmentIdGroup()),orderStatus);
        for(OPePodQueueInfo info : podQueueInfoList){
            isUploaded=true;
            setItemImageLayout(imglayout,info.getPath(),"");
        }
    }

    private String getMilkrunShipmentId(){
        StringBuilder shipmentIds=new StringBuilder();
        List<ShipmentInfo> shipmentInfos=shipmentInfoMilkRun.getMilkRunShipmentList();
        for(ShipmentInfo info : shipmentInfos){
            if(info.isSelected()){
                shipmentIds.append(info.getId());
            }
        }
        return shipmentIds.toString();
    }

    private void checkIsFinishUnloadingAvailable(){
        List<ShipmentInfo> shipmentInfos=shipmentInfoMilkRun.getMilkRunShipmentList();
        for(ShipmentInfo info : shipmentInfos){
            // As with stop loading, status 24 is excluded and repeated calls add duplicate ids.
            if(info.isFinishUnloadingAvailable() &&info.getStatusId()!=24 && info.isSelected()){
                isFinishUnloadingAvailable=true;
                finishUnloadingShipmentIds.add(info.getId());
            }
        }
    }

    private int getMilkrunShipmentStatusId(){
        // This uses the first shipment of the milk run as the status of the whole run and throws
        // if the list is empty.
        return shipmentInfoMilkRun.getMilkRunShipmentList().get(0).getStatusId();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            case 4: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("UpdatePodMkActivity","IKT-access camera: granted by user");
                    // Request code 4 is the camera permission; once granted, the camera opens
                    // straight away so the user need not tap again.
                    openPhotoCamera();

                } else {
                    Log.d("UpdatePodMkActivity","IKT-access camera: not granted by user");
                    Toast.makeText(UpdatePodMilkrunActivity.this,OPLanguageHandler.getInstance(UpdatePodMilkrunActivity.this).getStringValue("camera_access_not_granted_toast"),Toast.LENGTH_LONG).show();
                }
                return;
            }
            // Request code 3 is storage access; a grant only logs, and the user has to repeat the
            // action that asked for it.
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("UpdatePodMkActivity","IKT-access storage: granted by user");

                } else {
                    Log.d("UpdatePodMkActivity","IKT-access storage: not granted by user");
                    Toast.makeText(UpdatePodMilkrunActivity.this,OPLanguageHandler.getInstance(UpdatePodMilkrunActivity.this).getStringValue("storage_access_not_granted_toast"),Toast.LENGTH_LONG).show();
                }
                return;
            }
            default:
                super.onRequestPermissionsResult(requestCode,permissions,grantResults);
        }
    }


    private void openPhotoCamera(){
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The file name is the capture time in whole seconds, so two photos taken within the same
        // second share one name and the later overwrites the earlier.
        String filename = Long.valueOf(System.currentTimeMillis() / 1000).toString();
        String PicDir=Environment.getExternalStorageDirectory().getAbsolutePath()+"/openport/photo/";
        File directory = new File(PicDir);
        // create sub folder
        if (!directory.exists()) {
            directory.mkdirs();
        }

        // The target file is kept in a field so the result handler for request code 22 can find
        // the picture the camera wrote.
        picture=new File(directory,filename+".jpg");
        // Before Android N a file Uri is passed to the camera; from N on, a file Uri shared with
        // another app raises FileUriExposedException, so a content Uri from the FileProvider with
        // this authority is used instead.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Build.VERSION.SDK_INT < Build.VERSION_CODES.N ? Uri.fromFile(picture) : FileProvider.getUriForFile(getApplicationContext(),"com.zalritra.delivery.provider", picture));
        startActivityForResult(intent, 22);

    }

    private void sendReloadDataBroadcast(int selectedFragmentIndex,boolean needRefresh,boolean isRewarded){
        if(isRewarded){
            // Clearing the played flag lets the reward animation run again when the receiving
            // screen reloads.
            OPSettingInfo.setRewardAnimationPlayed(getApplicationContext(),false);
        }
        Intent intent = new Intent("com.zalritra.delivery.RELOAD_DATA_INTENT_FILTER");
        intent.putExtra("selected_fragment",selectedFragmentIndex);
        intent.putExtra("is_rewarded",isRewarded);
        intent.putExtra("need_refresh",needRefresh);
        sendBroadcast(intent);

    }

    private void sendReloadDataBroadcastForUndo(int selectedFragmentIndex){
        Intent intent = new Intent("com.zalritra.delivery.RELOAD_DATA_INTENT_FILTER");
        intent.putExtra("selected_fragment",selectedFragmentIndex);
        intent.putExtra("is_rewarded",false);
        intent.putExtra("need_refresh",false);
        // The undo reload asks for a local refresh only, with no server refresh and no reward.
        intent.putExtra("need_local_refresh",true);
        sendBroadcast(intent);
    }

    @Override
    public void autoRefreshSettingDidStored(){
        if(OPSettingInfo.isAutoRefreshStored(getApplicationContext())){
            String refreshSwitch=OPSettingInfo.getAutoRefresh(getApplicationContext());
            switch (refreshSwitch){
                case "On":
                    isRefreshEnabled=true;
                    String onOption=OPSettingInfo.getAutoRefreshOnValue(getApplicationContext());
                    // The "On" option is stored in minutes and converted to seconds, so 10 becomes
                    // 600. An empty or missing value falls back to 5 minutes, which is 300
                    // seconds, and a non-numeric value throws NumberFormatException.
                    if(onOption==null || onOption.equals("")){
                        refreshSeconds=5*60;
                    }else{
                        refreshSeconds=Integer.parseInt(onOption);
                        refreshSeconds=refreshSeconds*60;
                    }
                    break;
                case "Off":
                    isRefreshEnabled=false;
                    break;
                default:
                    isRefreshEnabled=true;
                    // Any other setting, and the case where nothing is stored, read a value that
                    // is already in seconds, so no multiplication by 60 is done here.
                    String refreshPeriod=OPSettingInfo.getRefreshSeconds(getApplicationContext());
                    if(refreshPeriod==null || refreshPeriod.equals("")){
                        refreshSeconds=5*60;
                    }else{
                        refreshSeconds=Integer.parseInt(refreshPeriod);
                    }
                    break;
            }
        }else{
            isRefreshEnabled=true;
            String refreshPeriod=OPSettingInfo.getRefreshSeconds(getApplicationContext());
            if(refreshPeriod==null || refreshPeriod.equals("")){
                refreshSeconds=5*60;
            }else{
                refreshSeconds=Integer.parseInt(refreshPeriod);
            }
        }

        // The set button is only ever enabled here, never disabled, even when refresh is off.
        if(isRefreshEnabled)
            setBtn.setEnabled(true);
    }

    @Override
    public void onNetworkStateChange(String status) {
        // A status of "0" means offline; the photo buttons stay as they are while offline and are
        // enabled again only when the network returns.
        if("0".equals(status)){
            isOnline=false;
            Toast.makeText(UpdatePodMilkrunActivity.this,OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("toast_no_network"),Toast.LENGTH_SHORT).show();

            backBtn.setEnabled(true);
            setBtn.setEnabled(true);
        }else{
            isOnline=true;
            Toast.makeText(UpdatePodMilkrunActivity.this,OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("toast_network_available"),Toast.LENGTH_SHORT).show();
            choosePicBtn.setEnabled(true);
            newPhotoBtn.setEnabled(true);
            backBtn.setEnabled(true);
            setBtn.setEnabled(true);

        }
    }

    private void setDeliveryItemImageLayout(LinearLayout layout, final String filepath, final String fileId){
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.img_layout, null);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(10, 10, 0, 0);
        view.setLayoutParams(params);
        ImageView img=(ImageView)view.findViewById(R.id.display_img);
        Button delBtn=(Button)view.findViewById(R.id.delete_img_btn);

        Bitmap bitmap=null;
        // The image is found by fileId rather than by the filepath argument, which is not used
        // here.
        File file=new File(PicDir,fileId+".jpg");
        if(file.exists()){
            int rotationAngle = readPictureDegree(file.getAbsolutePath());
            try {
                BitmapFactory.Options options=new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                // A sample size of 6 decodes at one sixth of the width and height, so a 3000x4000
                // photo becomes about 500x666, which limits memory use per thumbnail.
                options.inSampleSize = 6;
                options.inPurgeable = true;
                options.inInputShareable = true;
                bitmap= BitmapFactory.decodeFile(file.getAbsolutePath(),options);
                // The EXIF rotation is applied after decoding so the thumbnail appears upright.
                bitmap= rotaingImageView(rotationAngle,bitmap);
            } catch (Exception e) {
                e.printStackTrace();
            }catch (OutOfMemoryError o){
                // image is left empty when it cannot be decoded
            }

        }else{
            // not stored locally, load it from the server
            TaskParam taskParam=new TaskParam();
            taskParam.setFileId(fileId);
            taskParam.setToken(token);
            // Images fetched from the server are requested under the first shipment's id only.
            taskParam.setShipmentId(shipmentInfoMilkRun.getMilkRunShipmentList().get(0).getId());
            new ImageLoaderTask(context,img).execute(taskParam);
        }

        if(bitmap!=null)
            img.setImageBitmap(bitmap);

        // Tapping opens the full image only once the file exists locally; a picture still loading
        // from the server does nothing when tapped.
        img.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                File file=new File(PicDir,fileId+".jpg");

                if(file.exists()){
                    Intent intent=new Intent(UpdatePodMilkrunActivity.this,DisplayImageActivity.class);
                    intent.putExtra("filePath", file.getAbsolutePath());
                    startActivity(intent);
                    overridePendingTransition(R.anim.bottomin, R.anim.normal);
                }
            }
        });

        // The delete button is hidden, so these thumbnails cannot be removed from this screen.
        delBtn.setVisibility(View.GONE);
        layout.addView(view);
    }

    private void setPickupItemImageLayout(LinearLayout layout, final String filepath, final String fileId){
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.pickup_img_layout, null);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(10, 10, 0, 0);
        view.setLayoutParams(params);
        ImageView img=(ImageView)view.findViewById(R.id.pickup_display_img);
        Button delBtn=(Button)view.findViewById(R.id.delete_img_btn);

        Bitmap bitmap=null;
        File file=new File(PicDir,fileId+".jpg");
        if(file.exists()){
            int rotationAngle = readPictureDegree(file.getAbsolutePath());
            try {
                BitmapFactory.Options options=new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                options.inSampleSize = 6;
                options.inPurgeable = true;
                options.inInputShareable = true;
                bitmap= BitmapFactory.decodeFile(file.getAbsolutePath(),options);
                bitmap= rotaingImageView(rotationAngle,bitmap);
            } catch (Exception e) {
                e.printStackTrace();
            }catch (OutOfMemoryError o){
                // image is left empty when it cannot be decoded
            }

        }else{
            // not stored locally, load it from the server
            TaskParam taskParam = new TaskParam();
            taskParam.setFileId(fileId);
            taskParam.setToken(token);
            taskParam.setShipmentId(shipmentInfoMilkRun.getMilkRunShipmentList().get(0).getId());
            new ImageLoaderTask(context,img).execute(taskParam);
        }

        if(bitmap!=null)
            img.setImageBitmap(bitmap);

        img.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                File file=new File(PicDir,fileId+".jpg");

                if(file.exists()){
                    Intent intent=new Intent(UpdatePodMilkrunActivity.this,DisplayImageActivity.class);
                    intent.putExtra("filePath", file.getAbsolutePath());
                    startActivity(intent);
                    overridePendingTransition(R.anim.bottomin, R.anim.normal);
                }
            }
        });

        delBtn.setVisibility(View.GONE);
        layout.addView(view);

    }

    private boolean removePodFromQueue(String filepath){
        Log.d("UpdatePodMkActivity","removePodFromQueue: IKT-checking for removing POD from queue for path: "+filepath);
        List<OPePodQueueInfo> podQueueInfoList=OPDatabaseHandler.getInstance(getApplicationContext()).getPodQueueForShipmentId(Arrays.toString(getMilkrunShipmentIdGroup()),orderStatus);
        for(OPePodQueueInfo info : podQueueInfoList){
            Log.d("UpdatePodMkActivity","removePodFromQueue: IKT-Path from queue: "+info.getPath());
            // Entries are matched by exact path string, so the same file reached through a
            // different path form is not matched.
            if(!filepath.equals(info.getPath()))
                continue;

            Log.d("UpdatePodMkActivity","removePodFromQueue: IKT-Got path from POD list equals to path on queue..so removing it!");
            // Only the first matching queue entry is removed; the count label is refreshed so it
            // stays in step with filePathList.
            filePathList.remove(filepath);
            OPDatabaseHandler.getInstance(getApplicationContext()).removePodQueue(info);
            numPodLabel.setText((OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("num_of_pod_label"))+" "+String.valueOf(filePathList.size())+"/"+String.valueOf(maxAllowedPodNum));
            return true;
        }
        // The return value is false when the path was never queued, for example when it was
        // already uploaded, so the caller can handle that case differently.
        return false;
    }
}
