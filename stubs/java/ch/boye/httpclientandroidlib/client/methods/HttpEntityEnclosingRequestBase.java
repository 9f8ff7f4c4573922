// Stand-in for the unavailable library ch.boye httpclientandroidlib, written from this project's
// callers (HttpServices, OPProgressHttpEntityWrapper). Requests are sent through java.net.HttpURLConnection.
package ch.boye.httpclientandroidlib.client.methods;

import ch.boye.httpclientandroidlib.HttpEntity;

/** A request that may carry a body (POST, PUT). */
public abstract class HttpEntityEnclosingRequestBase extends HttpRequestBase {

    private HttpEntity entity;

    protected HttpEntityEnclosingRequestBase(String uri) {
        super(uri);
    }

    public void setEntity(HttpEntity entity) {
        this.entity = entity;
    }

    /** The body to send, or null if none was set. */
    public HttpEntity getEntity() {
        return entity;
    }
}
