/*
 * Runs Robolectric tests that drive the proof-of-delivery screens for single shipments end to end
 * against a local BackendServer, which is started before each test and stopped after it. Each flow
 * builds activities with Robolectric, taps their views, and hands a child screen's result back
 * with shadowOf(...).receiveResult, because Robolectric does not return results between activities
 * by itself. Sends happen asynchronously, so the tests poll the server's stored record, the local
 * database or the latest toast with waitFor until the expected value appears. setUp seeds the
 * token and language preferences and an "en" label set whose texts the assertions compare against.
 * Helpers such as open, fromList, pick, addPhoto, deliver and deliverWithTheOtp share the server
 * field, the OPDatabaseHandler singleton and the "InsightSCSSP" preferences.
 */
package com.zalritra.pod;

import static com.zalritra.testing.AppTestSupport.context;
import static com.zalritra.testing.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zalritra.bean.ShipmentInfo;
import com.zalritra.delivery.MainTabActivity;
import com.zalritra.delivery.OPAddPhotoActivity;
import com.zalritra.delivery.OPReviewPodActivity;
import com.zalritra.delivery.R;
import com.zalritra.delivery.ReportProblemActivity;
import com.zalritra.delivery.ShareDataUtils;
import com.zalritra.delivery.UpdatePodActivity;
import com.zalritra.delivery.UpdatePodReasonCodeActivity;
import com.zalritra.delivery.UpdatePodSlimActivity;
import com.zalritra.delivery.UpdatePodUndeliverableActivity;
import com.zalritra.epod.ExceptionDetailsDialogActivity;
import com.zalritra.epod.ReasonCodeDialogActivity;
import com.zalritra.epod.SkuListActivity;
import com.zalritra.tag.OPTagAssignmentActivity;
import com.zalritra.testing.AppTestSupport;
import com.zalritra.tools.OPDatabaseHandler;
import com.zalritra.tools.OPQueueHandler;
import com.zalritra.queue.OPPodQueueHandler;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import stub.backend.BackendServer;

/** Jobs B.17, C.24, C.26-C.28 (single-shipment POD) against the stand-in, and their branches. */
@RunWith(RobolectricTestRunner.class)
public class PodTest {

    /**
     * Set in setUp and stopped in tearDown; its store() holds what the app sent, and stored,
     * status and listFiles read from it.
     */
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        // Started before the preferences and labels are written, so the server is available to
        // every helper and test that follows.
        server = AppTestSupport.startBackend();
        // Both values go under the "InsightSCSSP" shared-data name; the language is "en" so it
        // matches the label set stored for "en" at the end of setUp.
        ShareDataUtils.setSharedStringData(context(), "InsightSCSSP", "token", "seed-token-budi-0001");
        ShareDataUtils.setSharedStringData(context(), "InsightSCSSP", "language", "en");
        // Builds a JSON array of {key, value} objects. These texts are the ones later assertions
        // expect, for example "Quantity issue" on the reason label after a pickup and "Nobody
        // home" as the undeliverable reason the server receives.
        JSONArray labels = new JSONArray();
        for (String[] label : new String[][]{{"nobody_home_label", "Nobody home"}, {"lost_label", "Lost"},
                {"label_order_problem2", "Quantity issue"}}) {
            labels.put(new JSONObject().put("key", label[0]).put("value", label[1]));
        }
        // Stores the labels under language "en" through the database singleton, so every screen
        // built in the test shares the same label set.
        OPDatabaseHandler.getInstance(context()).storeLabels(context(), "en", labels);
    }

    @After
    public void tearDown() {
        // Stopping the server here lets the next test's startBackend begin with a fresh server.
        server.stop();
    }

    /** The shipment as the list holds it (kept locally, as the list sync does) and its POD screen. */
    public static UpdatePodActivity open(String id, String json) {
        // store writes the local row first and returns the JSON with id and shipmentNumber filled
        // in. Gson maps that JSON onto ShipmentInfo for the "shipment_info" extra, so the screen
        // and the local table hold the same record. setup() runs create, start and resume, so the
        // views exist when the activity is returned.
        Intent intent = new Intent(context(), UpdatePodActivity.class).putExtra("fromList", "briak")
                .putExtra("shipment_info", new com.google.gson.Gson().fromJson(store(id, json), ShipmentInfo.class));
        return Robolectric.buildActivity(UpdatePodActivity.class, intent).setup().get();
    }

    private static JsonObject store(String id, String json) {
        // For id "6001" the JSON gains id "6001" and shipmentNumber "SHP-6001", which is the
        // number aShipmentOpensFromTheListOnItsPodScreen expects on screen.
        JsonObject shipment = new com.google.gson.JsonParser().parse(json).getAsJsonObject();
        shipment.addProperty("id", id);
        shipment.addProperty("shipmentNumber", "SHP-" + id);
        // The row keeps the id, the number and the whole JSON in "data". SQLiteDatabase.insert
        // returns -1 instead of throwing when a row can't be written, so a failed insert does not
        // stop the test here.
        ContentValues row = new ContentValues();
        row.put("id", id);
        row.put("shipment_number", "SHP-" + id);
        row.put("data", shipment.toString());
        OPDatabaseHandler.getInstance(context()).getWritableDatabase().insert("shipments", null, row);
        return shipment;
    }

    private JsonObject stored(String id) {
        // Reads the shipment as the server recorded it after a POD send; the assertions use this,
        // not the local copy, to check what was transmitted.
        return server.store().podShipment(id);
    }

    private String status(String id) {
        // JsonObject.get returns null for an absent field, so this throws if the server's record
        // has no shipmentStatus.
        return stored(id).get("shipmentStatus").getAsString();
    }

    /** Opens the picker the POD screen started, taps a row, and hands its result back. */
    private static void pick(Activity pod, Class<? extends Activity> picker, int row, int button) {
        // getNextStartedActivityForResult removes the entry it returns. Checking the class name
        // first makes a wrong screen fail here rather than at a later findViewById.
        Intent request = shadowOf(pod).getNextStartedActivityForResult().intent;
        assertEquals(picker.getName(), request.getComponent().getClassName());
        // The picker is built with the exact intent the POD screen sent, so it sees the same
        // extras and request.
        Activity dialog = Robolectric.buildActivity(picker, request).setup().get();
        // The row is tapped before the confirm button, because the button acts on the choice made
        // by the row.
        dialog.findViewById(row).performClick();
        dialog.findViewById(button).performClick();
        // receiveResult delivers the picker's result code and data to the POD screen's
        // onActivityResult, as the system would when the picker finishes.
        shadowOf(pod).receiveResult(request, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
    }

    /** Opens the main screen on a tab, taps the shipment's row and opens the POD screen the list starts. */
    private static UpdatePodActivity fromList(int tab, String id) {
        // visible() attaches the window, so the tab click and the list's adapter and item clicks
        // behave as they do on screen.
        MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().visible().get();
        main.findViewById(tab).performClick();
        // The lambda passed to waitFor can only capture effectively final locals, so one-element
        // arrays carry the list and the found row out of it.
        ListView[] list = {null};
        int[] row = {-1};
        waitFor(() -> {
            // the tab's list is shown anew once the sync is done
            list[0] = main.findViewById(R.id.datalist);
            // Scans every adapter item. Items that are not ShipmentInfo are skipped, and if the id
            // appeared twice the last position would win.
            for (int i = 0; i < list[0].getAdapter().getCount(); i++) {
                Object item = list[0].getAdapter().getItem(i);
                if (item instanceof ShipmentInfo && id.equals(((ShipmentInfo) item).getId())) {
                    row[0] = i;
                }
            }
            // waitFor keeps retrying until the sync has put the shipment's row into the list.
            return row[0] >= 0;
        });
        // The view is null, and position and id are both the row index; the list's item-click
        // listener starts the next screen.
        list[0].performItemClick(null, row[0], row[0]);
        // The list decides which POD screen to start; the test reads the decision from the started
        // intent.
        Intent started = shadowOf(main).getNextStartedActivity();
        // Builds UpdatePodSlimActivity when the list chose it and UpdatePodActivity otherwise.
        // Both are UpdatePodActivity types, so callers get one type either way.
        Class<? extends UpdatePodActivity> screen = started.getComponent().getClassName()
                .equals(UpdatePodSlimActivity.class.getName()) ? UpdatePodSlimActivity.class : UpdatePodActivity.class;
        return Robolectric.buildActivity(screen, started).setup().get();
    }

    @Test
    public void aShipmentOpensFromTheListOnItsPodScreen() {
        // The row is stored before the main screen exists, so the pending tab's list already
        // contains 6001 when it is shown.
        store("6001", "{\"shipmentStatus\":\"ETD\",\"cartonCount\":10,\"updateDt\":\"2026-12-10T07:00:00\"}");
        UpdatePodActivity pod = fromList(R.id.tab_pending, "6001");
        assertEquals("SHP-6001", ((TextView) pod.findViewById(R.id.pod_shipment_number)).getText().toString());
        // A shipment at status ETD shows "Pick up" on the submit button, and the count field
        // starts at cartonCount, 10.
        assertEquals("Pick up", ((TextView) pod.findViewById(R.id.pod_submit_button)).getText().toString());
        assertEquals("10", ((EditText) pod.findViewById(R.id.pod_count_edit)).getText().toString());
    }

    @Test
    public void pickupWithACountExceptionReasonTakesTheShipmentOnTheWay() {
        // The count field is filled from cartonCount (10). The test then sets it to 9, making the
        // count differ from the expected 10, and gives the reason "Quantity issue".
        UpdatePodActivity pod = open("6001", "{\"shipmentStatus\":\"ETD\",\"cartonCount\":10}");
        assertEquals("10", ((EditText) pod.findViewById(R.id.pod_count_edit)).getText().toString());
        ((EditText) pod.findViewById(R.id.pod_count_edit)).setText("9");
        pod.findViewById(R.id.pod_reason_button).performClick();
        pick(pod, UpdatePodReasonCodeActivity.class, R.id.quantity_issue_layout, R.id.reason_select_button);
        assertEquals("Quantity issue", ((TextView) pod.findViewById(R.id.pod_reason_label)).getText().toString());

        pod.findViewById(R.id.pod_submit_button).performClick();
        // The screen finishes as soon as submit is tapped, before the server has answered, so the
        // checks that follow poll the server.
        assertTrue(pod.isFinishing());
        // Pickup moves the shipment from ETD to ETA on the server, with the edited count "9" and
        // the chosen reason's label.
        waitFor(() -> "ETA".equals(status("6001")));
        assertEquals("9", stored("6001").get("updateCount").getAsString());
        assertEquals("Quantity issue", stored("6001").get("reasonCode").getAsString());
        // Waits until the local queue no longer holds 6001, so the send has fully finished before
        // the test ends.
        waitFor(() -> !OPDatabaseHandler.getInstance(context()).isShipmentInQueue("6001"));
    }

    @Test
    public void loadingBeforeThePickupIsSentAsAnEvent() {
        // loadingRequested makes the event button available before the pickup, as the test name
        // describes.
        UpdatePodActivity pod = open("6001", "{\"shipmentStatus\":\"ETD\",\"loadingRequested\":true}");
        pod.findViewById(R.id.pod_event_button).performClick();
        // has() is checked before get() because the record gains statusId only once the event
        // arrives. The test requires statusId 13 and then an events[0] whose operation is "load".
        waitFor(() -> stored("6001").has("statusId") && stored("6001").get("statusId").getAsInt() == 13);
        assertEquals("load", stored("6001").getAsJsonArray("events").get(0).getAsJsonObject().get("operation").getAsString());
        // The toast appears after the send, so it is polled as well.
        waitFor(() -> "Event sent".equals(ShadowToast.getTextOfLatestToast()));
    }

    private void deliver() {
        // Opens at ETA with updateCount 8 and fills in only the recipient name, so the count is
        // sent as stored. deliveryRecordsTheRecipient and the review test rely on this.
        UpdatePodActivity pod = open("6002", "{\"shipmentStatus\":\"ETA\",\"updateCount\":8}");
        ((EditText) pod.findViewById(R.id.pod_recipient_edit)).setText("Siti Rahma");
        pod.findViewById(R.id.pod_submit_button).performClick();
        waitFor(() -> "DELIVERED".equals(status("6002")));
        // The queue check comes after the status check, so the local row is settled before callers
        // read it from the database.
        waitFor(() -> !OPDatabaseHandler.getInstance(context()).isShipmentInQueue("6002"));
    }

    @Test
    public void deliveryRecordsTheRecipient() {
        deliver();
        assertEquals("Siti Rahma", stored("6002").get("recipientName").getAsString());
        // No count was typed, so the server receives the stored updateCount "8".
        assertEquals("8", stored("6002").get("updateCount").getAsString());
        // getShipment takes an SQL condition fragment; " AND id = '6002'" selects the one row,
        // whose local status the delivery also changed.
        assertEquals("DELIVERED", OPDatabaseHandler.getInstance(context()).getShipment(" AND id = '6002'").get(0).getShipmentStatus());
    }

    private static void dialogButton(int which) {
        // Uses the most recent dialog Robolectric has seen and casts it to the support
        // AlertDialog; any other dialog type would throw a ClassCastException.
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        dialog.getButton(which).performClick();
        // Idling the main looper runs the work the button click posted before the test continues.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** A gallery's answer: a small JPEG picture. */
    private static Intent picture() throws Exception {
        // Writes a 40x30 RGB image as JPEG with javax.imageio, which is available because
        // Robolectric runs on the JVM. An RGB BufferedImage starts all black, and each call
        // overwrites the same cache file.
        File picture = new File(context().getCacheDir(), "box.jpg");
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", picture);
        // A gallery returns the chosen picture's Uri as the intent's data, so that is all this
        // result carries.
        return new Intent().setData(android.net.Uri.fromFile(picture));
    }

    /** Adds a picture from the gallery on the photo screen the POD screen opens, and hands it back. */
    public static void addPhoto(UpdatePodActivity pod) throws Exception {
        // The photo button starts OPAddPhotoActivity for a result, and that screen's button in
        // turn starts the gallery for a result, so two results are handed back by hand.
        pod.findViewById(R.id.pod_photo_button).performClick();
        Intent photosRequest = shadowOf(pod).getNextStartedActivityForResult().intent;
        OPAddPhotoActivity photos = Robolectric.buildActivity(OPAddPhotoActivity.class, photosRequest).setup().get();
        photos.findViewById(R.id.updatepod_btn_choosepic).performClick();
        Intent gallery = shadowOf(photos).getNextStartedActivityForResult().intent;
        TextView count = photos.findViewById(R.id.pod_num_val_label);
        // The count text is read before the picture arrives, because the photo screen updates it
        // asynchronously; the wait below ends only when the text has changed.
        String before = count.getText().toString();
        shadowOf(photos).receiveResult(gallery, Activity.RESULT_OK, picture());
        waitFor(() -> !before.equals(count.getText().toString()));
        // done_button sets the photo screen's result, which is then passed to the POD screen as
        // its onActivityResult.
        photos.findViewById(R.id.done_button).performClick();
        shadowOf(pod).receiveResult(photosRequest, shadowOf(photos).getResultCode(), shadowOf(photos).getResultIntent());
    }

    @Test
    public void aPhotoFromTheGalleryIsUploadedWithTheDeliveryThatRequiresIt() throws Exception {
        // deliveryPicRequired makes a photo necessary before delivery, and maxPictures caps the
        // photo screen at 3.
        UpdatePodActivity pod = open("6003", "{\"shipmentStatus\":\"ETA\",\"deliveryPicRequired\":true,\"maxPictures\":3}");
        addPhoto(pod);
        assertEquals("Photos: 1", ((TextView) pod.findViewById(R.id.pod_photo_label)).getText().toString());

        ((EditText) pod.findViewById(R.id.pod_recipient_edit)).setText("Siti Rahma");
        pod.findViewById(R.id.pod_submit_button).performClick();
        // Waits for both the status and exactly one file, because the photo and the delivery may
        // reach the server separately.
        waitFor(() -> "DELIVERED".equals(status("6003")) && stored("6003").getAsJsonArray("files").size() == 1);
        // The uploaded file's tag is asserted to be "ETA", the status the shipment was opened
        // with.
        assertEquals("ETA", stored("6003").getAsJsonArray("files").get(0).getAsJsonObject().get("tag").getAsString());
    }

    @Test
    public void photosQueuedEarlierAreCountedOnceWhenThePhotoScreenIsOpenedAgain() throws Exception {
        UpdatePodActivity pod = open("6003", "{\"shipmentStatus\":\"ETA\",\"maxPictures\":3}");
        // Two trips through the photo screen on the same POD screen must give 2, which is 1 + 1. A
        // count of 3 would mean the first photo was counted again when the screen reopened.
        addPhoto(pod);
        addPhoto(pod);
        assertEquals("Photos: 2", ((TextView) pod.findViewById(R.id.pod_photo_label)).getText().toString());
    }

    @Test
    public void aDocumentsCommentIsUploadedWithIt() throws Exception {
        // The CAMERA permission is granted so the document button goes straight to the camera.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        // ShadowStatFs gets block counts for external storage, so the app sees non-zero space
        // there.
        org.robolectric.shadows.ShadowStatFs.registerStats(android.os.Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        // enableDocComment makes the photo screen ask for a comment after a document photo, which
        // is the dialog handled below.
        UpdatePodActivity pod = open("6002", "{\"shipmentStatus\":\"ETA\",\"enableDocComment\":true,\"maxPictures\":3}");
        pod.findViewById(R.id.pod_photo_button).performClick();
        Intent photosRequest = shadowOf(pod).getNextStartedActivityForResult().intent;
        OPAddPhotoActivity photos = Robolectric.buildActivity(OPAddPhotoActivity.class, photosRequest).setup().get();
        photos.findViewById(R.id.updatepod_btn_doc).performClick();
        // the camera writes a printed page (dark strokes on white) where it was told to
        Intent camera = shadowOf(photos).getNextStartedActivityForResult().intent;
        // The page is 200x100 white with a black column every 4 pixels (x = 0, 4, ..., 196), 50
        // columns in all.
        android.graphics.Bitmap page = android.graphics.Bitmap.createBitmap(200, 100, android.graphics.Bitmap.Config.ARGB_8888);
        page.eraseColor(android.graphics.Color.WHITE);
        for (int x = 0; x < 200; x += 4) {
            for (int y = 0; y < 100; y++) {
                page.setPixel(x, y, android.graphics.Color.BLACK);
            }
        }
        // Robolectric has no camera, so the test writes the image to the EXTRA_OUTPUT Uri's file
        // name under "openport/photo/" on external storage. The data is PNG whatever the file name
        // says.
        android.net.Uri output = camera.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        try (java.io.OutputStream out = new java.io.FileOutputStream(new File(android.os.Environment.getExternalStorageDirectory(),
                "openport/photo/" + output.getLastPathSegment()))) {
            page.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        // A camera given EXTRA_OUTPUT returns no data intent, so null is passed with RESULT_OK.
        shadowOf(photos).receiveResult(camera, Activity.RESULT_OK, null);
        // Once the picture is accepted, the photo screen starts the comment dialog for a result.
        Intent commentRequest = shadowOf(photos).getNextStartedActivityForResult().intent;
        Activity comment = Robolectric.buildActivity(com.zalritra.delivery.DocumentCommentDialogActivity.class, commentRequest).setup().get();
        ((EditText) comment.findViewById(R.id.document_comment_field)).setText("Stamped by the store");
        comment.findViewById(R.id.document_comment_button).performClick();
        shadowOf(photos).receiveResult(commentRequest, shadowOf(comment).getResultCode(), shadowOf(comment).getResultIntent());
        // "1/3" is the one document against maxPictures 3; it is polled because the picture is
        // processed asynchronously.
        waitFor(() -> "1/3".equals(((TextView) photos.findViewById(R.id.pod_num_val_label)).getText().toString()));
        photos.findViewById(R.id.done_button).performClick();
        shadowOf(pod).receiveResult(photosRequest, shadowOf(photos).getResultCode(), shadowOf(photos).getResultIntent());

        ((EditText) pod.findViewById(R.id.pod_recipient_edit)).setText("Siti Rahma");
        pod.findViewById(R.id.pod_submit_button).performClick();
        // has("files") is checked first because the server's record has no files array until an
        // upload arrives.
        waitFor(() -> stored("6002").has("files") && stored("6002").getAsJsonArray("files").size() == 1);
        JsonObject document = stored("6002").getAsJsonArray("files").get(0).getAsJsonObject();
        // The document is tagged "Document" instead of the status, and carries the typed comment.
        assertEquals("Document", document.get("tag").getAsString());
        assertEquals("Stamped by the store", document.get("comment").getAsString());
    }

    /** The files the stand-in keeps for one of the list's shipments. */
    private com.google.gson.JsonArray listFiles(String id) {
        // Reads a list shipment from the server under the account key the list's shipments are
        // kept under. If the record has no files, an empty array is returned, so size() checks
        // work before any upload and after a delete.
        JsonObject shipment = server.store().shipment("081234567890", id);
        return shipment.has("files") ? shipment.getAsJsonArray("files") : new com.google.gson.JsonArray();
    }

    @Test
    public void anUploadedPhotoComesBackWithTheShipmentAndIsDeletedThere() throws Exception {
        // Shipment 1021 comes from the server's pickup list, not from store.
        UpdatePodActivity pod = fromList(R.id.tab_pickup, "1021");
        addPhoto(pod);
        // the network comes back: the queued photo is uploaded, and the list's next sync fetches the changed shipment
        OPPodQueueHandler.getInstance().processQueue(context());
        waitFor(() -> listFiles("1021").size() == 1);
        // Building the main screen again starts the list sync, which fetches the changed shipment
        // with its photo.
        Robolectric.buildActivity(MainTabActivity.class).setup();
        // Waits until the local copy shows delivery pictures, so the reopened POD screen counts
        // the server's photo.
        waitFor(() -> OPDatabaseHandler.getInstance(context()).getShipment(" AND id = '1021'").get(0).getDeliveryPics() != null);
        pod = fromList(R.id.tab_pickup, "1021");
        assertEquals("Photos: 1", ((TextView) pod.findViewById(R.id.pod_photo_label)).getText().toString());

        // The photo screen opened from here receives the server's photo; its first grid cell holds
        // it.
        pod.findViewById(R.id.pod_photo_button).performClick();
        OPAddPhotoActivity photos = Robolectric.buildActivity(OPAddPhotoActivity.class,
                shadowOf(pod).getNextStartedActivityForResult().intent).setup().get();
        android.widget.GridView grid = photos.findViewById(R.id.epod_grid_view);
        // Grid cells are only created by the adapter, so getView(0, ...) makes the first cell and
        // its delete button is tapped directly.
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.delete_img_btn).performClick();
        // The count drops to 0 of 3 on screen at once, while removing the file on the server
        // happens asynchronously and is polled next.
        assertEquals("0/3", ((TextView) photos.findViewById(R.id.pod_num_val_label)).getText().toString());
        waitFor(() -> listFiles("1021").size() == 0);
    }

    @Test
    public void aScannedSkuWithAnExceptionIsDeliveredOnlyWithTheRightOtp() throws Exception {
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // on Wi-Fi (the default mobile network is 2G, where SKU photos wait in the queue)
        shadowOf((ConnectivityManager) context().getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
        // receiptReq leads the flow through the SKU list and an OTP check. The OTP is "4821" and
        // the expected count is 17.
        UpdatePodActivity pod = open("6004", "{\"shipmentStatus\":\"ETA\",\"receiptReq\":true,\"otp\":\"4821\",\"updateCount\":17}");
        pod.findViewById(R.id.pod_sku_button).performClick();
        Intent skuRequest = shadowOf(pod).getNextStartedActivityForResult().intent;
        SkuListActivity skus = Robolectric.buildActivity(SkuListActivity.class, skuRequest).setup().get();
        ListView list = skus.findViewById(R.id.sku_list_view);
        // The SKU list loads asynchronously; the test waits for both SKUs.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);

        // the scanner (zxing) answers with the noodles' barcode, which opens that SKU's exception
        skus.findViewById(R.id.qrcode_scanner_btn).performClick();
        Intent scan = shadowOf(skus).getNextStartedActivityForResult().intent;
        // The scanner answers through the "SCAN_RESULT" extra; the code sent here makes the SKU
        // list open that SKU's exception details.
        shadowOf(skus).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "8991002"));
        Intent detailRequest = shadowOf(skus).getNextStartedActivityForResult().intent;
        ExceptionDetailsDialogActivity detail = Robolectric.buildActivity(ExceptionDetailsDialogActivity.class, detailRequest).setup().get();
        detail.findViewById(R.id.reason_code_label).performClick();
        Intent reasonRequest = shadowOf(detail).getNextStartedActivityForResult().intent;
        ReasonCodeDialogActivity reasons = Robolectric.buildActivity(ReasonCodeDialogActivity.class, reasonRequest).setup().get();
        ListView options = reasons.findViewById(R.id.reason_code_list);
        // Chooses the first reason; its code is read from the picker's result at the end of the
        // test.
        options.performItemClick(options.getAdapter().getView(0, null, options), 0, 0);
        shadowOf(detail).receiveResult(reasonRequest, shadowOf(reasons).getResultCode(), shadowOf(reasons).getResultIntent());
        detail.findViewById(R.id.photo_button).performClick();
        // The photo button shows a dialog. Its neutral button starts an activity for a result,
        // which is answered with the picture.
        dialogButton(android.content.DialogInterface.BUTTON_NEUTRAL);
        shadowOf(detail).receiveResult(shadowOf(detail).getNextStartedActivityForResult().intent, Activity.RESULT_OK, picture());
        // stored, and its answer back on the screen (which enables the screen again)
        waitFor(() -> stored("6004").getAsJsonArray("files").size() == 1 && detail.findViewById(R.id.ok_button).isEnabled());
        // The uploaded file is linked to the SKU by skuId "302".
        assertEquals("302", stored("6004").getAsJsonArray("files").get(0).getAsJsonObject().get("skuId").getAsString());
        ((EditText) detail.findViewById(R.id.rejected_qty_label)).setText("1");
        detail.findViewById(R.id.ok_button).performClick();
        shadowOf(skus).receiveResult(detailRequest, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());

        skus.findViewById(R.id.confirm_pod_button).performClick();
        // the count (16) is not the one expected (17): the driver confirms the mismatch
        dialogButton(android.content.DialogInterface.BUTTON_POSITIVE);
        waitFor(skus::isFinishing);
        shadowOf(pod).receiveResult(skuRequest, shadowOf(skus).getResultCode(), shadowOf(skus).getResultIntent());
        // The SKU list's result replaces the POD count with the counted 16.
        assertEquals("16", ((EditText) pod.findViewById(R.id.pod_count_edit)).getText().toString());

        deliverWithTheOtp(pod);
        // Index 1 in shipmentDetails is the scanned SKU. With 5 shipped and 1 damaged, 4 count as
        // delivered, and the delivered condition is the reason code chosen above.
        JsonObject noodles = stored("6004").getAsJsonArray("shipmentDetails").get(1).getAsJsonObject();
        assertEquals(1, noodles.get("damagedQty").getAsInt());
        assertEquals(4, noodles.get("deliveredQty").getAsInt());
        assertEquals(shadowOf(reasons).getResultIntent().getStringExtra("reasonCode"), noodles.get("deliveredCondition").getAsString());
    }

    /** The noodles' (5 boxes) exception in SKU shipment 6004 with a reason and a photo, kept to send later on the default 2G. */
    private ExceptionDetailsDialogActivity noodlesExceptionWithAKeptPhoto() throws Exception {
        // Stores labels for "en" taken from the server before the flow starts.
        AppTestSupport.storeLabels(server, "en");
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        UpdatePodActivity pod = open("6004", "{\"shipmentStatus\":\"ETA\",\"receiptReq\":true,\"otp\":\"4821\",\"updateCount\":17}");
        pod.findViewById(R.id.pod_sku_button).performClick();
        SkuListActivity skus = Robolectric.buildActivity(SkuListActivity.class,
                shadowOf(pod).getNextStartedActivityForResult().intent).setup().get();
        ListView list = skus.findViewById(R.id.sku_list_view);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        skus.findViewById(R.id.qrcode_scanner_btn).performClick();
        shadowOf(skus).receiveResult(shadowOf(skus).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "8991002"));
        ExceptionDetailsDialogActivity detail = Robolectric.buildActivity(ExceptionDetailsDialogActivity.class,
                shadowOf(skus).getNextStartedActivityForResult().intent).setup().get();
        detail.findViewById(R.id.reason_code_label).performClick();
        Intent reasonRequest = shadowOf(detail).getNextStartedActivityForResult().intent;
        ReasonCodeDialogActivity reasons = Robolectric.buildActivity(ReasonCodeDialogActivity.class, reasonRequest).setup().get();
        ListView options = reasons.findViewById(R.id.reason_code_list);
        options.performItemClick(options.getAdapter().getView(0, null, options), 0, 0);
        shadowOf(detail).receiveResult(reasonRequest, shadowOf(reasons).getResultCode(), shadowOf(reasons).getResultIntent());
        detail.findViewById(R.id.photo_button).performClick();
        dialogButton(android.content.DialogInterface.BUTTON_NEUTRAL);
        shadowOf(detail).receiveResult(shadowOf(detail).getNextStartedActivityForResult().intent, Activity.RESULT_OK, picture());
        // No Wi-Fi is set here, so the photo is kept locally and the toast confirms it; the caller
        // then continues with the kept photo.
        waitFor(() -> "No network: kept to send later".equals(ShadowToast.getTextOfLatestToast()));
        return detail;
    }

    @Test
    public void moreRejectedBoxesThanTheSkuHoldsAreRefusedAndTheExceptionStaysOpen() throws Exception {
        ExceptionDetailsDialogActivity detail = noodlesExceptionWithAKeptPhoto();
        ((EditText) detail.findViewById(R.id.rejected_qty_label)).setText("6");
        detail.findViewById(R.id.ok_button).performClick();
        assertEquals("The rejected quantity must be from 1 to 5", ShadowToast.getTextOfLatestToast());
        assertFalse(detail.isFinishing());
    }

    @Test
    public void changingAPhotoKeptToSendLaterDropsItAndAsksForANewOne() throws Exception {
        ExceptionDetailsDialogActivity detail = noodlesExceptionWithAKeptPhoto();
        detail.findViewById(R.id.photo_button).performClick();
        // The positive button drops the kept photo, and the dialog shown next offers "Add photo".
        dialogButton(android.content.DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppTestSupport.visibleTexts(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains("Add photo"));
        // no photo is left, so the exception can't be confirmed yet
        ((EditText) detail.findViewById(R.id.rejected_qty_label)).setText("1");
        detail.findViewById(R.id.ok_button).performClick();
        assertEquals("Please take a photo of the item", ShadowToast.getTextOfLatestToast());
        assertFalse(detail.isFinishing());
    }

    /** Delivers SKU shipment 6004: a wrong OTP is refused and the shipment stays on its way, the right one delivers it. */
    private void deliverWithTheOtp(UpdatePodActivity pod) {
        ((EditText) pod.findViewById(R.id.pod_recipient_edit)).setText("Siti Rahma");
        ((EditText) pod.findViewById(R.id.pod_otp_edit)).setText("0000");
        // A wrong OTP "0000" is refused with a toast. The status is read once, after the toast, so
        // the server must still have the shipment at ETA.
        pod.findViewById(R.id.pod_submit_button).performClick();
        waitFor(() -> "Invalid OTP".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("ETA", status("6004"));

        ((EditText) pod.findViewById(R.id.pod_otp_edit)).setText("4821");
        // The same screen is submitted again with the right OTP, and the shipment becomes
        // DELIVERED.
        pod.findViewById(R.id.pod_submit_button).performClick();
        waitFor(() -> "DELIVERED".equals(status("6004")));
    }

    @Test
    public void aSkuShipmentWhoseGoodsAllArrivedWholeIsDeliveredWithTheRightOtp() {
        UpdatePodActivity pod = open("6004", "{\"shipmentStatus\":\"ETA\",\"receiptReq\":true,\"otp\":\"4821\",\"updateCount\":17}");
        // Without any SKU exception the submit button is still shown, so delivery can go straight
        // to the OTP step.
        assertEquals(android.view.View.VISIBLE, pod.findViewById(R.id.pod_submit_button).getVisibility());
        deliverWithTheOtp(pod);
        // No SKU was changed, so the count stays at 17, and each SKU's delivered quantity equals
        // its shipped quantity with none damaged.
        assertEquals("17", stored("6004").get("updateCount").getAsString());
        for (com.google.gson.JsonElement sku : stored("6004").getAsJsonArray("shipmentDetails")) {
            assertEquals(sku.getAsJsonObject().get("shippedQty"), sku.getAsJsonObject().get("deliveredQty"));
            assertEquals(0, sku.getAsJsonObject().get("damagedQty").getAsInt());
        }
    }

    @Test
    public void aDeliveredShipmentOpensFromTheListOnItsReview() {
        // For a delivered shipment the POD screen finishes itself and starts the review screen,
        // which is built from that started intent.
        UpdatePodActivity pod = fromList(R.id.tab_delivered, "1051");
        assertTrue(pod.isFinishing());
        Intent review = shadowOf(pod).getNextStartedActivity();
        OPReviewPodActivity screen = Robolectric.buildActivity(OPReviewPodActivity.class, review).setup().get();
        assertEquals("SHP-1051", ((TextView) screen.findViewById(R.id.review_shipment_number)).getText().toString());
        assertTrue(((TextView) screen.findViewById(R.id.review_details)).getText().toString().contains("Status: DELIVERED"));
    }

    @Test
    public void theReviewOfAFinishedPodShowsWhatWasDelivered() {
        deliver();
        // The review is built from the local record updated by deliver, so it shows the recipient
        // name and the count 8 sent with it.
        Intent review = new Intent(context(), OPReviewPodActivity.class).putExtra("dialog", "yes").putExtra("shipment_info",
                OPDatabaseHandler.getInstance(context()).getShipment(" AND id = '6002'").get(0));
        OPReviewPodActivity screen = Robolectric.buildActivity(OPReviewPodActivity.class, review).setup().get();
        String details = ((TextView) screen.findViewById(R.id.review_details)).getText().toString();
        assertTrue(details, details.contains("Status: DELIVERED") && details.contains("Recipient name: Siti Rahma")
                && details.contains("Number of cartons: 8"));
    }

    @Test
    public void aDcUserAssignsASensorTagWithOneOfTheirProfiles() {
        // The profiles are a comma-separated list. Spinner position 1 is the second entry,
        // "FROZEN", which the server must receive.
        ShareDataUtils.setSharedStringData(context(), "InsightSCSSP", "sensortag_profile", "TEMP_CHILLED,FROZEN");
        // The tag screen gets a ShipmentInfo made from JSON without a local row; only its id and
        // number are used here.
        Intent intent = new Intent(context(), OPTagAssignmentActivity.class).putExtra("shipment_info",
                new com.google.gson.Gson().fromJson("{\"id\":\"6001\",\"shipmentNumber\":\"SHP-6001\"}", ShipmentInfo.class));
        OPTagAssignmentActivity screen = Robolectric.buildActivity(OPTagAssignmentActivity.class, intent).setup().get();
        ((android.widget.Spinner) screen.findViewById(R.id.tag_profile_spinner)).setSelection(1);
        ((EditText) screen.findViewById(R.id.tag_address_field)).setText("TAG-0042");
        screen.findViewById(R.id.tag_assign_button).performClick();
        // has() comes before getAsJsonArray because the record has no sensorTags until the
        // assignment arrives.
        waitFor(() -> stored("6001").has("sensorTags") && stored("6001").getAsJsonArray("sensorTags").size() == 1);
        JsonObject tag = stored("6001").getAsJsonArray("sensorTags").get(0).getAsJsonObject();
        assertEquals("TAG-0042", tag.get("tagAddress").getAsString());
        assertEquals("FROZEN", tag.get("tagProfile").getAsString());
    }

    @Test
    public void anEmptyRecipientOrAMissingRequiredPhotoKeepsThePodOnScreen() {
        UpdatePodActivity pod = open("6002", "{\"shipmentStatus\":\"ETA\"}");
        // With no recipient name, submit only shows a toast and the screen stays open.
        pod.findViewById(R.id.pod_submit_button).performClick();
        assertEquals("Please enter the recipient's name", ShadowToast.getTextOfLatestToast());
        assertFalse(pod.isFinishing());

        UpdatePodActivity photoPod = open("6003", "{\"shipmentStatus\":\"ETA\",\"deliveryPicRequired\":true}");
        ((EditText) photoPod.findViewById(R.id.pod_recipient_edit)).setText("Siti Rahma");
        // A recipient is given here, so the only thing refused is the missing required photo.
        photoPod.findViewById(R.id.pod_submit_button).performClick();
        assertEquals("Please add a photo first", ShadowToast.getTextOfLatestToast());
        assertFalse(photoPod.isFinishing());
        // Neither refused submit added anything to the local queue, and the server still has 6002
        // at ETA.
        assertTrue(OPDatabaseHandler.getInstance(context()).getQueues().isEmpty());
        assertEquals("ETA", status("6002"));
    }

    @Test
    public void withoutNetworkThePodWaitsInTheQueueUntilItIsSent() {
        ConnectivityManager connectivity = (ConnectivityManager) context().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // The current network is saved so it can be restored after the offline part.
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        // A null active network means no connection, so the submit goes to the queue.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        UpdatePodActivity pod = open("6002", "{\"shipmentStatus\":\"ETA\"}");
        ((EditText) pod.findViewById(R.id.pod_recipient_edit)).setText("Siti Rahma");
        pod.findViewById(R.id.pod_submit_button).performClick();
        assertEquals("No network: saved in the queue", ShadowToast.getTextOfLatestToast());
        // The delivery is held in the local queue, and the server has not received it.
        assertTrue(OPDatabaseHandler.getInstance(context()).isShipmentInQueue("6002"));
        assertEquals("ETA", status("6002"));

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // With the network back, processing the queue sends the held delivery. The wait confirms
        // the server's status changed and the queue emptied.
        OPQueueHandler.getInstance().processQueue(context());
        waitFor(() -> "DELIVERED".equals(status("6002")));
        waitFor(() -> !OPDatabaseHandler.getInstance(context()).isShipmentInQueue("6002"));
    }

    @Test
    public void anUndeliverableShipmentIsReportedWithItsReason() {
        UpdatePodActivity pod = open("6002", "{\"shipmentStatus\":\"ETA\"}");
        // The undeliverable picker is chosen with "Nobody home". The POD screen finishes, and the
        // server records the reason without changing the status from ETA.
        pod.findViewById(R.id.pod_undeliverable_button).performClick();
        pick(pod, UpdatePodUndeliverableActivity.class, R.id.nobody_home_layout, R.id.undeliverable_submit_button);
        assertTrue(pod.isFinishing());
        waitFor(() -> stored("6002").has("undeliverableReason"));
        assertEquals("Nobody home", stored("6002").get("undeliverableReason").getAsString());
        assertEquals("ETA", status("6002"));
    }

    @Test
    public void aReportedProblemReachesTheServerWithItsReasonsAndComment() {
        UpdatePodActivity pod = open("6002", "{\"shipmentStatus\":\"ETA\"}");
        pod.findViewById(R.id.pod_report_button).performClick();
        // The report screen is started with a plain startActivity, not for a result, so
        // getNextStartedActivity returns it.
        ReportProblemActivity report = Robolectric.buildActivity(ReportProblemActivity.class,
                shadowOf(pod).getNextStartedActivity()).setup().get();
        // Submitting with no reason selected is refused with a toast.
        report.findViewById(R.id.submit_button).performClick();
        assertEquals("Please select any reason code that apply", ShadowToast.getTextOfLatestToast());

        ListView reasons = report.findViewById(R.id.reason_list_view);
        // Selects the first reason. The server's comment becomes that reason's text, ". ", then
        // the typed text, giving "Damaged goods. box torn".
        reasons.performItemClick(reasons.getAdapter().getView(0, null, reasons), 0, 0);
        ((EditText) report.findViewById(R.id.edit_text)).setText("box torn");
        report.findViewById(R.id.submit_button).performClick();
        waitFor(report::isFinishing);
        assertEquals("Report Sent", ShadowToast.getTextOfLatestToast());
        assertEquals("Damaged goods. box torn", stored("6002").getAsJsonArray("exceptions").get(0)
                .getAsJsonObject().get("comment").getAsString());
    }
}
