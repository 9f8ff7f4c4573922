/*
 * First registration screen. It fills three fields from an OPDriverRegistrationInfo taken from the
 * intent, or from a new one, and labels them in the current language. On the register button it
 * checks that no field is blank, copies the trimmed values into that object and hands it to the
 * truck step. The screen finishes itself after starting the next one, so the info object, not the
 * back stack, carries the entries between steps.
 */
package com.zalritra.register;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zalritra.bean.OPDriverRegistrationInfo;
import com.zalritra.delivery.MainApplication;
import com.zalritra.delivery.R;
import com.zalritra.delivery.Utils;
import com.zalritra.lang.OPLanguageHandler;

/**
 * Registration step 1: the driver's first and last name and mobile number. The details travel
 * on to the truck step in "registration_info" (and come back with it when the driver steps back).
 */
public class UserRegistrationPersonalActivity extends AppCompatActivity implements View.OnClickListener {

    private EditText firstNameField, lastNameField, mobileField;
    private OPDriverRegistrationInfo registrationInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration_personal_layout);
        MainApplication.getInstance().addActivity(this);

        // The extra is present when the driver comes back from a later step; otherwise a new
        // object is used.
        registrationInfo = getIntent().hasExtra("registration_info")
                ? getIntent().<OPDriverRegistrationInfo>getParcelableExtra("registration_info")
                : new OPDriverRegistrationInfo();

        OPLanguageHandler labels = OPLanguageHandler.getInstance(getApplicationContext());
        ((TextView) findViewById(R.id.registration_label)).setText(labels.getStringValue("registration_title_label"));
        ((TextView) findViewById(R.id.registration_subtitle_label)).setText(labels.getStringValue("registration_subtitle_personal_label"));
        ((TextInputLayout) findViewById(R.id.first_name_input_layout)).setHint(OPLanguageHandler.getStringValue(R.string.registration_first_name_hint));
        ((TextInputLayout) findViewById(R.id.last_name_input_layout)).setHint(OPLanguageHandler.getStringValue(R.string.registration_last_name_hint));
        ((TextInputLayout) findViewById(R.id.mobile_input_layout)).setHint(OPLanguageHandler.getStringValue(R.string.registration_mobile_hint));

        firstNameField = findViewById(R.id.first_name_field);
        lastNameField = findViewById(R.id.last_name_field);
        mobileField = findViewById(R.id.mobile_field);
        firstNameField.setText(registrationInfo.getFirstName());
        lastNameField.setText(registrationInfo.getLastName());
        mobileField.setText(registrationInfo.getMobileNumber());
        findViewById(R.id.register_button).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Fields are checked in screen order, and the check stops at the first one that is empty
        // after trimming, so a field of only spaces counts as empty. Only that field gets the
        // toast and Utils.goyangTextField.
        for (EditText field : new EditText[]{firstNameField, lastNameField, mobileField}) {
            if (TextUtils.isEmpty(field.getText().toString().trim())) {
                Toast.makeText(this, OPLanguageHandler.getStringValue(R.string.registration_fill_all_toast), Toast.LENGTH_SHORT).show();
                Utils.goyangTextField(field);
                return;
            }
        }
        // Trimmed values are stored, so leading and trailing spaces never reach the truck step.
        registrationInfo.setFirstName(firstNameField.getText().toString().trim());
        registrationInfo.setLastName(lastNameField.getText().toString().trim());
        registrationInfo.setMobileNumber(mobileField.getText().toString().trim());
        Intent intent = new Intent(this, UserRegistrationTruckActivity.class);
        intent.putExtra("registration_info", registrationInfo);
        startActivity(intent);
        // Finishing here keeps this step off the back stack. The transition set on the next line
        // applies to this start and finish.
        finish();
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }
}
