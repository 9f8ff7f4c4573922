/*
 * Runs the language step of setup. On view creation it requests the language list through
 * MainTask, shows the reply in a ListView and stores the returned array in the database. Tapping a
 * row saves that code to shared preferences and requests its labels. A good reply saves the
 * language version and passes the labels to a background task that stores them, then sets
 * "language_stored" and enables the continue button, which opens the mobile setup fragment. One
 * progress overlay (bar, label, layout) is shown and hidden by all three loading stages: list,
 * label fetch and label storage.
 */
package com.zalritra.setup;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalritra.delivery.R;
import com.zalritra.delivery.ShareDataUtils;
import com.zalritra.delivery.SystemUtils;
import com.zalritra.httprequest.MainTask;
import com.zalritra.lang.OPLanguageHandler;
import com.zalritra.tools.OPDatabaseHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OPLanguageFragment extends Fragment {

    /**
     * Replaced with a new list on each getLanguageList call. The click listener indexes it by row
     * position, so it must be the same list the adapter was given, which it is because the adapter
     * receives this reference.
     */
    private List<LanguageListItem> languageListItems;

    private TextView welcomeLabel;
    private TextView selectionLabel;
    private ProgressBar progressBar;
    private TextView loadingLabel;
    private ListView langListView;

    /**
     * Shared overlay for the list load, the label fetch and the label storage. Each stage makes it
     * visible, and each of that stage's outcomes hides it again.
     */
    private RelativeLayout progressLayout;
    private RelativeLayout failedLayout;
    private TextView failedLabel;
    private Button continueButton;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_lang_setup, container, false);

        welcomeLabel = (TextView) rootView.findViewById(R.id.welcome_label);

        selectionLabel = (TextView) rootView.findViewById(R.id.step_label);
        // The prompt and the list stay hidden until a language list reply succeeds.
        selectionLabel.setVisibility(View.GONE);

        langListView = (ListView) rootView.findViewById(R.id.language_list_view);
        langListView.setVisibility(View.GONE);

        progressBar = (ProgressBar) rootView.findViewById(R.id.lang_progress_bar);
        progressBar.setVisibility(View.GONE);
        loadingLabel = (TextView) rootView.findViewById(R.id.loading_label);
        loadingLabel.setVisibility(View.GONE);

        progressLayout = (RelativeLayout) rootView.findViewById(R.id.progress_layout);
        progressLayout.setVisibility(View.GONE);

        failedLayout = (RelativeLayout) rootView.findViewById(R.id.failed_layout);
        failedLayout.setVisibility(View.GONE);
        failedLabel = (TextView) rootView.findViewById(R.id.failed_label);

        getLanguageList();

        langListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Position i indexes languageListItems directly, which relies on the adapter being
                // built from this same list.
                LanguageListItem selectedItem = languageListItems.get(i);
                String langCode = selectedItem.getLangCode();
                System.out.println(langCode);
                // The code is saved before the label request is sent, so the preference holds the
                // tapped language even if the label fetch later fails.
                ShareDataUtils.setSharedStringData(getContext(), "InsightSCSSP", "language", langCode);
                getLabelList(langCode);
                // Marks the tapped row. getView hides this checkbox every time it binds a row, so
                // the mark lasts only until the row is redrawn.
                CheckBox checkBox = (CheckBox) view.findViewById(R.id.lang_check_box);
                checkBox.setChecked(true);
                checkBox.setVisibility(View.VISIBLE);
            }
        });

        continueButton = (Button) rootView.findViewById(R.id.continue_button);
        // Continue starts disabled. It is enabled only in UpdateLanguageBackground.onPostExecute,
        // once the labels are stored.
        continueButton.setBackgroundResource(R.drawable.button_disabled_rounded);
        continueButton.setText("CONTINUE");
        continueButton.setEnabled(false);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                OPMobileFragment newAccountFragment = new OPMobileFragment();
                // The new fragment is added rather than replaced and put on the back stack, so
                // Back pops it and shows this fragment again.
                getActivity().getSupportFragmentManager().beginTransaction().add(
                        R.id.setup_fragment, newAccountFragment, "Account Setup").addToBackStack("Account Setup").commit();
            }
        });

        Button reloadButton = (Button) rootView.findViewById(R.id.reload_button);
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reloading repeats the whole list request. getLanguageList hides the failure
                // panel and starts with a new, empty item list.
                getLanguageList();
            }
        });

        // Reset to false each time the view is created. It becomes true only after a label set has
        // been stored.
        ShareDataUtils.setSharedBooleanData(getContext(), "InsightSCSSP", "language_stored", false);

        return rootView;
    }

    private void getLanguageList() {
        failedLayout.setVisibility(View.GONE);

        progressBar.setVisibility(View.VISIBLE);
        loadingLabel.setVisibility(View.VISIBLE);
        progressLayout.setVisibility(View.VISIBLE);

        // A fresh list, so a reload does not append entries to those from an earlier reply.
        languageListItems = new ArrayList<>();

        MainTask mainTask = new MainTask(getActivity());
        mainTask.setMainTaskListener(new MainTask.MainTaskListener() {
            @Override
            public void result(String result) {
                System.out.println("result====" + result);
                if(result != null) {
                    // A "timeout" string is handled apart from a JSON reply: the overlay is hidden
                    // and the failure panel shown instead of parsing.
                    if (result.equals("timeout")) {
                        progressBar.setVisibility(View.GONE);
                        loadingLabel.setVisibility(View.GONE);
                        progressLayout.setVisibility(View.GONE);
                        failedLabel.setText("Cannot load language, try again.");
                        failedLayout.setVisibility(View.VISIBLE);
                    } else {
                        try {
                            JSONObject respJson = new JSONObject(result);

                            // optInt yields 0 when status is missing or not numeric, so such
                            // replies take the failure branch. A numeric string "200" still
                            // passes.
                            if (respJson.optInt("status") == 200) {

                                // getJSONArray throws if "languages" is missing or not an array,
                                // which sends the reply to the catch block below.
                                JSONArray langArr = respJson.getJSONArray("languages");
                                for (int i=0; i<langArr.length(); i++) {
                                    LanguageListItem listItem = new LanguageListItem();
                                    // optString returns an empty string for a missing key, so an
                                    // entry lacking "lang" or "name" still adds a row, with empty
                                    // text.
                                    listItem.setLangCode(langArr.getJSONObject(i).optString("lang"));
                                    listItem.setLangText(langArr.getJSONObject(i).optString("name"));
                                    languageListItems.add(listItem);
                                }

                                LanguageListAdapter adapter = new LanguageListAdapter(languageListItems);
                                langListView.setAdapter(adapter);
                                langListView.setVisibility(View.VISIBLE);

                                welcomeLabel.setVisibility(View.VISIBLE);
                                selectionLabel.setVisibility(View.VISIBLE);

                                //store language code to database
                                OPDatabaseHandler db = OPDatabaseHandler.getInstance(getContext());
                                // The raw JSON array is stored, not the parsed LanguageListItem
                                // objects.
                                db.storeLangCode(langArr);

                            } else {
                                failedLabel.setText("Sorry, but we have a problem.");
                                failedLayout.setVisibility(View.VISIBLE);
                            }

                            // Runs after either status branch, so the overlay is hidden whether or
                            // not the list loaded.
                            progressBar.setVisibility(View.GONE);
                            loadingLabel.setVisibility(View.GONE);
                            progressLayout.setVisibility(View.GONE);

                        } catch (JSONException e) {

                            progressBar.setVisibility(View.GONE);
                            loadingLabel.setVisibility(View.GONE);
                            progressLayout.setVisibility(View.GONE);

                            failedLabel.setText("Oops, we have a problem.");
                            failedLayout.setVisibility(View.VISIBLE);

                            e.printStackTrace();
                        }
                    }
                } else {
                    // A null reply is treated like a bad status: overlay hidden, failure panel
                    // shown.
                    progressBar.setVisibility(View.GONE);
                    loadingLabel.setVisibility(View.GONE);
                    progressLayout.setVisibility(View.GONE);
                    failedLabel.setText("Sorry, but we have a problem.");
                    failedLayout.setVisibility(View.VISIBLE);
                }
            }
        });
        mainTask.execute("get_lang_list");
    }

    private void getLabelList(String langCode) {
        // The loading label text changes from its loading-list wording, and the same overlay is
        // reused for the label fetch.
        loadingLabel.setText("Fetching labels...");
        loadingLabel.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        progressLayout.setVisibility(View.VISIBLE);

        MainTask mainTask = new MainTask(getActivity());

        mainTask.setMainTaskListener(new MainTask.MainTaskListener() {

            @Override
            public void result(String result) {
                System.out.println("IKT-result: "+result);
                if(result != null) {
                    if (result.equals("timeout")) {
                        // A timeout here shows a toast, not the failure panel. The language list
                        // stays visible, so the user can tap a row again.
                        Toast.makeText(getActivity(), "Cannot load data, try again.", Toast.LENGTH_SHORT).show();
                        progressBar.setVisibility(View.GONE);
                        loadingLabel.setVisibility(View.GONE);
                        progressLayout.setVisibility(View.GONE);
                    } else {
                        // From here parseLabelResult owns the overlay. It hides it on failure and
                        // leaves it up on success for UpdateLanguageBackground.
                        parseLabelResult(result, langCode);
                    }
                } else {
                    progressBar.setVisibility(View.GONE);
                    loadingLabel.setVisibility(View.GONE);
                    progressLayout.setVisibility(View.GONE);
                    Toast.makeText(getActivity(), "Sorry, but we have a problem.", Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Positional arguments for the label request: request name, the fixed "569", the chosen
        // code, the app version and the package name. How each position is used is up to MainTask.
        mainTask.execute("req_label_list",
                "569",
                langCode,
                SystemUtils.getVersion(getContext()),
                getContext().getPackageName());
    }

    private void parseLabelResult(String result, String langCode) {
        try {
            JSONObject respJson = new JSONObject(result);
            // Read as a string and compared to "200", unlike the list reply. optString turns a
            // numeric 200 into "200", so both a number and a string pass.
            String status = respJson.optString("status");

            if (status.equals("200")) {
                String langVersion = respJson.optString("langVer");
                // The version is saved before background storage starts, so it is already set
                // while the labels are still being written.
                ShareDataUtils.setSharedStringData(getContext(), "InsightSCSSP", "current_lang_version", langVersion);
                // optJSONArray gives null when "labels" is missing or not an array, and that null
                // is passed on unchanged. The overlay stays visible, and onPreExecute switches its
                // text to storing.
                new UpdateLanguageBackground(respJson.optJSONArray("labels"), langCode).execute();
            } else {
                // The progress overlay shown by getLabelList is hidden on these failure paths too.
                progressBar.setVisibility(View.GONE);
                loadingLabel.setVisibility(View.GONE);
                progressLayout.setVisibility(View.GONE);
                Toast.makeText(getContext(), "Failed to fetch language data", Toast.LENGTH_SHORT).show();
            }

        } catch (JSONException e) {
            progressBar.setVisibility(View.GONE);
            loadingLabel.setVisibility(View.GONE);
            progressLayout.setVisibility(View.GONE);
            Toast.makeText(getContext(), "Failed to fetch language data", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /**
     * One row's data: the display name and code taken from a "languages" entry.
     */
    private class LanguageListItem {
        private String langText;
        private String langCode;

        public String getLangText() {
            return langText;
        }

        public void setLangText(String langText) {
            this.langText = langText;
        }

        public String getLangCode() {
            return langCode;
        }

        public void setLangCode(String langCode) {
            this.langCode = langCode;
        }
    }

    private class LanguageListAdapter extends BaseAdapter {

        private List<LanguageListItem> langList;

        public LanguageListAdapter(List<LanguageListItem> langList) {
            this.langList = langList;
        }

        @Override
        public int getCount() {
            return langList.size();
        }

        @Override
        public Object getItem(int i) {
            return langList.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Every row reports id 0. The click listener uses the position argument, not this id.
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            LanguageViewHolder holder;
            View rowView;

            // A row is inflated and its holder stored in the tag only when there is no view to
            // reuse. A reused view gets its holder back from the tag.
            if(view == null) {
                holder = new LanguageViewHolder();
                rowView = LayoutInflater.from(getContext()).inflate(R.layout.language_list_item, null);
                holder.languageLabel = (TextView) rowView.findViewById(R.id.lang_name_label);
                holder.langCheckBox = (CheckBox) rowView.findViewById(R.id.lang_check_box);
                rowView.setTag(holder);
            } else {
                rowView = view;
                holder = (LanguageViewHolder) rowView.getTag();
            }

            holder.languageLabel.setText(langList.get(i).getLangText());
            // Hidden on every bind, so a recycled row never keeps a checkmark from the row it
            // showed before.
            holder.langCheckBox.setVisibility(View.GONE);

            // The animation is loaded and started each time a row is bound, including rows reused
            // while scrolling.
            Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.hyperspace_jump);
            rowView.startAnimation(animation);

            return rowView;
        }
    }

    /**
     * Caches a row's label and checkbox so getView does not look them up again when the row is
     * reused.
     */
    static class LanguageViewHolder {
        TextView languageLabel;
        CheckBox langCheckBox;
    }

    /**
     * Writes the labels off the main thread in doInBackground. onPreExecute and onPostExecute run
     * on the main thread, which is why only they touch views.
     */
    private class UpdateLanguageBackground extends AsyncTask<Object, Integer, String> {
        private JSONArray languages;
        private String langCode;

        public UpdateLanguageBackground (JSONArray languages, String langCode) {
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
            OPDatabaseHandler db = OPDatabaseHandler.getInstance(getContext());
            db.storeLabels(getContext(), langCode, languages);
            // The result is unused; onPostExecute does not read it.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            loadingLabel.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            progressLayout.setVisibility(View.GONE);
            // Set only after storeLabels has returned, and together with enabling continue, so
            // moving on requires a stored label set.
            ShareDataUtils.setSharedBooleanData(getContext(), "InsightSCSSP", "language_stored", true);
            continueButton.setEnabled(true);
            continueButton.setBackgroundResource(com.adiacipta.whatsnew.R.drawable.button_blue_enabled_rounded);
            OPLanguageHandler languageHandler = OPLanguageHandler.getInstance(getContext());
            // Called after the labels are written, so the handler is reset only once storage has
            // finished.
            languageHandler.resetHandler();
        }
    }
}
