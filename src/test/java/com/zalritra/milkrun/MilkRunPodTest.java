/*
 * Exercises the milk-run proof-of-delivery screen and the screens it starts, against a
 * BackendServer seeded per test. Each test builds a ShipmentInfoMilkRun from the server's shipment
 * JSON by id, opens UpdatePodMilkrunActivity with it, acts on the screen and then polls the server
 * store until the shipment records change. Tests on offline sending, photos and signatures also
 * read the local OPDatabaseHandler queue, where pending uploads are kept under the run's id list
 * and a status. setUp clears the static OPUndoManager instance by reflection, so undo state from
 * one test never reaches the next.
 */
package com.zalritra.milkrun;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import static com.zalritra.testing.AppTestSupport.context;
import static com.zalritra.testing.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.zalritra.bean.OPSettingInfo;
import com.zalritra.bean.ShipmentInfo;
import com.zalritra.bean.ShipmentInfoMilkRun;
import com.zalritra.delivery.OPSignatureActivity;
import com.zalritra.delivery.R;
import com.zalritra.delivery.ReviewPodMilkrunActivity;
import com.zalritra.delivery.ShareDataUtils;
import com.zalritra.delivery.MyLocationManager;
import com.zalritra.delivery.UpdatePodMilkrunActivity;
import com.zalritra.delivery.UpdatePodUndeliverableActivity;
import com.zalritra.testing.AppTestSupport;
import com.zalritra.tools.OPDatabaseHandler;
import com.zalritra.undo.OPUndoManager;
import com.zalritra.vrp.OPVrpMapsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import stub.backend.BackendServer;

/** Jobs C.21-C.23, C.25, B.19 and the route of B.18: a milk run's proof of delivery against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MilkRunPodTest {

    /**
     * The driver phone under which every seeded shipment is looked up.
     */
    private static final String PHONE = "081311112222";

    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.startBackend();
        // Sets the private static "instance" to null, so the next use builds a fresh undo manager.
        Field undo = OPUndoManager.class.getDeclaredField("instance");
        undo.setAccessible(true);
        undo.set(null, null);
        // The session token is written before screens are built, so the requests they send carry
        // it.
        ShareDataUtils.setSharedStringData(context(), "InsightSCSSP", "token", "seed-token-agus-0001");
        AppTestSupport.storeLabels(server, "en");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Converts each shipment's current server JSON with Gson. The ETD date comes from the first
     * shipment, so at least one id is required: with none, get(0) throws.
     */
    private ShipmentInfoMilkRun milkRun(String... ids) {
        List<ShipmentInfo> shipments = new ArrayList<>();
        for (String id : ids) {
            shipments.add(new Gson().fromJson(server.store().shipment(PHONE, id).toString(), ShipmentInfo.class));
        }
        return new ShipmentInfoMilkRun(shipments, true, shipments.get(0).getEtdDate(), "{}", "{}");
    }

    /**
     * Each call builds a new activity from a fresh snapshot of the server. That is why tests
     * reopen the screen after a step to see the state it left.
     */
    private UpdatePodMilkrunActivity open(String... ids) {
        Intent intent = new Intent(context(), UpdatePodMilkrunActivity.class).putExtra("shipment_milk_run", milkRun(ids))
                .putExtra("fromList", "briak");
        return Robolectric.buildActivity(UpdatePodMilkrunActivity.class, intent).setup().get();
    }

    /**
     * Reads the store each time it is called, so a polling condition sees the latest values.
     */
    private JsonObject shipment(String id) {
        return server.store().shipment(PHONE, id);
    }

    private static void fill(Activity screen, String count, String name) {
        ((EditText) screen.findViewById(R.id.updatepod_edittext_count)).setText(count);
        ((EditText) screen.findViewById(R.id.updatepod_edittext_recipient)).setText(name);
    }

    /**
     * Setting a null network info means there is no active network. The CONNECTIVITY_ACTION
     * broadcast tells the app's receivers to react to the change.
     */
    private static void setNetwork(NetworkInfo network) {
        shadowOf((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network);
        context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> true);
    }

    @Test
    public void loadingThenPickupMovesEveryShipmentOfTheRunToDelivery() {
        // Runs 2101 and 2102 start before loading; the load button moves both to status 13.
        UpdatePodMilkrunActivity screen = open("2101", "2102");
        screen.findViewById(R.id.btn_load_unload).performClick();
        waitFor(() -> shipment("2102").get("statusId").getAsInt() == 13);
        assertEquals(13, shipment("2101").get("statusId").getAsInt());

        // After reopening, a count of 10 with a recipient moves both shipments to ETA and records
        // 10 as the pickup count.
        screen = open("2101", "2102");
        fill(screen, "10", "Andi");
        screen.findViewById(R.id.btn_update).performClick();
        waitFor(() -> "ETA".equals(shipment("2101").get("shipmentStatus").getAsString()));
        assertEquals("ETA", shipment("2102").get("shipmentStatus").getAsString());
        assertEquals("10", shipment("2102").get("pickupUnitCount").getAsString());
    }

    @Test
    public void deliveryPodWithMatchingCountAndRecipientDeliversEveryShipmentOfTheRunWhereTheDriverIs() {
        // Location permission is granted and the location manager singleton is torn down before
        // the screen opens, so the screen starts a new manager that has the permission.
        shadowOf((Application) context()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MyLocationManager.getInstance(context()).destroyLocationManager();
        UpdatePodMilkrunActivity screen = open("2201", "2202");
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(-6.2);
        here.setLongitude(106.8);
        // The simulated fix is what the delivery records: latitude -6.2 is stored as the string
        // "-6.2".
        shadowOf(context().getSystemService(LocationManager.class)).simulateLocation(here);
        waitFor(() -> true);
        fill(screen, "10", "Sari");
        screen.findViewById(R.id.btn_update).performClick();
        waitFor(screen::isFinishing);
        assertEquals("DELIVERED", shipment("2201").get("shipmentStatus").getAsString());
        assertEquals("-6.2", shipment("2202").get("deliveryLatitude").getAsString());
        assertEquals("Sari", shipment("2202").get("recipientName").getAsString());
    }

    @Test
    public void aWrongCountOrAMissingRecipientSendsNothing() {
        UpdatePodMilkrunActivity screen = open("2201", "2202");
        // The run's cartons total 10, so 9 is refused with an alert before anything is sent.
        fill(screen, "9", "Sari");
        screen.findViewById(R.id.btn_update).performClick();
        assertEquals("The count does not match the total cartons of the milk run",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        screen = open("2201", "2202");
        // A matching count with an empty recipient is refused with a toast. The screen stays open
        // and the server still reads ETA.
        fill(screen, "10", "");
        screen.findViewById(R.id.btn_update).performClick();
        assertEquals("Enter the recipient's name", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        assertEquals("ETA", shipment("2201").get("shipmentStatus").getAsString());
    }

    @Test
    public void unloadingThenFinishingItSetsTheRunsStatusIds() {
        // Runs 2301 and 2302 are seeded so the same button offers unloading. It then moves to
        // status 14, and after reopening it offers finishing, which sets status 24.
        UpdatePodMilkrunActivity screen = open("2301", "2302");
        Button button = screen.findViewById(R.id.btn_load_unload);
        assertEquals("Unload", button.getText().toString());
        button.performClick();
        waitFor(() -> shipment("2302").get("statusId").getAsInt() == 14);

        screen = open("2301", "2302");
        Button finish = screen.findViewById(R.id.btn_load_unload);
        assertEquals("Finish unloading", finish.getText().toString());
        finish.performClick();
        waitFor(() -> shipment("2301").get("statusId").getAsInt() == 24);
    }

    @Test
    public void withoutNetworkThePodIsQueuedAndSentWhenTheNetworkIsBack() throws Exception {
        UpdatePodMilkrunActivity screen = open("2201", "2202");
        // Keeps the current network so it can be restored later.
        NetworkInfo network = ((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        setNetwork(null);
        fill(screen, "10", "Sari");
        // The photo is queued before the update, so the replay also has a file to send.
        OPDatabaseHandler db = pickPhoto(screen);
        screen.findViewById(R.id.btn_update).performClick();
        // With no network the delivery is saved as a local queue row with this tag, and the server
        // is left unchanged.
        assertEquals("deliver_milkrun_shipment_queue", db.getQueues().get(0).get("tag"));
        assertEquals("ETA", shipment("2201").get("shipmentStatus").getAsString());

        // the POD is replayed and the photo sent, once
        setNetwork(network);
        // Restoring the network replays the queue. The wait ends only when the shipment is
        // delivered and the photo row has left the queue.
        waitFor(() -> "DELIVERED".equals(shipment("2202").get("shipmentStatus").getAsString())
                && db.getPodQueueForShipmentId("[2201, 2202]", "ETA").isEmpty());
        // Waits a little longer, so a second upload of the same photo would show up as a second
        // entry in podFiles.
        Thread.sleep(500);
        waitFor(() -> true);
        assertEquals(1, shipment("2202").getAsJsonArray("podFiles").size());
    }

    /** Reports the run undeliverable with the reason "nobody home" and hands the reason back to the screen. */
    private UpdatePodUndeliverableActivity reportNobodyHome(UpdatePodMilkrunActivity screen) {
        // Answers the reasons screen by hand: its request intent builds that activity, and its
        // result code and intent are passed back to the POD screen.
        screen.findViewById(R.id.btn_undeliverable).performClick();
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        UpdatePodUndeliverableActivity reasons = Robolectric.buildActivity(UpdatePodUndeliverableActivity.class, request).setup().get();
        reasons.findViewById(R.id.nobody_home_layout).performClick();
        reasons.findViewById(R.id.undeliverable_submit_button).performClick();
        shadowOf(screen).receiveResult(request, shadowOf(reasons).getResultCode(), shadowOf(reasons).getResultIntent());
        return reasons;
    }

    @Test
    public void theUndeliverableReasonReachesTheServer() {
        UpdatePodMilkrunActivity screen = open("2201", "2202");
        UpdatePodUndeliverableActivity reasons = reportNobodyHome(screen);
        // The nobody-home report moves the run to status 20. The reason code the reasons screen
        // returned is stored on the shipment's first POD event.
        waitFor(() -> shipment("2201").get("statusId").getAsInt() == 20);
        JsonObject event = shipment("2202").getAsJsonArray("podEvents").get(0).getAsJsonObject();
        assertEquals(shadowOf(reasons).getResultIntent().getStringExtra("undeliverableReasonCode"), event.get("reasonCode").getAsString());
    }

    @Test
    public void anUndeliverableReportTheServerDoesNotAnswerQueuesNothingAndCanBeSentAgain() {
        UpdatePodMilkrunActivity screen = open("2201", "2202");
        // Stops the server but keeps its port. The report then fails, and the server is started
        // again on the same port and seed, so later store reads and tearDown find a running
        // server.
        int port = server.port();
        server.stop();
        reportNobodyHome(screen);
        waitFor(() -> "Failed, please try again".equals(ShadowToast.getTextOfLatestToast()));
        server = BackendServer.start(port, "stubs/backend/seed.json");
        // A failed report leaves the button usable and the screen open, and nothing is added to
        // the offline queue.
        assertTrue(screen.findViewById(R.id.btn_undeliverable).isEnabled());
        assertFalse(screen.isFinishing());
        assertTrue(OPDatabaseHandler.getInstance(context()).getQueues().isEmpty());
    }

    @Test
    public void anUndoneDeliveryIsNeverSentAndAnUnDoneOneIsSentWhenTheWindowEnds() throws Exception {
        // Undo is on with a three-second window.
        OPSettingInfo.setUndoEnabled(context(), true);
        OPSettingInfo.setUndoDelayInterval(context(), "3");
        UpdatePodMilkrunActivity screen = open("2301", "2302");
        // Unloading closes the screen at once, and the reopened screen shows the undo bar.
        screen.findViewById(R.id.btn_load_unload).performClick();
        assertTrue(screen.isFinishing());
        screen = open("2301", "2302");
        View undo = screen.findViewById(R.id.undo_container_layout);
        assertEquals(View.VISIBLE, undo.getVisibility());
        // the window counts down in seconds
        TextView left = screen.findViewById(R.id.undo_progress_label);
        // The countdown label is expected to read 1 or 2 while the window is still open.
        waitFor(() -> left.getText().toString().matches("[12]"));
        undo.performClick();
        // Sleeps the full three seconds after undoing, so the request would have gone out if the
        // undo had not cancelled it. Status 0 shows it did not.
        Thread.sleep(3000);
        waitFor(() -> true);
        assertEquals(0, shipment("2301").get("statusId").getAsInt());

        // With a zero-second window, a delivery is sent at once.
        OPSettingInfo.setUndoDelayInterval(context(), "0");
        screen = open("2201", "2202");
        fill(screen, "10", "Sari");
        screen.findViewById(R.id.btn_update).performClick();
        waitFor(() -> "DELIVERED".equals(shipment("2201").get("shipmentStatus").getAsString()));
    }

    @Test
    public void aDeliveredRunIsReviewedWithItsCountsAndRecipient() {
        UpdatePodMilkrunActivity screen = open("2201", "2202");
        fill(screen, "10", "Sari");
        screen.findViewById(R.id.btn_update).performClick();
        waitFor(screen::isFinishing);
        // The "dialog" extra set to "yes" is passed as the review screen receives it. The run is
        // rebuilt from the server, so it shows the delivered state.
        Intent intent = new Intent(context(), ReviewPodMilkrunActivity.class)
                .putExtra("shipment_milk_run", milkRun("2201", "2202")).putExtra("dialog", "yes");
        Activity review = Robolectric.buildActivity(ReviewPodMilkrunActivity.class, intent).setup().get();
        List<String> texts = AppTestSupport.visibleTexts(review.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("MRP-2202: DELIVERED"));
        assertTrue(texts.toString(), texts.contains("Recipient: Sari"));
    }

    private static File photo() throws Exception {
        // A 40 by 30 JPEG at quality 80 in the cache directory, given to the screen as a gallery
        // pick.
        File file = new File(context().getCacheDir(), "parcel.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        return file;
    }

    /** Picks a gallery photo for the 2201/2202 delivery and waits until it is queued. */
    private static OPDatabaseHandler pickPhoto(Activity screen) throws Exception {
        // Answers the gallery request with the file's URI. It then waits for exactly one queue row
        // under "[2201, 2202]" and "ETA", so it only works for runs opened with those two ids.
        screen.findViewById(R.id.updatepod_btn_choosepic).performClick();
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo())));
        OPDatabaseHandler db = OPDatabaseHandler.getInstance(context());
        waitFor(() -> db.getPodQueueForShipmentId("[2201, 2202]", "ETA").size() == 1);
        return db;
    }

    @Test
    public void theGalleryOpensBeforeAnyCountIsEntered() {
        UpdatePodMilkrunActivity screen = open("2201", "2202");
        screen.findViewById(R.id.updatepod_btn_choosepic).performClick();
        // The gallery request must go out even though no count or recipient has been filled.
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(screen).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void aQueuedPhotoDeletedOnTheScreenLeavesTheQueue() throws Exception {
        UpdatePodMilkrunActivity screen = open("2201", "2202");
        fill(screen, "10", "Sari");
        OPDatabaseHandler db = pickPhoto(screen);
        LinearLayout thumbnails = screen.findViewById(R.id.updatepod_img_layout);
        // The delete button on the first thumbnail also removes that photo's queue row.
        thumbnails.getChildAt(0).findViewById(R.id.delete_img_btn).performClick();
        assertTrue(db.getPodQueueForShipmentId("[2201, 2202]", "ETA").isEmpty());
    }

    @Test
    public void aGalleryPhotoIsQueuedAndUploadedToTheRunOnceTheDeliveryIsAccepted() throws Exception {
        UpdatePodMilkrunActivity screen = open("2201", "2202");
        fill(screen, "10", "Sari");
        OPDatabaseHandler db = pickPhoto(screen);
        // One thumbnail appears for the picked photo.
        assertEquals(1, ((LinearLayout) screen.findViewById(R.id.updatepod_img_layout)).getChildCount());

        screen.findViewById(R.id.btn_update).performClick();
        // Once the delivery is accepted, the queued photo is uploaded with status ETA and its row
        // leaves the queue.
        waitFor(() -> db.getPodQueueForShipmentId("[2201, 2202]", "ETA").isEmpty());
        JsonObject file = shipment("2202").getAsJsonArray("podFiles").get(0).getAsJsonObject();
        assertEquals("ETA", file.get("status").getAsString());
        assertEquals("DELIVERED", shipment("2201").get("shipmentStatus").getAsString());
    }

    @Test
    public void aSignedDeliveryIsSentWithItsSignatureAndAnUnsignedOneIsNot() {
        // Runs 2401 and 2402 need a signature, so the update opens the signature pad for a result.
        // A cancelled pad sends nothing and leaves the button enabled.
        UpdatePodMilkrunActivity screen = open("2401", "2402");
        fill(screen, "10", "Sari");
        screen.findViewById(R.id.btn_update).performClick();
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertTrue(screen.findViewById(R.id.btn_update).isEnabled());
        assertEquals("ETA", shipment("2401").get("shipmentStatus").getAsString());

        screen.findViewById(R.id.btn_update).performClick();
        request = shadowOf(screen).getNextStartedActivityForResult().intent;
        // Built visible, so touch events reach the pad. One down, move and up stroke gives it a
        // signature to save.
        OPSignatureActivity pad = Robolectric.buildActivity(OPSignatureActivity.class, request).setup().visible().get();
        View signature = pad.findViewById(R.id.pod_signature_pad);
        long t = SystemClock.uptimeMillis();
        signature.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        signature.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 60, 40, 0));
        signature.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 120, 20, 0));
        pad.findViewById(R.id.pod_signature_save_button).performClick();
        // Passing the pad's result back is what sends the delivery; the signature queue row then
        // empties after upload.
        shadowOf(screen).receiveResult(request, shadowOf(pad).getResultCode(), shadowOf(pad).getResultIntent());
        waitFor(() -> "DELIVERED".equals(shipment("2402").get("shipmentStatus").getAsString()));
        // the accepted delivery sends its signature
        waitFor(() -> OPDatabaseHandler.getInstance(context()).getPodQueueForShipmentId("[2401, 2402]", "Signature").isEmpty());
        assertEquals("Signature", shipment("2402").getAsJsonArray("podFiles").get(0).getAsJsonObject().get("status").getAsString());
    }

    @Test
    public void aMixedRunsRouteListsItsStopsInOrder() {
        JsonObject first = shipment("2201");
        // Sequence 2 for 2201 and 1 for 2202, so the route must list 2202 first, numbered from 1.
        first.addProperty("sequenceNum", 2);
        JsonObject second = shipment("2202");
        second.addProperty("sequenceNum", 1);
        second.getAsJsonObject("to").addProperty("name", "Toko Dua");
        List<ShipmentInfo> stops = new ArrayList<>();
        for (JsonObject stop : new JsonObject[]{first, second}) {
            stops.add(new Gson().fromJson(stop.toString(), ShipmentInfo.class));
        }
        Intent intent = new Intent(context(), OPVrpMapsActivity.class)
                .putExtra("shipment_milk_run", new ShipmentInfoMilkRun(stops, false, "", "{}", "{}"));
        Activity route = Robolectric.buildActivity(OPVrpMapsActivity.class, intent).setup().get();
        assertEquals("[1. Toko Dua, Jl. Merdeka 1 (MRP-2202), 2. Toko Sinar, Jl. Merdeka 1 (MRP-2201)]",
                AppTestSupport.visibleTexts(route.findViewById(R.id.vrp_stop_list)).toString());
    }

    @Test
    public void aDocumentPhotoWithoutTextIsRefusedAndTakenAgain() throws Exception {
        // Camera and storage permissions are granted, and the external storage reports 100000 free
        // blocks, so the camera path can start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA,
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        UpdatePodMilkrunActivity screen = open("2201", "2202");
        fill(screen, "10", "Sari");
        screen.findViewById(R.id.updatepod_btn_doc).performClick();
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The private "picture" field holds the file the camera is asked to write. A blank PNG is
        // written there, then the capture is answered with OK and no data.
        Field picture = UpdatePodMilkrunActivity.class.getDeclaredField("picture");
        picture.setAccessible(true);
        File taken = (File) picture.get(screen);
        try (FileOutputStream out = new FileOutputStream(taken)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, null);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // A blank image is refused as not a document. Accepting the dialog deletes the file and
        // asks the camera again.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("does not look like a document"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);
        assertFalse(taken.exists());
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(screen).getNextStartedActivityForResult().intent.getAction());
    }
}
