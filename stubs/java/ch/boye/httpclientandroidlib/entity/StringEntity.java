// Stand-in for the unavailable library ch.boye httpclientandroidlib, written from this project's
// callers (HttpServices, OPProgressHttpEntityWrapper). Requests are sent through java.net.HttpURLConnection.
package ch.boye.httpclientandroidlib.entity;

import ch.boye.httpclientandroidlib.HttpEntity;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/** A body holding a string, encoded once with the given charset. */
public class StringEntity implements HttpEntity {

    private final byte[] content;
    private String contentType;

    public StringEntity(String text, String charset) throws UnsupportedEncodingException {
        // Null text throws NullPointerException here; Apache HttpClient's StringEntity throws
        // IllegalArgumentException.
        this.content = text.getBytes(charset);
        this.contentType = "text/plain; charset=" + charset;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    @Override
    public String getContentType() {
        return contentType;
    }

    @Override
    public long getContentLength() {
        return content.length;
    }

    @Override
    public InputStream getContent() {
        return new ByteArrayInputStream(content);
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        out.write(content);
        out.flush();
    }
}
