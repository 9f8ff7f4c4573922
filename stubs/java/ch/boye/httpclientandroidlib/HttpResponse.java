// Stand-in for the unavailable library ch.boye httpclientandroidlib, written from this project's
// callers (HttpServices, OPProgressHttpEntityWrapper). Requests are sent through java.net.HttpURLConnection.
package ch.boye.httpclientandroidlib;

/**
 * A received response. For an error status (4xx/5xx) the entity holds the error body, since the
 * app reads its status codes from the JSON body.
 */
public interface HttpResponse {

    HttpEntity getEntity();
}
