// Stand-in for the unavailable library ch.boye httpclientandroidlib, written from this project's
// callers (HttpServices, OPProgressHttpEntityWrapper). Requests are sent through java.net.HttpURLConnection.
package ch.boye.httpclientandroidlib.client.methods;

public class HttpPut extends HttpEntityEnclosingRequestBase {

    public HttpPut(String uri) {
        super(uri);
    }

    @Override
    public String getMethod() {
        return "PUT";
    }
}
