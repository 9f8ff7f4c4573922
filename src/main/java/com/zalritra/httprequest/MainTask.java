package com.zalritra.httprequest;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.zalritra.bean.OPUserInfo;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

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
            case "retrievePassword":
                return http.executePost(command, url + "/user/password/retrieve",
                        json("email", params[1], "phone", params[2]), "true".equals(params[3]), token, "");
            case "changePassword":
                return http.executePost(command, url + "/user/password",
                        json("userId", OPUserInfo.getPhoneNumber(context), "newPassword", params[1],
                                "currentPassword", params[2]), "true".equals(params[3]), token, "");
            case "reward_data_summary":
                return http.executeGet(command, url + "/rewards/summary", token, "");
            case "leaderboard_top10":
                return http.executeGet(command, url + "/rewards/leaderboard", token, "");
            case "driver_upload_profile":
                return http.executePost(command, url + "/user/profile-picture", profilePictureJson((String) params[1]), false, token, "");
            default:
                return null;
        }
    }

    /** The picture file as {"fileName", "image" (Base64)}; an unreadable file sends no image. */
    private static String profilePictureJson(String filePath) {
        JsonObject json = new JsonObject();
        File file = new File(filePath);
        json.addProperty("fileName", file.getName());
        byte[] bytes = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(bytes);
            json.addProperty("image", Base64.encodeToString(bytes, Base64.NO_WRAP));
        } catch (IOException e) {
            json.addProperty("image", "");
        }
        return json.toString();
    }

    @Override
    protected void onPostExecute(String result) {
        if (mainTaskListener != null) {
            mainTaskListener.result(result);
        }
    }

    private static String json(Object... keysAndValues) {
        JsonObject object = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            object.addProperty((String) keysAndValues[i], (String) keysAndValues[i + 1]);
        }
        return object.toString();
    }
}
