// Stand-in for the unavailable library ch.boye httpclientandroidlib, written from this project's
// callers (HttpServices, OPProgressHttpEntityWrapper). Requests are sent through java.net.HttpURLConnection.
package ch.boye.httpclientandroidlib.entity;

import ch.boye.httpclientandroidlib.HttpEntity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Passes every call on to the wrapped entity; subclasses override what they change. */
public class HttpEntityWrapper implements HttpEntity {

    protected HttpEntity wrappedEntity;

    public HttpEntityWrapper(HttpEntity wrappedEntity) {
        if (wrappedEntity == null) {
            throw new IllegalArgumentException("Wrapped entity may not be null");
        }
        this.wrappedEntity = wrappedEntity;
    }

    @Override
    public InputStream getContent() throws IOException {
        return wrappedEntity.getContent();
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        wrappedEntity.writeTo(out);
    }

    @Override
    public long getContentLength() {
        return wrappedEntity.getContentLength();
    }

    /**
     * Returns a String here; Apache HttpClient's HttpEntity.getContentType returns a Header.
     */
    @Override
    public String getContentType() {
        return wrappedEntity.getContentType();
    }
}
