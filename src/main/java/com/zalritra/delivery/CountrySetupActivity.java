/*
 * Lets the user pick a country, then downloads the language codes and the label set for that
 * country's default language before moving on to the login screen. Startup hides the list and
 * progress views and calls getCountries, which fills countryListItems from a network response and
 * binds it to a CountryListAdapter. Tapping a row stores the country and, unless the "fromLogin"
 * extra is "Y" (then the screen just closes), runs the chain getLanguageList, getLabelList,
 * parseLabelResult and UpdateLanguageBackground, which stores the labels off the main thread and
 * opens LoginActivity. The retry button, the adapter and the click handler all share
 * countryListItems, and whether it is empty decides which stage a retry restarts.
 */
package com.zalritra.delivery;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalritra.bean.OPSettingInfo;
import com.zalritra.httprequest.MainTask;
import com.zalritra.httprequest.OPMainNetworkHandler;
import com.zalritra.lang.OPLanguageHandler;
import com.zalritra.tools.OPDatabaseHandler;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Select country from the list
 */

public class CountrySetupActivity extends AppCompatActivity {
    /**
     * Filled once from the country response and shared by reference with the adapter, so selection
     * changes made here show up after notifyDataSetChanged; it stays empty until a country
     * response parses, which is how the retry button knows the country stage has not yet
     * succeeded.
     */
    private List<CountryItem> countryListItems = new ArrayList<>();
    private ListView countryListView;
    private TextView welcomeLabel, selectionLabel, loadingLabel;
    private CountryListAdapter adapter;
    private ProgressBar progressBar;
    /**
     * retryLayout is shown after failures, and progressLayout wraps the loading indicator and
     * label that each stage shows while it waits.
     */
    private RelativeLayout retryLayout, progressLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_country_setup_hero);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("Select Country");

        // On Lollipop and later the content is laid out behind the status bar, which
        // changeStatusBarColor then makes transparent; older versions hide the status bar with the
        // fullscreen flag instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }else{
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        changeStatusBarColor();

        ImageView headerBg =  (ImageView) findViewById(R.id.bg_header);

        Picasso.with(this.getApplicationContext())
                .load(R.drawable.ic_insight_logo_reverse)
                .fit()
                .centerCrop()
                .into(headerBg);

        welcomeLabel = (TextView) findViewById(R.id.welcome_label);
        // A "fromLogin" value of "Y" marks a visit from the login screen to change country, so the
        // first-run welcome text is hidden.
        if(getIntent().hasExtra("fromLogin")){
            if(getIntent().getStringExtra("fromLogin").equals("Y")){
                welcomeLabel.setVisibility(View.GONE);
            }
        }
        selectionLabel = (TextView) findViewById(R.id.select_lang_label);
        // The list, progress and retry views all start hidden and are shown by whichever stage
        // runs next.
        selectionLabel.setVisibility(View.GONE);
        countryListView = (ListView) findViewById(R.id.country_list_view);
        countryListView.setVisibility(View.GONE);
        progressBar = (ProgressBar) findViewById(R.id.lang_progress_bar);
        progressBar.setVisibility(View.GONE);
        loadingLabel = (TextView) findViewById(R.id.loading_label);
        loadingLabel.setVisibility(View.GONE);
        progressLayout = (RelativeLayout) findViewById(R.id.progress_layout);
        progressLayout.setVisibility(View.GONE);
        retryLayout = (RelativeLayout) findViewById(R.id.retry_layout);
        Button retryButton = (Button) findViewById(R.id.retry_button);
        retryLayout.setVisibility(View.GONE);
        // If no countries have loaded, the country request is repeated; otherwise the country
        // stage already succeeded, so the failure was in the language or label stage and
        // getLanguageList is run again, which hides the retry layout itself.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (countryListItems.isEmpty()) {
                    retryLayout.setVisibility(View.GONE);
                    getCountries();
                } else {
                    getLanguageList();
                }
            }
        });

        // Starts the country request; the list stays hidden until the response is parsed.
        getCountries();

        countryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                System.out.println(countryListItems.get(i));
                // Stores the tapped country by name, which getDefaultLanguageCode later reads to
                // choose the label language.
                OPSettingInfo.setCountry(getApplicationContext(), countryListItems.get(i).getCountry());
                // Clears every row before marking the tapped one, so at most one check box is
                // shown.
                for(int j = 0; j < countryListItems.size(); j++){
                    countryListItems.get(j).setSelected(false);
                }

                countryListItems.get(i).setSelected(true);

                adapter.notifyDataSetChanged();

                // Records that a country has been chosen, separately from the country value
                // itself.
                OPSettingInfo.setCountryStored(getApplicationContext(), true);

                // Check Intent for Extra called 'fromLogin'
                if (getIntent().hasExtra("fromLogin")){
                    // From the login screen only the country is changed and the screen closes; on
                    // first run the tap moves on to downloading languages and labels.
                    if(getIntent().getStringExtra("fromLogin").equals("Y")){
                        finish();
                        overridePendingTransition(R.anim.normal, R.anim.topin);
                    }else{
                        getLanguageList();
                    }
                }else{
                    getLanguageList();
                }
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Records this screen under the name "Country Setup" and the class name each time it comes
        // to the foreground.
        Utils.recordScreenViewForFirebaseAnalytics(this, "Country Setup",
                getClass().getSimpleName());
    }

    /**
     * Maps the stored country to a language code, for example "Hong Kong" gives "zh-Hant" and any
     * country not listed gives "en"; a stored country is required, because switching on a null
     * String throws NullPointerException.
     */
    @NonNull
    private String getDefaultLanguageCode() {
        String countryCode;
        switch (OPSettingInfo.getCountry(getApplicationContext())) {
            case "China":
                countryCode = "zh";
                break;
            case "Hong Kong":
                countryCode = "zh-Hant";
                break;
            case "Indonesia":
                countryCode = "id";
                break;
            default:
                countryCode = "en";
        }
        return countryCode;
    }

    /**
     * From the login screen, back closes this screen with the same exit animation as a row tap;
     * otherwise the default back handling applies.
     */
    @Override
    public void onBackPressed() {
        // Check Intent for Extra called 'fromLogin'
        if (getIntent().hasExtra("fromLogin")){
            if(getIntent().getStringExtra("fromLogin").equals("Y")){
                finish();
                overridePendingTransition(R.anim.normal, R.anim.topin);
            }else{
                super.onBackPressed();
            }
        }else{
            super.onBackPressed();
        }


    }

    /**
     * One row of the list: the country name and whether it is the chosen one.
     */
    class CountryItem{
        private boolean isSelected;
        private String country;

        public boolean isSelected() {
            return isSelected;
        }

        public void setSelected(boolean selected) {
            isSelected = selected;
        }

        public String getCountry() {
            return country;
        }

        public void setCountry(String country) {
            this.country = country;
        }

    }


    /**
     * Caches a row's views in the row's tag so recycled rows skip the findViewById lookups.
     */
    static class CountryViewHolder{
        TextView countryLabel;
        CheckBox countryCheckBox;
    }

    /**
     * On Lollipop and later the status bar is made transparent; the system-bar flag has to be set
     * or setStatusBarColor has no effect.
     */
    private void changeStatusBarColor() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        }
    }

    /**
     * Builds the same rows as the country response handler, but from the country list supplied by
     * Utils rather than from the network.
     */
    private void setupCountryList() {
        progressBar.setVisibility(View.VISIBLE);
        loadingLabel.setVisibility(View.VISIBLE);
        progressLayout.setVisibility(View.VISIBLE);

        List<String> countryList = Utils.getCountryList(getApplicationContext());
        String country = OPSettingInfo.getCountry(getApplicationContext());

        for (int i = 0; i < countryList.size(); i++) {
            CountryItem item = new CountryItem();
            item.setCountry(countryList.get(i));
            // A row is pre-checked only when the stored country is non-null, non-empty and equal
            // to the row name, so with "Indonesia" stored only the "Indonesia" row is checked.
            if(country != null){
                if(!country.equals("")){
                    if(countryList.get(i).equals(country)){
                        item.setSelected(true);
                    }
                }
            }

            countryListItems.add(item);
        }

        adapter = new CountryListAdapter(countryListItems);
        countryListView.setAdapter(adapter);
        countryListView.setVisibility(View.VISIBLE);

        if (getIntent().hasExtra("fromLogin")){
            if(getIntent().getStringExtra("fromLogin").equals("Y")){
                welcomeLabel.setVisibility(View.INVISIBLE);
            }else{
                welcomeLabel.setVisibility(View.VISIBLE);
            }
        }else{
            welcomeLabel.setVisibility(View.VISIBLE);
        }

        progressBar.setVisibility(View.GONE);
        loadingLabel.setVisibility(View.GONE);
        progressLayout.setVisibility(View.GONE);

        // Lets the list take part in nested scrolling with an enclosing scrolling parent.
        ViewCompat.setNestedScrollingEnabled(countryListView, true);
    }

    /**
     * Shows the loading views, then asks OPMainNetworkHandler for the countries; exactly one
     * listener callback decides whether the list or the retry layout appears.
     */
    private void getCountries() {
        loadingLabel.setText("Loading countries...");
        progressBar.setVisibility(View.VISIBLE);
        loadingLabel.setVisibility(View.VISIBLE);
        progressLayout.setVisibility(View.VISIBLE);

        OPMainNetworkHandler handler = new OPMainNetworkHandler(this);
        handler.setMainNetworkHandlerListener(new OPMainNetworkHandler.OPMainNetworkHandlerListener() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject object = new JSONObject(response);
                    // A missing "countries" key throws JSONException and lands in the catch, which
                    // offers a retry.
                    JSONArray jsonArray = object.getJSONArray("countries");

                    // An empty array adds no rows and leaves the list hidden, though the loading
                    // views below are still hidden.
                    if (jsonArray.length() > 0) {
                        List<String> countryList = new ArrayList<String>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject tmpObj = jsonArray.getJSONObject(i);
                            // Names are collected in a temporary list first, so an entry without
                            // "name" throws before countryListItems changes, leaving it empty for
                            // a retry.
                            String countryName = tmpObj.getString("name");
                            countryList.add(countryName);
                        }

                        String country = OPSettingInfo.getCountry(getApplicationContext());

                        for (int i = 0; i < countryList.size(); i++) {
                            CountryItem item = new CountryItem();
                            item.setCountry(countryList.get(i));
                            if(country != null){
                                if(!country.equals("")){
                                    if(countryList.get(i).equals(country)){
                                        item.setSelected(true);
                                    }
                                }
                            }

                            // Rows are appended; the retry button calls getCountries only while
                            // the list is empty, so a retry does not duplicate rows.
                            countryListItems.add(item);
                        }

                        // The adapter holds this same list rather than a copy of its own.
                        adapter = new CountryListAdapter(countryListItems);
                        countryListView.setAdapter(adapter);
                        countryListView.setVisibility(View.VISIBLE);

                        if (getIntent().hasExtra("fromLogin")){
                            if(getIntent().getStringExtra("fromLogin").equals("Y")){
                                welcomeLabel.setVisibility(View.INVISIBLE);
                            }else{
                                welcomeLabel.setVisibility(View.VISIBLE);
                            }
                        }else{
                            welcomeLabel.setVisibility(View.VISIBLE);
                        }

                    }

                    // Hide progressbar
                    progressBar.setVisibility(View.GONE);
                    loadingLabel.setVisibility(View.GONE);
                    progressLayout.setVisibility(View.GONE);

                    ViewCompat.setNestedScrollingEnabled(countryListView, true);
                } catch (JSONException e) {
                    // Hide progressbar
                    progressLayout.setVisibility(View.GONE);
                    retryLayout.setVisibility(View.VISIBLE);
                    Toast.makeText(CountrySetupActivity.this, "Failed to load countries", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onResponseWithErrorCode(String errorCode) {
                // Hide progressbar
                progressLayout.setVisibility(View.GONE);
                retryLayout.setVisibility(View.VISIBLE);
                // The server's error code is appended to the message shown to the user.
                Toast.makeText(CountrySetupActivity.this, "Failed to load countries: " + errorCode, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(String message) {
                progressLayout.setVisibility(View.GONE);
                retryLayout.setVisibility(View.VISIBLE);
                Toast.makeText(CountrySetupActivity.this, "Failed to load countries", Toast.LENGTH_SHORT).show();
            }
        });
        handler.getCountries();
    }

    /**
     * Binds the shared CountryItem list to rows; getItemId returns 0 for every row, so item ids
     * carry no meaning.
     */
    private class CountryListAdapter extends BaseAdapter {

        private List<CountryItem> countryList;
        /**
         * Counts rows that have played the entry animation; once it reaches the list size no row
         * animates again, so with five countries only the first five getView calls animate, even
         * after notifyDataSetChanged.
         */
        private int count = 0;

        public CountryListAdapter(List<CountryItem> countryList) {
            this.countryList = countryList;
        }

        @Override
        public int getCount() {
            return countryList.size();
        }

        @Override
        public Object getItem(int i) {
            return countryList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup parent) {
            CountryViewHolder viewHolder;
            View v = convertView;
            if (v == null) {
                viewHolder = new CountryViewHolder();
                LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
                v = inflater.inflate(R.layout.language_list_item_new, null);

                viewHolder.countryLabel = (TextView) v.findViewById(R.id.lang_name_label);
                viewHolder.countryCheckBox = (CheckBox) v.findViewById(R.id.lang_check_box);

                v.setTag(viewHolder);
            } else {
                viewHolder = (CountryViewHolder) convertView.getTag();
            }

            viewHolder.countryLabel.setText(countryList.get(i).getCountry());

            // Both branches set the check box visibility because rows are recycled; a row last
            // bound to the selected country would otherwise keep its visible box.
            if(countryList.get(i).isSelected()){
                viewHolder.countryCheckBox.setVisibility(View.VISIBLE);
                viewHolder.countryCheckBox.setChecked(true);
            }else{
                viewHolder.countryCheckBox.setVisibility(View.GONE);
            }

            if (count < countryList.size()) {
                // Set animation for list view
                v.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.hyperspace_jump));
                count++;
            }

            return v;
        }
    }

    /**
     * Shows the loading views and runs MainTask with "get_lang_list". The result is either null,
     * the string "timeout", or JSON with a status; only status 200 moves on to labels, and every
     * other case shows the retry layout and hides the country list.
     */
    private void getLanguageList() {
        loadingLabel.setText("Loading languages...");
        retryLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        loadingLabel.setVisibility(View.VISIBLE);
        progressLayout.setVisibility(View.VISIBLE);
        MainTask task = new MainTask(CountrySetupActivity.this);
        task.setMainTaskListener(new MainTask.MainTaskListener() {
            @Override
            public void result(String result) {
                System.out.println("IKT-result-language-list:" + result);
                if (result != null) {

                    if (result.equals("timeout")) {
                        Toast.makeText(getApplicationContext(), "Connection issue, cannot load language list", Toast.LENGTH_SHORT).show();

                        retryLayout.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                        loadingLabel.setVisibility(View.GONE);
                        progressLayout.setVisibility(View.GONE);
                        countryListView.setVisibility(View.GONE);
                    } else {
                        try {
                            JSONObject object = new JSONObject(result);
                            // optInt returns 0 when "status" is absent, so a response without a
                            // status is treated as a failure.
                            if (object.optInt("status") == 200) {
                                JSONArray languageArray = object.getJSONArray("languages");
                                welcomeLabel.setVisibility(View.VISIBLE);
                                retryLayout.setVisibility(View.GONE);

                                // Store code of all available languages
                                OPDatabaseHandler.getInstance(getApplicationContext()).storeLangCode(languageArray);

                                // Proceed to load label list
                                getLabelList(getDefaultLanguageCode());

                            } else {
                                Toast.makeText(getApplicationContext(), "Connection issue, cannot load language list", Toast.LENGTH_SHORT).show();

                                retryLayout.setVisibility(View.VISIBLE);
                                progressBar.setVisibility(View.GONE);
                                loadingLabel.setVisibility(View.GONE);
                                progressLayout.setVisibility(View.GONE);
                                countryListView.setVisibility(View.GONE);
                            }
                        } catch (JSONException e) {
                            progressBar.setVisibility(View.GONE);
                            loadingLabel.setVisibility(View.GONE);
                            progressLayout.setVisibility(View.GONE);
                            retryLayout.setVisibility(View.VISIBLE);
                            countryListView.setVisibility(View.GONE);
                            e.printStackTrace();
                        }
                    }
                } else {
                    progressBar.setVisibility(View.GONE);
                    loadingLabel.setVisibility(View.GONE);
                    progressLayout.setVisibility(View.GONE);
                    retryLayout.setVisibility(View.VISIBLE);
                    countryListView.setVisibility(View.GONE);
                    Toast.makeText(CountrySetupActivity.this, "Connection issue, cannot load language list", Toast.LENGTH_SHORT).show();

                }
            }
        });
        task.execute("get_lang_list");
    }

    /**
     * Requests the label set for langCode through MainTask, passing the app's version and package
     * name along with the fixed request values.
     */
    private void getLabelList(String langCode) {
        loadingLabel.setText("Fetching labels...");
        loadingLabel.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        progressLayout.setVisibility(View.VISIBLE);


        MainTask task = new MainTask(CountrySetupActivity.this);
        task.setMainTaskListener(new MainTask.MainTaskListener() {
            @Override
            public void result(String result) {
                System.out.println("IKT-get-label-list-result: "+result);
                if (result != null) {
                    // Unlike a rejected or malformed label response, a timeout here shows no retry
                    // button, leaving only the country list to start again.
                    if (result.equals("timeout")) {
                        Toast.makeText(CountrySetupActivity.this, "Connection issue, cannot load language list", Toast.LENGTH_SHORT).show();

                        progressBar.setVisibility(View.GONE);
                        loadingLabel.setVisibility(View.GONE);
                        progressLayout.setVisibility(View.GONE);
                    } else {
                        parseLabelResult(result, langCode);
                    }
                }else{
                    // A null result, like a timeout, only hides the loading views and shows a
                    // message, without offering a retry.
                    progressBar.setVisibility(View.GONE);
                    loadingLabel.setVisibility(View.GONE);
                    progressLayout.setVisibility(View.GONE);
                    Toast.makeText(CountrySetupActivity.this, "Connection issue, cannot load language list", Toast.LENGTH_SHORT).show();
                }
            }
        });
        task.execute("req_label_list", "569", langCode, SystemUtils.getVersion(getApplicationContext()), getApplicationContext().getPackageName());
    }

    /**
     * Checks the label response's status as a string, so a missing status gives "" and counts as a
     * failure. On success the language version is saved first, then the labels are stored on a
     * background task.
     */
    private void parseLabelResult(String result, String langCode) {
        try{
            JSONObject object = new JSONObject(result);
            if (object.optString("status").equals("200")) {

                // Get the language version
                String langVersionStr = object.optString("langVer");

                // Set current language version
                OPSettingInfo.setCurrentLangVersion(getApplicationContext(), langVersionStr);

                // Storing the labels is moved off the main thread, and the screen changes only
                // when that task finishes.
                new UpdateLanguageBackground(object.optJSONArray("labels"), langCode).execute();

            }else{
                // The retry layout shown here leads back to getLanguageList, since the country
                // list is already filled.
                Toast.makeText(getApplicationContext(), "Failed to fetch language data", Toast.LENGTH_SHORT).show();
                progressBar.setVisibility(View.GONE);
                loadingLabel.setVisibility(View.GONE);
                progressLayout.setVisibility(View.GONE);
                retryLayout.setVisibility(View.VISIBLE);
                countryListView.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            Toast.makeText(getApplicationContext(), "Failed to fetch language data", Toast.LENGTH_SHORT).show();
            progressBar.setVisibility(View.GONE);
            loadingLabel.setVisibility(View.GONE);
            progressLayout.setVisibility(View.GONE);
            retryLayout.setVisibility(View.VISIBLE);
            countryListView.setVisibility(View.GONE);
            e.printStackTrace();
        }
    }



    /**
     * Runs in three steps: onPreExecute shows "Storing labels..." on the UI thread, doInBackground
     * writes the labels to the database on a worker thread, and onPostExecute, back on the UI
     * thread, records the language and opens LoginActivity.
     */
    private class UpdateLanguageBackground extends AsyncTask<Object, Integer, String> {
        private JSONArray languages;
        private String langCode;

        UpdateLanguageBackground(JSONArray languages, String langCode) {
            this.languages = languages;
            this.langCode = langCode;
        }

        @Override
        protected void onPreExecute() {
            loadingLabel.setText("Storing labels...");
            loadingLabel.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            progressLayout.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Object... objects) {
            // Runs on the worker thread, so this call must not touch views; the result is always
            // null and is not used.
            OPDatabaseHandler.getInstance(getApplicationContext()).storeLabels(CountrySetupActivity.this, langCode, languages);
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            loadingLabel.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            progressLayout.setVisibility(View.GONE);

            // The language and its stored flag are set only after storeLabels has returned, so
            // they are recorded once the labels have been written.
            OPSettingInfo.setLanguage(getApplicationContext(), langCode);
            OPSettingInfo.setLanguageStored(getApplicationContext(), true);
            // Resets the language handler singleton after the new language is recorded.
            OPLanguageHandler.getInstance(getApplicationContext()).resetHandler();

            Intent intent = new Intent(CountrySetupActivity.this, LoginActivity.class);
            startActivity(intent);
            // Closes this screen so that pressing back on the login screen does not return to
            // country selection.
            finish();
            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        }
    }
}
