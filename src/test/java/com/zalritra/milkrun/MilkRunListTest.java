/*
 * Checks that tapping the milk-run row in the main tab's shipment list opens the slim
 * proof-of-delivery screen with that run's data. setUp writes the session token into the app's
 * shared data and stores labels before the main tab is built, so the list loads from the
 * BackendServer as a signed-in driver would. The test then rebuilds the started intent as an
 * activity to read its fields.
 */
package com.zalritra.milkrun;

import static com.zalritra.testing.AppTestSupport.context;
import static com.zalritra.testing.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.zalritra.bean.ShipmentInfoMilkRun;
import com.zalritra.delivery.MainTabActivity;
import com.zalritra.delivery.R;
import com.zalritra.delivery.ShareDataUtils;
import com.zalritra.delivery.UpdatePodSlimMilkrunActivity;
import com.zalritra.testing.AppTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.backend.BackendServer;

/** Job B.18: a milk run opens from the shipment list on its proof-of-delivery screen. */
@RunWith(RobolectricTestRunner.class)
public class MilkRunListTest {

    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.startBackend();
        // The token goes under the "InsightSCSSP" store and "token" key, where the app reads it.
        ShareDataUtils.setSharedStringData(context(), "InsightSCSSP", "token", "seed-token-agus-0001");
        AppTestSupport.storeLabels(server, "en");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Returns the first adapter position whose item is a ShipmentInfoMilkRun, or -1 when there is
     * none, including an empty list.
     */
    private static int milkRunRow(ListView list) {
        for (int row = 0; row < list.getAdapter().getCount(); row++) {
            if (list.getAdapter().getItem(row) instanceof ShipmentInfoMilkRun) {
                return row;
            }
        }
        return -1;
    }

    @Test
    public void aMilkRunOpensFromThePendingListOnItsPodScreen() {
        MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().visible().get();
        ListView list = main.findViewById(R.id.datalist);
        // The wait needs a position above 0, so at least one other row must sit before the milk
        // run; a run at row 0 would never satisfy it.
        waitFor(() -> milkRunRow(list) > 0);
        // Both the position and the id are the row index.
        list.performItemClick(null, milkRunRow(list), milkRunRow(list));
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(UpdatePodSlimMilkrunActivity.class.getName(), started.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(UpdatePodSlimMilkrunActivity.class, started).setup().get();
        // The carton count and the "Load" button label come from the run's seeded state.
        assertEquals("10", ((TextView) screen.findViewById(R.id.update_cartoncount)).getText().toString());
        assertEquals("Load", ((Button) screen.findViewById(R.id.btn_load_unload)).getText().toString());
    }

}
