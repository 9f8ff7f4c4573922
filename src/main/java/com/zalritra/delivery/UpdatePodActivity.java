/*
 * Builds the screen from the shipment in the intent. Its status picks the stage: "ETD" means
 * pickup, any other status that is not delivered means delivery. It then collects the count,
 * recipient, reason code and photos, and sends the POD through either the plain queue or the e-POD
 * 2.0 path when the shipment asks for a receipt. The photo, SKU, reason and undeliverable screens
 * are started for a result, and onActivityResult folds their answers into the fields that
 * submitPod later reads. Every successful submit ends in markSubmitted or finishWithReload, which
 * move the shipment on locally, broadcast a reload and close the screen.
 */
package com.zalritra.delivery;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.zalritra.bean.DeliveryPicInfo;
import com.zalritra.bean.OPEpodPhotoInfo;
import com.zalritra.bean.OPExceptionReason;
import com.zalritra.bean.OPSettingInfo;
import com.zalritra.bean.OPSkuInfo;
import com.zalritra.bean.PickupPicInfo;
import com.zalritra.bean.ShipmentInfo;
import com.zalritra.bean.event.OPDeliveryInfo;
import com.zalritra.bean.queue.OPePodQueueInfo;
import com.zalritra.epod.SkuListActivity;
import com.zalritra.httprequest.MainTask;
import com.zalritra.lang.OPLanguageHandler;
import com.zalritra.queue.OPPodQueueHandler;
import com.zalritra.service.ShipmentEventService;
import com.zalritra.tools.OPDatabaseHandler;
import com.zalritra.tools.OPQueueHandler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Proof of delivery of one shipment (from the list: "shipment_info", "fromList", "fromBackground").
 * Pickup (ETD to ETA) and delivery (ETA to DELIVERED) go through the offline queue, which
 * OPQueueHandler sends at once when there is a network, or later; so does "undeliverable".
 * From here the driver adds photos, counts SKUs (e-POD 2.0, when the shipment asks for a receipt),
 * picks a count-exception reason, marks the shipment undeliverable and reports a problem. A
 * delivered shipment opens on its read-only review (OPReviewPodActivity).
 */
public class UpdatePodActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Each child screen has its own request code so onActivityResult can tell which one answered.
     */
    private static final int REQUEST_PHOTO = 101;
    private static final int REQUEST_SKU = 102;
    private static final int REQUEST_REASON = 103;
    private static final int REQUEST_UNDELIVERABLE = 104;

    private ShipmentInfo shipmentInfo;
    private EditText countEdit;
    private EditText recipientEdit;
    private EditText otpEdit;
    private TextView reasonLabel;
    private TextView photoLabel;
    /**
     * Stays "" until a reason is picked, and is sent as "" when none was.
     */
    private String reasonCode = "";
    /**
     * Starts with the pictures the server already lists for this stage; a result from the photo
     * screen replaces the whole list.
     */
    private List<DeliveryPicInfo> photos = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        shipmentInfo = getIntent().getParcelableExtra("shipment_info");
        // A delivered shipment never reaches the editing UI below.
        if ("DELIVERED".equals(shipmentInfo.getShipmentStatus())) {
            // A finished POD is only reviewed, as a finished milk run hands on to ReviewPodMilkrunActivity.
            startActivity(new Intent(this, OPReviewPodActivity.class).putExtra("shipment_info", shipmentInfo));
            finish();
            return;
        }
        setContentView(R.layout.activity_update_pod);
        // Computed once for the layout; isPickup reads the status again later, which stays "ETD"
        // or not until markSubmitted changes it just before the screen closes.
        boolean pickup = isPickup();
        setTitle(shipmentInfo.getShipmentNumber());

        ((TextView) findViewById(R.id.pod_shipment_number)).setText(shipmentInfo.getShipmentNumber());
        ((TextView) findViewById(R.id.pod_shipment_status)).setText(label(pickup ? "pod_status_etd" : "pod_status_eta",
                pickup ? "Waiting for pickup" : "On the way to the recipient"));
        ((TextView) findViewById(R.id.pod_count_label)).setText(label("pod_count_label", "Number of cartons"));
        ((TextView) findViewById(R.id.pod_recipient_label)).setText(label("pod_recipient_label", "Recipient name"));
        countEdit = (EditText) findViewById(R.id.pod_count_edit);
        // A pickup starts from the carton count and a delivery from the count last recorded, e.g.
        // 12 cartons picked up shows 12.
        countEdit.setText(String.valueOf(pickup ? shipmentInfo.getCartonCount() : shipmentInfo.getUpdateCount()));
        // A receipt's count comes from its SKUs: every SKU whole, or as counted on the SKU screen.
        countEdit.setEnabled(!shipmentInfo.isReceiptReq());
        recipientEdit = (EditText) findViewById(R.id.pod_recipient_edit);
        if (shipmentInfo.getRecipientName() != null) {
            recipientEdit.setText(shipmentInfo.getRecipientName());
        }
        reasonLabel = (TextView) findViewById(R.id.pod_reason_label);
        photoLabel = (TextView) findViewById(R.id.pod_photo_label);
        // The pictures already uploaded at this stage, as the server lists them (with their file ids).
        String uploaded = pickup ? shipmentInfo.getPickupPics() : shipmentInfo.getDeliveryPics();
        if (uploaded != null && !uploaded.isEmpty()) {
            // Both stages' lists are parsed as PickupPicInfo and kept as DeliveryPicInfo with only
            // the file id and name.
            for (PickupPicInfo pic : new Gson().fromJson(uploaded, PickupPicInfo[].class)) {
                photos.add(new DeliveryPicInfo(pic.getFileId(), pic.getFileName()));
            }
        }
        // Shows e.g. "Photos: 2" when the server already lists two pictures.
        showPhotoCount();

        button(R.id.pod_reason_button, label("pod_reason_button", "Count exception reason"), true);
        button(R.id.pod_photo_button, label("pod_photo_button", "Photos and documents"), true);
        // SKU counting is offered only for receipt shipments, the same ones that submitPod sends
        // down the e-POD path.
        button(R.id.pod_sku_button, label("pod_sku_button", "Count SKUs"), shipmentInfo.isReceiptReq());
        button(R.id.pod_submit_button, pickup ? label("pod_pickup_button", "Pick up")
                : label("pod_deliver_button", "Deliver"), true);
        // Undeliverable exists only at the delivery stage.
        button(R.id.pod_undeliverable_button, label("pod_undeliverable_button", "Undeliverable"), !pickup);
        button(R.id.pod_report_button, label("pod_report_button", "Report a problem"), true);
        button(R.id.pod_event_button, pickup ? label("start_loading_button", "Start loading")
                : label("start_unloading_button", "Start unloading"),
                pickup ? shipmentInfo.isLoadingRequested() : shipmentInfo.isUnloadingRequested());
        findViewById(R.id.pod_recipient_label).setVisibility(pickup ? View.GONE : View.VISIBLE);
        // The recipient is hidden at pickup, matching submitPod, which asks for a name only at
        // delivery.
        recipientEdit.setVisibility(pickup ? View.GONE : View.VISIBLE);
        otpEdit = (EditText) findViewById(R.id.pod_otp_edit);
        otpEdit.setHint(label("pod_otp_hint", "OTP from the recipient"));
        boolean otpRequired = shipmentInfo.isReceiptReq() && shipmentInfo.getOtp() != null && !shipmentInfo.getOtp().isEmpty();
        // Shown under the same condition under which submitEpod insists on an OTP, since that path
        // is reached only for receipt shipments.
        otpEdit.setVisibility(otpRequired ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Utils.recordScreenViewForFirebaseAnalytics(this, "Update POD", getClass().getSimpleName());
    }

    private boolean isPickup() {
        return "ETD".equals(shipmentInfo.getShipmentStatus());
    }

    private String label(String key, String fallback) {
        // Looks the key up in the downloaded language strings, with the English fallback when the
        // key is missing.
        return OPLanguageHandler.getInstance(getApplicationContext()).getStringValue(key, fallback);
    }

    private void button(int id, String text, boolean shown) {
        Button button = (Button) findViewById(id);
        button.setText(text);
        button.setOnClickListener(this);
        // Every button gets this activity as its listener; hidden buttons simply cannot be tapped.
        button.setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    private void showPhotoCount() {
        photoLabel.setText(label("pod_photo_count", "Photos") + ": " + photos.size());
    }

    @Override
    public void onClick(View v) {
        // Each button id maps to one action; an id that is not listed does nothing.
        switch (v.getId()) {
            case R.id.pod_reason_button:
                startActivityForResult(new Intent(this, UpdatePodReasonCodeActivity.class), REQUEST_REASON);
                break;
            case R.id.pod_photo_button:
                // The photo screen reloads the photos queued at this stage itself: only the others are handed in.
                List<String> queued = new ArrayList<>();
                // Queued entries are looked up by shipment id and the current status, so only this
                // stage's pictures count.
                for (OPePodQueueInfo info : OPDatabaseHandler.getInstance(this).getPodQueueForShipmentId(shipmentInfo.getId(),
                        shipmentInfo.getShipmentStatus())) {
                    queued.add(info.getPath());
                }
                List<String> paths = new ArrayList<>();
                List<DeliveryPicInfo> handedIn = new ArrayList<>();
                for (DeliveryPicInfo photo : photos) {
                    // Matching is by path, e.g. with an uploaded photo A and a queued photo B,
                    // only A is handed in and B is reloaded by the photo screen.
                    if (!queued.contains(photo.getPath())) {
                        paths.add(photo.getPath());
                        handedIn.add(photo);
                    }
                }
                startActivityForResult(new Intent(this, OPAddPhotoActivity.class).putExtra("shipment_info", shipmentInfo)
                        .putExtra("extra_add_epod_photo", new OPEpodPhotoInfo(paths, handedIn)), REQUEST_PHOTO);
                break;
            case R.id.pod_sku_button:
                startActivityForResult(new Intent(this, SkuListActivity.class).putExtra("shipment_info", shipmentInfo),
                        REQUEST_SKU);
                break;
            case R.id.pod_submit_button:
                submitPod();
                break;
            case R.id.pod_undeliverable_button:
                startActivityForResult(new Intent(this, UpdatePodUndeliverableActivity.class), REQUEST_UNDELIVERABLE);
                break;
            case R.id.pod_event_button:
                // Loading (status id 13) before a pickup, unloading (14) before a delivery.
                v.setEnabled(false);
                ShipmentEventService.pushEvent(null, "UpdatePodActivity", shipmentInfo,
                        isPickup() ? "event_loading" : "event_unloading", isPickup() ? 13 : 14, isPickup() ? "load" : "unload")
                        .error(e -> v.setEnabled(true));
                break;
            case R.id.pod_report_button:
                // Each string in the resource array becomes one selectable reason, in the same
                // order.
                String[] reasons = getResources().getStringArray(R.array.pod_exception_reasons);
                OPExceptionReason[] exceptionReasons = new OPExceptionReason[reasons.length];
                for (int i = 0; i < reasons.length; i++) {
                    exceptionReasons[i] = new OPExceptionReason(reasons[i]);
                }
                // Started without a result, so this screen stays as it is when the driver comes
                // back.
                startActivity(new Intent(this, ReportProblemActivity.class).putExtra("shipment_info", shipmentInfo)
                        .putExtra("exception_reasons", exceptionReasons));
                break;
        }
    }

    /**
     * Pickup needs the count; delivery also the recipient's name; either needs a photo when the
     * shipment requires one at that stage. The POD is queued and the screen closes.
     */
    private void submitPod() {
        boolean pickup = isPickup();
        String recipient = recipientEdit.getText().toString().trim();
        // The checks run in order: recipient (delivery only), then the stage's photo requirement,
        // and only then the count, so the first failure stops the submit.
        if (!pickup && recipient.isEmpty()) {
            Toast.makeText(this, label("recipient_name_required_toast", "Please enter the recipient's name"), Toast.LENGTH_SHORT).show();
            // Shakes the name field to point the driver at what is missing.
            Utils.goyangTextField(recipientEdit);
            return;
        }
        // Each stage has its own flag, e.g. a shipment may require a delivery photo but not a
        // pickup photo.
        boolean photoRequired = pickup ? shipmentInfo.isPickupPicRequired() : shipmentInfo.isDeliveryPicRequired();
        if (photoRequired && photos.isEmpty()) {
            Toast.makeText(this, label("pod_photo_required_toast", "Please add a photo first"), Toast.LENGTH_SHORT).show();
            return;
        }
        String count = countEdit.getText().toString().trim();
        // Receipt shipments leave here and do their own OTP check, sending and queueing; the plain
        // queue below is not used for them.
        if (shipmentInfo.isReceiptReq()) {
            submitEpod(pickup, recipient, count);
            return;
        }
        // The US locale keeps the digits and the pattern fixed whatever the phone's language, so
        // the queue and server receive one format.
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        // The tag tells the queue which request to send: pickupShipment at ETD, updateShipment
        // otherwise.
        ContentValues values = queueItem(pickup ? "pickupShipment" : "updateShipment", now);
        // An empty count field is sent as "0".
        values.put("update_count", count.isEmpty() ? "0" : count);
        values.put("reason_code", reasonCode);
        values.put("recipient_name", recipient);
        // The item is stored before any sending, so it survives being offline and is sent later by
        // the queue.
        OPDatabaseHandler.getInstance(this).addQueueItem(values);

        // The local copy gets the same count that was queued, with empty again meaning 0.
        shipmentInfo.setUpdateCount(count.isEmpty() ? 0 : Integer.parseInt(count));
        sendQueue();
        // The shipment moves on locally whether or not the network was available, because the
        // queue holds the request.
        markSubmitted(pickup, now, recipient);
    }

    /**
     * e-POD 2.0: the counted SKU lines (none when the SKU screen was not used: every SKU arrived
     * whole) and the recipient's OTP. Online the server checks the OTP at once (a wrong one keeps
     * the screen open); without an answer, or offline, the POD is queued.
     */
    private void submitEpod(final boolean pickup, final String recipient, final String count) {
        // Trimmed so that an OTP made only of spaces counts as empty.
        final String otp = otpEdit.getText().toString().trim();
        // An OTP is demanded only when the shipment carries one.
        if (shipmentInfo.getOtp() != null && !shipmentInfo.getOtp().isEmpty() && otp.isEmpty()) {
            Toast.makeText(this, label("provide_otp_toast", "Please enter the OTP"), Toast.LENGTH_SHORT).show();
            return;
        }
        List<OPDeliveryInfo.ShipmentDetail> details = new ArrayList<>();
        // With no SKU list the details stay empty and serialize as "[]", meaning every SKU arrived
        // whole.
        if (shipmentInfo.getSkuList() != null) {
            for (OPSkuInfo sku : shipmentInfo.getSkuList()) {
                // Each line carries the ordered, updated and rejected quantities, the reason (a
                // null one becomes "") and the SKU id.
                details.add(new OPDeliveryInfo.ShipmentDetail(sku.getSkuQuantity(), sku.getUpdatedSkuQuantity(),
                        sku.getRejectedSkuQuantity(), sku.getReasonCode() == null ? "" : sku.getReasonCode(), sku.getSkuId()));
            }
        }
        // A JSON member rather than a whole object, e.g. "shipmentDetails":[] with no SKUs; the
        // online request and both queues receive this same text.
        final String shipmentDetails = "\"shipmentDetails\":" + new Gson().toJson(details);
        final String latitude = OPSettingInfo.getLatitude(this);
        final String longitude = OPSettingInfo.getLongitude(this);
        // Location and time are taken once, so a POD queued after a failed online call has the
        // same values the server would have received.
        final String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        if (!Utils.isOnline(this)) {
            // Offline there is no attempt to send; the POD goes straight into the SKU queue.
            queueEpod(pickup, now, count, recipient, latitude, longitude, otp, shipmentDetails);
            return;
        }
        MainTask task = new MainTask(this);
        task.setMainTaskListener(result -> {
            String status = "";
            try {
                // A null result or "timeout" leaves the status "", and so does a body that is not
                // JSON (the catch below); each of these falls through to the queue.
                status = result == null || "timeout".equals(result) ? "" : new org.json.JSONObject(result).optString("status");
            } catch (org.json.JSONException e) {
                e.printStackTrace();
            }
            // 400 means a wrong OTP: nothing is queued and the screen stays open for another try.
            if ("400".equals(status)) {
                Toast.makeText(this, label("invalid_otp_toast", "Invalid OTP"), Toast.LENGTH_SHORT).show();
                Utils.goyangTextField(otpEdit);
            } else if ("202".equals(status) || "409".equals(status) || "404".equals(status)) {
                // 202 is plain success; 409 and 404 also count as done, but the driver is told the
                // status had already changed.
                if (!"202".equals(status)) {
                    Toast.makeText(this, label("statuschanged", "The shipment status has changed"), Toast.LENGTH_SHORT).show();
                }
                markSubmitted(pickup, now, recipient);
            } else if ("403".equals(status)) {
                // 403 ends the session instead of queueing.
                Utils.showSessionExpiredDialog(this);
            } else {
                // Any other answer keeps the POD by queueing it, so it is retried later.
                queueEpod(pickup, now, count, recipient, latitude, longitude, otp, shipmentDetails);
            }
        });
        // The tag picks the pickup or delivery request; the other values follow in the order the
        // task expects, with the OTP and the details fragment last.
        task.execute(pickup ? "epod_2_submit_pickup" : "epod_2_submit_delivery", shipmentInfo.getId(),
                shipmentInfo.getShipmentNumber(), "", count, reasonCode, recipient, latitude, longitude, otp, shipmentDetails);
    }

    private void queueEpod(boolean pickup, String now, String count, String recipient, String latitude, String longitude,
                           String otp, String shipmentDetails) {
        // Pickup and delivery PODs go into separate SKU queues with the same fields.
        if (pickup) {
            OPDatabaseHandler.getInstance(this).createSkuPickupQueue(shipmentInfo.getId(), shipmentInfo.getShipmentNumber(),
                    now, count, reasonCode, recipient, latitude, longitude, otp, shipmentDetails);
        } else {
            OPDatabaseHandler.getInstance(this).createSkuDeliveryQueue(shipmentInfo.getId(), shipmentInfo.getShipmentNumber(),
                    now, count, reasonCode, recipient, latitude, longitude, otp, shipmentDetails);
        }
        // The toast shows only when offline; a POD queued after an online call that failed gets no
        // message.
        if (!Utils.isOnline(this)) {
            Toast.makeText(this, label("toast_no_network_add_to_queue", "No network: saved in the queue"), Toast.LENGTH_LONG).show();
        }
        markSubmitted(pickup, now, recipient);
    }

    /** The shipment moves on locally (ETD to ETA, ETA to DELIVERED) and the lists reload. */
    private void markSubmitted(boolean pickup, String now, String recipient) {
        // Pickup moves ETD to ETA and delivery moves ETA to DELIVERED, as if the server had
        // accepted the POD.
        shipmentInfo.setShipmentStatus(pickup ? "ETA" : "DELIVERED");
        if (pickup) {
            shipmentInfo.setPickupDate(now);
        } else {
            shipmentInfo.setDeliveryDate(now);
            // Only a delivery records the recipient's name; a pickup leaves it as it was.
            shipmentInfo.setRecipientName(recipient);
        }
        shipmentInfo.update(this);
        // Reload index 1 is sent after a pickup and 2 after a delivery.
        finishWithReload(pickup ? 1 : 2);
    }

    private ContentValues queueItem(String tag, String now) {
        // Holds only the columns every queue item shares; callers add their own fields such as
        // count, reason or recipient.
        ContentValues values = new ContentValues();
        values.put("tag", tag);
        values.put("shipment_id", shipmentInfo.getId());
        values.put("shipment_number", shipmentInfo.getShipmentNumber());
        values.put("updatetime", now);
        // The position is read when the item is queued, not when it is later sent.
        values.put("latitude", OPSettingInfo.getLatitude(this));
        values.put("longitude", OPSettingInfo.getLongitude(this));
        return values;
    }

    /**
     * Sends the queue, and the POD pictures waiting in the POD queue, now when online; offline they
     * wait, and the driver is told so.
     */
    private void sendQueue() {
        if (Utils.isOnline(this)) {
            // The general queue and the POD picture queue are both started, so pictures waiting
            // for this shipment go out along with the POD.
            OPQueueHandler.getInstance().processQueue(getApplicationContext());
            OPPodQueueHandler.getInstance().processQueue(getApplicationContext());
        } else {
            // Offline nothing is sent; the items stay queued.
            Toast.makeText(this, label("toast_no_network_add_to_queue", "No network: saved in the queue"), Toast.LENGTH_LONG).show();
        }
    }

    private void finishWithReload(int selectedFragment) {
        // Tells the lists to reload and which one to show.
        sendBroadcast(new Intent("com.zalritra.delivery.RELOAD_DATA_INTENT_FILTER").putExtra("selected_fragment", selectedFragment));
        // The caller gets the shipment with its new status and dates.
        setResult(RESULT_OK, new Intent().putExtra("shipment_info", shipmentInfo));
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled child screen, or one that returns no data, changes nothing.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        switch (requestCode) {
            case REQUEST_REASON:
                reasonCode = data.getStringExtra("reasonCode");
                // The label shows the code as returned, not a translated name.
                reasonLabel.setText(reasonCode);
                break;
            case REQUEST_PHOTO:
                OPEpodPhotoInfo photoInfo = data.getParcelableExtra("extra_add_epod_photo");
                // Copied so the list held here is a separate list from the one in the returned
                // extra.
                photos = new ArrayList<>(photoInfo.getPicInfoList());
                // The photo screen's copy of the shipment replaces this one, so any changes made
                // there carry on into submitPod.
                shipmentInfo = data.getParcelableExtra("shipment_info");
                showPhotoCount();
                break;
            case REQUEST_SKU:
                shipmentInfo = data.getParcelableExtra("shipment_info");
                // The SKU screen works out the count from its lines; the count field is disabled
                // for these shipments, so this is the only way it changes.
                countEdit.setText(String.valueOf(shipmentInfo.getUpdateCount()));
                break;
            case REQUEST_UNDELIVERABLE:
                // The undeliverable report is queued as soon as a reason comes back; this screen
                // does not ask again.
                ContentValues values = queueItem("submit_undeliverable_queue",
                        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
                values.put("reason_code", data.getStringExtra("undeliverableReasonCode"));
                OPDatabaseHandler.getInstance(this).addQueueItem(values);
                sendQueue();
                // Always reload index 2, since undeliverable is offered only at the delivery
                // stage.
                finishWithReload(2);
                break;
        }
    }
}
