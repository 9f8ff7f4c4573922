package com.zalritra.delivery;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;
import com.zalritra.bean.OPSettingInfo;
import com.zalritra.helper.OPAutoRefreshSettingReceiver;
import com.zalritra.helper.OPNetworkChangeReceiver;
import com.zalritra.httprequest.MainTask;
import com.zalritra.lang.OPLanguageHandler;
import com.zalritra.tools.OPImageCompressor;
import java.util.ArrayList;
import java.util.List;

/**
 * Screen for updating proof-of-delivery photos; it also listens for reason-code popup results,
 * network changes, auto-refresh settings, image uploads and location updates.
 */
public class UpdatePodMilkrunActivity extends Activity implements ReasonCodePopupWindow.FinishListener,
		OPNetworkChangeReceiver.OPNetworkStateCallBack,
		OPAutoRefreshSettingReceiver.OPAutoRefreshSettingInterface,
		MainTask.OPImageUploadListener,
		MyLocationManager.OPLocationUpdateListener {

	private Context context;

	private LinearLayout imglayout;

	private List<String> filePathList = new ArrayList<>();

	private ProgressBar uploadImageProgressbar;
	
	/**
	 * Upper bound on photos kept in filePathList; when reached, further non-last compressed images
	 * are dropped with a toast.
	 */
	private int maxAllowedPodNum;

    /**
     * Starts true, so the online branch in onFinis runs until a network callback changes it.
     */
    private boolean isOnline = true;

	/**
	 * Reacts to each image compression; onStart shows an indeterminate progress bar because the
	 * compression gives no percentage.
	 */
	private OPImageCompressor.OPImageCompressorListener imageCompressionListener = new OPImageCompressor.OPImageCompressorListener() {

		@Override
		public void onStart() {
			uploadImageProgressbar.setVisibility(View.VISIBLE);
			uploadImageProgressbar.setIndeterminate(true);
		}

		@Override
		public void onFinis(String filePath, boolean isLast, String fileId) {
			// Check if pictures exceed limit
            if(filePathList.size() >= maxAllowedPodNum && !isLast){//dont show toast if is last
				String message = String.format(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("max_picture_allowed_toast"), maxAllowedPodNum);
				Toast toast = Toast.makeText(UpdatePodMilkrunActivity.this, message, Toast.LENGTH_SHORT);
				toast.show();
			}else{
				if(isOnline){
                    String cNetworkType = SystemUtils.getNetworkClass(UpdatePodMilkrunActivity.this.context);
                    String cSignalRangeNetworkType = SystemUtils.getNetworkType(getApplicationContext());
                    // The network details toast is built and shown only on UAT builds.
                    String text = "";
                    if(SystemUtils.isUAT(getApplicationContext())) {
                        text = cNetworkType + ", " + "Network Type: " + SystemUtils.getNetworkTypeName(getApplicationContext());
                        Toast.makeText(UpdatePodMilkrunActivity.this, text, Toast.LENGTH_LONG).show();
                    }

                    // The last callback adds no thumbnail; it only finishes the pod update.
                    if(!isLast)
                        setItemImageLayout(imglayout, filePath, "");
                    // Every branch below queues the same way: undo-enabled settings pick
                    // createUndoPodUpload, otherwise createPodQueue, whatever the network type.
                    if(cSignalRangeNetworkType.equals("2")){
                        if(OPSettingInfo.isUndoEnabled(getApplicationContext()))
                            createUndoPodUpload(filePath, isLast);
                        else
                            createPodQueue(filePath, isLast);
                    }else{
                        if("2G".equals(cNetworkType)){
                            if(OPSettingInfo.isUndoEnabled(getApplicationContext()))
                                createUndoPodUpload(filePath, isLast);
                            else
                                createPodQueue(filePath, isLast);
                        }else {
                            if(OPSettingInfo.isUndoEnabled(getApplicationContext()))
                                createUndoPodUpload(filePath, isLast);
                            else
                                createPodQueue(filePath, isLast);
                        }
                    }
                }else{
                    if(!isLast)
                        setItemImageLayout(imglayout, filePath, "");
                    if(OPSettingInfo.isUndoEnabled(getApplicationContext()))
                        createUndoPodUpload(filePath, isLast);
                    else
                        createPodQueue(filePath, isLast);
                }
                // Runs after the last image is queued, in both online and offline paths, but never
                // when a non-last image hits the limit.
                if(isLast){
                    processUpdatePod();
                }
			}
		}
	};
}
