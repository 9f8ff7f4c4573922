/*
 * Runs a setup screen that first downloads UI labels for the stored language, then migrates the
 * user's account with a server request, and shows progress, failure or success. The chain runs in
 * this order: getLabelList posts a label request, parseLabelResult saves the version and hands the
 * labels to UpdateLanguageLabelBackground, its onPostExecute relabels the views and calls
 * migrateUserAccount, and parseResultData stores the returned session and user data. The login
 * details sent by the migration are collected into loginInfo in onCreateView before the chain
 * starts. The view fields are shared by every step, each of which toggles the progress and failure
 * panels.
 */
package com.zalritra.setup;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalritra.bean.LoginInfo;
import com.zalritra.delivery.GpsOnlyActivity;
import com.zalritra.delivery.MainTabActivity;
import com.zalritra.delivery.R;
import com.zalritra.delivery.ShareDataUtils;
import com.zalritra.delivery.SystemUtils;
import com.zalritra.httprequest.MainTask;
import com.zalritra.lang.OPLanguageHandler;
import com.zalritra.tools.OPDatabaseHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every request step hides failedLayout and shows progressLayout when it starts, and every failure
 * hides progress and shows failedLayout. The redo button inside that panel restarts the chain from
 * the label request.
 */
public class OPMigrateFragment extends Fragment{
    private TextView welcomeLabel;
    private TextView stepLabel;
    private RelativeLayout failedLayout;
    private TextView failedLabel;
    private ProgressBar progressBar;
    private TextView loadingLabel;
    private RelativeLayout progressLayout;
    private TextView congratLabel;
    private TextView statusLabel;
    private Button continueButton;
    private Button redoButton;
    /**
     * Set only from the server's "isBackground" flag on a successful migration. The continue
     * button reads it to choose the next activity, and it stays false if migration never succeeds.
     */
    private boolean isBackground = false;

    private LoginInfo loginInfo;
    /**
     * Captured once in onCreateView. parseResultData uses it for preference writes and toasts
     * instead of calling getContext() again.
     */
    private Context context;
    private String currentAppLangVersion;
    /**
     * Matched in onRequestPermissionsResult to tell the phone-state request apart from requests
     * handled by the superclass.
     */
    private static final int MY_PERMISSIONS_REQUEST_PHONE_STATE = 2;

    public OPMigrateFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_migrate_setup, container, false);

        // A fresh LoginInfo is built on each view creation. initData fills it, and
        // migrateUserAccount sends it.
        loginInfo = new LoginInfo();

        context = getContext();

        currentAppLangVersion = ShareDataUtils.getSharedStringData(getContext(), "InsightSCSSP", "current_lang_version");

        // A null or empty stored language version is replaced with a fixed default and written
        // back, so later reads of "current_lang_version" find a value until parseLabelResult
        // overwrites it with the server's langVer.
        if(currentAppLangVersion == null || currentAppLangVersion.equals("")){
            currentAppLangVersion = "569";
            ShareDataUtils.setSharedStringData(getContext(), "InsightSCSSP", "current_lang_version", currentAppLangVersion);
        }

        welcomeLabel = (TextView) rootView.findViewById(R.id.welcome_label);
        stepLabel = (TextView) rootView.findViewById(R.id.step_label);

        failedLayout = (RelativeLayout) rootView.findViewById(R.id.failed_layout);

        // All progress, status and failure views start hidden, and the request steps below reveal
        // them one at a time.
        failedLayout.setVisibility(View.GONE);

        failedLabel = (TextView) rootView.findViewById(R.id.failed_label);

        progressBar = (ProgressBar) rootView.findViewById(R.id.lang_progress_bar);
        progressBar.setVisibility(View.GONE);
        loadingLabel = (TextView) rootView.findViewById(R.id.loading_label);
        loadingLabel.setVisibility(View.GONE);

        progressLayout = (RelativeLayout) rootView.findViewById(R.id.progress_layout);
        progressLayout.setVisibility(View.GONE);

        congratLabel = (TextView) rootView.findViewById(R.id.congratulation_label);
        // The text is set now but stays hidden until parseResultData shows it on success.
        congratLabel.setText(OPLanguageHandler.getInstance(getContext()).getStringValue("congrat_label"));
        congratLabel.setVisibility(View.GONE);

        statusLabel = (TextView) rootView.findViewById(R.id.setup_status_label);
        statusLabel.setVisibility(View.GONE);

        continueButton = (Button) rootView.findViewById(R.id.continue_button);
        // The continue button starts disabled, grey and blank. Only the success branch of
        // parseResultData enables it, gives it the blue background and sets its text, so the user
        // cannot leave before migration succeeds.
        continueButton.setBackgroundResource(R.drawable.button_disabled_rounded);
        continueButton.setText("");
        continueButton.setEnabled(false);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The setup-done flag is written before the next activity starts. finish() then
                // removes this activity, so Back does not return to setup.
                ShareDataUtils.setSharedBooleanData(getContext(), "InsightSCSSP", "account_setup_done", true);

                Intent i;

                // isBackground true opens GpsOnlyActivity. Otherwise MainTabActivity opens.
                if(isBackground){
                    i = new Intent(getContext(), GpsOnlyActivity.class);
                }else{
                    //open next page
                    i = new Intent(getContext(), MainTabActivity.class);
                }

                getActivity().startActivity(i);
                getActivity().finish();

            }
        });

        redoButton = (Button) rootView.findViewById(R.id.reload_button);
        redoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Re-reads the stored language and restarts at the label fetch, so a retry after a
                // failed migration downloads the labels again before migrating.
                String currentLang = ShareDataUtils.getSharedStringData(getContext(), "InsightSCSSP", "language");
                getLabelList(currentLang);
            }
        });

        // initData must run before getLabelList. Migration is only triggered at the end of the
        // label chain, and it sends whatever loginInfo holds by then.
        initData();

        String currentLang = ShareDataUtils.getSharedStringData(getContext(), "InsightSCSSP", "language");
        getLabelList(currentLang);

        return rootView;
    }

    private void initData(){
        // The stored phone number is used as the user ID. If it was never stored, the ID is
        // whatever the preference helper returns for a missing key.
        String userID = ShareDataUtils.getSharedStringData(getContext(), "InsightSCSSP", "phoneNumber");
        loginInfo.setUserId(userID);
        loginInfo.setAppFrom("");
        loginInfo.setAppId(getContext().getPackageName());
        loginInfo.setAppVersion(SystemUtils.getVersion(getContext()));
        loginInfo.setDeviceName(android.os.Build.MODEL);
        loginInfo.setDeviceType("Android");
        // A network type of "0" only shows a toast. Network type, OS version, language and
        // identify key are then left unset, but onCreateView still starts the label request and
        // later the migration.
        if("0".equals(SystemUtils.getNetworkType(getContext()))){
            Toast.makeText(getActivity(), OPLanguageHandler.getInstance(getContext()).getStringValue("toast_no_network"), Toast.LENGTH_SHORT).show();
        }else{
            loginInfo.setNetworkType(SystemUtils.getNetworkType(getContext()));
            loginInfo.setVersion(Build.VERSION.RELEASE);

            String language = ShareDataUtils.getSharedStringData(getContext(), "InsightSCSSP", "language");
            loginInfo.setLanguage(language);

            // The identify key is read only with READ_PHONE_STATE granted. When the rationale
            // should be shown, only a toast appears and no request is made, so the key stays
            // unset.
            if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                System.out.println("IKT-access phone state: granted");
                loginInfo.setIdentifyKey(SystemUtils.getIdentify_key(getContext()));
            } else {
                System.out.println("IKT-access phone state: not granted");
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_PHONE_STATE)) {
                    System.out.println("IKT-access phone state: not granted rationale");
                    Toast.makeText(getActivity(), OPLanguageHandler.getInstance(getContext()).getStringValue("phone_state_needed_toast"), Toast.LENGTH_SHORT).show();
                } else {
                    System.out.println("IKT-access phone state: not granted, requesting");
                    // Uses the fragment's own requestPermissions so the result is delivered to
                    // this fragment's onRequestPermissionsResult with request code 2.
                    requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, MY_PERMISSIONS_REQUEST_PHONE_STATE);
                }
            }
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_PHONE_STATE:
                // An empty grantResults array, which Android delivers when the request is
                // interrupted, is treated the same as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    System.out.println("IKT-access phone state: granted by user");
                    loginInfo.setIdentifyKey(SystemUtils.getIdentify_key(getContext()));
                } else {
                    // permission denied: send a marker instead of the device identifier
                    System.out.println("IKT-access phone state: not granted by user");
                    Toast.makeText(getActivity(), OPLanguageHandler.getInstance(getContext()).getStringValue("phone_state_not_granted_toast"), Toast.LENGTH_LONG).show();

                    // On denial the identify key becomes the literal marker "NOT_GRANTED", so the
                    // migration request still carries a value.
                    loginInfo.setIdentifyKey("NOT_GRANTED");
                }
                // Returning here keeps a handled result from falling through to the superclass
                // call below.
                return;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Called from onPostExecute of both background label tasks, so it runs only after labels are
     * stored. Unlike the label requests, it shows a localized loading text and passes the activity
     * to MainTask.
     */
    private void migrateUserAccount(){
        failedLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        loadingLabel.setText(OPLanguageHandler.getInstance(getContext()).getStringValue("migration_loading_label"));
        progressLayout.setVisibility(View.VISIBLE);

        MainTask mainTask = new MainTask(getActivity());
        mainTask.setMainTaskListener(new MainTask.MainTaskListener() {
            @Override
            public void result(String result) {
                System.out.println("IKT-result-register: "+result);
                if(result != null){

                    // A "timeout" result gets the connection-problem text, and a null result gets
                    // the generic problem text. Both leave the redo button visible in
                    // failedLayout.
                    if(result.equals("timeout")){
                        continueButton.setEnabled(false);

                        progressBar.setVisibility(View.GONE);
                        loadingLabel.setVisibility(View.GONE);
                        progressLayout.setVisibility(View.GONE);

                        failedLabel.setText(OPLanguageHandler.getInstance(getContext()).getStringValue("dialog_connection_problem_message"));
                        failedLayout.setVisibility(View.VISIBLE);
                    }else{
                        parseResultData(result);
                    }

                }else{
                    continueButton.setEnabled(false);

                    progressBar.setVisibility(View.GONE);
                    loadingLabel.setVisibility(View.GONE);
                    progressLayout.setVisibility(View.GONE);

                    failedLabel.setText(OPLanguageHandler.getInstance(getContext()).getStringValue("sorry_problem_toast"));
                    failedLayout.setVisibility(View.VISIBLE);
                }

            }
        });
        // The first argument names the request for MainTask, and loginInfo carries all the device
        // and user details collected in initData.
        mainTask.execute("user_migrate",loginInfo);

    }

    private void parseResultData(String result){
        try {

            // A result that is not valid JSON throws here and lands in the catch block below,
            // which shows the retry panel instead of leaving the screen.
            JSONObject jsonObj = new JSONObject(result);

            String status = jsonObj.optString("status");

            // Status is compared as a string. optString gives "" when "status" is missing, so a
            // response without it takes the final else branch, the same as any unknown code.
            if("202".equals(status)){

                JSONObject pingObj = jsonObj.optJSONObject("ping");
                String distance = pingObj.optString("distance");
                // The ping settings are saved exactly as the server sent them, as strings. A
                // missing key inside "ping" is saved as the empty string by optString.
                ShareDataUtils.setSharedStringData(context, "InsightSCSSP", "distance", distance);
                String movingInterval = pingObj.optString("movingTimeInterval");
                ShareDataUtils.setSharedStringData(context, "InsightSCSSP", "movingTimeInterval", movingInterval);
                String stuckInterval = pingObj.optString("stuckTimeInterval");
                ShareDataUtils.setSharedStringData(context, "InsightSCSSP", "stuckTimeInterval", stuckInterval);

                JSONObject tokenObj = jsonObj.optJSONObject("token");
                String token = tokenObj.optString("accessToken");
                ShareDataUtils.setSharedStringData(context, "InsightSCSSP", "token", token);

                String refreshSeconds = jsonObj.optString("refreshSeconds");
                ShareDataUtils.setSharedStringData(context, "InsightSCSSP", "refreshSeconds", refreshSeconds);

                JSONObject userObj = jsonObj.optJSONObject("user");
                String userName = userObj.optString("userName");
                ShareDataUtils.setSharedStringData(context, "InsightSCSSP", "userName", userName);
                String role = userObj.optString("role");
                ShareDataUtils.setSharedStringData(context, "InsightSCSSP", "role", role);
                String emailAddress = userObj.optString("emailAddress");
                ShareDataUtils.setSharedStringData(context, "InsightSCSSP", "emailAddress", emailAddress);

                // The login flag is written as the string "false", not a boolean, on every
                // successful migration.
                ShareDataUtils.setSharedStringData(context, "InsightSCSSP", "isLogin", "false");



                // isDcUser is written only when the key is present, so a response without it
                // leaves any previously stored value untouched.
                if(userObj.has("isDcUser")){
                    boolean isDcUser = userObj.optBoolean("isDcUser",false);
                    ShareDataUtils.setSharedBooleanData(context, "InsightSCSSP", "isDcUser", isDcUser);
                }

                if(jsonObj.has("tagProfile")){
                    JSONArray tagProfileArr = jsonObj.optJSONArray("tagProfile");
                    String sensorTagProfile = "";
                    // Joins the array into a comma-separated string with no trailing comma. For
                    // example, ["a","b","c"] becomes "a,b,c", because a comma is added only when i
                    // is not the last index, and an empty array stores "". getString throws
                    // JSONException for a missing entry, which goes to the catch block.
                    for(int i = 0; i < tagProfileArr.length(); i++){
                        sensorTagProfile = sensorTagProfile + tagProfileArr.getString(i);
                        if(i != (tagProfileArr.length() - 1)){
                            sensorTagProfile = sensorTagProfile + ",";
                        }
                    }

                    ShareDataUtils.setSharedStringData(context, "InsightSCSSP", "sensortag_profile", sensorTagProfile);

                }

                // A missing "isBackground" defaults to false, which sends the user to
                // MainTabActivity.
                boolean isBackground = userObj.optBoolean("isBackground", false);

                this.isBackground = isBackground;

                progressBar.setVisibility(View.GONE);
                loadingLabel.setVisibility(View.GONE);
                progressLayout.setVisibility(View.GONE);

                // The success state reveals the congratulation and status labels and turns the
                // continue button into the only way forward.
                continueButton.setEnabled(true);
                continueButton.setBackgroundResource(com.adiacipta.whatsnew.R.drawable.button_blue_enabled_rounded);
                congratLabel.setText(OPLanguageHandler.getInstance(getContext()).getStringValue("congrat_label"));
                congratLabel.setVisibility(View.VISIBLE);
                statusLabel.setVisibility(View.VISIBLE);
                System.out.println("IKT-Success-label: "+OPLanguageHandler.getInstance(getContext()).getStringValue("dialog_connection_problem_message"));
                statusLabel.setText(OPLanguageHandler.getInstance(getContext()).getStringValue("migration_success_label"));
                continueButton.setText(OPLanguageHandler.getInstance(getContext()).getStringValue("done_button"));

            }else if("401".equals(status)){
                //error
                String message = jsonObj.optString("message");
                // optString gives "" when "message" is absent, so the toast may be empty. The user
                // is then sent back through the setup flow rather than shown the retry panel.
                Toast.makeText(context,message, Toast.LENGTH_SHORT).show();

                continueButton.setEnabled(false);

                progressBar.setVisibility(View.GONE);
                loadingLabel.setVisibility(View.GONE);
                progressLayout.setVisibility(View.GONE);

                goToSetupProcess();
            }else if("403".equals(status)){
                //error
                Toast.makeText(context, OPLanguageHandler.getInstance(context).getStringValue("toast_cell_phone_incorrect"), Toast.LENGTH_SHORT).show();

                continueButton.setEnabled(false);

                progressBar.setVisibility(View.GONE);
                loadingLabel.setVisibility(View.GONE);
                progressLayout.setVisibility(View.GONE);

                goToSetupProcess();
            }else{
                //error
                String message = jsonObj.optString("message");
                Toast.makeText(context,message, Toast.LENGTH_SHORT).show();

                continueButton.setEnabled(false);

                progressBar.setVisibility(View.GONE);
                loadingLabel.setVisibility(View.GONE);
                progressLayout.setVisibility(View.GONE);

                goToSetupProcess();
            }

        } catch (JSONException e) {

            continueButton.setEnabled(false);

            progressBar.setVisibility(View.GONE);
            loadingLabel.setVisibility(View.GONE);
            progressLayout.setVisibility(View.GONE);

            failedLabel.setText(OPLanguageHandler.getInstance(getContext()).getStringValue("sorry_problem_toast"));
            failedLayout.setVisibility(View.VISIBLE);

            e.printStackTrace();

        }

    }

    /**
     * Adds OPLanguageFragment on top of this one rather than replacing it. Because the transaction
     * is on the back stack, pressing Back removes the language fragment and shows this fragment
     * again.
     */
    private void goToSetupProcess(){
        OPLanguageFragment langFragment = new OPLanguageFragment();
        Bundle args = new Bundle();
        // The language fragment receives an empty arguments bundle.
        langFragment.setArguments(args);

        // The string "Account Setup" is used both as the fragment tag and as the back-stack entry
        // name.
        getActivity().getSupportFragmentManager().beginTransaction()
                .add(R.id.setup_fragment, langFragment, "Account Setup")
                .addToBackStack("Account Setup")
                .commit();

    }

    /**
     * Sends lang and the stored language, app version and package name as a "language_update"
     * request. A null or "timeout" result both show the connection-problem text.
     */
    private void requestLanguageUpdate(String lang){
        failedLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        loadingLabel.setText("");
        progressLayout.setVisibility(View.VISIBLE);

        MainTask mainTask = new MainTask(getContext());
        mainTask.setMainTaskListener(new MainTask.MainTaskListener() {
            @Override
            public void result(String result) {
                System.out.println("result===="+result);
                if(result != null){
                    if(result.equals("timeout")){
                        continueButton.setEnabled(false);

                        progressBar.setVisibility(View.GONE);
                        loadingLabel.setVisibility(View.GONE);
                        progressLayout.setVisibility(View.GONE);

                        failedLabel.setText(OPLanguageHandler.getInstance(getContext()).getStringValue("dialog_connection_problem_message"));
                        failedLayout.setVisibility(View.VISIBLE);
                    }else{
                        parseLanguageDataResult(result);
                    }
                }else{
                    continueButton.setEnabled(false);

                    progressBar.setVisibility(View.GONE);
                    loadingLabel.setVisibility(View.GONE);
                    progressLayout.setVisibility(View.GONE);

                    failedLabel.setText(OPLanguageHandler.getInstance(getContext()).getStringValue("dialog_connection_problem_message"));
                    failedLayout.setVisibility(View.VISIBLE);
                }

            }
        });
        // The second and third arguments can differ: the first is the caller's lang, and the
        // second is always the stored "language" preference.
        mainTask.execute("language_update",lang,ShareDataUtils.getSharedStringData(getContext(), "InsightSCSSP", "language"),SystemUtils.getVersion(getContext()), getContext().getPackageName());

    }

    private void parseLanguageDataResult(String result){
        try {

            JSONObject jsonObj = new JSONObject(result);

            // Only status "200" starts the background update. Any other status, or malformed JSON,
            // shows a fixed English failure text rather than a handler lookup.
            if(jsonObj.optString("status").equals("200")){
                (new UpdateLanguageBackground(jsonObj)).execute();

            }else{
                continueButton.setEnabled(false);

                progressBar.setVisibility(View.GONE);
                loadingLabel.setVisibility(View.GONE);
                progressLayout.setVisibility(View.GONE);

                failedLabel.setText("Failed to fetch language data");
                failedLayout.setVisibility(View.VISIBLE);
            }

        } catch (JSONException e) {

            continueButton.setEnabled(false);

            progressBar.setVisibility(View.GONE);
            loadingLabel.setVisibility(View.GONE);
            progressLayout.setVisibility(View.GONE);

            failedLabel.setText("Failed to fetch language data");
            failedLayout.setVisibility(View.VISIBLE);

            e.printStackTrace();

        }

    }

    /**
     * Shows the progress panel with an empty loading text and requests the label list for langKey.
     * The result goes to parseLabelResult, whose background task then starts the migration.
     */
    private void getLabelList(String langKey){
        failedLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        loadingLabel.setText("");
        progressLayout.setVisibility(View.VISIBLE);

        MainTask mainTask = new MainTask(getContext());
        mainTask.setMainTaskListener(new MainTask.MainTaskListener() {
            @Override
            public void result(String result) {
                System.out.println("result===="+result);
                if(result != null){
                    if(result.equals("timeout")){
                        continueButton.setEnabled(false);

                        progressBar.setVisibility(View.GONE);
                        loadingLabel.setVisibility(View.GONE);
                        progressLayout.setVisibility(View.GONE);

                        failedLabel.setText(OPLanguageHandler.getInstance(getContext()).getStringValue("dialog_connection_problem_message"));
                        failedLayout.setVisibility(View.VISIBLE);
                    }else{
                        // langKey is passed on so the labels are stored under the language that
                        // was requested, even if the preference changes in the meantime.
                        parseLabelResult(result, langKey);
                    }
                }else{
                    continueButton.setEnabled(false);

                    progressBar.setVisibility(View.GONE);
                    loadingLabel.setVisibility(View.GONE);
                    progressLayout.setVisibility(View.GONE);

                    failedLabel.setText(OPLanguageHandler.getInstance(getContext()).getStringValue("dialog_connection_problem_message"));
                    failedLayout.setVisibility(View.VISIBLE);
                }

            }
        });

        // The version argument is the same fixed literal used as the default language version in
        // onCreateView, not the value held in currentAppLangVersion.
        mainTask.execute("req_label_list","569", langKey,SystemUtils.getVersion(getContext()), getContext().getPackageName());
    }

    private void parseLabelResult(String result, String langKey){
        try {

            JSONObject jsonObj = new JSONObject(result);

            if(jsonObj.optString("status").equals("200")){
                // The new language version is saved before the labels are written on the
                // background thread.
                String langVer = jsonObj.optString("langVer");
                ShareDataUtils.setSharedStringData(getContext(), "InsightSCSSP", "current_lang_version", langVer);

                // optJSONArray returns null when "labels" is missing or not an array, and that
                // value is passed to the task unchanged.
                JSONArray labels = jsonObj.optJSONArray("labels");

                (new UpdateLanguageLabelBackground(labels, langKey)).execute();

            }else{
                continueButton.setEnabled(false);

                progressBar.setVisibility(View.GONE);
                loadingLabel.setVisibility(View.GONE);
                progressLayout.setVisibility(View.GONE);

                failedLabel.setText("Failed to fetch language data");
                failedLayout.setVisibility(View.VISIBLE);
            }

        } catch (JSONException e) {

            continueButton.setEnabled(false);

            progressBar.setVisibility(View.GONE);
            loadingLabel.setVisibility(View.GONE);
            progressLayout.setVisibility(View.GONE);

            failedLabel.setText("Failed to fetch language data");
            failedLayout.setVisibility(View.VISIBLE);

            e.printStackTrace();

        }

    }

    /**
     * Writes the optional "updateLanguage" object to the database off the main thread, then back
     * on the main thread relabels the screen and starts the migration.
     */
    private class UpdateLanguageBackground extends AsyncTask<Object, Integer, String>{

        private JSONObject jsonObject;

        public UpdateLanguageBackground(JSONObject jsonObj){
            this.jsonObject = jsonObj;
        }

        protected String doInBackground(Object ...params) {
            // Without an "updateLanguage" key nothing is written, but onPostExecute still resets
            // the handler and starts the migration.
            if(jsonObject.has("updateLanguage")){
                JSONObject jsonObj = jsonObject.optJSONObject("updateLanguage");
                OPDatabaseHandler.getInstance(getContext()).updateLanguage(jsonObj, getContext());
            }

            return null;
        }

        protected void onPreExecute() {
        }

        protected void onPostExecute(String result){

            // onPostExecute runs only after doInBackground has returned, so the handler reset and
            // the string lookups that follow happen after the database write.
            OPLanguageHandler.getInstance(getContext()).resetHandler();

            welcomeLabel.setText(OPLanguageHandler.getInstance(getContext()).getStringValue("welcome_to_op_label"));
            stepLabel.setText(OPLanguageHandler.getInstance(getContext()).getStringValue("migrating_account_label"));
            redoButton.setText(OPLanguageHandler.getInstance(getContext()).getStringValue("redo_button"));

            migrateUserAccount();

        }
    }

    /**
     * Stores a downloaded label array under a language code off the main thread, then relabels the
     * welcome, step and redo views and starts the migration. It is the step that links the label
     * fetch to the account migration.
     */
    private class UpdateLanguageLabelBackground extends AsyncTask<Object, Integer, String>{

        private JSONArray languages;
        private String langCode;

        public UpdateLanguageLabelBackground(JSONArray labels, String langKey){
            this.languages = labels;
            this.langCode = langKey;
        }

        protected String doInBackground(Object ...params) {
            // The database write runs on the AsyncTask worker thread, keeping the main thread free
            // while the labels are stored.
            OPDatabaseHandler.getInstance(getContext()).storeLabels(getContext(), this.langCode, this.languages);

            return null;
        }

        protected void onPreExecute() {
        }

        protected void onPostExecute(String result){

            // The handler is reset before the three labels are read, so their text is fetched
            // after storeLabels has finished.
            OPLanguageHandler.getInstance(getContext()).resetHandler();

            welcomeLabel.setText(OPLanguageHandler.getInstance(getContext()).getStringValue("welcome_to_op_label"));
            stepLabel.setText(OPLanguageHandler.getInstance(getContext()).getStringValue("migrating_account_label"));
            redoButton.setText(OPLanguageHandler.getInstance(getContext()).getStringValue("redo_button"));

            // In the flow started by onCreateView and the redo button, this call is where the
            // account migration begins.
            migrateUserAccount();

        }
    }

}
