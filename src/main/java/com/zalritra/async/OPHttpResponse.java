package com.zalritra.async;

/** One HTTP reply: its status code and its body as text. */
public class OPHttpResponse {

    /**
     * Kept as received; callers decide what a non-2xx status means.
     */
    private final int statusCode;
    private final String body;

    public OPHttpResponse(int statusCode, String body) {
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
