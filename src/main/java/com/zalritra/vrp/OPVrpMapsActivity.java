/*
 * Shows a milk run's route screen. onCreate adds the map fragment, reads the milk run from the
 * intent, sorts a copy of its shipments by leg number and then sequence number, and adds one
 * numbered TextView per stop to the layout's list. The extra must be present, because the milk run
 * is used without a null check.
 */
package com.zalritra.vrp;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zalritra.bean.ShipmentInfo;
import com.zalritra.bean.ShipmentInfoMilkRun;
import com.zalritra.delivery.R;
import com.zalritra.helper.OPWorkaroundMapFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A milk run's route (extra "shipment_milk_run"): the map, and below it the drop-off stops in
 * route order (leg, then sequence), one "n. name, address (shipment number)" line each.
 */
public class OPVrpMapsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vrp_maps);
        // After recreation the fragment manager restores the map itself, so adding it again would
        // stack a second map.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.vrp_map_container, new OPWorkaroundMapFragment()).commit();
        }
        ShipmentInfoMilkRun milkRun = getIntent().getParcelableExtra("shipment_milk_run");
        // The sort works on a new list, leaving the milk run's own list in its order.
        List<ShipmentInfo> stops = new ArrayList<>(milkRun.getMilkRunShipmentList());
        Collections.sort(stops, new Comparator<ShipmentInfo>() {
            @Override
            public int compare(ShipmentInfo a, ShipmentInfo b) {
                int byLeg = Integer.compare(a.getLegNbr(), b.getLegNbr());
                // For example, (leg 1, sequence 3) comes before (leg 2, sequence 1), and within
                // leg 1 sequence 2 comes before sequence 3.
                return byLeg != 0 ? byLeg : Integer.compare(a.getSequenceNum(), b.getSequenceNum());
            }
        });
        LinearLayout list = (LinearLayout) findViewById(R.id.vrp_stop_list);
        for (int i = 0; i < stops.size(); i++) {
            TextView stop = new TextView(this);
            stop.setPadding(0, 8, 0, 8);
            // Numbering starts at 1, giving for example "1. Depot, Main Road (SHP-1001)".
            stop.setText((i + 1) + ". " + place(stops.get(i).getTo()) + " (" + stops.get(i).getShipmentNumber() + ")");
            list.addView(stop);
        }
    }

    private static String place(JsonObject place) {
        if (place == null) {
            return "--";
        }
        String name = place.has("name") ? place.get("name").getAsString() : "";
        // With no address only the name is shown; with an address but no name the text starts with
        // ", ".
        return place.has("address") ? name + ", " + place.get("address").getAsString() : name;
    }
}
