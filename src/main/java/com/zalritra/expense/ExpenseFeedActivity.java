/*
 * Shows two tabs of ExpenseFragment under a localized title: the pending type at position 0 and
 * the submitted type at position 1. onCreate wires the views, registers a receiver for the
 * expense-created broadcast, then calls setupViewPager. The receiver calls setupViewPager again
 * whenever that broadcast arrives, so the tabs are rebuilt after a new expense, and the receiver
 * is unregistered in onDestroy. The back button and the fragments' finish callback both close the
 * screen with the same slide animation, and the plus button opens the expense form.
 */
package com.zalritra.expense;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.zalritra.delivery.R;
import com.zalritra.delivery.Utils;
import com.zalritra.lang.OPLanguageHandler;

import java.util.ArrayList;
import java.util.List;

public class ExpenseFeedActivity extends AppCompatActivity implements ExpenseFragment.ExpenseFragmentListener, View.OnClickListener {

    private TextView titleLabel;
    private Button addExpenseButton;
    private Button backButton;
    private TabLayout tabs;
    private ViewPager mViewPager;
    private CreateExpenseReceiver createExpenseReceiver;
    /**
     * Only broadcasts whose action equals this string reach CreateExpenseReceiver.
     */
    private IntentFilter createExpenseIntentFilter = new IntentFilter("com.zalritra.delivery.EXPENSE_CREATED");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView or Android throws, so both calls
        // stay above it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        setContentView(R.layout.activity_expense_feed);

        Typeface mTypeFace;

        mTypeFace = Typeface.createFromAsset(getAssets(), "HurmeGeometricSans-Bold.ttf");

        titleLabel = (TextView) findViewById(R.id.title_label);
        tabs = (TabLayout) findViewById(R.id.tabs);
        mViewPager = (ViewPager) findViewById(R.id.container_pager);

        titleLabel.setTypeface(mTypeFace);

        backButton = (Button) findViewById(R.id.back_btn);
        backButton.setOnClickListener(this);

        // The text is looked up by key in the language handler, so the title follows the language
        // chosen in the app rather than Android string resources.
        titleLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("title_expense_feeds"));

        tabs.setTabTextColors(ContextCompat.getColorStateList(getApplicationContext(), R.color.tab_selector));
        tabs.setSelectedTabIndicatorColor(ContextCompat.getColor(getApplicationContext(), R.color.indicator));

        createExpenseReceiver = new CreateExpenseReceiver();
        // The receiver is registered here and unregistered in onDestroy, so it stays active for
        // the activity's whole life, including while paused, and a broadcast then still rebuilds
        // the pager.
        registerReceiver(createExpenseReceiver, createExpenseIntentFilter);

        setupViewPager();
    }

    /**
     * Builds a new adapter with two ExpenseFragment instances that differ only in their
     * fragment_type argument, then attaches it to the pager and the tabs. Because
     * CreateExpenseReceiver also calls this, each later call replaces the previous adapter.
     */
    private void setupViewPager() {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());

        ExpenseFragment ef = new ExpenseFragment();

        Bundle args = new Bundle();
        // The fragment reads this key to choose its list. The order of addFrag calls fixes pending
        // at position 0, and the page listener below relies on that.
        args.putString("fragment_type", "fragment_type_pending");
        ef.setArguments(args);
        adapter.addFrag(ef, OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("expense_tab_pending"));

        ExpenseFragment efs = new ExpenseFragment();

        Bundle args2 = new Bundle();
        args2.putString("fragment_type", "fragment_type_submitted");
        efs.setArguments(args2);
        adapter.addFrag(efs, OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("expense_tab_submitted"));
        adapter.notifyDataSetChanged();

        mViewPager.setAdapter(adapter);
        // setupWithViewPager builds the tabs from the adapter's page titles, so it must come after
        // setAdapter.
        tabs.setupWithViewPager(mViewPager);

        addExpenseButton = (Button) findViewById(R.id.plus_btn);
        addExpenseButton.setOnClickListener(this);

        // Only the presence of the fromForm extra is checked, not its value; when it is present
        // the plus button is hidden.
        if(getIntent().hasExtra("fromForm")) {
            addExpenseButton.setVisibility(View.GONE);
        }

        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Any position other than 0 is logged as Submitted, which matches the tab order
                // set above.
                if(position != 0) {
                    //not pending
                    Utils.recordScreenViewForFirebaseAnalytics(ExpenseFeedActivity.this, "Expense Log Feed: Submitted");
                } else {
                    Utils.recordScreenViewForFirebaseAnalytics(ExpenseFeedActivity.this, "Expense Log Feed: Pending");
                }
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();

        // This runs on every resume, so coming back from the form also counts as a view; tab
        // switches are logged separately by the page listener.
        Utils.recordScreenViewForFirebaseAnalytics(this, "Expense Log Feed", getClass().getSimpleName());

    }

    @Override
    protected void onDestroy() {
        // unregisterReceiver throws if the receiver was never registered, and this check covers
        // the case where it was never created.
        if(createExpenseReceiver != null) {
            unregisterReceiver(createExpenseReceiver);
        }

        super.onDestroy();
    }

    @Override
    public void onActivityNeedFinish() {
        // An ExpenseFragment calls this through ExpenseFragmentListener. It closes the screen with
        // the same slide-right transition as the back button, and the transition is set after
        // finish so it replaces the default one.
        finish();
        overridePendingTransition(com.adiacipta.paptoslic.R.anim.push_right_in, com.adiacipta.paptoslic.R.anim.push_right_out);
    }

    /**
     * Holds fragments and their tab titles in two parallel lists that must keep the same length
     * and order, because getItem and getPageTitle both index them by position.
     */
    private class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();
        /**
         * Offset added to the position in getItemId. FragmentPagerAdapter finds an existing
         * fragment by its item id, so shifting this makes it create new fragments. Example: with
         * two pages and baseId 0 the ids are 0 and 1; notifyChangeInPosition(1) sets baseId to
         * 0+2+1=3, so the ids become 3 and 4 and match no earlier fragment.
         */
        private long baseId = 0;

        ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        @Override
        public long getItemId(int position) {
            // give an ID different from Position when position has been changed
            return baseId + position;
        }

        /**
         * Appends to both lists together so their positions stay paired. It does not notify the
         * pager; setupViewPager calls notifyDataSetChanged itself.
         */
        void addFrag(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }

        /**
         * Notify that the position of a fragment has been changed.
         * Create a new ID for each position to force recreation of the fragment
         * @param n number of items which have been changed
         */
        void notifyChangeInPosition(int n) {
            // shift the ID returned by getItemId outside the range of all previous fragments
            baseId += getCount() + n;
        }

        /**
         * An out-of-range index, negative ones included, removes nothing, but the pager is still
         * notified. Later items shift down while their ids stay baseId plus position, so call
         * notifyChangeInPosition too when the pager must build fresh fragments.
         */
        void removeFragment(int index) {
            if(index > -1 && index < mFragmentList.size()) {
                mFragmentList.remove(index);
                mFragmentTitleList.remove(index);
            }

            notifyDataSetChanged();
        }

        /**
         * Empties both lists, so getCount returns zero, and then tells the pager.
         */
        void removeAllFragments() {
            mFragmentList.clear();
            mFragmentTitleList.clear();

            notifyDataSetChanged();
        }
    }

    /**
     * Context-registered receivers run on the main thread by default, so setupViewPager can touch
     * the views directly. Each broadcast replaces the adapter and both fragments.
     */
    private class CreateExpenseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            System.out.println("IKT-ExpenseFeedActivity Expense Created receiver..");

            setupViewPager();
        }
    }

    @Override
    public void onClick(View v) {
        // One handler serves the back and plus buttons, chosen by view id; clicks from any other
        // view do nothing.
        switch(v.getId()) {
            case R.id.back_btn:
                finish();
                overridePendingTransition(com.adiacipta.paptoslic.R.anim.push_right_in, com.adiacipta.paptoslic.R.anim.push_right_out);
                break;
            case R.id.plus_btn:
                Intent intent = new Intent(this, ExpenseFormActivity.class);
                startActivity(intent);
                // The form slides in from the bottom while this screen keeps its normal animation.
                // The feed stays open beneath the form, and its receiver stays registered.
                overridePendingTransition(com.adiacipta.paptoslic.R.anim.bottomin, R.anim.normal);
                break;
        }
    }
}
