package com.zalritra.httprequest;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.zalritra.bean.OPUserInfo;
import com.zalritra.tools.OPDatabaseHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Runs one backend request off the UI thread. execute(command, args...) names the request first,
 * then its positional arguments; the reply body reaches MainTaskListener.result on the UI thread,
 * passing through HttpServices' "timeout" and null (any other failure) as they are. Query values go in
 * as they are: HttpServices encodes the whole URL.
 */
public class MainTask extends AsyncTask<Object, Integer, String> {

    public interface MainTaskListener {
        void result(String result);
    }

    /** Progress of a picture upload (placeholder: issue 8 owns this listener). */
    public interface OPImageUploadListener {
        void imageUploadDidStarted();

        void imageUploadIsProgressing(int percent);

        void imageUploadDiFinished();
    }

    private OPImageUploadListener imageUploadListener;

    public void setImageUploadListener(OPImageUploadListener imageUploadListener) {
        this.imageUploadListener = imageUploadListener;
    }

    private final Context context;
    private MainTaskListener mainTaskListener;

    public MainTask(Context context) {
        this.context = context.getApplicationContext();
    }

    public void setMainTaskListener(MainTaskListener mainTaskListener) {
        this.mainTaskListener = mainTaskListener;
    }

    @Override
    protected String doInBackground(Object... params) {
        String command = (String) params[0];
        HttpServices http = HttpServices.getInstance(context);
        String url = Api.getApiUrl(context) + "/delivery";
        String token = OPUserInfo.getToken(context);
        switch (command) {
            case "get_lang_list":
                return http.executeGet(command, url + "/languages", token, "4");
            case "req_label_list":
                return http.executeGet(command, url + "/labels?version=" + params[1]
                        + "&lang=" + params[2] + "&appVersion=" + params[3]
                        + "&appId=" + params[4], token, "4");
            case "language_update":
                return http.executeGet(command, url + "/labels/update?version=" + params[1]
                        + "&lang=" + params[2] + "&appVersion=" + params[3]
                        + "&appId=" + params[4], token, "4");
            case "new_user":
                return http.executePost(command, url + "/user/pin", new Gson().toJson(params[1]), false, "", "5");
            case "user_register":
                return http.executePost(command, url + "/user/register", new Gson().toJson(params[1]), false, "", "5");
            case "user_migrate":
                return http.executePost(command, url + "/user/migrate", new Gson().toJson(params[1]), false, token, "4");
            case "back":
                return http.executePost(command, url + "/user/logout", "{}", false, token, "");
            case "cash_advance":
                return http.executePost(command, url + "/cash-advance-logs", (String) params[1], false, token, "");
            case "get_cash_advance_list":
                return http.executeGet(command, url + "/cash-advance-logs", token, "");
            case "ACK":
                return http.executePut(command, url + "/shipments/" + params[1] + "/acknowledge",
                        shipmentEvent("ACK", params[3], params[4], params[5], null).toString(), token);
            case "ACK_MILKRUN":
                return http.executePut(command, url + "/shipments/multi/acknowledge",
                        shipmentEvent("ACK", params[3], params[4], params[5], params[1]).toString(), token);
            case "sync_request_list":
                return http.executeGet(command, url + "/shipments", token, "");
            case "sync_request_delivered":
                return http.executeGet(command, url + "/shipments/delivered", token, "6");
            case "sync_request_item":
                return syncShipments(http, url, token, (List<HashMap<String, String>>) params[1],
                        (List<HashMap<String, String>>) params[2]);
            default:
                return null;
        }
    }

    @Override
    protected void onPostExecute(String result) {
        if (syncRequestListener != null) {
            if ("timeout".equals(syncProblem)) {
                syncRequestListener.onSyncTimeoutOccurred("", syncProblem);
            } else if ("403".equals(syncProblem)) {
                syncRequestListener.onSyncForbidden(syncProblem);
            } else if (result != null) {
                syncRequestListener.onShipmentSyncSuccess();
            }
        }
        if (mainTaskListener != null) {
            mainTaskListener.result(result);
        }
    }

    // ---- shipment list (issue 4) ----

    /** What the shipment sync tells its caller besides the result; called on the UI thread. */
    public interface OPSyncRequestListener {
        void onSyncTimeoutOccurred(String syncType, String errMessage);

        void onShipmentDownloaded();

        void onShipmentSyncSuccess();

        void onShipmentSyncSkipped(String failMessage);

        void onSyncForbidden(String failMessage);
    }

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
        List<HashMap<String, String>> items = new ArrayList<>(toBeUpdated);
        items.addAll(toBeInserted);
        for (HashMap<String, String> item : items) {
            String body = http.executeGet("sync_request_item", url + "/shipments/" + item.get("id"), token, "3");
            if (body == null || "timeout".equals(body)) {
                syncProblem = body;
                return null;
            }
            try {
                JSONObject shipment = new JSONObject(body);
                if (shipment.has("status") && !shipment.has("id")) {
                    syncProblem = shipment.optString("status");
                    return null;
                }
                shipment.put("updateDt", item.get("updateDt"));
                OPDatabaseHandler.getInstance(context).storeShipmentDataLocally(shipment);
            } catch (JSONException e) {
                return null;
            }
        }
        return String.valueOf(items.size());
    }
}
