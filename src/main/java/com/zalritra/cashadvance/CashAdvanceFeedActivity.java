/*
 * Fetches the driver's cash advances from the server, saves each one to the local database, and
 * then shows them as an expandable list grouped by date. The first load starts from
 * initializeRefreshLayout: loadCashAdvances runs a MainTask request, and its result comes back to
 * loadCashAdvancesTask. That method parses the reply and calls loadCashAdvanceInfo, which rebuilds
 * the date groups from the database and hands them to setupCashAdvanceList to build the adapter. A
 * broadcast receiver, a swipe gesture and the refresh button each start a new load. Four views
 * (icon, label, refresh button and loading layout) act together as the empty state, and every
 * result branch sets them as a group.
 */
package com.zalritra.cashadvance;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.adiacipta.litterahud.LitteraHud;
import com.bignerdranch.expandablerecyclerview.Adapter.ExpandableRecyclerAdapter;
import com.bignerdranch.expandablerecyclerview.Model.ParentListItem;
import com.bignerdranch.expandablerecyclerview.ViewHolder.ChildViewHolder;
import com.bignerdranch.expandablerecyclerview.ViewHolder.ParentViewHolder;
import com.zalritra.bean.CashAdvanceInfo;
import com.zalritra.bean.CashAdvanceInfoWrapper;
import com.zalritra.delivery.R;
import com.zalritra.delivery.Utils;
import com.zalritra.httprequest.MainTask;
import com.zalritra.lang.OPLanguageHandler;
import com.zalritra.tools.OPDatabaseHandler;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The screen owns the shared parent-item list, the progress HUD and the empty-state views, and
 * every load path updates them on the UI thread.
 */
public class CashAdvanceFeedActivity extends AppCompatActivity {

    private RecyclerView recyclerView;
    private TextView noCashAdvanceLabel;
    private Button refreshButton;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RelativeLayout loadingLayout;
    /**
     * Parent items for the adapter, each one a CashAdvanceInfoWrapper. The same list instance is
     * passed to every new adapter, and it is cleared and refilled only when the database returns
     * at least one record.
     */
    private List<ParentListItem> cashAdvanceWrapperList = new ArrayList<>();
    private CashAdvanceExpandableRecyclerAdapter adapter;
    /**
     * Progress overlay shown only for loads started with showLoader true. Swipe refreshes use the
     * SwipeRefreshLayout spinner instead.
     */
    private LitteraHud litteraHud;
    private Button plusButton, backButton;
    /**
     * Registered in onCreate and unregistered in onDestroy, so it only reloads while the activity
     * exists.
     */
    private BroadcastReceiver createCashAdvanceReceiver;
    private TextView textTitle, noExpenseIcon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView, so these two
        // calls must stay above it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_cash_advance_feed);
        backButton = (Button) findViewById(R.id.back_btn);
        backButton.setOnClickListener(this::onBackButtonClick);
        plusButton = (Button) findViewById(R.id.plus_btn);
        plusButton.setOnClickListener(this::onPlusButtonClick);
        textTitle = (TextView) findViewById(R.id.title_label);
        textTitle.setText(OPLanguageHandler.getStringValue(R.string.cash_advances_feed_label));
        // Only the presence of the "fromForm" extra is checked, not its value. Any caller that
        // sets it gets a feed with no way to create a new advance.
        if(getIntent().hasExtra("fromForm")) {
            plusButton.setVisibility(View.GONE);
        }
        // Besides wiring the views, this call starts the first server load.
        initializeRefreshLayout();

        // Rebuilds the list from the local database only and sends no network request, so a newly
        // created advance appears once it has been stored locally.
        createCashAdvanceReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loadCashAdvanceInfo();
            }
        };
        // The action string must match exactly the one the broadcasting screen sends, or the feed
        // will not refresh after a creation.
        IntentFilter intentFilter = new IntentFilter("com.zalritra.delivery.CASH_ADVANCE_CREATED");
        registerReceiver(createCashAdvanceReceiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        // Guarded so onDestroy does not call unregisterReceiver with a null receiver.
        if (createCashAdvanceReceiver != null) {
            unregisterReceiver(createCashAdvanceReceiver);
        }
        super.onDestroy();
    }

    /**
     * Finds the views, starts with the empty state hidden, and configures the HUD text, the swipe
     * listener and a vertical RecyclerView. It ends by calling loadCashAdvances(true), so the
     * first load shows the HUD.
     */
    private void initializeRefreshLayout() {
        loadingLayout = (RelativeLayout) findViewById(R.id.loading_layout);
        noCashAdvanceLabel = (TextView) findViewById(R.id.no_cash_advances_label);
        refreshButton = (Button) findViewById(R.id.refresh_button);
        noExpenseIcon = (TextView) findViewById(R.id.no_expense_icon);
        noCashAdvanceLabel.setVisibility(View.GONE);
        refreshButton.setVisibility(View.GONE);
        noExpenseIcon.setVisibility(View.GONE);
        noCashAdvanceLabel.setText(OPLanguageHandler.getStringValue(R.string.no_cash_advances_label));
        litteraHud = (LitteraHud) findViewById(R.id.littera_hud);
        // The HUD starts hidden and becomes visible only inside loadCashAdvances when showLoader
        // is true.
        litteraHud.setVisibility(View.GONE);
        litteraHud.setMode(LitteraHud.Mode.PROGRESS_DIALOG);
        litteraHud.setStatus(OPLanguageHandler.getStringValue(R.string.button_loading));

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this::onSwipeRefresh);

        recyclerView = (RecyclerView) findViewById(R.id.fragment_list_rv);
        recyclerView.setVisibility(View.VISIBLE);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(linearLayoutManager);
        // Tells RecyclerView that adapter changes do not change the RecyclerView's own size, which
        // lets it skip relayout of itself.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(linearLayoutManager);
        loadingLayout.setVisibility(View.GONE);

        refreshButton = (Button) findViewById(R.id.refresh_button);
        refreshButton.setVisibility(View.GONE);
        refreshButton.setText(OPLanguageHandler.getStringValue(R.string.refresh_button));
        refreshButton.setOnClickListener(this::onRefreshButtonClick);
        loadCashAdvances(true);
    }

    /**
     * The swipe gesture already shows its own spinner, so the HUD is hidden and the load runs
     * without it. Each result branch in loadCashAdvancesTask stops that spinner when it is still
     * refreshing.
     */
    public void onSwipeRefresh() {
        litteraHud.hide();
        loadCashAdvances(false);
    }

    /**
     * Shows the loaders only when asked, then sends the "get_cash_advance_list" request. The reply
     * is delivered to loadCashAdvancesTask through the listener.
     */
    private void loadCashAdvances(boolean showLoader) {
        if (showLoader) {
            litteraHud.setVisibility(View.VISIBLE);
            loadingLayout.setVisibility(View.VISIBLE);

        }
        // A new MainTask is created for each load, so each request has its own task object and
        // listener.
        MainTask mainTask = new MainTask(getApplicationContext());
        mainTask.setMainTaskListener(this::loadCashAdvancesTask);
        mainTask.execute("get_cash_advance_list");
    }

    /**
     * Sorts the raw reply into three outcomes. A null reply or the text "timeout" shows the
     * connection toast and the empty state. Anything else is parsed as JSON and handled by its
     * "status" field. Every outcome hides the HUD and stops a running swipe spinner.
     */
    public void loadCashAdvancesTask(String result) {
        // Guards the UI work that follows. Every toast and string lookup below uses the
        // application context.
        if(getApplicationContext() != null) {
            if (result != null) {
                if (result.equals("timeout")) {
                    Toast.makeText(getApplicationContext(), OPLanguageHandler.getInstance(getApplicationContext())
                            .getStringValue("toast_connection_problem_message"), Toast.LENGTH_SHORT).show();
                    if (swipeRefreshLayout.isRefreshing()) {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                    //show empty state
                    litteraHud.setVisibility(View.GONE);
                    loadingLayout.setVisibility(View.GONE);
                    noExpenseIcon.setVisibility(View.VISIBLE);
                    noCashAdvanceLabel.setVisibility(View.VISIBLE);
                    refreshButton.setVisibility(View.VISIBLE);
                    loadingLayout.setVisibility(View.VISIBLE);
                } else {
                    //parsable JSON response
                    try {
                        // Becomes true only when the server's array holds at least one entry. For
                        // example, a 200 reply with "cashAdvanceLogs": [] stores nothing and
                        // leaves this false, so the empty state is shown below.
                        boolean hasCashAdvanceLog = false;
                        JSONObject jsonObject = new JSONObject(result);
                        // The status is compared as text. optString returns an empty string when
                        // the key is absent, and that case falls through to the final else branch
                        // with the generic problem toast.
                        String status = jsonObject.optString("status");
                        if ("200".equals(status)) { //code from server

                            //add new cash advances from server to DB
                            if (jsonObject.has("cashAdvanceLogs")) {
                                JSONArray cashAdvanceLogsArray = jsonObject.optJSONArray("cashAdvanceLogs");
                                if (cashAdvanceLogsArray.length() > 0) {
                                    hasCashAdvanceLog = true;
                                }
                                for (int cashAdvanceLogIndex = 0; cashAdvanceLogIndex < cashAdvanceLogsArray.length(); cashAdvanceLogIndex++) {
                                    // getJSONObject throws JSONException when an element is not an
                                    // object. The catch below then shows the parse-error toast and
                                    // the empty state.
                                    JSONObject cashAdvanceLogObject = cashAdvanceLogsArray.getJSONObject(cashAdvanceLogIndex);
                                    CashAdvanceInfo cashAdvance = new CashAdvanceInfo();
                                    // With org.json's opt getters, a missing amount becomes NaN,
                                    // missing ids become 0 and missing strings become "". The
                                    // record is stored with those values rather than being
                                    // skipped.
                                    cashAdvance.setAmount(cashAdvanceLogObject.optDouble("amount"));
                                    cashAdvance.setCashAdvanceDate(cashAdvanceLogObject.optString("cashAdvanceDate"));
                                    cashAdvance.setCashAdvanceId(cashAdvanceLogObject.optLong("cashAdvanceId"));
                                    cashAdvance.setCurrency(cashAdvanceLogObject.optString("currency"));
                                    cashAdvance.setDriver(cashAdvanceLogObject.optString("driver"));
                                    cashAdvance.setReleasedBy(cashAdvanceLogObject.optString("releasedBy"));
                                    cashAdvance.setDriverId(cashAdvanceLogObject.optLong("driverId"));
                                    cashAdvance.setShipmentNbr(cashAdvanceLogObject.optString("shipmentNbr"));
                                    // Each parsed record is written to the local database. The
                                    // list on screen is built from the database afterwards, not
                                    // from this JSON.
                                    cashAdvance.store(getApplicationContext());
                                }
                                litteraHud.setVisibility(View.GONE);
                                loadingLayout.setVisibility(View.GONE);
                                // Runs once after the whole array has been stored, so the grouping
                                // sees every new record at the same time.
                                loadCashAdvanceInfo();
                            }

                            // Covers both a 200 reply with no "cashAdvanceLogs" key and one with
                            // an empty array.
                            if (!hasCashAdvanceLog) {
                                //show empty state
                                litteraHud.setVisibility(View.GONE);
                                loadingLayout.setVisibility(View.GONE);
                                noExpenseIcon.setVisibility(View.VISIBLE);
                                noCashAdvanceLabel.setVisibility(View.VISIBLE);
                                refreshButton.setVisibility(View.VISIBLE);
                                loadingLayout.setVisibility(View.VISIBLE);
                                if (swipeRefreshLayout.isRefreshing()) {
                                    swipeRefreshLayout.setRefreshing(false);
                                }
                            }

                        } else if ("409".equals(status)) {
                            // Statuses 409 and 404 show the same "statuschanged" toast and only
                            // clear the loaders. The empty state is not shown in these two cases.
                            Toast.makeText(getApplicationContext(), OPLanguageHandler.getInstance(getApplicationContext())
                                    .getStringValue("statuschanged"), Toast.LENGTH_SHORT).show();
                            litteraHud.setVisibility(View.GONE);
                            loadingLayout.setVisibility(View.GONE);
                            if (swipeRefreshLayout.isRefreshing()) {
                                swipeRefreshLayout.setRefreshing(false);
                            }
                        } else if ("403".equals(status)) {
                            //session expired
                            litteraHud.setVisibility(View.GONE);
                            loadingLayout.setVisibility(View.GONE);
                            if (swipeRefreshLayout.isRefreshing()) {
                                swipeRefreshLayout.setRefreshing(false);
                            }
                            // Statuses 403 and 401 are handled the same way: the loaders are
                            // cleared first, then the shared session-expired dialog is opened with
                            // this activity as its host.
                            Utils.showSessionExpiredDialog(this);
                        } else if ("401".equals(status)) {
                            //session expired
                            litteraHud.setVisibility(View.GONE);
                            loadingLayout.setVisibility(View.GONE);
                            if (swipeRefreshLayout.isRefreshing()) {
                                swipeRefreshLayout.setRefreshing(false);
                            }
                            Utils.showSessionExpiredDialog(this);
                        } else if ("404".equals(status)) {
                            Toast.makeText(getApplicationContext(), OPLanguageHandler.getInstance(getApplicationContext())
                                    .getStringValue("statuschanged"), Toast.LENGTH_SHORT).show();
                            litteraHud.setVisibility(View.GONE);
                            loadingLayout.setVisibility(View.GONE);
                            if (swipeRefreshLayout.isRefreshing()) {
                                swipeRefreshLayout.setRefreshing(false);
                            }
                        } else if ("405".equals(status)) {
                            Toast.makeText(getApplicationContext(), OPLanguageHandler.getInstance(getApplicationContext())
                                    .getStringValue("invalid_operation_toast"), Toast.LENGTH_SHORT).show();
                            litteraHud.setVisibility(View.GONE);
                            loadingLayout.setVisibility(View.GONE);
                            if (swipeRefreshLayout.isRefreshing()) {
                                swipeRefreshLayout.setRefreshing(false);
                            }
                        } else {
                            // Catches every status not matched above, including a reply with no
                            // status. It is the only status branch that shows the empty state with
                            // the refresh button.
                            Toast.makeText(getApplicationContext(), OPLanguageHandler.getInstance(getApplicationContext())
                                    .getStringValue("sorry_problem_toast"), Toast.LENGTH_SHORT).show();
                            litteraHud.setVisibility(View.GONE);
                            loadingLayout.setVisibility(View.GONE);
                            if (swipeRefreshLayout.isRefreshing()) {
                                swipeRefreshLayout.setRefreshing(false);
                            }
                            //show empty state
                            noExpenseIcon.setVisibility(View.VISIBLE);
                            noCashAdvanceLabel.setVisibility(View.VISIBLE);
                            refreshButton.setVisibility(View.VISIBLE);
                            loadingLayout.setVisibility(View.VISIBLE);
                        }
                    } catch (JSONException e) {
                        Toast.makeText(getApplicationContext(), OPLanguageHandler.getInstance(getApplicationContext())
                                .getStringValue("cannot_parse_data_toast"), Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                        //show empty state
                        litteraHud.setVisibility(View.GONE);
                        loadingLayout.setVisibility(View.GONE);
                        if (swipeRefreshLayout.isRefreshing()) {
                            swipeRefreshLayout.setRefreshing(false);
                        }
                        noExpenseIcon.setVisibility(View.VISIBLE);
                        noCashAdvanceLabel.setVisibility(View.VISIBLE);
                        refreshButton.setVisibility(View.VISIBLE);
                        loadingLayout.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                Toast.makeText(getApplicationContext(), OPLanguageHandler.getInstance(getApplicationContext())
                        .getStringValue("toast_connection_problem_message"), Toast.LENGTH_SHORT).show();
                //show empty state
                litteraHud.setVisibility(View.GONE);
                loadingLayout.setVisibility(View.GONE);
                if (swipeRefreshLayout.isRefreshing()) {
                    swipeRefreshLayout.setRefreshing(false);
                }
                noExpenseIcon.setVisibility(View.VISIBLE);
                noCashAdvanceLabel.setVisibility(View.VISIBLE);
                refreshButton.setVisibility(View.VISIBLE);
                loadingLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Builds one parent wrapper per unique date. Each child is added to every wrapper whose date
     * key is contained in its own date text, and the first match is flagged onTop. For example,
     * dates D1 and D2 with advances A(D1), B(D1) and C(D2) give D1 → A(onTop), B, then total, and
     * D2 → C(onTop), then total. With no records, only the empty state is shown, and the previous
     * wrapper list and adapter are left as they were.
     */
    private void loadCashAdvanceInfo() {
        List<CashAdvanceInfo> cashAdvances = OPDatabaseHandler.getInstance(getApplicationContext()).getCashAdvanceList(null);
        if(cashAdvances.size() > 0){
            // The list is cleared here, not before the size check, so an empty database read
            // leaves the old groups in place.
            cashAdvanceWrapperList.clear(); // clear all previous info
            noExpenseIcon.setVisibility(View.GONE);
            noCashAdvanceLabel.setVisibility(View.GONE);
            refreshButton.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.GONE);
            List<String> uniqueCashAdvanceDate = OPDatabaseHandler.getInstance(getApplicationContext()).getUniqueCashAdvanceDateList();
            // The sort is a case-insensitive comparison of the date text, so children inside each
            // group follow the text order of their dates.
            Collections.sort(cashAdvances, (s1, s2) -> s1.getCashAdvanceDate().compareToIgnoreCase(s2.getCashAdvanceDate())); //sort cash advances by date

            for(String date : uniqueCashAdvanceDate){
                CashAdvanceInfoWrapper cashAdvanceInfoWrapper = new CashAdvanceInfoWrapper();
                cashAdvanceInfoWrapper.setCashAdvanceDateCollapse(Utils.getHumanReadableDateFormat(date, getApplicationContext()));
                cashAdvanceInfoWrapper.setExpenseDateExpand(date);
                int numOfDatum = 0;
                for(CashAdvanceInfo cashAdvance : cashAdvances){
                    // The check uses contains, not equals, so a stored date that holds more text
                    // than the day key (for example, a time part) still matches its group.
                    if(cashAdvance.getCashAdvanceDate().contains(date)) {
                        if (numOfDatum == 0) {
                            // The flag is set on the shared CashAdvanceInfo object itself. The
                            // child view holder reads it to draw the row's top divider.
                            cashAdvance.setOnTop(true);
                        }
                        cashAdvanceInfoWrapper.getCashAdvanceExpandList().add(cashAdvance );
                        numOfDatum++;
                    }
                }
                // Called after the group's children are in place. The child binder styles items
                // flagged isTotal as the group's bold summary row.
                cashAdvanceInfoWrapper.addTotalItem();
                cashAdvanceWrapperList.add(cashAdvanceInfoWrapper );
            }

            setupCashAdvanceList();
        }
        else{
            loadingLayout.setVisibility(View.VISIBLE);
            refreshButton.setVisibility(View.VISIBLE);
            noCashAdvanceLabel.setVisibility(View.VISIBLE);
            noExpenseIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Creates a new adapter on each call instead of notifying an existing one. Whichever branch
     * runs, the swipe spinner is stopped afterwards.
     */
    private void setupCashAdvanceList() {
        if(cashAdvanceWrapperList.size() > 0){
            adapter = new CashAdvanceExpandableRecyclerAdapter(getApplicationContext(), cashAdvanceWrapperList);
            recyclerView.setAdapter(adapter);
        }
        else{
            noCashAdvanceLabel.setVisibility(View.VISIBLE);
            refreshButton.setVisibility(View.VISIBLE);
            loadingLayout.setVisibility(View.VISIBLE);
            noExpenseIcon.setVisibility(View.VISIBLE);
        }

        if (swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * One connectivity check decides both paths. When online, the visibility is GONE, so the empty
     * state is hidden and a load with the HUD starts. When offline, the visibility is VISIBLE, so
     * a no-network toast appears and the empty state stays on screen.
     */
    public void onRefreshButtonClick(View view) {
        int visibility = Utils.isOnline(getApplicationContext()) ? View.GONE : View.VISIBLE;
        if (visibility == View.GONE) {
            loadCashAdvances(true);
        } else {
            Toast.makeText(getApplicationContext(), OPLanguageHandler.getStringValue(R.string.toast_no_network), Toast.LENGTH_SHORT).show();
        }
        noExpenseIcon.setVisibility(visibility);
        noCashAdvanceLabel.setVisibility(visibility);
        refreshButton.setVisibility(visibility);
        loadingLayout.setVisibility(visibility);
    }

    /**
     * Binds one row under a date group, either a single advance or the group's total row. Which
     * one it is comes from the flags on the bound CashAdvanceInfo.
     */
    private class CashAdvanceChildViewHolder extends ChildViewHolder {

        private TextView expenseTypeLabel;
        private TextView expenseAmountLabel;
        private View topLine, bottomLine;
        private View mView;

        CashAdvanceChildViewHolder(View itemView) {
            super(itemView);
            expenseTypeLabel = (TextView) itemView.findViewById(R.id.expense_type_label);
            expenseAmountLabel = (TextView) itemView.findViewById(R.id.expense_amount_label);
            topLine = itemView.findViewById(R.id.top_line);
            bottomLine = itemView.findViewById(R.id.bottom_line);
            mView = itemView;
        }

        /**
         * Uses three divider layouts. An onTop row gets both lines. A total row gets the top line
         * only and its amount prefixed by the currency, so currency "X" and a formatted "10.00"
         * show "X 10.00". Any other row gets the bottom line only. onTop is checked first, so it
         * decides the dividers for an item that has both flags.
         */
        public void bind(final CashAdvanceInfo cashAdvance) {
            String currency = Utils.getCurrency(getApplicationContext());
            expenseTypeLabel.setText(cashAdvance.getShipmentNbr());
            if (cashAdvance.isOnTop()) {
                topLine.setVisibility(View.VISIBLE);
                expenseAmountLabel.setText(Utils.formatFieldValue(cashAdvance.getAmount()));
                bottomLine.setVisibility(View.VISIBLE);
            } else if (cashAdvance.isTotal()) {
                topLine.setVisibility(View.VISIBLE);
                expenseAmountLabel.setText(new StringBuilder().append(currency).append(" ")
                        .append(Utils.formatFieldValue(cashAdvance.getAmount())).toString());
                bottomLine.setVisibility(View.GONE);
            } else {
                topLine.setVisibility(View.GONE);
                expenseAmountLabel.setText(Utils.formatFieldValue(cashAdvance.getAmount()));
                bottomLine.setVisibility(View.VISIBLE);
            }

            // Total rows become bold on the group background and get no click handler. Other rows
            // open the form read-only for that advance.
            if (cashAdvance.isTotal()) {
                expenseTypeLabel.setTypeface(null, Typeface.BOLD);
                expenseAmountLabel.setTypeface(null, Typeface.BOLD);
                mView.setBackgroundResource(R.drawable.child_item_expand_bg);
            } else {
                expenseTypeLabel.setTypeface(null, Typeface.NORMAL);
                expenseAmountLabel.setTypeface(null, Typeface.NORMAL);
                mView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), com.adiacipta.whatsnew.R.color.white));
                mView.setOnClickListener(v -> {
                    Intent cashAdvanceFormIntent = new Intent(CashAdvanceFeedActivity.this, CashAdvanceFormActivity.class);
                    cashAdvanceFormIntent.putExtra("cash_advance_read_only", true);
                    // The advance is sent as an Intent extra, so CashAdvanceInfo must be
                    // Serializable or Parcelable for this putExtra overload to compile.
                    cashAdvanceFormIntent.putExtra("cash_advance", cashAdvance);
                    startActivity(cashAdvanceFormIntent);
                    overridePendingTransition(com.adiacipta.paptoslic.R.anim.bottomin, R.anim.normal);
                });
            }
        }
    }

    /**
     * Opens an empty CashAdvanceFormActivity to create an advance. A successful creation is picked
     * up through the CASH_ADVANCE_CREATED receiver.
     */
    public void onPlusButtonClick(View view){
        Intent cashAdvanceFormIntent = new Intent(this, CashAdvanceFormActivity.class);
        startActivity(cashAdvanceFormIntent);
        overridePendingTransition(com.adiacipta.paptoslic.R.anim.bottomin, R.anim.normal);
    }

    /**
     * finish runs before overridePendingTransition so the push-right animation applies to this
     * closing screen.
     */
    public void onBackButtonClick(View view){
        finish();
        overridePendingTransition(com.adiacipta.paptoslic.R.anim.push_right_in, com.adiacipta.paptoslic.R.anim.push_right_out);
    }

    /**
     * The library builds the flat row list from each parent's child list. The casts in the bind
     * methods rely on the parents all being CashAdvanceInfoWrapper and the children all being
     * CashAdvanceInfo, which loadCashAdvanceInfo ensures.
     */
    private class CashAdvanceExpandableRecyclerAdapter extends ExpandableRecyclerAdapter<CashAdvanceParentViewHolder, CashAdvanceChildViewHolder> {
        private final LayoutInflater mInflater;

        /**
         * The inflater is taken from the context passed in, which here is the application context.
         */
        CashAdvanceExpandableRecyclerAdapter(Context context, List<ParentListItem> parentItemList) {
            super(parentItemList);
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public CashAdvanceParentViewHolder onCreateParentViewHolder(ViewGroup viewGroup) {
            View view = mInflater.inflate(R.layout.expense_feed_parent_list_item, viewGroup, false);
            return new CashAdvanceParentViewHolder(view);
        }

        @Override
        public CashAdvanceChildViewHolder onCreateChildViewHolder(ViewGroup viewGroup) {
            View view = mInflater.inflate(R.layout.expense_feed_child_list_item, viewGroup, false);
            return new CashAdvanceChildViewHolder(view);
        }

        /**
         * Passes each date group to its holder, which lays out the day, month and total labels.
         */
        @Override
        public void onBindParentViewHolder(CashAdvanceParentViewHolder expenseDateViewHolder, int position, ParentListItem parentListItem) {
            CashAdvanceInfoWrapper cashAdvanceWrapper = (CashAdvanceInfoWrapper) parentListItem;
            expenseDateViewHolder.bind(cashAdvanceWrapper);
        }

        @Override
        public void onBindChildViewHolder(CashAdvanceChildViewHolder expenseListViewHolder, int position, Object childListItem) {
            CashAdvanceInfo cashAdvance = (CashAdvanceInfo) childListItem;
            expenseListViewHolder.bind(cashAdvance);
        }
    }

    /**
     * Date header for one group. Expansion is toggled only by taps on parentLayout, not by the
     * whole item view.
     */
    private class CashAdvanceParentViewHolder extends ParentViewHolder {

        private TextView expenseDateCollapseLabel;
        private TextView expenseDayLabel;
        private TextView expenseMonthLabel;
        private TextView expenseTotalAmountLabel;
        private ImageButton mArrowExpandImageView;
        private LinearLayout parentLayout;
        private View mView;

        CashAdvanceParentViewHolder(View itemView) {
            super(itemView);
            expenseDateCollapseLabel = (TextView) itemView.findViewById(R.id.expense_date_collapse);
            expenseDayLabel = (TextView) itemView.findViewById(R.id.expense_day_label);
            expenseMonthLabel = (TextView) itemView.findViewById(R.id.expense_month_label);
            expenseTotalAmountLabel = (TextView) itemView.findViewById(R.id.expense_total_amount);
            parentLayout = (LinearLayout) itemView.findViewById(R.id.parent_layout);
            expenseTotalAmountLabel.setVisibility(View.VISIBLE);
            mArrowExpandImageView = (ImageButton) itemView.findViewById(R.id.parent_list_item_expand_arrow);
            // Toggles expansion by hand, based on the library's current isExpanded state.
            parentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isExpanded()) {
                        collapseView();
                    } else {
                        expandView();
                    }
                }
            });
            mView = itemView;
        }

        /**
         * Returning false stops the library from toggling on any tap of the item view, so only the
         * listener on parentLayout toggles.
         */
        @Override
        public boolean shouldItemViewClickToggleExpansion() {
            return false;
        }

        /**
         * When expanded, the total label fades in with the jump-in animation, the arrow rotates to
         * 0° and the open background is set. When collapsed, the jump-out animation starts, the
         * label is hidden, the arrow rotates to 180° and the collapsed background is set.
         */
        @Override
        public void onExpansionToggled(boolean expanded) {
            if (expanded) {
                expenseTotalAmountLabel.setVisibility(View.VISIBLE);
                Animation expense_amount_label_anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.hyperspace_jump_in);
                expenseTotalAmountLabel.startAnimation(expense_amount_label_anim);
                mArrowExpandImageView.animate().rotation(0).start();
                mView.setBackgroundResource(R.drawable.edit_text_white_bg_rounded);
            } else {
                Animation expense_amount_label_anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.hyperspace_jump_out);
                expenseTotalAmountLabel.startAnimation(expense_amount_label_anim);
                expenseTotalAmountLabel.setVisibility(View.GONE);
                mArrowExpandImageView.animate().rotation(180).start();
                mView.setBackgroundResource(R.drawable.parent_item_expand_bg);
            }
        }

        /**
         * Expects the expand date to split on "-" into at least three parts, with part 2 as the
         * day number. It also expects the readable date to split on spaces into at least three
         * parts, with parts 1 and 2 forming the month label. Shorter strings throw
         * ArrayIndexOutOfBoundsException.
         */
        public void bind(CashAdvanceInfoWrapper cashAdvanceWrapper) {
            String expenseDateExpand = cashAdvanceWrapper.getCashAdvanceDateExpand();
            String[] expenseDateExpandArr = expenseDateExpand.split("-");
            expenseDayLabel.setText(getDayOfWeek(expenseDateExpand));
            expenseDateCollapseLabel.setText(expenseDateExpandArr[2]);
            String[] expenseDateCollapseArr = cashAdvanceWrapper.getCashAdvanceDateCollapse().split(" ");
            expenseMonthLabel.setText(new StringBuilder().append(expenseDateCollapseArr[1]).append(" ").append(expenseDateCollapseArr[2]).toString());
            // Shows the wrapper's total amount in the header, formatted by Utils.formatFieldValue.
            expenseTotalAmountLabel.setText(Utils.formatFieldValue(cashAdvanceWrapper.getTotalAmount()));
        }
    }

    /**
     * Parses "year-month-day" into a Calendar and maps its DAY_OF_WEEK number to a name through
     * Utils. The month is reduced by one because Calendar months start at 0, so the text "03"
     * becomes 2. Non-numeric parts throw NumberFormatException.
     */
    public String getDayOfWeek(String date) {
        String[] dateArr = date.split("-");
        // Starts from the current instant, so the time of day is kept while only the year, month
        // and day are replaced.
        Calendar calendar = Calendar.getInstance();
        int month = Integer.parseInt(dateArr[1]) - 1;
        int day = Integer.parseInt(dateArr[2]);
        int year = Integer.parseInt(dateArr[0]);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        calendar.set(Calendar.YEAR, year);
        int intDayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        return Utils.getDayOfWeekName(getApplicationContext(), intDayOfWeek);
    }
}
