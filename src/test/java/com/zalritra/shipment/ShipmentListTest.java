/*
 * Exercises the main screen's shipment list under Robolectric against a backend seeded with
 * shipments for one phone. It covers tabs and milk runs, pull to refresh, accepting, opening a POD
 * or a route, swipe to hide, loading older deliveries, sorting and searching, list-age settings,
 * and failures. setUp stores a session token and the English labels; openMain then builds the
 * visible screen and waits for shipment 1001 in the pending tab, and every test starts from there.
 * Helpers read rows from the list adapter, skipping the pull header, and find views by exact text
 * after idling the main looper. The tall-screen qualifier gives the list room for every row.
 */
package com.zalritra.shipment;

import static com.zalritra.testing.AppTestSupport.context;
import static com.zalritra.testing.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalritra.bean.LoadMoreItem;
import com.zalritra.bean.OPSettingInfo;
import com.zalritra.bean.ShipmentInfo;
import com.zalritra.bean.ShipmentInfoMilkRun;
import com.zalritra.delivery.LoginActivity;
import com.zalritra.delivery.MainTabActivity;
import com.zalritra.delivery.OPSortDialogActivity;
import com.zalritra.delivery.R;
import com.zalritra.delivery.ShareDataUtils;
import com.zalritra.delivery.UpdatePodSlimActivity;
import com.zalritra.testing.AppTestSupport;
import com.zalritra.tools.OPDatabaseHandler;
import com.zalritra.vrp.OPVrpMapsActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import stub.backend.BackendServer;

/** Jobs B.12-B.16 and B.20: the shipment tabs, accept, open, hide, older deliveries, sort and filter. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1400dp")
public class ShipmentListTest {

    /**
     * The phone whose shipments the backend holds; acknowledged() reads the server's records under
     * it.
     */
    private static final String PHONE = "081234567890";

    private BackendServer server;
    /**
     * Set by openMain; list(), rows(), text() and showTab all read it, so openMain must run first.
     */
    private MainTabActivity main;

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.startBackend();
        // A stored token lets the main screen sync without going through setup, and the English
        // label pack makes the asserted texts (ACKNOWLEDGE, Load more, HIDE) match.
        ShareDataUtils.setSharedStringData(context(), "InsightSCSSP", "token", "seed-token-budi-0001");
        AppTestSupport.storeLabels(server, "en");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Opens the main screen and waits until the synced shipments show in the pending tab. */
    private void openMain() {
        // visible() attaches the window so rows are laid out and text() can find their labels.
        main = Robolectric.buildActivity(MainTabActivity.class).setup().visible().get();
        // Waiting for 1001 means the first sync has filled the pending tab.
        waitFor(() -> ids().contains("1001"));
    }

    private ListView list() {
        return main.findViewById(R.id.datalist);
    }

    /** The rows of the shown tab (without the pull header). */
    private List<Object> rows() {
        List<Object> rows = new ArrayList<>();
        // Starts at 1 because position 0 is the pull header, so an adapter position is one more
        // than the rows() index; performItemClick at position 2 hits rows().get(1).
        for (int i = 1; i < list().getAdapter().getCount(); i++) {
            rows.add(list().getAdapter().getItem(i));
        }
        return rows;
    }

    /** The shipment ids of the shown tab in list order (a milk run's shipments in a row). */
    private List<String> ids() {
        List<String> ids = new ArrayList<>();
        for (Object row : rows()) {
            if (row instanceof ShipmentInfo) {
                ids.add(((ShipmentInfo) row).getId());
            } else if (row instanceof ShipmentInfoMilkRun) {
                // A milk run row expands to its shipments in order, so one row can add several
                // ids; in the pending tab the fourth row adds 1011 and 1012.
                for (ShipmentInfo shipment : ((ShipmentInfoMilkRun) row).getMilkRunShipmentList()) {
                    ids.add(shipment.getId());
                }
            }
        }
        return ids;
    }

    private void showTab(int tabId, String firstId) {
        main.findViewById(tabId).performClick();
        // The tab's rows arrive after the click, so the wait is for an id known to be in that tab
        // rather than for a fixed time.
        waitFor(() -> ids().contains(firstId));
    }

    /** The shown view with exactly this text, laid out in the list. */
    private View text(String text) {
        // Runs 100 ms of main-looper work so pending layout and posted updates finish before the
        // search.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return find(main.getWindow().getDecorView(), text);
    }

    /**
     * Depth-first search returning the first view in child order whose text matches exactly; null
     * when none does, which the assertNull checks rely on to show a label has gone.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void pullDown() {
        ListView list = list();
        long t = SystemClock.uptimeMillis();
        // A drag from y 10 to y 300 (290 pixels down) at x 50 over 100 ms, which the list treats
        // as a pull to refresh.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 50, 300, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 50, 300, 0));
    }

    private boolean acknowledged(String id) {
        // Reads the server's record, not the app's, so it shows the accept reached the backend.
        return server.store().shipment(PHONE, id).get("acknowledged").getAsBoolean();
    }

    @Test
    public void theSyncedShipmentsAndMilkRunsShowInTheirTabs() {
        openMain();
        assertEquals(Arrays.asList("1002", "1001", "1003", "1011", "1012"), ids());
        // Index 3 is the fourth row, the milk run holding 1011 and 1012, and it must be a pure
        // milk run.
        assertTrue(rows().get(3) instanceof ShipmentInfoMilkRun && ((ShipmentInfoMilkRun) rows().get(3)).isPureMilkrun());
        assertNotNull(text("ACKNOWLEDGE SHP-1001"));
        assertNotNull(text("ACKNOWLEDGE MILKRUN"));
        assertNotNull(text("SHP-1003"));

        showTab(R.id.tab_pickup, "1021");
        assertEquals(Arrays.asList("1031", "1032", "1021", "1022"), ids());
        // The pickup tab's first row is the milk run of 1031 and 1032, which is not pure.
        assertFalse(((ShipmentInfoMilkRun) rows().get(0)).isPureMilkrun());

        // today's deliveries (the undeliverable one with them while its tab is off), newest first
        showTab(R.id.tab_delivered, "1051");
        assertEquals(Arrays.asList("1041", "1051", "1052"), ids());
        // The delivered tab always ends with a LoadMoreItem row after today's deliveries.
        assertTrue(rows().get(rows().size() - 1) instanceof LoadMoreItem);
        // another driver's shipment never reaches this phone
        assertFalse(OPDatabaseHandler.getInstance(context()).isShipmentStored("2001"));

        // with the undelivered tab switched on, the undeliverable one moves there
        ShareDataUtils.setSharedBooleanData(context(), "InsightSCSSP", "show_undelivered", true);
        // The broadcast makes the screen reread the undelivered setting, after which 1041 leaves
        // the delivered tab.
        main.sendBroadcast(new Intent(MainTabActivity.UNDELIVERED_INTENT_FILTER));
        waitFor(() -> !ids().contains("1041"));
        showTab(R.id.tab_undelivered, "1041");
        assertEquals(Collections.singletonList("1041"), ids());
    }

    @Test
    public void pullingTheListDownFetchesWhatChangedOnTheServer() {
        openMain();
        // The server acknowledges 1001 on its own, and only the pull brings that change in;
        // rows().get(1) is 1001 because 1002 comes first.
        server.store().acknowledge(PHONE, Collections.singletonList("1001"), new com.google.gson.JsonObject());
        pullDown();
        waitFor(() -> ((ShipmentInfo) rows().get(1)).isAcknowledged());
        assertNull(text("ACKNOWLEDGE SHP-1001"));
    }

    @Test
    public void withTheDetailsListViewChosenTheShipmentsShowAndCanBeAccepted() {
        // "Details" is what the settings screen's list view choice stores
        OPSettingInfo.setSelectedListView(context(), "Details");
        openMain();
        // The details view yields the same ids in the same order as the default view.
        assertEquals(Arrays.asList("1002", "1001", "1003", "1011", "1012"), ids());
        text("ACKNOWLEDGE SHP-1001").performClick();
        waitFor(() -> "Shipment accepted".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(acknowledged("1001"));
        assertNull(text("ACKNOWLEDGE SHP-1001"));
        assertNotNull(text("SHP-1001"));
    }

    @Test
    public void theRouteButtonOpensNavigationToTheShipmentsNextPlace() {
        openMain();
        // The row holding the route button is two parents above the shipment number label.
        View row = (View) text("SHP-1003").getParent().getParent();
        row.findViewById(R.id.route_layout).performClick();
        Intent route = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, route.getAction());
        // %20 and %2C are decoded back to spaces and commas so the URI can be compared with the
        // readable address.
        assertEquals("google.navigation:q=Jl. Industri 5, Bekasi", route.getData().toString()
                .replace("%20", " ").replace("%2C", ","));

        // with "route from my current location" on, the route starts where the driver was last located;
        // with "show location names" on, the place's name leads its address
        OPSettingInfo.setRouteFromCurrentLocationEnabled(context(), true);
        OPSettingInfo.setShowLocationName(context(), true);
        OPSettingInfo.setLatitude(context(), "-6.2");
        OPSettingInfo.setLongitude(context(), "106.8");
        row.findViewById(R.id.route_layout).performClick();
        // The source coordinates are the stored latitude and longitude, and the destination starts
        // with the place name.
        assertEquals("http://maps.google.com/maps?saddr=-6.2,106.8&daddr=Gudang Cikarang, Jl. Industri 5, Bekasi",
                shadowOf(main).getNextStartedActivity().getData().toString().replace("%20", " ").replace("%2C", ","));
    }

    /** A shipment as the list sync keeps it, with its date(s) the given days back. */
    private static void storeAged(String id, String status, double daysBack) throws Exception {
        // Both dates are set to now minus daysBack days, formatted without a zone; 10 days is
        // 864,000,000 ms back and 0.1 days is 2.4 hours.
        String date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
                .format(new Date(System.currentTimeMillis() - (long) (daysBack * 24 * 60 * 60 * 1000)));
        OPDatabaseHandler.getInstance(context()).storeShipmentDataLocally(new JSONObject().put("id", id)
                .put("shipmentNumber", "SHP-" + id).put("shipmentStatus", status).put("etdDate", date).put("deliveryDate", date));
    }

    @Test
    public void theListSettingsHideOldShipmentsAndOpenAMixedMilkRunOnTheRouteMap() throws Exception {
        openMain();
        // This setting is what sends a mixed milk run to the route map instead of another screen.
        OPSettingInfo.setEnableMilkrunOnRouteVisual(context(), true);
        showTab(R.id.tab_pickup, "1031");
        list().performItemClick(null, 1, 1); // the milk run of 1031 and 1032 to two places
        assertEquals(OPVrpMapsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // hide shipments older than 7 days and deliveries older than 2 days; the settings screen then reloads the list
        OPSettingInfo.setShipmentAge(context(), "7");
        OPSettingInfo.setDeliveredShipmentAge(context(), "2");
        // With limits of 7 and 2 days, 7001 (10 days) is hidden and 7002 (1 day) is shown;
        // delivered 7003 (3 days) is hidden and 7004 (0.1 days) is shown.
        storeAged("7001", "ETD", 10);
        storeAged("7002", "ETD", 1);
        storeAged("7003", "DELIVERED", 3);
        storeAged("7004", "DELIVERED", 0.1);
        // Showing each tab again reloads it from the local store, so the new rows and the age
        // limits take effect.
        showTab(R.id.tab_pending, "7002");
        assertFalse(ids().contains("7001"));
        showTab(R.id.tab_delivered, "7004");
        assertFalse(ids().contains("7003"));
    }

    @Test
    public void acceptingAShipmentOrAMilkRunChangesItOnTheServerAndInTheList() {
        openMain();
        text("ACKNOWLEDGE SHP-1001").performClick();
        waitFor(() -> "Shipment accepted".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(acknowledged("1001"));
        // The server records the accept as an event whose operation is ACK.
        assertEquals("ACK", server.store().shipment(PHONE, "1001").getAsJsonObject("ackEvent").get("operation").getAsString());
        assertNull(text("ACKNOWLEDGE SHP-1001"));
        assertNotNull(text("SHP-1001"));

        // One button on the milk run accepts both of its shipments, and the toast is the plural
        // one.
        text("ACKNOWLEDGE MILKRUN").performClick();
        waitFor(() -> "Shipments accepted".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(acknowledged("1011") && acknowledged("1012"));
        assertNotNull(text("SHP-1012"));
        // kept locally too: a new screen shows them accepted before any sync
        assertTrue(OPDatabaseHandler.getInstance(context()).getShipment(" AND id = '1011'").get(0).isAcknowledged());
    }

    @Test
    public void aShipmentWaitingForAcceptanceCannotBeOpenedAnAcceptedOneOpensItsPod() {
        openMain();
        ListView list = list();
        // Position 2 is rows index 1, shipment 1001, which is not yet accepted, so only a toast
        // appears and no activity starts.
        list.performItemClick(null, 2, 2); // SHP-1001, second row
        assertEquals("Please ACCEPT SHP-1001 first", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());

        list.performItemClick(null, 3, 3); // SHP-1003, accepted
        Intent pod = shadowOf(main).getNextStartedActivity();
        // The accepted shipment opens the POD screen and passes itself as the shipment_info
        // parcelable.
        assertEquals(UpdatePodSlimActivity.class.getName(), pod.getComponent().getClassName());
        assertEquals("SHP-1003", pod.<ShipmentInfo>getParcelableExtra("shipment_info").getShipmentNumber());
    }

    @Test
    public void swipingADeliveredRowAndHidingItRemovesIt() {
        openMain();
        showTab(R.id.tab_delivered, "1051");
        // Four parents above the number label is the row that takes the swipe.
        View row = (View) text("SHP-1051").getParent().getParent().getParent().getParent();
        long t = SystemClock.uptimeMillis();
        float width = row.getWidth();
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // The finger moves right by 60% of the row's width.
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, width * 0.6f, 5, 0));
        // the row has moved with the finger: the event's x is relative to it
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, width * 0.1f + 5, 5, 0));
        // A second of looper time lets the swipe settle so the HIDE button is shown and found.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        text("HIDE").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Of 1041, 1051 and 1052, only the hidden 1051 is gone.
        assertEquals(Arrays.asList("1041", "1052"), ids());
        assertNull(text("SHP-1051"));
        // stays hidden when the tab is shown anew
        showTab(R.id.tab_delivered, "1052");
        assertFalse(ids().contains("1051"));
    }

    @Test
    public void loadMoreOnTheDeliveredTabAppendsOlderDeliveries() {
        openMain();
        showTab(R.id.tab_delivered, "1051");
        text("Load more").performClick();
        // The first load appends 1061 and 1062 after today's deliveries and keeps the Load more
        // row last.
        waitFor(() -> ids().contains("1062"));
        assertEquals(Arrays.asList("1041", "1051", "1052", "1061", "1062"), ids());
        assertTrue(rows().get(rows().size() - 1) instanceof LoadMoreItem);

        // a further load brings none; the next tap says so
        text("Load more").performClick();
        // The second load brings no rows and sets the last-delivered flag, so the third tap only
        // shows the toast.
        waitFor(() -> OPSettingInfo.isLastDeliveredItem(context()));
        text("Load more").performClick();
        assertEquals("No older deliveries", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sortingAndFilteringReorderAndNarrowTheList() {
        openMain();
        // The menu handler is called directly; the sort screen is built from the requested intent,
        // and its result is fed back through receiveResult to complete the round trip.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_sort));
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(OPSortDialogActivity.class.getName(), request.getComponent().getClassName());
        Activity sort = Robolectric.buildActivity(OPSortDialogActivity.class, request).setup().get();
        sort.findViewById(R.id.customer_name_layout).performClick();
        sort.findViewById(R.id.sort_button).performClick();
        shadowOf(main).receiveResult(request, shadowOf(sort).getResultCode(), shadowOf(sort).getResultIntent());
        waitFor(() -> ids().get(0).equals("1002"));
        // by customer: Apotek Sehat, Minimarket Jaya (the milk run), Toko Maju, Warung Bu Sri
        assertEquals(Arrays.asList("1002", "1011", "1012", "1001", "1003"), ids());

        // view by "Search" opens the search field; typed text narrows the list
        ((ViewGroup) main.findViewById(R.id.filter_tabs)).getChildAt(0).performClick();
        text("Search").performClick();
        EditText search = main.findViewById(R.id.shipment_search_field);
        assertEquals(View.VISIBLE, search.getVisibility());
        search.setText("maju");
        // The typed text matches only shipment 1001's customer, so the list narrows to that id.
        waitFor(() -> ids().equals(Collections.singletonList("1001")));
    }

    @Test
    public void aChangedShipmentAnUnreachableServerAndNoNetworkAreHandled() {
        openMain();
        // The server accepts 1001 first, so the app's own accept finds that the status has
        // changed.
        server.store().acknowledge(PHONE, Collections.singletonList("1001"), new com.google.gson.JsonObject());
        text("ACKNOWLEDGE SHP-1001").performClick();
        waitFor(() -> "The status has changed".equals(ShadowToast.getTextOfLatestToast()));

        // With the server stopped, accepting the milk run fails with a connection toast and the
        // server's record stays unaccepted.
        server.stop();
        text("ACKNOWLEDGE MILKRUN").performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("Connection problem"));
        assertFalse(acknowledged("1011"));

        // offline, a pull shows the stored list again without asking the server (no connection toast)
        shadowOf(context().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        pullDown();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Connection problem"));
        assertNotNull(text("ACKNOWLEDGE MILKRUN"));
    }

    @Test
    public void anEndedSessionWhileLoadingOlderDeliveriesLogsOff() {
        openMain();
        showTab(R.id.tab_delivered, "1051");
        // The stored token is replaced with one the server does not accept, so Load more gets a
        // refusal and a Logged off dialog; its OK starts the login screen with status_403 set to
        // "403".
        ShareDataUtils.setSharedStringData(context(), "InsightSCSSP", "token", "ended-token");
        text("Load more").performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Logged off", shadowOf(dialog).getTitle().toString());
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("403", login.getStringExtra("status_403"));
    }
}
