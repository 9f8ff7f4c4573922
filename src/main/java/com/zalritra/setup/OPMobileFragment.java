/*
 * Collects a mobile number during account setup, has a server validate it, and on success texts
 * the returned PIN to that number before opening the code-entry screen. onCreateView builds the
 * screen and calls initData. initData fills the shared loginInfo with device details and, when
 * READ_PHONE_STATE is held, prefills the number field. Tapping continue stores the number as the
 * user id and runs validateMobileNumber, whose callback saves pin and calls
 * requestSendSmsPermission. sendSMS and goNext then run either at once or from
 * onRequestPermissionsResult once the user answers the SEND_SMS request.
 */
package com.zalritra.setup;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.telephony.SmsManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalritra.bean.LoginInfo;
import com.zalritra.delivery.R;
import com.zalritra.delivery.ShareDataUtils;
import com.zalritra.delivery.SystemUtils;
import com.zalritra.httprequest.MainTask;
import com.zalritra.lang.OPLanguageHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class OPMobileFragment extends Fragment {

    private EditText mobileNumberET;
    private LoginInfo loginInfo;

    private TextView welcomeLabel, stepLabel;

    private Button continueButton;
    /**
     * Set only by a status 202 response in validateMobileNumber. It is read when the SMS text is
     * built, which may happen later in onRequestPermissionsResult, so it must survive the
     * permission dialog.
     */
    private String pin;

    /**
     * These codes tell the two permission requests apart in onRequestPermissionsResult, so they
     * must stay distinct.
     */
    private static final int MY_PERMISSIONS_REQUEST_PHONE_STATE = 2;
    private static final int MY_PERMISSIONS_REQUEST_SEND_SMS = 3;

    private RelativeLayout progressLayout;
    private ProgressBar progressBar;
    private TextView loadingLabel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_mobile_setup, container, false);
        mobileNumberET = view.findViewById(R.id.phone_number);
        mobileNumberET.setHint(OPLanguageHandler.getInstance(getContext()).getStringValue("phone_number_hint"));

        // A fresh LoginInfo is made each time the view is created. initData and the click handler
        // both fill it, and it is the payload validateMobileNumber hands to MainTask.
        loginInfo = new LoginInfo();

        welcomeLabel = view.findViewById(R.id.welcome_label);
        welcomeLabel.setText(OPLanguageHandler.getInstance(getContext()).getStringValue("welcome_to_op_label"));

        stepLabel = view.findViewById(R.id.step_label);

        // The edit-number text appears only when the "editPhoneNumber" key is present. Missing
        // arguments and a missing key both fall to the same default step text.
        if(getArguments() != null) {
            if (getArguments().containsKey("editPhoneNumber")) {
                stepLabel.setText(OPLanguageHandler.getInstance(getContext()).getStringValue("step_one_edit_pnum_label"));
            } else {
                stepLabel.setText(OPLanguageHandler.getInstance(getContext()).getStringValue("step_two_phone_num_label"));
            }
        } else {
            stepLabel.setText(OPLanguageHandler.getInstance(getContext()).getStringValue("step_two_phone_num_label"));
        }

        progressBar = view.findViewById(R.id.lang_progress_bar);
        progressBar.setVisibility(View.GONE);

        loadingLabel = view.findViewById(R.id.loading_label);
        loadingLabel.setVisibility(View.GONE);

        progressLayout = view.findViewById(R.id.progress_layout);
        progressLayout.setVisibility(View.GONE);

        continueButton = view.findViewById(R.id.continue_button);
        continueButton.setText(OPLanguageHandler.getInstance(getContext()).getStringValue("continue_button"));
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String mobileNumber = mobileNumberET.getText().toString();
                // Only an exactly empty string is rejected. Whitespace-only input passes and is
                // sent as the user id.
                if(mobileNumber.equals("")) {
                    Toast.makeText(getActivity(), OPLanguageHandler.getInstance(getContext()).getStringValue("phone_number_toast"), Toast.LENGTH_SHORT).show();
                } else {
                    loginInfo.setUserId(mobileNumber);
                    validateMobileNumber();
                }
            }
        });

        // Runs after every view is bound, because setupPhoneNumberEdtText writes into
        // mobileNumberET.
        initData();

        return view;
    }

    /**
     * Prefers the number read from the device and falls back to the "phoneNumber" value saved
     * under "InsightSCSSP". If both are null or empty, the field keeps whatever is already in it.
     * Called only once READ_PHONE_STATE is granted.
     */
    private void setupPhoneNumberEdtText() {
        String phoneNumber = SystemUtils.getMobilePhoneNumber(getContext());
        System.out.println("IKT-phoneNumber1 = "+phoneNumber);
        if(phoneNumber != null && !phoneNumber.equals("")) {
            mobileNumberET.setText(phoneNumber);
        } else {
            phoneNumber = ShareDataUtils.getSharedStringData(getContext(), "InsightSCSSP", "phoneNumber");
            if(phoneNumber != null && !phoneNumber.equals("")) {
                mobileNumberET.setText(phoneNumber);
            }
        }

        System.out.println("IKT-phoneNumber = "+phoneNumber);
        System.out.println("IKT-IMSI = "+SystemUtils.getIdentify_key(getContext()));
    }

    /**
     * If SEND_SMS is already held, the SMS is sent and navigation happens right away. Otherwise a
     * request is made and onRequestPermissionsResult finishes the job. Both rationale branches
     * make the same request; the rationale branch only shows a toast first.
     */
    private void requestSendSmsPermission() {
        if (ActivityCompat.checkSelfPermission(getContext(),
                Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED) {
            System.out.println("IKT-access phone state: granted");
            sendSMS(loginInfo.getUserId(), OPLanguageHandler.getInstance(getContext()).getStringValue("pin_code_sms") + " " + pin);
            goNext();
        } else {
            System.out.println("IKT-access phone state: not granted");
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    Manifest.permission.SEND_SMS)) {
                System.out.println("IKT-access phone state: not granted rationale");
                Toast.makeText(getActivity(), OPLanguageHandler.getInstance(getContext()).getStringValue("phone_state_needed_toast"), Toast.LENGTH_SHORT).show();
                requestPermissions(
                        new String[]{Manifest.permission.SEND_SMS},
                        MY_PERMISSIONS_REQUEST_SEND_SMS);
            } else {
                System.out.println("IKT-access phone state: not granted, requesting");
                requestPermissions(
                        new String[]{Manifest.permission.SEND_SMS},
                        MY_PERMISSIONS_REQUEST_SEND_SMS);
            }
        }
    }

    /**
     * The device fields are always set. When getNetworkType returns "0", the method shows a toast
     * and returns early, leaving network type, OS version, language and identify key unset, and
     * making no permission request. The continue button still works in that case.
     */
    private void initData() {
        loginInfo.setAppFrom("");
        loginInfo.setAppId(getContext().getPackageName());
        loginInfo.setAppVersion(SystemUtils.getVersion(getContext()));
        loginInfo.setDeviceName(Build.MODEL);
        loginInfo.setDeviceType("Android");

        if("0".equals(SystemUtils.getNetworkType(getContext()))) {
            Toast.makeText(getActivity(), OPLanguageHandler.getInstance(getContext()).getStringValue("toast_no_network"), Toast.LENGTH_SHORT).show();
            return;
        }

        loginInfo.setNetworkType(SystemUtils.getNetworkType(getContext()));
        loginInfo.setVersion(Build.VERSION.RELEASE);

        String language = ShareDataUtils.getSharedStringData(getContext(), "InsightSCSSP", "language");
        loginInfo.setLanguage(language);

        // Three outcomes: held means read the key and prefill; rationale due means only a toast,
        // with no request, so the identify key stays unset; otherwise request it and handle the
        // answer in onRequestPermissionsResult.
        if (ActivityCompat.checkSelfPermission(getContext(),
                Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            System.out.println("IKT-access phone state: granted");
            loginInfo.setIdentifyKey(SystemUtils.getIdentify_key(getContext()));
            setupPhoneNumberEdtText();
        } else {
            System.out.println("IKT-access phone state: not granted");
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    Manifest.permission.READ_PHONE_STATE)) {
                System.out.println("IKT-access phone state: not granted rationale");
                Toast.makeText(getActivity(), OPLanguageHandler.getInstance(getContext()).getStringValue("phone_state_needed_toast"), Toast.LENGTH_SHORT).show();
            } else {
                System.out.println("IKT-access phone state: not granted, requesting");
                requestPermissions(
                        new String[]{Manifest.permission.READ_PHONE_STATE},
                        MY_PERMISSIONS_REQUEST_PHONE_STATE);
            }
        }
    }

    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // A grant mirrors the direct path in initData. A denial or a cancelled dialog (empty
            // grantResults) stores "NOT_GRANTED" as the identify key, so loginInfo carries a
            // marker instead of nothing.
            case MY_PERMISSIONS_REQUEST_PHONE_STATE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    System.out.println("IKT-access phone state: granted by user");
                    loginInfo.setIdentifyKey(SystemUtils.getIdentify_key(getContext()));
                    setupPhoneNumberEdtText();
                } else {
                    System.out.println("IKT-access phone state: not granted by user");
                    Toast.makeText(getActivity(), OPLanguageHandler.getInstance(getContext()).getStringValue("phone_state_not_granted_toast"), Toast.LENGTH_LONG).show();
                    loginInfo.setIdentifyKey("NOT_GRANTED");
                }
                return;
            }
            // goNext runs in both branches. A denial therefore skips the SMS but still moves on to
            // code entry.
            case MY_PERMISSIONS_REQUEST_SEND_SMS: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    System.out.println("IKT-access phone state: granted by user");
                    sendSMS(loginInfo.getUserId(), OPLanguageHandler.getInstance(getContext()).getStringValue("pin_code_sms") + " " + pin);
                    goNext();
                } else {
                    System.out.println("IKT-access phone state: not granted by user");
                    Toast.makeText(getActivity(), OPLanguageHandler.getInstance(getContext()).getStringValue("phone_state_not_granted_toast"), Toast.LENGTH_LONG).show();
                    goNext();
                }
                return;
            }
            default:
                // Request codes this class did not issue are passed on unchanged.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Sends one plain text through the default SmsManager, with no sent or delivery intents. The
     * success toast therefore only means the platform accepted the message, not that it arrived.
     * Any exception, for example from an empty destination, is shown as a toast and swallowed, and
     * the caller still calls goNext.
     */
    private void sendSMS(String mobileNumber, String pinCode) {
        try{
            SmsManager smsManager = SmsManager.getDefault();
            smsManager.sendTextMessage(mobileNumber, null, pinCode, null, null);
            Toast.makeText(getContext(),OPLanguageHandler.getInstance(getContext()).getStringValue("pin_code_sent_toast"),Toast.LENGTH_LONG).show();
        }catch (Exception e){
            Toast.makeText(getContext(),e.getMessage(),Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    /**
     * Forwards the number under "mobileNumber" and re-adds the edit marker only when this fragment
     * received one. add, rather than replace, keeps this fragment underneath, and the back-stack
     * entry lets Back return here.
     */
    private void goNext() {
        Fragment fragment = new OPCodeFragment();
        Bundle args = new Bundle();
        args.putString("mobileNumber", loginInfo.getUserId());
        if(getArguments() != null) {
            if (getArguments().containsKey("editPhoneNumber")) {
                args.putString("editPhoneNumber", "kunyit");
            }
        }

        fragment.setArguments(args);

        getActivity().getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.setup_fragment, fragment, "Account Setup")
                .addToBackStack("Account Setup")
                .commit();
    }

    /**
     * Shows the progress overlay with its label hidden, then posts "new_user" with loginInfo
     * through MainTask. The listener handles four cases: null gives a generic problem toast,
     * "timeout" gives a connection toast, valid JSON is acted on by status, and bad JSON fails
     * silently. Each case hides the overlay again.
     */
    private void validateMobileNumber() {
        progressBar.setVisibility(View.VISIBLE);
        loadingLabel.setVisibility(View.GONE);
        progressLayout.setVisibility(View.VISIBLE);
        MainTask task = new MainTask(getActivity());
        task.setMainTaskListener(new MainTask.MainTaskListener() {
            @Override
            public void result(String result) {
                // The response carries the PIN, so its body is not logged.
                System.out.println("IKT-result-new received");
                if (result != null) {
                    if(result.equals("timeout")) {
                        progressBar.setVisibility(View.GONE);
                        loadingLabel.setVisibility(View.GONE);
                        progressLayout.setVisibility(View.GONE);
                        Toast.makeText(getContext(), OPLanguageHandler.getInstance(getContext()).getStringValue("dialog_connection_problem_message"), Toast.LENGTH_SHORT).show();
                    } else {
                        try {
                            JSONObject obj = new JSONObject(result);
                            int status = obj.optInt("status");
                            // optInt returns 0 when "status" is absent, so such a body falls to
                            // the last branch. There, optString gives "" for a missing "message",
                            // and the toast is empty.
                            if (status == 202) {
                                pin = obj.optString("pin");
                                // On a 202 the overlay is hidden only after this returns. When the
                                // permission is already held, the SMS has been sent and the
                                // transaction committed by that point.
                                requestSendSmsPermission();
                            } else if(status == 403) {
                                Toast.makeText(getContext(), OPLanguageHandler.getInstance(getContext()).getStringValue("phone_not_registered_toast"), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getContext(), obj.optString("message"), Toast.LENGTH_SHORT).show();
                            }

                            progressBar.setVisibility(View.GONE);
                            loadingLabel.setVisibility(View.GONE);
                            progressLayout.setVisibility(View.GONE);
                        }catch (JSONException e) {
                            // Malformed JSON only hides the overlay. No toast is shown, so the
                            // user simply sees the screen return to idle.
                            progressBar.setVisibility(View.GONE);
                            loadingLabel.setVisibility(View.GONE);
                            progressLayout.setVisibility(View.GONE);
                            e.printStackTrace();
                        }
                    }
                } else {
                    progressBar.setVisibility(View.GONE);
                    loadingLabel.setVisibility(View.GONE);
                    progressLayout.setVisibility(View.GONE);
                    Toast.makeText(getActivity(), OPLanguageHandler.getInstance(getContext()).getStringValue("sorry_problem_toast"), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // The listener is attached before execute so it is in place when the result comes back.
        task.execute("new_user", loginInfo);
    }

}
