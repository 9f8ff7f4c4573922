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

public class UpdatePodMilkrunActivity extends Activity
implements ReasonCodePopupWindow.FinishListener, OPNetworkChangeReceiver.OPNetworkStateCallBack, OPAutoRefreshSettingReceiver.OPAutoRefreshSettingInterface, MainTask.OPImageUploadListener, MyLocationManager.OPLocationUpdateListener
{
    private TextView reasonCodeTV;
    private boolean isQtyValidated = true;

    private String shipNumber;
    private String orderStatus = "";

    private TextView statusTV;
    private TextView cartonCount;

    private ShipmentInfoMilkRun shipmentInfoMilkRun;
    private List<String> filePathList = new ArrayList<String>();

    private int maxAllowedPodNum = 0;

    private String token = "";
    private LinearLayout reasonCodeLayout;
    private String reasonCode = "";
    private String recipientName = "";
    private LinearLayout loaderRecipientLayout;
    private LinearLayout actualCountValLayout;
    private LinearLayout updateAndUndeliverLayout;
    private RelativeLayout uploadImageLayout;
    private ProgressBar uploadImageProgressbar;
    private TextView numPodLabel;
    private boolean isUploaded = false;
    private List<String> fileIds = new ArrayList<String>();


    private Button newPhotoBtn;
    private Button takeDocPhotoButton;
    private Button choosePicBtn;
    private LinearLayout layout2;
    private LinearLayout imglayout;


    private String cameraMode;
    private String PicDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/openport/photo/";
    private Button backBtn, setBtn, updateBtn,loadUnloadButton,undeliverableBtn;
    private EditText updateCountET, updateRecipientET;
    private ProgressBar progressBar;
    private boolean isLoadingRequested = false;
    private boolean isUnloadingRequested = false;
    private boolean isPictureRequested = false;
    private boolean milkrunHasPicture = true;
    private boolean isRefreshEnabled = false;
    private int refreshSeconds;
    private boolean isOnline = true;
    private boolean isLdrOpt = false;
    private boolean isPrepop = false;
    private boolean isRcvrOpt = false;
    private boolean isStopLoadAvailable = false;
    private boolean isFinishUnloadingAvailable = false;

    private Context context;
    private RelativeLayout progressLayout;
    private Typeface hurmeBoldFace;
    private LinearLayout undoContainerView;
    private ProgressBar undoProgressBar;
    private TextView undoProgressLabel,undoTitleLabel;


	
	private String deliveryPics = "";
	private String pickupPics = "";
	private List<PickupPicInfo> pickupPicInfos = new ArrayList<PickupPicInfo>();
    private List<DeliveryPicInfo> deliveryPicInfos = new ArrayList<DeliveryPicInfo>();
    private SwitchPhoneNumberReceiver receiverSwitchPhoneNum;
    private List<String> loadingShipmentIds = new ArrayList<String>();
    private List<String> unLoadingShipmentIds = new ArrayList<String>();
	
    private IntentFilter filterSwitchPhoneNum = new IntentFilter("com.zalritra.delivery.EDIT_PHONE_NUMBER_INTENT_FILTER");
	
	private class SwitchPhoneNumberReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("UpdatePodMkActivity", "IKT-UpdatePodMilkrunActivity-Got switch phone number receiver..");
			UpdatePodMilkrunActivity.this.finish();
		}

	};
	
	
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_updatepod_milkrun_v2);
        MainApplication.getInstance().addActivity(this);

        context = this;
        cameraMode = "camera_mode_photo";

        hurmeBoldFace = Typeface.createFromAsset(getAssets(), "HurmeGeometricSans-Bold.ttf");

        OPAutoRefreshSettingReceiver.init(getApplicationContext(), this);
        this.shipmentInfoMilkRun = getIntent().getParcelableExtra("shipment_milk_run");
        
        // The first shipment in the milk run supplies the per-run values (maximum pictures,
        // status, quantity validation, VPO), so the list must hold at least one shipment.
        this.maxAllowedPodNum = shipmentInfoMilkRun.getMilkRunShipmentList().get(0).getMaxPictures();
        
        Log.d("UpdatePodMkActivity", "IKT-maxAllowedPodNum: " + maxAllowedPodNum);

        token = OPUserInfo.getToken(getApplicationContext());

        this.shipNumber = "";
        String etdDate = shipmentInfoMilkRun.getEtdDate();
        String eventDate = shipmentInfoMilkRun.getEventDate();

        // Every later branch keys off this status: "ETD" is the pickup screen, "ETA" the delivery
        // screen, "DELIVERED" a read-only view. Any other value falls into the delivered-style
        // paths only where an else branch exists.
        this.orderStatus = shipmentInfoMilkRun.getMilkRunShipmentList().get(0).getShipmentStatus();

        progressLayout = (RelativeLayout) findViewById(R.id.progress_layout);
        progressLayout.setVisibility(View.GONE);

        TextView title = (TextView) findViewById(R.id.tv_updatepod_title);
        updateBtn = (Button) findViewById(R.id.btn_update);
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

        // An undo timer still running for this milk run is reattached to this screen's views, so
        // its countdown keeps showing after the activity is recreated.
        OPUndoTimer undoTimer = OPUndoManager.getInstance().findUndoTimerForShipmentId(getMilkrunShipmentId());

        if (undoTimer != null) {
            undoContainerView.setVisibility(View.VISIBLE);
            undoTimer.setContainerView(undoContainerView);
            undoTimer.setProgressLabel(undoProgressLabel);
            undoTimer.setProgressBar(undoProgressBar);
            Log.d("UpdatePodMkActivity", "onCreate: IKT-undo type: " + undoTimer.getUndoInfo().getEventType());
            // Only pickup-type undo events take over the load/unload button, because that button
            // carries the loading action on the pickup screen.
            if (undoTimer.getUndoInfo().getEventType().equals("pickup") || undoTimer.getUndoInfo().getEventType().equals("pickupsku")) {
                undoTimer.setActionButton(loadUnloadButton);
            }
        } else {
            undoContainerView.setVisibility(View.GONE);
        }

        // These flags must be set before the status branches below, which read them to choose
        // between the stop-loading or finish-unloading button and the normal form.
        checkIsStopLoadingAvailable();
        checkIsFinishUnloadingAvailable();
        
        // Any one shipment marked prepop makes the whole run prepop. The count field is then
        // filled with the total near the end of onCreate.
        for (ShipmentInfo si: shipmentInfoMilkRun.getMilkRunShipmentList()) {
        	if (si.isPrepop()) {
        		isPrepop = true;
        		break;
        	}
        }
        
        // One shipment with an optional loader is enough to hide the loader field on the pickup
        // screen.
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
        // The loader/recipient field is hidden when it is optional for the current leg: the
        // recipient on delivery and the loader on pickup. Many enabling checks below treat a
        // hidden field as satisfied.
        if (isRcvrOpt && "ETA".equals(orderStatus)) {
        	loaderRecipientLayout.setVisibility(View.GONE);
        }
        if (isLdrOpt && "ETD".equals(orderStatus)) {
        	loaderRecipientLayout.setVisibility(View.GONE);
        }



        // Existing pictures are reused only when every shipment in the run has them for the
        // current leg. A single shipment without pictures clears the flag, and no stored pictures
        // are loaded.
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

        if ("ETD".equals(orderStatus)) {
            String sender = shipmentInfoMilkRun.getSenderId();
            if (milkrunHasPicture) {
            	// Stored pictures are taken from the first shipment only. The loop above
            	// guarantees that all shipments have some.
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

        String actualPickupDate = shipmentInfoMilkRun.getPickupDate();
        String actualDeliveryDate = shipmentInfoMilkRun.getDeliveryDate();

        uploadImageLayout = (RelativeLayout) findViewById(R.id.upload_image_layout);
        numPodLabel = (TextView) findViewById(R.id.pod_num_label);
        // The counter always starts at 0 of the maximum. For example, with maxPictures 5 it shows
        // "0/5".
        numPodLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("num_of_pod_label") + " " + "0" + "/" + String.valueOf(this.maxAllowedPodNum));

        // On pickup, the load button appears only for shipments that asked for loading and whose
        // status id is neither 13 nor 22. Their ids are collected for the load request.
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
            // Outside pickup, the flag comes directly from the first shipment, with no
            // per-shipment filtering.
            this.isLoadingRequested = shipmentInfoMilkRun.getMilkRunShipmentList().get(0).isLoadingRequested();
        }

        if ("ETA".equals(orderStatus)) {
            for (ShipmentInfo si: shipmentInfoMilkRun.getMilkRunShipmentList()) {
                if (si.isUnloadingRequested()) {
                    // On delivery, shipments with status id 14 are left out of the unload request.
                    if (si.getStatusId() != 14) {
                        isUnloadingRequested = true;
                        unLoadingShipmentIds.add(si.getId());
                    }
                }
            }
        } else {
            this.isUnloadingRequested = shipmentInfoMilkRun.getMilkRunShipmentList().get(0).isUnloadingRequested();
        }

        boolean isMilkrunPictureRequired = false;
        // A picture is required when any shipment needs one for the current leg. DELIVERED never
        // sets this, so that screen counts as already uploaded.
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
        this.isQtyValidated = shipmentInfoMilkRun.getMilkRunShipmentList().get(0).isQtyValidated();
        Log.d("UpdatePodMkActivity", "IKT-isLoadingRequested: " + isLoadingRequested);
        Log.d("UpdatePodMkActivity", "IKT-isUnloadingRequested: " + isUnloadingRequested);


        // With no picture required, the run counts as uploaded from the start, so the buttons can
        // be enabled on count and name alone.
        if (!this.isPictureRequested) {
            this.isUploaded = true;
        } else {
            // Warn when free storage is 100 MB or less.
            long availableSpace = SystemUtils.getAvailableSpaceInMB();

            if (availableSpace <= 100) {
                Utils.createStorageAlert(UpdatePodMilkrunActivity.this);
            }
        }

        String networkType = SystemUtils.getNetworkType(UpdatePodMilkrunActivity.this);

        // A network type of "0" means the device is treated as offline.
        if ("0".equals(networkType)) {
            this.isOnline = false;
        }


        TextView recipientlbl = (TextView) findViewById(R.id.updatepod_textview_recipient);

        uploadImageProgressbar = (ProgressBar) findViewById(R.id.image_upload_progressbar);

        updateCountET = (EditText) findViewById(R.id.updatepod_edittext_count);
        updateCountET.setHint(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("toast_enter_number"));
        // The count watcher adjusts the update button only when the loader/recipient field is
        // hidden. When it is visible, the recipient listeners handle the button.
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

                if (s.length() > 0) {
                	if (loaderRecipientLayout.getVisibility() == View.GONE) {
                		if( isUploaded ) {
	                		updateBtn.setBackgroundResource(R.drawable.ripple_effect_green_button);
	                        updateBtn.setEnabled(true);
	                	}
                    	int count = 0;
                    	int actualCount = 0;

                    	actualCount = Integer.parseInt(s.toString().trim());

                    	// An empty expected total is treated as 0, so the comparison still runs.
                    	String filtered_count = (cartonCount.getText() != null && !"".equals(cartonCount.getText().toString().trim())) ? cartonCount.getText().toString().trim() : "0";
                    	count = Integer.parseInt(filtered_count);

                    	if(actualCount != count) {

                    		// A mismatch warns only when quantities are validated and the entry is
                    		// not exactly "0". Entering 0 does not trigger the toast.
                    		if(isQtyValidated && !s.toString().equals("0"))
                    			Toast.makeText(UpdatePodMilkrunActivity.this, OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("dialog_milkrun_shipment_wrong_qty"), Toast.LENGTH_SHORT).show();
                    	} else {
                    		reasonCodeLayout.setVisibility(View.GONE);
                    	}
                	}
                } else {
                	if (loaderRecipientLayout.getVisibility() == View.GONE) {
	                	updateBtn.setBackgroundResource(R.drawable.ripple_effect_grey_button);
	                    updateBtn.setEnabled(false);
	                    reasonCodeLayout.setVisibility(View.GONE);
                	}
                }

            }
        });

        reasonCodeLayout = (LinearLayout) findViewById(R.id.updatepod_reasoncode_layout);
        reasonCodeLayout.setOnClickListener(clickListener);

        reasonCodeTV = (TextView) findViewById(R.id.updatepod_reasoncode_text);
        reasonCodeTV.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("label_reason_code"));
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
                // The reason code is stored from the label text. Clearing the text resets it to
                // "", which the count and recipient checks treat as having no reason.
                if(s.length() > 0) {
                    reasonCode = s.toString();
                    if (filePathList.size() > 0 || isUploaded) {
                        if (!"".equals(updateRecipientET.getText().toString()) 
                        		|| ("ETD".equals(orderStatus) && isLdrOpt)
                        		|| (!"".equals(updateRecipientET.getText().toString())
                        			|| ("ETA".equals(orderStatus) && isRcvrOpt))) {
                            // The count is compared as text with the expected total, so "05"
                            // against "5" counts as a mismatch here.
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
                    reasonCode = "";
                }
            }
        });

        // On focus gain, the buttons are enabled once a picture exists and a count is entered. On
        // focus loss, the button state is rechecked and the count is normalised.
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

                    // An empty count blocks Update only when quantities are validated.
                    // Undeliverable stays available either way.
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
                        if (filePathList.size() > 0 || isUploaded) {

                            if (!"".equals(updateRecipientET.getText().toString())
                            		|| ("ETD".equals(orderStatus) && isLdrOpt)
                            		|| (!"".equals(updateRecipientET.getText().toString())
                        			|| ("ETA".equals(orderStatus) && isRcvrOpt))) {

                                // A count that differs from the total disables Update under
                                // validation until a reason code is chosen.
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
                                    // A matching count makes any reason code irrelevant, so it is
                                    // cleared to keep it from being submitted.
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

                    if (!"".equals(updateCountET.getText().toString())) {
                        int actualCount = 0;
                        int count = 0;

                        // The parsed count is written back, so leading zeros are removed. For
                        // example, "007" becomes "7" and then compares equal to a total of 7 as
                        // text.
                        String filtered_actual_count = (!"".equals(updateCountET.getText().toString().trim())) ? updateCountET.getText().toString() : "0";
                        actualCount = Integer.parseInt(filtered_actual_count);

                        String filtered_count = (cartonCount.getText() != null && !"".equals(cartonCount.getText().toString().trim())) ? cartonCount.getText().toString().trim() : "0";
                        count = Integer.parseInt(filtered_count);


                        if (actualCount != count) {

                            if (isQtyValidated) {
                                Toast.makeText(UpdatePodMilkrunActivity.this, OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("dialog_milkrun_shipment_wrong_qty"), Toast.LENGTH_SHORT).show();

                                // Rewriting the text fires the count watcher again, so the
                                // mismatch toast can show a second time.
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

        updateRecipientET = (EditText) findViewById(R.id.updatepod_edittext_recipient);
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

                // The recipient name is trimmed, so "  Ann " is stored as "Ann". An empty field
                // stores "".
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
                    // The field's background reflects whether a name is entered. An empty name
                    // blocks Update only under quantity validation.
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
        cartonCount = (TextView) findViewById(R.id.update_cartoncount);

        TextView shipment_nbr_lbl = (TextView) findViewById(R.id.shipment_nbr_label);

        // With VPO grouping on and a VPO on the first shipment, the header shows that VPO with
        // "(CL)". Otherwise it shows the generic multi-drop title.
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

        // The actual delivery date takes priority over the event date. The inner check repeats the
        // outer one, so "--" only shows from the event-date branch.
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

			// On pickup, the screen shows one of three states: a load button while loading is
			// requested, a stop-load button while stopping is available, or else the full update
			// form with Undeliverable hidden.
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

					actualPickupLayout.setVisibility(View.GONE);
					pickupStatusTV.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("estimated_pickup"));
					deliveryStatusTV.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("estimated_delivery"));
					updateBtn.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("submit_pickup"));

					recipientlbl.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("loader"));
					updateRecipientET.setHint(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("toast_enter_loader"));

					try {
						if (this.pickupPics != null && !"".equals(this.pickupPics)) {
							JSONArray pickupPics = new JSONArray(this.pickupPics);

							PickupPicInfo picInfo = null;
							for (int i = 0; i < pickupPics.length(); i++) {
								JSONObject pod = pickupPics.optJSONObject(i);
								picInfo = new PickupPicInfo();
								picInfo.setFileId(pod.optString("fileId"));
								picInfo.setFileName(pod.optString("fileName"));
								this.pickupPicInfos.add(picInfo);

								// Only the first maxPictures entries are shown and counted as
								// uploaded. Entries beyond that are still kept in pickupPicInfos.
								if (i < maxAllowedPodNum) {
									fileIds.add(picInfo.getFileId());
									this.isUploaded = true;
									// Stored pictures are looked up by file name under PicDir on
									// external storage.
									File src = new File(this.PicDir, picInfo.getFileName());
									setItemImageLayout(imglayout, src.getAbsolutePath(), picInfo.getFileId());
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

					addr.setText(ShipmentUtil.getAddress(shipmentInfoMilkRun.getPickupAddress(), "--"));

					
				} else if("ETA".equals(orderStatus)) {

					// Delivery mirrors pickup: an unload button, a finish-unloading button, or the
					// update form.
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

					actualPickupLayout.setVisibility(View.VISIBLE);
					pickupStatusTV.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("actual_pickup"));
					deliveryStatusTV.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("estimated_delivery"));
					updateBtn.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("submit_delivery"));

					recipientlbl.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("recipienttv"));
					updateRecipientET.setHint(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("toast_enter_recipient"));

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

					try {
						// The delivery address is a JSON object. Non-empty parts are joined as
						// "line1, city, province, country". A parse failure shows "--".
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
					
					// The delivered view is read-only. Update acts as a back button, and both
					// picture sets are shown in separate strips.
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

					try {
						if (this.pickupPics != null && !"".equals(this.pickupPics)) {
							JSONArray pickupPics = new JSONArray(this.pickupPics);
							
							// Each picture label appears only when its array has at least one
							// entry.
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

		int totalCount = 0;

		// The expected total adds up each shipment by its own status: carton count on pickup,
		// pickup unit count on delivery unless pickup is disabled, and delivered units once
		// delivered. For example, cartons 3 and 4 on two ETD shipments give 7.
		for (ShipmentInfo things : shipmentInfoMilkRun.getMilkRunShipmentList()) {
			if (things.getShipmentStatus().equals("ETD")) {
				totalCount = totalCount + things.getCartonCount();
			} else if (things.getShipmentStatus().equals("ETA")) {
				if (things.isPickupDisabled()) {
					totalCount = totalCount + things.getCartonCount();
				} else {
					totalCount = totalCount + things.getPickupUnitCount();
				}
			} else if (things.getShipmentStatus().equals("DELIVERED")) {
				totalCount = totalCount + things.getDeliveredUnitCount();
			} else {
				totalCount = totalCount + things.getCartonCount();
			}
		}

		unit_count.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("total_carton_count_label"));

		cartonCount.setText(String.valueOf(totalCount));

		TextView total_shipments = (TextView) findViewById(R.id.total_milkrun_shipment);
		total_shipments.setText(String.valueOf(shipmentInfoMilkRun.getMilkRunShipmentList().size()) + " " + (OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("shipments_label")).toUpperCase());

		OPNetworkChangeReceiver.init(getApplicationContext(), this);
		
		if (OPSettingInfo.isAutoRefreshStored(getApplicationContext())) {
            String autoRefresh = OPSettingInfo.getAutoRefresh(getApplicationContext());
            // The "On" setting is stored in minutes and converted to seconds. For example, "5"
            // gives 300. Other stored modes read a value already in seconds. When no value is
            // stored, the default is 300 seconds.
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
		
		// Without storage permission, the app either explains the need with a toast or asks for it
		// with request code 3. It does not ask again after showing the rationale.
		if (ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			Log.d("UpdatePodMkActivity", "IKT-storage permission granted");
		} else {
			if (ActivityCompat.shouldShowRequestPermissionRationale(UpdatePodMilkrunActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            	Toast.makeText(UpdatePodMilkrunActivity.this, OPLanguageHandler.getInstance(UpdatePodMilkrunActivity.this).getStringValue("storage_access_needed_toast"), Toast.LENGTH_SHORT).show();
            } else {
            	ActivityCompat.requestPermissions(UpdatePodMilkrunActivity.this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
            }
		}
        
        // Prepop fills the count with the computed total. That fires the count watcher, so the
        // total must be set on cartonCount before this step.
        if (isPrepop) {
        	updateCountET.setText(String.valueOf(totalCount));
        	if (loaderRecipientLayout.getVisibility() == View.GONE) {
        		if( isUploaded ) {
            		updateBtn.setBackgroundResource(R.drawable.ripple_effect_green_button);
                    updateBtn.setEnabled(true);
            	}
        	}
        }

        // Another screen can broadcast a phone-number switch, which closes this activity.
        receiverSwitchPhoneNum = new SwitchPhoneNumberReceiver();

        registerReceiver(receiverSwitchPhoneNum, filterSwitchPhoneNum);
        // Pictures pending in undo and queue are restored after all views and the fileIds list
        // from stored pictures are in place.
        updatePodImageFromUndo();
        updatePodImageFromQueue();

        RelativeLayout updateButtonLayout = (RelativeLayout) findViewById(R.id.update_button_layout);

        Animation slideUpAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up);

        updateButtonLayout.startAnimation(slideUpAnim);
    }

}
