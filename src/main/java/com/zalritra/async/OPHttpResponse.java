package com.zalritra.async;

/**
 * An HTTP reply: its status code and body.
 */
public class OPHttpResponse {

    private final int statusCode;
    private final String body;

    OPHttpResponse(int statusCode, String body) {
        this.statusCode = statusCode;
        this.body = body;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getBody() {
        return body;
    }
}
