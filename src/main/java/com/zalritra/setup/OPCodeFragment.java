/*
 * Collects a PIN for the mobile number passed in the fragment arguments, registers it with the
 * server and, on success, stores the reply and opens OPFinishFragment. onCreateView sets the
 * localized labels, wires the continue button and calls initData. initData fills the shared
 * LoginInfo with app, device, network and language details and, when the phone-state permission
 * allows, an identify key, which onRequestPermissionsResult may instead set later. Pressing
 * continue adds the PIN and runs registerWithPin, whose MainTask callback hands a reply to
 * parseResultData. parseResultData either writes the reply into the InsightSCSSP shared
 * preferences and adds the finish fragment, or restores the form and shows a toast.
 */
package com.zalritra.setup;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//in the pin code screen of "account setup" fragment flow, our goal is to get user's password (pin code) and complete the set up
//process
public class OPCodeFragment extends Fragment {

    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult matches on it to pick
     * the phone-state answer out of any other request results that reach this fragment.
     */
    private static final int MY_PERMISSIONS_REQUEST_PHONE_STATE = 2;

    private EditText pinET;
    /**
     * One request object built up in steps: user id in onCreateView, device details in initData,
     * identify key either there or in the permission callback, and the PIN on each continue press.
     * registerWithPin sends it as it stands, so a field not set by the time continue is pressed
     * goes out unset.
     */
    private LoginInfo loginInfo;
    /**
     * Captured once in onCreateView; parseResultData uses it for its preference writes and toasts.
     */
    private Context context;
    private ProgressBar progressBar;
    private RelativeLayout progressLayout;
    private TextView loadingLabel;
    private Button continueButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_code_setup, container, false);

        pinET = (EditText) rootView.findViewById(R.id.confirmation_code);
        pinET.setHint(OPLanguageHandler.getInstance(getContext()).getStringValue("pin_code_hint"));


        loginInfo = new LoginInfo();
        // An argument bundle is needed here, since getArguments() is used without a check;
        // mobileNumber becomes the user id sent in the register request and is also saved as
        // phoneNumber on success.
        loginInfo.setUserId(getArguments().getString("mobileNumber"));

        context = getContext();

        // set all the text contained in this fragment with proper language string
        TextView welcomeLabel = (TextView) rootView.findViewById(R.id.welcome_label);
        welcomeLabel.setText(OPLanguageHandler.getInstance(getContext()).getStringValue("welcome_to_op_label"));

        TextView stepLabel = (TextView) rootView.findViewById(R.id.step_label);

        // The presence of editPhoneNumber, whatever its value, marks the change-number flow and
        // picks the step-two label; otherwise the step-three label is shown. parseResultData
        // checks the same key again to pass that flow on to OPFinishFragment.
        if (getArguments() == null || !getArguments().containsKey("editPhoneNumber")) {
            stepLabel.setText(OPLanguageHandler.getInstance(getContext()).getStringValue("step_three_pin_code_label"));
        } else {
            stepLabel.setText(OPLanguageHandler.getInstance(getContext()).getStringValue("step_two_edit_pnum_label"));
        }

        TextView verificationLabel = (TextView) rootView.findViewById(R.id.verification_label);
        verificationLabel.setText(OPLanguageHandler.getInstance(getContext()).getStringValue("enter_pin_code_label"));


        // get all the required views that we need to control during flow
        progressBar = (ProgressBar) rootView.findViewById(R.id.lang_progress_bar);
        // All three progress views start hidden; registerWithPin shows the bar and the layout, and
        // each result path hides them again.
        progressBar.setVisibility(View.GONE);

        loadingLabel = (TextView) rootView.findViewById(R.id.loading_label);
        loadingLabel.setVisibility(View.GONE);

        progressLayout = (RelativeLayout) rootView.findViewById(R.id.progress_layout);
        progressLayout.setVisibility(View.GONE);

        // set up on click listener for the continue button to submit password and complete the setup process
        continueButton = (Button) rootView.findViewById(R.id.continue_button);
        continueButton.setText(OPLanguageHandler.getInstance(getContext()).getStringValue("continue_button"));
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String pin = pinET.getText().toString();
                // Only an empty field is rejected, with a toast; input made of spaces counts as
                // non-empty and is sent.
                if (pin.equals("")) {
                    Toast.makeText(getActivity(), OPLanguageHandler.getInstance(getContext()).getStringValue("enter_pin_code_toast"), Toast.LENGTH_SHORT).show();
                } else {
                    // The PIN is written into loginInfo before each request, so a retry after a
                    // failed reply overwrites the earlier attempt on the same object.
                    loginInfo.setPassword(pin);
                    registerWithPin();
                }
            }
        });

        initData(); // persiapan untuk mengirim ke api dan pada akhirnya db inisialisasi dengan data balikan

        return rootView;
    }

    // preparing data to send to server and use the reply to initialize new installation
    private void initData(){

        // The app origin is sent as an empty string and the app id is the package name.
        loginInfo.setAppFrom("");
        loginInfo.setAppId(getContext().getPackageName());
        loginInfo.setAppVersion(SystemUtils.getVersion(getContext()));
        loginInfo.setDeviceName(Build.MODEL);
        loginInfo.setDeviceType("Android");

        String network_type = SystemUtils.getNetworkType(getContext());

        // When getNetworkType returns "0" a toast is shown and the method returns at once, so the
        // OS version, language and identify key are not set and no permission request is made; a
        // later continue press sends loginInfo without them.
        if ("0".equals(network_type)) {
            Toast.makeText(getActivity(), OPLanguageHandler.getInstance(getContext()).getStringValue("toast_no_network"), Toast.LENGTH_SHORT).show();
            return;
        } else {
            loginInfo.setNetworkType(SystemUtils.getNetworkType(getContext()));
        }

        loginInfo.setVersion(Build.VERSION.RELEASE);

        // The language comes from the InsightSCSSP preferences, the same store parseResultData
        // later writes the server reply into.
        String language = ShareDataUtils.getSharedStringData(getContext(), "InsightSCSSP", "language");
        loginInfo.setLanguage(language);

        // check for permission to access phone state. if this is not granted, asked that to the user. when that is also not granted, then the key will
        // set to "NOT_GRANTED"
        // this permission is needed to retrieve the identify key
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            // permission has been granted, get identify key
            System.out.println("IKT-access phone state: granted");
            // With the permission already held, the key is set synchronously, before the user can
            // reach the continue button.
            loginInfo.setIdentifyKey(SystemUtils.getIdentify_key(getContext()));
        } else {
            System.out.println("IKT-access phone state: not granted");
            // permission is not granted, ask for it
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_PHONE_STATE)) {
                // When the system reports that a rationale should be shown, only a toast appears
                // and no request is made, so the identify key stays unset for this view.
                System.out.println("IKT-access phone state: not granted rationale");
                // show an explanation to the user
                Toast.makeText(getActivity(), OPLanguageHandler.getInstance(getContext()).getStringValue("phone_state_needed_toast"), Toast.LENGTH_SHORT).show();
            } else {
                System.out.println("IKT-access phone state: not granted, requesting");
                // Calling the fragment's own requestPermissions routes the answer to this
                // fragment's onRequestPermissionsResult; the dialog is asynchronous, so the key is
                // set only when that callback runs.
                requestPermissions(
                        new String[]{Manifest.permission.READ_PHONE_STATE},
                        MY_PERMISSIONS_REQUEST_PHONE_STATE);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only the phone-state request code is handled here; any other code is passed to the
        // Fragment default.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_PHONE_STATE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission granted, get identify key
                    System.out.println("IKT-access phone state: granted by user");
                    loginInfo.setIdentifyKey(SystemUtils.getIdentify_key(getContext()));
                } else {
                    // permission denied, show toast and set the identify key to a pre-defined non-accepted value
                    System.out.println("IKT-access phone state: not granted by user");
                    Toast.makeText(getActivity(), OPLanguageHandler.getInstance(getContext()).getStringValue("phone_state_not_granted_toast"), Toast.LENGTH_LONG).show();
                    loginInfo.setIdentifyKey("NOT_GRANTED");

                }
                // Returns without calling super for this request code, since it has been fully
                // handled.
                return;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }



    /**
     * Shows the progress views and runs MainTask with the "user_register" action and loginInfo.
     * The listener treats null as a general failure, the literal string "timeout" as a connection
     * problem, and any other reply as JSON for parseResultData.
     */
    private void registerWithPin(){

        progressBar.setVisibility(View.VISIBLE);
        progressLayout.setVisibility(View.VISIBLE);

        MainTask task = new MainTask(getActivity());
        task.setMainTaskListener(new MainTask.MainTaskListener() {
            @Override
            public void result(String result) {

                // the reply carries the access token, so only whether one arrived is logged
                System.out.println("IKT-result-register: " + (result != null ? "received" : "null"));

                if(result != null) {
                    // The timeout path hides the three progress views and shows the
                    // connection-problem toast.
                    if(result.equals("timeout")) {
                        progressBar.setVisibility(View.GONE);
                        loadingLabel.setVisibility(View.GONE);
                        progressLayout.setVisibility(View.GONE);
                        Toast.makeText(getContext(), OPLanguageHandler.getInstance(getContext()).getStringValue("dialog_connection_problem_message"), Toast.LENGTH_SHORT).show();
                    } else {
                        parseResultData(result);
                    }
                } else {
                    // The null path re-enables continue, hides progress and shows a generic
                    // apology toast.
                    continueButton.setEnabled(true);

                    progressBar.setVisibility(View.GONE);
                    loadingLabel.setVisibility(View.GONE);
                    progressLayout.setVisibility(View.GONE);
                    Toast.makeText(getActivity(), OPLanguageHandler.getInstance(getContext()).getStringValue("sorry_problem_toast"), Toast.LENGTH_SHORT).show();

                }
            }
        });
        // The action name and the request object are the task's execute parameters; the reply
        // comes back through the listener set above.
        task.execute("user_register", loginInfo);

    }


    /**
     * Status "202" is the only success code. On success the ping settings, token, refresh
     * interval, user fields, phone number and PIN go into InsightSCSSP and OPFinishFragment is
     * added. Status 401 and unknown statuses show the server message, 403 shows a local
     * wrong-number text, and every failure re-enables continue and hides progress. A reply that is
     * not valid JSON ends in the catch with the same reset and no toast.
     */
    private void parseResultData(String result){

        try {
            JSONObject resultObj = new JSONObject(result);

            // optString gives "" for a missing status, which matches no code and falls to the last
            // else branch.
            String status = resultObj.optString("status");
            String message = resultObj.optString("message");

            if("202".equals(status)) {
                // optJSONObject returns null when a key is missing, and ping, token and user are
                // dereferenced directly, so a 202 reply needs all three objects present.
                JSONObject pingObject = resultObj.optJSONObject("ping");
                ShareDataUtils.setSharedStringData(context, "InsightSCSSP", "distance", pingObject.optString("distance"));
                ShareDataUtils.setSharedStringData(context, "InsightSCSSP", "movingTimeInterval", pingObject.optString("movingTimeInterval"));
                ShareDataUtils.setSharedStringData(context, "InsightSCSSP", "stuckTimeInterval", pingObject.optString("stuckTimeInterval"));

                JSONObject tokenObject = resultObj.optJSONObject("token");
                // refreshSeconds is read from the top level of the reply, not from the token
                // object.
                ShareDataUtils.setSharedStringData(context, "InsightSCSSP", "refreshSeconds", resultObj.optString("refreshSeconds"));
                ShareDataUtils.setSharedStringData(context, "InsightSCSSP", "token", tokenObject.optString("accessToken"));
                ShareDataUtils.setSharedStringData(context, "InsightSCSSP", "expires", tokenObject.optString("expires"));

                JSONObject userObject = resultObj.optJSONObject("user");
                ShareDataUtils.setSharedStringData(context, "InsightSCSSP", "userName", userObject.optString("userName"));
                ShareDataUtils.setSharedStringData(context, "InsightSCSSP", "role", userObject.optString("role"));
                // The saved phone number comes from this fragment's arguments, not from the reply.
                ShareDataUtils.setSharedStringData(context, "InsightSCSSP", "phoneNumber", getArguments().getString("mobileNumber"));
                ShareDataUtils.setSharedStringData(context, "InsightSCSSP", "emailAddress", userObject.optString("emailAddress"));
                // The PIN is read again from the text field at this point rather than from
                // loginInfo.
                ShareDataUtils.setSharedStringData(context, "InsightSCSSP", "password", pinET.getText().toString());

                // resetting "isLogin" flag
                ShareDataUtils.setSharedStringData(context, "InsightSCSSP", "isLogin", "false");

                // A missing isDcUser and a value optBoolean cannot read as a boolean both end up
                // stored as false.
                if (userObject.has("isDcUser")){
                    ShareDataUtils.setSharedBooleanData(context, "InsightSCSSP", "isDcUser", userObject.optBoolean("isDcUser", false));
                } else {
                    ShareDataUtils.setSharedBooleanData(getContext(), "InsightSCSSP", "isDcUser", false);
                }


                // Sensor Tag
                if (resultObj.has("tagProfile")) {
                    // The array is joined with commas and no trailing separator, for example
                    // ["a","b","c"] becomes "a,b,c" and an empty array stores "". Without a
                    // tagProfile key the stored value is left as it was.
                    JSONArray tagArray = resultObj.optJSONArray("tagProfile");
                    String sensorTagProfiles = "";
                    for (int i = 0; i < tagArray.length(); i++) {
                        sensorTagProfiles += tagArray.getString(i);
                        if (i != tagArray.length() -1) {
                            sensorTagProfiles += ",";
                        }
                    }
                    ShareDataUtils.setSharedStringData(context, "InsightSCSSP", "sensortag_profile", sensorTagProfiles);
                }

                progressBar.setVisibility(View.GONE);
                loadingLabel.setVisibility(View.GONE);
                progressLayout.setVisibility(View.GONE);

                // Defaults to false when absent; OPFinishFragment uses it to choose
                // GpsOnlyActivity over MainTabActivity.
                boolean isBackground = userObject.optBoolean("isBackground", false);

                // go to the finish account setup page
                Fragment nextFragment = new OPFinishFragment();
                Bundle args = new Bundle();
                args.putString("message", OPLanguageHandler.getInstance(getContext()).getStringValue("acc_setup_done_label"));
                args.putBoolean("isBackground", isBackground);

                // if this is in the context of change account setup, put the phone number
                // it means we also need to know whether to clean up the shipment table or not (user specified)
                if (getArguments() != null && getArguments().containsKey("editPhoneNumber")) {
                    // OPFinishFragment checks only that this key exists, never its string value.
                    args.putString("editPhoneNumber", "karangasem");
                    args.putString("phoneNumber", getArguments().getString("mobileNumber"));
                }

                nextFragment.setArguments(args);
                // add with a back-stack entry, not replace, so this fragment stays under the
                // finish page and back returns to it.
                getActivity().getSupportFragmentManager().beginTransaction()
                        .add(R.id.setup_fragment,nextFragment, "Account Setup")
                        .addToBackStack("Account Setup")
                        .commit();

            } else {

                if ("401".equals(status)) {
                    // 401 shows the server's own message text.
                    Toast.makeText(context, resultObj.optString("message"), Toast.LENGTH_SHORT).show();
                    continueButton.setEnabled(true);

                    progressBar.setVisibility(View.GONE);
                    loadingLabel.setVisibility(View.GONE);
                    progressLayout.setVisibility(View.GONE);
                } else if ("403".equals(status)) {
                    // 403 shows a localized wrong-number text instead of the server message.
                    Toast.makeText(context, OPLanguageHandler.getInstance(context).getStringValue("toast_cell_phone_incorrect"), Toast.LENGTH_SHORT).show();
                    continueButton.setEnabled(true);

                    progressBar.setVisibility(View.GONE);
                    loadingLabel.setVisibility(View.GONE);
                    progressLayout.setVisibility(View.GONE);
                } else {
                    // Any other status, including a missing one, shows the server message, which
                    // is empty when the reply has none.
                    Toast.makeText(context, resultObj.optString("message"), Toast.LENGTH_SHORT).show();
                    continueButton.setEnabled(true);

                    progressBar.setVisibility(View.GONE);
                    loadingLabel.setVisibility(View.GONE);
                    progressLayout.setVisibility(View.GONE);
                }
            }

        } catch (JSONException e) {
            // A malformed reply restores the controls and prints the trace, with no toast for the
            // user.
            continueButton.setEnabled(true);

            progressBar.setVisibility(View.GONE);
            loadingLabel.setVisibility(View.GONE);
            progressLayout.setVisibility(View.GONE);
            e.printStackTrace();
        }
    }
}
