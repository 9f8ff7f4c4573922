// Stand-in for the unavailable library ch.boye httpclientandroidlib, written from this project's
// callers (HttpServices, OPProgressHttpEntityWrapper). Requests are sent through java.net.HttpURLConnection.
package ch.boye.httpclientandroidlib.client.methods;

/**
 * Unlike the library's HttpGet, this has no constructor taking the URI.
 */
public class HttpGet extends HttpRequestBase {

    public HttpGet() {
    }

    @Override
    public String getMethod() {
        return "GET";
    }
}
