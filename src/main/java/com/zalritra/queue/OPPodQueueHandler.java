package com.zalritra.queue;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zalritra.httprequest.MainTask;
import com.zalritra.tools.OPDatabaseHandler;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;

/**
 * The POD queue: proof-of-delivery photos, documents and signatures kept on the phone until they
 * can be uploaded. Each row holds the file path and the URL it is posted to.
 */
public class OPPodQueueHandler {

    private static final String TAG = "OPPodQueueHandler";
    private static OPPodQueueHandler sInstance;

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
     * Called once a queued milk-run pickup ("ETD") or delivery ("ETA") has been accepted. It
     * uploads the POD files queued for the same milk run (ids in the "[12, 15]" form) and stage,
     * each to its stored URL. A row is removed when the server answers "202"; any other answer
     * leaves it queued.
     */
    public void processQueueForMilkrunShipment(final Context context, String shipmentId, String shipmentStatus) {
        List<HashMap<String, String>> rows = OPDatabaseHandler.getInstance(context).getPodQueueList(shipmentId, shipmentStatus);

        for (HashMap<String, String> row : rows) {
            final String podQueueId = row.get("pod_queue_id");

            MainTask task = new MainTask(context);
            task.setMainTaskListener(new MainTask.MainTaskListener() {
                @Override
                public void result(String result) {
                    Log.d(TAG, "processQueueForMilkrunShipment-result: " + result);
                    if (result == null) {
                        return;
                    }
                    try {
                        String status = new JSONObject(result).optString("status");
                        if ("202".equals(status)) {
                            OPDatabaseHandler.getInstance(context).removeFromPodQueue(podQueueId);
                        } else if ("403".equals(status)) {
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

    /** Uploads every queued POD file: each milk run and stage in turn, as above. */
    public void processQueue(Context context) {
        java.util.Set<String> done = new java.util.HashSet<>();
        for (HashMap<String, String> row : OPDatabaseHandler.getInstance(context).getPodQueueList()) {
            if (done.add(row.get("shipment_id") + "|" + row.get("shipment_status"))) {
                processQueueForMilkrunShipment(context, row.get("shipment_id"), row.get("shipment_status"));
            }
        }
    }
}
