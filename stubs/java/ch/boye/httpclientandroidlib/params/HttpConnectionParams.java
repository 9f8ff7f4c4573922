// Stand-in for the unavailable library ch.boye httpclientandroidlib, written from this project's
// callers (HttpServices, OPProgressHttpEntityWrapper). Requests are sent through java.net.HttpURLConnection.
package ch.boye.httpclientandroidlib.params;

/** Connect and read (socket) timeouts in milliseconds; 0, the default, means no timeout. */
public final class HttpConnectionParams {

    private static final String CONNECTION_TIMEOUT = "http.connection.timeout";
    private static final String SO_TIMEOUT = "http.socket.timeout";

    private HttpConnectionParams() {
    }

    public static void setConnectionTimeout(HttpParams params, int timeout) {
        params.setIntParameter(CONNECTION_TIMEOUT, timeout);
    }

    public static int getConnectionTimeout(HttpParams params) {
        return params.getIntParameter(CONNECTION_TIMEOUT, 0);
    }

    public static void setSoTimeout(HttpParams params, int timeout) {
        params.setIntParameter(SO_TIMEOUT, timeout);
    }

    public static int getSoTimeout(HttpParams params) {
        return params.getIntParameter(SO_TIMEOUT, 0);
    }
}
