package com.zalritra.queue;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zalritra.httprequest.MainTask;
import com.zalritra.tools.OPDatabaseHandler;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The POD queue: proof-of-delivery photos, documents and signatures kept on the phone until they
 * can be uploaded. Each row holds the file path and the URL it is posted to.
 */
public class OPPodQueueHandler {

    private static final String TAG = "OPPodQueueHandler";
    private static OPPodQueueHandler sInstance;
    /** The pod_queue_ids of the rows being uploaded. */
    private final Set<String> sending = new HashSet<>();

    private OPPodQueueHandler() {
    }

    public static synchronized OPPodQueueHandler getInstance() {
        if (sInstance == null) {
            sInstance = new OPPodQueueHandler();
        }
        return sInstance;
    }

    public boolean isPodQueueAvailable(Context context) {
        return OPDatabaseHandler.getInstance(context).isPodQueueAvailable();
    }

    /**
     * Called once a milk-run pickup ("ETD") or delivery (any other status) has been accepted. It
     * uploads the POD files queued for the same milk run (ids in the "[12, 15]" form) at that
     * stage: the pickup's photos and Pickup_Document files, or the delivery's photos, Document
     * and Signature files.
     */
    public void processQueueForMilkrunShipment(Context context, String shipmentId, String shipmentStatus) {
        // For a pickup ("ETD") the pickup photos and Pickup_Document files match. For any other
        // status the status itself is a tag: status X matches rows tagged X, Document or
        // Signature.
        List<String> tags = "ETD".equals(shipmentStatus) ? Arrays.asList("ETD", "Pickup_Document")
                : Arrays.asList(shipmentStatus, "Document", "Signature");
        List<HashMap<String, String>> rows = new ArrayList<>();
        for (HashMap<String, String> row : OPDatabaseHandler.getInstance(context).getPodQueueList()) {
            // shipmentId must not be null. It is compared as exact text with the stored
            // shipment_id, so the caller must pass ids in the stored form.
            if (shipmentId.equals(row.get("shipment_id")) && tags.contains(row.get("shipment_status"))) {
                rows.add(row);
            }
        }
        upload(context, rows);
    }

    /** Uploads every queued POD file. */
    public void processQueue(Context context) {
        // Rows already on their way are skipped in upload, so this may run while a milk-run upload
        // is still going.
        upload(context, OPDatabaseHandler.getInstance(context).getPodQueueList());
    }

    /**
     * Uploads each row to its stored URL, unless it is already on its way (the network's return
     * and an accepted POD may both ask for it). A row is removed when the server answers "202";
     * any other answer leaves it queued.
     */
    private void upload(final Context context, List<HashMap<String, String>> rows) {
        for (HashMap<String, String> row : rows) {
            final String podQueueId = row.get("pod_queue_id");
            // add returns false for an id already in sending, so the same row is never posted
            // twice at once.
            if (!sending.add(podQueueId)) {
                continue;
            }

            MainTask task = new MainTask(context);
            task.setMainTaskListener(new MainTask.MainTaskListener() {
                @Override
                public void result(String result) {
                    Log.d(TAG, "processQueueForMilkrunShipment-result: " + result);
                    // The id is released before the answer is read, so a failed or refused upload
                    // is tried again on the next run.
                    sending.remove(podQueueId);
                    // With no answer at all, the row stays queued.
                    if (result == null) {
                        return;
                    }
                    try {
                        String status = new JSONObject(result).optString("status");
                        if ("202".equals(status)) {
                            // Only a "202" removes the file from the queue.
                            OPDatabaseHandler.getInstance(context).removeFromPodQueue(podQueueId);
                        } else if ("403".equals(status)) {
                            // A "403" is broadcast to the app, and the row stays queued.
                            context.sendBroadcast(new Intent("com.zalritra.delivery.FORBIDDEN_RESPONSE"));
                        }
                    } catch (JSONException e) {
                        // "timeout" and other bodies that are not JSON leave the row queued.
                        e.printStackTrace();
                    }
                }
            });
            // Same command as OPUndoTimer's milk-run upload: the stored URL, the file, its status, a document's comment.
            task.execute("undo_pod_upload_milkrun", row.get("url"), row.get("path"), row.get("shipment_status"),
                    row.get("comment"));
        }
    }
}
