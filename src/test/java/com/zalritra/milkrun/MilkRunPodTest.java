package com.zalritra.milkrun;

import static com.zalritra.testing.AppTestSupport.context;
import static com.zalritra.testing.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.google.gson.Gson;
import com.zalritra.bean.ShipmentInfo;
import com.zalritra.bean.ShipmentInfoMilkRun;
import com.zalritra.delivery.R;
import com.zalritra.delivery.ShareDataUtils;
import com.zalritra.delivery.UpdatePodMilkrunActivity;
import com.zalritra.testing.AppTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import stub.backend.BackendServer;

/** Jobs B.18, C.21-C.25: proof of delivery of a milk run against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MilkRunPodTest {

    private static final String PHONE = "081311112222";

    private BackendServer server;

    @Before
    public void setUp() {
        server = AppTestSupport.startBackend();
        ShareDataUtils.setSharedStringData(context(), "InsightSCSSP", "token", "seed-token-agus-0001");
        ShareDataUtils.setSharedStringData(context(), "InsightSCSSP", "phoneNumber", PHONE);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private ShipmentInfoMilkRun milkRun(String... ids) {
        List<ShipmentInfo> shipments = new ArrayList<>();
        for (String id : ids) {
            shipments.add(new Gson().fromJson(server.store().shipment(PHONE, id).toString(), ShipmentInfo.class));
        }
        return new ShipmentInfoMilkRun(shipments, true, shipments.get(0).getEtdDate(), "{}", "{}");
    }

    private UpdatePodMilkrunActivity open(ShipmentInfoMilkRun milkRun) {
        Intent intent = new Intent(context(), UpdatePodMilkrunActivity.class).putExtra("shipment_milk_run", milkRun)
                .putExtra("fromList", "briak");
        return Robolectric.buildActivity(UpdatePodMilkrunActivity.class, intent).setup().get();
    }

    private String status(String id) {
        return server.store().shipment(PHONE, id).get("shipmentStatus").getAsString();
    }

    @Test
    public void deliveryPodWithMatchingCountAndRecipientDeliversEveryShipmentOfTheRun() {
        UpdatePodMilkrunActivity screen = open(milkRun("2201", "2202"));
        ((EditText) screen.findViewById(R.id.updatepod_edittext_count)).setText("10");
        ((EditText) screen.findViewById(R.id.updatepod_edittext_recipient)).setText("Sari");
        screen.findViewById(R.id.btn_update).performClick();
        waitFor(() -> screen.isFinishing());
        assertEquals("DELIVERED", status("2201"));
        assertEquals("DELIVERED", status("2202"));
        assertEquals("Sari", server.store().shipment(PHONE, "2202").get("recipientName").getAsString());
    }
}
