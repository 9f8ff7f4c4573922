/*
 * Sends queued delivery actions to the server one row at a time, using a database-backed queue,
 * and decides each row's fate from the reply. processQueue picks the first unprocessed row, or an
 * on-hold row when no unprocessed work is reported, and processQueueHelper routes the row by its
 * tag to the handler for that kind of action. A handler reads fields from the row map, registers a
 * MainTask callback and starts the request. On success the callback removes the row and calls
 * processQueue again, so the queue advances as a chain of callbacks with one request in flight per
 * chain. Most failures put the row back to unprocessed and end the chain until processQueue is
 * called again, while a 404 in the submission and event handlers parks the row as on_hold and
 * moves on. The state shared across calls is the singleton instance and a single optional
 * listener.
 */
package com.zalritra.tools;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.zalritra.bean.OPSensorInfo;
import com.zalritra.bean.OPSettingInfo;
import com.zalritra.bean.ShipmentInfo;
import com.zalritra.delivery.R;
import com.zalritra.delivery.SystemUtils;
import com.zalritra.delivery.Utils;
import com.zalritra.httprequest.Api;
import com.zalritra.httprequest.MainTask;
import com.zalritra.lang.OPLanguageHandler;
import com.zalritra.queue.OPPodQueueHandler;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton coordinator for the offline queue. It holds no queue rows itself and reads and changes
 * them only through OPDatabaseHandler. Handlers report outcomes through the shared listener field
 * and the two broadcast helpers below.
 */
public class OPQueueHandler {

    /**
     * Log tag shared by every Log.d call in this class, so all queue results can be filtered under
     * one tag.
     */
    private static final String TAG = "OPQueueHandler";
    /**
     * Lazily created single instance. getInstance is synchronized so that two threads calling it
     * on first use cannot both see null and build separate handlers, which would split the
     * listener between two objects.
     */
    private static OPQueueHandler sInstance;
    /**
     * Only one listener is held. A second setQueueStatusChangeListener call replaces the first,
     * and passing null turns notifications off, because every call site checks for null before
     * calling it.
     */
    private OPQueueUpdateStatusListener listener;

    /**
     * Private so that getInstance is the only way to obtain the handler.
     */
    private OPQueueHandler() {
    }

    /**
     * The callback is fired from the response callbacks after most removals and after a 404 parks
     * a row as on_hold. Failures that only return a row to unprocessed do not fire it.
     */
    public void setQueueStatusChangeListener(OPQueueUpdateStatusListener listener) {
        this.listener = listener;
    }

    /**
     * Creates the instance on the first call and returns the same object afterwards. No Context is
     * kept here because every queue method takes its own Context argument.
     */
    public static synchronized OPQueueHandler getInstance() {
        if (sInstance == null) {
            sInstance = new OPQueueHandler();
        }

        return sInstance;
    }

    /**
     * Delegates to the database handler. processQueue uses this answer to choose between the
     * unprocessed list and the on-hold list, and the 404 branches use it to decide whether to keep
     * draining.
     */
    public boolean isQueueAvailable(Context context) {

        return OPDatabaseHandler.getInstance(context).isQueueAvailable();

    }

    /**
     * The per-shipment queries answer from the database alone. Neither of them starts any
     * processing.
     */
    public boolean isQueueAvailableForShipment(Context mContext, String shipmentId) {
        return OPDatabaseHandler.getInstance(mContext).isQueueAvailableForShipment(shipmentId);
    }

    public boolean isShipmentInQueue(Context mContext, String shipmentId) {
        return OPDatabaseHandler.getInstance(mContext).isShipmentInQueue(shipmentId);
    }

    /**
     * Returns true unless the stored setting is exactly "OFF". A null setting counts as on, and
     * the comparison is case-sensitive, so "off" or "Off" also count as on.
     */
    public boolean autoProcessedQueue(Context context) {

        String autoUploadQueueValue = OPSettingInfo.getAutoUploadQueue(context);
        return autoUploadQueueValue == null || !autoUploadQueueValue.equals("OFF");

    }


    /**
     * Implicit broadcast with the forbidden action, sent after 401 or 403 replies. By then the row
     * has already been put back to unprocessed, so the work stays queued while receivers of this
     * action respond.
     */
    private void sendForbiddenBroadcast(Context mContext) {
        mContext.sendBroadcast(new Intent("com.zalritra.delivery.FORBIDDEN_RESPONSE"));
    }

    /**
     * Returns whatever list the database builds. Each row is a field-name-to-value map like the
     * ones the handlers below read.
     */
    public List<HashMap<String, String>> getQueues(Context context) {
        return OPDatabaseHandler.getInstance(context).getQueues();
    }

    /**
     * Entry point of the chain; one call starts at most one request. Unprocessed rows take
     * priority, and on-hold rows are retried only when isQueueAvailable is false, taking the first
     * one returned. Every success path calls this again, so a single call runs rows one after
     * another until a failure, a hold or an empty list ends the chain.
     */
    public void processQueue(Context context) {

        if (isQueueAvailable(context)) {
            List<HashMap<String, String>> queues = OPDatabaseHandler
                    .getInstance(context)
                    .getQueueList("unprocessed");
            // An empty unprocessed list ends the chain here without looking at on-hold rows, even
            // though isQueueAvailable reported work.
            if (queues.size() > 0) {
                processQueueHelper(context, queues.get(0));
            }
        } else if (OPDatabaseHandler.getInstance(context).isOnHoldQueueAvailable()) {
            // Reached only when the database reports on-hold rows. Rows parked after a 404, or
            // held back on a 2G connection, get another attempt once no unprocessed work is
            // reported.
            List<HashMap<String, String>> queues = OPDatabaseHandler
                    .getInstance(context).getQueueList("on_hold");
            processQueueHelper(context, queues.get(0));
        }

    }

    /**
     * Routes a row by its "tag" column. Several tags share one handler, which either maps the tag
     * to an API type or sends a fixed type. A tag that matches no branch sends nothing and leaves
     * the row's status unchanged, so the chain stops there.
     */
    private void processQueueHelper(Context context, HashMap<String, String> queueMap) {
        String queueTag = queueMap.get("tag");

        if (queueTag.equals("pickupShipment")
                || queueTag.equals("updateShipment")) {

            processPickupDeliveryQueue(context, queueMap);

        } else if (queueTag.equals("epod_2_submit_pickup")
                || queueTag.equals("epod_2_submit_delivery")) {
            processSkuPickupDeliveryQueue(context, queueMap);

        } else if (queueTag.equals("deletePicRequest")
                || queueTag.equals("delete_pickup_file_request_queue")
                || queueTag.equals("delete_delivery_file_request_queue")) {

            processDeletePictureQueue(context, queueMap);

        } else if (queueTag.equals("uploadFileRequest")
                || queueTag.equals("upload_pickup_file_request_queue")
                || queueTag.equals("upload_delivery_file_request_queue")) {
            processUploadPictureQueue(context, queueMap);

        } else if (queueTag.equals("sku_photo_upload")
                || queueTag.equals("upload_pickup_file_sku_request_queue")
                || queueTag.equals("upload_delivery_file_sku_request_queue")) {

            processUploadPictureSkuQueue(context, queueMap);

        }else if (queueTag.equals("event_loading")
                || queueTag.equals("event_unloading")
                || queueTag.equals("event_stop_loading")
                || queueTag.equals("event_finish_unloading")) {

            processLoadingUnloadingEventQueue(context, queueMap);

        } else if (queueTag.equals("submitLaTLngQueue")) {

            // The ping handler treats status 200 as success, not the 202 that the pickup and
            // delivery handlers expect.
            processPingQueue(context, queueMap);

        }else if (queueTag.equals("pickup_milkrun_shipment_queue")
                || queueTag.equals("deliver_milkrun_shipment_queue")) {

            processMilkrunPickupDeliveryQueue(context, queueMap);

        } else if (queueTag.equals("picture_upload_milkrun_shipment_queue")
                || queueTag.equals("picture_upload_pickup_milkrun_shipment_queue")
                || queueTag.equals("picture_upload_delivery_milkrun_shipment_queue")) {

            processMilkrunUploadPictureQueue(context, queueMap);

        } else if (queueTag.equals("milkrun_delete_file_queue")
                || queueTag.equals("milkrun_delete_pickup_file_queue")
                || queueTag.equals("milkrun_delete_delivery_file_queue")) {

            processMilkrunDeletePictureQueue(context, queueMap);

        } else if (queueTag.equals("milkrun_event_loading")
                || queueTag.equals("milkrun_event_unloading")
                || queueTag.equals("milkrun_event_stop_loading")
                || queueTag.equals("milkrun_event_finish_unloading")) {

            processMilkrunLoadingUnloadingEventQueue(context, queueMap);

        } else if (queueTag.equals("sensor_tag_assignment")) {

            // Sensor tag assignment also succeeds on 200, while the sensor data upload in the next
            // branch succeeds on 202.
            processAssignShipmentWithSensorTagQueue(context, queueMap);

        } else if (queueTag.equals("shipment_sensor_update")) {

            processUploadSensorDataQueue(context, queueMap);

        } else if (queueTag.equals("submit_undeliverable_queue")) {

            processUndeliverableQueue(context, queueMap);
        }
    }

    /**
     * True only for the build whose package name equals the test package string. The handlers use
     * it to show toasts that the other build hides.
     */
    private boolean isUAT(Context mContext) {
        return mContext.getPackageName().equals("com.zalritra.delivery.uat");
    }

    /**
     * Sent on success paths only, after processQueue has already started the next row. A receiver
     * that reads the database therefore sees the finished row gone.
     */
    private void sendQueueProcessedBroadcast(Context mContext) {
        mContext.sendBroadcast(new Intent("com.zalritra.delivery.POD_QUEUE_PROCESSED_INTENT_FILTER"));
    }

    // This will take care of POD Queue for pickup and delivery.
    private void processPickupDeliveryQueue(final Context mContext,
                                            HashMap<String, String> queueMap) {
        // The row fields are read once, before the request. queue_id, the tag and the shipment id
        // are final because the callback runs after the reply and needs them to update the row and
        // look up the shipment.
        final String queue_id = queueMap.get("queue_id");
        String latitude = queueMap.get("latitude");
        String longitude = queueMap.get("longitude");

        final String queue_tag = queueMap.get("tag");
        final String sId = queueMap.get("shipment_id");
        String sNumber = queueMap.get("shipment_number");
        String updatetime = queueMap.get("updatetime");
        String updatecount = queueMap.get("update_count");
        String reasonCode = queueMap.get("reason_code");
        String recipient_name = queueMap.get("recipient_name");

        // Chosen from the tag after the callback is set up. The dispatcher routes only
        // pickupShipment and updateShipment here, so one of the two values is always assigned
        // before execute.
        String apiType = null;

        // A fresh MainTask is created per row. Its single callback holds the whole decision about
        // what happens to the row.
        MainTask task = new MainTask(mContext);
        task.setMainTaskListener(new MainTask.MainTaskListener() {
            @Override
            public void result(String result) {
                Log.d(TAG, "IKT-processPickupDeliveryQueue-result: " + result);
                if (result != null) { // got result, either timeout or status on the body
                    // A result equal to "timeout" is handled before parsing. Otherwise the JSON
                    // constructor would throw on it and the row would take the catch path instead.
                    if (result.equals("timeout")) {
                        Toast.makeText(mContext, OPLanguageHandler.getInstance(mContext)
                                .getStringValue("toast_connection_problem_message"), Toast.LENGTH_SHORT).show();
                        // Putting the row back to unprocessed keeps the work for a later
                        // processQueue call. processQueue is not called here, so the chain stops
                        // instead of retrying at once.
                        OPDatabaseHandler.getInstance(mContext).updateQueueStatus(queue_id, "unprocessed");

                    } else {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            // optString returns an empty string when the key is missing and turns
                            // a numeric 202 into "202". The string comparisons below therefore
                            // match either JSON type, and a missing status falls through to the
                            // final else.
                            String status = jsonObject.optString("status");

                            if ("202".equals(status)) { // success
                                if(isUAT(mContext)) {
                                    Toast.makeText(mContext, OPLanguageHandler.getInstance(mContext)
                                            .getStringValue("toast_successfully_saved"), Toast.LENGTH_SHORT).show();
                                }
                                // Removal comes before processQueue so that the next pick cannot
                                // return this same row and send it again.
                                OPDatabaseHandler.getInstance(mContext).removeFromQueue(queue_id);
                                processQueue(mContext);
                                if (listener != null) {
                                    listener.onQueueStatusUpdated();
                                }

                                // POD SYNC INFO
                                String queryStringPart = " AND id = '" + String.valueOf(sId).replace("'", "''") + "'";
                                // The WHERE fragment built just above selects the shipment by id,
                                // with single quotes doubled, so ab'c becomes 'ab''c' in the SQL
                                // text. String.valueOf turns a null id into the text "null" rather
                                // than throwing.
                                List<ShipmentInfo> allDailyShipment = OPDatabaseHandler.getInstance(mContext).getShipment(queryStringPart);

                                // The pickup and delivery broadcasts carry the stored shipment. If
                                // the lookup finds nothing, no broadcast is sent, but the row has
                                // already been removed.
                                if (allDailyShipment != null && allDailyShipment.size() > 0) {
                                    ShipmentInfo shipment = allDailyShipment.get(0);
                                    if (queue_tag.equals("pickupShipment")) {
                                        Log.d(TAG, "result: IKT-sending broadcast for pickup POD queue processing...");
                                        Utils.sendSubmitPickupBroadcast(mContext, shipment);

                                    } else if (queue_tag.equals("updateShipment")) {
                                        Log.d(TAG, "result: IKT-sending broadcast for delivery POD queue processing...");
                                        Utils.sendSubmitDeliveryBroadcast(mContext, shipment);
                                    }
                                }
                                // Notify that a queue item has been processed
                                sendQueueProcessedBroadcast(mContext);

                            } else if ("409".equals(status)) { // conflict status from api
                                // A 409 removes the row without a retry and continues the chain,
                                // so the conflicting update is discarded on the device.
                                Toast.makeText(mContext, OPLanguageHandler.getInstance(mContext)
                                        .getStringValue("statuschanged"), Toast.LENGTH_SHORT).show();
                                OPDatabaseHandler.getInstance(mContext)
                                        .removeFromQueue(queue_id);

                                processQueue(mContext);
                                if (listener != null) {
                                    listener.onQueueStatusUpdated();
                                }
                            } else if ("403".equals(status)) { // forbidden from api
                                // Shows the server's own message text. The row goes back to
                                // unprocessed and the chain stops after the forbidden broadcast.
                                Toast.makeText(mContext, jsonObject.optString("message"), Toast.LENGTH_SHORT).show();
                                OPDatabaseHandler.getInstance(mContext)
                                        .updateQueueStatus(queue_id, "unprocessed");
                                sendForbiddenBroadcast(mContext);

                            } else if ("404".equals(status)) {  // just set to on hold and process the rest of the queue
                                // Parking the row as on_hold keeps it out of the unprocessed list.
                                // processQueue is called only while unprocessed work remains,
                                // because its on-hold branch would otherwise pick a parked row,
                                // possibly this one, and resend it at once.
                                Toast.makeText(mContext, OPLanguageHandler.getInstance(mContext)
                                        .getStringValue("statuschanged"), Toast.LENGTH_SHORT).show();
                                OPDatabaseHandler.getInstance(mContext).updateQueueStatus(queue_id, "on_hold");
                                if (isQueueAvailable(mContext)) {
                                    processQueue(mContext);
                                }
                                if (listener != null) {
                                    listener.onQueueStatusUpdated();
                                }
                            } else {
                                // Any other status, including an empty one, returns the row to
                                // unprocessed without a toast and ends the chain.
                                OPDatabaseHandler.getInstance(mContext).updateQueueStatus(queue_id, "unprocessed");
                            }
                        } catch (JSONException e) {
                            // A body that is not valid JSON lands here and is treated like an
                            // unknown status.
                            OPDatabaseHandler.getInstance(mContext).updateQueueStatus(queue_id, "unprocessed");
                            e.printStackTrace();
                        }
                    }
                } else {
                    // A null result is handled like a timeout: the connection toast is shown, the
                    // row becomes unprocessed and the chain stops.
                    Toast.makeText(mContext, OPLanguageHandler.getInstance(mContext)
                            .getStringValue("toast_connection_problem_message"), Toast.LENGTH_SHORT).show();
                    OPDatabaseHandler.getInstance(mContext).updateQueueStatus(queue_id, "unprocessed");
                }
            }
        });

        // run the queue
        if (queue_tag.equals("pickupShipment")) {
            // pickupShipment sends the pickup update and updateShipment the delivery update. The
            // ten arguments are positional, so their order must match what MainTask reads for
            // these API types.
            apiType = "update_pickup_shipment_queue";
        } else if (queue_tag.equals("updateShipment")) {
            apiType = "update_delivery_shipment_queue";
        }

        task.execute(apiType, sId, sNumber, updatetime, updatecount, reasonCode,
                recipient_name, latitude, longitude, queue_id);
    }

    /**
     * Handles the SKU variants of pickup and delivery submission. Response handling matches
     * processPickupDeliveryQueue, except that no shipment lookup or pickup or delivery broadcast
     * follows a success.
     */
    private void processSkuPickupDeliveryQueue(final Context mContext,
                                               HashMap<String, String> queueMap) {
        final String queue_id = queueMap.get("queue_id");
        String latitude = queueMap.get("latitude");
        String longitude = queueMap.get("longitude");

        final String queue_tag = queueMap.get("tag");
        final String sId = queueMap.get("shipment_id");
        String sNumber = queueMap.get("shipment_number");
        String updatetime = queueMap.get("updatetime");
        String updatecount = queueMap.get("update_count");
        String reasonCode = queueMap.get("reason_code");
        String recipient_name = queueMap.get("recipient_name");

        // 2nd payload

        String general_1 = queueMap.get("general_1");

        // general_2 may be absent or hold placeholder text. The check before execute decides
        // whether it is sent at all.
        String general_2 = queueMap.get("general_2");


        String apiType = null;

        MainTask task = new MainTask(mContext);
        task.setMainTaskListener(new MainTask.MainTaskListener() {
            @Override
            public void result(String result) {
                Log.d(TAG, "IKT-SKU-Submit-Q-result: " + result);

                if (result != null) { // got result, either timeout or status on the body
                    if (result.equals("timeout")) {
                        Toast.makeText(mContext, OPLanguageHandler.getInstance(mContext)
                                .getStringValue("toast_connection_problem_message"), Toast.LENGTH_SHORT).show();
                        // Timeout keeps the row for later and stops the chain, as in the plain
                        // pickup and delivery handler.
                        OPDatabaseHandler.getInstance(mContext).updateQueueStatus(queue_id, "unprocessed");

                    } else {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            String status = jsonObject.optString("status");

                            if ("202".equals(status)) { // success
                                if(isUAT(mContext)) {
                                    Toast.makeText(mContext, OPLanguageHandler.getInstance(mContext)
                                            .getStringValue("toast_successfully_saved"), Toast.LENGTH_SHORT).show();
                                }
                                // Removal precedes processQueue here too, so the next pick cannot
                                // return this row.
                                OPDatabaseHandler.getInstance(mContext).removeFromQueue(queue_id);
                                processQueue(mContext);
                                if (listener != null) {
                                    listener.onQueueStatusUpdated();
                                }

                                // Notify that a queue item has been processed
                                sendQueueProcessedBroadcast(mContext);

                            } else if ("409".equals(status)) { // conflict status from api
                                Toast.makeText(mContext, OPLanguageHandler.getInstance(mContext)
                                        .getStringValue("statuschanged"), Toast.LENGTH_SHORT).show();
                                // On a 409 the row is dropped and the chain moves on, with the
                                // "statuschanged" toast shown first.
                                OPDatabaseHandler.getInstance(mContext)
                                        .removeFromQueue(queue_id);

                                processQueue(mContext);
                                if (listener != null) {
                                    listener.onQueueStatusUpdated();
                                }
                            } else if ("403".equals(status)) { // forbidden from api
                                Toast.makeText(mContext, jsonObject.optString("message"), Toast.LENGTH_SHORT).show();
                                OPDatabaseHandler.getInstance(mContext)
                                        .updateQueueStatus(queue_id, "unprocessed");
                                sendForbiddenBroadcast(mContext);

                            } else if ("404".equals(status)) {  // just set to on hold and process the rest of the queue
                                Toast.makeText(mContext, OPLanguageHandler.getInstance(mContext)
                                        .getStringValue("statuschanged"), Toast.LENGTH_SHORT).show();
                                OPDatabaseHandler.getInstance(mContext).updateQueueStatus(queue_id, "on_hold");
                                // Continues only while unprocessed rows exist, so the row just
                                // parked is not resent immediately through the on-hold branch of
                                // processQueue.
                                if (isQueueAvailable(mContext)) {
                                    processQueue(mContext);
                                }
                                if (listener != null) {
                                    listener.onQueueStatusUpdated();
                                }
                            } else {
                                OPDatabaseHandler.getInstance(mContext).updateQueueStatus(queue_id, "unprocessed");
                            }
                        } catch (JSONException e) {
                            // An unparseable body is requeued like any unknown status.
                            OPDatabaseHandler.getInstance(mContext).updateQueueStatus(queue_id, "unprocessed");
                            e.printStackTrace();
                        }
                    }
                } else {
                    Toast.makeText(mContext, OPLanguageHandler.getInstance(mContext)
                            .getStringValue("toast_connection_problem_message"), Toast.LENGTH_SHORT).show();
                    OPDatabaseHandler.getInstance(mContext).updateQueueStatus(queue_id, "unprocessed");
                }
            }
        });

        // The dispatcher routes only these two tags here, so apiType is always set before execute.
        if (queue_tag.equals("epod_2_submit_pickup")) {
            apiType = "epod_2_submit_pickup_queue";
        } else if (queue_tag.equals("epod_2_submit_delivery")) {
            apiType = "epod_2_submit_delivery_queue";
        }

        // Values counted as empty are null, "", the text "null" in any case, and whitespace only.
        // For example, "  " trims to "" and takes the eleven-argument call, while "5" adds a
        // twelfth argument.
        if (general_2 != null && !general_2.equals("") && !general_2.equalsIgnoreCase("null")
                && !general_2.trim().equals("")) { // general_2 is only sent when it has a value
            task.execute(apiType, sId, sNumber, updatetime, updatecount, reasonCode,
                    recipient_name, latitude, longitude, queue_id, general_1, general_2);
        } else {
            task.execute(apiType, sId, sNumber, updatetime, updatecount, reasonCode,
                    recipient_name, latitude, longitude, queue_id, general_1);
        }
    }

    /**
     * Submits an undeliverable row. Unlike the pickup and delivery handlers, it shows no
     * connection toast on a timeout or null result, and it passes the tag straight through as the
     * API type.
     */
    private void processUndeliverableQueue(final Context mContext,
                                           HashMap<String, String> queueMap) {
        final String queue_id = queueMap.get("queue_id");
        String latitude = queueMap.get("latitude");
        String longitude = queueMap.get("longitude");

        final String queue_tag = queueMap.get("tag");
        final String sId = queueMap.get("shipment_id");
        String sNumber = queueMap.get("shipment_number");
        String updatetime = queueMap.get("updatetime");
        String updatecount = queueMap.get("update_count");
        String reasonCode = queueMap.get("reason_code");
        String recipient_name = queueMap.get("recipient_name");

        MainTask task = new MainTask(mContext);
        task.setMainTaskListener(new MainTask.MainTaskListener() {
            @Override
            public void result(String result) {
                Log.d(TAG, "processUndeliverableQueue-result: " + result);
                if (result != null) { // got result, either timeout or status on the body
                    if (result.equals("timeout")) {
                        // A timeout silently returns the row to unprocessed and ends the chain.
                        OPDatabaseHandler.getInstance(mContext).updateQueueStatus(queue_id, "unprocessed");

                    } else {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            String status = jsonObject.optString("status");

                            if ("202".equals(status)) { // success
                                if(isUAT(mContext)) {
                                    Toast.makeText(mContext, OPLanguageHandler.getInstance(mContext)
                                            .getStringValue("toast_successfully_saved"), Toast.LENGTH_SHORT).show();
                                }
                                // Success removes the row and continues the chain. No shipment
                                // lookup or pickup or delivery broadcast follows.
                                OPDatabaseHandler.getInstance(mContext).removeFromQueue(queue_id);
                                processQueue(mContext);
                                if (listener != null) {
                                    listener.onQueueStatusUpdated();
                                }

                                // Notify that a queue item has been processed
                                sendQueueProcessedBroadcast(mContext);

                            } else if ("409".equals(status)) { // conflict status from api
                                Toast.makeText(mContext, OPLanguageHandler.getInstance(mContext)
                                        .getStringValue("statuschanged"), Toast.LENGTH_SHORT).show();
                                OPDatabaseHandler.getInstance(mContext)
                                        .removeFromQueue(queue_id);

                                processQueue(mContext);
                                if (listener != null) {
                                    listener.onQueueStatusUpdated();
                                }
                            } else if ("403".equals(status)) { // forbidden from api
                                Toast.makeText(mContext, jsonObject.optString("message"), Toast.LENGTH_SHORT).show();
                                OPDatabaseHandler.getInstance(mContext)
                                        .updateQueueStatus(queue_id, "unprocessed");
                                sendForbiddenBroadcast(mContext);

                            } else if ("404".equals(status)) {  // just set to on hold and process the rest of the queue
                                Toast.makeText(mContext, OPLanguageHandler.getInstance(mContext)
                                        .getStringValue("statuschanged"), Toast.LENGTH_SHORT).show();
                                // Parks the row and continues only while unprocessed work exists,
                                // as the other submission handlers do.
                                OPDatabaseHandler.getInstance(mContext).updateQueueStatus(queue_id, "on_hold");
                                if (isQueueAvailable(mContext)) {
                                    processQueue(mContext);
                                }
                                if (listener != null) {
                                    listener.onQueueStatusUpdated();
                                }
                            } else {
                                OPDatabaseHandler.getInstance(mContext).updateQueueStatus(queue_id, "unprocessed");
                            }
                        } catch (JSONException e) {
                            OPDatabaseHandler.getInstance(mContext).updateQueueStatus(queue_id, "unprocessed");
                            e.printStackTrace();
                        }
                    }
                } else {
                    // A null result is requeued without any toast.
                    OPDatabaseHandler.getInstance(mContext).updateQueueStatus(queue_id, "unprocessed");
                }
            }
        });
        // The argument order differs from the pickup and delivery calls. The reason code comes
        // before the coordinates, the update time comes after them, and queue_id is last.
        task.execute(queue_tag, sId, sNumber, reasonCode, latitude, longitude, updatetime, queue_id);
    }

    /**
     * Milkrun version of pickup and delivery submission. The tag doubles as the API type, and a
     * success also hands the shipment to OPPodQueueHandler.
     */
    private void processMilkrunPickupDeliveryQueue(final Context mContext,
                                                   HashMap<String, String> queueMap) {
        final String queue_id = queueMap.get("queue_id");
        String latitude = queueMap.get("latitude");
        String longitude = queueMap.get("longitude");
        final String tag = queueMap.get("tag");
        final String sId = queueMap.get("shipment_id");
        String sNumber = queueMap.get("shipment_number");
        String updatetime = queueMap.get("updatetime");
        String updatecount = queueMap.get("update_count");
        String reasonCode = queueMap.get("reason_code");
        String recipient_name = queueMap.get("recipient_name");

        MainTask task = new MainTask(mContext);
        task.setMainTaskListener(new MainTask.MainTaskListener() {
            @Override
            public void result(String result) {
                Log.d(TAG, "IKT-processMilkrunPickupDeliveryQueue-result: " + result);
                if (result != null) { // got result, either timeout or status on the body
                    if (result.equals("timeout")) {
                        Toast.makeText(mContext, OPLanguageHandler.getInstance(mContext)
                                .getStringValue("toast_connection_problem_message"), Toast.LENGTH_SHORT).show();
                        OPDatabaseHandler.getInstance(mContext).updateQueueStatus(queue_id, "unprocessed");

                    } else {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            String status = jsonObject.optString("status");

                            if ("202".equals(status)) { // success

                                if(isUAT(mContext)) {
                                    Toast.makeText(mContext, OPLanguageHandler.getInstance(mContext)
                                            .getStringValue("toast_successfully_saved"), Toast.LENGTH_SHORT).show();
                                }
                                // The row is removed and the chain continues before the milkrun
                                // follow-up call below.
                                OPDatabaseHandler.getInstance(mContext).removeFromQueue(queue_id);
                                processQueue(mContext);
                                if (listener != null) {
                                    listener.onQueueStatusUpdated();
                                }
                                // Pickup rows pass "ETD". The only other tag routed here,
                                // deliver_milkrun_shipment_queue, passes "ETA". This call runs
                                // after processQueue has already started the next row.
                                if(tag.equals("pickup_milkrun_shipment_queue")) {
                                    OPPodQueueHandler.getInstance().processQueueForMilkrunShipment(mContext,
                                             sId, "ETD");
                                }else {
                                    OPPodQueueHandler.getInstance().processQueueForMilkrunShipment(mContext,
                                             sId, "ETA");
                                }
                                // Notify that a queue item has been processed
                                sendQueueProcessedBroadcast(mContext);

                            } else if ("409".equals(status)) { // conflict status from api
                                Toast.makeText(mContext, OPLanguageHandler.getInstance(mContext)
                                        .getStringValue("statuschanged"), Toast.LENGTH_SHORT).show();
                                OPDatabaseHandler.getInstance(mContext)
                                        .removeFromQueue(queue_id);

                                processQueue(mContext);
                                if (listener != null) {
                                    listener.onQueueStatusUpdated();
                                }
                            } else if ("403".equals(status)) { // forbidden from api
                                Toast.makeText(mContext, jsonObject.optString("message"), Toast.LENGTH_SHORT).show();
                                OPDatabaseHandler.getInstance(mContext)
                                        .updateQueueStatus(queue_id, "unprocessed");
                                sendForbiddenBroadcast(mContext);

                            } else if ("404".equals(status)) {  // just set to on hold and process the rest of the queue
                                Toast.makeText(mContext, OPLanguageHandler.getInstance(mContext)
                                        .getStringValue("statuschanged"), Toast.LENGTH_SHORT).show();
                                // A 404 parks the milkrun row and continues only while unprocessed
                                // work exists.
                                OPDatabaseHandler.getInstance(mContext).updateQueueStatus(queue_id, "on_hold");
                                if (isQueueAvailable(mContext)) {
                                    processQueue(mContext);
                                }
                                if (listener != null) {
                                    listener.onQueueStatusUpdated();
                                }
                            } else {
                                OPDatabaseHandler.getInstance(mContext).updateQueueStatus(queue_id, "unprocessed");
                            }
                        } catch (JSONException e) {
                            OPDatabaseHandler.getInstance(mContext).updateQueueStatus(queue_id, "unprocessed");
                            e.printStackTrace();
                        }
                    }
                } else {
                    Toast.makeText(mContext, OPLanguageHandler.getInstance(mContext)
                            .getStringValue("toast_connection_problem_message"), Toast.LENGTH_SHORT).show();
                    OPDatabaseHandler.getInstance(mContext).updateQueueStatus(queue_id, "unprocessed");
                }
            }
        });
        // Uses the same ten positional arguments as processPickupDeliveryQueue, with the tag in
        // place of a mapped API type.
        task.execute(tag, sId, sNumber, updatetime, updatecount, reasonCode,
                recipient_name, latitude, longitude, queue_id);
    }

    /**
     * Sends a loading or unloading event. Replies are handled with no toasts for any outcome, but
     * otherwise follow the same removal, parking and requeue rules as the submission handlers.
     */
    private void processLoadingUnloadingEventQueue(final Context mContext,
                                                   HashMap<String, String> queueMap) {

        final String queue_id = queueMap.get("queue_id");
        String latitude = queueMap.get("latitude");
        String longitude = queueMap.get("longitude");

        final String queue_tag = queueMap.get("tag"); // event_loading || event_unloading ||
        // event_stop_loading || event_finish_unloading

        final String sId = queueMap.get("shipment_id");
        String sNumber = queueMap.get("shipment_number");
        String updatetime = queueMap.get("updatetime");

        String apiType = null;

        MainTask task = new MainTask(mContext);
        task.setMainTaskListener(new MainTask.MainTaskListener() {
            @Override
            public void result(String result) {
                Log.d(TAG, "IKT-processLoadingUnloadingEventQueue-result: " + result);
                if (result != null) { // got result, either timeout or status on the body
                    if (result.equals("timeout")) {
                        Toast.makeText(mContext, OPLanguageHandler.getInstance(mContext)
                                .getStringValue("toast_connection_problem_message"), Toast.LENGTH_SHORT).show();
                        OPDatabaseHandler.getInstance(mContext).updateQueueStatus(queue_id, "unprocessed");

                    } else {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            String status = jsonObject.optString("status");

                            if ("202".equals(status)) { // success
                                // Success removes the row, continues the chain and notifies the
                                // listener and broadcast receivers.
                                OPDatabaseHandler.getInstance(mContext).removeFromQueue(queue_id);
                                processQueue(mContext);
                                if (listener != null) {
                                    listener.onQueueStatusUpdated();
                                }

                                // Notify that a queue item has been processed
                                sendQueueProcessedBroadcast(mContext);

                            } else if ("409".equals(status)) { // conflict status from api
                                // A 409 drops the event silently and continues with the next row.
                                OPDatabaseHandler.getInstance(mContext)
                                        .removeFromQueue(queue_id);

                                processQueue(mContext);
                                if (listener != null) {
                                    listener.onQueueStatusUpdated();
                                }
                            } else if ("403".equals(status)) { // forbidden from api
                                // A 403 requeues the event and sends only the forbidden broadcast;
                                // no message is shown.
                                OPDatabaseHandler.getInstance(mContext)
                                        .updateQueueStatus(queue_id, "unprocessed");
                                sendForbiddenBroadcast(mContext);

                            } else if ("404".equals(status)) {  // just set to on hold and process the rest of the queue
                                // A 404 parks the event as on_hold. The chain continues only while
                                // unprocessed rows remain.
                                OPDatabaseHandler.getInstance(mContext).updateQueueStatus(queue_id, "on_hold");
                                if (isQueueAvailable(mContext)) {
                                    processQueue(mContext);
                                }
                                if (listener != null) {
                                    listener.onQueueStatusUpdated();
                                }
                            } else {
                                // Any other status, an unparseable body or a null result all
                                // requeue the event and stop the chain.
                                OPDatabaseHandler.getInstance(mContext).updateQueueStatus(queue_id, "unprocessed");
                            }
                        } catch (JSONException e) {
                            OPDatabaseHandler.getInstance(mContext).updateQueueStatus(queue_id, "unprocessed");
                            e.printStackTrace();
                        }
                    }
                } else {
                    OPDatabaseHandler.getInstance(mContext).updateQueueStatus(queue_id, "unprocessed");
                }
            }
        });

        // Each event tag maps to the same name with "_queue" appended, for example event_loading
        // becomes event_loading_queue.
        switch (queue_tag) {
            case "event_loading":
                apiType = "event_loading_queue";
                break;
            case "event_unloading":
                apiType = "event_unloading_queue";
                break;
            case "event_stop_loading":
                apiType = "event_stop_loading_queue";
                break;
            case "event_finish_unloading":
                apiType = "event_finish_unloading_queue";
                break;
            case "event_stop_unloading":
                apiType = "event_stop_unloading_queue";
                break;
        }

        // Seven positional arguments: API type, shipment id, shipment number, update time, the two
        // coordinates, then queue_id.
        task.execute(apiType, sId, sNumber, updatetime, latitude, longitude, queue_id);
    }

    /**
     * Milkrun event sender with the same decisions as processLoadingUnloadingEventQueue. Its extra
     * test toasts are gated by SystemUtils.isUAT rather than the local isUAT helper.
     */
    private void processMilkrunLoadingUnloadingEventQueue(final Context mContext,
                                                          HashMap<String, String> queueMap) {

        final String queue_id = queueMap.get("queue_id");
        String latitude = queueMap.get("latitude");
        String longitude = queueMap.get("longitude");

        final String queue_tag = queueMap.get("tag"); // milkrun_event_loading || milkrun_event_unloading ||
        // milkrun_event_stop_loading || milkrun_event_finish_unloading

        final String sId = queueMap.get("shipment_id");
        String sNumber = queueMap.get("shipment_number");
        String updatetime = queueMap.get("updatetime");

        String apiType = null;

        MainTask task = new MainTask(mContext);
        task.setMainTaskListener(new MainTask.MainTaskListener() {
            @Override
            public void result(String result) {
                Log.d(TAG, "IKT-processMilkrunLoadingUnloadingEventQueue-result: " + result);

                // In the test build the raw result is shown first, before any decision about the
                // row.
                if (SystemUtils.isUAT(mContext)) {
                    Toast.makeText(mContext, result, Toast.LENGTH_SHORT).show();
                }

                if (result != null) { // got result, either timeout or status on the body
                    if (result.equals("timeout")) {
                        if (SystemUtils.isUAT(mContext)) {
                            Toast.makeText(mContext, "Connection time out", Toast.LENGTH_SHORT).show();
                        }

                        Toast.makeText(mContext, OPLanguageHandler.getInstance(mContext)
                                .getStringValue("toast_connection_problem_message"), Toast.LENGTH_SHORT).show();
                        // Unlike the non-milkrun event handler, a timeout here shows the
                        // connection toast to every build.
                        OPDatabaseHandler.getInstance(mContext).updateQueueStatus(queue_id, "unprocessed");

                    } else {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            String status = jsonObject.optString("status");

                            // A switch on the status string works here because optString does not
                            // return null. A missing status gives "" and reaches default.
                            switch (status) {
                                case "202":
                                    // success
                                    if (SystemUtils.isUAT(mContext)) {
                                        Toast.makeText(mContext, "Result success", Toast.LENGTH_SHORT).show();
                                    }

                                    // Removal before processQueue, then the listener and the
                                    // processed broadcast, as in the other success paths.
                                    OPDatabaseHandler.getInstance(mContext).removeFromQueue(queue_id);
                                    processQueue(mContext);
                                    if (listener != null) {
                                        listener.onQueueStatusUpdated();
                                    }

                                    // Notify that a queue item has been processed
                                    sendQueueProcessedBroadcast(mContext);
                                    break;
                                // conflict status from api
                                case "409":
                                    if (SystemUtils.isUAT(mContext)) {
                                        Toast.makeText(mContext, "Status has changed", Toast.LENGTH_SHORT).show();
                                    }

                                    OPDatabaseHandler.getInstance(mContext)
                                            .removeFromQueue(queue_id);

                                    processQueue(mContext);
                                    if (listener != null) {
                                        listener.onQueueStatusUpdated();
                                    }
                                    break;
                                // forbidden from api
                                case "403":
                                    if (SystemUtils.isUAT(mContext)) {
                                        Toast.makeText(mContext, "Get kicked out", Toast.LENGTH_SHORT).show();
                                    }

                                    OPDatabaseHandler.getInstance(mContext)
                                            .updateQueueStatus(queue_id, "unprocessed");
                                    sendForbiddenBroadcast(mContext);
                                    break;
                                // just set to on hold and process the rest of the queue
                                case "404":
                                    if (SystemUtils.isUAT(mContext)) {
                                        Toast.makeText(mContext, "Four O four not found", Toast.LENGTH_SHORT).show();
                                    }

                                    // Parks the row and continues only while unprocessed rows
                                    // exist, so the parked row is not picked again at once.
                                    OPDatabaseHandler.getInstance(mContext).updateQueueStatus(queue_id, "on_hold");
                                    if (isQueueAvailable(mContext)) {
                                        processQueue(mContext);
                                    }
                                    if (listener != null) {
                                        listener.onQueueStatusUpdated();
                                    }
                                    break;
                                default:
                                    // Unknown statuses requeue the row without a toast and end the
                                    // chain.
                                    OPDatabaseHandler.getInstance(mContext).updateQueueStatus(queue_id, "unprocessed");
                                    break;
                            }
                        } catch (JSONException e) {

                            if (SystemUtils.isUAT(mContext)) {
                                Toast.makeText(mContext, "Parsing failure", Toast.LENGTH_SHORT).show();
                            }

                            // A parse failure is treated like an unknown status after the optional
                            // test toast.
                            OPDatabaseHandler.getInstance(mContext).updateQueueStatus(queue_id, "unprocessed");
                            e.printStackTrace();
                        }
                    }
                } else {

                    if (SystemUtils.isUAT(mContext)) {
                        Toast.makeText(mContext, "Result null", Toast.LENGTH_SHORT).show();
                    }

                    OPDatabaseHandler.getInstance(mContext).updateQueueStatus(queue_id, "unprocessed");
                }
            }
        });

        // Applies the same append-"_queue" mapping to the four milkrun event tags the dispatcher
        // routes here, so apiType is always set.
        switch (queue_tag) {
            case "milkrun_event_loading":
                apiType = "milkrun_event_loading_queue";
                break;
            case "milkrun_event_unloading":
                apiType = "milkrun_event_unloading_queue";
                break;
            case "milkrun_event_stop_loading":
                apiType = "milkrun_event_stop_loading_queue";
                break;
            case "milkrun_event_finish_unloading":
                apiType = "milkrun_event_finish_unloading_queue";
                break;
        }

        task.execute(apiType, sId, sNumber, updatetime, latitude, longitude, queue_id);
    }

    /**
     * Uploads one queued photo file, after a network check that may hold the row back instead of
     * sending. Response handling has only success, 403 and failure branches, with no 409 or 404
     * branch, so any other status is a failure that stays queued as unprocessed.
     */
    private void processUploadPictureQueue(final Context mContext,
                                           HashMap<String, String> queueMap) {

        final String queue_id = queueMap.get("queue_id");

        String filepath = queueMap.get("file_path");
        String order_status = queueMap.get("order_status");
        String shipment_id = queueMap.get("shipment_id");

        // Test-build progress toast. The upload handlers repeat the same package-name comparison
        // as isUAT inline throughout.
        if(mContext.getPackageName().equals("com.zalritra.delivery.uat")) {
            Toast.makeText(mContext, "Processing the Q now", Toast.LENGTH_LONG).show();
        }

        MainTask task = new MainTask(mContext);
        task.setMainTaskListener(new MainTask.MainTaskListener() {
            @Override
            public void result(String result) {
                Log.d(TAG, "IKT-processUploadPictureQueue-result: " + result);
                if (result != null) {
                    if (result.equals("timeout")) {
                        if(isUAT(mContext)) {
                            Toast.makeText(mContext, "Upload failed, please retry",
                                    Toast.LENGTH_SHORT).show();
                        }
                        // A timeout requeues the upload, with a retry hint only in the test build.
                        OPDatabaseHandler.getInstance(mContext).updateQueueStatus(queue_id, "unprocessed");

                    } else {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            String status = jsonObject.optString("status");
                            if ("202".equals(status)) { // success
                                if(isUAT(mContext)) {
                                    Toast.makeText(mContext, OPLanguageHandler.getInstance(mContext)
                                            .getStringValue("toast_success"), Toast.LENGTH_SHORT).show();
                                }
                                // Success removes the row, continues the chain and notifies the
                                // listener and receivers.
                                OPDatabaseHandler.getInstance(mContext)
                                        .removeFromQueue(queue_id);
                                processQueue(mContext);
                                if (listener != null) {
                                    listener.onQueueStatusUpdated();
                                }
                                // Notify that a queue item has been processed
                                sendQueueProcessedBroadcast(mContext);

                            } else if ("403".equals(status)) { // forbidden from api
                                // A 403 requeues silently and sends the forbidden broadcast.
                                OPDatabaseHandler.getInstance(mContext)
                                        .updateQueueStatus(queue_id, "unprocessed");
                                sendForbiddenBroadcast(mContext);

                            } else {
                                // Every status other than 202 or 403 shows the fail toast, and in
                                // the test build also the status itself. The row is then requeued
                                // without continuing the chain.
                                Toast.makeText(mContext, OPLanguageHandler.getInstance(mContext)
                                        .getStringValue("toast_fail"), Toast.LENGTH_SHORT).show();
                                if(mContext.getPackageName().equals("com.zalritra.delivery.uat")) {
                                    Toast.makeText(mContext, "Status response: " + jsonObject.optString("status"), Toast.LENGTH_LONG).show();
                                }
                                OPDatabaseHandler.getInstance(mContext)
                                        .updateQueueStatus(queue_id, "unprocessed");
                            }
                        } catch (JSONException e) {
                            // An unparseable reply is treated as a failed upload: fail toast, then
                            // requeue.
                            Toast.makeText(mContext, OPLanguageHandler.getInstance(mContext)
                                    .getStringValue("toast_fail"), Toast.LENGTH_SHORT).show();
                            if(mContext.getPackageName().equals("com.zalritra.delivery.uat")) {
                                Toast.makeText(mContext, "Cannot parse response data", Toast.LENGTH_LONG).show();
                            }
                            OPDatabaseHandler.getInstance(mContext)
                                    .updateQueueStatus(queue_id, "unprocessed");
                            e.printStackTrace();
                        }
                    }
                } else {
                    if(mContext.getPackageName().equals("com.zalritra.delivery.uat")) {
                        Toast.makeText(mContext, "The response is NULL!!!", Toast.LENGTH_LONG).show();
                    }
                    // A null result requeues the upload, with a toast only in the test build.
                    OPDatabaseHandler.getInstance(mContext).updateQueueStatus(queue_id, "unprocessed");
                }
            }
        });

        /*
        getting the network type and class
         */
        String networkGeneration = SystemUtils.getNetworkClass(mContext);
        // Two checks decide whether to upload now. A network type of "2" sends at once, whatever
        // the generation. Otherwise the upload goes ahead unless the generation reported is
        // exactly "2G".
        String networkType = SystemUtils.getNetworkType(mContext);
        if(networkType.equals("2")) {
            if(mContext.getPackageName().equals("com.zalritra.delivery.uat")) {
                Toast.makeText(mContext, networkType + " - Ready for processing", Toast.LENGTH_LONG).show();
            }
            task.execute("upload_file_request_queue", shipment_id, filepath,
                    order_status, queue_id);
        } else {
            // only a 2G connection holds the upload back
            boolean proceed = !"2G".equals(networkGeneration);

            // Example: type "1" with class "3G" gives proceed true and uploads, while type "1"
            // with class "2G" gives false and holds the row. A null class also counts as proceed,
            // since the comparison is written constant-first.
            if (proceed) {
                if(mContext.getPackageName().equals("com.zalritra.delivery.uat")) {
                    Toast.makeText(mContext, networkGeneration + " - Ready for processing", Toast.LENGTH_LONG).show();
                }
                task.execute("upload_file_request_queue", shipment_id, filepath,
                        order_status, queue_id);
            } else {
                if(mContext.getPackageName().equals("com.zalritra.delivery.uat")) {
                    Toast.makeText(mContext, networkGeneration + " - No process has been done!!", Toast.LENGTH_LONG).show();
                }
                // A held row is parked as on_hold only if it came in as unprocessed; a row already
                // on hold keeps its status. No request is made and processQueue is not called, so
                // the chain stops here.
                String qstatus = queueMap.get("status");
                if ("unprocessed".equals(qstatus)) {
                    // set status to "on_hold"
                    if(mContext.getPackageName().equals("com.zalritra.delivery.uat")) {
                        Toast.makeText(mContext, "Upload photo put on hold", Toast.LENGTH_LONG).show();
                    }
                    OPDatabaseHandler.getInstance(mContext).updateQueueStatus(queue_id, "on_hold");
                }
            }
        }
    }

    /**
     * Uses the same network gate and response handling as processUploadPictureQueue. The request
     * also carries general_1 as the SKU, placed between the shipment id and the file path.
     */
    private void processUploadPictureSkuQueue(final Context mContext,
                                           HashMap<String, String> queueMap) {

        final String queue_id = queueMap.get("queue_id");

        String filepath = queueMap.get("file_path");
        String order_status = queueMap.get("order_status");
        String shipment_id = queueMap.get("shipment_id");


        // sku param is passed via general_1

        String sku = queueMap.get("general_1");

        if(mContext.getPackageName().equals("com.zalritra.delivery.uat")) {
            Toast.makeText(mContext, "Processing the Q now", Toast.LENGTH_LONG).show();
        }

        MainTask task = new MainTask(mContext);
        task.setMainTaskListener(new MainTask.MainTaskListener() {
            @Override
            public void result(String result) {
                Log.d(TAG, "IKT-processUploadPictureSkuQueue-result: " + result);
                if (result != null) {
                    if (result.equals("timeout")) {
                        if(isUAT(mContext)) {
                            Toast.makeText(mContext, "Upload failed, please retry",
                                    Toast.LENGTH_SHORT).show();
                        }
                        // A timeout requeues the SKU photo and stops the chain.
                        OPDatabaseHandler.getInstance(mContext).updateQueueStatus(queue_id, "unprocessed");

                    } else {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            String status = jsonObject.optString("status");
                            if ("202".equals(status)) { // success
                                if(isUAT(mContext)) {
                                    Toast.makeText(mContext, OPLanguageHandler.getInstance(mContext)
                                            .getStringValue("toast_success"), Toast.LENGTH_SHORT).show();
                                }
                                OPDatabaseHandler.getInstance(mContext)
                                        .removeFromQueue(queue_id);
                                processQueue(mContext);
                                if (listener != null) {
                                    listener.onQueueStatusUpdated();
                                }
                                // Notify that a queue item has been processed
                                sendQueueProcessedBroadcast(mContext);

                            } else if ("403".equals(status)) { // forbidden from api
                                // A 403 requeues and sends the forbidden broadcast, with no toast.
                                OPDatabaseHandler.getInstance(mContext)
                                        .updateQueueStatus(queue_id, "unprocessed");
                                sendForbiddenBroadcast(mContext);

                            } else {

                                Toast.makeText(mContext, OPLanguageHandler.getInstance(mContext)
                                        .getStringValue("toast_fail"), Toast.LENGTH_SHORT).show();
                                if(mContext.getPackageName().equals("com.zalritra.delivery.uat")) {
                                    Toast.makeText(mContext, "Status response: " + jsonObject.optString("status"), Toast.LENGTH_LONG).show();
                                }
                                OPDatabaseHandler.getInstance(mContext)
                                        .updateQueueStatus(queue_id, "unprocessed");
                            }
                        } catch (JSONException e) {
                            // An unparseable reply shows the fail toast and requeues the row.
                            Toast.makeText(mContext, OPLanguageHandler.getInstance(mContext)
                                    .getStringValue("toast_fail"), Toast.LENGTH_SHORT).show();
                            if(mContext.getPackageName().equals("com.zalritra.delivery.uat")) {
                                Toast.makeText(mContext, "Cannot parse response data", Toast.LENGTH_LONG).show();
                            }
                            OPDatabaseHandler.getInstance(mContext)
                                    .updateQueueStatus(queue_id, "unprocessed");
                            e.printStackTrace();
                        }
                    }
                } else {
                    if(mContext.getPackageName().equals("com.zalritra.delivery.uat")) {
                        Toast.makeText(mContext, "The response is NULL!!!", Toast.LENGTH_LONG).show();
                    }
                    OPDatabaseHandler.getInstance(mContext).updateQueueStatus(queue_id, "unprocessed");
                }
            }
        });

        String networkGeneration = SystemUtils.getNetworkClass(mContext);
        String networkType = SystemUtils.getNetworkType(mContext);
        // Same network gate as the plain photo upload: type "2" sends immediately, and any other
        // type sends unless the generation is "2G".
        if(networkType.equals("2")) {
            if(mContext.getPackageName().equals("com.zalritra.delivery.uat")) {
                Toast.makeText(mContext, networkType + " - Ready for processing", Toast.LENGTH_LONG).show();
            }
            // Six arguments: the fixed sku_photo_upload type, shipment id, SKU, file path, order
            // status, then queue_id.
            task.execute("sku_photo_upload", shipment_id, sku, filepath,
                    order_status, queue_id);
        } else {
            // only a 2G connection holds the upload back
            boolean proceed = !"2G".equals(networkGeneration);

            if (proceed) {
                if(mContext.getPackageName().equals("com.zalritra.delivery.uat")) {
                    Toast.makeText(mContext, networkGeneration + " - Ready for processing", Toast.LENGTH_LONG).show();
                }
                task.execute("sku_photo_upload", shipment_id, sku, filepath,
                        order_status, queue_id);
            } else {
                if(mContext.getPackageName().equals("com.zalritra.delivery.uat")) {
                    Toast.makeText(mContext, networkGeneration + " - No process has been done!!", Toast.LENGTH_LONG).show();
                }
                String qstatus = queueMap.get("status");
                if ("unprocessed".equals(qstatus)) {
                    // set status to "on_hold"
                    if(mContext.getPackageName().equals("com.zalritra.delivery.uat")) {
                        Toast.makeText(mContext, "Upload photo put on hold", Toast.LENGTH_LONG).show();
                    }
                    // Only an unprocessed row is parked. In either case nothing is sent and the
                    // chain ends.
                    OPDatabaseHandler.getInstance(mContext).updateQueueStatus(queue_id, "on_hold");
                }
            }
        }
    }

    /**
     * Milkrun photo upload with the same network gate. It shows no toast for a null result, and on
     * failure it shows no status toast in the test build, unlike the other two upload handlers.
     */
    private void processMilkrunUploadPictureQueue(final Context mContext,
                                                  HashMap<String, String> queueMap) {
        final String queue_id = queueMap.get("queue_id");

        String filepath = queueMap.get("file_path");

        Log.d(TAG, "IKT-processMilkrunUploadPictureQueue-filepath = " + filepath);

        String orderStatus = queueMap.get("order_status");
        String shipment_id = queueMap.get("shipment_id");

        MainTask task = new MainTask(mContext);
        task.setMainTaskListener(new MainTask.MainTaskListener() {
            @Override
            public void result(String result) {
                Log.d(TAG, "IKT-processMilkrunUploadPictureQueue-result: " + result);
                if (result != null) {
                    if (result.equals("timeout")) {
                        if(isUAT(mContext)) {
                            Toast.makeText(mContext, "Upload failed, please retry", Toast.LENGTH_SHORT).show();
                        }
                        // A timeout requeues the milkrun photo and stops the chain.
                        OPDatabaseHandler.getInstance(mContext).updateQueueStatus(queue_id, "unprocessed");

                    } else {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            String status = jsonObject.optString("status");
                            if ("202".equals(status)) { // success
                                if(isUAT(mContext)) {
                                    Toast.makeText(mContext, OPLanguageHandler.getInstance(mContext)
                                            .getStringValue("toast_success"), Toast.LENGTH_SHORT).show();
                                }
                                // Success removes the row before continuing the chain.
                                OPDatabaseHandler.getInstance(mContext)
                                        .removeFromQueue(queue_id);
                                processQueue(mContext);
                                if (listener != null) {
                                    listener.onQueueStatusUpdated();
                                }
                                // Notify that a queue item has been processed
                                sendQueueProcessedBroadcast(mContext);

                            } else if ("403".equals(status)) { // forbidden from api
                                OPDatabaseHandler.getInstance(mContext)
                                        .updateQueueStatus(queue_id, "unprocessed");
                                sendForbiddenBroadcast(mContext);

                            } else {
                                // Any status other than 202 or 403 shows the fail toast and
                                // requeues the row.
                                Toast.makeText(mContext, OPLanguageHandler.getInstance(mContext)
                                        .getStringValue("toast_fail"), Toast.LENGTH_SHORT).show();
                                OPDatabaseHandler.getInstance(mContext)
                                        .updateQueueStatus(queue_id, "unprocessed");
                            }
                        } catch (JSONException e) {
                            Toast.makeText(mContext, OPLanguageHandler.getInstance(mContext)
                                    .getStringValue("toast_fail"), Toast.LENGTH_SHORT).show();
                            OPDatabaseHandler.getInstance(mContext)
                                    .updateQueueStatus(queue_id, "unprocessed");
                            e.printStackTrace();
                        }
                    }
                } else {
                    // A null result requeues silently.
                    OPDatabaseHandler.getInstance(mContext).updateQueueStatus(queue_id, "unprocessed");
                }
            }
        });


        String networkGeneration = SystemUtils.getNetworkClass(mContext);
        String networkType = SystemUtils.getNetworkType(mContext);
        if(networkType.equals("2")) {
            if(mContext.getPackageName().equals("com.zalritra.delivery.uat")) {
                Toast.makeText(mContext, networkType + " - Ready for processing", Toast.LENGTH_LONG).show();
            }
            // Whichever of the three picture tags routed the row here, the request always uses
            // picture_upload_milkrun_shipment_queue as its type.
            task.execute("picture_upload_milkrun_shipment_queue", shipment_id,
                    filepath, orderStatus, queue_id);
        } else {
            // only a 2G connection holds the upload back
            boolean proceed = !"2G".equals(networkGeneration);

            if (proceed) {
                if(mContext.getPackageName().equals("com.zalritra.delivery.uat")) {
                    Toast.makeText(mContext, networkGeneration + " - Ready for processing", Toast.LENGTH_LONG).show();
                }
                task.execute("picture_upload_milkrun_shipment_queue", shipment_id,
                        filepath, orderStatus, queue_id);
            } else {
                if(mContext.getPackageName().equals("com.zalritra.delivery.uat")) {
                    Toast.makeText(mContext, networkGeneration + " - No process has been done!!", Toast.LENGTH_LONG).show();
                }
                String qstatus = queueMap.get("status");
                if ("unprocessed".equals(qstatus)) {
                    // set status to "on_hold"
                    if(mContext.getPackageName().equals("com.zalritra.delivery.uat")) {
                        Toast.makeText(mContext, "Upload photo put on hold", Toast.LENGTH_LONG).show();
                    }
                    // A held row is parked only if it was unprocessed, and the chain stops without
                    // a request.
                    OPDatabaseHandler.getInstance(mContext).updateQueueStatus(queue_id, "on_hold");
                }
            }
        }
    }

    /**
     * Asks the server to delete a previously uploaded file by its file id. No timeout check comes
     * before parsing: a result of "timeout" is not JSON, so the constructor throws and the catch
     * puts the row back to unprocessed, the same outcome as a timeout elsewhere.
     */
    private void processDeletePictureQueue(final Context mContext,
                                           HashMap<String, String> queueMap) {
        final String queue_id = queueMap.get("queue_id");

        String fileid = queueMap.get("file_id");

        String shipment_id = queueMap.get("shipment_id");

        MainTask task = new MainTask(mContext);
        task.setMainTaskListener(new MainTask.MainTaskListener() {
            @Override
            public void result(String result) {
                Log.d(TAG, "IKT-processDeletePictureQueue-result: " + result);
                if (result != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        String status = jsonObject.optString("status");
                        if ("202".equals(status)) { // success

                            // Success removes the row, continues the chain and notifies the
                            // listener and receivers.
                            OPDatabaseHandler.getInstance(mContext).removeFromQueue(queue_id);
                            processQueue(mContext);
                            if (listener != null) {
                                listener.onQueueStatusUpdated();
                            }
                            // Notify that a queue item has been processed
                            sendQueueProcessedBroadcast(mContext);

                        } else if ("409".equals(status)) { // conflict status from api
                            // A 409 here keeps the row queued as unprocessed, unlike the
                            // submission handlers, which remove the row on 409.
                            OPDatabaseHandler.getInstance(mContext).updateQueueStatus(queue_id, "unprocessed");

                        } else if ("403".equals(status)) { // forbidden from api
                            OPDatabaseHandler.getInstance(mContext).updateQueueStatus(queue_id, "unprocessed");
                            sendForbiddenBroadcast(mContext);

                        } else {
                            // Other statuses, parse errors and a null result all requeue without a
                            // toast and end the chain.
                            OPDatabaseHandler.getInstance(mContext).updateQueueStatus(queue_id, "unprocessed");

                        }
                    } catch (JSONException e) {
                        OPDatabaseHandler.getInstance(mContext).updateQueueStatus(queue_id, "unprocessed");
                        e.printStackTrace();
                    }

                } else {
                    OPDatabaseHandler.getInstance(mContext).updateQueueStatus(queue_id, "unprocessed");
                }
            }
        });
        // All three delete tags send the same delete_file_request_queue type with shipment id,
        // file id and queue_id.
        task.execute("delete_file_request_queue", shipment_id, fileid, queue_id);
    }

    /**
     * Milkrun counterpart of processDeletePictureQueue with identical response rules. It sends
     * milkrun_delete_file_queue for all three milkrun delete tags.
     */
    private void processMilkrunDeletePictureQueue(final Context mContext,
                                                  HashMap<String, String> queueMap) {
        final String queue_id = queueMap.get("queue_id");

        String fileId = queueMap.get("file_id");

        String shipment_id = queueMap.get("shipment_id");

        MainTask task = new MainTask(mContext);
        task.setMainTaskListener(new MainTask.MainTaskListener() {
            @Override
            public void result(String result) {
                Log.d(TAG, "IKT-processMilkrunDeletePictureQueue-result: " + result);
                if (result != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        String status = jsonObject.optString("status");
                        if ("202".equals(status)) { // success

                            OPDatabaseHandler.getInstance(mContext).removeFromQueue(queue_id);
                            processQueue(mContext);
                            if (listener != null) {
                                listener.onQueueStatusUpdated();
                            }
                            // Notify that a queue item has been processed
                            sendQueueProcessedBroadcast(mContext);

                        } else if ("409".equals(status)) { // conflict status from api
                            // As in the non-milkrun delete handler, a 409 requeues instead of
                            // removing.
                            OPDatabaseHandler.getInstance(mContext).updateQueueStatus(queue_id, "unprocessed");

                        } else if ("403".equals(status)) { // forbidden from api
                            OPDatabaseHandler.getInstance(mContext).updateQueueStatus(queue_id, "unprocessed");
                            sendForbiddenBroadcast(mContext);

                        } else {
                            OPDatabaseHandler.getInstance(mContext).updateQueueStatus(queue_id, "unprocessed");

                        }
                    } catch (JSONException e) {
                        OPDatabaseHandler.getInstance(mContext).updateQueueStatus(queue_id, "unprocessed");
                        e.printStackTrace();
                    }

                } else {
                    // A null result requeues and stops the chain.
                    OPDatabaseHandler.getInstance(mContext).updateQueueStatus(queue_id, "unprocessed");
                }
            }
        });
        task.execute("milkrun_delete_file_queue", shipment_id, fileId, queue_id);
    }

    /**
     * Sends a queued location ping and, on success, records it as the latest ping in settings.
     * queueMap is final because the callback reads the coordinates and general columns again after
     * the reply.
     */
    private void processPingQueue(final Context mContext, final HashMap<String, String> queueMap) {

        Log.d(TAG, "IKT-processPingQueue: Processing PING Queue");

        final String queue_id = queueMap.get("queue_id");
        MainTask task = new MainTask(mContext);
        task.setMainTaskListener(new MainTask.MainTaskListener() {
            @Override
            public void result(String result) {
                if (result != null) {

                    Log.d(TAG, "IKT-processPingQueue-result: " + result);
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        String status = jsonObject.optString("status");
                        // Success here is status 200. The catch below takes any Exception, not
                        // only JSONException.
                        switch (status) {
                            case "200": // Success response
                                // The row is removed first, then the settings are updated, and
                                // only then does the chain continue.
                                OPDatabaseHandler.getInstance(mContext)
                                        .removeFromQueue(queue_id);

                                // The timestamp uses the device's default time zone and locale, in
                                // the form year-month-day hour:minute:second.
                                String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                                        .format(new Date());
                                String connectedServer = Api.getApiUrl(mContext) + "/delivery/user/ping";
                                // The JSON text is built by concatenation, so a missing column
                                // becomes the text null inside quotes, as in "lat":"null".
                                String latestPingData = "{\"lat\":\""
                                        + queueMap.get("latitude")
                                        + "\",\"long\":\""
                                        + queueMap.get("longitude")
                                        + "\",\"speed\":\""
                                        + queueMap.get("general_2")   // speed
                                        + "\",\"bearing\":\""
                                        + queueMap.get("general_3") // bearing
                                        + "\",\"eventDate\":\""
                                        + queueMap.get("general_1") + "\"}";

                                // Example: latitude 1.5, longitude 2.5, speed 3, bearing 90 and
                                // event date E give FQ-{timestamp}:
                                // {"lat":"1.5","long":"2.5","speed":"3","bearing":"90","eventDate":"E"}.
                                String realLatestPingData = "FQ-{" + timestamp + "}: " + latestPingData;

                                // The stored current ping moves to the previous slot only when it
                                // is non-empty, so an empty current value never overwrites the
                                // last real one.
                                if (OPSettingInfo.getCurrentPingData(mContext) != null &&
                                        !OPSettingInfo.getCurrentPingData(mContext).equals("")) {
                                    OPSettingInfo.setPreviousPingData(mContext,
                                            OPSettingInfo.getCurrentPingData(mContext));
                                }

                                OPSettingInfo.setCurrentPingData(mContext, realLatestPingData);
                                // Records the API base URL with the ping path appended, as read at
                                // the moment of success.
                                OPSettingInfo.setConnectedServer(mContext, connectedServer);

                                /*
                                update queue
                                 */
                                processQueue(mContext);
                                if (listener != null) {
                                    listener.onQueueStatusUpdated();
                                }
                                // Notify that a queue item has been processed
                                sendQueueProcessedBroadcast(mContext);
                                break;
                            // 403 and 401 are treated alike: the ping is requeued and the
                            // forbidden broadcast is sent.
                            case "403": // forbidden or dead token
                                OPDatabaseHandler.getInstance(mContext).updateQueueStatus(queue_id, "unprocessed");
                                sendForbiddenBroadcast(mContext);
                                break;
                            case "401": // dead token
                                OPDatabaseHandler.getInstance(mContext)
                                        .updateQueueStatus(queue_id, "unprocessed");
                                sendForbiddenBroadcast(mContext);
                                break;
                            default:
                                OPDatabaseHandler.getInstance(mContext)
                                        .updateQueueStatus(queue_id, "unprocessed");
                        }
                    } catch (Exception e) {
                        // Any exception, including one from the success path, sets the row to
                        // unprocessed.
                        OPDatabaseHandler.getInstance(mContext).updateQueueStatus(queue_id, "unprocessed");
                        e.printStackTrace();
                    }
                } else {
                    // no response, mark the queue item as unprocessed again
                    OPDatabaseHandler.getInstance(mContext).updateQueueStatus(queue_id, "unprocessed");
                }
            }
        });

        // Five values follow the type: latitude, longitude, general_2, general_3 and general_1.
        // queue_id is not sent, unlike in the submission and upload handlers.
        task.execute("submitLaTLngQueue", queueMap.get("latitude"),
                queueMap.get("longitude"), queueMap.get("general_2"),
                queueMap.get("general_3"), queueMap.get("general_1"));
    }

    /**
     * Links a shipment to a sensor tag. Response rules match processPingQueue (success on 200, and
     * 401 or 403 requeue with the forbidden broadcast), without the settings updates.
     */
    private void processAssignShipmentWithSensorTagQueue(final Context mContext,
                                                         HashMap<String, String> queueMap) {

        final String queue_id = queueMap.get("queue_id");

        MainTask task = new MainTask(mContext);
        task.setMainTaskListener(new MainTask.MainTaskListener() {
            @Override
            public void result(String result) {
                if (result != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        String status = jsonObject.optString("status");
                        switch (status) {
                            case "200": // Success response
                                // Success removes the row, continues the chain and notifies the
                                // listener and receivers.
                                OPDatabaseHandler.getInstance(mContext)
                                        .removeFromQueue(queue_id);

                                processQueue(mContext);
                                if (listener != null) {
                                    listener.onQueueStatusUpdated();
                                }
                                // Notify that a queue item has been processed
                                sendQueueProcessedBroadcast(mContext);
                                break;
                            case "403": // forbidden or dead token
                                OPDatabaseHandler.getInstance(mContext).updateQueueStatus(queue_id, "unprocessed");
                                sendForbiddenBroadcast(mContext);
                                break;
                            case "401": // dead token
                                OPDatabaseHandler.getInstance(mContext)
                                        .updateQueueStatus(queue_id, "unprocessed");
                                sendForbiddenBroadcast(mContext);
                                break;
                            default:
                                // Any other status requeues the row without a broadcast and ends
                                // the chain.
                                OPDatabaseHandler.getInstance(mContext)
                                        .updateQueueStatus(queue_id, "unprocessed");
                        }
                    } catch (Exception e) {
                        OPDatabaseHandler.getInstance(mContext).updateQueueStatus(queue_id, "unprocessed");
                        e.printStackTrace();
                    }
                } else {
                    // no response, mark the queue item as unprocessed again
                    OPDatabaseHandler.getInstance(mContext).updateQueueStatus(queue_id, "unprocessed");
                }
            }
        });

        // Arguments in order: shipment id, general_2, general_1, latitude, longitude.
        task.execute("sensor_tag_assignment", queueMap.get("shipment_id"),
                queueMap.get("general_2"), queueMap.get("general_1"),
                queueMap.get("latitude"), queueMap.get("longitude"));
    }

    /**
     * Builds an OPSensorInfo from the row and uploads the readings held in general_2. A row whose
     * readings are missing or yield no pair is removed without sending anything, and the chain
     * goes on.
     */
    private void processUploadSensorDataQueue(final Context mContext,
                                              HashMap<String, String> queueMap) {

        final String queue_id = queueMap.get("queue_id");

        OPSensorInfo opSensorInfo = new OPSensorInfo();

        opSensorInfo.setShipmentId(queueMap.get("shipment_id"));
        // The operation is fixed to "sensor" for every row sent from here.
        opSensorInfo.setOperation("sensor");
        opSensorInfo.setLatitude(queueMap.get("latitude"));
        opSensorInfo.setLongitude(queueMap.get("longitude"));
        opSensorInfo.setEventDate(queueMap.get("general_1"));
        opSensorInfo.setTagAddress(queueMap.get("general_3"));

        // compile sensor data
        HashMap<String, String> sensorDataMap = new HashMap<String, String>();
        // The expected format is key:value pairs joined by |. For example, "t:21|h:40" gives
        // {t=21, h=40}.
        String sensorDataRawString = queueMap.get("general_2");

        Log.d(TAG, "IKT-processUploadSensorDataQueue-data " + sensorDataRawString);

        if (sensorDataRawString != null && !sensorDataRawString.equals("")) {
            try {
                // Pattern.quote is needed because | is regex alternation and would otherwise split
                // between every character. Trailing empty pieces are dropped, so "|" yields an
                // empty array, which the length check catches.
                String[] sensorDataSetArray = sensorDataRawString.split(Pattern.quote("|"));
                if (sensorDataSetArray.length > 0) {
                    for (String sensorDataSet : sensorDataSetArray) {
                        // Only the first two pieces of each entry are kept. "a:b:c" stores a=b and
                        // drops c, "a" and "a:" are skipped, and a repeated key keeps its last
                        // value.
                        String[] sensorSplit = sensorDataSet.split(Pattern.quote(":"));
                        if (sensorSplit.length > 1) {
                            sensorDataMap.put(sensorSplit[0], sensorSplit[1]);
                        }
                    }
                }

                // If no pair parses, no request is sent and the row is removed, as with an empty
                // payload, so the chain moves on.
                if (!sensorDataMap.isEmpty()) {
                    // The whole OPSensorInfo object goes to MainTask with the sensor_data_upload
                    // type. Success here is 202, unlike the 200 used by the ping and
                    // tag-assignment handlers.
                    opSensorInfo.setSensorData(sensorDataMap);
                    MainTask task = new MainTask(mContext);
                    task.setMainTaskListener(new MainTask.MainTaskListener() {

                        @Override
                        public void result(String result) {
                            if (result != null) {
                                try {
                                    Log.d(TAG, "IKT-processUploadSensorDataQueue-result: " + result);
                                    JSONObject jsonObject = new JSONObject(result);
                                    String status = jsonObject.optString("status");
                                    switch (status) {
                                        case "202": // Success response
                                            // Success removes the row, continues the chain and
                                            // notifies the listener and receivers.
                                            OPDatabaseHandler.getInstance(mContext).removeFromQueue(queue_id);
                                            processQueue(mContext);
                                            if (listener != null) {
                                                listener.onQueueStatusUpdated();
                                            }
                                            // Notify that a queue item has been processed
                                            sendQueueProcessedBroadcast(mContext);
                                            break;
                                        case "403": // forbidden or dead token
                                            // 403 and 401 requeue the row and send the forbidden
                                            // broadcast, ending the chain.
                                            OPDatabaseHandler.getInstance(mContext).updateQueueStatus(queue_id, "unprocessed");
                                            sendForbiddenBroadcast(mContext);
                                            break;
                                        case "401": // dead token
                                            OPDatabaseHandler.getInstance(mContext)
                                                    .updateQueueStatus(queue_id, "unprocessed");
                                            sendForbiddenBroadcast(mContext);
                                            break;
                                        default:
                                            // Other statuses, exceptions and a null result requeue
                                            // the row without a broadcast.
                                            OPDatabaseHandler.getInstance(mContext)
                                                    .updateQueueStatus(queue_id, "unprocessed");
                                    }
                                } catch (Exception e) {
                                    OPDatabaseHandler.getInstance(mContext).updateQueueStatus(queue_id, "unprocessed");
                                    e.printStackTrace();
                                }
                            } else {
                                // no response, mark the queue item as unprocessed again
                                OPDatabaseHandler.getInstance(mContext).updateQueueStatus(queue_id, "unprocessed");
                            }
                        }
                    });
                    task.execute("sensor_data_upload", opSensorInfo);
                } else {
                    // Removing the row instead of requeueing it means a payload with no usable
                    // pair is dropped rather than retried. The chain continues at once, without
                    // notifying the listener.
                    OPDatabaseHandler.getInstance(mContext).removeFromQueue(queue_id);
                    processQueue(mContext);
                }
            } catch (Exception e) {
                // Any exception while parsing or starting the request is handled the same way: the
                // row is dropped and the chain continues.
                OPDatabaseHandler.getInstance(mContext).removeFromQueue(queue_id);
                processQueue(mContext);
                e.printStackTrace();
            }
        } else {
            OPDatabaseHandler.getInstance(mContext).removeFromQueue(queue_id);
            processQueue(mContext);
        }
    }

    /**
     * The callback carries no data, so an implementer that needs the new queue state reads it
     * itself, for example with getQueues.
     */
    public interface OPQueueUpdateStatusListener {
        void onQueueStatusUpdated();
    }

}
