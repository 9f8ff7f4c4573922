/*
 * Decides which account setup step to show when the setup screen starts. Intent extras are checked
 * first: a phone edit or a 403 status. Then a stored account_setup_done flag sends the user
 * straight to the main screen. Otherwise a stored token and phone number decide between account
 * migration and language setup. Each step adds one fragment to the same container and back stack.
 */
package com.zalritra.setup;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Window;
import android.view.WindowManager;

import com.zalritra.delivery.MainTabActivity;
import com.zalritra.delivery.R;
import com.zalritra.delivery.ShareDataUtils;

/**
 * Entry point of the account setup flow; shows the setup step that fits the
 * stored login state, or opens the main screen when setup is already done.
 */
public class OPAccountSetupActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.activity_account_setup);

		// The fragment manager restores the shown setup step after recreation.
		if (savedInstanceState != null) {
			// Without this return, a second setup fragment would be added on top of the restored
			// one.
			return;
		}

		// editPhoneNumber wins when both extras are present; status_403 alone leads to language
		// setup.
		if (getIntent().hasExtra("status_403") || getIntent().hasExtra("editPhoneNumber")) {
			if (getIntent().hasExtra("editPhoneNumber")) {
				goToMobileValidation();
			} else {
				goToLanguageSetup();
			}
		} else if (ShareDataUtils.getSharedBooleanData(getApplicationContext(), "InsightSCSSP", "account_setup_done")) {
			// A completed setup skips every fragment.
			goToMainTabActivity();

		} else if (ShareDataUtils.getSharedStringData(this, "InsightSCSSP", "isLogin").equals("false")) {

			// Reached only when isLogin is "false". Migration needs both a token and a phone
			// number; if either is null or empty, language setup is shown instead.
			String token = ShareDataUtils.getSharedStringData(getApplicationContext(), "InsightSCSSP", "token");
			String phone = ShareDataUtils.getSharedStringData(getApplicationContext(), "InsightSCSSP", "phoneNumber");

			if (token == null || token.equals("") || phone == null || phone.equals("")) {
				goToLanguageSetup();
			} else {
				goToAccountMigration();
			}
		} else {
			// Any isLogin value other than "false" falls back to language setup.
			goToLanguageSetup();
		}
	}

	private void goToMainTabActivity() {
		Intent intent = new Intent(this, MainTabActivity.class);
		startActivity(intent);
		// Finishing keeps the setup screen off the back stack once the main screen is open.
		finish();
	}

	private void goToAccountMigration() {
		OPMigrateFragment migrateFragment = new OPMigrateFragment();
		Bundle arguments = new Bundle();
		migrateFragment.setArguments(arguments);
		// Each setup step is added, not replaced, under the same tag and back stack name.
		getSupportFragmentManager()
						.beginTransaction()
						.add(R.id.setup_fragment, migrateFragment, "Account Setup")
						.addToBackStack("Account Setup")
						.commit();
	}

	private void goToLanguageSetup() {
		OPLanguageFragment languageFragment = new OPLanguageFragment();
		Bundle arguments = new Bundle();
		languageFragment.setArguments(arguments);
		getSupportFragmentManager()
						.beginTransaction()
						.add(R.id.setup_fragment, languageFragment, "Account Setup")
						.addToBackStack("Account Setup")
						.commit();
	}

	private void goToMobileValidation() {
		OPMobileFragment mobileFragment = new OPMobileFragment();
		Bundle arguments = new Bundle();
		// The mobile fragment gets an editPhoneNumber argument with the fixed value shown.
		arguments.putString("editPhoneNumber", "besakih");
		mobileFragment.setArguments(arguments);

		getSupportFragmentManager()
						.beginTransaction()
						.add(R.id.setup_fragment, mobileFragment, "Account Setup")
						.addToBackStack("Account Setup")
						.commit();
	}

	@Override
	public void onBackPressed() {

		// When opened only to edit the phone number, back closes the whole screen with its own
		// exit animation instead of popping a fragment.
		if (getIntent().hasExtra("editPhoneNumber")) {
			finish();
			overridePendingTransition(R.anim.normal, R.anim.topin);
		} else {
			// Default handling pops the fragment back stack before finishing the activity.
			super.onBackPressed();
		}
	}
}
