// Stand-in for the unavailable library ch.boye httpclientandroidlib, written from this project's
// callers (HttpServices, OPProgressHttpEntityWrapper). Requests are sent through java.net.HttpURLConnection.
package ch.boye.httpclientandroidlib.client.methods;

import ch.boye.httpclientandroidlib.Header;
import ch.boye.httpclientandroidlib.message.BasicHeader;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/** URI and header list shared by all request methods. Headers keep the order they were added in. */
public abstract class HttpRequestBase implements HttpUriRequest {

    private final List<Header> headers = new ArrayList<>();
    private URI uri;

    protected HttpRequestBase() {
    }

    /** @throws IllegalArgumentException if uri is not a valid URI */
    protected HttpRequestBase(String uri) {
        this.uri = URI.create(uri);
    }

    public void setURI(URI uri) {
        this.uri = uri;
    }

    @Override
    public URI getURI() {
        return uri;
    }

    public void addHeader(Header header) {
        headers.add(header);
    }

    public void addHeader(String name, String value) {
        headers.add(new BasicHeader(name, value));
    }

    @Override
    public Header[] getAllHeaders() {
        return headers.toArray(new Header[0]);
    }
}
