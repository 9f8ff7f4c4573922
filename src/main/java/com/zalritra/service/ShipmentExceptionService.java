package com.zalritra.service;

import android.util.Base64;

import com.zalritra.async.OPHttpRequest;
import com.zalritra.async.OPHttpResponse;
import com.zalritra.async.OPPromise;
import com.zalritra.bean.OPUserInfo;
import com.zalritra.bean.ShipmentInfo;
import com.zalritra.delivery.MainApplication;
import com.zalritra.httprequest.Api;

import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Reports a problem on a shipment: the optional photo, then the comment naming the reasons.
 * Each promise is rejected when no reply comes or the server refuses (status 300 or above).
 */
public class ShipmentExceptionService {

    /** Sends the photo as JSON {fileName, tag, photoBase64}, as the app's other photo uploads. */
    public static OPPromise uploadPhotoException(ShipmentInfo shipmentInfo, String path, String tag) throws Exception {
        File file = new File(path);
        // The buffer is the size of the file. readFully either fills it completely or throws.
        byte[] photo = new byte[(int) file.length()];
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        in.readFully(photo);
        in.close();
        // NO_WRAP keeps the Base64 text on one line inside the JSON string.
        return post("/shipments/" + shipmentInfo.getId() + "/exceptions/upload", new JSONObject()
                .put("fileName", file.getName()).put("tag", tag).put("photoBase64", Base64.encodeToString(photo, Base64.NO_WRAP)));
    }

    public static OPPromise postShipmentException(Integer shipmentId, String comment) throws Exception {
        // The comment is the only field sent for the report itself.
        return post("/shipments/" + shipmentId + "/exceptions", new JSONObject().put("comment", comment));
    }

    private static OPPromise post(String path, JSONObject json) {
        // Every report goes under the API URL plus "/delivery" and carries the user's token in
        // x-openport-token.
        Request.Builder request = new Request.Builder().url(Api.getApiUrl(MainApplication.getContext()) + "/delivery" + path)
                .addHeader("Accept", "application/json")
                .addHeader("x-openport-token", OPUserInfo.getToken(MainApplication.getContext()))
                .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json.toString()));
        return OPHttpRequest.execute(request).thenReturn((OPHttpResponse response) -> {
            // Any status of 300 or more, redirects included, rejects the promise through the
            // thrown exception.
            if (response.getStatusCode() >= 300) {
                throw new IllegalStateException("report refused: " + response.getStatusCode());
            }
            return response;
        });
    }
}
