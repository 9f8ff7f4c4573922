/*
 * Reads the shipment from the "shipment_info" parcelable extra and fills three text views from it,
 * each label looked up through OPLanguageHandler with an English fallback; the close button ends
 * the activity.
 */
package com.zalritra.delivery;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.zalritra.bean.ShipmentInfo;
import com.zalritra.lang.OPLanguageHandler;

/**
 * Read-only review of a finished POD ("shipment_info"; "dialog" = "yes" when opened as a dialog
 * from the list): the shipment, its status, count, recipient and dates.
 */
public class OPReviewPodActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_review_pod);
        // The close-on-outside-touch setting is on only when "dialog" is exactly "yes"; a missing
        // extra or any other value leaves it off.
        setFinishOnTouchOutside("yes".equals(getIntent().getStringExtra("dialog")));
        // The extra must be present: the lines below call the shipment's getters directly.
        ShipmentInfo shipmentInfo = getIntent().getParcelableExtra("shipment_info");
        // Each label is fetched by key with the given fallback text; a null recipient name or
        // delivery date is shown as "-".
        OPLanguageHandler labels = OPLanguageHandler.getInstance(getApplicationContext());
        ((TextView) findViewById(R.id.review_shipment_number)).setText(shipmentInfo.getShipmentNumber());
        ((TextView) findViewById(R.id.review_details)).setText(
                labels.getStringValue("review_status_label", "Status") + ": " + shipmentInfo.getShipmentStatus() + "\n"
                + labels.getStringValue("pod_count_label", "Number of cartons") + ": " + shipmentInfo.getUpdateCount() + "\n"
                + labels.getStringValue("pod_recipient_label", "Recipient name") + ": "
                + (shipmentInfo.getRecipientName() == null ? "-" : shipmentInfo.getRecipientName()) + "\n"
                + labels.getStringValue("review_delivery_date_label", "Delivered") + ": "
                + (shipmentInfo.getDeliveryDate() == null ? "-" : shipmentInfo.getDeliveryDate()));
        findViewById(R.id.review_close_button).setOnClickListener(v -> finish());
        ((TextView) findViewById(R.id.review_close_button)).setText(labels.getStringValue("close_button", "Close"));
    }
}
