package com.zalritra.httprequest;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.zalritra.bean.OPUserInfo;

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

    /** Follows a photo upload: started, percent sent, finished (all on the UI thread). */
    public interface OPImageUploadListener {
        void imageUploadDidStarted();

        void imageUploadIsProgressing(int percentage);

        void imageUploadDiFinished();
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
            default:
                return null;
        }
    }

    @Override
    protected void onPostExecute(String result) {
        if (mainTaskListener != null) {
            mainTaskListener.result(result);
        }
    }
}
