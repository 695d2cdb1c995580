package de.mirorix.framework;

import android.content.Context;

import de.mirorix.actions.ReaderUtils;
import de.mirorix.actions.DebugLog;
import de.mirorix.application.DeviceInfo;
import de.mirorix.application.SslSocketHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * The app's HTTP client: GET with redirects followed, and requests with a body (POST, PUT,
 * DELETE). It sends the app's user agent and reads the whole answer, so the connection is closed
 * before the caller sees the body.
 */
public class HttpRequest {

    /**
     * Connecting may take up to 15 s, and each read may wait up to 30 s.
     */
    private static final int CONNECT_TIMEOUT_MILLIS = 15000;
    private static final int READ_TIMEOUT_MILLIS = 30000;
    /**
     * At most five redirects are followed per request.
     */
    private static final int MAX_REDIRECTS = 5;

    /**
     * The answer to a request. A request without connection has status 0 and no body; an HTTP
     * error keeps its status and error body, but its streams are null.
     */
    public static class Response {
        private final int statusCode;
        private final byte[] body;
        private final String contentType;

        Response(int statusCode, byte[] body, String contentType) {
            this.statusCode = statusCode;
            this.body = body;
            this.contentType = contentType;
        }

        public int getStatusCode() {
            return statusCode;
        }

        public boolean isSuccess() {
            // A 2xx answer without a body does not count as success.
            return statusCode >= 200 && statusCode < 300 && body != null;
        }

        public String getContentType() {
            return contentType;
        }

        public byte[] getBody() {
            return body;
        }

        /**
         * The body as text (UTF-8), also of an error answer; null without a body.
         */
        public String getText() {
            if (body == null) {
                return null;
            }
            try {
                return new String(body, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                return null;
            }
        }

        public InputStream getInputStream() {
            // Only a successful answer gets a stream; an error body is read through getBody or
            // getText.
            return isSuccess() ? new ByteArrayInputStream(body) : null;
        }

        public InputStream openStream() {
            return getInputStream();
        }
    }

    private final Context context;

    public HttpRequest(Context context) {
        // The application context is held, so a request does not keep an activity alive.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public Response fetch(String url) {
        return send("GET", url, null, null);
    }

    /**
     * Sends a request with the given method, extra headers and body (null for none).
     */
    public Response send(String method, String url, Map<String, String> headers, byte[] body) {
        try {
            // A malformed URL is an IOException too, so it ends as status 0 like a failed
            // connection.
            return execute(method, new URL(url), headers, body, 0);
        } catch (IOException e) {
            DebugLog.logError(getClass(), "request failed: " + method + " " + url + ": " + e.getMessage());
            return new Response(0, null, null);
        }
    }

    public Response load(String url) {
        return fetch(url);
    }

    private Response execute(String method, URL url, Map<String, String> headers, byte[] body, int redirects) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            SslSocketHelper.configureSsl(context, connection);
            connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
            connection.setReadTimeout(READ_TIMEOUT_MILLIS);
            // Redirects are followed by hand, so that they can be counted and followed for GET
            // only.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod(method);
            connection.setRequestProperty("User-Agent", new DeviceInfo(context).getUserAgent());
            // Asks for an uncompressed answer, so the bytes read are the body itself.
            connection.setRequestProperty("Accept-Encoding", "identity");
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    // Extra headers are set last and can replace the user agent or the encoding.
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            if (body != null) {
                connection.setDoOutput(true);
                // The fixed length is sent as Content-Length, and the body is streamed as it is.
                connection.setFixedLengthStreamingMode(body.length);
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(body);
                } finally {
                    out.close();
                }
            }
            int status = connection.getResponseCode();
            // Only GET follows redirects; a request with a body is not sent again.
            if (status >= 300 && status < 400 && "GET".equals(method) && connection.getHeaderField("Location") != null) {
                if (redirects >= MAX_REDIRECTS) {
                    // Redirects 0 to 4 are followed; a sixth 3xx in a row is returned as it is,
                    // without a body.
                    return new Response(status, null, null);
                }
                // Relative locations are resolved against the current address.
                return execute(method, new URL(url, connection.getHeaderField("Location")), headers, null, redirects + 1);
            }
            // For statuses of 400 and above, getInputStream throws, so the error stream is read
            // instead. A 3xx that is not followed is read like a success.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            // The error stream can be null, and then the answer has no body.
            byte[] answer = in != null ? ReaderUtils.readAll(in) : null;
            if (status >= 400) {
                DebugLog.logError(getClass(), "HTTP " + status + " for " + method + " " + url);
            }
            return new Response(status, answer, connection.getContentType());
        } finally {
            // The connection is always closed, also when reading fails; each redirect closes its
            // own.
            connection.disconnect();
        }
    }
}
