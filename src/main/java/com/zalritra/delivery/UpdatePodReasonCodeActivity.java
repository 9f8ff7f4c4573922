/*
 * Shows six delivery-problem reasons, each as a row with a radio button, a label and a surrounding
 * layout, and returns the chosen reason to the activity that started this one. onCreate finds
 * every view and registers this activity as the single click listener for all rows and for the
 * select button. It then fills every visible text from OPLanguageHandler. onClick checks the
 * tapped row's radio, unchecks the rest and copies that row's label text into reasonCode. The
 * select button shows a toast while reasonCode is empty; otherwise it returns reasonCode as the
 * "reasonCode" extra with RESULT_OK, while back closes with no result.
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

public class UpdatePodReasonCodeActivity extends Activity implements OnClickListener {

	/**
	 * One radio per reason; onClick sets all six explicitly on every row tap, so adding a reason
	 * means adding its setChecked call to every case.
	 */
	private RadioButton documentIssueRadio;
	private RadioButton quantityIssueRadio;
	private RadioButton outerboxDamageRadio;
	private RadioButton wrongSoRadio;
	private RadioButton refusedRadio;
	private RadioButton otherRadio;
	/**
	 * Labels are kept as fields because their displayed text, not a fixed key, becomes reasonCode
	 * when a row is chosen.
	 */
	private TextView documentIssueLabel;
	private TextView quantityIssueLabel;
	private TextView outerboxDamageLabel;
	private TextView wrongSoLabel;
	private TextView refusedLabel;
	private TextView otherLabel;
	/**
	 * Empty string means no reason has been chosen yet, and the select button refuses to finish
	 * while it stays empty; it is not written to the saved-instance bundle.
	 */
	private String reasonCode = "";

	/**
	 * The no-title feature is requested before setContentView because a window feature cannot be
	 * requested once content has been set.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_updatepod_reason_code);

		// The bold asset font is applied only to the title and the select button; the reason label
		// keeps the font from the layout.
		Typeface custom_font = Typeface.createFromAsset(getAssets(), "HurmeGeometricSans-Bold.ttf");
		TextView reasonCodeTitle = (TextView)findViewById(R.id.reason_code_title);
		TextView reasonCodeLabel = (TextView)findViewById(R.id.reason_code_label);
		reasonCodeTitle.setTypeface(custom_font);

		documentIssueLabel = (TextView)findViewById(R.id.document_issue_label);
		quantityIssueLabel = (TextView)findViewById(R.id.quantity_issue_label);
		outerboxDamageLabel = (TextView)findViewById(R.id.outerbox_damage_label);
		wrongSoLabel = (TextView)findViewById(R.id.wrong_so_label);
		refusedLabel = (TextView)findViewById(R.id.refused_label);
		otherLabel = (TextView)findViewById(R.id.other_label);

		// The row layouts are only needed to attach the click listener, so they stay local
		// variables.
		RelativeLayout documentIssueLayout = (RelativeLayout)findViewById(R.id.document_issue_layout);
		RelativeLayout quantityIssueLayout = (RelativeLayout)findViewById(R.id.quantity_issue_layout);
		RelativeLayout outerboxDamageLayout = (RelativeLayout)findViewById(R.id.outerbox_damage_layout);
		RelativeLayout wrongSoLayout = (RelativeLayout)findViewById(R.id.wrong_so_layout);
		RelativeLayout refusedLayout = (RelativeLayout)findViewById(R.id.refused_layout);
		RelativeLayout otherLayout = (RelativeLayout)findViewById(R.id.other_layout); 

		documentIssueRadio = (RadioButton)findViewById(R.id.document_issue_radio);
		quantityIssueRadio = (RadioButton)findViewById(R.id.quantity_issue_radio);
		outerboxDamageRadio = (RadioButton)findViewById(R.id.outerbox_damage_radio);
		wrongSoRadio = (RadioButton)findViewById(R.id.wrong_so_radio);
		refusedRadio = (RadioButton)findViewById(R.id.refused_radio);
		otherRadio = (RadioButton)findViewById(R.id.other_radio);

		// The layout, label and radio of each row all route to onClick and share one case there,
		// so a tap anywhere on a row selects that reason.
		documentIssueLayout.setOnClickListener(this);
		quantityIssueLayout.setOnClickListener(this);
		outerboxDamageLayout.setOnClickListener(this);
		wrongSoLayout.setOnClickListener(this);
		refusedLayout.setOnClickListener(this);
		otherLayout.setOnClickListener(this);

		documentIssueLabel.setOnClickListener(this);
		quantityIssueLabel.setOnClickListener(this);
		outerboxDamageLabel.setOnClickListener(this);
		wrongSoLabel.setOnClickListener(this);
		refusedLabel.setOnClickListener(this);
		otherLabel.setOnClickListener(this);

		documentIssueRadio.setOnClickListener(this);
		quantityIssueRadio.setOnClickListener(this);
		outerboxDamageRadio.setOnClickListener(this);
		wrongSoRadio.setOnClickListener(this);
		refusedRadio.setOnClickListener(this);
		otherRadio.setOnClickListener(this);

		Button selectReasonButton = (Button)findViewById(R.id.reason_select_button);
		selectReasonButton.setTypeface(custom_font);
		selectReasonButton.setOnClickListener(this);

		// Texts come from OPLanguageHandler by key once all views are found; because the labels
		// are the source of reasonCode, the returned value follows the current language, e.g.
		// whatever string label_order_problem3 yields becomes reasonCode when the outer-box row is
		// tapped.
		reasonCodeTitle.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("reason_code_title_label"));
		reasonCodeLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("reason_code_label"));
		documentIssueLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("label_order_problem1"));
		quantityIssueLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("label_order_problem2"));
		outerboxDamageLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("label_order_problem3"));
		wrongSoLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("label_order_problem4"));
		refusedLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("label_order_problem5"));
		otherLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("label_order_problem6"));
		selectReasonButton.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("select_button"));

		// setStatusBarColor exists only from Lollipop on, and the draws-system-bar-backgrounds
		// flag must be set for that color to be painted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Translucent status bar
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(ContextCompat.getColor(getApplicationContext(), R.color.transparent_80));
		}
		selectReasonButton.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up));
	}

	/**
	 * Logs a screen view on every resume, not only the first display, so returning to this screen
	 * from another counts again.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		Utils.recordScreenViewForFirebaseAnalytics(this, "POD Reason Code Dialog", getClass().getSimpleName());
	}

	/**
	 * No setResult call here, so the caller receives RESULT_CANCELED with no data; the transition
	 * call follows finish so it applies to this exit.
	 */
	@Override
	public void onBackPressed() {
		finish();

		overridePendingTransition(R.anim.normal, R.anim.topin);
	}

	/**
	 * Returns false only when SystemUtils.getNetworkType returns the string "0"; any other result,
	 * null included, counts as online.
	 */
	private boolean isOnline() {

		if("0".equals(SystemUtils.getNetworkType(this))){
			return false;

		} else {
			return true;
		}
	}

	/**
	 * Every clickable view of the screen lands here and is told apart by id; the three ids of one
	 * row fall through to the same branch.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
			case R.id.reason_select_button:
	
				// Guards against submitting before any row has been tapped.
				if (reasonCode.equals("")) {
					Toast.makeText(UpdatePodReasonCodeActivity.this, 
							OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("select_reason_code_toast"), 
							Toast.LENGTH_SHORT).show();
				}
				else {
					// The caller reads the chosen label text from the "reasonCode" extra of this
					// result intent.
					Intent intent = new Intent();
					intent.putExtra("reasonCode", reasonCode);
					
					// setResult must come before finish so the result is delivered with the
					// closing activity.
					setResult(RESULT_OK,intent);

					finish();

					overridePendingTransition(R.anim.normal, R.anim.topin);
				}
	
				break;

			// Each row case checks its own radio, unchecks the other five by hand and copies its
			// label text, so the last row tapped wins; e.g. tapping the wrong_so row after the
			// refused row leaves only wrongSoRadio checked and reasonCode equal to wrongSoLabel's
			// text.
			case R.id.document_issue_label:
			case R.id.document_issue_layout:
			case R.id.document_issue_radio:

				documentIssueRadio.setChecked(true);
				quantityIssueRadio.setChecked(false);
				outerboxDamageRadio.setChecked(false);
				wrongSoRadio.setChecked(false);
				refusedRadio.setChecked(false);
				otherRadio.setChecked(false);
	
				// Text is read at tap time, so it is whatever OPLanguageHandler put on the label
				// in onCreate.
				reasonCode = documentIssueLabel.getText().toString();
	
				break;
	
			case R.id.quantity_issue_label:
			case R.id.quantity_issue_layout:
			case R.id.quantity_issue_radio:

				documentIssueRadio.setChecked(false);
				quantityIssueRadio.setChecked(true);
				outerboxDamageRadio.setChecked(false);
				wrongSoRadio.setChecked(false);
				refusedRadio.setChecked(false);
				otherRadio.setChecked(false);
	
				reasonCode = quantityIssueLabel.getText().toString();
	
				break;
	
			case R.id.outerbox_damage_label:
			case R.id.outerbox_damage_layout:
			case R.id.outerbox_damage_radio:

				documentIssueRadio.setChecked(false);
				quantityIssueRadio.setChecked(false);
				outerboxDamageRadio.setChecked(true);
				wrongSoRadio.setChecked(false);
				refusedRadio.setChecked(false);
				otherRadio.setChecked(false);
	
				reasonCode = outerboxDamageLabel.getText().toString();
	
				break;
	
			case R.id.wrong_so_label:
			case R.id.wrong_so_layout:
			case R.id.wrong_so_radio:

				documentIssueRadio.setChecked(false);
				quantityIssueRadio.setChecked(false);
				outerboxDamageRadio.setChecked(false);
				wrongSoRadio.setChecked(true);
				refusedRadio.setChecked(false);
				otherRadio.setChecked(false);
	
				reasonCode = wrongSoLabel.getText().toString();
	
				break;
	
			case R.id.refused_label:
			case R.id.refused_layout:
			case R.id.refused_radio:

				documentIssueRadio.setChecked(false);
				quantityIssueRadio.setChecked(false);
				outerboxDamageRadio.setChecked(false);
				wrongSoRadio.setChecked(false);
				refusedRadio.setChecked(true);
				otherRadio.setChecked(false);
	
				reasonCode = refusedLabel.getText().toString();
	
				break;
	
			case R.id.other_label:
			case R.id.other_layout:
			case R.id.other_radio:

				documentIssueRadio.setChecked(false);
				quantityIssueRadio.setChecked(false);
				outerboxDamageRadio.setChecked(false);
				wrongSoRadio.setChecked(false);
				refusedRadio.setChecked(false);
				otherRadio.setChecked(true);
	
				reasonCode = otherLabel.getText().toString();
	
				break;
							
		}		
	}

}
