/*
 * Builds the list of shipments to tag from the intent, shows their numbers, and offers the stored
 * tag profiles in a spinner. On the assign button it writes one queue row per shipment and then
 * finishes. Each row carries the typed tag in general_1, the chosen profile in general_2 and the
 * stored position. When the device is online the queue is sent at once; otherwise a toast tells
 * the driver the rows were saved.
 */
package com.zalritra.tag;

import android.content.ContentValues;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zalritra.bean.OPSettingInfo;
import com.zalritra.bean.ShipmentInfo;
import com.zalritra.bean.ShipmentInfoMilkRun;
import com.zalritra.delivery.R;
import com.zalritra.delivery.ShareDataUtils;
import com.zalritra.delivery.Utils;
import com.zalritra.lang.OPLanguageHandler;
import com.zalritra.tools.OPDatabaseHandler;
import com.zalritra.tools.OPQueueHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * DC users: assigns a sensor tag to a shipment ("shipment_info"), or to every shipment of a milk
 * run ("shipment_milk_run"), with one of the driver's tag profiles. The assignment goes through
 * the offline queue ("sensor_tag_assignment").
 */
public class OPTagAssignmentActivity extends AppCompatActivity {

    private final List<ShipmentInfo> shipments = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tag_assignment);
        ShipmentInfo shipmentInfo = getIntent().getParcelableExtra("shipment_info");
        ShipmentInfoMilkRun milkRun = getIntent().getParcelableExtra("shipment_milk_run");
        StringBuilder numbers = new StringBuilder();
        // A single shipment takes precedence when both extras are present. With neither, the list
        // stays empty, and assigning then queues nothing but still finishes the screen.
        if (shipmentInfo != null) {
            shipments.add(shipmentInfo);
        } else if (milkRun != null) {
            shipments.addAll(milkRun.getMilkRunShipmentList());
        }
        for (ShipmentInfo shipment : shipments) {
            // Joins the numbers with ", " and no leading separator; for example, shipments S1 and
            // S2 show as "S1, S2".
            numbers.append(numbers.length() > 0 ? ", " : "").append(shipment.getShipmentNumber());
        }
        final OPLanguageHandler labels = OPLanguageHandler.getInstance(getApplicationContext());
        ((TextView) findViewById(R.id.tag_shipment_label)).setText(numbers);
        final EditText tagField = (EditText) findViewById(R.id.tag_address_field);
        tagField.setHint(labels.getStringValue("sensor_tag_hint", "Sensor tag"));
        final Spinner profiles = (Spinner) findViewById(R.id.tag_profile_spinner);
        String stored = ShareDataUtils.getSharedStringData(this, "InsightSCSSP", "sensortag_profile");
        profiles.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,
                stored == null || stored.isEmpty() ? new String[0] : stored.split(",")));
        Button assign = (Button) findViewById(R.id.tag_assign_button);
        assign.setText(labels.getStringValue("assign_tag_button", "Assign tag"));
        assign.setOnClickListener(v -> {
            String tag = tagField.getText().toString().trim();
            // The tag is trimmed first, so a tag of only spaces is refused and the screen stays
            // open.
            if (tag.isEmpty()) {
                Toast.makeText(this, labels.getStringValue("sensor_tag_required_toast", "Please enter the sensor tag"), Toast.LENGTH_SHORT).show();
                return;
            }
            for (ShipmentInfo shipment : shipments) {
                ContentValues values = new ContentValues();
                values.put("tag", "sensor_tag_assignment");
                values.put("shipment_id", shipment.getId());
                values.put("shipment_number", shipment.getShipmentNumber());
                values.put("general_1", tag);
                // With no profile selected, the column gets an empty string rather than null.
                values.put("general_2", profiles.getSelectedItem() == null ? "" : profiles.getSelectedItem().toString());
                values.put("latitude", OPSettingInfo.getLatitude(this));
                values.put("longitude", OPSettingInfo.getLongitude(this));
                OPDatabaseHandler.getInstance(this).addQueueItem(values);
            }
            // The rows are written before this check, so they stay in the queue either way; only
            // sending them now depends on the network.
            if (Utils.isOnline(this)) {
                OPQueueHandler.getInstance().processQueue(getApplicationContext());
            } else {
                Toast.makeText(this, labels.getStringValue("toast_no_network_add_to_queue", "No network: saved in the queue"), Toast.LENGTH_LONG).show();
            }
            finish();
        });
    }
}
