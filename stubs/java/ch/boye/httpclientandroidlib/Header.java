// Stand-in for the unavailable library ch.boye httpclientandroidlib, written from this project's
// callers (HttpServices, OPProgressHttpEntityWrapper). Requests are sent through java.net.HttpURLConnection.
package ch.boye.httpclientandroidlib;

/** One request header: a name and its value. */
public interface Header {

    String getName();

    String getValue();
}
