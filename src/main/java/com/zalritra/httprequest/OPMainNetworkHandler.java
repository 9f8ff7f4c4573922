package com.zalritra.httprequest;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.zalritra.bean.OPUserInfo;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Fire-and-forget backend requests. The outcome reaches the listener on the UI thread:
 * onResponse(body) for a 2xx reply, onResponseWithErrorCode(HTTP status) for any other reply,
 * onFailure(message) when no reply came.
 */
public class OPMainNetworkHandler {

    public interface OPMainNetworkHandlerListener {
        void onFailure(String message);

        void onResponse(String response);

        void onResponseWithErrorCode(String errorCode);
    }

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final OkHttpClient client = new OkHttpClient();

    private final Context context;
    /**
     * Bound to the main looper, so every listener call runs on the UI thread even though OkHttp
     * answers on its own threads.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OPMainNetworkHandlerListener mainNetworkHandlerListener;

    public OPMainNetworkHandler(Context context) {
        this.context = context.getApplicationContext();
    }

    public void setMainNetworkHandlerListener(OPMainNetworkHandlerListener mainNetworkHandlerListener) {
        this.mainNetworkHandlerListener = mainNetworkHandlerListener;
    }

    /**
     * Sends a shipment's POD or load/unload event held back for the undo window: PUT of the event
     * JSON to its URL. eventType names the event for the log only.
     */
    public void sendPodEvent(String eventType, String entityJson, String url) {
        // eventType is not sent. Only the URL and JSON reach the server.
        send("PUT", url, entityJson);
    }

    /** Same as sendPodEvent, for a milk run's event (its URL is /delivery/shipments/multi). */
    public void sendPodEventMilkrun(String eventType, String entityJson, String url) {
        send("PUT", url, entityJson);
    }

    /** Sends method url (absolute, or a path under /delivery) with an optional JSON body. */
    private void send(String method, String url, String json) {
        // "/rewards/withdrawals" becomes API base + "/delivery/rewards/withdrawals". Anything
        // starting with "http", https included, is taken as absolute.
        if (!url.startsWith("http")) {
            url = Api.getApiUrl(context) + "/delivery" + url;
        }
        Request request = new Request.Builder().url(url)
                .header("x-openport-token", OPUserInfo.getToken(context))
                .header("Accept", "application/json")
                .method(method, json == null ? null : RequestBody.create(JSON, json))
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mainNetworkHandlerListener != null) {
                            // String.valueOf turns a null exception message into "null", so the
                            // listener never receives null.
                            mainNetworkHandlerListener.onFailure(String.valueOf(e.getMessage()));
                        }
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final int code = response.code();
                final String body;
                try {
                    // The body is read on OkHttp's thread before posting, because string()
                    // consumes it and the UI thread must not do network reads.
                    body = response.body().string();
                } catch (final IOException e) {
                    // A reply whose body cannot be read is reported as no reply at all.
                    onFailure(call, e);
                    return;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The listener is read at delivery time, so whatever listener is set then
                        // receives the outcome.
                        if (mainNetworkHandlerListener == null) {
                            return;
                        }
                        if (code >= 200 && code < 300) {
                            mainNetworkHandlerListener.onResponse(body);
                        } else {
                            mainNetworkHandlerListener.onResponseWithErrorCode(String.valueOf(code));
                        }
                    }
                });
            }
        });
    }

    /** The driver's reward history: type "point" (rewards earned) or "withdrawal" (cash-outs). */
    public void getRewardHistoryFor(String type) {
        send("GET", "/rewards/history/" + type, null);
    }

    /** Cashes out amount (in currency) of the driver's claimable rewards. */
    public void cashOut(double amount, String currency) {
        JsonObject json = new JsonObject();
        // amount is sent as a JSON number, not a string.
        json.addProperty("amount", amount);
        json.addProperty("currency", currency);
        send("POST", "/rewards/withdrawals", json.toString());
    }

    // ------------------------------------------------------------ sign-in, registration, passwords

    /** Registers a new driver (registration details as JSON); "status" 1 ok, 0 the number is taken. */
    public void registerUser(String json) {
        send("POST", "/user/registration", json);
    }

    /** Activates a registration with the code sent by SMS; "status" 1 ok, 0 unknown number, 2 wrong code. */
    public void activate(String mobileNumber, String activationCode) {
        send("POST", "/user/registration/activate", json("mobileNumber", mobileNumber, "activationCode", activationCode));
    }

    /** Sends a new activation code; "status" 1 sent, 0 not sent. */
    public void resendActivationCode(String mobileNumber) {
        send("POST", "/user/registration/resend", json("mobileNumber", mobileNumber));
    }

    /** Changes the signed-in driver's password; "status" 1 ok, 0 no valid session, 2 new empty, 3 unchanged, 4 old wrong. */
    public void changePassword(String currentPassword, String newPassword) {
        send("PUT", "/user/password", json("currentPassword", currentPassword, "newPassword", newPassword));
    }

    /** Resets the password of the driver with this number (a temporary one goes out by SMS); "status" 1 ok. */
    public void resetPassword(String mobileNumber) {
        send("POST", "/user/password/reset", json("mobileNumber", mobileNumber));
    }

    /** The countries the service runs in: {"countries":[{"name":..}]}. */
    public void getCountries() {
        send("GET", "/countries", null);
    }

    /** A JSON object of the given key and value pairs (strings), as the requests send it. */
    static String json(String... keysAndValues) {
        JsonObject object = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            // Needs an even count. Unlike MainTask.json, a null value is kept as JSON null.
            object.addProperty(keysAndValues[i], keysAndValues[i + 1]);
        }
        return object.toString();
    }

    // ---- settings: check for update ----

    /** The latest published version of this app: {"version":..,"build":..} (build in digits). */
    public void checkForUpdate() {
        // The package name goes into the query without encoding.
        send("GET", "/app/version?appId=" + context.getPackageName(), null);
    }
}
