/*
 * Loads expense types from the delivery API and reads them back from local settings.
 * loadExpenseTypes sends a GET with the user's token, and when the reply has status 200 and an
 * expenseTypes field it stores the whole response body in settings. getExpenseTypes later parses
 * that stored JSON into a list of strings.
 */
package com.zalritra.expense;

import android.content.Context;
import android.util.Log;

import com.zalritra.async.OPHttpRequest;
import com.zalritra.async.OPHttpResponse;
import com.zalritra.async.OPPromise;
import com.zalritra.bean.OPSettingInfo;
import com.zalritra.bean.OPUserInfo;
import com.zalritra.delivery.MainApplication;
import com.zalritra.httprequest.Api;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExpenseService {

    /**
     * Returns an empty list when nothing is stored. On malformed JSON it logs the error and
     * returns whatever entries were added before the failure.
     */
    public static List<String> getExpenseTypes(Context context) {
        List<String> types = new ArrayList<>();

        try {
            String expenseTypes = OPSettingInfo.getExpenseTypes(context);
            if(expenseTypes == null || expenseTypes.trim().length() == 0)
                return types;

            JSONObject typeObj = new JSONObject(expenseTypes);
            JSONArray array = typeObj.getJSONArray("expenseTypes");
            for(int i = 0; i < array.length(); i++)
                types.add(array.getString(i));
        } catch (Exception e) {
            Log.e("Exception-Types", e.getMessage(), e);
        }
        return types;
    }

    /**
     * The promise resolves to null, since the useful result is the saved body. The token, the URL
     * and the saved settings all use the application context, not the context passed in.
     */
    public static OPPromise<String, Exception> loadExpenseTypes(final Context context) {
        final String currentUserToken = OPUserInfo.getToken(MainApplication.getContext());

        String apiUrl = String.format("%s/delivery/expense/types", Api.getApiUrl(MainApplication.getContext()));

        Request.Builder builder = new Request.Builder()
                .get()
                .url(apiUrl)
                .addHeader("x-openport-token", currentUserToken);

        return OPHttpRequest.execute(builder).thenReturn(response -> parseResponseData(context, response));
    }

    private static String parseResponseData(Context context, OPHttpResponse response) throws Exception {
        JSONObject responseObj = new JSONObject(response.getBody());
        // Any other reply is ignored without an error, and the types stored earlier stay in place.
        if(responseObj.has("status") && responseObj.optInt("status") == 200 && responseObj.has("expenseTypes")) {
            OPSettingInfo.setExpenseTypes(MainApplication.getContext(), response.getBody());
        }
        return null;
    }

}
