// Stand-in for the unavailable library ch.boye httpclientandroidlib, written from this project's
// callers (HttpServices, OPProgressHttpEntityWrapper). Requests are sent through java.net.HttpURLConnection.
package ch.boye.httpclientandroidlib.params;

/** Named settings for a client. */
public interface HttpParams {

    HttpParams setIntParameter(String name, int value);

    int getIntParameter(String name, int defaultValue);
}
