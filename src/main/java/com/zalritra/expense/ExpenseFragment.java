package com.zalritra.expense;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalritra.bean.OPExpenseInfo;
import com.zalritra.delivery.R;
import com.zalritra.delivery.Utils;
import com.zalritra.lang.OPLanguageHandler;
import com.zalritra.tools.OPDatabaseHandler;

import java.util.List;

/**
 * One tab of the expense feed: the stored expenses not yet on the server ("fragment_type" =
 * "fragment_type_pending", id -1) or those the server took ("fragment_type_submitted"). A tap
 * opens the expense in the form: a pending one to be submitted again, a submitted one read-only.
 */
public class ExpenseFragment extends Fragment {

    /** Implemented by the activity that holds the tabs. */
    public interface ExpenseFragmentListener {
        void onActivityNeedFinish();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_expense, container, false);
        // Needs arguments to be set. A missing or other "fragment_type" counts as submitted.
        boolean pending = "fragment_type_pending".equals(getArguments().getString("fragment_type"));
        // The condition is appended to the query: pending expenses carry id -1. The list is read
        // once each time the view is created.
        final List<OPExpenseInfo> expenses = OPDatabaseHandler.getInstance(getContext())
                .getExpenseList(pending ? "AND id = -1" : "AND id != -1");

        TextView emptyLabel = view.findViewById(R.id.empty_expense_label);
        emptyLabel.setText(OPLanguageHandler.getInstance(getContext()).getStringValue("no_expense_label",
                getString(R.string.no_expense_label)));
        // The empty label and the list share the screen, so the label shows only when nothing was
        // found.
        emptyLabel.setVisibility(expenses.isEmpty() ? View.VISIBLE : View.GONE);

        ListView list = view.findViewById(R.id.expense_list);
        list.setAdapter(new ExpenseAdapter(getContext(), expenses));
        list.setOnItemClickListener((parent, item, position, id) -> {
            Intent intent = new Intent(getActivity(), ExpenseFormActivity.class);
            // The position matches the list given to the adapter, so the tapped row's expense is
            // passed.
            intent.putExtra("expense_info", expenses.get(position));
            // Submitted expenses open read-only; pending ones can be edited and sent again.
            intent.putExtra("expense_form_read_only", !pending);
            intent.putExtra("fromFeed", "1");
            // Opened from the pending-expense reminder: the form checks the session for it.
            if (getActivity().getIntent().hasExtra("pending_intent_pending_expense")) {
                intent.putExtra("pending_intent_pending_expense", "1");
            }
            startActivity(intent);
        });
        return view;
    }

    /** Rows of category, amount with currency, and date. */
    private static class ExpenseAdapter extends ArrayAdapter<OPExpenseInfo> {

        ExpenseAdapter(Context context, List<OPExpenseInfo> expenses) {
            super(context, R.layout.expense_list_item, expenses);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused, so every field is set again for each position.
            View row = convertView != null ? convertView
                    : LayoutInflater.from(getContext()).inflate(R.layout.expense_list_item, parent, false);
            OPExpenseInfo expense = getItem(position);
            ((TextView) row.findViewById(R.id.expense_item_type)).setText(expense.getType());
            ((TextView) row.findViewById(R.id.expense_item_amount)).setText(expense.getExpenseCurrency() + " "
                    + Utils.formatFieldValue(expense.getAmount()));
            ((TextView) row.findViewById(R.id.expense_item_date)).setText(
                    Utils.getHumanReadableDateFormat(expense.getDate(), getContext()));
            return row;
        }
    }
}
