package com.zalritra.delivery;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.zalritra.bean.DeliveryPicInfo;
import com.zalritra.bean.OPSettingInfo;
import com.zalritra.bean.OPUserInfo;
import com.zalritra.bean.PickupPicInfo;
import com.zalritra.bean.ShipmentInfo;
import com.zalritra.bean.ShipmentInfoMilkRun;
import com.zalritra.helper.OPAutoRefreshSettingReceiver;
import com.zalritra.helper.OPNetworkChangeReceiver;
import com.zalritra.httprequest.MainTask;
import com.zalritra.lang.OPLanguageHandler;
import com.zalritra.undo.OPUndoManager;
import com.zalritra.undo.OPUndoTimer;
import com.zalritra.utils.ShipmentUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import android.app.AlertDialog;
import android.location.Location;
import android.content.DialogInterface;
import android.os.Build;
import android.provider.MediaStore;
import com.zalritra.epod.ReasonCodeDialogActivity;
import com.zalritra.tools.OPQueueHandler;
import com.zalritra.tools.OPImageCompressor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.widget.ImageView;
import com.zalritra.bean.queue.OPePodQueueInfo;
import com.zalritra.bean.undo.OPUndoPicInfo;
import com.zalritra.tools.OPDatabaseHandler;
import java.util.Arrays;
import android.Manifest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import com.google.gson.Gson;
import com.zalritra.bean.event.OPDeliveryInfo;
import com.zalritra.bean.event.OPLoadUnloadMilkrunInfo;
import com.zalritra.bean.event.OPPickupInfo;
import com.zalritra.bean.undo.OPUndoInfo;
import com.zalritra.httprequest.Api;
import android.content.ClipData;
import android.graphics.Color;
import android.text.InputType;
import android.text.TextUtils;
import android.view.inputmethod.EditorInfo;
import cn.pedant.SweetAlert.SweetAlertDialog;
import com.zalritra.ocr.OPDocumentRecognizer;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.os.AsyncTask;
import com.zalritra.helper.OPImageUploadingUtils;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.regex.Pattern;

public class UpdatePodMilkrunActivity extends Activity
implements ReasonCodePopupWindow.FinishListener, OPNetworkChangeReceiver.OPNetworkStateCallBack, OPAutoRefreshSettingReceiver.OPAutoRefreshSettingInterface, MainTask.OPImageUploadListener, MyLocationManager.OPLocationUpdateListener
{
    /**
     * Label that shows the chosen reason code. Its text watcher copies any non-empty text into
     * reasonCode, so setting this label's text is how a reason is stored, both from the picker
     * result (request 117) and from onFinished.
     */
    private TextView reasonCodeTV;
    /**
     * Copied from the first shipment in onCreate. When true, a count that differs from the carton
     * total raises a warning toast while typing and a blocking dialog on submit. When false, a
     * different count is accepted and reasonCode is cleared before sending.
     */
    private boolean isQtyValidated = true;

    /**
     * Set to an empty string in onCreate and never changed afterwards; passed unchanged to the
     * pickup and delivery queue entries built in addUpdatePodToQueue.
     */
    private String shipNumber;
    /**
     * Status of the first shipment in the group. The branches here test for "ETD", "ETA" and
     * "DELIVERED"; the value chooses the layout, the update button label, the undo event type, the
     * picture type and the tab index broadcast when the screen closes.
     */
    private String orderStatus = "";

    private TextView statusTV;
    /**
     * Shows the expected total computed near the end of onCreate. Some checks compare
     * updateCountET with this text as strings, others parse both sides as ints, so both forms of
     * comparison are used against the same value.
     */
    private TextView cartonCount;

    /**
     * The group being edited. It comes from the intent, is changed in place by the
     * updateMilkrunShipment* helpers, and is deep-copied through Gson into each undo entry before
     * those changes.
     */
    private ShipmentInfoMilkRun shipmentInfoMilkRun;
    /**
     * Local paths of every preview currently shown in imglayout, in display order.
     * setItemImageLayout appends to it and the delete handler removes from it; its size drives the
     * "n/max" counter and the limit checks against maxAllowedPodNum.
     */
    private List<String> filePathList = new ArrayList<String>();

    /**
     * Taken from the first shipment's getMaxPictures. The gallery and camera paths refuse new
     * photos once filePathList reaches it, so a value of 0 blocks picking any photo, because an
     * empty list already meets the limit.
     */
    private int maxAllowedPodNum = 0;

    /**
     * User token read once in onCreate and handed to ImageLoaderTask when a preview has to be
     * downloaded.
     */
    private String token = "";
    private LinearLayout reasonCodeLayout;
    /**
     * Empty means no reason chosen. It is filled from reasonCodeTV's watcher, cleared whenever the
     * entered count matches the total or is emptied, and sent with pickup and delivery events.
     */
    private String reasonCode = "";
    /**
     * Trimmed text of updateRecipientET, kept current by its watcher and set back to empty when
     * the field is cleared; sent as the loader or recipient name.
     */
    private String recipientName = "";
    private LinearLayout loaderRecipientLayout;
    private LinearLayout actualCountValLayout;
    private LinearLayout updateAndUndeliverLayout;
    private RelativeLayout uploadImageLayout;
    private ProgressBar uploadImageProgressbar;
    private TextView numPodLabel;
    /**
     * True once a photo is known for the current step (from server pictures, the undo list, the
     * upload queue or a new capture), or from the start when no shipment requires a picture. The
     * update and undeliverable clicks show the uploading toast and stop while it is false.
     */
    private boolean isUploaded = false;
    /**
     * Server file ids of photos already uploaded, loaded from the first shipment's pickup or
     * delivery pictures. The delete handler pairs an id with a path by index, so position i here
     * goes with position i in filePathList when both lists have the same length.
     */
    private List<String> fileIds = new ArrayList<String>();


    private Button newPhotoBtn;
    private Button takeDocPhotoButton;
    private Button choosePicBtn;
    private LinearLayout layout2;
    private LinearLayout imglayout;


    /**
     * Set to "camera_mode_photo", "camera_mode_document" or "camera_mode_none" by the picker
     * buttons. When a picture is stored, document mode gives it the type "Document" for ETA or
     * "Pickup_Document" for other statuses; the other modes use orderStatus as the type.
     */
    private String cameraMode;
    /**
     * Folder under external storage where camera photos are written and where previews look for
     * "<fileId>.jpg" before downloading.
     */
    private String PicDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/openport/photo/";
    private Button backBtn, setBtn, updateBtn,loadUnloadButton,undeliverableBtn;
    private EditText updateCountET, updateRecipientET;
    private ProgressBar progressBar;
    /**
     * For ETD, true only when some shipment asks for loading and its status id is neither 13 nor
     * 22; for any other status it is copied from the first shipment.
     */
    private boolean isLoadingRequested = false;
    /**
     * For ETA, true only when some shipment asks for unloading and its status id is not 14; for
     * any other status it is copied from the first shipment.
     */
    private boolean isUnloadingRequested = false;
    /**
     * True when any shipment requires a pickup picture at ETD or a delivery picture at ETA. With
     * DELIVERED it stays false, so isUploaded starts true.
     */
    private boolean isPictureRequested = false;
    /**
     * Stays true only while every shipment already has pictures for the current step, or both
     * kinds for DELIVERED; one shipment without them clears it and the saved pictures are then not
     * shown.
     */
    private boolean milkrunHasPicture = true;
    /**
     * Set from the auto-refresh setting in onCreate and autoRefreshSettingDidStored; when true
     * after a settings change, setBtn is enabled.
     */
    private boolean isRefreshEnabled = false;
    /**
     * Refresh period in seconds. An "On" option is stored in minutes and multiplied by 60, other
     * options are read as seconds, and a missing value falls back to 300.
     */
    private int refreshSeconds;
    /**
     * Starts true, is set false when SystemUtils reports network type "0" in onCreate, and
     * afterwards follows onNetworkStateChange.
     */
    private boolean isOnline = true;
    /**
     * True when any shipment makes the loader name optional; the ETD submit then skips the
     * empty-name check.
     */
    private boolean isLdrOpt = false;
    /**
     * True when any shipment asks for a prefilled count; onCreate then writes the carton total
     * into updateCountET.
     */
    private boolean isPrepop = false;
    /**
     * True when any shipment makes the recipient name optional; the ETA submit then skips the
     * empty-name check.
     */
    private boolean isRcvrOpt = false;
    /**
     * Set by checkIsStopLoadingAvailable, which only ever sets it to true. When true at ETD
     * without a loading request, the stop-load button replaces the form.
     */
    private boolean isStopLoadAvailable = false;
    /**
     * Set by checkIsFinishUnloadingAvailable, which only ever sets it to true. When true at ETA
     * without an unloading request, the finish-unloading button replaces the form.
     */
    private boolean isFinishUnloadingAvailable = false;

    /**
     * The activity itself, stored for toasts and tasks created inside listeners.
     */
    private Context context;
    private RelativeLayout progressLayout;
    private Typeface hurmeBoldFace;
    /**
     * Undo bar views; they are handed to an OPUndoTimer or to createUndo so a running undo
     * countdown shows its progress on this screen.
     */
    private LinearLayout undoContainerView;
    private ProgressBar undoProgressBar;
    private TextView undoProgressLabel,undoTitleLabel;


	
	/**
	 * JSON array text of the first shipment's delivery pictures, copied only when
	 * milkrunHasPicture holds; each element carries "fileId" and "fileName".
	 */
	private String deliveryPics = "";
	/**
	 * JSON array text of the first shipment's pickup pictures, copied under the same rule as
	 * deliveryPics.
	 */
	private String pickupPics = "";
	/**
	 * Every parsed pickup picture, including any beyond maxAllowedPodNum that get no preview.
	 */
	private List<PickupPicInfo> pickupPicInfos = new ArrayList<PickupPicInfo>();
    private List<DeliveryPicInfo> deliveryPicInfos = new ArrayList<DeliveryPicInfo>();
    /**
     * Closes this screen when the phone-number switch broadcast arrives. Registered at the end of
     * onCreate and unregistered in onDestroy.
     */
    private SwitchPhoneNumberReceiver receiverSwitchPhoneNum;
    /**
     * Ids sent with a loading event, filled in onCreate for ETD from the shipments that still need
     * loading.
     */
    private List<String> loadingShipmentIds = new ArrayList<String>();
    /**
     * Ids sent with an unloading event, filled in onCreate for ETA from the shipments that still
     * need unloading.
     */
    private List<String> unLoadingShipmentIds = new ArrayList<String>();
	
    /**
     * Action matched by SwitchPhoneNumberReceiver.
     */
    private IntentFilter filterSwitchPhoneNum = new IntentFilter("com.zalritra.delivery.EDIT_PHONE_NUMBER_INTENT_FILTER");

	private final static String TAG = "UpdatePodMkActivity";
	/**
	 * Latest fix from MyLocationManager. While it is null, every event uses the latitude and
	 * longitude stored in OPSettingInfo instead.
	 */
	private Location mLocation;
	/**
	 * Last announcement dialog shown. The OK handlers of those dialogs dismiss whatever this field
	 * holds at the time of the tap.
	 */
	private AlertDialog dialog;
	/**
	 * Target file of the latest camera capture, set by openPhotoCamera and read when the
	 * TAKE_PHOTO result arrives.
	 */
	private File picture = null;
	/**
	 * Request codes for gallery picking (11) and camera capture (22), matched in onActivityResult.
	 */
	private static final int SELECT_PICTURE = 11, TAKE_PHOTO = 22;
	private static final int MY_PERMISSIONS_REQUEST_STORAGE = 3;
	private static final int MY_PERMISSIONS_REQUEST_CAMERA = 4;
	/**
	 * Every camera file handed to compression is appended here.
	 */
	private List<File> picturePath = new ArrayList<File>();
    /**
     * True while a pickup, delivery or undeliverable request is in flight. Preview taps and delete
     * buttons return at once while it is set; it is cleared on a 403 or after an undeliverable
     * failure.
     */
    private boolean isUploading = false;
    /**
     * Set when any event has been recorded, online, queued or as undo. proceedBackNavigation then
     * broadcasts a reload with a server refresh instead of opening the review screen.
     */
    private boolean isShipmentUpdated = false;
	/**
	 * Ids sent with a stop-loading event, filled by checkIsStopLoadingAvailable.
	 */
	private List<String> stopLoadingShipmentIds = new ArrayList<String>();
	/**
	 * Ids sent with a finish-unloading event, filled by checkIsFinishUnloadingAvailable.
	 */
	private List<String> finishUnloadingShipmentIds = new ArrayList<String>();

	
	/**
	 * Receiver whose only job is to close this activity when the phone-number switch broadcast is
	 * received.
	 */
	private class SwitchPhoneNumberReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("UpdatePodMkActivity", "IKT-UpdatePodMilkrunActivity-Got switch phone number receiver..");
			UpdatePodMilkrunActivity.this.finish();
		}

	};
	
	
	
    /**
     * Builds the whole screen from the group passed in the intent: derives flags, wires the
     * listeners, chooses which layout is visible, restores previews, and reads refresh and
     * permission settings. The steps depend on order, because later ones read flags and views set
     * by earlier ones.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_updatepod_milkrun_v2);
        // Registers this activity with the application object.
        MainApplication.getInstance().addActivity(this);
        // onNewLocationUpdate fills mLocation from here on; the listener is removed again in
        // onDestroy.
        MyLocationManager.getInstance(this).setLocationUpdateListener(this);

        context = this;
        // Photo mode is the default until a picker button sets another mode.
        cameraMode = "camera_mode_photo";

        hurmeBoldFace = Typeface.createFromAsset(getAssets(), "HurmeGeometricSans-Bold.ttf");

        OPAutoRefreshSettingReceiver.init(getApplicationContext(), this);
        // The group must be present with a non-empty shipment list, because element 0 is read
        // right below and in many places later.
        this.shipmentInfoMilkRun = getIntent().getParcelableExtra("shipment_milk_run");
        
        // The picture limit of the first shipment is used for the whole group.
        this.maxAllowedPodNum = shipmentInfoMilkRun.getMilkRunShipmentList().get(0).getMaxPictures();
        
        Log.d("UpdatePodMkActivity", "IKT-maxAllowedPodNum: " + maxAllowedPodNum);

        token = OPUserInfo.getToken(getApplicationContext());

        this.shipNumber = "";
        String etdDate = shipmentInfoMilkRun.getEtdDate();
        String eventDate = shipmentInfoMilkRun.getEventDate();

        // The first shipment's status stands for the whole group from here on.
        this.orderStatus = shipmentInfoMilkRun.getMilkRunShipmentList().get(0).getShipmentStatus();

        progressLayout = (RelativeLayout) findViewById(R.id.progress_layout);
        progressLayout.setVisibility(View.GONE);

        TextView title = (TextView) findViewById(R.id.tv_updatepod_title);
        updateBtn = (Button) findViewById(R.id.btn_update);
        // Update starts disabled; the watchers, focus listeners and picture handlers enable it
        // once a photo, a count and a name (or an optional name) are present.
        updateBtn.setEnabled(false);
        backBtn = (Button) findViewById(R.id.updatepod_backBtn);
        setBtn = (Button) findViewById(R.id.updatepod_setBtn);
        setBtn.setVisibility(View.GONE);
        loadUnloadButton= (Button) findViewById(R.id.btn_load_unload);
        loadUnloadButton.setVisibility(View.GONE);
        undeliverableBtn = (Button) findViewById(R.id.btn_undeliverable);
        undeliverableBtn.setEnabled(false);
        undeliverableBtn.setVisibility(View.GONE);
        updateAndUndeliverLayout = (LinearLayout) findViewById(R.id.update_n_undeliverable_layout);

        loadUnloadButton.setTypeface(hurmeBoldFace);
        undeliverableBtn.setTypeface(hurmeBoldFace);
        updateBtn.setTypeface(hurmeBoldFace);

        undoContainerView = (LinearLayout) findViewById(R.id.undo_container_layout);
        undoProgressBar = (ProgressBar) findViewById(R.id.undo_progress_bar);
        undoProgressLabel = (TextView) findViewById(R.id.undo_progress_label);
        undoTitleLabel = (TextView) findViewById(R.id.undo_button_label);

        undoTitleLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("undo_button_title").toUpperCase());
        undoContainerView.setOnClickListener(clickListener);

        // An undo timer still running under this group's key (the selected ids joined without
        // separators) is attached to this screen's undo bar, so its countdown stays visible when
        // the screen is opened again.
        OPUndoTimer undoTimer = OPUndoManager.getInstance().findUndoTimerForShipmentId(getMilkrunShipmentId());

        if (undoTimer != null) {
            undoContainerView.setVisibility(View.VISIBLE);
            undoTimer.setContainerView(undoContainerView);
            undoTimer.setProgressLabel(undoProgressLabel);
            undoTimer.setProgressBar(undoProgressBar);
            Log.d("UpdatePodMkActivity", "onCreate: IKT-undo type: " + undoTimer.getUndoInfo().getEventType());
            // For pickup undo types the timer is also given the load/unload button.
            if (undoTimer.getUndoInfo().getEventType().equals("pickup") || undoTimer.getUndoInfo().getEventType().equals("pickupsku")) {
                undoTimer.setActionButton(loadUnloadButton);
            }
        } else {
            undoContainerView.setVisibility(View.GONE);
        }

        // Must run before the layout branches below, which read isStopLoadAvailable and
        // isFinishUnloadingAvailable.
        checkIsStopLoadingAvailable();
        checkIsFinishUnloadingAvailable();
        
        // These three loops set their flag when at least one shipment in the group has it, and
        // stop at the first match.
        for (ShipmentInfo si: shipmentInfoMilkRun.getMilkRunShipmentList()) {
        	if (si.isPrepop()) {
        		isPrepop = true;
        		break;
        	}
        }
        
        for (ShipmentInfo si: shipmentInfoMilkRun.getMilkRunShipmentList()) {
        	if (si.isLdrOpt()) {
        		isLdrOpt = true;
        		break;
        	}
        }
        Log.d("UpdatePodMkActivity", "IKT-isLdrOpt = " + isLdrOpt);
        
        
        for (ShipmentInfo si: shipmentInfoMilkRun.getMilkRunShipmentList()) {
        	if (si.isRcvrOpt()) {
        		isRcvrOpt = true;
        		break;
        	}
        }
        Log.d("UpdatePodMkActivity", "IKT-isRcvrOpt = " + isRcvrOpt);

        layout2 = (LinearLayout) findViewById(R.id.updatepod_layout2);

        LinearLayout imgPickLayout = (LinearLayout) findViewById(R.id.updatepod_imgpick_layout);

        actualCountValLayout = (LinearLayout) findViewById(R.id.actual_count_val_layout);
        loaderRecipientLayout = (LinearLayout) findViewById(R.id.loader_val_layout);
        // The ETD and ETA branches further down set this layout's visibility again, so its final
        // state comes from those branches.
        if (isRcvrOpt && "ETA".equals(orderStatus)) {
        	loaderRecipientLayout.setVisibility(View.GONE);
        }
        if (isLdrOpt && "ETD".equals(orderStatus)) {
        	loaderRecipientLayout.setVisibility(View.GONE);
        }



        // Checks every shipment: one missing the pictures for the current step clears
        // milkrunHasPicture. For example, a group of three where the second has no pickup pictures
        // at ETD leaves the saved pictures hidden for all three.
        for (ShipmentInfo info : shipmentInfoMilkRun.getMilkRunShipmentList()) {
        	if ("ETD".equals(orderStatus)) {
        		if (info.getPickupPics() == null || info.getPickupPics().equals("")) {
        			milkrunHasPicture = false;
        			break;
        		}
        	} else if ("ETA".equals(orderStatus)) {
        		if (info.getDeliveryPics() == null || info.getDeliveryPics().equals("")) {
        			milkrunHasPicture = false;
        			break;
        		}
        	} else if ("DELIVERED".equals(orderStatus)) {
        		if (info.getDeliveryPics() == null || info.getDeliveryPics().equals("")
        				|| info.getPickupPics() == null || info.getPickupPics().equals("")) {
        			milkrunHasPicture = false;
        			break;
        		}
        	}
        }

        // When every shipment has pictures, the first shipment's JSON stands for the group.
        if ("ETD".equals(orderStatus)) {
            String sender = shipmentInfoMilkRun.getSenderId();
            if (milkrunHasPicture) {
            	this.pickupPics = shipmentInfoMilkRun.getMilkRunShipmentList().get(0).getPickupPics();
            	Log.d("UpdatePodMkActivity", "IKT-pickupPics: " + this.pickupPics);
            }

        } else if ("ETA".equals(orderStatus)) {
            String customer = shipmentInfoMilkRun.getCustomerId();
            if (milkrunHasPicture) {
            	this.deliveryPics = shipmentInfoMilkRun.getMilkRunShipmentList().get(0).getDeliveryPics();
            	Log.d("UpdatePodMkActivity", "IKT-deliveryPics: " + this.deliveryPics);
            }
        } else {
            String customer = shipmentInfoMilkRun.getCustomerId();
            if (milkrunHasPicture) {
            	this.pickupPics = shipmentInfoMilkRun.getMilkRunShipmentList().get(0).getPickupPics();
            	this.deliveryPics = shipmentInfoMilkRun.getMilkRunShipmentList().get(0).getDeliveryPics();
            	Log.d("UpdatePodMkActivity", "IKT-pickupPics: " + this.deliveryPics);
            	Log.d("UpdatePodMkActivity", "IKT-deliveryPics: " + this.deliveryPics);
            }
        }

        // Actual pickup and delivery dates are shown further down, or "N/A" and "--" when missing.
        String actualPickupDate = shipmentInfoMilkRun.getPickupDate();
        String actualDeliveryDate = shipmentInfoMilkRun.getDeliveryDate();

        uploadImageLayout = (RelativeLayout) findViewById(R.id.upload_image_layout);
        numPodLabel = (TextView) findViewById(R.id.pod_num_label);
        // The counter starts at 0 out of the limit, for example "0/3", and is rewritten whenever
        // filePathList changes.
        numPodLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("num_of_pod_label") + " " + "0" + "/" + String.valueOf(this.maxAllowedPodNum));

        // Example: at ETD with three shipments, two asking for loading and one of those already at
        // status id 13, only the other id is added and the flag becomes true.
        if ("ETD".equals(orderStatus)) {
            for (ShipmentInfo si: shipmentInfoMilkRun.getMilkRunShipmentList()) {
                if (si.isLoadingRequested()) {
                    if (si.getStatusId() != 13 && si.getStatusId() != 22) {
                        isLoadingRequested = true;
                        loadingShipmentIds.add(si.getId());
                    }
                }
            }
        } else {
            // Outside ETD the loading flag is copied from the first shipment and no ids are
            // collected.
            this.isLoadingRequested = shipmentInfoMilkRun.getMilkRunShipmentList().get(0).isLoadingRequested();
        }

        // Same rule for unloading at ETA, skipping shipments already at status id 14.
        if ("ETA".equals(orderStatus)) {
            for (ShipmentInfo si: shipmentInfoMilkRun.getMilkRunShipmentList()) {
                if (si.isUnloadingRequested()) {
                    if (si.getStatusId() != 14) {
                        isUnloadingRequested = true;
                        unLoadingShipmentIds.add(si.getId());
                    }
                }
            }
        } else {
            this.isUnloadingRequested = shipmentInfoMilkRun.getMilkRunShipmentList().get(0).isUnloadingRequested();
        }

        // Stops at the first shipment that requires a picture for the current step. DELIVERED
        // never matches, so it needs no picture.
        boolean isMilkrunPictureRequired = false;
        for (ShipmentInfo si: shipmentInfoMilkRun.getMilkRunShipmentList()) {
        	if (orderStatus.equals("ETD") && si.isPickupPicRequired()) {
        		isMilkrunPictureRequired = true;
        		break;
        	}

        	if (orderStatus.equals("ETA") && si.isDeliveryPicRequired()) {
        		isMilkrunPictureRequired = true;
        		break;
        	}
        }
        
        this.isPictureRequested = isMilkrunPictureRequired;
        // The first shipment's validation setting applies to the whole group.
        this.isQtyValidated = shipmentInfoMilkRun.getMilkRunShipmentList().get(0).isQtyValidated();
        Log.d("UpdatePodMkActivity", "IKT-isLoadingRequested: " + isLoadingRequested);
        Log.d("UpdatePodMkActivity", "IKT-isUnloadingRequested: " + isUnloadingRequested);


        // With no picture required, isUploaded starts true so the update click is not blocked on
        // photos.
        if (!this.isPictureRequested) {
            this.isUploaded = true;
        } else {
            // Warn when free storage is 100 MB or less.
            long availableSpace = SystemUtils.getAvailableSpaceInMB();

            if (availableSpace <= 100) {
                Utils.createStorageAlert(UpdatePodMilkrunActivity.this);
            }
        }

        // "0" is read as no network here, as in onNetworkStateChange.
        String networkType = SystemUtils.getNetworkType(UpdatePodMilkrunActivity.this);

        if ("0".equals(networkType)) {
            this.isOnline = false;
        }


        TextView recipientlbl = (TextView) findViewById(R.id.updatepod_textview_recipient);

        uploadImageProgressbar = (ProgressBar) findViewById(R.id.image_upload_progressbar);

        updateCountET = (EditText) findViewById(R.id.updatepod_edittext_count);
        updateCountET.setHint(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("toast_enter_number"));
        // Count field watcher. It acts only while the loader/recipient row is hidden; otherwise
        // the focus listeners decide the button state.
        updateCountET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // With text present, Update turns green if a photo is known, then the count is
                // compared with the carton total. For example 8 against 10 shows the
                // wrong-quantity toast when validation is on, while 10 hides the reason-code row.
                // parseInt throws on text that is not a number.
                if (s.length() > 0) {
                	if (loaderRecipientLayout.getVisibility() == View.GONE) {
                		if( isUploaded ) {
	                		updateBtn.setBackgroundResource(R.drawable.ripple_effect_green_button);
	                        updateBtn.setEnabled(true);
	                	}
                    	int count = 0;
                    	int actualCount = 0;

                    	actualCount = Integer.parseInt(s.toString().trim());

                    	// An empty or missing total counts as 0.
                    	String filtered_count = (cartonCount.getText() != null && !"".equals(cartonCount.getText().toString().trim())) ? cartonCount.getText().toString().trim() : "0";
                    	count = Integer.parseInt(filtered_count);

                    	if(actualCount != count) {

                    		// A count of "0" gets no toast.
                    		if(isQtyValidated && !s.toString().equals("0"))
                    			Toast.makeText(UpdatePodMilkrunActivity.this, OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("dialog_milkrun_shipment_wrong_qty"), Toast.LENGTH_SHORT).show();
                    	} else {
                    		reasonCodeLayout.setVisibility(View.GONE);
                    	}
                	}
                } else {
                	// Clearing the field greys out Update and hides the reason-code row.
                	if (loaderRecipientLayout.getVisibility() == View.GONE) {
	                	updateBtn.setBackgroundResource(R.drawable.ripple_effect_grey_button);
	                    updateBtn.setEnabled(false);
	                    reasonCodeLayout.setVisibility(View.GONE);
                	}
                }

            }
        });

        // The count watcher above uses this field, so it must be assigned before any text is
        // written into updateCountET, as the prefill near the end of onCreate does.
        reasonCodeLayout = (LinearLayout) findViewById(R.id.updatepod_reasoncode_layout);
        reasonCodeLayout.setOnClickListener(clickListener);

        reasonCodeTV = (TextView) findViewById(R.id.updatepod_reasoncode_text);
        // The placeholder label is set before the watcher below is attached, so it never becomes
        // reasonCode.
        reasonCodeTV.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("label_reason_code"));
        // Reason-code watcher. It stores the text as reasonCode and, when a photo exists and the
        // name rule holds, enables both buttons on every path.
        reasonCodeTV.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if(s.length() > 0) {
                    reasonCode = s.toString();
                    // The name rule used throughout: the field is non-empty, or the name is
                    // optional for the current status (loader at ETD, recipient at ETA).
                    if (filePathList.size() > 0 || isUploaded) {
                        if (!"".equals(updateRecipientET.getText().toString()) 
                        		|| ("ETD".equals(orderStatus) && isLdrOpt)
                        		|| (!"".equals(updateRecipientET.getText().toString())
                        			|| ("ETA".equals(orderStatus) && isRcvrOpt))) {
                            // Since reasonCode was just set from non-empty text, the empty-reason
                            // toast branch below is not reached from this watcher.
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
                        }
                    }
                }else{
                    // An emptied label clears the stored reason.
                    reasonCode = "";
                }
            }
        });

        // Count field focus listener. On focus gain it enables both buttons when a photo, a count
        // and the name rule are present; on focus loss it recomputes the buttons and rewrites the
        // count in plain form.
        updateCountET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {

                    if (isUploaded || filePathList.size() > 0) {

                        if (!"".equals(updateCountET.getText().toString())) {

                            if (!"".equals(updateRecipientET.getText().toString())
                            		|| ("ETD".equals(orderStatus) && isLdrOpt)
                            		|| (!"".equals(updateRecipientET.getText().toString())
                            			|| ("ETA".equals(orderStatus) && isRcvrOpt))) {

                                updateBtn.setBackgroundResource(R.drawable.ripple_effect_green_button);
                                updateBtn.setEnabled(true);

                                undeliverableBtn.setBackgroundResource(R.drawable.ripple_effect_green_button);
                                undeliverableBtn.setEnabled(true);
                            }
                        }
                    }
                } else {

                    // Empty count on focus loss: the reason row hides, Update greys out under
                    // validation and stays green without it, and undeliverable is always enabled.
                    if("".equals(updateCountET.getText().toString())) {
                        reasonCodeLayout.setVisibility(View.GONE);
                        if(isQtyValidated) {
                            updateBtn.setBackgroundResource(R.drawable.ripple_effect_grey_button);
                            updateBtn.setEnabled(false);
                        } else {
                            updateBtn.setBackgroundResource(R.drawable.ripple_effect_green_button);
                            updateBtn.setEnabled(true);
                        }


                        undeliverableBtn.setBackgroundResource(R.drawable.ripple_effect_green_button);
                        undeliverableBtn.setEnabled(true);
                    } else {
                        // Count present: a mismatch with no reason greys Update under validation,
                        // a reason or no validation keeps it green, and a match clears the reason.
                        if (filePathList.size() > 0 || isUploaded) {

                            if (!"".equals(updateRecipientET.getText().toString())
                            		|| ("ETD".equals(orderStatus) && isLdrOpt)
                            		|| (!"".equals(updateRecipientET.getText().toString())
                        			|| ("ETA".equals(orderStatus) && isRcvrOpt))) {

                                if (!updateCountET.getText().toString().equals(cartonCount.getText().toString())) {

                                    if("".equals(reasonCode)) {
                                        if(isQtyValidated) {
                                            updateBtn.setBackgroundResource(R.drawable.ripple_effect_grey_button);
                                            updateBtn.setEnabled(false);

                                        } else {
                                            updateBtn.setBackgroundResource(R.drawable.ripple_effect_green_button);
                                            updateBtn.setEnabled(true);
                                        }

                                        undeliverableBtn.setBackgroundResource(R.drawable.ripple_effect_green_button);
                                        undeliverableBtn.setEnabled(true);
                                    } else {
                                        updateBtn.setBackgroundResource(R.drawable.ripple_effect_green_button);
                                        updateBtn.setEnabled(true);

                                        undeliverableBtn.setBackgroundResource(R.drawable.ripple_effect_green_button);
                                        undeliverableBtn.setEnabled(true);
                                    }
                                } else {
                                    reasonCodeLayout.setVisibility(View.GONE);

                                    reasonCode = "";

                                    updateBtn.setBackgroundResource(R.drawable.ripple_effect_green_button);
                                    updateBtn.setEnabled(true);

                                    undeliverableBtn.setBackgroundResource(R.drawable.ripple_effect_green_button);
                                    undeliverableBtn.setEnabled(true);
                                }
                            }
                        }
                    }

                    // Reparsing and writing the count back normalizes it, for example "007"
                    // becomes "7". Writing fires the count watcher again. With validation off and
                    // a mismatch, the field is left as typed.
                    if (!"".equals(updateCountET.getText().toString())) {
                        int actualCount = 0;
                        int count = 0;

                        // Only an empty field becomes "0"; other text is parsed as typed.
                        String filtered_actual_count = (!"".equals(updateCountET.getText().toString().trim())) ? updateCountET.getText().toString() : "0";
                        actualCount = Integer.parseInt(filtered_actual_count);

                        String filtered_count = (cartonCount.getText() != null && !"".equals(cartonCount.getText().toString().trim())) ? cartonCount.getText().toString().trim() : "0";
                        count = Integer.parseInt(filtered_count);


                        if (actualCount != count) {

                            if (isQtyValidated) {
                                Toast.makeText(UpdatePodMilkrunActivity.this, OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("dialog_milkrun_shipment_wrong_qty"), Toast.LENGTH_SHORT).show();

                                updateCountET.setText(String.valueOf(actualCount));
                            }

                        } else {
                            reasonCodeLayout.setVisibility(View.GONE);
                            updateCountET.setText(String.valueOf(actualCount));
                        }
                    }
                }
            }
        });

        // Loader or recipient name field; its label and hint switch between loader (ETD) and
        // recipient (ETA) further down.
        updateRecipientET = (EditText) findViewById(R.id.updatepod_edittext_recipient);
        // Name watcher. It keeps recipientName trimmed and, when a photo and a count exist,
        // enables both buttons on every branch; a mismatch with no reason under validation also
        // shows the wrong-quantity toast.
        updateRecipientET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                if (s.length() > 0) {
                    recipientName = s.toString().trim();

                    if (filePathList.size() > 0 || isUploaded) {
                        if (!"".equals(updateCountET.getText().toString())) {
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
                        }
                    }
                } else {
                    recipientName = "";
                }
            }
        });

        // Name field focus listener. On focus gain it applies the same enable rule as the count
        // field.
        updateRecipientET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (isUploaded || filePathList.size() > 0) {

                        if(!"".equals(updateCountET.getText().toString())) {
                            if (!"".equals(updateRecipientET.getText().toString())
                            		|| ("ETD".equals(orderStatus) && isLdrOpt)
                            		|| (!"".equals(updateRecipientET.getText().toString()) || ("ETA".equals(orderStatus) && isRcvrOpt))) {

                                updateBtn.setBackgroundResource(R.drawable.ripple_effect_green_button);
                                updateBtn.setEnabled(true);

                                undeliverableBtn.setBackgroundResource(R.drawable.ripple_effect_green_button);
                                undeliverableBtn.setEnabled(true);
                            }
                        }
                    }
                } else {
                    // On focus loss an empty name resets the field's background and greys Update
                    // under validation; without validation Update stays green.
                    String recipientNames = updateRecipientET.getText().toString().trim();
                    if("".equals(recipientNames)) {
                        updateRecipientET.setBackgroundResource(R.drawable.edittext_round_def);
                        if (isQtyValidated) {
                            updateBtn.setBackgroundResource(R.drawable.ripple_effect_grey_button);
                            updateBtn.setEnabled(false);

                        } else {
                            updateBtn.setBackgroundResource(R.drawable.ripple_effect_green_button);
                            updateBtn.setEnabled(true);
                        }

                        undeliverableBtn.setBackgroundResource(R.drawable.ripple_effect_green_button);
                        undeliverableBtn.setEnabled(true);
                    } else {
                        // A filled name gets the filled-field background and the same button logic
                        // as the name watcher.
                        updateRecipientET.setBackgroundResource(R.drawable.edittext_round);
                        if (filePathList.size() > 0 || isUploaded) {
                            if (!"".equals(updateCountET.getText().toString())) {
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
                            }
                        }
                    }
                }
            }
        });

        TextView addr = (TextView) findViewById(R.id.update_address);
        addr.setTypeface(hurmeBoldFace);


        TextView eventDateTV = (TextView) findViewById(R.id.update_eventDate);
        // cartonCount is used by the watchers above, but their callbacks only run after onCreate
        // has assigned it.
        cartonCount = (TextView) findViewById(R.id.update_cartoncount);

        TextView shipment_nbr_lbl = (TextView) findViewById(R.id.shipment_nbr_label);

        // With VPO grouping on and a non-empty VPO on the first shipment, the title shows that VPO
        // followed by " (CL)"; otherwise it shows the localized multi-drop title.
        if (OPSettingInfo.isVpoGroupingEnabled(getApplicationContext()) && shipmentInfoMilkRun.getMilkRunShipmentList().get(0).getVpo() != null && !shipmentInfoMilkRun.getMilkRunShipmentList().get(0).getVpo().equals("")) {
            shipment_nbr_lbl.setText(shipmentInfoMilkRun.getMilkRunShipmentList().get(0).getVpo() + " " + "(CL)");
        } else {
            shipment_nbr_lbl.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("multi_drop_title_label"));
        }






        title.setText(
                ((OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("shipment_details")).toUpperCase())
        );
        title.setTypeface(hurmeBoldFace);

        choosePicBtn = (Button) findViewById(R.id.updatepod_btn_choosepic);
        newPhotoBtn = (Button) findViewById(R.id.updatepod_btn_newphoto);
        imglayout = (LinearLayout) findViewById(R.id.updatepod_img_layout);
        takeDocPhotoButton = (Button) findViewById(R.id.updatepod_btn_doc);
        LinearLayout documentButtonLayout = (LinearLayout) findViewById(R.id.document_button_layout);

        TextView pickupTimeTV = (TextView) findViewById(R.id.update_pickup_time);
        TextView pickupStatusTV = (TextView) findViewById(R.id.update_pickup_status);
        TextView deliveryStatusTV = (TextView) findViewById(R.id.update_delivery_status);
        LinearLayout actualPickupLayout = (LinearLayout) findViewById(R.id.actual_pickup_layout);
        TextView pickupTimeActTv = (TextView) findViewById(R.id.update_pickup_time_actual);

        LinearLayout pickupImgsLayout = (LinearLayout) findViewById(R.id.updatepod_pickupimgs_layout);
        LinearLayout deliveryImgsLayout = (LinearLayout) findViewById(R.id.updatepod_deliveryimgs_layout);
        TextView pickupImgLabelTV = (TextView) findViewById(R.id.pickup_pod_img_label);
        TextView deliveryImgLabelTV = (TextView) findViewById(R.id.deliver_pod_img_label);

        pickupImgLabelTV.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("pickup_pod_label"));
        deliveryImgLabelTV.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("delivery_pod_label"));

        pickupImgLabelTV.setVisibility(View.GONE);
        deliveryImgLabelTV.setVisibility(View.GONE);


        // Planned pickup time, shown in readable form with "T" as the separator argument, or "N/A"
        // when missing.
        if (etdDate != null && !"".equals(etdDate)) {
            pickupTimeTV.setText(Utils.getHumanReadableDateTimeFormatV2(etdDate,
                    getApplicationContext(), "T"));
        } else {
            pickupTimeTV.setText("N/A");
        }

        if (actualPickupDate != null && !"".equals(actualPickupDate)) {
            pickupTimeActTv.setText(Utils.getHumanReadableDateTimeFormatV2(actualPickupDate,
                    getApplicationContext(), "T"));
        } else {
            pickupTimeActTv.setText("N/A");
        }

        // A recorded delivery date wins over the event date; "--" is shown when both are missing.
        if (actualDeliveryDate != null && !"".equals(actualDeliveryDate)) {
	            if (actualDeliveryDate != null && !"".equals(actualDeliveryDate)) {
	                        eventDateTV.setText(Utils.getHumanReadableDateTimeFormatV2(
	                                actualDeliveryDate, getApplicationContext(), "T"));
	                    } else {
	                            eventDateTV.setText("--");
	                        }
        } else {
            if (eventDate != null && !"".equals(eventDate)) {
                eventDateTV.setText(Utils.getHumanReadableDateTimeFormatV2(
                        eventDate, getApplicationContext(), "T"));
            } else {
                eventDateTV.setText("--");
            }
        }

			// ETD has three layouts: a pending loading request shows only the load button;
			// otherwise an available stop-load shows only the stop button; otherwise the pickup
			// form is shown without the undeliverable button.
			if("ETD".equals(orderStatus)) {

		            if(isLoadingRequested) {

		                loadUnloadButton.setVisibility(View.VISIBLE);
		                loadUnloadButton.setEnabled(true);

		                loadUnloadButton.setBackgroundResource(R.drawable.ripple_effect_main_button);
		                updateBtn.setVisibility(View.GONE);

		                updateAndUndeliverLayout.setVisibility(View.GONE);

		                layout2.setVisibility(View.GONE);

		                actualCountValLayout.setVisibility(View.GONE);
		                loaderRecipientLayout.setVisibility(View.GONE);

		                uploadImageLayout.setVisibility(View.GONE);
		                
		                loadUnloadButton.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("button_load_text"));
		            } else {
		            	if (this.isStopLoadAvailable) {
		            		loadUnloadButton.setVisibility(View.VISIBLE);
		                    loadUnloadButton.setEnabled(true);

		                    loadUnloadButton.setBackgroundResource(R.drawable.ripple_effect_main_button);
		                    updateBtn.setVisibility(View.GONE);

		                    updateAndUndeliverLayout.setVisibility(View.GONE);

		                    layout2.setVisibility(View.GONE);

		                    actualCountValLayout.setVisibility(View.GONE);
		                    loaderRecipientLayout.setVisibility(View.GONE);

		                    uploadImageLayout.setVisibility(View.GONE);

		                    loadUnloadButton.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("button_stop_load_text"));
		            	} else {
		            		loadUnloadButton.setVisibility(View.GONE);
			                loadUnloadButton.setEnabled(false);

		                    updateBtn.setVisibility(View.VISIBLE);

		                    layout2.setVisibility(View.VISIBLE);

		                    actualCountValLayout.setVisibility(View.VISIBLE);
		                    loaderRecipientLayout.setVisibility(View.VISIBLE);

		                    uploadImageLayout.setVisibility(View.VISIBLE);

		                    updateAndUndeliverLayout.setVisibility(View.VISIBLE);
		                    undeliverableBtn.setVisibility(View.GONE);
		            	}
		            }

					// Pickup view texts: estimated times, the submit-pickup label, and loader
					// wording for the name field.
					actualPickupLayout.setVisibility(View.GONE);
					pickupStatusTV.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("estimated_pickup"));
					deliveryStatusTV.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("estimated_delivery"));
					updateBtn.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("submit_pickup"));

					recipientlbl.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("loader"));
					updateRecipientET.setHint(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("toast_enter_loader"));

					// Only the first maxAllowedPodNum pictures get a preview and a file id, but
					// every one is kept in pickupPicInfos. For example, five saved pictures with a
					// limit of 3 give three previews, three ids and five entries.
					try {
						if (this.pickupPics != null && !"".equals(this.pickupPics)) {
							JSONArray pickupPics = new JSONArray(this.pickupPics);

							PickupPicInfo picInfo = null;
							// optJSONObject yields null for an element that is not an object, and
							// the next line reads from it.
							for (int i = 0; i < pickupPics.length(); i++) {
								JSONObject pod = pickupPics.optJSONObject(i);
								picInfo = new PickupPicInfo();
								picInfo.setFileId(pod.optString("fileId"));
								picInfo.setFileName(pod.optString("fileName"));
								this.pickupPicInfos.add(picInfo);

								// Any shown saved picture marks the step as uploaded. The preview
								// path is PicDir plus the saved file name; setItemImageLayout
								// falls back to "<fileId>.jpg" and then to a download.
								if (i < maxAllowedPodNum) {
									fileIds.add(picInfo.getFileId());
									this.isUploaded = true;
									File src = new File(this.PicDir, picInfo.getFileName());
									setItemImageLayout(imglayout, src.getAbsolutePath(), picInfo.getFileId());
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

					// Pickup address through ShipmentUtil, with "--" as the fallback.
					addr.setText(ShipmentUtil.getAddress(shipmentInfoMilkRun.getPickupAddress(), "--"));

					
				} else if("ETA".equals(orderStatus)) {

					// ETA mirrors ETD: a pending unloading request shows only the unload button,
					// an available finish-unloading shows only that button, otherwise the delivery
					// form is shown.
					if (isUnloadingRequested) {
						loadUnloadButton.setVisibility(View.VISIBLE);
						loadUnloadButton.setEnabled(true);

						loadUnloadButton.setBackgroundResource(R.drawable.ripple_effect_main_button);
						updateBtn.setVisibility(View.GONE);

						layout2.setVisibility(View.GONE);

						actualCountValLayout.setVisibility(View.GONE);
						loaderRecipientLayout.setVisibility(View.GONE);
						updateAndUndeliverLayout.setVisibility(View.GONE);
						uploadImageLayout.setVisibility(View.GONE);
		                
		                loadUnloadButton.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("button_unload_text"));
					} else {
						if (isFinishUnloadingAvailable) {
							loadUnloadButton.setVisibility(View.VISIBLE);
		                    loadUnloadButton.setEnabled(true);

		                    loadUnloadButton.setBackgroundResource(R.drawable.ripple_effect_main_button);
		                    updateBtn.setVisibility(View.GONE);

		                    updateAndUndeliverLayout.setVisibility(View.GONE);

		                    layout2.setVisibility(View.GONE);

		                    actualCountValLayout.setVisibility(View.GONE);
		                    loaderRecipientLayout.setVisibility(View.GONE);

		                    uploadImageLayout.setVisibility(View.GONE);

		                    loadUnloadButton.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("button_finish_unloading_text"));
		            	} else {
		            		
		            		loadUnloadButton.setVisibility(View.GONE);
			                loadUnloadButton.setEnabled(false);

		                    updateBtn.setVisibility(View.VISIBLE);

		                    layout2.setVisibility(View.VISIBLE);

		                    actualCountValLayout.setVisibility(View.VISIBLE);
		                    loaderRecipientLayout.setVisibility(View.VISIBLE);

		                    uploadImageLayout.setVisibility(View.VISIBLE);

		                    updateAndUndeliverLayout.setVisibility(View.VISIBLE);
		                    undeliverableBtn.setVisibility(View.GONE);
		            	}
					}

					// Delivery view texts: actual pickup, estimated delivery, the submit-delivery
					// label, and recipient wording.
					actualPickupLayout.setVisibility(View.VISIBLE);
					pickupStatusTV.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("actual_pickup"));
					deliveryStatusTV.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("estimated_delivery"));
					updateBtn.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("submit_delivery"));

					recipientlbl.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("recipienttv"));
					updateRecipientET.setHint(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("toast_enter_recipient"));

					// Saved delivery pictures follow the same limit rule as the pickup pictures
					// above.
					try {
						if (this.deliveryPics != null && !"".equals(this.deliveryPics)) {
							JSONArray deliveryPics = new JSONArray(this.deliveryPics);

							DeliveryPicInfo picInfo = null;
							for (int i = 0; i < deliveryPics.length(); i++) {
								JSONObject pod = deliveryPics.optJSONObject(i);
								picInfo = new DeliveryPicInfo();
								picInfo.setFileId(pod.optString("fileId"));
								picInfo.setFileName(pod.optString("fileName"));
								this.deliveryPicInfos.add(picInfo);

								if (i < maxAllowedPodNum) {
									this.fileIds.add(picInfo.getFileId());
									this.isUploaded = true;
									File src = new File(this.PicDir, picInfo.getFileName());
									setItemImageLayout(imglayout, src.getAbsolutePath(), picInfo.getFileId());
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

					// The drop address joins line1, cityLocality, province and country with ", ",
					// skipping empty parts; optString returns "" for a missing key. For example
					// {"line1":"1 Main St","cityLocality":"Springfield","country":"X"} shows "1
					// Main St, Springfield, X". Text that is not valid JSON shows "--".
					try {
						JSONObject dropAddr = new JSONObject(shipmentInfoMilkRun.getDeliveryAddress());

						String addrStr = "";
						String line1 = dropAddr.optString("line1");
						if (line1 != null && !line1.equals("")) {
							addrStr += line1;
						}

						String city = dropAddr.optString("cityLocality");
						if (city != null && !city.equals("")) {
							addrStr += ", " + city;
						}

						String state = dropAddr.optString("province");
						if (state != null && !state.equals("")) {
							addrStr += ", " + state;
						}

						String country = dropAddr.optString("country");
						if (country != null && !country.equals("")) {
							addrStr += ", " + country;
						}

						addr.setText(addrStr);
					} catch (JSONException e) {
						addr.setText("--");
						e.printStackTrace();
					}

				} else if ("DELIVERED".equals(orderStatus)) {
					
					// DELIVERED is read-only: Update is relabelled "back" and only closes the
					// screen, the count, name and photo pickers are hidden, and both saved picture
					// strips are shown.
					actualPickupLayout.setVisibility(View.VISIBLE);
					loadUnloadButton.setVisibility(View.GONE);
	                loadUnloadButton.setEnabled(false);

					pickupStatusTV.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("actual_pickup"));
					deliveryStatusTV.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("actual_delivery"));
					updateBtn.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("back"));

					layout2.setVisibility(View.VISIBLE);

					actualCountValLayout.setVisibility(View.GONE);
					loaderRecipientLayout.setVisibility(View.GONE);
					imgPickLayout.setVisibility(View.GONE);

					updateBtn.setEnabled(true);
					updateBtn.setBackgroundResource(R.drawable.ripple_effect_green_button);

					pickupImgsLayout.setVisibility(View.VISIBLE);
					deliveryImgsLayout.setVisibility(View.VISIBLE);
					
					updateAndUndeliverLayout.setVisibility(View.VISIBLE);
					undeliverableBtn.setVisibility(View.GONE);

					// The pickup and delivery strip helpers find each file as "<fileId>.jpg" in
					// PicDir, and their labels appear only when the array is non-empty.
					try {
						if (this.pickupPics != null && !"".equals(this.pickupPics)) {
							JSONArray pickupPics = new JSONArray(this.pickupPics);
							
							if (pickupPics.length() > 0) {
								pickupImgLabelTV.setVisibility(View.VISIBLE);
							}

							PickupPicInfo picInfo = null;
							for (int i = 0; i < pickupPics.length(); i++) {
								JSONObject pod = pickupPics.optJSONObject(i);
								picInfo = new PickupPicInfo();
								picInfo.setFileId(pod.optString("fileId"));
								picInfo.setFileName(pod.optString("fileName"));
								this.pickupPicInfos.add(picInfo);

								if (i < maxAllowedPodNum) {
									setPickupItemImageLayout(pickupImgsLayout, picInfo.getFileName(), picInfo.getFileId());
								}
							}
						}

						if (this.deliveryPics != null && !"".equals(this.deliveryPics)) {
							JSONArray deliveryPics = new JSONArray(this.deliveryPics);
							
							if (deliveryPics.length() > 0) {
								deliveryImgLabelTV.setVisibility(View.VISIBLE);
							}

							DeliveryPicInfo picInfo = null;
							for (int i = 0; i < deliveryPics.length(); i++) {
								JSONObject pod = deliveryPics.optJSONObject(i);
								picInfo = new DeliveryPicInfo();
								picInfo.setFileId(pod.optString("fileId"));
								picInfo.setFileName(pod.optString("fileName"));
								this.deliveryPicInfos.add(picInfo);

								if (i < maxAllowedPodNum) {
									setDeliveryItemImageLayout(deliveryImgsLayout, picInfo.getFileName(), picInfo.getFileId());
								}
							}
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}


					try {
						JSONObject dropAddr = new JSONObject(shipmentInfoMilkRun.getDeliveryAddress());

						String addrStr = "";
						String line1 = dropAddr.optString("line1");
						if (line1 != null && !line1.equals("")) {
							addrStr += line1;
						}

						String city = dropAddr.optString("cityLocality");
						if (city != null && !city.equals("")) {
							addrStr += ", " + city;
						}

						String state = dropAddr.optString("province");
						if (state != null && !state.equals("")) {
							addrStr += ", " + state;
						}

						String country = dropAddr.optString("country");
						if (country != null && !country.equals("")) {
							addrStr += ", " + country;
						}

						addr.setText(addrStr);
					} catch (JSONException e) {
						addr.setText("--");
						e.printStackTrace();
					}
				}


		// One shared listener handles every button and switches on the view id.
		setBtn.setOnClickListener(clickListener);
		updateBtn.setOnClickListener(clickListener);
		undeliverableBtn.setOnClickListener(clickListener);
		backBtn.setOnClickListener(clickListener);
		loadUnloadButton.setOnClickListener(clickListener);

		progressBar = (ProgressBar) findViewById(R.id.update_pd);
		statusTV = (TextView) findViewById(R.id.status);
		statusTV.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("progress_submitting"));

		choosePicBtn.setOnClickListener(clickListener);
		newPhotoBtn.setOnClickListener(clickListener);
		takeDocPhotoButton.setOnClickListener(clickListener);

		TextView unit_count = (TextView) findViewById(R.id.unit_count);

		TextView actual_unit_count = (TextView) findViewById(R.id.actual_unit_count);
		actual_unit_count.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("actual_unitcount"));
		
		TextView galleryLabel = (TextView) findViewById(R.id.gallery_label);
		galleryLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("label_gallery"));
		
		TextView newPhotoLabel = (TextView) findViewById(R.id.new_photo);
		newPhotoLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("label_new_photo"));
		
		TextView newDocLabel = (TextView) findViewById(R.id.new_doc);
		newDocLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("doc_photo"));

		// Total expected count, summed per shipment by that shipment's own status: ETD adds its
		// carton count; ETA adds its carton count when pickup is disabled, otherwise its picked-up
		// unit count; DELIVERED adds its delivered unit count; any other status adds its carton
		// count. For example, two ETA shipments, one with pickup disabled and 10 cartons and one
		// with 7 picked-up units, give 17.
		int totalCount = 0;

		for (ShipmentInfo shipment : shipmentInfoMilkRun.getMilkRunShipmentList()) {
			if (shipment.getShipmentStatus().equals("ETD")) {
				totalCount = totalCount + shipment.getCartonCount();
			} else if (shipment.getShipmentStatus().equals("ETA")) {
				if (shipment.isPickupDisabled()) {
					totalCount = totalCount + shipment.getCartonCount();
				} else {
					totalCount = totalCount + shipment.getPickupUnitCount();
				}
			} else if (shipment.getShipmentStatus().equals("DELIVERED")) {
				totalCount = totalCount + shipment.getDeliveredUnitCount();
			} else {
				totalCount = totalCount + shipment.getCartonCount();
			}
		}

		unit_count.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("total_carton_count_label"));

		cartonCount.setText(String.valueOf(totalCount));

		TextView total_shipments = (TextView) findViewById(R.id.total_milkrun_shipment);
		// Shipment count followed by the uppercased label, for example "3 SHIPMENTS".
		total_shipments.setText(String.valueOf(shipmentInfoMilkRun.getMilkRunShipmentList().size()) + " " + (OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("shipments_label")).toUpperCase());

		// onNetworkStateChange is called on later network changes.
		OPNetworkChangeReceiver.init(getApplicationContext(), this);
		
		// Refresh period from settings: "On" reads minutes and multiplies by 60 (for example "5"
		// gives 300), "Off" disables refresh, any other option reads seconds, and a missing value
		// falls back to 300. parseInt throws on a stored value that is not a number.
		if (OPSettingInfo.isAutoRefreshStored(getApplicationContext())) {
            String autoRefresh = OPSettingInfo.getAutoRefresh(getApplicationContext());
            switch (autoRefresh) {
                case "On":
                    this.isRefreshEnabled = true;
                    String refreshSecondsOnOpt = OPSettingInfo.getAutoRefreshOnValue(getApplicationContext());

                    if (refreshSecondsOnOpt != null && !refreshSecondsOnOpt.equals("")) {
                        this.refreshSeconds = Integer.parseInt(refreshSecondsOnOpt);
                        this.refreshSeconds *= 60;
                    } else {
                        this.refreshSeconds = 300;
                    }
                    break;
                case "Off":
                    this.isRefreshEnabled = false;
                    break;
                default:
                    this.isRefreshEnabled = true;
                    String refreshSeconds = OPSettingInfo.getRefreshSeconds(getApplicationContext());

                    if (refreshSeconds != null && !refreshSeconds.equals("")) {
                        this.refreshSeconds = Integer.parseInt(refreshSeconds);
                    } else {
                        this.refreshSeconds = 300;
                    }
                    break;
            }
        } else {
            this.isRefreshEnabled = true;
            String refreshSeconds = OPSettingInfo.getRefreshSeconds(getApplicationContext());

            if (refreshSeconds != null && !refreshSeconds.equals("")) {
                this.refreshSeconds = Integer.parseInt(refreshSeconds);
            } else {
                this.refreshSeconds = 300;
            }
        }
		
		// When the system says a rationale should be shown, only a toast appears and no permission
		// request is made at this point.
		if (ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			Log.d("UpdatePodMkActivity", "IKT-storage permission granted");
		} else {
			if (ActivityCompat.shouldShowRequestPermissionRationale(UpdatePodMilkrunActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            	Toast.makeText(UpdatePodMilkrunActivity.this, OPLanguageHandler.getInstance(UpdatePodMilkrunActivity.this).getStringValue("storage_access_needed_toast"), Toast.LENGTH_SHORT).show();
            } else {
            	ActivityCompat.requestPermissions(UpdatePodMilkrunActivity.this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_STORAGE);
            }
		}
        
        // Writing the total into the count field fires the count watcher, which needs
        // reasonCodeLayout and cartonCount, both already set by now.
        if (isPrepop) {
        	updateCountET.setText(String.valueOf(totalCount));
        	if (loaderRecipientLayout.getVisibility() == View.GONE) {
        		if( isUploaded ) {
            		updateBtn.setBackgroundResource(R.drawable.ripple_effect_green_button);
                    updateBtn.setEnabled(true);
            	}
        	}
        }

        // Registration pairs with the unregister in onDestroy.
        receiverSwitchPhoneNum = new SwitchPhoneNumberReceiver();

        registerReceiver(receiverSwitchPhoneNum, filterSwitchPhoneNum);
        // Restores previews for photos still waiting in the undo list or the upload queue for this
        // step; each one goes into filePathList and sets isUploaded.
        updatePodImageFromUndo();
        updatePodImageFromQueue();

        RelativeLayout updateButtonLayout = (RelativeLayout) findViewById(R.id.update_button_layout);

        Animation slideUpAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up);

        updateButtonLayout.startAnimation(slideUpAnim);
    }

    /**
     * Click handler for every button. Location is resolved first so the load and unload events can
     * use it.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {

            String latitude, longitude;

            // Without a live fix, the coordinates stored in OPSettingInfo are used.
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

                // Stops the running undo timer and reopens the screen with the group snapshot
                // saved in that undo entry, taken before the event changed any status.
                case R.id.undo_container_layout:

                    Log.d("UpdatePodMkActivity", "onClick: IKT-undo is clicked");

                    OPUndoTimer undoTimer =
                            OPUndoManager.getInstance().findUndoTimerForShipmentId(getMilkrunShipmentId());


                    if (undoTimer != null) {

                        undoTimer.stop();

                        ShipmentInfoMilkRun shipmentInfoMilkRun = undoTimer.getUndoInfo().getShipmentInfoMilkRun();

                        reloadActivity(shipmentInfoMilkRun);
                    }

                    break;

                case R.id.updatepod_reasoncode_layout:

                    // Disabled until onActivityResult re-enables it, so a double tap cannot open
                    // two pickers; the result comes back under request code 117.
                    reasonCodeLayout.setEnabled(false);

                    i = new Intent(UpdatePodMilkrunActivity.this, ReasonCodeDialogActivity.class);
                    i.putExtra("reason_code_dialog_type", "reason_code_dialog_type_shipment");
                    startActivityForResult(i, 117);
                    overridePendingTransition(R.anim.bottomin, R.anim.normal);

                    break;

                case R.id.updatepod_edittext_updatetime:
                    showDialog();
                    break;
                // Update click. In order: DELIVERED just closes, a receipt-required delivery is
                // refused, missing photos are refused, then the count and name are validated
                // before the submission starts.
                case R.id.btn_update:
                    if ("DELIVERED".equals(orderStatus)) {

                        finish();
                        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                        return;
                    }

                    // A selected shipment that needs a receipt at ETA cannot be submitted from
                    // this screen.
                    if (isPodTwoDotO()) {

                        Toast.makeText(UpdatePodMilkrunActivity.this, OPLanguageHandler.getInstance
                                (getApplicationContext()).getStringValue("pod_2_0_milkrun_toast") ,
                                Toast.LENGTH_SHORT).show();

                        return;
                    }


                    if (!isUploaded) {
                        Toast.makeText(UpdatePodMilkrunActivity.this, OPLanguageHandler.getInstance
                                (getApplicationContext()).getStringValue("toast_image_uploading"),
                                Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // Both buttons are disabled before the field checks run.
                    updateBtn.setEnabled(false);
                    undeliverableBtn.setEnabled(false);


                    // Count checks in order: empty, more than 6 characters (for example
                    // "1234567"), then zero; each one shows a toast and returns.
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

                        // A matching count clears any reason. A mismatch under validation shows a
                        // dialog that cannot be cancelled and stops; its OK greys out Update.
                        // Without validation the reason is cleared and the submission goes on.
                        if (updateCountET.getText().toString().trim().equals(cartonCount.getText().toString())) {
                            reasonCode = "";
                        } else {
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

                        // The name is required unless it is optional for this status: loader at
                        // ETD, recipient at ETA.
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


                    // Inputs stay locked while the submission is in progress.
                    choosePicBtn.setEnabled(false);
                    newPhotoBtn.setEnabled(false);
                    updateCountET.setEnabled(false);
                    updateRecipientET.setEnabled(false);

                    if (orderStatus.equals("ETA")) {

                        // If any shipment has signatures enabled, the pad opens first, and its
                        // result comes back under request code 34; otherwise the update is sent at
                        // once.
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

                // Gallery click: normalizes the count like the camera path, recomputes the
                // buttons, then opens the picker unless the photo limit is reached.
                case R.id.updatepod_btn_choosepic:

                    choosePicBtn.setEnabled(false);

                    cameraMode = "camera_mode_none";

                    // An empty count field is treated as 0, as on the camera path. Text that is
                    // not numeric still throws NumberFormatException.
                    String cartonNumStr = updateCountET.getText().toString().trim();
                    int cartonNum = "".equals(cartonNumStr) ? 0 : Integer.parseInt(cartonNumStr);
                    int expectedCount = 0;
                    if (cartonCount.getText() == null || "".equals(cartonCount.getText().toString().trim())) {

                        expectedCount = 0;
                    } else {

                        expectedCount = Integer.parseInt(cartonCount.getText().toString().trim());
                    }

                    // A matching count clears the reason and is written back in plain form, for
                    // example "010" becomes "10".
                    if (cartonNum == expectedCount) {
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

                    // With at least one photo, the buttons follow the count and name rules; with
                    // none, Update is grey and undeliverable stays enabled.
                    if (filePathList.size() > 0) {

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

                    // At the limit the picker is not opened; the button is re-enabled so it can be
                    // tried again after a deletion.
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

                    // Image picker intent; multiple selection is allowed from API 18, and several
                    // picks arrive as clip data.
                    Intent i2 = new Intent(Intent.ACTION_GET_CONTENT, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    i2.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                    if (Build.VERSION.SDK_INT >= 18) {
                        i2.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                    }

                    startActivityForResult(i2, SELECT_PICTURE);

                    break;
                // Document and photo clicks share onCameraButtonTapped, and only the mode differs;
                // the mode decides the picture type used when the photo is stored.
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

                // Undeliverable click: DELIVERED just closes; otherwise photos are required,
                // inputs are locked, and the reason screen opens under request code 114.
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

                    startActivityForResult(i, 114);
                    overridePendingTransition(R.anim.bottomin, R.anim.normal);

                    break;
                // The action is chosen by comparing the button text with the localized labels, so
                // the label set in onCreate or after an event selects the event. Each event
                // follows one routing: online with a queue already held for these ids, it joins
                // the queue; online without one, it becomes an undo entry if undo is on, otherwise
                // it is sent now; offline, it becomes an undo entry if undo is on, otherwise it is
                // queued.
                case R.id.btn_load_unload:

                    if (loadUnloadButton.getText().equals(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("button_load_text"))) {

                        if (isOnline) {
                            // The queue check uses all shipment ids in the form "[12, 34]".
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

                // Any other view id is ignored.
                default:
                    break;
            }
        }
    };

	/**
	 * Receives the results of OPImageCompressor for camera, gallery and signature images.
	 */
	private OPImageCompressor.OPImageCompressorListener imageCompressionListener = new OPImageCompressor.OPImageCompressorListener() {

		// Shows indeterminate progress while compressing; createUndoPodUpload or createPodQueue
		// hides it again.
		@Override
		public void onStart() {
			uploadImageProgressbar.setVisibility(View.VISIBLE);
			uploadImageProgressbar.setIndeterminate(true);
		}

		// Once the limit is reached a non-final image only raises a toast and is neither shown nor
		// stored. isLast is passed where the storing helpers take isSignature, so such an image is
		// stored with type "Signature", gets no preview and starts the submission.
		@Override
		public void onCompressed(String filePath, boolean isLast, String fileId) {
			// Check if pictures exceed limit
            if(filePathList.size() >= maxAllowedPodNum && !isLast){//dont show toast if is last
				String message = String.format(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("max_picture_allowed_toast"), maxAllowedPodNum);
				Toast toast = Toast.makeText(UpdatePodMilkrunActivity.this, message, Toast.LENGTH_SHORT);
				toast.show();
			}else{
				if(isOnline){
                    // Network class and type are read only for the test-environment toast and for
                    // choosing a branch; each branch stores the file the same way, as an undo
                    // entry when undo is on, otherwise as a queued upload.
                    String cNetworkType = SystemUtils.getNetworkClass(UpdatePodMilkrunActivity.this.context);
                    String cSignalRangeNetworkType = SystemUtils.getNetworkType(getApplicationContext());
                    String text = "";
                    if(SystemUtils.isUAT(getApplicationContext())) {
                        text = cNetworkType + ", " + "Network Type: " + SystemUtils.getNetworkTypeName(getApplicationContext());
                        Toast.makeText(UpdatePodMilkrunActivity.this, text, Toast.LENGTH_LONG).show();
                    }

                    // The preview is added before storing, so filePathList already includes the
                    // new path when the buttons are recomputed.
                    if(!isLast)
                        setItemImageLayout(imglayout, filePath, "");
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
                // After the final image is stored, the pickup or delivery update is submitted.
                if(isLast){
                    processUpdatePod();
                }
			}
		}
	};

    /**
     * Sets isStopLoadAvailable when a selected shipment offers stop-load and its status id is not
     * 22, and appends that id to stopLoadingShipmentIds; the flag is never set back to false here.
     */
    private void checkIsStopLoadingAvailable(){
        List<ShipmentInfo> shipmentInfos=shipmentInfoMilkRun.getMilkRunShipmentList();
        for(ShipmentInfo info : shipmentInfos){
            if(info.isStopLoadAvailable() &&info.getStatusId()!=22 && info.isSelected()){
                isStopLoadAvailable=true;
                stopLoadingShipmentIds.add(info.getId());
            }
        }
    }

    /**
     * Previews undo photos kept under this group's key whose picture type equals orderStatus;
     * document and signature entries carry other types and are not shown here.
     */
    private void updatePodImageFromUndo(){
        List<OPUndoPicInfo> undoPicList = OPUndoManager.getInstance().getUndoPicForShipmentId(getApplicationContext(),getMilkrunShipmentId());
        if(undoPicList!=null && undoPicList.size()>0){
            for(OPUndoPicInfo picInfo : undoPicList){
                if(picInfo.getShipmentStatus().equals(orderStatus)){
                    isUploaded=true;
                    setItemImageLayout(imglayout,picInfo.getPath(),"");
                }
            }
        }
    }

    /**
     * The queue lookup key is the bracketed list of all ids, for example "[12, 34]", together with
     * the status.
     */
    private void updatePodImageFromQueue(){
        List<OPePodQueueInfo> podQueueInfoList=OPDatabaseHandler.getInstance(getApplicationContext()).getPodQueueForShipmentId(Arrays.toString(getMilkrunShipmentIdGroup()),orderStatus);
        for(OPePodQueueInfo info : podQueueInfoList){
            isUploaded=true;
            setItemImageLayout(imglayout,info.getPath(),"");
        }
    }

    /**
     * Joins the ids of selected shipments with no separator, for example 12 and 34 give "1234";
     * the undo manager uses this as the group's key.
     */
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

    /**
     * Same as the stop-load check, for finish-unloading and status id 24.
     */
    private void checkIsFinishUnloadingAvailable(){
        List<ShipmentInfo> shipmentInfos=shipmentInfoMilkRun.getMilkRunShipmentList();
        for(ShipmentInfo info : shipmentInfos){
            if(info.isFinishUnloadingAvailable() &&info.getStatusId()!=24 && info.isSelected()){
                isFinishUnloadingAvailable=true;
                finishUnloadingShipmentIds.add(info.getId());
            }
        }
    }

    /**
     * Status id of the first shipment, used when choosing the tab on back navigation.
     */
    private int getMilkrunShipmentStatusId(){
        return shipmentInfoMilkRun.getMilkRunShipmentList().get(0).getStatusId();
    }

    /**
     * The camera grant opens the camera directly; the storage, limit and count checks already ran
     * in onCameraButtonTapped before the request was made.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_CAMERA: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("UpdatePodMkActivity","IKT-access camera: granted by user");
                    openPhotoCamera();

                } else {
                    Log.d("UpdatePodMkActivity","IKT-access camera: not granted by user");
                    Toast.makeText(UpdatePodMilkrunActivity.this,OPLanguageHandler.getInstance(UpdatePodMilkrunActivity.this).getStringValue("camera_access_not_granted_toast"),Toast.LENGTH_LONG).show();
                    newPhotoBtn.setEnabled(true);
                    takeDocPhotoButton.setEnabled(true);
                }
                return;
            }
            // The storage result only logs or warns; nothing waits on it.
            case MY_PERMISSIONS_REQUEST_STORAGE: {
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


    /**
     * Starts a full-size capture into a new file in the photo folder, named after the current time
     * in seconds.
     */
    private void openPhotoCamera(){
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        String filename = Long.valueOf(System.currentTimeMillis() / 1000).toString();
        String PicDir=Environment.getExternalStorageDirectory().getAbsolutePath()+"/openport/photo/";
        File directory = new File(PicDir);
        // create sub folder
        if (!directory.exists()) {
            directory.mkdirs();
        }

        picture=new File(directory,filename+".jpg");
        // Before Android N a file Uri is passed; from N on, a FileProvider content Uri is used,
        // because the platform rejects file Uris shared with another app.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Build.VERSION.SDK_INT < Build.VERSION_CODES.N ? Uri.fromFile(picture) : FileProvider.getUriForFile(getApplicationContext(),"com.zalritra.delivery.provider", picture));
        startActivityForResult(intent, TAKE_PHOTO);

    }

    /**
     * Asks the shipment list to reload and show the given tab. A true isRewarded also resets the
     * stored reward-animation flag before sending.
     */
    private void sendReloadDataBroadcast(int selectedFragmentIndex,boolean needRefresh,boolean isRewarded){
        if(isRewarded){
            OPSettingInfo.setRewardAnimationPlayed(getApplicationContext(),false);
        }
        Intent intent = new Intent("com.zalritra.delivery.RELOAD_DATA_INTENT_FILTER");
        intent.putExtra("selected_fragment",selectedFragmentIndex);
        intent.putExtra("is_rewarded",isRewarded);
        intent.putExtra("need_refresh",needRefresh);
        sendBroadcast(intent);

    }

    /**
     * Reload used after undo events: it asks for a local refresh only, with no server refresh and
     * no reward.
     */
    private void sendReloadDataBroadcastForUndo(int selectedFragmentIndex){
        Intent intent = new Intent("com.zalritra.delivery.RELOAD_DATA_INTENT_FILTER");
        intent.putExtra("selected_fragment",selectedFragmentIndex);
        intent.putExtra("is_rewarded",false);
        intent.putExtra("need_refresh",false);
        intent.putExtra("need_local_refresh",true);
        sendBroadcast(intent);
    }

    /**
     * Called when refresh settings are saved; it applies the same rules as onCreate, with 5*60 as
     * the default.
     */
    @Override
    public void autoRefreshSettingDidStored(){
        if(OPSettingInfo.isAutoRefreshStored(getApplicationContext())){
            String refreshSwitch=OPSettingInfo.getAutoRefresh(getApplicationContext());
            switch (refreshSwitch){
                case "On":
                    isRefreshEnabled=true;
                    String onOption=OPSettingInfo.getAutoRefreshOnValue(getApplicationContext());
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

        // Refresh turning on re-enables the settings button.
        if(isRefreshEnabled)
            setBtn.setEnabled(true);
    }

    /**
     * "0" means offline: isOnline is cleared and navigation stays usable. Any other status sets
     * isOnline and re-enables the pickers.
     */
    @Override
    public void onNetworkStateChange(String status) {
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

    /**
     * Adds a read-only delivery preview from "<fileId>.jpg" in PicDir, or downloads it when the
     * file is missing; the filepath argument is not used to find the file.
     */
    private void setDeliveryItemImageLayout(LinearLayout layout, final String filepath, final String fileId){
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.img_layout, null);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(10, 10, 0, 0);
        view.setLayoutParams(params);
        ImageView img=(ImageView)view.findViewById(R.id.display_img);
        Button delBtn=(Button)view.findViewById(R.id.delete_img_btn);

        Bitmap bitmap=null;
        File file=new File(PicDir,fileId+".jpg");
        if(file.exists()){
            int rotationAngle = readPictureDegree(file.getAbsolutePath());
            try {
                BitmapFactory.Options options=new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                // A sample size of 6 is rounded down by the decoder to 4, so a 4000x3000 photo
                // decodes at about 1000x750.
                options.inSampleSize = 6;
                options.inPurgeable = true;
                options.inInputShareable = true;
                bitmap= BitmapFactory.decodeFile(file.getAbsolutePath(),options);
                // A decode that returns null makes rotateBitmap throw, which the catch absorbs,
                // and the preview stays empty until nothing else sets it.
                bitmap= rotateBitmap(rotationAngle,bitmap);
            } catch (Exception e) {
                e.printStackTrace();
            }catch (OutOfMemoryError o){
                // image is left empty when it cannot be decoded
            }

        }else{
            // not stored locally, load it from the server
            TaskParam taskParam=new TaskParam();
            // The download uses the first shipment's id for the whole group.
            taskParam.setFileId(fileId);
            taskParam.setToken(token);
            taskParam.setShipmentId(shipmentInfoMilkRun.getMilkRunShipmentList().get(0).getId());
            new ImageLoaderTask(context,img).execute(taskParam);
        }

        if(bitmap!=null)
            img.setImageBitmap(bitmap);

        // Tapping opens the full image only when the local file exists.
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

        // Saved pictures of a finished step cannot be deleted here.
        delBtn.setVisibility(View.GONE);
        layout.addView(view);
    }

    /**
     * Same as setDeliveryItemImageLayout, for the pickup strip and its own layout.
     */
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
                bitmap= rotateBitmap(rotationAngle,bitmap);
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

    /**
     * Removes a queued upload whose path equals filepath, covering both the status type and the
     * document type. For example, at ETA it checks "ETA" and "Document" entries, at ETD "ETD" and
     * "Pickup_Document". On a match it drops the path from filePathList, deletes the row, updates
     * the counter and returns true.
     */
    private boolean removePodFromQueue(String filepath){
        Log.d("UpdatePodMkActivity","removePodFromQueue: IKT-checking for removing POD from queue for path: "+filepath);
        List<OPePodQueueInfo> podQueueInfoList=OPDatabaseHandler.getInstance(getApplicationContext()).getPodQueueForShipmentId(Arrays.toString(getMilkrunShipmentIdGroup()),orderStatus);
        // addAll means the handler returns a list that can be appended to.
        podQueueInfoList.addAll(OPDatabaseHandler.getInstance(getApplicationContext()).getPodQueueForShipmentId(Arrays.toString(getMilkrunShipmentIdGroup()),orderStatus.equals("ETA")?"Document":"Pickup_Document"));
        for(OPePodQueueInfo info : podQueueInfoList){
            Log.d("UpdatePodMkActivity","removePodFromQueue: IKT-Path from queue: "+info.getPath());
            if(!filepath.equals(info.getPath()))
                continue;

            Log.d("UpdatePodMkActivity","removePodFromQueue: IKT-Got path from POD list equals to path on queue..so removing it!");
            filePathList.remove(filepath);
            OPDatabaseHandler.getInstance(getApplicationContext()).removePodQueue(info);
            numPodLabel.setText((OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("num_of_pod_label"))+" "+String.valueOf(filePathList.size())+"/"+String.valueOf(maxAllowedPodNum));
            return true;
        }
        return false;
    }

    /**
     * Adds one removable preview. The path is recorded and counted first, then the buttons are
     * recomputed, then the image is decoded or downloaded, and finally the tap and delete
     * listeners are attached.
     */
    private void setItemImageLayout(LinearLayout LL, final String filepath, final String fileId) {
        LayoutInflater inflater = getLayoutInflater();


        View imageItemView = inflater.inflate(R.layout.img_layout, null);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(10, 10, 0, 0);

        imageItemView.setLayoutParams(layoutParams);

        final Button delete_img_btn = (Button) imageItemView.findViewById(R.id.delete_img_btn);


        ImageView img = (ImageView) imageItemView.findViewById(R.id.display_img);

        // filepath in filepathlist for phone
        filePathList.add(filepath);

        // update text
        numPodLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("num_of_pod_label")
                + " " + String.valueOf(filePathList.size()) + "/" + String.valueOf(maxAllowedPodNum));

        // The same enable rule as elsewhere: a photo, a count and the name rule. Under validation
        // a mismatch with no reason still enables both buttons but shows the wrong-quantity toast.
        if (filePathList.size() > 0 && !"".equals(updateCountET.getText().toString())
                && (!"".equals(updateRecipientET.getText().toString())
                || "ETD".equals(orderStatus) && isLdrOpt
                || !"".equals(updateRecipientET.getText().toString())
                || "ETA".equals(orderStatus) && isRcvrOpt)) {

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
            updateBtn.setBackgroundResource(R.drawable.ripple_effect_grey_button);
            updateBtn.setEnabled(false);
            undeliverableBtn.setBackgroundResource(R.drawable.ripple_effect_green_button);
            undeliverableBtn.setEnabled(true);
        }

        // Looks for the image at the given path first, then at "<fileId>.jpg" in PicDir, and
        // downloads only when neither exists.
        File file = new File(filepath);
        File file2 = new File(PicDir, fileId + ".jpg");
        Bitmap bitmap = null;
        if (file.exists()) {
            int degree = readPictureDegree(file.getAbsolutePath());
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                options.inSampleSize = 6;
                options.inPurgeable = true;
                options.inInputShareable = true;

                // readPictureDegree and rotateBitmap correct the stored orientation so the
                // preview shows upright. If decoding fails or runs out of memory, bitmap stays
                // null and the preview is left empty.
                bitmap = rotateBitmap(degree, BitmapFactory.decodeFile(file.getAbsolutePath(), options));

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

                bitmap = rotateBitmap(degree, BitmapFactory.decodeFile(file2.getAbsolutePath(), options));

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

            new ImageLoaderTask(context, img).execute(param);

        }
        if (bitmap != null) {
            img.setImageBitmap(bitmap);
        }

        // Does nothing while a submission is running. Otherwise it opens the local file if the
        // path is still listed and exists, else the "<fileId>.jpg" copy.
        img.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (isUploading) {
                    return;
                }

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
        // Delete handler. Order: a queued upload is removed from the queue; otherwise, when every
        // shown path has an id, the server copy is deleted (or the delete is queued offline);
        // otherwise a photo still in the undo list is removed from it. Afterwards the pickers,
        // reason row and buttons are recomputed.
        delete_img_btn.setOnClickListener(new View.OnClickListener() {

            @SuppressWarnings("SuspiciousMethodCalls")
            @Override
            public void onClick(View v) {
                if (isUploading) {
                    return;
                }


                // A queued file has not reached the server, so removing the queue row is enough.
                if (removePodFromQueue(filepath)) {

                    Log.d("UpdatePodMkActivity", "onClick: IKT-wohoo...POD queue removed...");

                } else {

                    // Equal sizes mean each path has an id at the same index, so the id at the
                    // matched index is the one deleted.
                    if (filePathList.size() == fileIds.size()) {

                        for (int i = 0; i < filePathList.size(); i++) {
                            if (filepath.equals(filePathList.get(i))) {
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
                                        // The offline delete key lists every shipment in the
                                        // group, for example "id=12&id=34", and is queued with the
                                        // file id and status.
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
                                    // The id is removed after use so the two lists stay paired by
                                    // index.
                                    fileIds.remove(i);
                                }
                            }
                        }
                    }


                    // Unequal sizes mean some shown photos have no server id yet, so the handler
                    // looks for the tapped path in the undo list instead.
                    if (filePathList.size() != fileIds.size()) {
                        for (int i = 0; i < filePathList.size(); i++) {
                            // With no ids at all, nothing has been uploaded. On a match, the path
                            // is removed from undo and from filePathList, and the label shows the
                            // new count.
                            if (fileIds.size() == 0) {
                                Log.d("UpdatePodMkActivity", "onClick: deleting image: fileIds == 0");

                                Log.d("UpdatePodMkActivity", "onClick: deleting image: filepath: " + filepath);
                                Log.d("UpdatePodMkActivity", "onClick: deleting image: filePathList.get(i): " + filePathList.get(i));

                                if (filepath.equals(filePathList.get(i))) {
                                    // not uploaded yet, so only drop it from the undo list

                                    if (OPUndoManager.getInstance().isUndoPicWithPathAvailable(getApplicationContext(), filePathList.get(i))) {

                                        Log.d("UpdatePodMkActivity", "onClick: deleting image:: filepath is in UNDO");

                                        OPUndoManager.getInstance().removeUndoPicForPath(getApplicationContext(), filePathList.get(i));
                                        filePathList.remove(i);

                                        numPodLabel.setText(
                                                OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("num_of_pod_label")
                                                        + " " + String.valueOf(filePathList.size()) + "/"
                                                        + String.valueOf(maxAllowedPodNum));

                                        break;
                                    } else {

                                        Log.d("UpdatePodMkActivity", "onClick: deleting image:: filepath is NOT in UNDO");

                                    }

                                } else {
                                    // The tapped path is not at this index: if it is listed
                                    // elsewhere, the entry at this index is dropped from undo when
                                    // undo holds it; if it is not listed at all, the uploading
                                    // toast shows. Either way the handler returns here and the
                                    // preview stays.
                                    Log.d("UpdatePodMkActivity", "onClick: deleting image: filepath NOT equals to filepathlist ith...");

                                    Log.d("UpdatePodMkActivity", "onClick: deleting image: filepath: " + filepath);
                                    Log.d("UpdatePodMkActivity", "onClick: deleting image: filePathList: " + filePathList.toString());

                                    if (filePathList.contains(filepath)) {

                                        if (OPUndoManager.getInstance().isUndoPicWithPathAvailable(getApplicationContext(), filePathList.get(i))) {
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


                                    return;
                                }
                            }


                            // With some ids present, the tapped path is handled only at its own
                            // index, and the loop stops after the first match.
                            if (filePathList.size() != 0) {
                                Log.d("UpdatePodMkActivity", "onClick: IKT-deleting image: filePathList size: " + filePathList.size());

                                if (filepath.equals(filePathList.get(i))) {

                                    if (filePathList.size() != fileIds.size()) {
                                        if (filepath.equals(filePathList.get(i))) {
                                            // not uploaded yet, so only drop it from the undo list
                                            if (OPUndoManager.getInstance().isUndoPicWithPathAvailable(getApplicationContext(), filePathList.get(i))) {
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
                                            // A missing id at that index means the upload has not
                                            // finished, so the uploading toast is shown instead of
                                            // deleting.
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
                                            // Any failure while pairing paths and ids shows the
                                            // uploading toast and leaves the preview in place.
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
                // Below the limit again, the gallery and camera buttons are usable.
                if (filePathList.size() < maxAllowedPodNum) {
                    choosePicBtn.setEnabled(true);
                    newPhotoBtn.setEnabled(true);
                }

                // The preview is removed whenever the handler reaches this point, including the
                // queue and undo paths.
                LL.removeView(imageItemView);
                // A count that matches the total, or an empty count, no longer needs a reason.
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

                // The buttons are recomputed with the shortened list; with no photo left, Update
                // greys out.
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
        LL.addView(imageItemView);
    }

    /**
     * Deletes one uploaded file on the server through MainTask "milkrun_delete_file" and reacts to
     * the status; the path and id were already removed from the lists before this call.
     */
    private void deleteData(final String fileId) {
        MainTask task = new MainTask(UpdatePodMilkrunActivity.this);
        task.setMainTaskListener(new MainTask.MainTaskListener() {
            @Override
            public void result(String s) {
                Log.d("UpdatePodMkActivity", "IKT-result-delete-file" + s);
                // The progress views are hidden first, whatever the result.
                progressBar.setVisibility(ProgressBar.GONE);
                statusTV.setVisibility(View.GONE);
                progressLayout.setVisibility(View.GONE);
                if (s != null) {
                    try {
                        JSONObject object = new JSONObject(s);
                        String status_code = object.optString("status");
                        String announcement = object.optString("announcement");
                        // A non-empty announcement is shown in a dialog that cannot be cancelled.
                        if (announcement != null && !"".equals(announcement)) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(UpdatePodMilkrunActivity.this);
                            builder.setMessage(announcement);
                            builder.setCancelable(false);
                            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    UpdatePodMilkrunActivity.this.dialog.dismiss();
                                }
                            });
                            dialog = builder.create();
                            dialog.show();
                        }
                        // On 202, a request that requires pictures is marked not uploaded again
                        // once no photo remains, so a new one must be added before the update goes
                        // through. 409 is ignored and 403 ends the session.
                        if ("202".equals(status_code)) {
                            Toast.makeText(UpdatePodMilkrunActivity.this, OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("file_deleted_toast"), Toast.LENGTH_SHORT).show();
                            if (isPictureRequested && filePathList.isEmpty()) {
                                isUploaded = false;  // force upload if no photo is left
                            }

                        } else if ("409".equals(status_code)) {
                            // conflict: nothing to do
                        } else if ("403".equals(status_code)) {
                            Utils.showSessionExpiredDialog(UpdatePodMilkrunActivity.this);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        task.execute("milkrun_delete_file", shipmentInfoMilkRun, fileId);
    }

    /**
     * The system back key follows the same path as the on-screen back button.
     */
    @Override
    public void onBackPressed() {
        proceedBackNavigation();
    }

    /**
     * Picks the list tab to show on leaving: ETA gives 1 unless the first shipment's status id is
     * 20, which keeps 2; ETD or any status other than DELIVERED gives 0; DELIVERED gives 3 when
     * undeliverable shipments exist and are shown, otherwise 2. Opened from the list, the tab is
     * reloaded without a server refresh; after an update it is reloaded with one; otherwise the
     * screen returns to the slim or review screen, or just closes.
     */
    private void proceedBackNavigation(){
        if (getIntent().hasExtra("fromList")) {
            int activeTabIndex = 2;
            if ("ETA".equals(orderStatus)) {
                if (getMilkrunShipmentStatusId() != 20) {
                    activeTabIndex = 1;
                }
            } else if ("ETD".equals(orderStatus) || !"DELIVERED".equals(orderStatus)) {
                activeTabIndex = 0;
            } else {
                if (OPDatabaseHandler.getInstance(getApplicationContext()).isUndeliverableShipmentAvailable(getApplicationContext()) && OPSettingInfo.isShowUndelivered(getApplicationContext())) {
                    activeTabIndex = 3;
                }
            }
            // Opened from the list: only a local reload of the chosen tab.
            sendReloadDataBroadcast(activeTabIndex, false, false);
            finish();
            overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
        } else if (isShipmentUpdated) {
            int activeTabIndex = 2;
            if ("ETA".equals(orderStatus)) {
                if (getMilkrunShipmentStatusId() != 20) {
                    activeTabIndex = 1;
                }
            } else if ("ETD".equals(orderStatus) || !"DELIVERED".equals(orderStatus)) {
                activeTabIndex = 0;
            } else {
                if (OPDatabaseHandler.getInstance(getApplicationContext()).isUndeliverableShipmentAvailable(getApplicationContext()) && OPSettingInfo.isShowUndelivered(getApplicationContext())) {
                    activeTabIndex = 3;
                }
            }
            // After any recorded event the list is refreshed from the server.
            sendReloadDataBroadcast(activeTabIndex, true, false);
            finish();
            overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
        } else {
            Intent intent = null;
            if (OPSettingInfo.isCountryStored(getApplicationContext())) {
                OPSettingInfo.getCountry(getApplicationContext());
            }
            boolean flag = false;
            // Otherwise the caller extra decides the next screen: the slim screen, nothing (just
            // close), or the review screen by default; the group travels in the same
            // "shipment_milk_run" extra.
            if (getIntent().hasExtra("fromSlim")) {
                intent = new Intent(UpdatePodMilkrunActivity.this, UpdatePodSlimMilkrunActivity.class);
                intent.putExtra("shipment_milk_run", shipmentInfoMilkRun);
            } else if (getIntent().hasExtra("fromMilkrun")) {
                intent = null;
                flag = true;
            } else {
                intent = new Intent(UpdatePodMilkrunActivity.this, ReviewPodMilkrunActivity.class);
                intent.putExtra("shipment_milk_run", shipmentInfoMilkRun);
            }
            if (flag) {
                finish();
                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
            } else {
                startActivity(intent);
                finish();
                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
            }
        }
    }
    /**
     * True when a selected shipment needs a receipt and is at ETA; the update click then only
     * shows a toast.
     */
    private boolean isPodTwoDotO() {
        for (ShipmentInfo info : shipmentInfoMilkRun.getMilkRunShipmentList()) {
            if (info.isReceiptReq() && info.getShipmentStatus().equals("ETA") && info.isSelected()) {
                return true;
            }
        }
        return false;
    }
    /**
     * True when any shipment in the group, selected or not, has signatures enabled.
     */
    private boolean isSignatureEnabled() {
        for (ShipmentInfo info : shipmentInfoMilkRun.getMilkRunShipmentList()) {
            if (info.isSignatureEnabled()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shared camera start for photo and document mode. It checks free storage, normalizes the
     * count, recomputes the buttons, enforces the photo limit, and then opens the camera or asks
     * for permission.
     */
    private void onCameraButtonTapped(Button button) {
        // With 100 MB or less free, a storage alert shows and the button is re-enabled without
        // opening the camera.
        if (SystemUtils.getAvailableSpaceInMB() <= 100) {
            Utils.createStorageAlert(this);
            button.setEnabled(true);
            return;
        }
        // An empty count is read as 0; other text that is not a number makes parseInt throw.
        String actualCountText = "0";
        int actualCount = 0;
        if (updateCountET.getText() != null && !"".equals(updateCountET.getText().toString().trim())) {
            actualCountText = updateCountET.getText().toString().trim();
        }
        actualCount = Integer.parseInt(actualCountText.trim());
        String expectedCountText = "0";
        if (cartonCount.getText() != null && !"".equals(cartonCount.getText().toString().trim())) {
            expectedCountText = cartonCount.getText().toString().trim();
        }
        int totalCount = Integer.parseInt(expectedCountText);
        // A matching count clears the reason and is written back in plain form, for example "05"
        // becomes "5".
        if (actualCount == totalCount) {
            reasonCodeLayout.setVisibility(View.GONE);
            reasonCode = "";
            updateCountET.setText(String.valueOf(actualCount));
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
            Log.d("UpdatePodMkActivity", "onCameraButtonTapped: IKT-update count is good...");
        } else {
            reasonCodeLayout.setVisibility(View.GONE);
            reasonCode = "";
        }
        if (filePathList.size() > 0) {
            // The negated form of the enable rule: an empty count, or an empty name that is
            // required for this status, greys Update under validation.
            if ("".equals(updateCountET.getText().toString()) || ("".equals(updateRecipientET.getText().toString()) && !("ETD".equals(orderStatus) && isLdrOpt) && !("ETA".equals(orderStatus) && isRcvrOpt))) {
                if (isQtyValidated) {
                    updateBtn.setBackgroundResource(R.drawable.ripple_effect_grey_button);
                    updateBtn.setEnabled(false);
                } else {
                    updateBtn.setBackgroundResource(R.drawable.ripple_effect_green_button);
                    updateBtn.setEnabled(true);
                }
                undeliverableBtn.setBackgroundResource(R.drawable.ripple_effect_green_button);
                undeliverableBtn.setEnabled(true);
            } else {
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
            }
        } else {
            updateBtn.setBackgroundResource(R.drawable.ripple_effect_grey_button);
            updateBtn.setEnabled(false);
            undeliverableBtn.setBackgroundResource(R.drawable.ripple_effect_green_button);
            undeliverableBtn.setEnabled(true);
        }

        // At the limit only a toast shows, and the button is re-enabled.
        if (filePathList.size() == maxAllowedPodNum) {
            Toast.makeText(UpdatePodMilkrunActivity.this, String.format(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("max_picture_allowed_toast"), maxAllowedPodNum), Toast.LENGTH_SHORT).show();
            button.setEnabled(true);
        } else {
            int cameraPermission = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA);
            Log.d("UpdatePodMkActivity", "IKT-cameraPermission: " + cameraPermission);
            // Permission already held opens the camera at once. When a rationale should be shown,
            // only a toast appears. Otherwise the request is made, and onRequestPermissionsResult
            // opens the camera on a grant.
            if (cameraPermission == PackageManager.PERMISSION_GRANTED) {
                Log.d("UpdatePodMkActivity", "IKT-camera permission granted");
                openPhotoCamera();
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(UpdatePodMilkrunActivity.this, Manifest.permission.CAMERA)) {
                Log.d("UpdatePodMkActivity", "IKT-camera permission NOT granted");
                Log.d("UpdatePodMkActivity", "IKT-camera: " + OPLanguageHandler.getInstance(UpdatePodMilkrunActivity.this).getStringValue("camera_access_needed_toast"));
                Toast.makeText(UpdatePodMilkrunActivity.this, OPLanguageHandler.getInstance(UpdatePodMilkrunActivity.this).getStringValue("camera_access_needed_toast"), Toast.LENGTH_SHORT).show();
                button.setEnabled(true);
            } else {
                Log.d("UpdatePodMkActivity", "IKT-camera permission NOT granted - request permission");
                ActivityCompat.requestPermissions(UpdatePodMilkrunActivity.this, new String[]{Manifest.permission.CAMERA}, MY_PERMISSIONS_REQUEST_CAMERA);
            }
        }
    }

    /**
     * Sends the pickup or delivery update. Online with a queue already held for these ids, it
     * joins the queue. Online without one, it becomes an undo entry ("pickup" for ETD, "pod" for
     * ETA) when undo is on, otherwise loadData sends it. Offline, undo entry when on, otherwise
     * queued.
     */
    private void processUpdatePod() {
        String latitude;
        String longitude;
        if (mLocation != null) {
            latitude = String.valueOf(mLocation.getLatitude());
            longitude = String.valueOf(mLocation.getLongitude());
        } else {
            latitude = OPSettingInfo.getLatitude(getApplicationContext());
            longitude = OPSettingInfo.getLongitude(getApplicationContext());
        }
        if (isOnline) {
            if (OPQueueHandler.getInstance().isQueueAvailableForShipment(getApplicationContext(), getMilkrunShipmentIds())) {
                addUpdatePodToQueue(latitude, longitude);
            } else {
                if (OPSettingInfo.isUndoEnabled(getApplicationContext())) {
                    if (orderStatus.equals("ETD")) {
                        createUndoEvent("pickup");
                    } else if (orderStatus.equals("ETA")) {
                        createUndoEvent("pod");
                    }
                } else {
                    loadData(latitude, longitude);
                }
            }
        } else {
            if (OPSettingInfo.isUndoEnabled(getApplicationContext())) {
                if (orderStatus.equals("ETD")) {
                    createUndoEvent("pickup");
                } else if (orderStatus.equals("ETA")) {
                    createUndoEvent("pod");
                }
            } else {
                addUpdatePodToQueue(latitude, longitude);
            }
        }
    }

    /**
     * Opens DateTimePickerDialog starting at the current time.
     */
    public void showDialog() {
        DateTimePickerDialog dateTimePickerDialog = new DateTimePickerDialog(this, System.currentTimeMillis());
        dateTimePickerDialog.setOnDateTimeSetListener(new DateTimePickerDialog.OnDateTimeSetListener() {
            public void OnDateTimeSet(AlertDialog dialog, long date) {
            }

        });
        dateTimePickerDialog.show();
    }

    /**
     * Formats epoch milliseconds as "yyyy-MM-dd HH:mm:ss" with a 24-hour clock, in the device's
     * default time zone and locale.
     */
    public static String getStringDate(Long currentTime) {
        SimpleDateFormat sdf = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss");
        String currentDateandTime = sdf.format(currentTime);
        return currentDateandTime;
    }

    /**
     * Returns the ids collected for an event as ints. Loading, stop-loading and finish-unloading
     * use their own lists; any other name gets the unloading list. parseInt throws on an id that
     * is not a number.
     */
    private int[] getMilkrunListIdsForEvent(String event) {
        switch (event) {
            case "event_loading":
                int[] shipmentIds = new int[loadingShipmentIds.size()];
                for (int i = 0; i < loadingShipmentIds.size(); i++) {
                    shipmentIds[i] = Integer.parseInt(loadingShipmentIds.get(i));
                }
                return shipmentIds;
            case "event_stop_loading":
                int[] stopLoadingShipIds = new int[stopLoadingShipmentIds.size()];
                for (int i = 0; i < stopLoadingShipmentIds.size(); i++) {
                    stopLoadingShipIds[i] = Integer.parseInt(stopLoadingShipmentIds.get(i));
                }
                return stopLoadingShipIds;
            case "event_finish_unloading":
                int[] finishUnloadingShipIds = new int[finishUnloadingShipmentIds.size()];
                for (int i = 0; i < finishUnloadingShipmentIds.size(); i++) {
                    finishUnloadingShipIds[i] = Integer.parseInt(finishUnloadingShipmentIds.get(i));
                }
                return finishUnloadingShipIds;
        }
        int[] unloadingShipIds = new int[unLoadingShipmentIds.size()];
        for (int i = 0; i < unLoadingShipmentIds.size(); i++) {
            unloadingShipIds[i] = Integer.parseInt(unLoadingShipmentIds.get(i));
        }
        return unloadingShipIds;
    }

    // Queues a milkrun load/unload event locally (no network) and updates the screen accordingly
    private void createLoadUnloadingEventQueue(String eventName, String latitude, String longitude) {
        String eventDateTime;
        // The timestamp uses the device's default zone and locale.
        eventDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());

        switch (eventName) {
            case "event_loading":
                // Queued loading and unloading events carry every shipment in the group, for
                // example "[12, 34]", not only the ids collected in onCreate.
                int[] milkRunShipmentIdArray = new int[shipmentInfoMilkRun.getMilkRunShipmentList().size()];
                for (int i = 0; i < shipmentInfoMilkRun.getMilkRunShipmentList().size(); i++) {
                    milkRunShipmentIdArray[i] = Integer.parseInt(shipmentInfoMilkRun.getMilkRunShipmentList().get(i).getId());
                }

                OPDatabaseHandler.getInstance(getApplicationContext()).createMilkrunLoadUnloadEventQueue("milkrun_event_loading", Arrays.toString(milkRunShipmentIdArray), "", eventDateTime, latitude, longitude);

                // The local database gets status id 13 at once, so the list shows the new state
                // before the queue is sent.
                OPDatabaseHandler.getInstance(getApplicationContext()).updateMilkrunShipmentStatusId(milkRunShipmentIdArray, String.valueOf(13));

                Toast.makeText(UpdatePodMilkrunActivity.this, OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("toast_no_network_add_to_queue"), Toast.LENGTH_LONG).show();

                // After loading, the group is checked again for stop-load. If it is available, the
                // stop button is set up and the screen closes on tab 0; otherwise the pickup form
                // opens here.
                checkIsStopLoadingAvailable();
                if (isStopLoadAvailable) {
                    loadUnloadButton.setVisibility(View.VISIBLE);
                    loadUnloadButton.setEnabled(true);
                    loadUnloadButton.setBackgroundResource(R.drawable.ripple_effect_main_button);
                    updateBtn.setVisibility(View.GONE);
                    loadUnloadButton.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("button_stop_load_text"));
                    updateMilkrunShipmentStatusId(13);
                    sendReloadDataBroadcast(0, true, false);
                    UpdatePodMilkrunActivity.this.finish();
                    UpdatePodMilkrunActivity.this.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                } else {
                    updateBtn.setVisibility(View.VISIBLE);
                    updateAndUndeliverLayout.setVisibility(View.VISIBLE);
                    undeliverableBtn.setVisibility(View.GONE);
                    loadUnloadButton.setVisibility(View.GONE);
                    layout2.setVisibility(View.VISIBLE);
                    actualCountValLayout.setVisibility(View.VISIBLE);
                    loaderRecipientLayout.setVisibility(View.VISIBLE);
                    uploadImageLayout.setVisibility(View.VISIBLE);
                    isShipmentUpdated = true;
                    updateMilkrunShipmentStatusId(13);
                }
                break;
            // Unloading mirrors loading with status id 14, the finish-unloading check, and tab 1.
            case "event_unloading":
                int[] milkRunShipmentIdArray1 = new int[shipmentInfoMilkRun.getMilkRunShipmentList().size()];
                for (int i = 0; i < shipmentInfoMilkRun.getMilkRunShipmentList().size(); i++) {
                    milkRunShipmentIdArray1[i] = Integer.parseInt(shipmentInfoMilkRun.getMilkRunShipmentList().get(i).getId());
                }

                OPDatabaseHandler.getInstance(getApplicationContext()).createMilkrunLoadUnloadEventQueue("milkrun_event_unloading", Arrays.toString(milkRunShipmentIdArray1), "", eventDateTime, latitude, longitude);

                OPDatabaseHandler.getInstance(getApplicationContext()).updateMilkrunShipmentStatusId(milkRunShipmentIdArray1, String.valueOf(14));

                Toast.makeText(UpdatePodMilkrunActivity.this, OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("toast_no_network_add_to_queue"), Toast.LENGTH_LONG).show();

                checkIsFinishUnloadingAvailable();
                if (isFinishUnloadingAvailable) {
                    loadUnloadButton.setVisibility(View.VISIBLE);
                    loadUnloadButton.setEnabled(true);
                    loadUnloadButton.setBackgroundResource(R.drawable.ripple_effect_main_button);
                    updateBtn.setVisibility(View.GONE);
                    loadUnloadButton.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("button_finish_unloading_text"));
                    updateMilkrunShipmentStatusId(14);
                    sendReloadDataBroadcast(1, true, false);
                    UpdatePodMilkrunActivity.this.finish();
                    UpdatePodMilkrunActivity.this.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                } else {
                    updateBtn.setVisibility(View.VISIBLE);
                    updateAndUndeliverLayout.setVisibility(View.VISIBLE);
                    undeliverableBtn.setVisibility(View.GONE);
                    loadUnloadButton.setVisibility(View.GONE);
                    layout2.setVisibility(View.VISIBLE);
                    actualCountValLayout.setVisibility(View.VISIBLE);
                    loaderRecipientLayout.setVisibility(View.VISIBLE);
                    uploadImageLayout.setVisibility(View.VISIBLE);
                    isShipmentUpdated = true;
                    updateMilkrunShipmentStatusId(14);
                }
                break;
            // Stop-loading uses only the ids collected by checkIsStopLoadingAvailable, writes
            // status id 22, and then opens the pickup form.
            case "event_stop_loading":
                int[] milkRunListsId = getMilkrunListIdsForEvent(eventName);

                OPDatabaseHandler.getInstance(getApplicationContext()).createMilkrunLoadUnloadEventQueue("milkrun_event_stop_loading", Arrays.toString(milkRunListsId), "", eventDateTime, latitude, longitude);

                OPDatabaseHandler.getInstance(getApplicationContext()).updateMilkrunShipmentStatusId(milkRunListsId, String.valueOf(22));

                Toast.makeText(UpdatePodMilkrunActivity.this, OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("toast_no_network_add_to_queue"), Toast.LENGTH_LONG).show();

                updateBtn.setVisibility(View.VISIBLE);
                updateAndUndeliverLayout.setVisibility(View.VISIBLE);
                layout2.setVisibility(View.VISIBLE);
                actualCountValLayout.setVisibility(View.VISIBLE);
                loaderRecipientLayout.setVisibility(View.VISIBLE);
                uploadImageLayout.setVisibility(View.VISIBLE);
                undeliverableBtn.setVisibility(View.GONE);
                loadUnloadButton.setVisibility(View.GONE);

                isShipmentUpdated = true;
                updateMilkrunShipmentStatusId(22);
                break;
            // Finish-unloading uses the ids collected by checkIsFinishUnloadingAvailable, writes
            // status id 24, and then opens the delivery form.
            case "event_finish_unloading":
                int[] milkRunListsId2 = getMilkrunListIdsForEvent(eventName);

                OPDatabaseHandler.getInstance(getApplicationContext()).createMilkrunLoadUnloadEventQueue("milkrun_event_finish_unloading", Arrays.toString(milkRunListsId2), "", eventDateTime, latitude, longitude);

                OPDatabaseHandler.getInstance(getApplicationContext()).updateMilkrunShipmentStatusId(milkRunListsId2, String.valueOf(24));

                Toast.makeText(UpdatePodMilkrunActivity.this, OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("toast_no_network_add_to_queue"), Toast.LENGTH_LONG).show();

                updateBtn.setVisibility(View.VISIBLE);
                updateAndUndeliverLayout.setVisibility(View.VISIBLE);
                layout2.setVisibility(View.VISIBLE);
                actualCountValLayout.setVisibility(View.VISIBLE);
                loaderRecipientLayout.setVisibility(View.VISIBLE);
                uploadImageLayout.setVisibility(View.VISIBLE);
                undeliverableBtn.setVisibility(View.GONE);
                loadUnloadButton.setVisibility(View.GONE);

                isShipmentUpdated = true;
                updateMilkrunShipmentStatusId(24);
                break;
        }
    }

    /**
     * Sends one load or unload event through MainTask. A slow connection queues it instead, as do
     * a timeout, a null result or an unreadable reply; the status code decides the screen that
     * follows.
     */
    private void updateLoadingUnloadingEvent(final String event, String latitude, String longitude) {
        if (Utils.isEventQueuedOnSlowConnection(this)) {
            createLoadUnloadingEventQueue(event, latitude, longitude);
            return;
        }
        // The button shows a loading label while the request runs; the 403 branch puts the event's
        // own label back.
        loadUnloadButton.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("button_loading"));
        MainTask mainTask = new MainTask(UpdatePodMilkrunActivity.this);
        mainTask.setMainTaskListener(new MainTask.MainTaskListener() {
            @Override
            public void result(String result) {

                Log.d("UpdatePodMkActivity", "IKT-result-loading-unloading-milkrun: " + result);
                if (result != null) {

                    // A timeout queues the event so it is sent later.
                    if (result.equals("timeout")) {
                        // Queue the event to be sent again later
                        createLoadUnloadingEventQueue(event, latitude, longitude);
                    } else {
                        try {

                            String status, announcement;
                            JSONObject jSONObject = new JSONObject(result);
                            status = jSONObject.optString("status");
                            announcement = jSONObject.optString("announcement");
                            if (announcement != null && !"".equals(announcement)) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(UpdatePodMilkrunActivity.this);
                                builder.setMessage(announcement);
                                builder.setCancelable(false);
                                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int whichButton) {
                                        dialog.dismiss();
                                    }
                                });
                                dialog = builder.create();
                                dialog.show();
                            }

                            // Success: the local database gets the new status id for every
                            // shipment in the group, and the selected ones in memory follow.
                            // Loading and unloading then check for stop-load or finish-unloading
                            // and may close the screen; the other events open the form here.
                            if ("202".equals(status)) {

                                int[] shipmentIdArray = new int[shipmentInfoMilkRun.getMilkRunShipmentList().size()];
                                for (int i = 0; i < shipmentInfoMilkRun.getMilkRunShipmentList().size(); i++) {
                                    shipmentIdArray[i] = Integer.parseInt(((ShipmentInfo) shipmentInfoMilkRun.getMilkRunShipmentList().get(i)).getId());
                                }

                                isShipmentUpdated = true;

                                updateBtn.setVisibility(View.VISIBLE);
                                loadUnloadButton.setVisibility(View.GONE);
                                layout2.setVisibility(View.VISIBLE);
                                actualCountValLayout.setVisibility(View.VISIBLE);
                                loaderRecipientLayout.setVisibility(View.VISIBLE);
                                uploadImageLayout.setVisibility(View.VISIBLE);

                                switch (event) {
                                    case "event_loading":
                                        Toast.makeText(UpdatePodMilkrunActivity.this, OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("toast_loading_event_success"), Toast.LENGTH_SHORT).show();
                                        // Loading writes 13, then checks whether stop-load is now
                                        // offered.
                                        OPDatabaseHandler.getInstance(getApplicationContext()).updateMilkrunShipmentStatusId(shipmentIdArray, String.valueOf(13));
                                        checkIsStopLoadingAvailable();
                                        if (isStopLoadAvailable) {
                                            loadUnloadButton.setVisibility(View.VISIBLE);
                                            loadUnloadButton.setEnabled(true);
                                            loadUnloadButton.setBackgroundResource(R.drawable.ripple_effect_main_button);
                                            updateBtn.setVisibility(View.GONE);
                                            loadUnloadButton.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("button_stop_load_text"));
                                            updateMilkrunShipmentStatusId(13);
                                            sendReloadDataBroadcast(0, true, false);
                                            finish();
                                            overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                                        } else {
                                            updateBtn.setVisibility(View.VISIBLE);
                                            loadUnloadButton.setVisibility(View.GONE);
                                            updateMilkrunShipmentStatusId(13);
                                            updateAndUndeliverLayout.setVisibility(View.VISIBLE);
                                            undeliverableBtn.setVisibility(View.GONE);
                                        }
                                        break;
                                    // Unloading writes 14, then checks whether finish-unloading is
                                    // now offered.
                                    case "event_unloading":
                                        Toast.makeText(UpdatePodMilkrunActivity.this, OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("toast_unloading_event_success"), Toast.LENGTH_SHORT).show();
                                        OPDatabaseHandler.getInstance(getApplicationContext()).updateMilkrunShipmentStatusId(shipmentIdArray, String.valueOf(14));
                                        updateMilkrunShipmentStatusId(14);
                                        checkIsFinishUnloadingAvailable();
                                        if (isFinishUnloadingAvailable) {
                                            loadUnloadButton.setVisibility(View.VISIBLE);
                                            loadUnloadButton.setEnabled(true);
                                            loadUnloadButton.setBackgroundResource(R.drawable.ripple_effect_main_button);
                                            updateBtn.setVisibility(View.GONE);
                                            loadUnloadButton.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("button_finish_unloading_text"));
                                            sendReloadDataBroadcast(1, true, false);
                                            finish();
                                            overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                                        } else {
                                            updateAndUndeliverLayout.setVisibility(View.VISIBLE);
                                            undeliverableBtn.setVisibility(View.GONE);
                                            updateBtn.setVisibility(View.VISIBLE);
                                            loadUnloadButton.setVisibility(View.GONE);
                                        }
                                        break;
                                    case "event_stop_loading":
                                        Toast.makeText(UpdatePodMilkrunActivity.this, OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("toast_stop_loading_event_success"), Toast.LENGTH_SHORT).show();
                                        OPDatabaseHandler.getInstance(getApplicationContext()).updateMilkrunShipmentStatusId(shipmentIdArray, String.valueOf(22));
                                        updateBtn.setVisibility(View.VISIBLE);
                                        updateAndUndeliverLayout.setVisibility(View.VISIBLE);
                                        undeliverableBtn.setVisibility(View.GONE);
                                        loadUnloadButton.setVisibility(View.GONE);
                                        updateMilkrunShipmentStatusId(22);
                                        break;
                                    case "event_finish_unloading":
                                        Toast.makeText(UpdatePodMilkrunActivity.this, OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("toast_finish_unloading_event_success"), Toast.LENGTH_SHORT).show();
                                        OPDatabaseHandler.getInstance(getApplicationContext()).updateMilkrunShipmentStatusId(shipmentIdArray, String.valueOf(24));
                                        updateBtn.setVisibility(View.VISIBLE);
                                        updateAndUndeliverLayout.setVisibility(View.VISIBLE);
                                        undeliverableBtn.setVisibility(View.GONE);
                                        loadUnloadButton.setVisibility(View.GONE);
                                        updateMilkrunShipmentStatusId(24);
                                        break;
                                    default:
                                        break;
                                }
                            } else if ("409".equals(status)) {

                                // A 409 reloads the list and closes: tab 1 for ETA, 0 for ETD, and
                                // for DELIVERED 3 when undeliverable shipments exist and are
                                // shown, otherwise 2.
                                Toast.makeText(UpdatePodMilkrunActivity.this, OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("statuschanged"), Toast.LENGTH_SHORT).show();

                                int i = 0;
                                if ("ETA".equals(orderStatus)) {
                                    i = 1;
                                } else if ("ETD".equals(orderStatus)) {
                                    i = 0;
                                } else if ("DELIVERED".equals(orderStatus)) {
                                    if ((OPDatabaseHandler.getInstance(getApplicationContext()).isUndeliverableShipmentAvailable(getApplicationContext()) &&
                                            OPSettingInfo.isShowUndelivered(getApplicationContext()))) {
                                        i = 3;
                                    } else {
                                        i = 2;
                                    }
                                }

                                sendReloadDataBroadcast(i, true, false);
                                finish();
                                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                            } else if ("403".equals(status)) {

                                // A 403 re-enables the inputs, clears isUploading and shows the
                                // session dialog; the button gets back the label of the event that
                                // failed.
                                updateBtn.setEnabled(true);
                                choosePicBtn.setEnabled(true);
                                newPhotoBtn.setEnabled(true);
                                updateCountET.setEnabled(true);
                                updateRecipientET.setEnabled(true);
                                reasonCodeLayout.setEnabled(true);

                                isUploading = false;
                                Utils.showSessionExpiredDialog(UpdatePodMilkrunActivity.this);
                                switch (event) {
                                    case "event_loading":
                                        loadUnloadButton.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("button_load_text"));
                                        updateAndUndeliverLayout.setVisibility(View.VISIBLE);
                                        undeliverableBtn.setVisibility(View.GONE);
                                        break;
                                    case "event_unloading":
                                        loadUnloadButton.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("button_unload_text"));
                                        updateAndUndeliverLayout.setVisibility(View.VISIBLE);
                                        undeliverableBtn.setVisibility(View.GONE);
                                        break;
                                    case "event_stop_loading":
                                        loadUnloadButton.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("button_stop_load_text"));
                                        updateAndUndeliverLayout.setVisibility(View.VISIBLE);
                                        undeliverableBtn.setVisibility(View.GONE);
                                        break;
                                    case "event_finish_unloading":
                                        loadUnloadButton.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("button_finish_unloading_text"));
                                        updateAndUndeliverLayout.setVisibility(View.VISIBLE);
                                        undeliverableBtn.setVisibility(View.GONE);
                                        break;
                                }


                            } else if ("404".equals(status)) {

                                // A 404 uses the same tab choice as 409, and the list is reloaded
                                // before the toast.
                                int i = 0;
                                if ("ETA".equals(orderStatus)) {
                                    i = 1;
                                } else if ("ETD".equals(orderStatus)) {
                                    i = 0;
                                } else if ("DELIVERED".equals(orderStatus)) {
                                    if ((OPDatabaseHandler.getInstance(getApplicationContext()).isUndeliverableShipmentAvailable(getApplicationContext()) &&
                                            OPSettingInfo.isShowUndelivered(getApplicationContext()))) {
                                        i = 3;
                                    } else {
                                        i = 2;
                                    }
                                }

                                sendReloadDataBroadcast(i, true, false);
                                Toast.makeText(UpdatePodMilkrunActivity.this, OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("statuschanged"), Toast.LENGTH_SHORT).show();
                                finish();
                                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                            }
                        } catch (JSONException e) {

                            // A reply that is not JSON is queued for a later send.
                            createLoadUnloadingEventQueue(event, latitude, longitude);

                            e.printStackTrace();
                        }
                    }
                } else {

                    createLoadUnloadingEventQueue(event, latitude, longitude);
                }
            }
        });

        // Chooses the request type and the ids sent for each event, as a bracketed string such as
        // "[12, 34]". An unknown event name is sent as loading.
        String eventType;
        String shipmentIds;
        switch (event) {
            case "event_loading":
                eventType = "milkrun_event_loading";
                String[] shipmentIDStringArr = new String[loadingShipmentIds.size()];
                loadingShipmentIds.toArray(shipmentIDStringArr);
                shipmentIds = Arrays.toString(shipmentIDStringArr);
                break;
            case "event_unloading":
                eventType = "milkrun_event_unloading";
                String[] unLoadingShipmentIDStringArr = new String[unLoadingShipmentIds.size()];
                unLoadingShipmentIds.toArray(unLoadingShipmentIDStringArr);
                shipmentIds = Arrays.toString(unLoadingShipmentIDStringArr);
                break;
            case "event_stop_loading":
                eventType = "milkrun_event_stop_loading";
                String[] stopLoadingShipmentIDStringArr = new String[stopLoadingShipmentIds.size()];
                stopLoadingShipmentIds.toArray(stopLoadingShipmentIDStringArr);
                shipmentIds = Arrays.toString(stopLoadingShipmentIDStringArr);
                break;
            case "event_finish_unloading":
                eventType = "milkrun_event_finish_unloading";
                String[] finishUnloadingShipmentIDStringArr = new String[finishUnloadingShipmentIds.size()];
                finishUnloadingShipmentIds.toArray(finishUnloadingShipmentIDStringArr);
                shipmentIds = Arrays.toString(finishUnloadingShipmentIDStringArr);
                break;
            default:
                // Unknown events are sent as loading events
                eventType = "milkrun_event_loading";
                String[] defaultShipmentIDStringArr = new String[loadingShipmentIds.size()];
                loadingShipmentIds.toArray(defaultShipmentIDStringArr);
                shipmentIds = Arrays.toString(defaultShipmentIDStringArr);
                break;
        }

        Log.d("UpdatePodMkActivity", "IKT-group: " + shipmentIds);
        // Positional arguments for the request: type, ids, an empty field, a local timestamp,
        // latitude and longitude.
        mainTask.execute(eventType, shipmentIds, "", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date()), latitude, longitude);
    }

    /**
     * Records an event as an undo entry instead of sending it. Each entry holds a JSON body, the
     * "/delivery/shipments/multi" URL with method PUT, local created and updated times, status
     * "new", and a Gson copy of the group. The local status is changed at once, and the undo
     * manager owns the entry from then on.
     */
    private void createUndoEvent(String eventType) {
        String lat = "";
        String lng = "";

        // Without a live fix, the coordinates stored in OPSettingInfo are used.
        if (mLocation != null) {
            lat = String.valueOf(mLocation.getLatitude());
            lng = String.valueOf(mLocation.getLongitude());
        } else {
            lat = OPSettingInfo.getLatitude(getApplicationContext());
            lng = OPSettingInfo.getLongitude(getApplicationContext());
        }


        int[] shipments = new int[shipmentInfoMilkRun.getMilkRunShipmentList().size()];
        for (int i = 0; i < shipmentInfoMilkRun.getMilkRunShipmentList().size(); i++) {
            shipments[i] = Integer.parseInt(shipmentInfoMilkRun.getMilkRunShipmentList().get(i).getId());
        }

        // Flagged before any branch, so back navigation refreshes the list.
        isShipmentUpdated = true;

        // Shows the form by default; the load and unload branches may switch back to the action
        // button.
        updateBtn.setVisibility(View.VISIBLE);
        loadUnloadButton.setVisibility(View.GONE);

        layout2.setVisibility(View.VISIBLE); // Actual count layout is visible
        actualCountValLayout.setVisibility(View.VISIBLE);

        loaderRecipientLayout.setVisibility(View.VISIBLE);

        uploadImageLayout.setVisibility(View.VISIBLE);


        if (eventType.equals("load")) {

            Gson gson = new Gson();

            Date currentDate = new Date();
            // The 'Z' in the second pattern is a literal character, so createdAt is formatted in
            // UTC, while createdAtLocal keeps the device's time zone.
            SimpleDateFormat toServerDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            SimpleDateFormat toUtcTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());
            toUtcTime.setTimeZone(TimeZone.getTimeZone("UTC"));

            String createdAt = toUtcTime.format(currentDate);
            String createdAtLocal = toServerDateFormat.format(currentDate);

            // The load body carries the event type, the location, the UTC time and every shipment
            // id in the group.
            OPLoadUnloadMilkrunInfo loadUnloadInfo = new OPLoadUnloadMilkrunInfo(eventType, lat, lng, createdAt, getMilkrunShipmentIdGroup());

            final String entityData = loadUnloadInfo.toJson();
            Log.d("UpdatePodMkActivity", "createUndoEvent: IKT-undo-entity: " + entityData);

            final String url = Api.getApiUrl(getApplicationContext()) + "/delivery/shipments/multi";


            Log.d("UpdatePodMkActivity", "createUndoEvent: IKT-undo-url: " + url);

            OPUndoInfo undoInfo = new OPUndoInfo();
            undoInfo.setShipmentId(getMilkrunShipmentId());
            undoInfo.setEventType(eventType);
            undoInfo.setCreatedDate(createdAtLocal);
            undoInfo.setUpdatedDate(createdAtLocal);
            undoInfo.setStatus("new");
            undoInfo.setEntity(entityData);
            undoInfo.setUrl(url);
            undoInfo.setMethod("PUT");

            // A Gson round trip makes a separate copy taken before the status change below, so
            // undoing restores the group as it was before the event.
            ShipmentInfoMilkRun undoShipmentInfoMilkRun = gson.fromJson(gson.toJson(shipmentInfoMilkRun), ShipmentInfoMilkRun.class);

            undoInfo.setShipmentInfoMilkRun(undoShipmentInfoMilkRun);


            // Store shipment status to local DB as UNDO event
            OPDatabaseHandler.getInstance(getApplicationContext()).updateMilkrunShipmentStatusId(shipments, String.valueOf(13));

            // logic to check whether stop loading or finish unloading button to show
            checkIsStopLoadingAvailable();

            // If stop-load is now offered, the entry is created without the undo bar views and the
            // screen closes on tab 0. Otherwise the entry is tied to this screen's bar so the
            // countdown shows here.
            if (isStopLoadAvailable) {
                loadUnloadButton.setVisibility(View.VISIBLE);
                loadUnloadButton.setEnabled(true);
                loadUnloadButton.setBackgroundResource(R.drawable.ripple_effect_main_button);
                updateBtn.setVisibility(View.GONE);

                loadUnloadButton.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("button_stop_load_text"));

                updateMilkrunShipmentStatusId(13);

                OPUndoManager.getInstance().createUndo(getApplicationContext(), undoInfo);

                sendReloadDataBroadcast(0, true, false);

                this.finish();
                this.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);

            } else {
                updateBtn.setVisibility(View.VISIBLE);
                loadUnloadButton.setVisibility(View.GONE);

                updateMilkrunShipmentStatusId(13);

                updateAndUndeliverLayout.setVisibility(View.VISIBLE);
                undeliverableBtn.setVisibility(View.GONE);


                OPUndoManager.getInstance().createUndo(getApplicationContext(), undoInfo, undoProgressLabel, undoProgressBar, undoContainerView);


            }

        } else if (eventType.equals("stopload")) {
            // Stop-loading writes status id 22 locally and shows the pickup form with the
            // countdown on this screen.
            Gson gson = new Gson();

            Date currentDate = new Date();
            SimpleDateFormat toServerDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            SimpleDateFormat toUtcTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());
            toUtcTime.setTimeZone(TimeZone.getTimeZone("UTC"));

            String createdAt = toUtcTime.format(currentDate);
            String createdAtLocal = toServerDateFormat.format(currentDate);

            OPLoadUnloadMilkrunInfo loadUnloadInfo = new OPLoadUnloadMilkrunInfo(eventType, lat, lng, createdAt, getMilkrunShipmentIdGroup());

            final String entityData = loadUnloadInfo.toJson();
            Log.d("UpdatePodMkActivity", "createUndoEvent: IKT-undo-entity: " + entityData);

            final String url = Api.getApiUrl(getApplicationContext()) + "/delivery/shipments/multi";


            Log.d("UpdatePodMkActivity", "createUndoEvent: IKT-undo-url: " + url);

            OPUndoInfo undoInfo = new OPUndoInfo();
            undoInfo.setShipmentId(getMilkrunShipmentId());
            undoInfo.setEventType(eventType);
            undoInfo.setCreatedDate(createdAtLocal);
            undoInfo.setUpdatedDate(createdAtLocal);
            undoInfo.setStatus("new");
            undoInfo.setEntity(entityData);
            undoInfo.setUrl(url);
            undoInfo.setMethod("PUT");

            ShipmentInfoMilkRun undoShipmentInfoMilkRun = gson.fromJson(gson.toJson(shipmentInfoMilkRun), ShipmentInfoMilkRun.class);

            undoInfo.setShipmentInfoMilkRun(undoShipmentInfoMilkRun);

            // Store shipment status to local DB as UNDO event
            OPDatabaseHandler.getInstance(getApplicationContext()).updateMilkrunShipmentStatusId(shipments, String.valueOf(22));

            updateBtn.setVisibility(View.VISIBLE);
            updateAndUndeliverLayout.setVisibility(View.VISIBLE);
            undeliverableBtn.setVisibility(View.GONE);
            loadUnloadButton.setVisibility(View.GONE);

            updateMilkrunShipmentStatusId(22);

            OPUndoManager.getInstance().createUndo(getApplicationContext(), undoInfo, undoProgressLabel, undoProgressBar, undoContainerView);

        } else if (eventType.equals("unload")) {
            // Unloading writes 14, then checks for finish-unloading: if offered, the screen closes
            // on tab 1, otherwise the countdown shows here.
            Gson gson = new Gson();

            Date currentDate = new Date();
            SimpleDateFormat toServerDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            SimpleDateFormat toUtcTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());
            toUtcTime.setTimeZone(TimeZone.getTimeZone("UTC"));

            String createdAt = toUtcTime.format(currentDate);
            String createdAtLocal = toServerDateFormat.format(currentDate);

            OPLoadUnloadMilkrunInfo loadUnloadInfo = new OPLoadUnloadMilkrunInfo(eventType, lat, lng, createdAt, getMilkrunShipmentIdGroup());

            final String entityData = loadUnloadInfo.toJson();
            Log.d("UpdatePodMkActivity", "createUndoEvent: IKT-undo-entity: " + entityData);

            final String url = Api.getApiUrl(getApplicationContext()) + "/delivery/shipments/multi";


            Log.d("UpdatePodMkActivity", "createUndoEvent: IKT-undo-url: " + url);

            OPUndoInfo undoInfo = new OPUndoInfo();
            undoInfo.setShipmentId(getMilkrunShipmentId());
            undoInfo.setEventType(eventType);
            undoInfo.setCreatedDate(createdAtLocal);
            undoInfo.setUpdatedDate(createdAtLocal);
            undoInfo.setStatus("new");
            undoInfo.setEntity(entityData);
            undoInfo.setUrl(url);
            undoInfo.setMethod("PUT");

            ShipmentInfoMilkRun undoShipmentInfoMilkRun = gson.fromJson(gson.toJson(shipmentInfoMilkRun), ShipmentInfoMilkRun.class);

            undoInfo.setShipmentInfoMilkRun(undoShipmentInfoMilkRun);


            // Store shipment status to local DB as UNDO event
            OPDatabaseHandler.getInstance(getApplicationContext()).updateMilkrunShipmentStatusId(shipments, String.valueOf(14));

            updateMilkrunShipmentStatusId(14);

            checkIsFinishUnloadingAvailable();

            if (isFinishUnloadingAvailable) {
                loadUnloadButton.setVisibility(View.VISIBLE);
                loadUnloadButton.setEnabled(true);
                loadUnloadButton.setBackgroundResource(R.drawable.ripple_effect_main_button);
                updateBtn.setVisibility(View.GONE);

                loadUnloadButton.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("button_finish_unloading_text"));

                OPUndoManager.getInstance().createUndo(getApplicationContext(), undoInfo);

                sendReloadDataBroadcast(1, true, false);

                this.finish();
                this.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
            } else {
                updateAndUndeliverLayout.setVisibility(View.VISIBLE);
                undeliverableBtn.setVisibility(View.GONE);
                updateBtn.setVisibility(View.VISIBLE);
                loadUnloadButton.setVisibility(View.GONE);


                OPUndoManager.getInstance().createUndo(getApplicationContext(), undoInfo, undoProgressLabel, undoProgressBar, undoContainerView);

            }
        } else if (eventType.equals("finishunload")) {
            // Finish-unloading writes 24 locally and shows the delivery form with the countdown on
            // this screen.
            Gson gson = new Gson();

            Date currentDate = new Date();
            SimpleDateFormat toServerDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            SimpleDateFormat toUtcTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());
            toUtcTime.setTimeZone(TimeZone.getTimeZone("UTC"));

            String createdAt = toUtcTime.format(currentDate);
            String createdAtLocal = toServerDateFormat.format(currentDate);

            OPLoadUnloadMilkrunInfo loadUnloadInfo = new OPLoadUnloadMilkrunInfo(eventType, lat, lng, createdAt, getMilkrunShipmentIdGroup());

            final String entityData = loadUnloadInfo.toJson();
            Log.d("UpdatePodMkActivity", "createUndoEvent: IKT-undo-entity: " + entityData);

            final String url = Api.getApiUrl(getApplicationContext()) + "/delivery/shipments/multi";


            Log.d("UpdatePodMkActivity", "createUndoEvent: IKT-undo-url: " + url);

            OPUndoInfo undoInfo = new OPUndoInfo();
            undoInfo.setShipmentId(getMilkrunShipmentId());
            undoInfo.setEventType(eventType);
            undoInfo.setCreatedDate(createdAtLocal);
            undoInfo.setUpdatedDate(createdAtLocal);
            undoInfo.setStatus("new");
            undoInfo.setEntity(entityData);
            undoInfo.setUrl(url);
            undoInfo.setMethod("PUT");

            ShipmentInfoMilkRun undoShipmentInfoMilkRun = gson.fromJson(gson.toJson(shipmentInfoMilkRun), ShipmentInfoMilkRun.class);

            undoInfo.setShipmentInfoMilkRun(undoShipmentInfoMilkRun);

            // Store shipment status to local DB as UNDO event
            OPDatabaseHandler.getInstance(getApplicationContext()).updateMilkrunShipmentStatusId(shipments, String.valueOf(24));


            updateBtn.setVisibility(View.VISIBLE);
            updateAndUndeliverLayout.setVisibility(View.VISIBLE);
            undeliverableBtn.setVisibility(View.GONE);
            loadUnloadButton.setVisibility(View.GONE);

            updateMilkrunShipmentStatusId(24);

            OPUndoManager.getInstance().createUndo(getApplicationContext(), undoInfo, undoProgressLabel, undoProgressBar, undoContainerView);

        } else if (eventType.equals("pickup")) {
            // Pickup and pod use local time plus the device's UTC offset from Utils, rather than a
            // UTC 'Z' time.
            Date currentDate = new Date();
            SimpleDateFormat toServerDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            SimpleDateFormat toUtcTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());

            String eventTime = toUtcTime.format(currentDate) + Utils.getCurrentUtcOffsetString();
            String eventTimeLocal = toServerDateFormat.format(currentDate);

            // parseInt throws if the count field holds text that is not a number; the update click
            // has already checked for empty and zero.
            int recipientCount = Integer.parseInt(updateCountET.getText().toString());
            String pickupCount = String.valueOf(recipientCount);

            OPPickupInfo pickupInfo = new OPPickupInfo(OPUserInfo.getToken(getApplicationContext()), "pickup", pickupCount, eventTime, lat, lng, recipientName, reasonCode, getMilkrunShipmentIdGroup());

            final String entityData = pickupInfo.toJson();
            Log.d("UpdatePodMkActivity", "createUndoEvent: IKT-undo-entity: " + entityData);

            final String url = Api.getApiUrl(getApplicationContext()) + "/delivery/shipments/multi";


            Log.d("UpdatePodMkActivity", "createUndoEvent: IKT-undo-url: " + url);

            Gson gson = new Gson();

            OPUndoInfo undoInfo = new OPUndoInfo();
            undoInfo.setShipmentId(getMilkrunShipmentId());
            undoInfo.setEventType(eventType);
            undoInfo.setCreatedDate(eventTimeLocal);
            undoInfo.setUpdatedDate(eventTimeLocal);
            undoInfo.setStatus("new");
            undoInfo.setEntity(entityData);
            undoInfo.setUrl(url);
            undoInfo.setMethod("PUT");

            // The copy is taken before handleBackOnUpdate changes the status and dates, so the
            // undo restores the pre-submit group.
            ShipmentInfoMilkRun undoShipmentInfoMilkRun = gson.fromJson(gson.toJson(shipmentInfoMilkRun), ShipmentInfoMilkRun.class);

            undoInfo.setShipmentInfoMilkRun(undoShipmentInfoMilkRun);


            OPUndoManager.getInstance().createUndo(getApplicationContext(), undoInfo);

            // Moves the group to its next status locally and closes the screen.
            handleBackOnUpdate(eventTime);
        } else if (eventType.equals("pod")) {
            Date currentDate = new Date();
            SimpleDateFormat toServerDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            SimpleDateFormat toUtcTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());

            String eventTime = toUtcTime.format(currentDate) + Utils.getCurrentUtcOffsetString();
            String eventTimeLocal = toServerDateFormat.format(currentDate);

            int recipientCount = Integer.parseInt(updateCountET.getText().toString());
            String deliverCount = String.valueOf(recipientCount);

            OPDeliveryInfo deliveryInfo = new OPDeliveryInfo(OPUserInfo.getToken(getApplicationContext()), "pod", deliverCount, eventTime, lat, lng, recipientName, reasonCode, getMilkrunShipmentIdGroup());

            final String entityData = deliveryInfo.toJson();
            Log.d("UpdatePodMkActivity", "createUndoEvent: IKT-undo-entity: " + entityData);

            final String url = Api.getApiUrl(getApplicationContext()) + "/delivery/shipments/multi";


            Log.d("UpdatePodMkActivity", "createUndoEvent: IKT-undo-url: " + url);

            Gson gson = new Gson();

            OPUndoInfo undoInfo = new OPUndoInfo();
            undoInfo.setShipmentId(getMilkrunShipmentId());
            undoInfo.setEventType(eventType);
            undoInfo.setCreatedDate(eventTimeLocal);
            undoInfo.setUpdatedDate(eventTimeLocal);
            undoInfo.setStatus("new");
            undoInfo.setEntity(entityData);
            undoInfo.setUrl(url);
            undoInfo.setMethod("PUT");

            ShipmentInfoMilkRun undoShipmentInfoMilkRun = gson.fromJson(gson.toJson(shipmentInfoMilkRun), ShipmentInfoMilkRun.class);

            undoInfo.setShipmentInfoMilkRun(undoShipmentInfoMilkRun);


            OPUndoManager.getInstance().createUndo(getApplicationContext(), undoInfo);

            handleBackOnUpdate(eventTime);

        }
    }


    /**
     * Stores a compressed photo as an undo upload under this group's key with the selected-ids
     * upload URL and picture type: "Signature", a document type for document mode, or otherwise
     * orderStatus.
     */
    private void createUndoPodUpload(String filePath, boolean isSignature) {
        Log.d("UpdatePodMkActivity", "createUndoPodUpload: IKT-creating undo POD for file path: " + filePath);
        Date currentDate = new Date();
        SimpleDateFormat toServerDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        // Only the local timestamp is stored in the entry.
        SimpleDateFormat toUtcTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());

        String createdAt = toUtcTime.format(currentDate);
        String createdAtLocal = toServerDateFormat.format(currentDate);

        OPUndoPicInfo undoPicInfo = new OPUndoPicInfo(
                getMilkrunShipmentId(),
                getUploadPodUrl(),
                filePath,
                "MILKRUN",
                isSignature ? "Signature" : ((cameraMode != null && cameraMode.equals("camera_mode_document")) ? (orderStatus.equals("ETA")) ? "Document" : "Pickup_Document" : orderStatus),

                createdAtLocal
        );

        OPUndoManager.getInstance().createPicUndo(getApplicationContext(), undoPicInfo);

        // The photo counts as uploaded as soon as it is held by the undo manager, and the
        // last-upload time is saved.
        isUploaded = true;
        String lastUploadedPod = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
        OPSettingInfo.setLastEpodUploaded(getApplicationContext(), lastUploadedPod);

        uploadImageProgressbar.setIndeterminate(false);
        uploadImageProgressbar.setVisibility(View.GONE);
    }


    /**
     * Builds the multi-upload URL from the selected shipments, for example ids 12 and 34 give
     * "...?id=12&id=34".
     */
    private String getUploadPodUrl() {
        StringBuilder builder = new StringBuilder();

        for (int i = 0; i < shipmentInfoMilkRun.getMilkRunShipmentList().size(); i++) {
            ShipmentInfo shipmentInfo = shipmentInfoMilkRun.getMilkRunShipmentList().get(i);

            if (shipmentInfo.isSelected()) {
                builder.append("id=").append(shipmentInfo.getId());

                if (i != shipmentInfoMilkRun.getMilkRunShipmentList().size() - 1) builder.append("&");
            }
        }

        return Api.getApiUrl(getApplicationContext()) + "/delivery/shipments/multi/upload?" + builder.toString();
    }

    /**
     * Reopens this screen with the given group: it replaces the intent extra, saves the group to
     * the database, then finishes and restarts with the same intent.
     */
    private void reloadActivity(ShipmentInfoMilkRun info) {
        getIntent().putExtra("shipment_milk_run", info);
        OPDatabaseHandler.getInstance(getApplicationContext()).updateShipmentMilkrun(info);

        this.finish();
        this.startActivity(getIntent());
    }

    /**
     * Moves the selected shipments in memory to their next status and date, saves the group, and
     * closes on a tab chosen from the status the screen was opened with.
     */
    private void handleBackOnUpdate(final String eventTime) {
        // ETD becomes ETA with the event time as pickup date; any other status becomes DELIVERED
        // with a delivery date, and the delivered counter goes up by one.
        if ("ETD".equals(orderStatus)) {

            updateMilkrunShipmentStatus("ETA");
            updateMilkrunShipmentPickupDate(eventTime);


            OPDatabaseHandler.getInstance(getApplicationContext()).updateShipmentMilkrun(shipmentInfoMilkRun);

        } else {


            updateMilkrunShipmentStatus("DELIVERED");
            updateMilkrunShipmentDeliveryDate(eventTime);


            OPDatabaseHandler.getInstance(getApplicationContext()).updateShipmentMilkrun(shipmentInfoMilkRun);


            int numberDeliveredShipment = OPSettingInfo.getNumDeliveredShipment(getApplicationContext());
            OPSettingInfo.setNumDeliveredShipment(getApplicationContext(), numberDeliveredShipment + 1);
        }

        // orderStatus still holds the status before the update: ETA gives tab 2, or 3 when
        // undeliverable shipments exist and are shown; ETD gives 1; DELIVERED follows the same
        // rule as ETA; anything else gives 0.
        int position = 0;
        if ("ETA".equals(orderStatus)) {
            position = 2;
            if (OPDatabaseHandler.getInstance(getApplicationContext()).isUndeliverableShipmentAvailable(getApplicationContext())
                    && OPSettingInfo.isShowUndelivered(getApplicationContext())
                ) {
                position = 3;
            }

        } else if ("ETD".equals(orderStatus)) {
            position = 1;

        } else if ("DELIVERED".equals(orderStatus)) {
            position = 2;
            if (OPDatabaseHandler.getInstance(getApplicationContext()).isUndeliverableShipmentAvailable(getApplicationContext())
                    && OPSettingInfo.isShowUndelivered(getApplicationContext())
                ) {
                position = 3;
            }

        }

        // A local refresh is enough, since the undo entry has not reached the server yet.
        sendReloadDataBroadcastForUndo(position);

        isShipmentUpdated = true;


        this.finish();
        this.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    /**
     * The next four helpers change only the selected shipments, in memory.
     */
    private void updateMilkrunShipmentStatus(String newStatus) {
        for (int i = 0; i < shipmentInfoMilkRun.getMilkRunShipmentList().size(); i++) {
            ShipmentInfo shipmentInfo = shipmentInfoMilkRun.getMilkRunShipmentList().get(i);

            if (shipmentInfo.isSelected()) {
                shipmentInfo.setShipmentStatus(newStatus);
            }
        }
    }

    private void updateMilkrunShipmentPickupDate(String pickupDate) {
        for (int i = 0; i < shipmentInfoMilkRun.getMilkRunShipmentList().size(); i++) {
            ShipmentInfo shipmentInfo = shipmentInfoMilkRun.getMilkRunShipmentList().get(i);

            if (shipmentInfo.isSelected()) {
                shipmentInfo.setPickupDate(pickupDate);
            }
        }
    }

    private void updateMilkrunShipmentDeliveryDate(String deliveryDate) {
        for (int i = 0; i < shipmentInfoMilkRun.getMilkRunShipmentList().size(); i++) {
            ShipmentInfo shipmentInfo = shipmentInfoMilkRun.getMilkRunShipmentList().get(i);

            if (shipmentInfo.isSelected()) {
                shipmentInfo.setDeliveryDate(deliveryDate);
            }
        }
    }

    private void updateMilkrunShipmentStatusId(int newStatusId) {
        for (int i = 0; i < shipmentInfoMilkRun.getMilkRunShipmentList().size(); i++) {
            ShipmentInfo shipmentInfo = shipmentInfoMilkRun.getMilkRunShipmentList().get(i);

            if (shipmentInfo.isSelected()) {
                shipmentInfo.setStatusId(newStatusId);
            }
        }
    }

    /**
     * All shipment ids in the group as "[12, 34]"; the queue handler uses this string to look for
     * pending work.
     */
    private String getMilkrunShipmentIds() {
        int[] shipmentIdGroup = new int[shipmentInfoMilkRun.getMilkRunShipmentList().size()];
        for (int i = 0; i < shipmentInfoMilkRun.getMilkRunShipmentList().size(); i++) {
            shipmentIdGroup[i] = Integer.parseInt(shipmentInfoMilkRun.getMilkRunShipmentList().get(i).getId());
        }

        return Arrays.toString(shipmentIdGroup);
    }

    /**
     * All shipment ids in the group as ints; parseInt throws on an id that is not a number.
     */
    private int[] getMilkrunShipmentIdGroup() {
        int[] result = new int[shipmentInfoMilkRun.getMilkRunShipmentList().size()];
        for (int i = 0; i < shipmentInfoMilkRun.getMilkRunShipmentList().size(); i++) {
            result[i] = Integer.parseInt(((ShipmentInfo) shipmentInfoMilkRun.getMilkRunShipmentList().get(i)).getId());
        }
        return result;
    }

    /**
     * Stores the update of all the milkrun shipments in the local queue, updates their status in the database and closes the screen.
     */
    private void addUpdatePodToQueue(String latitude, String longitude) {
        // The local time is stored with the entry.
        String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());

        int[] shipmentIdGroup = new int[shipmentInfoMilkRun.getMilkRunShipmentList().size()];
        for (int i = 0; i < shipmentInfoMilkRun.getMilkRunShipmentList().size(); i++) {
            shipmentIdGroup[i] = Integer.parseInt(((ShipmentInfo) shipmentInfoMilkRun.getMilkRunShipmentList().get(i)).getId());
        }

        // The count is parsed from the field, so it must already be numeric.
        int updateCount = Integer.parseInt(updateCountET.getText().toString());
        // ETD queues a pickup and sets the group to ETA locally; otherwise it queues a delivery,
        // sets DELIVERED and raises the delivered counter.
        if ("ETD".equals(orderStatus)) {
            OPDatabaseHandler.getInstance(getApplicationContext()).createMilkrunPickupQueue(Arrays.toString(shipmentIdGroup), shipNumber, timestamp, String.valueOf(updateCount), reasonCode, recipientName, latitude, longitude);

            OPDatabaseHandler.getInstance(getApplicationContext()).updateMilkrunShipmentStatus(shipmentIdGroup, "ETA");
        } else {
            OPDatabaseHandler.getInstance(getApplicationContext()).createMilkrunDeliveryQueue(Arrays.toString(shipmentIdGroup), shipNumber, timestamp, String.valueOf(updateCount), reasonCode, recipientName, latitude, longitude);

            OPDatabaseHandler.getInstance(getApplicationContext()).updateMilkrunShipmentStatus(shipmentIdGroup, "DELIVERED");
            int deliveredCount = OPSettingInfo.getNumDeliveredShipment(getApplicationContext());
            deliveredCount++;
            OPSettingInfo.setNumDeliveredShipment(getApplicationContext(), deliveredCount);
        }
        isShipmentUpdated = true;
        Toast.makeText(UpdatePodMilkrunActivity.this, OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("toast_no_network_add_to_queue"), Toast.LENGTH_LONG).show();

        // Tab choice: ETA gives 3, or 2 when undeliverable shipments are missing or hidden; ETD
        // gives 1; DELIVERED follows the same rule as ETA; anything else gives 0.
        int inboxType = 3;
        boolean isTabChanged = false;
        if ("ETA".equals(orderStatus)) {
            if (!OPDatabaseHandler.getInstance(getApplicationContext()).isUndeliverableShipmentAvailable(getApplicationContext()) || !OPSettingInfo.isShowUndelivered(getApplicationContext())) {
                inboxType = 2;
            }
            isTabChanged = true;
        } else if ("ETD".equals(orderStatus)) {
            inboxType = 1;
        } else if ("DELIVERED".equals(orderStatus)) {
            if (!OPDatabaseHandler.getInstance(getApplicationContext()).isUndeliverableShipmentAvailable(getApplicationContext()) || !OPSettingInfo.isShowUndelivered(getApplicationContext())) {
                inboxType = 2;
            }
        } else {
            inboxType = 0;
        }
        // isTabChanged goes in the isRewarded argument, so for ETA the reward-animation flag is
        // reset and is_rewarded is sent as true.
        sendReloadDataBroadcast(inboxType, true, isTabChanged);

        UpdatePodMilkrunActivity.this.finish();
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    /**
     * Sends the pickup or delivery update now. It shows progress, locks the buttons and sets
     * isUploading; a timeout, a null result, an unreadable reply or any unlisted status puts the
     * update in the queue instead.
     */
    private void loadData(String latitude, String longitude) {
        progressBar.setVisibility(View.VISIBLE);
        statusTV.setVisibility(View.VISIBLE);
        progressLayout.setVisibility(View.VISIBLE);

        updateBtn.setEnabled(false);
        undeliverableBtn.setEnabled(false);
        reasonCodeLayout.setEnabled(false);

        isUploading = true;

        MainTask mainTask = new MainTask(this);
        mainTask.setMainTaskListener(new MainTask.MainTaskListener() {

            @Override
            public void result(String result) {
                Log.d("UpdatePodMkActivity", "IKT-result-pod-submission: " + result);

                progressBar.setVisibility(View.GONE);
                statusTV.setVisibility(View.GONE);
                progressLayout.setVisibility(View.GONE);
                if (result != null) {
                    // A timeout stores the update in the queue.
                    if (result.equals("timeout")) {
                        addUpdatePodToQueue(latitude, longitude);
                    } else {
                        try {
                            JSONObject object = new JSONObject(result);
                            String statusCode = object.optString("status");
                            String announcement = object.optString("announcement");
                            if (announcement != null && !"".equals(announcement)) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(UpdatePodMilkrunActivity.this);
                                builder.setMessage(announcement);
                                builder.setCancelable(false);
                                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        UpdatePodMilkrunActivity.this.dialog.dismiss();
                                    }
                                });
                                dialog = builder.create();
                                dialog.show();
                            }

                            int inboxType = 3;
                            // Upload success (Status code is 202)
                            if ("202".equals(statusCode)) {
                                boolean isTabChanged = false;
                                // On success the local status moves forward for every shipment in
                                // the group, and a submit broadcast carries the ids and the old
                                // status.
                                if ("ETD".equals(orderStatus)) {
                                    OPDatabaseHandler.getInstance(getApplicationContext()).updateMilkrunShipmentStatus(getMilkrunShipmentIdGroup(), "ETA");
                                    Utils.sendSubmitPickupMilkrunBroadcast(getApplicationContext(), Arrays.toString(getMilkrunShipmentIdGroup()), orderStatus);
                                } else {
                                    OPDatabaseHandler.getInstance(getApplicationContext()).updateMilkrunShipmentStatus(getMilkrunShipmentIdGroup(), "DELIVERED");
                                    int deliveredCount = OPSettingInfo.getNumDeliveredShipment(getApplicationContext());
                                    deliveredCount++;
                                    OPSettingInfo.setNumDeliveredShipment(getApplicationContext(), deliveredCount);

                                    Utils.sendSubmitDeliveryMilkrunBroadcast(getApplicationContext(), Arrays.toString(getMilkrunShipmentIdGroup()), orderStatus);
                                }
                                // Same tab rule as addUpdatePodToQueue, including isTabChanged for
                                // ETA.
                                if ("ETA".equals(orderStatus)) {
                                    if (!OPDatabaseHandler.getInstance(getApplicationContext()).isUndeliverableShipmentAvailable(getApplicationContext()) || !OPSettingInfo.isShowUndelivered(getApplicationContext())) {
                                        inboxType = 2;
                                    }
                                    isTabChanged = true;
                                } else if ("ETD".equals(orderStatus)) {
                                    inboxType = 1;
                                } else if ("DELIVERED".equals(orderStatus)) {
                                    if (!OPDatabaseHandler.getInstance(getApplicationContext()).isUndeliverableShipmentAvailable(getApplicationContext()) || !OPSettingInfo.isShowUndelivered(getApplicationContext())) {
                                        inboxType = 2;
                                    }
                                } else {
                                    inboxType = 0;
                                }
                                sendReloadDataBroadcast(inboxType, true, isTabChanged);

                                isShipmentUpdated = true;
                                UpdatePodMilkrunActivity.this.finish();
                                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                            }
                            // Shipment's status is changed, refresh to update shipment's status
                            else if ("409".equals(statusCode)) {
                                Toast.makeText(UpdatePodMilkrunActivity.this, OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("statuschanged"), Toast.LENGTH_SHORT).show();

                                // A 409 maps ETA to tab 1 and ETD to 0, reloads and closes.
                                if ("ETA".equals(orderStatus)) {
                                    inboxType = 1;
                                } else if ("ETD".equals(orderStatus)) {
                                    inboxType = 0;
                                } else if ("DELIVERED".equals(orderStatus)) {
                                    if (!OPDatabaseHandler.getInstance(getApplicationContext()).isUndeliverableShipmentAvailable(getApplicationContext()) || !OPSettingInfo.isShowUndelivered(getApplicationContext())) {
                                        inboxType = 2;
                                    }
                                } else {
                                    inboxType = 0;
                                }
                                sendReloadDataBroadcast(inboxType, true, false);

                                UpdatePodMilkrunActivity.this.finish();
                                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                            }
                            // Invalid access token
                            else if ("403".equals(statusCode)) {
                                // A 403 unlocks the form and clears isUploading, so the driver can
                                // retry after signing in again.
                                updateBtn.setEnabled(true);
                                undeliverableBtn.setEnabled(true);

                                choosePicBtn.setEnabled(true);
                                newPhotoBtn.setEnabled(true);
                                updateCountET.setEnabled(true);
                                updateRecipientET.setEnabled(true);
                                reasonCodeLayout.setEnabled(true);

                                isUploading = false;

                                Utils.showSessionExpiredDialog(UpdatePodMilkrunActivity.this);
                            }
                            // Shipment not found, refresh the list
                            else if ("404".equals(statusCode)) {
                                if ("ETA".equals(orderStatus)) {
                                    inboxType = 1;
                                } else if ("ETD".equals(orderStatus)) {
                                    inboxType = 0;
                                } else if ("DELIVERED".equals(orderStatus)) {
                                    if (!OPDatabaseHandler.getInstance(getApplicationContext()).isUndeliverableShipmentAvailable(getApplicationContext()) || !OPSettingInfo.isShowUndelivered(getApplicationContext())) {
                                        inboxType = 2;
                                    }
                                } else {
                                    inboxType = 0;
                                }
                                sendReloadDataBroadcast(inboxType, true, false);

                                Toast.makeText(UpdatePodMilkrunActivity.this, OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("statuschanged"), Toast.LENGTH_SHORT).show();

                                UpdatePodMilkrunActivity.this.finish();
                                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                            }
                            // Any other status is queued to be resent later.
                            else {
                                addUpdatePodToQueue(latitude, longitude);
                            }
                        } catch (JSONException e) {
                            addUpdatePodToQueue(latitude, longitude);
                            e.printStackTrace();
                        }
                    }
                } else {
                    addUpdatePodToQueue(latitude, longitude);
                }
            }
        });

        // Positional arguments: type, group, an empty field, local time, count, reason, name,
        // latitude, longitude.
        String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
        int updateCount = Integer.parseInt(updateCountET.getText().toString());
        if ("ETD".equals(orderStatus)) {
            mainTask.execute("pickup_milkrun_shipment", shipmentInfoMilkRun, "", timestamp, String.valueOf(updateCount), reasonCode, recipientName, latitude, longitude);
        } else {
            mainTask.execute("deliver_milkrun_shipment", shipmentInfoMilkRun, "", timestamp, String.valueOf(updateCount), reasonCode, recipientName, latitude, longitude);
        }
    }

    /**
     * Sends the undeliverable report with the reason picked on the undeliverable screen. Success
     * and 409/404 reload the list and close; a 403 shows the session dialog; anything else unlocks
     * the form through restoreAfterUndeliverableFailure.
     */
    private void submitUndeliverable(String remarks, String latitude, String longitude) {
        progressBar.setVisibility(View.VISIBLE);
        statusTV.setVisibility(View.VISIBLE);
        progressLayout.setVisibility(View.VISIBLE);

        updateBtn.setEnabled(false);
        undeliverableBtn.setEnabled(false);
        reasonCodeLayout.setEnabled(false);

        isUploading = true;

        MainTask mainTask = new MainTask(this);
        mainTask.setMainTaskListener(new MainTask.MainTaskListener() {

            @Override
            public void result(String result) {
                Log.d("UpdatePodMkActivity", "IKT-result-undeliverable" + result);
                progressBar.setVisibility(View.GONE);
                statusTV.setVisibility(View.GONE);
                progressLayout.setVisibility(View.GONE);
                if (result != null) {
                    // A timeout or null result leaves the report unsent, so the controls are
                    // turned on again for another try.
                    if (result.equals("timeout")) {
                        restoreAfterUndeliverableFailure();
                    } else {
                        try {
                            JSONObject object = new JSONObject(result);
                            String statusCode = object.optString("status");
                            String announcement = object.optString("announcement");
                            if (announcement != null && !"".equals(announcement)) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(UpdatePodMilkrunActivity.this);
                                builder.setMessage(announcement);
                                builder.setCancelable(false);
                                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        UpdatePodMilkrunActivity.this.dialog.dismiss();
                                    }
                                });
                                dialog = builder.create();
                                dialog.show();
                            }

                            int inboxType = 3;
                            // Upload success (Status code is 202)
                            if ("202".equals(statusCode)) {
                                // Undeliverable success at ETA goes to tab 1, at ETD to 0.
                                if ("ETA".equals(orderStatus)) {
                                    inboxType = 1;
                                } else if ("ETD".equals(orderStatus)) {
                                    inboxType = 0;
                                } else if ("DELIVERED".equals(orderStatus)) {
                                    if (!OPDatabaseHandler.getInstance(getApplicationContext()).isUndeliverableShipmentAvailable(getApplicationContext()) || !OPSettingInfo.isShowUndelivered(getApplicationContext())) {
                                        inboxType = 2;
                                    }
                                } else {
                                    inboxType = 0;
                                }
                                sendReloadDataBroadcast(inboxType, true, false);

                                isShipmentUpdated = true;
                                UpdatePodMilkrunActivity.this.finish();
                                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                            }
                            // Shipment's status is changed, refresh to update shipment's status
                            else if ("409".equals(statusCode)) {

                                Toast.makeText(UpdatePodMilkrunActivity.this, OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("statuschanged"), Toast.LENGTH_SHORT).show();

                                if ("ETA".equals(orderStatus)) {
                                    inboxType = 1;
                                } else if ("ETD".equals(orderStatus)) {
                                    inboxType = 0;
                                } else if ("DELIVERED".equals(orderStatus)) {
                                    if (!OPDatabaseHandler.getInstance(getApplicationContext()).isUndeliverableShipmentAvailable(getApplicationContext()) || !OPSettingInfo.isShowUndelivered(getApplicationContext())) {
                                        inboxType = 2;
                                    }
                                } else {
                                    inboxType = 0;
                                }
                                sendReloadDataBroadcast(inboxType, true, false);

                                UpdatePodMilkrunActivity.this.finish();
                                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                            }
                            // Invalid access token
                            else if ("403".equals(statusCode)) {
                                updateBtn.setEnabled(true);
                                undeliverableBtn.setEnabled(true);

                                choosePicBtn.setEnabled(true);
                                newPhotoBtn.setEnabled(true);
                                updateCountET.setEnabled(true);
                                updateRecipientET.setEnabled(true);
                                reasonCodeLayout.setEnabled(true);

                                isUploading = false;

                                Utils.showSessionExpiredDialog(UpdatePodMilkrunActivity.this);
                            }
                            // Shipment not found, refresh the list
                            else if ("404".equals(statusCode)) {
                                if ("ETA".equals(orderStatus)) {
                                    inboxType = 1;
                                } else if ("ETD".equals(orderStatus)) {
                                    inboxType = 0;
                                } else if ("DELIVERED".equals(orderStatus)) {
                                    if (!OPDatabaseHandler.getInstance(getApplicationContext()).isUndeliverableShipmentAvailable(getApplicationContext()) || !OPSettingInfo.isShowUndelivered(getApplicationContext())) {
                                        inboxType = 2;
                                    }
                                } else {
                                    inboxType = 0;
                                }
                                sendReloadDataBroadcast(inboxType, true, false);

                                Toast.makeText(UpdatePodMilkrunActivity.this, OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("statuschanged"), Toast.LENGTH_SHORT).show();

                                UpdatePodMilkrunActivity.this.finish();
                                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                            }
                            else {
                                restoreAfterUndeliverableFailure();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            restoreAfterUndeliverableFailure();
                        }
                    }
                } else {
                    restoreAfterUndeliverableFailure();
                }
            }
        });

        mainTask.execute("submit_undeliverable_milkrun", shipmentInfoMilkRun, "", remarks, latitude, longitude);
    }

    /**
     * Unlocks the form after a failed undeliverable report and shows the failure toast.
     */
    private void restoreAfterUndeliverableFailure() {
        updateBtn.setEnabled(true);
        undeliverableBtn.setBackgroundResource(R.drawable.ripple_effect_green_button);
        undeliverableBtn.setEnabled(true);
        choosePicBtn.setEnabled(true);
        newPhotoBtn.setEnabled(true);
        updateCountET.setEnabled(true);
        updateRecipientET.setEnabled(true);
        reasonCodeLayout.setEnabled(true);
        isUploading = false;
        Toast.makeText(UpdatePodMilkrunActivity.this, OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("toast_fail"), Toast.LENGTH_SHORT).show();
    }

    /**
     * Records a screen view for analytics under a name that depends on the status.
     */
    @Override
    protected void onResume() {
        super.onResume();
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

    /**
     * Keeps the newest fix; event builders read it when they run.
     */
    @Override
    public void onNewLocationUpdate(Location location) {
        this.mLocation = location;

        Log.d("UpdatePodMkActivity", "IKT-mlocation-lat: " + mLocation.getLatitude());
        Log.d("UpdatePodMkActivity", "IKT-mlocation-lon: " + mLocation.getLongitude());
    }

    /**
     * Results of the pickers, camera, undeliverable screen, reason picker and signature pad. The
     * pickers and the reason row are re-enabled first, whatever the result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // re-enable buttons
        reasonCodeLayout.setEnabled(true);
        choosePicBtn.setEnabled(true);
        newPhotoBtn.setEnabled(true);
        takeDocPhotoButton.setEnabled(true);

        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results are processed; on cancel, request codes 114 and 34 unlock the
        // form.
        if (resultCode == Activity.RESULT_OK) {
            // 11: pictures picked from the gallery
            if (requestCode == SELECT_PICTURE) {

                // Several picks arrive as clip data. Each one is checked against the limit as
                // filePathList stands when that item is reached, and the loop stops at the first
                // refusal.
                if (data.getClipData() != null) {

                    for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                        ClipData.Item item = data.getClipData().getItemAt(i);
                        Uri picPath = item.getUri();

                        if (filePathList.size() >= maxAllowedPodNum) {
                            Toast.makeText(UpdatePodMilkrunActivity.this, String.format(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("max_picture_allowed_toast"), maxAllowedPodNum), Toast.LENGTH_SHORT).show();
                            break;
                        }

                        processSelectedPhoto(picPath);
                    }
                } else if (data.getData() != null) {
                    // A single pick arrives as the intent data.
                    Uri picPath = data.getData();

                    if (filePathList.size() >= maxAllowedPodNum) {
                        Toast.makeText(UpdatePodMilkrunActivity.this, String.format(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("max_picture_allowed_toast"), maxAllowedPodNum), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    processSelectedPhoto(picPath);
                }

            } else if (requestCode == TAKE_PHOTO) {
                // 22: photo taken with the camera

                // in document mode, verify the photo is a document before compressing it
                if (cameraMode != null && cameraMode.equals("camera_mode_document")) {
                    // Document mode runs text recognition on the capture first; only a photo
                    // recognised as a document is compressed.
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

                                    // Outside production the number of detected characters is
                                    // shown.
                                    if (!SystemUtils.isProd(getApplicationContext())) {
                                        Toast.makeText(UpdatePodMilkrunActivity.this, "Num detected chars: " + charSequenceSize, Toast.LENGTH_LONG).show();
                                    }

                                    uploadImageProgressbar.setIndeterminate(false);
                                    uploadImageProgressbar.setVisibility(View.GONE);

                                    if (isDocument) {

                                        // A document capture is compressed with document mode, so
                                        // it is stored with the document picture type.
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
                                        // A photo that is not a document is deleted after the
                                        // driver confirms, and the camera opens again.
                                        Utils.showDocumentValidationAlertDialog(UpdatePodMilkrunActivity.this, charSequenceSize, new Utils.DocumentValidationAlertDialogListener() {
                                            @Override
                                            public void onOkButtonTapped() {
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
                                    // Without the recognition dependency the photo is neither
                                    // compressed nor deleted; only a toast shows.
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

                    // Photo mode compresses the capture directly.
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
                // The undeliverable report uses the stored settings location, not mLocation.
                submitUndeliverable(undeliverableReasonCode, OPSettingInfo.getLatitude(getApplicationContext()), OPSettingInfo.getLongitude(getApplicationContext()));
            } else if (requestCode == 117) {
                // 117: reason code selection
                String reasonCode = data.getStringExtra("reasonCode");
                // Setting the label fires its watcher, which stores the text as reasonCode.
                reasonCodeTV.setText(reasonCode);
            } else if (requestCode == 34) {
                // 34: signature pad
                String signatureFilePath = data.getStringExtra("extra_signature_file_path");
                Log.d("UpdatePodMkActivity", "onActivityResult: IKT-signatureFilePath: " + signatureFilePath);

                // The signature is compressed with the signature flag; a null path is ignored.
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

            // A cancelled undeliverable screen unlocks its button and the inputs.
            if (requestCode == 114) {
                undeliverableBtn.setEnabled(true);
                undeliverableBtn
                        .setBackgroundResource(R.drawable.ripple_effect_green_button);
                choosePicBtn.setEnabled(true);
                newPhotoBtn.setEnabled(true);
                updateCountET.setEnabled(true);
                updateRecipientET.setEnabled(true);
            } else if (requestCode == 34) {
                // A cancelled signature pad unlocks Update and the inputs so the driver can submit
                // again.
                updateBtn.setEnabled(true);
                choosePicBtn.setEnabled(true);
                newPhotoBtn.setEnabled(true);
                updateCountET.setEnabled(true);
                updateRecipientET.setEnabled(true);
            }

        }
    }

    /**
     * Asks for an authorised receiver name before opening the signature pad. Empty text,
     * whitespace only, and blacklisted characters each show a toast and shake the field; a valid
     * trimmed name opens the pad with the entered count.
     */
    private void createAuthorizedReceiverNameDialog() {
        final EditText editText = new EditText(UpdatePodMilkrunActivity.this);
        editText.setHint(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("name_text"));
        editText.setTextColor(Color.DKGRAY);
        editText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);

        // The field is wrapped in a vertical layout and set as the dialog's custom view.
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
                            Utils.showSignaturePad(UpdatePodMilkrunActivity.this,
                                    editText.getText().toString().trim(), "", Integer.parseInt(updateCountET.getText().toString()), null,
                                    shipmentInfoMilkRun);

                            sDialog.dismissWithAnimation();
                        }
                    }
                });

        authorisedReceiverNameDialog
                .setCustomView(editTextLayout);

        authorisedReceiverNameDialog.show();

    }

    /**
     * Resolves a picked Uri to a file path, copies it through ImageOptionUtils, and compresses the
     * copy in "camera_mode_none". A Uri that cannot be resolved shows a toast; a null Uri is
     * ignored.
     */
    private void processSelectedPhoto(Uri pictureUri) {
        if (pictureUri != null) {
            String imagePath = ImageOptionUtils.getRealPathFromURI(pictureUri, this);
            if (imagePath != null) {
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
     * Ids of selected shipments as strings, in list order.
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

    /**
     * Shipment numbers of selected shipments, in list order.
     */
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
     * Queues one picture upload for the selected shipments, keyed like "id=12&id=34", and marks
     * the step as uploaded.
     */
    private void addPictureToQueue(String path) {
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

        OPDatabaseHandler.getInstance(getApplicationContext()).createMilkrunUploadPictureQueue(shipmentIdStringBuilder.toString(), path, orderStatus);

        Toast.makeText(UpdatePodMilkrunActivity.this,
                OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("toast_no_network_add_to_queue"),
                Toast.LENGTH_LONG).show();

        isUploaded = true;
        // hide progress bar
        uploadImageProgressbar.setIndeterminate(false);
        uploadImageProgressbar.setVisibility(View.GONE);
    }

    /**
     * Stores a photo as an "unprocessed" upload queue entry for this group, with its picture type,
     * the upload URL of the selected shipments, and the selected ids and numbers; isUploaded is
     * then set.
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

        // The entry's shipment id is the bracketed list of every shipment in the group, for
        // example "[12, 34]", the same key updatePodImageFromQueue and removePodFromQueue look up.
        int[] shipmentIdList = new int[shipmentInfoMilkRun.getMilkRunShipmentList().size()];

        for (int i = 0; i < shipmentInfoMilkRun.getMilkRunShipmentList().size(); i++) {
            shipmentIdList[i] = Integer.parseInt(shipmentInfoMilkRun.getMilkRunShipmentList().get(i).getId());
        }

        // BUILD QUEUE - Start

        // set created date and updated date
        Date currentDate = new Date();
        // Created and updated dates are local time without a zone.
        SimpleDateFormat buildTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
        String createdDate = buildTimeFormat.format(currentDate);

        String url = Api.getApiUrl(getApplicationContext()) + "/delivery/shipments/multi/upload?"
                + shipmentIdStringBuilder.toString();

        // build queue
        OPePodQueueInfo ePodQueueInfo = new OPePodQueueInfo();
        ePodQueueInfo.setShipmentId(Arrays.toString(shipmentIdList));
        ePodQueueInfo.setShipmentNumber("MILKRUN");
        // The type is "Signature" for a signature, "Document" or "Pickup_Document" in document
        // mode, otherwise orderStatus.
        ePodQueueInfo.setShipmentStatus(isSignature ? "Signature" : cameraMode != null && cameraMode.equals("camera_mode_document") ? orderStatus.equals("ETA") ? "Document" : "Pickup_Document" : orderStatus);
        ePodQueueInfo.setQueueStatus("unprocessed");
        ePodQueueInfo.setPath(path);
        ePodQueueInfo.setUrl(url);
        ePodQueueInfo.setCreatedDate(createdDate);
        ePodQueueInfo.setUpdatedDate(createdDate);

        ePodQueueInfo.getMilkrunShipmentIdList().addAll(getMilkrunShipmentIdList());
        ePodQueueInfo.getMilkrunShipmentNumberList().addAll(getMilkrunShipmentNumberList());

        ePodQueueInfo.store(getApplicationContext());
        // BUILD QUEUE - End

        isUploaded = true;

        // hide progress bar
        uploadImageProgressbar.setIndeterminate(false);
        uploadImageProgressbar.setVisibility(View.GONE);
    }

    /**
     * Maps reason codes 1 to 6 to their labels; any other value leaves the label unchanged.
     * Setting the label also stores it as reasonCode through the watcher.
     */
    @Override
    public void onFinished(int reasonCode) {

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

    /**
     * Uploads one file through MainTask and reports progress through the image upload callbacks. A
     * timeout queues the file; 202 records the returned file id, marks the step uploaded and
     * appends the picture to the group's JSON; 403 shows the session dialog; other replies grey
     * out both buttons.
     */
    private void uploadFile(final String filepath) {
        MainTask mainTask = new MainTask(this);
        mainTask.setMainTaskListener(new MainTask.MainTaskListener() {
            @Override
            public void result(String response) {
                Log.d("UpdatePodMkActivity", "IKT-result-upload-file: " + response);

                //extract the filename
                String[] parts = filepath.split(Pattern.quote("/"));
                // The file name is the last path segment, for example "/a/b/123.jpg" gives
                // "123.jpg".
                String fileName = "";
                if (parts.length > 0) {
                    fileName = parts[parts.length - 1];
                }
                Log.d("UpdatePodMkActivity", "IKT-filename: " + fileName);

                if (response != null) {
                    if (response.equals("timeout")) { // If Photo Upload timed out
                        createPodQueue(filepath, false);
                    } else {
                        JSONObject jsonObject = null;
                        try {
                            jsonObject = new JSONObject(response);

                            String announcement = jsonObject.optString("announcement");
                            if (announcement != null && !"".equals(announcement)) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(UpdatePodMilkrunActivity
                                        .this);
                                builder.setMessage(announcement);
                                builder.setCancelable(false);
                                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        UpdatePodMilkrunActivity.this.dialog.dismiss();
                                    }
                                });
                                dialog = builder.create();
                                dialog.show();
                            }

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

                                OPSettingInfo.setLastEpodUploaded(getApplicationContext(), currentTime);
                            } else if ("403".equals(jsonObject.optString("status"))) {
                                Utils.showSessionExpiredDialog(UpdatePodMilkrunActivity.this);
                            } else {
                                Toast.makeText(context, OPLanguageHandler.getInstance(getApplicationContext())
                                        .getStringValue("toast_fail"), Toast.LENGTH_SHORT).show();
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
        mainTask.execute("picture_upload_milkrun_shipment", shipmentInfoMilkRun, filepath, orderStatus);
    }

    /**
     * Returns a rotated copy, filtered while it is drawn; a null bitmap throws, which the preview
     * callers catch.
     */
    public static Bitmap rotateBitmap(int angle, Bitmap bitmap) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap
                .getHeight(), matrix, true);
        return rotatedBitmap;
    }

    /**
     * Works out the rotation for a preview. A width larger than the height first gives 90; an EXIF
     * orientation of 90, 180 or 270 then replaces it. For example, a 4000-wide, 3000-long image
     * with normal orientation gives 90, and the same image tagged 180 gives 180. An unreadable
     * file gives 0.
     */
    public static int readPictureDegree(String path) {
        int degree = 0;
        try {
            ExifInterface exifInterface = new ExifInterface(path);

            String height = exifInterface.getAttribute("ImageLength");
            String width = exifInterface.getAttribute("ImageWidth");
            if (height != null && !height.equals("") && width != null && !width.equals("")) {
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
        return degree;
    }

    /**
     * Releases the location listener and the phone-number receiver registered in onCreate.
     */
    @Override
    protected void onDestroy() {
        MyLocationManager.getInstance(this).removeLocationUpdateListener(this);
        if (receiverSwitchPhoneNum != null) {
            Log.d("UpdatePodMkActivity", "IKT-UpdatePodMilkrunActivity-Un-registering SwitchPhoneNumberReceiver");
            unregisterReceiver(receiverSwitchPhoneNum);
        }
        super.onDestroy();
    }

    /**
     * Appends the uploaded picture as {"fileId","fileName","picture_type"} to each selected
     * shipment's pickup (ETD) or delivery (ETA) JSON. A missing, empty or "null" value starts a
     * new array, so one upload into "null" gives a one-element array.
     */
    private void updateShipmentInfoPicture(String fileId, String fileName) {
        for (ShipmentInfo shipmentInfo : shipmentInfoMilkRun.getMilkRunShipmentList()) {
            if (shipmentInfo.isSelected()) {
                //add new picture json object
                String newPictureUrl = null;
                String newJsonPicture = null;
                if (shipmentInfo.getShipmentStatus().equals("ETD")) {
                    newPictureUrl = shipmentInfo.getPickupPics();
                    newJsonPicture = "{\"fileId\":\"" + fileId + "\",\"fileName\":\"" + fileName + "\",\"picture_type\":\"pickup\"}";
                } else if (shipmentInfo.getShipmentStatus().equals("ETA")) {
                    newPictureUrl = shipmentInfo.getDeliveryPics();
                    newJsonPicture = "{\"fileId\":\"" + fileId + "\",\"fileName\":\"" + fileName + "\",\"picture_type\":\"delivery\"}";
                }

                String newPictures = "";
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

    /**
     * The upload progress bar runs from 0 to 100 as MainTask reports progress.
     */
    @Override
    public void imageUploadStarted() {
        Log.d("UpdatePodMkActivity", "IKT-Upload Image started");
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
    public void imageUploadFinished() {
        Log.d("UpdatePodMkActivity", "IKT-Upload Image finished");
        uploadImageProgressbar.setVisibility(View.GONE);
    }

    /**
     * Compresses an image on a background thread and then stores it the same way
     * imageCompressionListener does, with an explicit signature flag.
     */
    class ImageCompressionAsyncTask extends AsyncTask<String, Void, String> {

        private Context context;
        private OPImageUploadingUtils utils;
        private boolean isSignature;

        /**
         * The uploading helper is built from the context given here and supplies the sample size.
         */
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

        /**
         * A quality setting of 100 keeps the file as it is; 0 means 75. Otherwise the image is
         * scaled to fit 1280x1024, keeping its ratio, turned upright from EXIF, written as a new
         * JPEG, and the new path is returned.
         */
        public String compressImage(String filePath) {
            Bitmap scaledBitmap = null;
            filePath = getRealPathFromURI(filePath);

            int imageQuality = OPSettingInfo.getImageQuality(getApplicationContext());
            Log.d("UpdatePodMkActivity", "IKT-imageQuality: " + imageQuality);

            if (imageQuality == 100) { // original quality
                return filePath;
            } else {
                // no quality setting: fall back to 75
                int compressQuality = imageQuality == 0 ? 75 : imageQuality;

                // The first decode reads only the size, so no pixels are loaded.
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                Bitmap bmp = BitmapFactory.decodeFile(filePath, options);

                int actualHeight = options.outHeight;
                int actualWidth = options.outWidth;

                // A file whose size cannot be read is returned unchanged.
                if (actualHeight == 0 || actualWidth == 0) {
                    return filePath;
                } else {

                    float ratio = (float) actualWidth / actualHeight;
                    float maxHeight = 1024.0f;
                    float maxWidth = 1280.0f;

                    // Wider than 1.25 fixes the width: 4000x3000 becomes 1280x960. Narrower fixes
                    // the height: 3000x4000 becomes 768x1024. Exactly 1.25 becomes 1280x1024.
                    if (actualHeight > maxHeight || actualWidth > maxWidth) {

                        if (ratio < (maxWidth / maxHeight)) {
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
                        // Out of memory leaves the bitmap null, and the original path is returned.
                        bmp = BitmapFactory.decodeFile(filePath, options);
                    } catch (OutOfMemoryError exception) {
                        exception.printStackTrace();
                    }
                    if (bmp == null) {
                        return filePath;
                    }
                    try {
                        scaledBitmap = Bitmap.createBitmap(actualWidth, actualHeight, Bitmap.Config.ARGB_8888);
                    } catch (OutOfMemoryError exception) {
                        exception.printStackTrace();
                    }

                    // The sampled bitmap is drawn centred and scaled onto the target size.
                    float ratioX = actualWidth / (float) options.outWidth;
                    float ratioY = actualHeight / (float) options.outHeight;
                    float middleX = actualWidth / 2.0f;
                    float middleY = actualHeight / 2.0f;

                    Matrix scaleMatrix = new Matrix();
                    scaleMatrix.setScale(ratioX, ratioY, middleX, middleY);

                    Canvas canvas = new Canvas(scaledBitmap);
                    canvas.setMatrix(scaleMatrix);
                    canvas.drawBitmap(bmp, middleX - bmp.getWidth() / 2, middleY - bmp.getHeight() / 2, new
                            Paint(Paint.FILTER_BITMAP_FLAG));

                    //check the rotation of the image and display it properly
                    ExifInterface exif;
                    try {
                        // The EXIF orientation rotates the result by 90, 180 or 270; an unreadable
                        // tag leaves it as it is.
                        exif = new ExifInterface(filePath);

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
                        scaledBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(),
                                scaledBitmap.getHeight(), matrix, true);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    FileOutputStream out = null;
                    // The new file in the photo folder is named after the current time in
                    // milliseconds.
                    String filename = getFilename();
                    try {
                        out = new FileOutputStream(filename);
                        //compress to jpeg
                        scaledBitmap.compress(Bitmap.CompressFormat.JPEG, compressQuality, out);
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // Camera modes delete the original after compressing; gallery picks
                    // ("camera_mode_none") keep the user's file.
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

        /**
         * Resolves a content Uri through the DATA column; when the resolver returns no cursor, the
         * Uri's own path is used.
         */
        private String getRealPathFromURI(String contentURI) {
            Uri contentUri = Uri.parse(contentURI);
            Cursor cursor = getContentResolver().query(contentUri, null, null, null, null);
            if (cursor == null) {
                return contentUri.getPath();
            } else {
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
            String photoPath = (file.getAbsolutePath() + "/" + System.currentTimeMillis() + ".jpg");
            return photoPath;
        }

        /**
         * Same storing rules as imageCompressionListener: the limit applies to photos but not to
         * signatures, only photos get a preview, and a signature triggers the submission
         * afterwards.
         */
        @Override
        protected void onPostExecute(String filePath) {
            super.onPostExecute(filePath);

            //check if the number of captured images has reached the allowed maximum
            if (UpdatePodMilkrunActivity.this.filePathList.size() >= maxAllowedPodNum && !isSignature) {
                String toastMsg = OPLanguageHandler.getInstance(getApplicationContext())
                        .getStringValue
                                ("max_picture_allowed_toast");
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


                    if (!isSignature) {
                        // set compressed image on gallery view
                        setItemImageLayout(imglayout, filePath, "");
                    }

                    // Each branch stores the file the same way, as an undo entry when undo is on,
                    // otherwise as a queued upload.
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

                    if (OPSettingInfo.isUndoEnabled(getApplicationContext())) {
                        createUndoPodUpload(filePath, isSignature);
                    } else {
                        createPodQueue(filePath, isSignature);
                    }
                }

                if (isSignature) {
                    processUpdatePod();
                }
            }
        }
    }

}
