package com.zalritra.service;

import com.zalritra.async.OPHttpRequest;
import com.zalritra.async.OPHttpResponse;
import com.zalritra.async.OPPromise;
import com.zalritra.bean.OPUserInfo;
import com.zalritra.bean.ShipmentInfo;
import com.zalritra.delivery.MainApplication;
import com.zalritra.httprequest.Api;

import org.json.JSONObject;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Reports a problem on a shipment: the optional photo, then the comment naming the reasons.
 * Each promise is rejected when no reply comes or the server refuses (status 300 or above).
 */
public class ShipmentExceptionService {

    public static OPPromise uploadPhotoException(ShipmentInfo shipmentInfo, String path, String status) {
        File file = new File(path);
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("status", status)
                .addFormDataPart("file", file.getName(), RequestBody.create(MediaType.parse("image/jpeg"), file))
                .build();
        return send(request("/shipments/" + shipmentInfo.getId() + "/exceptions/upload").post(body));
    }

    public static OPPromise postShipmentException(Integer shipmentId, String comment) throws Exception {
        String json = new JSONObject().put("comment", comment).toString();
        return send(request("/shipments/" + shipmentId + "/exceptions")
                .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json)));
    }

    private static Request.Builder request(String path) {
        return new Request.Builder().url(Api.getApiUrl(MainApplication.getContext()) + "/delivery" + path)
                .addHeader("Accept", "application/json")
                .addHeader("x-openport-token", OPUserInfo.getToken(MainApplication.getContext()));
    }

    private static OPPromise send(Request.Builder request) {
        return OPHttpRequest.execute(request).thenReturn((OPHttpResponse response) -> {
            if (response.getStatusCode() >= 300) {
                throw new IllegalStateException("report refused: " + response.getStatusCode());
            }
            return response;
        });
    }
}
