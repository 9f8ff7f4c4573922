/*
 * Turns a command name plus positional arguments into one call against the delivery API, then
 * hands the reply to whichever listeners are set. doInBackground dispatches on params[0], builds
 * the URL under Api.getApiUrl + "/delivery", and builds the body with the json, podJson,
 * shipmentEvent, milkrunPod or undeliverable helpers. It then calls HttpServices, or one of two
 * upload paths: uploadPhoto sends Base64 JSON and reports progress, while upload sends multipart
 * through a shared OkHttpClient. Progress travels through publishProgress to onProgressUpdate.
 * syncShipments records a failure in syncProblem on the background thread, and onPostExecute reads
 * it afterwards. Listeners are read only when progress or the result arrives, so they must be set
 * by then.
 */
package com.zalritra.httprequest;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.zalritra.bean.OPUserInfo;
import com.zalritra.bean.ShipmentInfo;
import com.zalritra.bean.ShipmentInfoMilkRun;
import com.zalritra.bean.event.OPDeliveryInfo;
import com.zalritra.bean.event.OPLoadUnloadMilkrunInfo;
import com.zalritra.bean.event.OPPickupInfo;
import com.zalritra.helper.OPProgressHttpEntityWrapper;
import com.zalritra.tools.OPDatabaseHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.client.methods.HttpPost;
import ch.boye.httpclientandroidlib.entity.StringEntity;
import ch.boye.httpclientandroidlib.impl.client.DefaultHttpClient;
import ch.boye.httpclientandroidlib.params.BasicHttpParams;
import ch.boye.httpclientandroidlib.params.HttpConnectionParams;
import ch.boye.httpclientandroidlib.params.HttpParams;

/**
 * Runs one backend request off the UI thread. execute(command, args...) names the request first,
 * then its positional arguments; the reply body reaches MainTaskListener.result on the UI thread,
 * passing through HttpServices' "timeout" and null (any other failure) as they are. Query values go in
 * as they are: HttpServices encodes the whole URL.
 */
public class MainTask extends AsyncTask<Object, Integer, String> {

    /**
     * Receives doInBackground's return value unchanged: a reply body, "timeout", null, or for
     * sync_request_item the number of shipments stored as a string. It is called last in
     * onPostExecute, after the image and sync callbacks.
     */
    public interface MainTaskListener {
        void result(String result);
    }

    /** Follows a photo upload: started, percent sent, finished (all on the UI thread). */
    public interface OPImageUploadListener {
        void imageUploadStarted();

        /**
         * Gets whatever uploadPhoto's entity wrapper reports, cast to int. The multipart upload
         * path publishes no progress, so it never reaches this method.
         */
        void imageUploadIsProgressing(int percentage);

        /**
         * onPostExecute calls this after every command whenever the listener is set, not only
         * after uploads.
         */
        void imageUploadFinished();
    }

    /**
     * Keeps the application context, so a short-lived screen context is not held while the request
     * runs.
     */
    private final Context context;
    private MainTaskListener mainTaskListener;
    private OPImageUploadListener imageUploadListener;

    public MainTask(Context context) {
        this.context = context.getApplicationContext();
    }

    public void setMainTaskListener(MainTaskListener mainTaskListener) {
        this.mainTaskListener = mainTaskListener;
    }

    public void setImageUploadListener(OPImageUploadListener imageUploadListener) {
        this.imageUploadListener = imageUploadListener;
    }

    @Override
    protected String doInBackground(Object... params) {
        // params[0] must be a String, or the cast throws. The remaining arguments sit at params[1]
        // onward, with positions that differ per command.
        String command = (String) params[0];
        HttpServices http = HttpServices.getInstance(context);
        String url = Api.getApiUrl(context) + "/delivery";
        String token = OPUserInfo.getToken(context);
        // An unknown command reaches default and returns null, which the listener cannot tell
        // apart from a failed request.
        switch (command) {
            case "get_lang_list":
                return http.executeGet(command, url + "/languages", token, "4");
            case "req_label_list":
                // params[1] to params[4] are version, lang, appVersion and appId, in that order.
                return http.executeGet(command, url + "/labels?version=" + params[1]
                        + "&lang=" + params[2] + "&appVersion=" + params[3]
                        + "&appId=" + params[4], token, "4");
            case "language_update":
                return http.executeGet(command, url + "/labels/update?version=" + params[1]
                        + "&lang=" + params[2] + "&appVersion=" + params[3]
                        + "&appId=" + params[4], token, "4");
            case "new_user":
                // Gson serialises the bean in params[1]. These two registration calls send an
                // empty token, while user_migrate sends the stored one.
                return http.executePost(command, url + "/user/pin", new Gson().toJson(params[1]), false, "", "5");
            case "user_register":
                return http.executePost(command, url + "/user/register", new Gson().toJson(params[1]), false, "", "5");
            case "user_migrate":
                return http.executePost(command, url + "/user/migrate", new Gson().toJson(params[1]), false, token, "4");
            case "back":
                // Logout sends an empty JSON object as its body.
                return http.executePost(command, url + "/user/logout", "{}", false, token, "");
            case "cash_advance":
                // params[1] must already be a JSON string, because it is cast and sent without
                // serialising.
                return http.executePost(command, url + "/cash-advance-logs", (String) params[1], false, token, "");
            case "get_cash_advance_list":
                return http.executeGet(command, url + "/cash-advance-logs", token, "");
            case "expense_create_new":
                return http.executePost(command, url + "/expense", (String) params[1], false, token, "");
            case "expense_photo_upload":
                // params[1] is the expense id used in the path, params[2] the file path, params[3]
                // the photo tag and params[4] the expense log id.
                return uploadPhoto(command, url + "/expense/" + params[1] + "/pic", (String) params[2],
                        (String) params[3], (String) params[4], token);
            case "expense_delete_photo":
                // Unlike the other calls, executeDelete takes no command name.
                return http.executeDelete(url + "/expense/" + params[1] + "/pic", "{}", token);
            case "expense_shipment_details":
                return http.executeGet(command, url + "/shipments/" + params[1], token, "3");
            case "reward_data_summary":
                return http.executeGet(command, url + "/rewards/summary", token, "");
            case "leaderboard_top10":
                return http.executeGet(command, url + "/rewards/leaderboard", token, "");
            case "driver_upload_profile":
                // profilePictureJson reads and encodes the whole file here on the background
                // thread before posting.
                return http.executePost(command, url + "/user/profile-picture", profilePictureJson((String) params[1]), false, token, "");
            case "retrievePassword":
                return http.executePost(command, url + "/user/password/retrieve",
                        OPMainNetworkHandler.json("email", (String) params[1], "phone", (String) params[2]), "true".equals(params[3]), token, "");
            case "changePassword":
                return http.executePost(command, url + "/user/password",
                        OPMainNetworkHandler.json("userId", OPUserInfo.getPhoneNumber(context), "newPassword", (String) params[1],
                                "currentPassword", (String) params[2]), "true".equals(params[3]), token, "");
            // ---- single-shipment proof of delivery ----
            case "update_pickup_shipment_queue":
            // The live and _queue variants share one PUT. They differ only in where podJson finds
            // the OTP and the SKU lines.
            case "epod_2_submit_pickup":
            case "epod_2_submit_pickup_queue":
                // params[1] is the shipment id in the path, and params[2] to params[8] fill the
                // body.
                return http.executePut(command, url + "/shipments/" + params[1] + "/pickup", podJson(params), token);
            case "update_delivery_shipment_queue":
            case "epod_2_submit_delivery":
            case "epod_2_submit_delivery_queue":
                return http.executePut(command, url + "/shipments/" + params[1] + "/delivery", podJson(params), token);
            case "submit_undeliverable_queue":
                return http.executePut(command, url + "/shipments/" + params[1] + "/undeliverable",
                        json("shipmentNumber", params[2], "reasonCode", params[3], "latitude", params[4],
                                "longitude", params[5], "eventDate", params[6]), token);
            case "get_sku_list":
                return http.executeGet(command, url + "/shipments/" + params[1] + "/details", token, "");
            case "uploadFileRequest":
            case "upload_file_request_queue":
                // logId is null here, and org.json's put with a null value removes the key, so no
                // expenseLogId is sent.
                return uploadPhoto(command, url + "/shipments/" + params[1] + "/upload/", (String) params[2],
                        (String) params[3], null, token);
            case "sku_photo_upload":
                // params[1] and params[2] form the path, params[3] is the file and params[4] the
                // tag.
                return uploadPhoto(command, url + "/receiving/" + params[1] + "/" + params[2] + "/upload/",
                        (String) params[3], (String) params[4], null, token);
            case "deletePicRequest":
            case "delete_file_request_queue":
                return http.executeDelete(url + "/shipments/" + params[1] + "/files/" + params[2], "{}", token);
            case "event_loading_queue":
            case "event_unloading_queue":
            case "event_stop_loading_queue":
            case "event_finish_unloading_queue":
            case "event_stop_unloading_queue":
                // The operation comes from the command name. For example,
                // "event_stop_loading_queue" loses "event_" and "_queue" to become "stop_loading",
                // loses "ing" to become "stop_load", then loses "_" to become "stopload". replace
                // removes every "ing", so any new command name must still read correctly after
                // that.
                return http.executePut(command, url + "/shipments/" + params[1], json("operation",
                        command.replace("event_", "").replace("_queue", "").replace("ing", "").replace("_", ""), "latitude", params[4],
                        "longitude", params[5], "eventDate", params[3]), token);
            case "sensor_tag_assignment":
                return http.executePut(command, url + "/shipments/" + params[1] + "/sensor-tag",
                        json("tagProfile", params[2], "tagAddress", params[3], "latitude", params[4],
                                "longitude", params[5]), token);
            case "ACK":
                // params[3], params[4] and params[5] are eventDate, latitude and longitude. The
                // group is null, so the body has no "group" key.
                return http.executePut(command, url + "/shipments/" + params[1] + "/acknowledge",
                        shipmentEvent("ACK", params[3], params[4], params[5], null).toString(), token);
            case "ACK_MILKRUN":
                // params[1] carries the group as text like "[7, 9]", which shipmentEvent parses
                // into a JSON array.
                return http.executePut(command, url + "/shipments/multi/acknowledge",
                        shipmentEvent("ACK", params[3], params[4], params[5], params[1]).toString(), token);
            case "sync_request_list":
                return http.executeGet(command, url + "/shipments", token, "");
            case "sync_request_delivered":
                return http.executeGet(command, url + "/shipments/delivered", token, "6");
            case "sync_request_item":
                // The casts are unchecked. params[1] holds the shipments to update and params[2]
                // the shipments to insert.
                return syncShipments(http, url, token, (List<HashMap<String, String>>) params[1],
                        (List<HashMap<String, String>>) params[2]);
            case "pickup_milkrun_shipment":
            case "deliver_milkrun_shipment":
                // Arrays.toString turns all of the milk run's ids into "[7, 9]", the same text the
                // queued variant carries in params[1], so milkrunPod handles both through groupOf.
                return http.executePut(command, url + "/shipments/multi", milkrunPod(command,
                        Arrays.toString(milkrunIds((ShipmentInfoMilkRun) params[1])), params), token);
            case "pickup_milkrun_shipment_queue":
            case "deliver_milkrun_shipment_queue":
                return http.executePut(command, url + "/shipments/multi", milkrunPod(command, (String) params[1], params), token);
            case "milkrun_event_loading":
            case "milkrun_event_unloading":
            case "milkrun_event_stop_loading":
            case "milkrun_event_finish_unloading":
            case "milkrun_event_loading_queue":
            case "milkrun_event_unloading_queue":
            case "milkrun_event_stop_loading_queue":
            case "milkrun_event_finish_unloading_queue":
                return http.executePut(command, url + "/shipments/multi", new OPLoadUnloadMilkrunInfo(
                        MILKRUN_EVENTS.get(command.replace("_queue", "")), (String) params[4], (String) params[5],
                        (String) params[3], groupOf((String) params[1])).toJson(), token);
            case "submit_undeliverable_milkrun":
                // Every id of the milk run is sent, not only the selected ones. params[3],
                // params[4] and params[5] are the reason code, latitude and longitude.
                return http.executePut(command, url + "/shipments/multi", undeliverable(
                        milkrunIds((ShipmentInfoMilkRun) params[1]), params[3], params[4], params[5]), token);
            case "picture_upload_milkrun_shipment":
                // Only the selected shipments go into the query. With none selected, the URL ends
                // in a bare "?".
                return upload(url + "/shipments/multi/upload?" + selectedIdQuery((ShipmentInfoMilkRun) params[1]),
                        (String) params[2], (String) params[3], null, token);
            case "picture_upload_milkrun_shipment_queue":
                // The queued variant carries the query string, already built, in params[1].
                return upload(url + "/shipments/multi/upload?" + params[1], (String) params[2], (String) params[3], null, token);
            case "undo_pod_upload_milkrun":
                // params[1] is the full upload URL. The comment is taken only when a fifth
                // argument exists.
                return upload((String) params[1], (String) params[2], (String) params[3],
                        params.length > 4 ? (String) params[4] : null, token);
            case "milkrun_delete_file":
                return http.executeDelete(url + "/shipments/multi/upload/" + params[2] + "?"
                        + selectedIdQuery((ShipmentInfoMilkRun) params[1]), "", token);
            case "milkrun_delete_file_queue":
                return http.executeDelete(url + "/shipments/multi/upload/" + params[2] + "?" + params[1], "", token);
            // ---- location pings and sensor data ----
            case "submitLaTLng":
                // A live ping is stamped now in UTC. The queued variant replays the eventDate
                // stored in params[5].
                return http.executePut(command, url + "/user/ping", json("latitude", params[1], "longitude", params[2],
                        "speed", params[3], "bearing", params[4], "eventDate",
                        utcNow()), token);
            case "submitLaTLngQueue":
                return http.executePut(command, url + "/user/ping", json("latitude", params[1], "longitude", params[2],
                        "speed", params[3], "bearing", params[4], "eventDate", params[5]), token);
            case "sensor_data_upload":
                // Gson serialises the sensor bean in params[1] as the body.
                return http.executePut(command, url + "/shipments/sensor", new Gson().toJson(params[1]), token);
            default:
                return null;
        }
    }

    /**
     * Sends a photo file as JSON {fileName, tag, photoBase64, expenseLogId}, reporting the percent
     * sent to the image upload listener. Like HttpServices: the reply body, "timeout", or null.
     */
    private String uploadPhoto(String tag, String url, String filePath, String photoTag, String logId, String token) {
        try {
            File file = new File(filePath);
            // The whole file is read into memory at its length, cast to int. If the file shrinks
            // before reading, readFully throws and the method returns null.
            byte[] photo = new byte[(int) file.length()];
            DataInputStream photoIn = new DataInputStream(new FileInputStream(file));
            photoIn.readFully(photo);
            photoIn.close();
            JSONObject json = new JSONObject().put("fileName", file.getName()).put("tag", photoTag)
                    .put("expenseLogId", logId)
                    .put("photoBase64", Base64.encodeToString(photo, Base64.NO_WRAP));
            HttpPost post = new HttpPost(url);
            post.addHeader("x-openport-token", token);
            post.addHeader("Content-Type", "application/json");
            post.addHeader("Accept", "application/json");
            // Publishing 0 first makes onProgressUpdate call imageUploadStarted before any
            // percentage arrives.
            publishProgress(0);
            post.setEntity(new OPProgressHttpEntityWrapper(new StringEntity(json.toString(), "UTF-8"),
                    progress -> publishProgress((int) progress)));
            HttpParams httpParams = new BasicHttpParams();
            // Connection and socket timeouts come from Api's values for POST.
            HttpConnectionParams.setConnectionTimeout(httpParams, Api.getApiConTimeout(context, "POST"));
            HttpConnectionParams.setSoTimeout(httpParams, Api.getApiSocTimeout(context, "POST"));
            HttpResponse response = new DefaultHttpClient(httpParams).execute(post);
            BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
            StringBuilder body = new StringBuilder();
            String line;
            // readLine strips line terminators, so a multi-line reply comes back joined into one
            // line. The body is returned whatever the HTTP status.
            while ((line = in.readLine()) != null) {
                body.append(line);
            }
            in.close();
            return body.toString();
        } catch (SocketTimeoutException | UnknownHostException e) {
            // An unknown host is also reported as "timeout", so being offline looks like a timeout
            // to the caller.
            return "timeout";
        } catch (Exception e) {
            // Any other exception, including a missing file or a JSON error, is logged and gives
            // null.
            Log.e("MainTask", tag + " failed", e);
            return null;
        }
    }

    /**
     * The pickup or delivery POD: id, number, time, count, reason code, recipient, lat, lng, then
     * for e-POD 2.0 the OTP and the SKU lines ("shipmentDetails":[..] or the bare array); the queue
     * replays put their queue id before the OTP.
     */
    private static String podJson(Object[] params) {
        try {
            // With params {"epod_2_submit_pickup", id, "SH1", date, "3", reason, name, lat, lng},
            // the body holds shipmentNumber "SH1", count "3" and so on. Empty entries are dropped
            // by json.
            JSONObject pod = new JSONObject(json("shipmentNumber", params[2], "eventDate", params[3], "count", params[4],
                    "reasonCode", params[5], "recipientName", params[6], "latitude", params[7], "longitude", params[8]));
            // Queue replays carry one extra argument, the queue id at params[9], so their OTP
            // moves from params[9] to params[10]. "update_pickup_shipment_queue" also ends in
            // "_queue" and uses 10.
            int extra = ((String) params[0]).endsWith("_queue") ? 10 : 9;
            if (params.length > extra) {
                pod.put("otp", params[extra]);
            }
            // The SKU lines follow the OTP and may be null. Text starting with "[" is parsed as a
            // bare array; otherwise a fragment like "shipmentDetails":[..] is wrapped in braces
            // and its array is taken.
            if (params.length > extra + 1 && params[extra + 1] != null) {
                String details = ((String) params[extra + 1]).trim();
                pod.put("shipmentDetails", details.startsWith("[") ? new org.json.JSONArray(details)
                        : new JSONObject("{" + details + "}").getJSONArray("shipmentDetails"));
            }
            return pod.toString();
        } catch (org.json.JSONException e) {
            // Malformed SKU text becomes an unchecked exception that leaves doInBackground instead
            // of becoming a null result.
            throw new IllegalArgumentException(e);
        }
    }

    /** A JSON object of the given key, value pairs (null and empty values left out). */
    private static String json(Object... pairs) {
        JSONObject json = new JSONObject();
        try {
            // Arguments must come in pairs with String keys; an odd count throws on pairs[i + 1].
            // For example, json("a", null, "b", "", "c", 1) gives {"c":1}.
            for (int i = 0; i < pairs.length; i += 2) {
                if (pairs[i + 1] != null && !"".equals(pairs[i + 1])) {
                    json.put((String) pairs[i], pairs[i + 1]);
                }
            }
        } catch (org.json.JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return json.toString();
    }

    /** The current time in UTC, as "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'". */
    private static String utcNow() {
        // A fresh formatter is built on each call. The literal 'Z' is accurate only because the
        // zone is set to UTC on the next line, giving text like "2000-01-02T03:04:05.006Z".
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (imageUploadListener != null) {
            // A value of 0 marks the start. Every value, 0 included, is then also passed on as
            // progress.
            if (values[0] == 0) {
                imageUploadListener.imageUploadStarted();
            }
            imageUploadListener.imageUploadIsProgressing(values[0]);
        }
    }

    /** The picture file as {"fileName", "image" (Base64)}; an unreadable file sends no image. */
    private static String profilePictureJson(String filePath) {
        JsonObject json = new JsonObject();
        File file = new File(filePath);
        json.addProperty("fileName", file.getName());
        // A missing file has length 0, and FileInputStream then throws an IOException.
        byte[] bytes = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(bytes);
            json.addProperty("image", Base64.encodeToString(bytes, Base64.NO_WRAP));
        } catch (IOException e) {
            // On a read failure the "image" key is still sent, holding an empty string.
            json.addProperty("image", "");
        }
        return json.toString();
    }

    @Override
    protected void onPostExecute(String result) {
        // This fires after every command once the listener is set.
        if (imageUploadListener != null) {
            imageUploadListener.imageUploadFinished();
        }
        if (syncRequestListener != null) {
            // "timeout" is checked before "403", and both come before success. Only syncShipments
            // sets syncProblem, so for any other command a non-null result alone triggers
            // onShipmentSyncSuccess.
            if ("timeout".equals(syncProblem)) {
                syncRequestListener.onSyncTimeoutOccurred("", syncProblem);
            } else if ("403".equals(syncProblem)) {
                syncRequestListener.onSyncForbidden(syncProblem);
            } else if (result != null) {
                syncRequestListener.onShipmentSyncSuccess();
            }
        }
        // The main listener runs last, so the image and sync listeners have already reacted.
        if (mainTaskListener != null) {
            mainTaskListener.result(result);
        }
    }

    // ---- shipment list ----

    /** What the shipment sync tells its caller besides the result; called on the UI thread. */
    public interface OPSyncRequestListener {
        /**
         * onPostExecute passes an empty syncType and the text "timeout".
         */
        void onSyncTimeoutOccurred(String syncType, String errMessage);

        void onShipmentDownloaded();

        void onShipmentSyncSuccess();

        void onShipmentSyncSkipped(String failMessage);

        void onSyncForbidden(String failMessage);
    }

    /**
     * Read only in onPostExecute; a null value means no sync callbacks.
     */
    private OPSyncRequestListener syncRequestListener;
    /** "timeout" or "403" when the shipment sync stopped on one. */
    private String syncProblem;

    public void setSyncRequestListener(OPSyncRequestListener syncRequestListener) {
        this.syncRequestListener = syncRequestListener;
    }

    /**
     * Body of a shipment event: operation, eventDate, latitude, longitude, and for a milk run
     * "group", its ids (given as "[7, 9]").
     */
    private static JSONObject shipmentEvent(String operation, Object eventDate, Object latitude, Object longitude,
                                            Object group) {
        try {
            JSONObject event = new JSONObject().put("operation", operation).put("eventDate", eventDate)
                    .put("latitude", latitude).put("longitude", longitude);
            // String.valueOf lets the group arrive as text like "[7, 9]", which JSONArray parses.
            // Null event values are dropped by put, so those keys are absent.
            return group == null ? event : event.put("group", new JSONArray(String.valueOf(group)));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Fetches each listed shipment and stores it with the listed updateDt. Gives the number
     * stored, or null when a fetch failed (syncProblem then says "timeout" or "403").
     */
    private String syncShipments(HttpServices http, String url, String token, List<HashMap<String, String>> toBeUpdated,
                                 List<HashMap<String, String>> toBeInserted) {
        // Shipments to update come first, then those to insert, copied into one new list so the
        // caller's lists are left unchanged.
        List<HashMap<String, String>> items = new ArrayList<>(toBeUpdated);
        items.addAll(toBeInserted);
        for (HashMap<String, String> item : items) {
            // Shipments are fetched one at a time. The first failure stops the loop, and shipments
            // already stored stay stored.
            String body = http.executeGet("sync_request_item", url + "/shipments/" + item.get("id"), token, "3");
            if (body == null || "timeout".equals(body)) {
                // A null body stays null here, so onPostExecute sees neither marker and calls no
                // sync callback, while the main listener gets null.
                syncProblem = body;
                return null;
            }
            try {
                JSONObject shipment = new JSONObject(body);
                // A reply with "status" but no "id" is treated as an error object; for example
                // {"status":"403"} records "403".
                if (shipment.has("status") && !shipment.has("id")) {
                    syncProblem = shipment.optString("status");
                    return null;
                }
                // The listed updateDt replaces the one in the server's reply before the shipment
                // is stored.
                shipment.put("updateDt", item.get("updateDt"));
                OPDatabaseHandler.getInstance(context).storeShipmentDataLocally(shipment);
            } catch (JSONException e) {
                // An unparsable body returns null without setting syncProblem.
                return null;
            }
        }
        // For example, 2 shipments to update plus 3 to insert give "5". Two empty lists give "0"
        // without sending any request.
        return String.valueOf(items.size());
    }

    // ---- milk-run proof of delivery ----

    /** Event names the server takes for the milk-run event commands. */
    private static final Map<String, String> MILKRUN_EVENTS = new HashMap<>();

    static {
        // Keys carry no "_queue" suffix, because doInBackground strips it before the lookup.
        MILKRUN_EVENTS.put("milkrun_event_loading", "load");
        MILKRUN_EVENTS.put("milkrun_event_unloading", "unload");
        MILKRUN_EVENTS.put("milkrun_event_stop_loading", "stopload");
        MILKRUN_EVENTS.put("milkrun_event_finish_unloading", "finishunload");
    }

    /**
     * One client is shared by every task's multipart upload and uses OkHttp's default timeouts,
     * not Api's.
     */
    private static final OkHttpClient uploadClient = new OkHttpClient();

    /** Every shipment id of the milk run. */
    private static int[] milkrunIds(ShipmentInfoMilkRun milkRun) {
        List<ShipmentInfo> shipments = milkRun.getMilkRunShipmentList();
        int[] ids = new int[shipments.size()];
        for (int i = 0; i < ids.length; i++) {
            // Ids must be numeric, or parseInt throws.
            ids[i] = Integer.parseInt(shipments.get(i).getId());
        }
        return ids;
    }

    /** "id=5&id=7" of the milk run's selected shipments. */
    private static String selectedIdQuery(ShipmentInfoMilkRun milkRun) {
        StringBuilder query = new StringBuilder();
        for (ShipmentInfo shipment : milkRun.getMilkRunShipmentList()) {
            if (shipment.isSelected()) {
                // A separator goes only between entries: selected ids 5 and 7 give "id=5&id=7",
                // and none selected gives "".
                query.append(query.length() > 0 ? "&" : "").append("id=").append(shipment.getId());
            }
        }
        return query.toString();
    }

    /** Ids given as "[7, 9]". */
    private static int[] groupOf(String ids) {
        // Brackets and spaces are stripped and the rest is split on commas: "[7, 9]" becomes "7,9"
        // and then {7, 9}. "[]" leaves a single empty part, and parseInt throws on it.
        String[] parts = ids.replaceAll("[\\[\\] ]", "").split(",");
        int[] group = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            group[i] = Integer.parseInt(parts[i]);
        }
        return group;
    }

    /**
     * Pickup or delivery POD of a milk run, the same body the undo path sends: params are the
     * command's (group, number, time, count, reason code, loader or recipient, latitude, longitude).
     */
    private String milkrunPod(String command, String ids, Object[] params) {
        String token = OPUserInfo.getToken(context);
        String count = (String) params[4];
        String eventDate = (String) params[3];
        // A command starting with "pickup" builds a pickup body with operation "pickup"; every
        // other command builds a delivery body with "pod". Both pass params[7], params[8],
        // params[6] and params[5] in the same order.
        if (command.startsWith("pickup")) {
            return new OPPickupInfo(token, "pickup", count, eventDate, (String) params[7], (String) params[8],
                    (String) params[6], (String) params[5], groupOf(ids)).toJson();
        }
        return new OPDeliveryInfo(token, "pod", count, eventDate, (String) params[7], (String) params[8],
                (String) params[6], (String) params[5], groupOf(ids)).toJson();
    }

    private static String undeliverable(int[] group, Object reasonCode, Object latitude, Object longitude) {
        try {
            // The time is taken now in the device's local zone as "yyyy-MM-dd HH:mm:ss", unlike
            // the UTC format of utcNow.
            String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
            // Arrays.toString turns the ids into "[7, 9]", which shipmentEvent parses back into a
            // "group" array.
            return shipmentEvent("undeliverable", now, latitude, longitude, Arrays.toString(group))
                    .put("reasonCode", reasonCode).toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Posts a POD picture (multipart: "file", its "status": ETD, ETA, Signature, Document or
     * Pickup_Document, and a document's "comment" when there is one); the reply body, "timeout"
     * when the server did not answer in time, null on any other failure.
     */
    private String upload(String uploadUrl, String path, String status, String comment, String token) {
        File file = new File(path);
        MultipartBody.Builder form = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("status", status)
                .addFormDataPart("file", file.getName(), RequestBody.create(MediaType.parse("image/jpeg"), file));
        if (comment != null) {
            form.addFormDataPart("comment", comment);
        }
        RequestBody body = form.build();
        Request request = new Request.Builder().url(uploadUrl).header("x-openport-token", token)
                .header("Accept", "application/json").post(body).build();
        // try-with-resources closes the response. The body is returned whatever the HTTP status.
        try (Response response = uploadClient.newCall(request).execute()) {
            return response.body().string();
        } catch (SocketTimeoutException | UnknownHostException e) {
            // As in uploadPhoto, an unknown host is also reported as "timeout".
            return "timeout";
        } catch (IOException e) {
            // Other I/O failures, such as a file that cannot be read while sending, give null.
            return null;
        }
    }
}
