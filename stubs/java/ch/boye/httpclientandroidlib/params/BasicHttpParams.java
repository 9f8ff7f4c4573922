// Stand-in for the unavailable library ch.boye httpclientandroidlib, written from this project's
// callers (HttpServices, OPProgressHttpEntityWrapper). Requests are sent through java.net.HttpURLConnection.
package ch.boye.httpclientandroidlib.params;

import java.util.HashMap;
import java.util.Map;

public class BasicHttpParams implements HttpParams {

    private final Map<String, Integer> intParameters = new HashMap<>();

    @Override
    public HttpParams setIntParameter(String name, int value) {
        intParameters.put(name, value);
        return this;
    }

    @Override
    public int getIntParameter(String name, int defaultValue) {
        Integer value = intParameters.get(name);
        return value != null ? value : defaultValue;
    }
}
