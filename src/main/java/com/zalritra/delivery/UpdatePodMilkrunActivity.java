package com.zalritra.delivery;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Environment;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.zalritra.bean.DeliveryPicInfo;
import com.zalritra.bean.PickupPicInfo;
import com.zalritra.bean.ShipmentInfoMilkRun;
import com.zalritra.helper.OPAutoRefreshSettingReceiver;
import com.zalritra.helper.OPNetworkChangeReceiver;
import com.zalritra.httprequest.MainTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Screen for updating proof of delivery on a milk-run shipment. It finishes itself when the phone
 * number is switched, via a receiver for the EDIT_PHONE_NUMBER action.
 */
public class UpdatePodMilkrunActivity extends Activity implements ReasonCodePopupWindow.FinishListener, OPNetworkChangeReceiver.OPNetworkStateCallBack, OPAutoRefreshSettingReceiver.OPAutoRefreshSettingInterface, MainTask.OPImageUploadListener, MyLocationManager.OPLocationUpdateListener {

	private final static String TAG = "UpdatePodMkActivity";
	private Location mLocation;
	private ShipmentInfoMilkRun shipmentInfoMilkRun;
	private AlertDialog dialog;
	private TextView statusTV, reasonCodeTV, numPodLabel;
	private Button updateBtn, setBtn, backBtn, undeliverableBtn, newPhotoBtn,
	choosePicBtn, takeDocPhotoButton, loadUnloadButton;
	private ProgressBar progressBar;

	private String orderStatus = "", shipNumber;
	private String cameraMode;
	private List<String> filePathList = new ArrayList<String>();
	private Context context;

	/**
	 * Starts empty rather than null, so string checks and concatenation work before any reason is
	 * chosen.
	 */
	private String reasonCode = "", recipientName="";
	private File picture = null;
	/**
	 * These are the request codes passed back to onActivityResult. They must stay distinct from
	 * each other and from the permission request codes 3 and 4.
	 */
	private static final int SELECT_PICTURE = 11, TAKE_PHOTO = 22;
	private static final int MY_PERMISSIONS_REQUEST_STORAGE = 3;
	private static final int MY_PERMISSIONS_REQUEST_CAMERA = 4;

	private List<File> picturePath = new ArrayList<File>();
	private RelativeLayout uploadImageLayout, progressLayout;
	private boolean isUploaded=false, isUploading=false;
	private ProgressBar uploadImageProgressbar;
	private LinearLayout loaderRecipientLayout, actualCountValLayout, layout2,
	imglayout;
	private EditText updateCountET, updateRecipientET;
	private String pickupPics = "", deliveryPics = "";
	private List<PickupPicInfo> pickupPicInfos = new ArrayList<PickupPicInfo>();
	private List<DeliveryPicInfo> deliveryPicInfos = new ArrayList<DeliveryPicInfo>();

	/**
	 * The path is fixed when the activity is constructed, with a trailing slash so file names can
	 * be appended directly. It points to shared external storage, so reading or writing there
	 * depends on the storage permission requested under MY_PERMISSIONS_REQUEST_STORAGE.
	 */
	private String PicDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/openport/photo/";

	private String token = "";
	private List<String> fileIds = new ArrayList<String>();
	private ProgressBar undoProgressBar;
	private LinearLayout undoContainerView;
	private TextView undoTitleLabel, undoProgressLabel, cartonCount;

	private boolean isRefreshEnabled = false;
	private Typeface hurmeBoldFace;
	private boolean isOnline = true;
	private boolean isQtyValidated = true;
	private int refreshSeconds, maxAllowedPodNum;
	private boolean milkrunHasPicture = true, isShipmentUpdated = false, isPictureRequested, isLoadingRequested, isUnloadingRequested;
	private LinearLayout  reasonCodeLayout, updateAndUndeliverLayout;
	private List<String> loadingShipmentIds = new ArrayList<String>(), unLoadingShipmentIds = new ArrayList<String>();

	private boolean  isLdrOpt=false, isPrepop=false, isRcvrOpt=false;
	private boolean isStopLoadAvailable = false;
	private List<String> stopLoadingShipmentIds = new ArrayList<String>();
	private boolean  isFinishUnloadingAvailable = false;
	private List<String> finishUnloadingShipmentIds = new ArrayList<String>();
	private SwitchPhoneNumberReceiver receiverSwitchPhoneNum;
	/**
	 * This filter is kept as a field so the same instance can be used when registering the
	 * receiver.
	 */
	private IntentFilter filterSwitchPhoneNum = new IntentFilter("com.zalritra.delivery.EDIT_PHONE_NUMBER_INTENT_FILTER");

	/**
	 * This is an inner class, so it holds the activity and can finish it. It must be unregistered
	 * with the activity's lifecycle or the activity will leak.
	 */
	private class SwitchPhoneNumberReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "IKT-UpdatePodMilkrunActivity-Got switch phone number receiver..");
			// finish current activity
			finish();
		}
	}

}
