/*
 * Gathers the parts of one HTTP exchange through setters, then writes them as one row with
 * storeSelf. The setters only assign fields, so any part never set reaches the database handler as
 * null. storeSelf does not check whether logging is on.
 */
package com.zalritra.bean;

import android.content.Context;

import com.zalritra.tools.OPDatabaseHandler;

/**
 * One logged HTTP exchange (request and response), stored in the log table when logging is on.
 */
public class OPLog {

    private String tag;
    private String requestTime;
    private String requestMethod;
    private String requestUrl;
    private String requestEntity;
    private String requestHeader;
    private String responseTime;
    private String response;

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setRequestTime(String requestTime) {
        this.requestTime = requestTime;
    }

    public void setRequestMethod(String requestMethod) {
        this.requestMethod = requestMethod;
    }

    public void setRequestUrl(String requestUrl) {
        this.requestUrl = requestUrl;
    }

    public void setRequestEntity(String requestEntity) {
        this.requestEntity = requestEntity;
    }

    public void setRequestHeader(String requestHeader) {
        this.requestHeader = requestHeader;
    }

    public void setResponseTime(String responseTime) {
        this.responseTime = responseTime;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    public void storeSelf(Context context) {
        // The handler is looked up on every call. Arguments go in storeLog's parameter order, and
        // all eight are plain strings, so a swap would compile and store values in the wrong
        // columns.
        OPDatabaseHandler.getInstance(context).storeLog(tag, requestTime, requestMethod, requestUrl,
                requestEntity, requestHeader, responseTime, response);
    }
}
