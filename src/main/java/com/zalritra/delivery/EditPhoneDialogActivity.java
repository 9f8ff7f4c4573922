package com.zalritra.delivery;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * Asks before the phone number is changed, which signs the driver out: keep this phone's
 * shipments for the new number (actionCode "merge") or remove them (actionCode "clean"). The
 * choice is the result (RESULT_OK with "actionCode"); cancel leaves everything as it is.
 */
public class EditPhoneDialogActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_phone_dialog);
        findViewById(R.id.keep_button).setOnClickListener(this);
        findViewById(R.id.clean_button).setOnClickListener(this);
        findViewById(R.id.cancel_button).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.cancel_button) {
            setResult(RESULT_CANCELED);
        } else {
            setResult(RESULT_OK, new Intent().putExtra("actionCode", v.getId() == R.id.clean_button ? "clean" : "merge"));
        }
        finish();
        overridePendingTransition(R.anim.normal, R.anim.topin);
    }
}
