package com.zalritra.delivery;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zalritra.bean.OPSettingInfo;
import com.zalritra.bean.OPUserInfo;
import com.zalritra.lang.OPLanguageHandler;
import com.zalritra.passwd.OPResetPasswordActivity;
import com.zalritra.passwd.RetrievePasswordActivity;
import com.zalritra.register.UserRegistrationPersonalActivity;
import com.zalritra.setup.OPAccountSetupActivity;

/**
 * The sign-in screen, reached after logout, session expiry and country setup; with no country
 * stored it opens the first-run country setup, which comes back here. Signing in runs the phone
 * and PIN setup again (status_403 handed on); after a password reset the main screen then asks
 * for a new password. It also opens registration, the two forgotten-password screens and the
 * country choice.
 */
public class LoginActivity extends AppCompatActivity implements View.OnClickListener {

    private EditText phoneField;
    private Button countryButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        MainApplication.getInstance().addActivity(this);

        ((TextView) findViewById(R.id.login_title_label)).setText(OPLanguageHandler.getStringValue(R.string.login_title_label));
        phoneField = findViewById(R.id.login_phone_field);
        phoneField.setHint(OPLanguageHandler.getStringValue(R.string.login_phone_hint));
        phoneField.setText(OPUserInfo.getPhoneNumber(this));
        countryButton = findViewById(R.id.country_button);
        int[] buttons = {R.id.login_button, R.id.register_button, R.id.reset_password_button,
                R.id.retrieve_password_button, R.id.country_button};
        for (int id : buttons) {
            findViewById(id).setOnClickListener(this);
        }
        if (!OPSettingInfo.isCountryStored(this)) {
            startActivity(new Intent(this, CountrySetupActivity.class));
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        String country = OPSettingInfo.getCountry(this);
        countryButton.setText(String.format(OPLanguageHandler.getStringValue(R.string.login_country_button),
                TextUtils.isEmpty(country) ? OPLanguageHandler.getStringValue(R.string.login_no_country) : country));
    }

    @Override
    public void onClick(View v) {
        String phone = phoneField.getText().toString().trim();
        switch (v.getId()) {
            case R.id.login_button:
                Intent setup = new Intent(this, OPAccountSetupActivity.class);
                if (getIntent().getExtras() != null) {
                    setup.putExtras(getIntent().getExtras());
                }
                setup.putExtra("status_403", getIntent().hasExtra("status_403")
                        ? getIntent().getStringExtra("status_403") : "login");
                startActivity(setup);
                finish();
                break;
            case R.id.register_button:
                startActivity(new Intent(this, UserRegistrationPersonalActivity.class));
                break;
            case R.id.reset_password_button:
                startActivity(new Intent(this, OPResetPasswordActivity.class).putExtra("phoneNumber", phone));
                break;
            case R.id.retrieve_password_button:
                startActivity(new Intent(this, RetrievePasswordActivity.class).putExtra("phoneNumber", phone)
                        .putExtra("language", OPSettingInfo.getLanguage(this)));
                break;
            case R.id.country_button:
                startActivity(new Intent(this, CountrySetupActivity.class).putExtra("fromLogin", "Y"));
                break;
        }
    }
}
