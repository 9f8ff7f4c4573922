// Stand-in for the unavailable library ch.boye httpclientandroidlib, written from this project's
// callers (HttpServices, OPProgressHttpEntityWrapper). Requests are sent through java.net.HttpURLConnection.
package ch.boye.httpclientandroidlib.client.methods;

import ch.boye.httpclientandroidlib.Header;

import java.net.URI;

/** A request with a method name, a target URI and headers. */
public interface HttpUriRequest {

    String getMethod();

    URI getURI();

    Header[] getAllHeaders();
}
