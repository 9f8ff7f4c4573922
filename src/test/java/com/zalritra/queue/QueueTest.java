/*
 * Robolectric tests for TimerService's location pings, the offline event queue kept by
 * OPDatabaseHandler, the queue's replay by OPQueueHandler and the GPS-off warning. Location
 * readings are fed in through the shadow LocationManager, the queue is read back from the
 * database, and server state comes from the stub backend's store. Several tests stop the server so
 * that work queues up, start it again on the same port and broadcast a connectivity change to set
 * off the replay. A session the server refuses is detected through the
 * MainTabActivity.FORBIDDEN_RESPONSE broadcast. setUp clears MyLocationManager's static instance
 * by reflection, grants fine location and stores English labels before any service is started.
 */
package com.zalritra.queue;

import static com.zalritra.testing.AppTestSupport.context;
import static com.zalritra.testing.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.zalritra.delivery.EventQueueActivity;
import com.zalritra.delivery.MainTabActivity;
import com.zalritra.delivery.MyLocationManager;
import com.zalritra.delivery.OPSplashActivity;
import com.zalritra.delivery.R;
import com.zalritra.delivery.ShareDataUtils;
import com.zalritra.delivery.TimerService;
import com.zalritra.delivery.UpdatePodActivity;
import com.zalritra.pod.PodTest;
import com.zalritra.testing.AppTestSupport;
import com.zalritra.tools.OPDatabaseHandler;
import com.zalritra.tools.OPQueueHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import stub.backend.BackendServer;

/** Jobs C.29, G.43, G.44: the offline queue, background location pings, the GPS-off warning. */
@RunWith(RobolectricTestRunner.class)
public class QueueTest {

    private static final String PHONE = "081234567890";

    private BackendServer server;
    /**
     * Counts the readings simulated so far and spaces their timestamps one minute apart. For
     * example, the third reading is stamped 120000 ms after now in wall time and 120 s in elapsed
     * time.
     */
    private int fixes;

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.startBackend();
        // Nulling the static "instance" field forces a new MyLocationManager for this test instead
        // of one kept from an earlier test.
        Field instance = MyLocationManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        ShareDataUtils.setSharedStringData(context(), "InsightSCSSP", "token", "seed-token-budi-0001");
        // English labels are stored because the notification title checked later is read in
        // English.
        AppTestSupport.storeLabels(server, "en");
        // Fine location is granted before tracking starts; the service's location updates depend
        // on this permission.
        shadowOf((Application) context()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private ServiceController<TimerService> startTracking() {
        // Creates the service and delivers one start command (flags 0, start id 1), as the system
        // would when the app starts it.
        return Robolectric.buildService(TimerService.class).create().startCommand(0, 1);
    }

    /** The device reports a GPS fix (as the phone's location provider would). */
    private void moveTo(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis() + 60000L * fixes);
        // The post-increment stamps this reading with the old count, so the first reading gets 0
        // ns of elapsed time.
        location.setElapsedRealtimeNanos(60000000000L * fixes++);
        // The shadow passes the location to the listeners registered on the location manager, as a
        // real provider would.
        shadowOf(context().getSystemService(LocationManager.class)).simulateLocation(location);
    }

    private Notification notification(int id) {
        return shadowOf(context().getSystemService(NotificationManager.class)).getNotification(id);
    }

    /**
     * Scans every broadcast sent so far and returns true once any of them carries the forbidden
     * action; it serves as a waitFor condition.
     */
    private boolean forbiddenBroadcast() {
        for (Intent intent : shadowOf((Application) context()).getBroadcastIntents()) {
            if (MainTabActivity.FORBIDDEN_RESPONSE.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    private List<Map<String, String>> queue() {
        // The raw cast exposes the rows as maps from column name to value; the tests read "status"
        // and "shipment_id" from them.
        return (List) OPDatabaseHandler.getInstance(context()).getQueueListForView();
    }

    private void networkBack() {
        // Only the broadcast is sent and the network state is not touched; the app's receiver
        // takes it as the cue to send what is queued.
        context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Test
    public void trackingPostsItsNotificationAndPingsTheLocation() {
        startTracking();
        // The service posts notification 113 as soon as it starts, before any location has
        // arrived.
        assertNotNull(notification(113));

        moveTo(-6.2, 106.8);

        // Coordinates reach the server as strings, and "eventDate" must be present.
        waitFor(() -> server.store().pings(PHONE).size() == 1);
        JsonObject ping = server.store().pings(PHONE).get(0);
        assertEquals("-6.2", ping.get("latitude").getAsString());
        assertEquals("106.8", ping.get("longitude").getAsString());
        assertNotNull(ping.get("eventDate"));
    }

    @Test
    public void aPingIsStampedInUtcWhateverTheDevicesTimeZone() {
        // The default zone is saved and restored in finally, so later tests run in the zone the
        // JVM started with.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Jakarta"));
        try {
            startTracking();
            moveTo(-6.2, 106.8);

            waitFor(() -> server.store().pings(PHONE).size() == 1);
            // Instant.parse accepts only an ISO-8601 instant. Landing within a minute of now means
            // the app converted to UTC: in a zone hours ahead of UTC, a local time labelled as UTC
            // would be hours off.
            Instant stamped = Instant.parse(server.store().pings(PHONE).get(0).get("eventDate").getAsString());
            assertTrue(stamped + " is not now", Duration.between(stamped, Instant.now()).abs().toMinutes() < 1);
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void endedSessionStopsTrackingAndBroadcastsForbidden() {
        // The expired token makes the server refuse the first ping. The service then stops itself,
        // and the ping is not kept in the queue.
        ShareDataUtils.setSharedStringData(context(), "InsightSCSSP", "token", "expired-token");
        ServiceController<TimerService> tracking = startTracking();

        moveTo(-6.2, 106.8);

        waitFor(this::forbiddenBroadcast);
        assertTrue(shadowOf(tracking.get()).isStoppedBySelf());
        assertTrue(queue().isEmpty());
    }

    @Test
    public void gpsSwitchedOffPostsTheWarning() {
        // Registering media info for the default notification sound lets the warning's sound play
        // under Robolectric's MediaPlayer shadow, which needs information for any source it plays.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context(),
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)), new ShadowMediaPlayer.MediaInfo());
        shadowOf(context().getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);

        // Disabling the provider alone does not notify the app, so the system's providers-changed
        // broadcast is sent by hand.
        context().sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        waitFor(() -> notification(1) != null);

        assertEquals("GPS is off", notification(1).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void pingWhileOfflineWaitsInTheQueueUntilTheNetworkIsBack() {
        // The port is kept so the server can be restarted at the address the app already uses.
        int port = server.port();
        server.stop();
        startTracking();
        moveTo(-6.3, 106.9);
        // With the server unreachable, the ping lands in the queue instead of being lost.
        waitFor(() -> queue().size() == 1);

        // Settings' queue entry lists it too.
        OPQueueActivity settingsQueue = Robolectric.buildActivity(OPQueueActivity.class).setup().get();
        assertTrue(AppTestSupport.visibleTexts(settingsQueue.findViewById(R.id.queue_listview)).contains("Location ping"));

        // the next fix finds items waiting: TimerService's reminder opens the splash, which shows the queue list
        moveTo(-6.31, 106.91);
        waitFor(() -> notification(132) != null);
        // The saved intent inside the PendingIntent is what a tap on the reminder would deliver to
        // the splash screen.
        Intent reminder = shadowOf(notification(132).contentIntent).getSavedIntent();
        OPSplashActivity splash = Robolectric.buildActivity(OPSplashActivity.class, reminder).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(EventQueueActivity.class.getName(), next.getComponent().getClassName());
        EventQueueActivity list = Robolectric.buildActivity(EventQueueActivity.class, next).setup().get();
        assertTrue(AppTestSupport.visibleTexts(list.findViewById(R.id.queue_listview)).contains("Location ping"));

        // The restarted server loads the seed file again, so its store holds only what the replay
        // sends.
        server = BackendServer.start(port, "stubs/backend/seed.json");
        networkBack();

        waitFor(() -> queue().isEmpty());
        // The list screen refreshes on its own after the replay and swaps the list for the empty
        // label.
        waitFor(() -> list.findViewById(R.id.no_queue_label).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list.findViewById(R.id.queue_listview).getVisibility());
        // The first stored ping carries the first queued reading, so queued items are replayed in
        // the order they were queued.
        JsonObject ping = server.store().pings(PHONE).get(0);
        assertEquals("-6.3", ping.get("latitude").getAsString());
    }

    @Test
    public void queuedPingRejectedForAnEndedSessionStaysQueued() {
        // The ping is queued directly, without running the service. The expired token then makes
        // the replay fail with a refused session.
        OPDatabaseHandler.getInstance(context()).createPingQueue("-6.3", "106.9", "0.0", "0.0", "2026-12-12T10:00:00.000Z");
        ShareDataUtils.setSharedStringData(context(), "InsightSCSSP", "token", "expired-token");

        networkBack();

        waitFor(this::forbiddenBroadcast);
        // A refused session leaves the item queued as "unprocessed" and stores nothing on the
        // server.
        assertEquals("unprocessed", queue().get(0).get("status"));
        assertTrue(server.store().pings(PHONE).isEmpty());
    }

    @Test
    public void podAndPhotoMadeWhileTheServerIsDownAreSentWhenTheNetworkIsBack() throws Exception {
        int port = server.port();
        server.stop();
        // The POD screen is opened while the server is down, so submitting it ends in the
        // connection-problem toast.
        UpdatePodActivity pod = PodTest.open("6003", "{\"shipmentStatus\":\"ETA\",\"deliveryPicRequired\":true,\"maxPictures\":3}");
        PodTest.addPhoto(pod);
        ((EditText) pod.findViewById(R.id.pod_recipient_edit)).setText("Siti Rahma");
        pod.findViewById(R.id.pod_submit_button).performClick();
        waitFor(() -> "Connection problem. Please try again later.".equals(ShadowToast.getTextOfLatestToast()));

        // the POD waits in the event queue, which the queue list shows; its photo in the POD queue
        EventQueueActivity list = Robolectric.buildActivity(EventQueueActivity.class).setup().get();
        List<String> shown = AppTestSupport.visibleTexts(list.findViewById(R.id.queue_listview));
        // The queue list shows the event's label and the shipment reference built from its id.
        assertTrue(shown.toString(), shown.contains("Delivery POD") && shown.contains("SHP-6003"));
        // The photo waits separately in the POD queue, counted here as one.
        assertEquals(1, OPDatabaseHandler.getInstance(context()).getPodQueueNumber());

        server = BackendServer.start(port, "stubs/backend/seed.json");
        networkBack();

        // Both queues must drain before the server-side checks run.
        waitFor(() -> queue().isEmpty() && OPDatabaseHandler.getInstance(context()).getPodQueueNumber() == 0);
        waitFor(() -> list.findViewById(R.id.no_queue_label).getVisibility() == View.VISIBLE);
        JsonObject shipment = server.store().podShipment("6003");
        assertEquals("DELIVERED", shipment.get("shipmentStatus").getAsString());
        assertEquals("Siti Rahma", shipment.get("recipientName").getAsString());
        // The photo is tagged with the shipment status at the time it was taken.
        assertEquals("ETA", shipment.getAsJsonArray("files").get(0).getAsJsonObject().get("tag").getAsString());
    }

    /** A delivery POD as the POD screen queues it. */
    private void queueDelivery(String shipmentId) {
        // Queues a row directly with the arguments the POD screen would store, starting with the
        // shipment id and its "SHP-" reference.
        OPDatabaseHandler.getInstance(context()).createDeliveryQueue(shipmentId, "SHP-" + shipmentId,
                "2026-12-12 10:00:00", "8", "", "Siti Rahma", "-6.2", "106.8");
    }

    @Test
    public void replayedPodsAreDroppedOnConflictHeldWhenUnknownAndKeptWhenForbidden() {
        queueDelivery("6002");
        queueDelivery("6002"); // sent twice: the shipment is delivered by then (409)
        queueDelivery("9999"); // not one of the driver's shipments (404)

        networkBack();

        // After the replay, the duplicate answered with 409 is dropped and the first 6002 is
        // delivered. The 404 item stays queued, marked "on_hold".
        waitFor(() -> queue().size() == 1 && "on_hold".equals(queue().get(0).get("status")));
        assertEquals("9999", queue().get(0).get("shipment_id"));
        JsonObject shipment = server.store().podShipment("6002");
        assertEquals("DELIVERED", shipment.get("shipmentStatus").getAsString());
        // A single event shows that the second 6002 POD was not recorded again.
        assertEquals(1, shipment.getAsJsonArray("events").size());

        // the next queue run sends the held POD again; the server no longer knows the session
        ShareDataUtils.setSharedStringData(context(), "InsightSCSSP", "token", "expired-token");
        // The queue run is started directly rather than through the connectivity broadcast.
        OPQueueHandler.getInstance().processQueue(context());
        waitFor(this::forbiddenBroadcast);
        assertEquals(1, queue().size());
        // A refused session puts the held item back to "unprocessed" instead of removing it.
        assertEquals("unprocessed", queue().get(0).get("status"));
    }
}
