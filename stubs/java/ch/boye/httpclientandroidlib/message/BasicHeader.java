// Stand-in for the unavailable library ch.boye httpclientandroidlib, written from this project's
// callers (HttpServices, OPProgressHttpEntityWrapper). Requests are sent through java.net.HttpURLConnection.
package ch.boye.httpclientandroidlib.message;

import ch.boye.httpclientandroidlib.Header;

public class BasicHeader implements Header {

    private final String name;
    private final String value;

    public BasicHeader(String name, String value) {
        // Null name accepted; Apache HttpClient throws instead.
        this.name = name;
        this.value = value;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getValue() {
        return value;
    }

    /** "Name: value"; a null value is shown as empty. */
    @Override
    public String toString() {
        return name + ": " + (value == null ? "" : value);
    }
}
