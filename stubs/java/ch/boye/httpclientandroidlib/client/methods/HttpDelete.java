// Stand-in for the unavailable library ch.boye httpclientandroidlib, written from this project's
// callers (HttpServices, OPProgressHttpEntityWrapper). Requests are sent through java.net.HttpURLConnection.
package ch.boye.httpclientandroidlib.client.methods;

public class HttpDelete extends HttpRequestBase {

    public HttpDelete(String uri) {
        super(uri);
    }

    @Override
    public String getMethod() {
        return "DELETE";
    }
}
