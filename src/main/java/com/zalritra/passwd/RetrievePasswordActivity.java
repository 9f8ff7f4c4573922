/*
 * Recovers a password by email for a phone number passed in the "phoneNumber" intent extra.
 * onCreate shows that number and localized labels, and stores a language code from the "language"
 * extra. The save button checks the typed address with isEmail and then calls loadData. loadData
 * runs a MainTask whose listener first shows any server announcement. It then reacts to the string
 * "status": 200 resets the language handler and closes the screen; 400, 401 and 403 show a toast.
 */
package com.zalritra.passwd;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.zalritra.delivery.ClearEditText;
import com.zalritra.delivery.MainApplication;
import com.zalritra.delivery.R;
import com.zalritra.delivery.ShareDataUtils;
import com.zalritra.delivery.Utils;
import com.zalritra.httprequest.MainTask;
import com.zalritra.lang.OPLanguageHandler;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class RetrievePasswordActivity extends Activity {
    private Button backBtn;
    private Button saveBtn;
    /**
     * The typed email. It is validated, sent as the task's second argument and echoed in the
     * 400/403 toasts.
     */
    private ClearEditText edtemail;
    private TextView phoneNumber, emailLabel, phoneNumberLabel, titleLabel;
    /**
     * Holds the announcement dialog, so its OK handler can dismiss it. The field is assigned
     * before show(), so it is set before the button can be tapped.
     */
    AlertDialog dialog;
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_save:
                    // Empty text gets the enter-email prompt, and text failing isEmail gets the
                    // not-exist message. Only an address passing both reaches loadData.
                    if ("".equals(edtemail.getText().toString())) {
                        Toast.makeText(RetrievePasswordActivity.this,
                                OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("label_enter_email"), Toast.LENGTH_SHORT).show();
                    } else if (!isEmail(edtemail.getText().toString())) {
                        Toast.makeText(RetrievePasswordActivity.this, OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("emailaddress_not_exist"), Toast.LENGTH_SHORT).show();
                    } else if ("".equals(edtemail.getText().toString())) {
                        Toast.makeText(RetrievePasswordActivity.this, OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("label_enter_email"), Toast.LENGTH_SHORT).show();
                    } else {
                        loadData();
                    }
                    break;
                case R.id.retrievepw_backbtn:
                    // The layout's back button resets the language handler before closing. The
                    // system back key in onBackPressed closes the screen without that reset.
                    OPLanguageHandler.getInstance(getApplicationContext()).resetHandler();
                    RetrievePasswordActivity.this.finish();
                    RetrievePasswordActivity.this.overridePendingTransition(R.anim.normal, R.anim.topin);
                    break;
            }
        }
    };
    private String selectedLang;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_retrievepassword_layout);
        MainApplication.getInstance().addActivity(this);
        String Phone = getIntent().getStringExtra("phoneNumber");
        edtemail = (ClearEditText) findViewById(R.id.edt_email);
        phoneNumber = (TextView) findViewById(R.id.phoneNumber);
        // The shown number is what loadData later sends as the phone argument.
        phoneNumber.setText(Phone);

        backBtn = (Button) findViewById(R.id.retrievepw_backbtn);
        saveBtn = (Button) findViewById(R.id.btn_save);
        saveBtn.setOnClickListener(clickListener);
        backBtn.setOnClickListener(clickListener);
        // Falls back to "en" when the extra is absent, null or empty.
        if (getIntent().hasExtra("language")) {
            selectedLang = getIntent().getStringExtra("language");
        } else {
            selectedLang = "en";
        }
        if (selectedLang == null || selectedLang.equals("")) {

            selectedLang = "en";

        }
        saveBtn.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("label_retrieve"));
        titleLabel = (TextView) findViewById(R.id.tv_retrievepw_title);
        titleLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("label_retrieve"));
        phoneNumberLabel = (TextView) findViewById(R.id.phoneNumber_textView);
        phoneNumberLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("label_phone_number"));
        emailLabel = (TextView) findViewById(R.id.email_address_label);
        emailLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("label_enter_email"));

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Records the view under "Change Password" on every resume.
        Utils.recordScreenViewForFirebaseAnalytics(this, "Change Password", this.getClass().getSimpleName());
    }

    @Override
    public void onBackPressed() {

        finish();
        overridePendingTransition(com.adiacipta.paptoslic.R.anim.push_right_in,
                com.adiacipta.paptoslic.R.anim.push_right_out);
    }
    public boolean isEmail(String str) {
        Pattern pattern;
        Matcher matcher;
        String check = "^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,}|[0-9]{1,3})(\\]?)$";
        pattern = Pattern.compile(check);
        matcher = pattern.matcher(str);
        return matcher.matches();
    }

    private void loadData() {

        MainTask task = new MainTask(RetrievePasswordActivity.this);
        // The listener is set before execute at the end of this method, so the result is delivered
        // to it.
        task.setMainTaskListener(new MainTask.MainTaskListener() {

            @Override
            public void result(String result) {
                System.out.println("IKT-reset-passwd-result: " + result);
                // A null result shows nothing and leaves the user on the screen.
                if (result != null) {
                    try {
                        JSONObject resultObj = new JSONObject(result);
                        // optString gives "" when "status" is missing and the decimal text when it
                        // is numeric. So either 200 or "200" matches below.
                        String status = resultObj.optString("status");
                        String announcement = resultObj.optString("announcement");
                        System.out.println("announcement==" + announcement);
                        // Any non-empty announcement is shown, whatever the status, in a dialog
                        // the user can close only with OK.
                        if (announcement != null && !"".equals(announcement)) {

                            AlertDialog.Builder builder = new AlertDialog.Builder(RetrievePasswordActivity.this);
                            builder.setMessage(announcement);
                            builder.setCancelable(false);
                            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Do nothing but close the dialog
                                    RetrievePasswordActivity.this.dialog.dismiss();
                                }
                            });

                            // Create the alert dialog
                            dialog = builder.create();
                            dialog.show();

                        }
                        if ("200".equals(status)) {
                            // The toast appends the email saved in shared data under
                            // "emailAddress", not the address just typed.
                            Toast.makeText(RetrievePasswordActivity.this, OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("sentto_your_registeredemail") + ShareDataUtils.getSharedStringData(RetrievePasswordActivity.this, "InsightSCSSP", "emailAddress"), Toast.LENGTH_SHORT).show();
                            OPLanguageHandler.getInstance(getApplicationContext()).resetHandler();
                            RetrievePasswordActivity.this.finish();
                        } else if ("400".equals(status)) {
                            // The 400 and 403 messages join the stored phone number, "/", the
                            // typed email and " combination". 401 shows the server's "message"
                            // instead. Any other status shows no toast.
                            Toast.makeText(RetrievePasswordActivity.this, OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("toast_unable_reset_passwd") + ShareDataUtils.getSharedStringData(RetrievePasswordActivity.this, "InsightSCSSP", "phoneNumber") + "/"
                                    + edtemail.getText().toString() + " combination", Toast.LENGTH_SHORT).show();

                        } else if ("401".equals(status)) {
                            Toast.makeText(RetrievePasswordActivity.this, resultObj.optString("message"), Toast.LENGTH_SHORT).show();
                        } else if ("403".equals(status)) {
                            Toast.makeText(RetrievePasswordActivity.this, OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("toast_unable_reset_passwd") + ShareDataUtils.getSharedStringData(RetrievePasswordActivity.this, "InsightSCSSP", "phoneNumber") + "/"
                                    + edtemail.getText().toString() + " combination", Toast.LENGTH_SHORT).show();

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

            }
        });
        // Argument order: the action name, the email, the displayed phone number, then "true".
        task.execute("retrievePassword", edtemail.getText().toString(), phoneNumber.getText().toString(), "true");

    }

}
