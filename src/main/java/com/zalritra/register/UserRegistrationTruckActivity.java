/*
 * Shows the truck step of a driver registration flow, where the user enters a plate number, truck
 * type, carrier code and license number. A registration info object arrives in the launching
 * intent, fills the fields, and is handed on by intent to the next or previous screen. The
 * Register button checks the four fields in order, copies them into the object with setupModel and
 * opens UserRegistrationTermActivity. Back copies the fields only if a text watcher has flagged a
 * change, sends a broadcast, and returns to UserRegistrationPersonalActivity. Each field's clear
 * icon is shown or hidden by both the focus listener and that field's CustomTextWatcher.
 */
package com.zalritra.register;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalritra.bean.OPDriverRegistrationInfo;
import com.zalritra.delivery.MainApplication;
import com.zalritra.delivery.R;
import com.zalritra.delivery.Utils;
import com.zalritra.httprequest.OPMainNetworkHandler;
import com.zalritra.lang.OPLanguageHandler;

/**
 * The activity is its own click and focus listener, so onClick and onFocusChange tell the four
 * fields, their clear icons and the register button apart by view id.
 */
public class UserRegistrationTruckActivity extends AppCompatActivity implements View.OnClickListener,
		View.OnFocusChangeListener {
	
	private static final String TAG = "RegTruckActivity";
	
	private static final int MY_PERMISSIONS_REQUEST_LOCATION = 1;
	private static final int MY_PERMISSIONS_REQUEST_PHONE_STATE = 2;
	private static final int MY_PERMISSIONS_REQUEST_STORAGE = 3;
	private static final int SELECT_COUNTRY_REQUEST_CODE = 12;
	
	private RelativeLayout progressLayout;
	/**
	 * Each EditText pairs with a clear-icon TextView in the next declaration: plate with
	 * plateClearText, truck type with truckTypeClearText, and so on.
	 */
	private EditText carrierCodeField, licenseNumberField, plateNbrField, truckTypeField;
	private TextView carrierCodeClearText, licenseNumberClearText, plateClearText, truckTypeClearText;
	/**
	 * Set to true by CustomTextWatcher whenever a field is left non-empty after a change. Nothing
	 * shown resets it, and only onBackPressed reads it.
	 */
	private boolean isModelUpdated = false;
	
	/**
	 * Stays null when the intent has no "registration_info" extra. setupModel then does nothing,
	 * and null is passed on to the next screen.
	 */
	private OPDriverRegistrationInfo registrationInfo = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView, or the framework rejects the
		// feature request.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_registration_truck_layout);
		
		MainApplication.getInstance().addActivity(this);
		
		Typeface hurmeSansTypeface = Typeface.createFromAsset(getAssets(), "HurmeGeometricSans-Bold.ttf");
		
		if (getIntent().hasExtra("registration_info")) {
			registrationInfo = getIntent().getParcelableExtra("registration_info");
		}
		
		// On API 21 and later the layout extends under a visible status bar that
		// changeStatusBarColor tints. Older versions hide the status bar with the fullscreen flag
		// instead.
		if (Build.VERSION.SDK_INT >= 21) {
			getWindow().getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		} else {
			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		
		changeStatusBarColor();
		
		progressLayout = findViewById(R.id.progress_layout);
		// The progress overlay stays hidden until register() shows it.
		progressLayout.setVisibility(View.GONE);
		
		/* Text label */
		TextView registrationLabelTV = findViewById(R.id.registration_label);
		TextView subtitleLabelTV = findViewById(R.id.registration_subtitle_label);
		
		TextInputLayout plateInputLayout = findViewById(R.id.plate_number_input_layout);
		TextInputLayout truckTypeInputLayout = findViewById(R.id.truck_type_input_layout);
		TextInputLayout carrierCodeInputLayout = findViewById(R.id.carrier_code_input_layout);
		TextInputLayout licenseInputLayout = findViewById(R.id.license_input_layout);
		
		registrationLabelTV.setTypeface(hurmeSansTypeface);
		// Visible strings come from OPLanguageHandler lookups by key rather than from Android
		// string resources.
		registrationLabelTV.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("registration_title_label"));
		subtitleLabelTV.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("registration_subtitle_truck_label"));
		plateInputLayout.setHint(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("plate_number_hint"));
		truckTypeInputLayout.setHint(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("truck_type_hint"));
		carrierCodeInputLayout.setHint(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("carrier_code_hint"));
		licenseInputLayout.setHint(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("license_hint"));
		
		plateClearText = findViewById(R.id.plate_number_clear_icon);
		truckTypeClearText = findViewById(R.id.truck_type_clear_icon);
		carrierCodeClearText = findViewById(R.id.carrier_code_clear_icon);
		licenseNumberClearText = findViewById(R.id.license_clear_icon);
		
		plateClearText.setOnClickListener(this);
		truckTypeClearText.setOnClickListener(this);
		carrierCodeClearText.setOnClickListener(this);
		licenseNumberClearText.setOnClickListener(this);
		
		plateNbrField = findViewById(R.id.plate_number_field);
		truckTypeField = findViewById(R.id.truck_type_field);
		carrierCodeField = findViewById(R.id.carrier_code_field);
		licenseNumberField = findViewById(R.id.license_field);
		
		// The watchers are attached before the fields are filled, so the setText calls below run
		// them. Every non-empty stored value shows its clear icon and sets isModelUpdated.
		plateNbrField.addTextChangedListener(new CustomTextWatcher(R.id.plate_number_field));
		truckTypeField.addTextChangedListener(new CustomTextWatcher(R.id.truck_type_field));
		carrierCodeField.addTextChangedListener(new CustomTextWatcher(R.id.carrier_code_field));
		licenseNumberField.addTextChangedListener(new CustomTextWatcher(R.id.license_field));
		
		plateNbrField.setOnFocusChangeListener(this);
		truckTypeField.setOnFocusChangeListener(this);
		carrierCodeField.setOnFocusChangeListener(this);
		licenseNumberField.setOnFocusChangeListener(this);
		
		if (registrationInfo != null) {
			plateNbrField.setText(registrationInfo.getTruckPlate());
			truckTypeField.setText(registrationInfo.getTruckType());
			carrierCodeField.setText(registrationInfo.getCarrierCode());
			licenseNumberField.setText(registrationInfo.getLicenseNumber());
			
			// These lines hide the icons the watchers just turned on, so a filled field shows its
			// clear icon only once focus reaches it.
			plateClearText.setVisibility(View.GONE);
			truckTypeClearText.setVisibility(View.GONE);
			carrierCodeClearText.setVisibility(View.GONE);
			licenseNumberClearText.setVisibility(View.GONE);
		}
		
		TextView nameLabelTV = findViewById(R.id.name_label);
		if (registrationInfo != null) {
			nameLabelTV.setText(registrationInfo.getFirstName() + " " + registrationInfo.getLastName());
		}
		
		Button registerBtn = findViewById(R.id.register_button);
		registerBtn.setOnClickListener(this);
		registerBtn.setTypeface(hurmeSansTypeface);
		registerBtn.setText(OPLanguageHandler
				.getInstance(getApplicationContext()).getStringValue("continue_button"));
		registerBtn.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up));
	}
	
	private void changeStatusBarColor() {
		// Window.setStatusBarColor exists only from API 21, and it takes effect only with
		// FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set.
		if (Build.VERSION.SDK_INT >= 21){
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(ContextCompat.getColor(this, R.color.registrationTaskBar));
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Logs a screen view under a fixed screen name and this class's simple name each time the
		// screen comes to the foreground.
		Utils.recordScreenViewForFirebaseAnalytics(this,
				"App Registration - Truck",
				getClass().getSimpleName());
	}
	
	@Override
	public void onBackPressed() {
		// Edits are copied back only when a watcher has seen a non-empty change. Clearing a field
		// to empty does not set the flag by itself.
		if (isModelUpdated) {
			setupModel();
			sendBroadcast(new Intent("com.zalritra.delivery.REGISTRATION_MODEL_CHANGED"));
		}
		
		// Instead of popping the back stack, this starts the personal screen with the same object
		// and finishes this one, with a right-push transition from another package's resources.
		Intent intent = new Intent(this, UserRegistrationPersonalActivity.class);
		intent.putExtra("registration_info", registrationInfo);
		startActivity(intent);
		finish();
		this.overridePendingTransition(com.adiacipta.paptoslic.R.anim.push_right_in,
				com.adiacipta.paptoslic.R.anim.push_right_out);
	}
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
	}
	
	@Override
	public void onClick(View view) {
		// A clear icon empties its field. The field's watcher then sees an empty field and hides
		// the icon.
		switch (view.getId()) {
			case R.id.plate_number_clear_icon:
				plateNbrField.setText("");
				break;
			case R.id.truck_type_clear_icon:
				truckTypeField.setText("");
				break;
			case R.id.carrier_code_clear_icon:
				carrierCodeField.setText("");
				break;
			case R.id.license_clear_icon:
				licenseNumberField.setText("");
				break;
			case R.id.register_button:
			{
				// The fields are checked in the order plate, truck type, license, carrier code.
				// The first failing field shows a toast, has Utils.goyangTextField applied to its
				// layout, and ends the click. Each field gets two checks. isEmpty catches "", and
				// the trim check catches whitespace-only text. For example, "  " has length 2 and
				// passes isEmpty, but it trims to "", so it fails here.
				if (TextUtils.isEmpty(plateNbrField.getText())) {
					Toast.makeText(this, OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("enter_plate_number_toast"), Toast.LENGTH_SHORT).show();
					Utils.goyangTextField(findViewById(R.id.plate_number_layout));
					return;
				}
				
				if (plateNbrField.getText().toString().trim().equals("")) {
					Toast.makeText(this, OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("enter_plate_number_toast"), Toast.LENGTH_SHORT).show();
					Utils.goyangTextField(findViewById(R.id.plate_number_layout));
					// Resetting a whitespace-only value to "" removes the spaces the user can't
					// see. The watcher then hides the clear icon.
					plateNbrField.setText("");
					return;
				}
				
				if (TextUtils.isEmpty(truckTypeField.getText())) {
					Toast.makeText(this, OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("enter_truck_type_toast"), Toast.LENGTH_SHORT).show();
					Utils.goyangTextField(findViewById(R.id.truck_type_layout));
					return;
				}
				
				if (truckTypeField.getText().toString().trim().equals("")) {
					Toast.makeText(this, OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("enter_truck_type_toast"), Toast.LENGTH_SHORT).show();
					Utils.goyangTextField(findViewById(R.id.truck_type_layout));
					truckTypeField.setText("");
					return;
				}
				
				if (TextUtils.isEmpty(licenseNumberField.getText())) {
					Toast.makeText(this, OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("enter_license_toast"), Toast.LENGTH_SHORT).show();
					Utils.goyangTextField(findViewById(R.id.license_layout));
					return;
				}
				
				if (licenseNumberField.getText().toString().trim().equals("")) {
					Toast.makeText(this, OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("enter_license_toast"), Toast.LENGTH_SHORT).show();
					Utils.goyangTextField(findViewById(R.id.license_layout));
					licenseNumberField.setText("");
					return;
				}
				
				if (TextUtils.isEmpty(carrierCodeField.getText())) {
					Toast.makeText(this, OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("enter_carrier_code_toast"), Toast.LENGTH_SHORT).show();
					Utils.goyangTextField(findViewById(R.id.carrier_code_layout));
					return;
				}
				
				if (carrierCodeField.getText().toString().trim().equals("")) {
					Toast.makeText(this, OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("enter_carrier_code_toast"), Toast.LENGTH_SHORT).show();
					Utils.goyangTextField(findViewById(R.id.carrier_code_layout));
					carrierCodeField.setText("");
					return;
				}
				
				// The values go into the model as typed, so leading and trailing spaces around
				// real text are kept.
				setupModel();
				
				Intent intent = new Intent(this, UserRegistrationTermActivity.class);
				intent.putExtra("registration_info", registrationInfo);
				startActivity(intent);
				// Calling finish right after startActivity takes this screen out of the back
				// stack, so the terms screen does not return here with the system back stack.
				finish();
				this.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				break;
			}
		}
	}
	
	/**
	 * Shows the progress overlay and starts a registration request through OPMainNetworkHandler.
	 * The listener hides the overlay again when a response or a failure comes back.
	 */
	private void register() {
		progressLayout.setVisibility(View.VISIBLE);
		
		OPMainNetworkHandler networkHandler = new OPMainNetworkHandler(UserRegistrationTruckActivity.this);
		networkHandler.setMainNetworkHandlerListener(new OPMainNetworkHandler.OPMainNetworkHandlerListener() {
			@Override
			public void onResponse(String response) {
				Log.d(TAG, "onResponse: IKT-register-response: " + response);
				progressLayout.setVisibility(View.GONE);
			}
			
			@Override
			public void onResponseWithErrorCode(String response) {
			
			}
			
			@Override
			public void onFailure(String errorCode) {
				progressLayout.setVisibility(View.GONE);
			}
		});
		networkHandler.registerUser("");
	}
	
	/**
	 * Copies the four text fields into registrationInfo, if present, overwriting earlier values.
	 */
	private void setupModel() {
		// Without a model there is nothing to update, and callers still pass the null reference
		// on.
		if (registrationInfo == null) {
			return;
		}
		// getText().toString() copies each field's current contents, including empty strings when
		// called from onBackPressed.
		registrationInfo.setTruckPlate(plateNbrField.getText().toString());
		registrationInfo.setTruckType(truckTypeField.getText().toString());
		registrationInfo.setCarrierCode(carrierCodeField.getText().toString());
		registrationInfo.setLicenseNumber(licenseNumberField.getText().toString());
		Log.d(TAG, "onClick: IKT-registrationInfo updated");
	}
	
	@Override
	public void onFocusChange(View view, boolean b) {
		// A clear icon shows only while its field has focus and holds text. Losing focus hides it
		// whatever the contents.
		switch (view.getId()) {
			case R.id.plate_number_field:
				if (b && !TextUtils.isEmpty(plateNbrField.getText())) {
					plateClearText.setVisibility(View.VISIBLE);
				} else {
					plateClearText.setVisibility(View.GONE);
				}
				break;
			case R.id.truck_type_field:
				if (b && !TextUtils.isEmpty(truckTypeField.getText())) {
					truckTypeClearText.setVisibility(View.VISIBLE);
				} else {
					truckTypeClearText.setVisibility(View.GONE);
				}
				break;
			case R.id.carrier_code_field:
				if (b && !TextUtils.isEmpty(carrierCodeField.getText())) {
					carrierCodeClearText.setVisibility(View.VISIBLE);
				} else {
					carrierCodeClearText.setVisibility(View.GONE);
				}
				break;
			case R.id.license_field:
				if (b && !TextUtils.isEmpty(licenseNumberField.getText())) {
					licenseNumberClearText.setVisibility(View.VISIBLE);
				} else {
					licenseNumberClearText.setVisibility(View.GONE);
				}
				break;
		}
	}
	
	/**
	 * One instance is created for each field and keyed by that field's view id. TextWatcher
	 * callbacks don't receive the view, so the id picks which clear icon and field state to
	 * update.
	 */
	private class CustomTextWatcher implements TextWatcher {
		
		private int resourceId;
		
		CustomTextWatcher(int id) {
			resourceId = id;
		}
		
		@Override
		public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
		
		}
		
		@Override
		public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
		
		}
		
		@Override
		public void afterTextChanged(Editable editable) {
			// A non-empty result shows the icon even if the field is not focused, and it marks the
			// model as changed. An empty result only hides the icon and leaves isModelUpdated as
			// it was.
			switch (resourceId) {
				case R.id.plate_number_field:
					if (editable.length() > 0) {
						plateClearText.setVisibility(View.VISIBLE);
						isModelUpdated = true;
					} else {
						plateClearText.setVisibility(View.GONE);
					}
					
					break;
				case R.id.truck_type_field:
					if (editable.length() > 0) {
						truckTypeClearText.setVisibility(View.VISIBLE);
						isModelUpdated = true;
					} else {
						truckTypeClearText.setVisibility(View.GONE);
					}
					
					break;
				case R.id.carrier_code_field:
					if (editable.length() > 0) {
						carrierCodeClearText.setVisibility(View.VISIBLE);
						isModelUpdated = true;
					} else {
						carrierCodeClearText.setVisibility(View.GONE);
					}
					
					break;
				case R.id.license_field:
					if (editable.length() > 0) {
						licenseNumberClearText.setVisibility(View.VISIBLE);
						isModelUpdated = true;
					} else {
						licenseNumberClearText.setVisibility(View.GONE);
					}
					
					break;
			}
		}
	}
	
}
