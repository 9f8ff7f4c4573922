/*
 * Shows one list of choices, picked by the string extra "extra_option_dialog", and hands the
 * tapped choice back to the caller. setupOptionListView fills the list in one of four ways:
 * languages from the local database, countries fetched over the network by getCountries, a fixed
 * list of late-delivery reasons, or three SKU filter entries. A tapped row puts the same option
 * type plus a value under "opt_intent_result" into a result Intent, sets RESULT_OK and finishes.
 * OptionAdapter draws OptionModel rows and shows a check icon on the preselected entry.
 */
package com.zalritra.delivery;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalritra.bean.OPSettingInfo;
import com.zalritra.httprequest.Constant;
import com.zalritra.httprequest.OPMainNetworkHandler;
import com.zalritra.lang.OPLanguageHandler;
import com.zalritra.tools.OPDatabaseHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OPOptionDialogActivity extends Activity implements View.OnClickListener{

    /**
     * Read once in onCreate and echoed back in every result, so the caller can tell which picker
     * answered. It must not be null, because switching on a null String in setupOptionListView
     * throws NullPointerException.
     */
    private String optionType;
    private TextView optionTitle;
    private ClearEditText searchField;
    /**
     * Visible only while the country request in getCountries is running; every callback path there
     * hides it again.
     */
    private RelativeLayout progressLayout;
    private TextView loadingLabel;
    private ProgressBar progressBar;
    private ListView optionListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, which is why it is the first call after super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_option_dialog);
        MainApplication.getInstance().addActivity(this);

        // Applied only to the title; the list rows keep their layout's own font.
        Typeface iktTypeface = Typeface.createFromAsset(getAssets(), "HurmeGeometricSans-Bold.ttf");

        // The other views are looked up first so that setupOptionListView can write the title and
        // the adapter into them.
        optionType = getIntent().getStringExtra("extra_option_dialog");

        optionTitle = (TextView) findViewById(R.id.option_title);
        optionTitle.setTypeface(iktTypeface);

        searchField = (ClearEditText) findViewById(R.id.search_field);
        searchField.setVisibility(View.GONE);

        progressLayout = (RelativeLayout) findViewById(R.id.progressLayout);
        loadingLabel = (TextView) findViewById(R.id.loadingLabel);
        progressBar = (ProgressBar) findViewById(R.id.progressbar);
        progressLayout.setVisibility(View.GONE);

        optionListView = (ListView) findViewById(R.id.option_list_view);

        // Runs after all findViewById calls, because each branch writes to optionTitle and
        // optionListView.
        setupOptionListView();

        // setStatusBarColor exists only from API 21, so the guard keeps older devices from calling
        // a missing method.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(getApplicationContext(), R.color.transparent_80));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Utils.recordScreenViewForFirebaseAnalytics(this, "Option Dialog", this.getClass().getSimpleName());
    }

    /**
     * Sets the title and list for the current optionType. An unknown type matches no case, which
     * leaves the title unset and the list empty.
     */
    private void setupOptionListView() {
        switch (optionType) {
            case "option_select_lang":
                optionTitle.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("select_lang_label"));
                // langCode and langText are filled in map iteration order, in step with
                // langOptionList. One row position therefore indexes all three lists.
                final List<String> langCode = new ArrayList<>();
                final List<String> langText = new ArrayList<>();
                List<OptionModel> langOptionList = new ArrayList<>();
                Map<String, String> langCodes = OPDatabaseHandler.getInstance(getApplicationContext()).getLangCodes();
                for(Map.Entry entry: langCodes.entrySet()){
                    String key = (String) entry.getKey();
                    langCode.add(key);
                    String title = (String) entry.getValue();
                    langText.add(title);
                    OptionModel model = new OptionModel();
                    model.setTitle(title);
                    // Re-read for each entry. It marks the entry whose key equals the stored
                    // language; if nothing is stored, no row is checked.
                    String lang = OPSettingInfo.getLanguage(this);
                    model.setSelected(lang != null && lang.equals(key));
                    langOptionList.add(model);
                }

                OptionAdapter langAdapter = new OptionAdapter(langOptionList);
                optionListView.setAdapter(langAdapter);
                optionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Intent intent = new Intent();
                        intent.putExtra("extra_option_dialog", optionType);
                        // Result is "code|text". For example, if the first map entry is ("en",
                        // "English"), tapping row 0 returns "en|English". A caller splitting on
                        // "|" depends on neither part containing that character.
                        intent.putExtra("opt_intent_result", langCode.get(position) + "|" + langText.get(position));
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                        // Called right after finish so that these animations replace the default
                        // exit transition.
                        overridePendingTransition(R.anim.normal, R.anim.topin);
                    }
                });
                break;
            case "option_select_country":
                optionTitle.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("select_country_label"));
                // The title appears at once, but the list stays empty until the network callback
                // fills it.
                getCountries();
                break;
            case "option_select_late_reason":
                optionTitle.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("reason_for_late"));
                // Seven translated reasons in a fixed order, with the "other" entry last. The
                // result is the translated title itself, not a key, so the caller receives text in
                // the current language.
                List<String> late_rc_list = new ArrayList<>();
                late_rc_list.add(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("late_rc_traffic_jam"));
                late_rc_list.add(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("late_rc_route_issue"));
                late_rc_list.add(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("late_rc_bad_weather"));
                late_rc_list.add(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("late_rc_document_issue"));
                late_rc_list.add(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("late_rc_truck_breakdown"));
                late_rc_list.add(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("late_rc_consignee_unavilable"));
                late_rc_list.add(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("other_text"));

                final List<OptionModel> options = new ArrayList<>();
                for(String item: late_rc_list){
                    OptionModel model = new OptionModel();
                    model.setTitle(item);
                    // No reason is preselected, so no row shows a check icon.
                    model.setSelected(false);
                    options.add(model);
                }

                OptionAdapter lateRcAdapter = new OptionAdapter(options);
                optionListView.setAdapter(lateRcAdapter);
                optionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Intent intent = new Intent();
                        intent.putExtra("extra_option_dialog", optionType);
                        intent.putExtra("opt_intent_result", options.get(position).getTitle());
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                        overridePendingTransition(R.anim.normal, R.anim.topin);
                    }
                });
                break;
            case "option_sku_filter":
                optionTitle.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("select_filter_title"));

                List<String> skuFilterList = new ArrayList<>();
                skuFilterList.add(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("sku_filter_all_text"));
                skuFilterList.add(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("sku_filter_rejected_text"));
                skuFilterList.add(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("sku_filter_non_rejected_text"));

                // A plain ArrayAdapter with no check icon, so the current filter is not marked.
                ArrayAdapter<String> skuFilterAdapter = new ArrayAdapter<>(getApplicationContext(), R.layout.simple_list_item, android.R.id.text1, skuFilterList);
                optionListView.setAdapter(skuFilterAdapter);
                optionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Intent intent = new Intent();
                        intent.putExtra("extra_option_dialog", optionType);
                        // The row index, not its text, is passed to Constant.SKU_FILTER.valueOf.
                        // The three entries above must stay in the order that method maps from 0,
                        // 1 and 2.
                        intent.putExtra("opt_intent_result", Constant.SKU_FILTER.valueOf(position));
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                        overridePendingTransition(R.anim.normal, R.anim.topin);
                    }
                });
                break;
        }

    }

    /**
     * Shows the progress overlay, registers the listener, and only then starts the request, so the
     * listener is in place before any response arrives. The response is expected as
     * {"countries":[{"name":...}, ...]}.
     */
    private void getCountries() {
        progressLayout.setVisibility(View.VISIBLE);
        OPMainNetworkHandler mainNetworkHandler = new OPMainNetworkHandler(OPOptionDialogActivity.this);
        mainNetworkHandler.setMainNetworkHandlerListener(new OPMainNetworkHandler.OPMainNetworkHandlerListener() {
            @Override
            public void onResponse(String returnString) {
                try {
                    JSONObject jObject = new JSONObject(returnString);
                    // If "countries" is missing, this throws JSONException, which the catch below
                    // handles. An empty array sets no adapter and shows no message; the overlay is
                    // simply hidden.
                    JSONArray countryArray = jObject.getJSONArray("countries");
                    if (countryArray.length() > 0) {
                        List<String> countryList = new ArrayList<>();
                        for(int i=0; i<countryArray.length(); i++){
                            JSONObject country = countryArray.getJSONObject(i);
                            countryList.add(country.getString("name"));
                        }

                        final List<OptionModel> countryOptionList = new ArrayList<>();
                        for(String item: countryList){
                            OptionModel optionModel = new OptionModel();
                            optionModel.setTitle(item);
                            // An explicit "extra_selected_country" from the caller takes priority
                            // over the stored setting. If that extra is present but null, no row
                            // is checked.
                            if (getIntent().hasExtra("extra_selected_country")) {
                                String selectedCountry = getIntent().getStringExtra("extra_selected_country");
                                if (selectedCountry != null) {
                                    optionModel.setSelected(selectedCountry.equals(item));
                                }
                            } else {
                                String country = OPSettingInfo.getCountry(OPOptionDialogActivity.this);
                                optionModel.setSelected(country != null && country.equals(item));
                            }
                            countryOptionList.add(optionModel);
                        }

                        OptionAdapter countryAdapter = new OptionAdapter(countryOptionList);
                        optionListView.setAdapter(countryAdapter);
                        optionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                Intent intent = new Intent();
                                intent.putExtra("extra_option_dialog", optionType);
                                intent.putExtra("opt_intent_result", countryOptionList.get(position).getTitle());
                                setResult(Activity.RESULT_OK, intent);
                                finish();
                                overridePendingTransition(R.anim.normal, R.anim.topin);
                            }
                        });
                    }
                    // Hidden only after the adapter is set, so the list appears as the overlay
                    // disappears.
                    progressLayout.setVisibility(View.GONE);
                } catch (JSONException e) {
                    progressLayout.setVisibility(View.GONE);
                    Toast.makeText(OPOptionDialogActivity.this, "Failed to load countries", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onResponseWithErrorCode(String errorCode) {
                // The server's error code is added to the toast so the user can see it.
                progressLayout.setVisibility(View.GONE);
                Toast.makeText(OPOptionDialogActivity.this, "Failed to load countries: " + errorCode, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(String message) {
                progressLayout.setVisibility(View.GONE);
                Toast.makeText(OPOptionDialogActivity.this, "Failed to load countries", Toast.LENGTH_SHORT).show();
            }
        });
        mainNetworkHandler.getCountries();
    }

    @Override
    public void onBackPressed() {
        // Finishes without calling setResult, so the caller gets RESULT_CANCELED and no extras.
        finish();
        overridePendingTransition(R.anim.normal, R.anim.topin);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            default:
                break;
        }
    }

    /**
     * Holds the caller's list by reference, without copying it. A null list gives zero rows.
     */
    private class OptionAdapter extends BaseAdapter {

        private List<OptionModel> optionModelList;

        OptionAdapter(List<OptionModel> optionModelList) {
            this.optionModelList = optionModelList;
        }

        @Override
        public int getCount() {
            return optionModelList != null ? optionModelList.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return optionModelList != null ? optionModelList.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as its id; the click listeners rely only on position.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            // A row view is inflated only when no recycled view is given. Its child views are
            // cached in a ViewHolder through setTag, so reused rows skip findViewById.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.simple_list_item_3, parent, false);
                holder = new ViewHolder();
                holder.title = (TextView) convertView.findViewById(R.id.text1);
                holder.selectIcon = (ImageView) convertView.findViewById(R.id.checkbox);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            OptionModel optionModel = optionModelList.get(position);
            holder.title.setText(optionModel.getTitle());

            if (optionModel.isSelected()) {
                holder.selectIcon.setImageResource(R.drawable.check);
                holder.selectIcon.setVisibility(View.VISIBLE);
            } else {
                holder.selectIcon.setVisibility(View.GONE);
            }

            return convertView;
        }
    }

    private static class ViewHolder {
        TextView title;
        ImageView selectIcon;
    }

    /**
     * One list row: its display title and whether it is the current choice. The result value for
     * the language list comes from the parallel lists, not from this object.
     */
    private class OptionModel {
        private String title;
        private boolean selected;

        public OptionModel() {
            // Nothing to do here
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }
    }

}
