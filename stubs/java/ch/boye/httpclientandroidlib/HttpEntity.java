// Stand-in for the unavailable library ch.boye httpclientandroidlib, written from this project's
// callers (HttpServices, OPProgressHttpEntityWrapper). Requests are sent through java.net.HttpURLConnection.
package ch.boye.httpclientandroidlib;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** A message body: request body to send or response body to read. */
public interface HttpEntity {

    InputStream getContent() throws IOException;

    void writeTo(OutputStream out) throws IOException;

    /** Length in bytes, or a negative number if unknown. */
    long getContentLength();

    /** The body's media type, or null if none is set. */
    String getContentType();
}
