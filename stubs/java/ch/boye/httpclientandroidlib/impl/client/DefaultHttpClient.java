// Stand-in for the unavailable library ch.boye httpclientandroidlib, written from this project's
// callers (HttpServices, OPProgressHttpEntityWrapper). Requests are sent through java.net.HttpURLConnection.
package ch.boye.httpclientandroidlib.impl.client;

import ch.boye.httpclientandroidlib.Header;
import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.client.HttpClient;
import ch.boye.httpclientandroidlib.client.methods.HttpEntityEnclosingRequestBase;
import ch.boye.httpclientandroidlib.client.methods.HttpUriRequest;
import ch.boye.httpclientandroidlib.params.BasicHttpParams;
import ch.boye.httpclientandroidlib.params.HttpConnectionParams;
import ch.boye.httpclientandroidlib.params.HttpParams;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sends each request on a new HttpURLConnection, with the connect and read timeouts taken from
 * the params (none by default). Failures are thrown unchanged, so a timeout arrives as
 * SocketTimeoutException and an unknown host as UnknownHostException.
 */
public class DefaultHttpClient implements HttpClient {

    private static final String CONTENT_TYPE = "Content-Type";

    private final HttpParams params;

    public DefaultHttpClient() {
        this(new BasicHttpParams());
    }

    public DefaultHttpClient(HttpParams params) {
        this.params = params;
    }

    @Override
    public HttpResponse execute(HttpUriRequest request) throws IOException {
        HttpURLConnection connection = open(request.getURI());
        connection.setConnectTimeout(HttpConnectionParams.getConnectionTimeout(params));
        connection.setReadTimeout(HttpConnectionParams.getSoTimeout(params));
        connection.setRequestMethod(request.getMethod());

        boolean hasContentType = false;
        for (Header header : request.getAllHeaders()) {
            hasContentType |= CONTENT_TYPE.equalsIgnoreCase(header.getName());
            // addRequestProperty keeps every header given under the same name.
            String value = header.getValue();
            connection.addRequestProperty(header.getName(), value == null ? "" : value);
        }

        HttpEntity entity = (request instanceof HttpEntityEnclosingRequestBase)
                ? ((HttpEntityEnclosingRequestBase) request).getEntity()
                : null;
        if (entity != null) {
            if (!hasContentType && entity.getContentType() != null) {
                connection.setRequestProperty(CONTENT_TYPE, entity.getContentType());
            }
            // The body is buffered, not streamed: a streamed body makes HttpURLConnection throw on a
            // 401 answer instead of handing over its body.
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                entity.writeTo(out);
            }
        }

        // An error status still yields a response; its body comes from the error stream.
        int status = connection.getResponseCode();
        InputStream body = (status >= HttpURLConnection.HTTP_BAD_REQUEST)
                ? connection.getErrorStream()
                : connection.getInputStream();
        if (body == null) {
            body = new ByteArrayInputStream(new byte[0]);
        }
        HttpEntity responseEntity = new ResponseEntity(body,
                connection.getContentLengthLong(), connection.getContentType());
        // The response carries only the entity, so the status code and response headers are lost
        // here; Apache HttpClient's HttpResponse also gives the status line and headers.
        return () -> responseEntity;
    }

    private static HttpURLConnection open(URI uri) throws IOException {
        if (uri == null) {
            throw new IOException("Request has no URI");
        }
        URL url;
        try {
            url = uri.toURL();
        } catch (IllegalArgumentException e) {
            throw new IOException("Invalid request URI: " + uri, e);
        }
        URLConnection connection = url.openConnection();
        if (!(connection instanceof HttpURLConnection)) {
            throw new IOException("Unsupported URI scheme: " + uri);
        }
        return (HttpURLConnection) connection;
    }

    /** A received body, read once from the connection's stream. */
    private static final class ResponseEntity implements HttpEntity {

        private final InputStream content;
        private final long contentLength;
        private final String contentType;

        ResponseEntity(InputStream content, long contentLength, String contentType) {
            this.content = content;
            this.contentLength = contentLength;
            this.contentType = contentType;
        }

        @Override
        public InputStream getContent() {
            return content;
        }

        @Override
        public void writeTo(OutputStream out) throws IOException {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = content.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            out.flush();
        }

        @Override
        public long getContentLength() {
            return contentLength;
        }

        @Override
        public String getContentType() {
            return contentType;
        }
    }
}
