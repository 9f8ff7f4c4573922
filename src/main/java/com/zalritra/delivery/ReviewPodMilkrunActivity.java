/*
 * Builds its whole layout in code: a vertical LinearLayout inside a ScrollView, filled one
 * TextView at a time through addRow. The rows are a title, then for each shipment of the run a
 * number-and-status row, a picked-up/delivered count row and, when known, a recipient row. A click
 * on the scroll view finishes the activity.
 */
package com.zalritra.delivery;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalritra.bean.ShipmentInfo;
import com.zalritra.bean.ShipmentInfoMilkRun;
import com.zalritra.lang.OPLanguageHandler;

/**
 * Read-only review of a milk run's proof of delivery (extra "shipment_milk_run"): per shipment its
 * status, picked-up and delivered counts and recipient. A tap closes it.
 */
public class ReviewPodMilkrunActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The extra must be present, and its shipment list non-null, for the loop below to run.
        ShipmentInfoMilkRun milkRun = getIntent().getParcelableExtra("shipment_milk_run");
        OPLanguageHandler labels = OPLanguageHandler.getInstance(getApplicationContext());
        LinearLayout rows = new LinearLayout(this);
        rows.setOrientation(LinearLayout.VERTICAL);
        // Padding values here and in addRow are raw pixels, not dp.
        rows.setPadding(32, 32, 32, 32);
        addRow(rows, labels.getStringValue("multi_drop_title_label", "Milk run"));
        for (ShipmentInfo shipment : milkRun.getMilkRunShipmentList()) {
            addRow(rows, shipment.getShipmentNumber() + ": " + shipment.getShipmentStatus());
            addRow(rows, labels.getStringValue("actual_pickup", "Picked up") + ": " + shipment.getPickupUnitCount()
                    + ", " + labels.getStringValue("actual_delivery", "Delivered") + ": " + shipment.getDeliveredUnitCount());
            // A shipment with no recipient name gets two rows instead of three.
            if (shipment.getRecipientName() != null) {
                addRow(rows, labels.getStringValue("recipienttv", "Recipient") + ": " + shipment.getRecipientName());
            }
        }
        ScrollView scroll = new ScrollView(this);
        scroll.addView(rows);
        // The closing click listener sits on the scroll view itself, the outermost view of the
        // screen.
        scroll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setContentView(scroll);
    }

    /**
     * Rows appear in the order of the calls, each with 8 px above and below its text.
     */
    private void addRow(LinearLayout rows, String text) {
        TextView row = new TextView(this);
        row.setText(text);
        row.setPadding(0, 8, 0, 8);
        rows.addView(row);
    }
}
