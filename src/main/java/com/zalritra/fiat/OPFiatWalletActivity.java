/*
 * Shows a wallet screen for a reward summary passed in as a parcelable extra. The screen holds
 * fiat balances, a minimum cash-out notice, a points total, and a list that switches between
 * point-reward history and withdrawal history. onCreate binds the views, fills the balances
 * through setupFiatDetails, and loads the reward history. The spinner and the ActionSheet callback
 * choose whether getRewardHistory or getWithdrawalHistory runs, and each fetch ends in a parser
 * that builds RewardDetailItem rows for RewardDetailListAdapter. A cash-out success broadcast
 * switches the list to withdrawals and refetches the summary, which parseFiatReward turns back
 * into the shared rewardSummaryInfo.
 */
package com.zalritra.fiat;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.adiacipta.litterahud.LitteraHud;
import com.baoyz.actionsheet.ActionSheet;
import com.google.gson.Gson;
import com.zalritra.bean.OPRewardSummaryInfo;
import com.zalritra.delivery.MainApplication;
import com.zalritra.delivery.R;
import com.zalritra.delivery.Utils;
import com.zalritra.httprequest.MainTask;
import com.zalritra.httprequest.OPMainNetworkHandler;
import com.zalritra.lang.OPLanguageHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OPFiatWalletActivity extends AppCompatActivity implements ActionSheet.ActionSheetListener {
    public static final String TAG = "RewardDetails";

    private TextView titleLabel;
    private TextView currentPointLabel;
    private TextView fiatValueLabel;
    private TextView noRewardLabel;
    private TextView creditLabel;
    private TextView claimableLabel;
    private TextView claimableValLabel;
    private TextView coUnavailTitleLabel;
    private TextView coUnavailDescLabel;
    private Spinner spinner;

    private ListView detailListView;
    private Button cashOutButton;

    private ImageView noRewardImageView;

    private RelativeLayout progressLayout;
    private RelativeLayout coUnavailLayout;

    private LitteraHud litteraHud;

    /**
     * Registered at the end of onCreate and unregistered in onDestroy, so it only receives
     * broadcasts while this activity exists.
     */
    private CashOutSuccessReceiver cashOutSuccessReceiver;

    /**
     * Null means no summary is known, and the balance labels then show "N/A" while
     * setupCashOutLayout hides the cash-out button. It is first set from the intent extra, later
     * replaced by parseFiatReward, and read by the cash-out click handler.
     */
    private OPRewardSummaryInfo rewardSummaryInfo;

    /**
     * Matches the broadcast action that CashOutSuccessReceiver reacts to after a transfer
     * completes.
     */
    private IntentFilter intentFilter = new IntentFilter("com.zalritra.delivery.CASH_OUT_SUCCESS_INTENT_FILTER");

    /**
     * Has two roles: it is the fallback when the summary's minimum is NaN, and it is the value
     * both setup methods test for "no minimum". Zero therefore clears the minimum text in
     * setupFiatDetails and hides the cash-out button in setupCashOutLayout.
     */
    private static final int MINIMUM_CLAIMABLE_FIAT_DEFAULT = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_fiat_wallet_layout);
        MainApplication.getInstance().addActivity(this);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle("");

        Typeface typeface = Typeface.createFromAsset(getAssets(), "HurmeGeometricSans-Bold.ttf");

        // From Lollipop on, the content is laid out behind a status bar that stays visible, and
        // changeStatusBarColor makes that bar transparent. Older versions instead use
        // FLAG_FULLSCREEN, which hides the status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        } else {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        changeStatusBarColor();

        coUnavailLayout = (RelativeLayout) findViewById(R.id.cashout_unavail_layout);
        coUnavailTitleLabel = (TextView) findViewById(R.id.cash_out_not_avail_label);
        coUnavailDescLabel = (TextView) findViewById(R.id.cash_out_not_avail_desc_label);
        coUnavailTitleLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("cash_out_unavail"));

        claimableLabel = (TextView) findViewById(R.id.claimable_label);
        claimableValLabel = (TextView) findViewById(R.id.claimable_value_label);
        titleLabel = (TextView) findViewById(R.id.title_label);
        creditLabel = (TextView) findViewById(R.id.credits_label);
        fiatValueLabel = (TextView) findViewById(R.id.reward_value_label);
        creditLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("verified_text").toUpperCase());
        claimableLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("credits_text").toUpperCase());

        titleLabel.setTypeface(typeface);

        Button backButton = (Button) findViewById(R.id.back_button);

        // setupFiatDetails writes to fiatValueLabel, claimableValLabel and coUnavailDescLabel, so
        // those views must already be found above; calling this earlier would throw a
        // NullPointerException.
        if (getIntent().hasExtra("extra_reward_summary_info")) {
            rewardSummaryInfo = getIntent().getParcelableExtra("extra_reward_summary_info");
            setupFiatDetails();
        }

        progressLayout = (RelativeLayout) findViewById(R.id.progress_layout);
        litteraHud = (LitteraHud) findViewById(R.id.litterahud);
        noRewardImageView = (ImageView) findViewById(R.id.no_reward_imageview);

        noRewardLabel = (TextView) findViewById(R.id.no_reward_label);

        litteraHud.setMode(LitteraHud.Mode.PROGRESS_DIALOG);
        litteraHud.setStatus(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("getting_data_label"));
        // A clickable overlay consumes touches that land on it, so the loading state blocks taps
        // through to the list area.
        progressLayout.setClickable(true);

        titleLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("wallet_title").toUpperCase());

        detailListView = (ListView) findViewById(R.id.reward_detail_listview);
        noRewardLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("no_reward_label"));
        currentPointLabel = (TextView) findViewById(R.id.current_point_label);

        // The points header is set only here; later summary refreshes through parseFiatReward do
        // not update it.
        if (rewardSummaryInfo != null) {
            currentPointLabel.setText(String.valueOf(rewardSummaryInfo.getScore()) + " PTS");
        } else {
            currentPointLabel.setText("0 PTS");
        }

        // All loading and list views start hidden; getRewardHistory below turns the progress
        // overlay back on before its request.
        noRewardImageView.setVisibility(View.GONE);
        noRewardLabel.setVisibility(View.GONE);
        progressLayout.setVisibility(View.GONE);
        litteraHud.setVisibility(View.GONE);
        detailListView.setVisibility(View.GONE);

        LinearLayout rewardHistoryLayout = (LinearLayout) findViewById(R.id.reward_history_layout);
        cashOutButton = (Button) findViewById(R.id.cash_out_button);
        cashOutButton.setOnClickListener(clickListener);
        cashOutButton.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("cash_out_text").toUpperCase());
        cashOutButton.setTypeface(typeface);

        backButton.setOnClickListener(clickListener);
        rewardHistoryLayout.setOnClickListener(clickListener);

        spinner = (Spinner) findViewById(R.id.spinner);
        // Entry order matters: position 0 must be rewards history and position 1 must be
        // withdrawals history, because CustomOnItemSelectedListener and CashOutSuccessReceiver
        // branch on these positions.
        String[] item = new String[]{
                OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("rewards_history").toUpperCase(),
                OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("withdrawals_history").toUpperCase()
        };

        spinner.setAdapter(new SpinnerAdapter(this, R.layout.language_option_list, item));
        spinner.setSelection(0, true);
        spinner.setOnItemSelectedListener(new CustomOnItemSelectedListener());

        ViewCompat.setNestedScrollingEnabled(detailListView, true);
        // Runs after every view used by the fetch and its callbacks has been bound.
        getRewardHistory();

        cashOutSuccessReceiver = new CashOutSuccessReceiver();
        // The receiver is created only here, so the null check in onDestroy covers an onCreate
        // that stopped before this point.
        registerReceiver(cashOutSuccessReceiver, intentFilter);
    }

    /**
     * Shared by the back button, the cash-out button and the reward-history row; ids other than
     * the two cases fall through and do nothing.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.back_button:
                    finish();
                    // Uses the same exit animation as onBackPressed, so both ways of leaving the
                    // screen look alike.
                    overridePendingTransition(com.adiacipta.paptoslic.R.anim.push_right_in, com.adiacipta.paptoslic.R.anim.push_right_out);
                    break;
                case R.id.cash_out_button:
                    // The transfer screen receives the same parcelable under the same extra key
                    // that onCreate reads.
                    if (rewardSummaryInfo != null) {
                        Intent intent = new Intent(OPFiatWalletActivity.this, OPFiatTransferActivity.class);
                        intent.putExtra("extra_reward_summary_info", rewardSummaryInfo);
                        startActivity(intent);
                        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                    } else {
                        Toast.makeText(OPFiatWalletActivity.this, "Transfer cannot be done right now!", Toast.LENGTH_SHORT).show();
                    }

                    break;
            }
        }
    };

    /**
     * Formats both balances as currency symbol plus formatted value, and fills the minimum
     * cash-out text. It can be called again after rewardSummaryInfo changes, and it overwrites all
     * three labels on every call.
     */
    private void setupFiatDetails() {
        if (rewardSummaryInfo != null) {
            fiatValueLabel.setText(Utils.getFiatCurrencySymbol(rewardSummaryInfo.getCurrency()) + Utils.getFiatRewardValueFormatted(rewardSummaryInfo.getApvValue()));
            claimableValLabel.setText(Utils.getFiatCurrencySymbol(rewardSummaryInfo.getCurrency()) + Utils.getFiatRewardValueFormatted(rewardSummaryInfo.getPayappValue()));
            // getMinWid may be NaN, which stands for no minimum, and it then falls back to zero.
            double minClaimable = MINIMUM_CLAIMABLE_FIAT_DEFAULT;

            if (!Double.isNaN(rewardSummaryInfo.getMinWid())) {
                minClaimable = rewardSummaryInfo.getMinWid();
            }

            // The localized template is passed to String.format with one argument, so it is
            // expected to hold a single %s-style placeholder for the amount.
            String minClaimableFormatted = OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("cash_out_unavail_desc");
            // Worked example: a minimum of 50.0 in a currency with symbol S becomes "S50.00"
            // inserted into the template. A minimum of 0 or NaN leaves the description empty.
            // "%.2f" follows the default locale, so the decimal separator can differ by device.
            if (minClaimable == MINIMUM_CLAIMABLE_FIAT_DEFAULT) {
                coUnavailDescLabel.setText("");
            } else {
                coUnavailDescLabel.setText(String.format(minClaimableFormatted, Utils.getFiatCurrencySymbol(rewardSummaryInfo.getCurrency()) + String.format("%.2f", minClaimable)));
            }
        } else {
            fiatValueLabel.setText("N/A");
            claimableValLabel.setText("N/A");
            coUnavailDescLabel.setText("");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-evaluated on every resume, so returning from the transfer screen redraws the button
        // from the current rewardSummaryInfo.
        setupCashOutLayout();

        Utils.recordScreenViewForFirebaseAnalytics(OPFiatWalletActivity.this, "FIAT Wallet", getClass().getSimpleName());
    }

    @Override
    protected void onDestroy() {
        // Unregistering pairs with registerReceiver in onCreate. An activity destroyed with a
        // receiver still registered leaks it, and Android reports an IntentReceiverLeaked error.
        if (cashOutSuccessReceiver != null) {
            unregisterReceiver(cashOutSuccessReceiver);
        }
        super.onDestroy();
    }

    /**
     * Exactly one of the cash-out button and the unavailable notice is visible after this runs.
     * The button needs a summary, a real name, a non-zero minimum, and a claimable value at or
     * above that minimum.
     */
    private void setupCashOutLayout() {
        if (rewardSummaryInfo != null) {
            double minClaimable = MINIMUM_CLAIMABLE_FIAT_DEFAULT;
            if (!Double.isNaN(rewardSummaryInfo.getMinWid())) {
                minClaimable = rewardSummaryInfo.getMinWid();
            }

            // The name counts as missing when it is null, blank after trimming, or the literal
            // text "null" in any case.
            if (rewardSummaryInfo.getName() == null || rewardSummaryInfo.getName().trim().equalsIgnoreCase("") || rewardSummaryInfo.getName().equalsIgnoreCase("null")) {
                cashOutButton.setVisibility(View.GONE);
                coUnavailLayout.setVisibility(View.VISIBLE);
            } else {
                // Worked example: with a minimum of 20, a claimable value of 15 hides the button,
                // while 20 or 25 shows it, since only a strictly smaller value fails. A NaN
                // minimum became 0 above and also hides it.
                if (minClaimable == MINIMUM_CLAIMABLE_FIAT_DEFAULT || (rewardSummaryInfo.getPayappValue() < minClaimable)) {
                    //no minimum value, or claimable value below the minimum
                    cashOutButton.setVisibility(View.GONE);
                    coUnavailLayout.setVisibility(View.VISIBLE);
                } else {
                    cashOutButton.setVisibility(View.VISIBLE);
                    coUnavailLayout.setVisibility(View.GONE);
                }
            }
        } else {
            cashOutButton.setVisibility(View.GONE);
            coUnavailLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Does nothing before Lollipop, where onCreate has already hidden the status bar with
     * FLAG_FULLSCREEN.
     */
    private void changeStatusBarColor() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        }
    }

    @Override
    public void onBackPressed() {
        // Calls finish directly instead of super, so the custom slide-out animation below is
        // applied to this exit.
        finish();
        overridePendingTransition(com.adiacipta.paptoslic.R.anim.push_right_in, com.adiacipta.paptoslic.R.anim.push_right_out);
    }

    /**
     * Shows the loading overlay, then asks the network handler for the "point" history. The
     * response goes to setupRewardHistoryList; a transport failure is handled inline.
     */
    private void getRewardHistory() {
        noRewardImageView.setVisibility(View.GONE);
        noRewardLabel.setVisibility(View.GONE);
        progressLayout.setVisibility(View.VISIBLE);
        litteraHud.setVisibility(View.VISIBLE);
        progressLayout.setClickable(true);

        OPMainNetworkHandler networkHandler = new OPMainNetworkHandler(OPFiatWalletActivity.this);
        // The listener runs after the request returns and touches the views directly, relying on
        // this activity still holding them.
        networkHandler.setMainNetworkHandlerListener(new OPMainNetworkHandler.OPMainNetworkHandlerListener() {
            @Override
            public void onResponse(String response) {
                setupRewardHistoryList(response);
            }

            @Override
            public void onFailure(String error) {
                // "403" from the handler means the session has expired. Only the spinner is hidden
                // here, and the overlay stays in place but no longer consumes touches.
                if (error.equals("403")) {
                    Utils.showSessionExpiredDialog(OPFiatWalletActivity.this);
                    litteraHud.setVisibility(View.GONE);
                    progressLayout.setClickable(false);
                } else {
                    Toast.makeText(getApplicationContext(), OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("sorry_problem_toast"), Toast.LENGTH_SHORT).show();

                    detailListView.setVisibility(View.GONE);
                    noRewardLabel.setVisibility(View.VISIBLE);
                    noRewardLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("no_reward_label"));
                    noRewardImageView.setVisibility(View.VISIBLE);

                    // In the error state the overlay stays visible with the spinner hidden and
                    // stops consuming touches, so the empty-state image and label show.
                    progressLayout.setVisibility(View.VISIBLE);
                    litteraHud.setVisibility(View.GONE);
                    progressLayout.setClickable(false);
                }
            }

            @Override
            public void onResponseWithErrorCode(String errorCode) {

            }
        });

        // The "point" argument selects reward history; getWithdrawalHistory passes "withdrawal" to
        // the same call.
        networkHandler.getRewardHistoryFor("point");
    }

    /**
     * Parses the reward history JSON. For status "200" it builds one row per userPointsData entry;
     * for "401" or "403" it shows the session dialog; any other status, or a parse error, shows
     * the empty state.
     */
    private void setupRewardHistoryList(String response) {
        try {
            JSONObject rootRewardObj = new JSONObject(response);
            String status = rootRewardObj.optString("status");
            String tz = rootRewardObj.optString("timeZone");
            List<Object> rewardDetailObjects = new ArrayList<>();

            switch (status) {
                case "200":
                    // getJSONArray throws when "userPointsData" is missing, which sends the whole
                    // response to the catch block's empty state. The withdrawal parser instead
                    // treats a missing array as empty.
                    JSONArray userPointsDataArray = rootRewardObj.getJSONArray("userPointsData");

                    for (int i = 0; i < userPointsDataArray.length(); i++) {
                        JSONObject currentObject = userPointsDataArray.optJSONObject(i);
                        String dateStr = currentObject.optString("createDt");
                        // Replacing the "T" separator with a space gives the "date time" form the
                        // row's date helper receives.
                        dateStr = dateStr.replace("T", " ");
                        String statusCode = currentObject.optString("statusCd");
                        // No space is added, so a "points" value of 120 displays as "120PTS",
                        // unlike the header's "0 PTS" form.
                        String point = currentObject.optString("points") + "PTS";
                        String title = currentObject.optString("comments");

                        // Maps each server status code to its localized label, and any code not
                        // listed falls to the localized "pending" text. The label, not the code,
                        // is stored in the row and later compared by the adapter.
                        switch (statusCode) {
                            case "APV":
                                statusCode = OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("approved");
                                break;

                            case "PDAPP":
                                statusCode = OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("pending_approval");
                                break;

                            case "PAYAPP":
                                statusCode = OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("payment_approved");
                                break;

                            case "CLM":
                                statusCode = OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("claimed");
                                break;

                            case "DCL":
                                statusCode = OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("declined");
                                break;

                            case "PDPAY":
                                statusCode = OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("pending_payment");
                                break;

                            case "PAY":
                                statusCode = OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("paid");
                                break;

                            default:
                                statusCode = OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("pending");
                                break;
                        }

                        // Argument order is title, status, date, amount, time zone; the adapter
                        // reads the fields in that order.
                        rewardDetailObjects.add(new RewardDetailItem(title, statusCode, dateStr, point, tz));
                    }

                    // A new adapter is set on every load, so switching the spinner replaces the
                    // whole list rather than appending to it.
                    RewardDetailListAdapter listAdapter = new RewardDetailListAdapter(OPFiatWalletActivity.this, rewardDetailObjects);

                    detailListView.setAdapter(listAdapter);
                    noRewardLabel.setVisibility(View.GONE);
                    noRewardImageView.setVisibility(View.GONE);
                    progressLayout.setVisibility(View.GONE);
                    litteraHud.setVisibility(View.GONE);
                    detailListView.setVisibility(View.VISIBLE);
                    ViewCompat.setNestedScrollingEnabled(detailListView, true);
                    progressLayout.setVisibility(View.GONE);
                    progressLayout.setClickable(false);

                    break;

                // Both codes mean an expired session. Only the dialog is shown, and no view
                // visibility changes in this branch.
                case "401":
                case "403":
                    Utils.showSessionExpiredDialog(OPFiatWalletActivity.this);
                    break;

                // The raw status is appended to the toast, for example ": 500", so the failing
                // code is visible.
                default:
                    Toast.makeText(getApplicationContext(), OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("sorry_problem_toast") + ": " + status, Toast.LENGTH_SHORT).show();

                    detailListView.setVisibility(View.GONE);
                    noRewardLabel.setVisibility(View.VISIBLE);
                    noRewardLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("no_reward_label"));
                    noRewardImageView.setVisibility(View.VISIBLE);

                    progressLayout.setVisibility(View.VISIBLE);
                    litteraHud.setVisibility(View.GONE);
                    progressLayout.setClickable(false);

                    break;
            }
        } catch (JSONException e) {
            detailListView.setVisibility(View.GONE);
            progressLayout.setVisibility(View.VISIBLE);
            noRewardLabel.setVisibility(View.VISIBLE);
            noRewardLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("no_reward_label"));
            noRewardImageView.setVisibility(View.VISIBLE);
            litteraHud.setVisibility(View.GONE);
            progressLayout.setClickable(false);
            e.printStackTrace();
        }
    }

    /**
     * Mirrors getRewardHistory, but requests "withdrawal" history and uses the withdrawal
     * empty-state text. Its response goes to setupWithdrawalHistoryList.
     */
    private void getWithdrawalHistory() {
        noRewardImageView.setVisibility(View.GONE);
        noRewardLabel.setVisibility(View.GONE);
        progressLayout.setVisibility(View.VISIBLE);
        litteraHud.setVisibility(View.VISIBLE);
        progressLayout.setClickable(true);

        OPMainNetworkHandler networkHandler = new OPMainNetworkHandler(OPFiatWalletActivity.this);
        networkHandler.setMainNetworkHandlerListener(new OPMainNetworkHandler.OPMainNetworkHandlerListener() {
            @Override
            public void onResponse(String response) {
                setupWithdrawalHistoryList(response);
            }

            @Override
            public void onFailure(String error) {
                if (error.equals("403")) {
                    Utils.showSessionExpiredDialog(OPFiatWalletActivity.this);
                    litteraHud.setVisibility(View.GONE);
                    progressLayout.setClickable(false);
                } else {
                    Toast.makeText(getApplicationContext(), OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("sorry_problem_toast"), Toast.LENGTH_SHORT).show();
                    detailListView.setVisibility(View.GONE);
                    noRewardLabel.setVisibility(View.VISIBLE);
                    noRewardLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("no_withdrawal_label"));
                    noRewardImageView.setVisibility(View.VISIBLE);
                    progressLayout.setVisibility(View.VISIBLE);
                    litteraHud.setVisibility(View.GONE);
                    progressLayout.setClickable(false);
                }
            }

            @Override
            public void onResponseWithErrorCode(String errorCode) {

            }
        });

        networkHandler.getRewardHistoryFor("withdrawal");
    }

    /**
     * Parses the withdrawal history JSON into rows. The title holds the claim reference, the
     * status holds "pending" or "processed", and the amount holds the currency symbol plus the raw
     * amount string.
     */
    private void setupWithdrawalHistoryList(String response) {
        try {
            JSONObject rootObj = new JSONObject(response);
            String timezone = rootObj.optString("timeZone");
            String status = rootObj.optString("status");
            List<Object> detailObj = new ArrayList<>();

            switch (status) {
                case "200":
                    // optJSONArray returns null when "history" is absent, which is treated as an
                    // empty history.
                    JSONArray historyArray = rootObj.optJSONArray("history");
                    if (historyArray == null) {
                        historyArray = new JSONArray();
                    }
                    for (int i = 0; i < historyArray.length(); i++) {
                        JSONObject currentObj = historyArray.optJSONObject(i);
                        // Every entry starts as pending and dated by createdDate.
                        String title = OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("pending");
                        String createdDate = currentObj.optString("createdDate").replace("T", " ");

                        // The mere presence of "paymentDate" marks the entry as processed and
                        // replaces the shown date with the payment date.
                        if (currentObj.has("paymentDate")) {
                            title = OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("processed");
                            createdDate = currentObj.optString("paymentDate").replace("T", " ");
                        }

                        String claimRefNum = currentObj.optString("claimsRefNo");
                        String claimCurrency = currentObj.optString("currency");
                        // The amount is used as sent by the server, with no rounding or
                        // formatting; for example, "12.5" with symbol S shows as "S12.5".
                        String amountString = Utils.getFiatCurrencySymbol(claimCurrency) + currentObj.optString("amount");

                        // "REF NO" is joined with no space, so reference 123 shows as "REF NO123".
                        detailObj.add(new RewardDetailItem("REF NO" + claimRefNum, title, createdDate, amountString, timezone));
                    }

                    RewardDetailListAdapter listAdapter = new RewardDetailListAdapter(OPFiatWalletActivity.this, detailObj);
                    detailListView.setAdapter(listAdapter);
                    noRewardLabel.setVisibility(View.GONE);
                    noRewardImageView.setVisibility(View.GONE);
                    progressLayout.setVisibility(View.GONE);
                    litteraHud.setVisibility(View.GONE);
                    detailListView.setVisibility(View.VISIBLE);
                    ViewCompat.setNestedScrollingEnabled(detailListView, true);
                    progressLayout.setVisibility(View.GONE);
                    progressLayout.setClickable(false);

                    break;

                // Both codes mean an expired session and only trigger the dialog.
                case "401":
                case "403":
                    Utils.showSessionExpiredDialog(OPFiatWalletActivity.this);
                    break;

                default:
                    Toast.makeText(getApplicationContext(), OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("sorry_problem_toast") + ": " + status, Toast.LENGTH_SHORT).show();

                    detailListView.setVisibility(View.GONE);
                    noRewardLabel.setVisibility(View.VISIBLE);
                    noRewardLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("no_withdrawal_label"));
                    noRewardImageView.setVisibility(View.VISIBLE);

                    progressLayout.setVisibility(View.VISIBLE);
                    litteraHud.setVisibility(View.GONE);
                    progressLayout.setClickable(false);

                    break;
            }
        } catch (JSONException e) {
            detailListView.setVisibility(View.GONE);
            progressLayout.setVisibility(View.VISIBLE);
            noRewardLabel.setVisibility(View.VISIBLE);
            noRewardLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("no_withdrawal_label"));
            noRewardImageView.setVisibility(View.VISIBLE);
            litteraHud.setVisibility(View.GONE);
            progressLayout.setClickable(false);
            e.printStackTrace();
        }
    }

    /**
     * Loads the reward summary asynchronously through MainTask with the "reward_data_summary" key.
     * CashOutSuccessReceiver uses it to refresh the balances after a transfer.
     */
    private void getUserRewardSummary() {
        MainTask loadUserRewardProfileDataTask = new MainTask(OPFiatWalletActivity.this);
        loadUserRewardProfileDataTask.setMainTaskListener(new MainTask.MainTaskListener() {
            @Override
            public void result(String result) {
                System.out.println("IKT-result-summary: " + result);
                // Both a null result and the literal "timeout" result mean the request did not
                // complete; only a toast is shown and the current summary is kept.
                if (result != null) {
                    if (result.equals("timeout")) {
                        //handle timeout and bad error
                        Toast.makeText(getApplicationContext(), OPLanguageHandler.getInstance(getApplication()).getStringValue("dialog_connection_problem_message"), Toast.LENGTH_SHORT).show();
                    } else {
                        parseFiatReward(result);
                    }
                } else {
                    //handle timeout and bad error
                    Toast.makeText(getApplicationContext(), OPLanguageHandler.getInstance(getApplication()).getStringValue("dialog_connection_problem_message"), Toast.LENGTH_SHORT).show();
                }
            }
        });

        loadUserRewardProfileDataTask.execute("reward_data_summary");
    }

    /**
     * Updates rewardSummaryInfo from a summary response and redraws the balances and cash-out
     * state. "{}" and parse errors redraw from the existing summary, a "403" status shows the
     * session dialog, and a body without "currency" changes nothing.
     */
    private void parseFiatReward(String response) {
        // An empty object carries no new data, so the existing summary is simply re-rendered.
        if (response.equals("{}")) {
            setupFiatDetails();
            setupCashOutLayout();
        } else {
            try {
                JSONObject rootObj = new JSONObject(response);
                // Only "403" counts as an expired session here, unlike the history parsers, which
                // also treat "401" that way. The dialog is skipped while the activity is
                // finishing.
                if (rootObj.has("status") && rootObj.optString("status").equals("403")) {
                    if (!isFinishing() && getApplicationContext() != null) {
                        Utils.showSessionExpiredDialog(OPFiatWalletActivity.this);
                    }
                } else {
                    // The "currency" key is the sign of a summary body; without it neither the
                    // field nor the views change.
                    if (rootObj.has("currency")) {
                        Gson gson = new Gson();
                        // JSONObject is used only for the checks above; Gson maps the original
                        // string again into a new object that replaces the previous summary.
                        rewardSummaryInfo = gson.fromJson(response, OPRewardSummaryInfo.class);

                        setupFiatDetails();
                        setupCashOutLayout();
                    }
                }
            } catch (JSONException e) {
                // On malformed JSON the views are redrawn from the previous summary before the
                // error toast.
                setupFiatDetails();
                setupCashOutLayout();
                Toast.makeText(getApplicationContext(), OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("sorry_problem_toast"), Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        }
    }

    /**
     * Index 0 loads reward history and index 1 loads withdrawal history, the same mapping as the
     * spinner positions; other indexes are ignored.
     */
    @Override
    public void onOtherButtonClick(ActionSheet actionSheet, int index) {
        if (index == 0) {
            getRewardHistory();
        } else if (index == 1) {
            getWithdrawalHistory();
        }
    }

    @Override
    public void onDismiss(ActionSheet actionSheet, boolean isCancel) {

    }

    /**
     * Cached on each row's tag, so reused rows skip the findViewById lookups.
     */
    private static class DetailViewHolder {
        TextView dateLabel;
        TextView titleLabel;
        TextView statusLabel;
        TextView pointLabel;

        RelativeLayout containerView;
    }

    /**
     * Binds RewardDetailItem rows to the history row layout. getView casts every element to
     * RewardDetailItem, so the list may hold only that type.
     */
    private class RewardDetailListAdapter extends ArrayAdapter<Object> {
        private List<Object> mObjectList;
        private Context mContext;

        RewardDetailListAdapter(Context context, List<Object> list) {
            super(context, R.layout.fiat_history_list_item, list);
            this.mContext = context;
            this.mObjectList = list;
        }

        @Override
        public int getCount() {
            // A null list yields zero rows, and getItem then returns null.
            return (mObjectList != null ? mObjectList.size() : 0);
        }

        @Nullable
        @Override
        public Object getItem(int position) {
            return (mObjectList != null ? mObjectList.get(position) : null);
        }

        @NonNull
        @Override
        public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
            // Reuses a recycled row only when its tag is a DetailViewHolder; a null view or a view
            // with any other tag is inflated again and tagged.
            DetailViewHolder detailViewHolder = null;
            RewardDetailItem currentObj = (RewardDetailItem) mObjectList.get(position);

            if (convertView == null) {
                convertView = ((Activity) mContext).getLayoutInflater().inflate(R.layout.fiat_history_list_item, parent, false);
                detailViewHolder = new DetailViewHolder();

                detailViewHolder.dateLabel = (TextView) convertView.findViewById(R.id.date_label);
                detailViewHolder.titleLabel = (TextView) convertView.findViewById(R.id.title_label);
                detailViewHolder.statusLabel = (TextView) convertView.findViewById(R.id.status_label);
                detailViewHolder.pointLabel = (TextView) convertView.findViewById(R.id.point_label);
                detailViewHolder.containerView = (RelativeLayout) convertView.findViewById(R.id.container_layout);

                convertView.setTag(detailViewHolder);
            } else {
                if (convertView.getTag() instanceof DetailViewHolder) {
                    detailViewHolder = (DetailViewHolder) convertView.getTag();
                } else {
                    convertView = ((Activity) mContext).getLayoutInflater().inflate(R.layout.fiat_history_list_item, parent, false);
                    detailViewHolder = new DetailViewHolder();

                    detailViewHolder.dateLabel = (TextView) convertView.findViewById(R.id.date_label);
                    detailViewHolder.titleLabel = (TextView) convertView.findViewById(R.id.title_label);
                    detailViewHolder.statusLabel = (TextView) convertView.findViewById(R.id.status_label);
                    detailViewHolder.pointLabel = (TextView) convertView.findViewById(R.id.point_label);
                    detailViewHolder.containerView = (RelativeLayout) convertView.findViewById(R.id.container_layout);

                    convertView.setTag(detailViewHolder);
                }
            }

            detailViewHolder.pointLabel.setText(currentObj.point);

            // The date text is built from the stored date string and the response's time zone. The
            // suffix is added to every result except the localized "just_now" text.
            String dateString = Utils.getHumanReadableTimeIntervalWalletWithTimeZone(mContext, currentObj.getDate(), currentObj.getTz());
            if (dateString.equals(OPLanguageHandler.getInstance(mContext).getStringValue("just_now"))) {
                detailViewHolder.dateLabel.setText(dateString.toUpperCase());
            } else {
                detailViewHolder.dateLabel.setText(dateString.toUpperCase() + " " + OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("label_last_refresh_ago").toUpperCase());
            }

            detailViewHolder.titleLabel.setText(currentObj.getTitle().toUpperCase());
            detailViewHolder.statusLabel.setText(currentObj.getStatus().toUpperCase());

            // Rows alternate backgrounds: position 0 grey, position 1 white, position 2 grey, and
            // so on.
            if (position % 2 == 0) {
                detailViewHolder.containerView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.fiatItemGrey));
            } else {
                detailViewHolder.containerView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), com.adiacipta.whatsnew.R.color.white));
            }

            // The comparison uses the stored status before upper-casing, so only a label exactly
            // equal to "APPROVED" or "PROCESSED" gets the approved background; every other label
            // gets the pending one.
            if (currentObj.getStatus().equals("APPROVED") || currentObj.getStatus().equals("PROCESSED")) {
                detailViewHolder.statusLabel.setBackgroundResource(R.drawable.fiat_approved_bg_rounded);
            } else {
                detailViewHolder.statusLabel.setBackgroundResource(R.drawable.fiat_pending_bg_rounded);
            }

            // The 500 ms slide-in starts on every bind, including rows recycled while scrolling.
            Animation animFadeInHeading;
            animFadeInHeading = AnimationUtils.loadAnimation(OPFiatWalletActivity.this, R.anim.litem_push_left_in);
            animFadeInHeading.setDuration(500);
            convertView.startAnimation(animFadeInHeading);

            return convertView;
        }
    }

    /**
     * Plain holder for one history row; for withdrawals the title holds the reference text and the
     * point field holds the amount.
     */
    private class RewardDetailItem {
        private String title;
        private String status;
        private String date;
        private String point;
        private String tz;

        RewardDetailItem(String title, String status, String date, String point, String tz) {
            this.title = title;
            this.status = status;
            this.date = date;
            this.point = point;
            this.tz = tz;
        }

        public String getDate() {
            return date;
        }

        public void setDate(String date) {
            this.date = date;
        }

        public String getPoint() {
            return point;
        }

        public void setPoint(String point) {
            this.point = point;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public String getTz() {
            return tz;
        }

        public void setTz(String tz) {
            this.tz = tz;
        }
    }

    /**
     * Renders the two history choices in the spinner. Both the closed view and each drop-down
     * entry are built by getCustomView.
     */
    private class SpinnerAdapter extends ArrayAdapter {
        private String[] listData;

        SpinnerAdapter(Context context, int resources, String[] objects) {
            super(context, resources, objects);
            this.listData = objects;
        }

        View getCustomView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call and convertView is not reused; each row's text
            // is tinted with the primary color.
            View row = getLayoutInflater().inflate(R.layout.language_option_list, parent, false);
            TextView tv = (TextView) row.findViewById(R.id.languageTextView);
            tv.setTextColor(ContextCompat.getColor(getApplicationContext(), com.adiacipta.whatsnew.R.color.colorPrimary));

            tv.setText(listData[position]);
            return row;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }
    }

    /**
     * Position 0 loads reward history and position 1 loads withdrawal history, which matches the
     * entry order of the spinner items.
     */
    public class CustomOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
        String firstItem = String.valueOf(spinner.getSelectedItem());

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            if (pos == 0) {
                getRewardHistory();
            } else if (pos == 1) {
                getWithdrawalHistory();
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parentView) {
        }

    }

    /**
     * Reacts to the cash-out success broadcast by showing withdrawal history and refreshing the
     * summary.
     */
    private class CashOutSuccessReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Changing the selection from 0 to 1 fires onItemSelected, which loads withdrawals.
            // When position 1 is already selected, setting it again would not fire, so the load is
            // called directly.
            if (spinner.getSelectedItemPosition() == 0) {
                spinner.setSelection(1);
            } else {
                getWithdrawalHistory();
            }
            // Refetches the summary so the balances and cash-out button reflect the completed
            // transfer.
            getUserRewardSummary();
        }
    }
}
