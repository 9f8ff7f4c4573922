// Stand-in for the unavailable library ch.boye httpclientandroidlib, written from this project's
// callers (HttpServices, OPProgressHttpEntityWrapper). Requests are sent through java.net.HttpURLConnection.
package ch.boye.httpclientandroidlib.client;

import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.client.methods.HttpUriRequest;

import java.io.IOException;

public interface HttpClient {

    /**
     * Sends the request and returns the response, also for an error status. A connect or read
     * timeout throws SocketTimeoutException, an unresolvable host UnknownHostException, and any
     * other failure an IOException.
     */
    HttpResponse execute(HttpUriRequest request) throws IOException;
}
