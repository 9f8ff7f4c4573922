/*
 * Builds a one-column list picker from a type string in the launching intent. Each branch sets the
 * title through the language handler, falling back to a resource string, and fills one shared
 * options list. Where a choice is allowed, the branch also installs a click listener that hands
 * the chosen value back through finishWith. The adapter is attached last over that same list, so
 * later refills show up after a notify. Branches are tested in order, so the readOnly extra wins
 * over every type except currency and expense.
 */
package com.zalritra.epod;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalritra.bean.OPExpenseInfo;
import com.zalritra.bean.ShipmentInfo;
import com.zalritra.delivery.R;
import com.zalritra.expense.ExpenseService;
import com.zalritra.lang.OPLanguageHandler;
import com.zalritra.tools.OPDatabaseHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One picker for the choices the forms ask for, by "reason_code_dialog_type": a currency
 * (returns "expenseCurrency"), an expense category (returns "expenseType"), one of the stored
 * shipments (returns "shipmentNum" and "shipmentId"; with "readOnly", only the given expense's
 * shipments, shown without a choice), a count exception reason or a SKU's exception reason
 * (both return "reasonCode").
 */
public class ReasonCodeDialogActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reason_code_dialog);
        // A missing or unknown type without the readOnly extra matches no branch, so the list
        // stays empty, no click listener is set and nothing is returned.
        String type = getIntent().getStringExtra("reason_code_dialog_type");
        TextView titleLabel = findViewById(R.id.reason_code_title_label);
        ListView optionList = findViewById(R.id.reason_code_list);
        List<String> options = new ArrayList<>();

        if ("reason_code_dialog_type_currency".equals(type)) {
            titleLabel.setText(OPLanguageHandler.getInstance(this).getStringValue("select_currency_label",
                    getString(R.string.select_currency_label)));
            options.addAll(Arrays.asList(getResources().getStringArray(R.array.currency_options)));
            // The listener reads options at tap time, so the row position maps straight to the
            // string shown in that row.
            optionList.setOnItemClickListener((parent, view, position, id) ->
                    finishWith(new Intent().putExtra("expenseCurrency", options.get(position))));
        } else if ("reason_code_dialog_type_expense".equals(type)) {
            titleLabel.setText(OPLanguageHandler.getInstance(this).getStringValue("select_expense_type_label",
                    getString(R.string.select_expense_type_label)));
            options.addAll(ExpenseService.getExpenseTypes(this));
            // The cached types show at once; the server's current list replaces them when it comes.
            ExpenseService.loadExpenseTypes(this).then(none -> runOnUiThread(() -> {
                // Cleared and refilled in place rather than replaced, because the adapter and the
                // click listener both hold this same list object.
                options.clear();
                options.addAll(ExpenseService.getExpenseTypes(this));
                ((ArrayAdapter<?>) optionList.getAdapter()).notifyDataSetChanged();
            }));
            optionList.setOnItemClickListener((parent, view, position, id) ->
                    finishWith(new Intent().putExtra("expenseType", options.get(position))));
        } else if (getIntent().hasExtra("readOnly")) {
            // A read-only expense lists its own shipments, to look at only.
            titleLabel.setText(OPLanguageHandler.getInstance(this).getStringValue("select_shipment_label",
                    getString(R.string.select_shipment_label)));
            OPExpenseInfo expense = getIntent().getParcelableExtra("expense_info");
            // No click listener is set in this branch, so tapping a row neither returns a result
            // nor closes the picker.
            options.addAll(expense.getShipmentNumList());
        } else if ("reason_code_dialog_type_expense_shipment_num".equals(type)) {
            titleLabel.setText(OPLanguageHandler.getInstance(this).getStringValue("select_shipment_label",
                    getString(R.string.select_shipment_label)));
            List<ShipmentInfo> shipments = OPDatabaseHandler.getInstance(this).getShipment("");
            for (ShipmentInfo shipment : shipments) {
                // Rows are added in the order of shipments, so a row's position indexes the same
                // shipment in the click listener below, which returns its number together with its
                // id.
                options.add(shipment.getShipmentNumber());
            }
            optionList.setOnItemClickListener((parent, view, position, id) -> finishWith(new Intent()
                    .putExtra("shipmentNum", shipments.get(position).getShipmentNumber())
                    .putExtra("shipmentId", shipments.get(position).getId())));
        } else if ("reason_code_dialog_type_shipment".equals(type)) {
            // A count that differs from the expected one: the six problem reasons (returns "reasonCode").
            OPLanguageHandler labels = OPLanguageHandler.getInstance(this);
            titleLabel.setText(labels.getStringValue("label_reason_code", "Reason code"));
            for (int i = 1; i <= 6; i++) {
                // Keys run from label_order_problem1 to label_order_problem6, and the text shown
                // is also the reasonCode returned, so the result is in the current language.
                options.add(labels.getStringValue("label_order_problem" + i));
            }
            optionList.setOnItemClickListener((parent, view, position, id) ->
                    finishWith(new Intent().putExtra("reasonCode", options.get(position))));
        } else if ("reason_code_dialog_type_sku".equals(type)) {
            // A SKU's exception reason (ExceptionDetailsDialogActivity).
            titleLabel.setText(OPLanguageHandler.getInstance(this).getStringValue("reason_code_title_label",
                    getString(R.string.pod_sku_reason_title)));
            options.addAll(Arrays.asList(getResources().getStringArray(R.array.pod_sku_reason_codes)));
            optionList.setOnItemClickListener((parent, view, position, id) ->
                    finishWith(new Intent().putExtra("reasonCode", options.get(position))));
        }
        // Attached after the branches, so each branch only has to fill options; simple_list_item_1
        // shows each string as one line of text.
        optionList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, options));
    }

    /**
     * Sets RESULT_OK with the chosen extras before finishing, so the caller's onActivityResult
     * receives them; leaving by back gives RESULT_CANCELED with no data.
     */
    private void finishWith(Intent result) {
        setResult(RESULT_OK, result);
        finish();
    }
}
