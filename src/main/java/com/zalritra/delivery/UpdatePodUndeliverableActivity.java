/*
 * Lets the user pick one of five reasons a delivery could not be made and hands that reason back
 * to the starting activity. onCreate registers this activity as the click listener for each row's
 * layout, label and radio, and for the submit button. It also sets all visible texts through
 * OPLanguageHandler. onClick checks the tapped row's radio, unchecks the other radios and stores
 * that row's label text in reasonCode. The submit button shows a toast while reasonCode is empty,
 * otherwise it returns reasonCode under the "undeliverableReasonCode" extra with RESULT_OK; back
 * finishes with no result set.
 */
package com.zalritra.delivery;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalritra.lang.OPLanguageHandler;

public class UpdatePodUndeliverableActivity extends Activity implements OnClickListener {

	/**
	 * Five radios, each set explicitly in every row case of onClick, so a new reason needs a
	 * setChecked line in all cases.
	 */
	private RadioButton nobodyHomeRadio;
	private RadioButton lostRadio;
	private RadioButton wrongAddressRadio;
	private RadioButton closedRadio;
	private RadioButton rejectedRadio;
	/**
	 * The label text, as localized in onCreate, is what becomes reasonCode when its row is tapped.
	 */
	private TextView nobodyHomeLabel;
	private TextView lostLabel;
	private TextView wrongAddressLabel;
	private TextView closedLabel;
	private TextView rejectedLabel;
	/**
	 * Empty means nothing has been chosen yet, which blocks the submit button; the result key here
	 * is "undeliverableReasonCode", not "reasonCode".
	 */
	private String reasonCode = "";

	/**
	 * The no-title feature is requested before setContentView, as it cannot be requested after
	 * content is set.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_updatepod_undelivered);

		Typeface custom_font = Typeface.createFromAsset(getAssets(), "HurmeGeometricSans-Bold.ttf");
		TextView reasonCodeTitle = (TextView)findViewById(R.id.undeliverable_title);
		TextView reasonCodeLabel = (TextView)findViewById(R.id.undeliverable_reason_label);
		reasonCodeTitle.setTypeface(custom_font);

		nobodyHomeLabel = (TextView)findViewById(R.id.nobody_home_label);
		lostLabel = (TextView)findViewById(R.id.lost_label);
		wrongAddressLabel = (TextView)findViewById(R.id.wrong_address_label);
		closedLabel = (TextView)findViewById(R.id.closed_label);
		rejectedLabel = (TextView)findViewById(R.id.rejected_label);

		RelativeLayout nobodyHomeLayout = (RelativeLayout)findViewById(R.id.nobody_home_layout);
		RelativeLayout lostLayout = (RelativeLayout)findViewById(R.id.lost_layout);
		RelativeLayout wrongAddressLayout = (RelativeLayout)findViewById(R.id.wrong_address_layout);
		RelativeLayout closedLayout = (RelativeLayout)findViewById(R.id.closed_layout);
		RelativeLayout rejectedLayout = (RelativeLayout)findViewById(R.id.rejected_layout);

		nobodyHomeRadio = (RadioButton)findViewById(R.id.nobody_home_radio);
		lostRadio = (RadioButton)findViewById(R.id.lost_radio);
		wrongAddressRadio = (RadioButton)findViewById(R.id.wrong_address_radio);
		closedRadio = (RadioButton)findViewById(R.id.closed_radio);
		rejectedRadio = (RadioButton)findViewById(R.id.rejected_radio);

		Button selectReasonButton = (Button)findViewById(R.id.undeliverable_submit_button);
		selectReasonButton.setTypeface(custom_font);

		// Label, layout and radio of one row share a case in onClick, so tapping any part of a row
		// picks that reason.
		nobodyHomeLabel.setOnClickListener(this);
		lostLabel.setOnClickListener(this);
		wrongAddressLabel.setOnClickListener(this);
		closedLabel.setOnClickListener(this);
		rejectedLabel.setOnClickListener(this);

		nobodyHomeLayout.setOnClickListener(this);
		lostLayout.setOnClickListener(this);
		wrongAddressLayout.setOnClickListener(this);
		closedLayout.setOnClickListener(this);
		rejectedLayout.setOnClickListener(this);

		nobodyHomeRadio.setOnClickListener(this);
		lostRadio.setOnClickListener(this);
		wrongAddressRadio.setOnClickListener(this);
		closedRadio.setOnClickListener(this);
		rejectedRadio.setOnClickListener(this);

		selectReasonButton.setOnClickListener(this);

		// Texts are set by key after the views exist; because reasonCode copies label text, the
		// returned value changes with the language, e.g. the string for key closed_label is what
		// comes back when the closed row is chosen.
		reasonCodeTitle.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("undeliverable_title_label"));
		reasonCodeLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("undeliverable_reason_label"));
		nobodyHomeLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("nobody_home_label"));
		lostLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("lost_label"));
		wrongAddressLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("wrong_address_label"));
		closedLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("closed_label"));
		rejectedLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("rejected_label"));
		selectReasonButton.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("submit_button"));

		// Status bar coloring needs Lollipop or later, and the system-bar-backgrounds flag must be
		// on for the color to show.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Translucent status bar
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(ContextCompat.getColor(getApplicationContext(), R.color.transparent_80));
		}
		selectReasonButton.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up));
	}

	/**
	 * Records a screen view on each resume, under the name "Undeliverable POD Dialog" and this
	 * class's simple name.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		Utils.recordScreenViewForFirebaseAnalytics(this, "Undeliverable POD Dialog", getClass().getSimpleName());
	}

	/**
	 * Without setResult the caller gets RESULT_CANCELED; the transition call follows finish so it
	 * animates this exit.
	 */
	@Override
	public void onBackPressed() {
		finish();

		overridePendingTransition(R.anim.normal, R.anim.topin);
	}

	/**
	 * False only when SystemUtils.getNetworkType returns "0"; any other value, including null,
	 * gives true.
	 */
	private boolean isOnline() {

		if("0".equals(SystemUtils.getNetworkType(this))){
			return false;

		} else {
			return true;
		}
	}

	/**
	 * All clicks arrive here and are split by view id; the three ids of one row fall through to
	 * one branch.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
			case R.id.undeliverable_submit_button:
	
				// Stops submission until some row has been tapped at least once.
				if (reasonCode.equals("")) {
					Toast.makeText(UpdatePodUndeliverableActivity.this, 
							OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("select_undeliverable_reason_toast"), 
							Toast.LENGTH_SHORT).show();
				}
				else {
					Intent intent = new Intent();
					intent.putExtra("undeliverableReasonCode", reasonCode);
					
					// Set before finish so the intent travels back with the closing activity.
					setResult(RESULT_OK,intent);

					finish();

					overridePendingTransition(R.anim.normal, R.anim.topin);
				}
	
				break;

			// Each row checks its own radio, unchecks the other four and copies its label text;
			// e.g. tapping lost and then rejected leaves only rejectedRadio checked and reasonCode
			// equal to rejectedLabel's text.
			case R.id.nobody_home_label:
			case R.id.nobody_home_layout:
			case R.id.nobody_home_radio:

				nobodyHomeRadio.setChecked(true);
				lostRadio.setChecked(false);
				wrongAddressRadio.setChecked(false);
				closedRadio.setChecked(false);
				rejectedRadio.setChecked(false);

				reasonCode = nobodyHomeLabel.getText().toString();

				break;

			case R.id.lost_label:
			case R.id.lost_layout:
			case R.id.lost_radio:

				nobodyHomeRadio.setChecked(false);
				lostRadio.setChecked(true);
				wrongAddressRadio.setChecked(false);
				closedRadio.setChecked(false);
				rejectedRadio.setChecked(false);

				reasonCode = lostLabel.getText().toString();

				break;

			case R.id.wrong_address_label:
			case R.id.wrong_address_layout:
			case R.id.wrong_address_radio:

				nobodyHomeRadio.setChecked(false);
				lostRadio.setChecked(false);
				wrongAddressRadio.setChecked(true);
				closedRadio.setChecked(false);
				rejectedRadio.setChecked(false);

				reasonCode = wrongAddressLabel.getText().toString();

				break;

			case R.id.closed_label:
			case R.id.closed_layout:
			case R.id.closed_radio:

				nobodyHomeRadio.setChecked(false);
				lostRadio.setChecked(false);
				wrongAddressRadio.setChecked(false);
				closedRadio.setChecked(true);
				rejectedRadio.setChecked(false);

				reasonCode = closedLabel.getText().toString();

				break;

			case R.id.rejected_label:
			case R.id.rejected_layout:
			case R.id.rejected_radio:

				nobodyHomeRadio.setChecked(false);
				lostRadio.setChecked(false);
				wrongAddressRadio.setChecked(false);
				closedRadio.setChecked(false);
				rejectedRadio.setChecked(true);

				reasonCode = rejectedLabel.getText().toString();

				break;
		}		
	}

}
