/*
 * Describes one fixed web API request, built by a factory for each HTTP method. execute runs it
 * through HttpRequest and wraps the raw answer in a JsonResponse. JSON bodies are turned into
 * UTF-8 bytes once, when the request is built.
 */
package de.mirorix.api;

import android.content.Context;
import android.net.Uri;

import de.mirorix.framework.HttpRequest;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * One request to the web API with an optional JSON (or binary) body. A community token is sent as
 * the "token" parameter.
 */
public class JsonRequest {

    private final String method;
    private final String url;
    private final byte[] body;
    private final String contentType;

    private JsonRequest(String method, String url, byte[] body, String contentType) {
        this.method = method;
        this.url = url;
        this.body = body;
        this.contentType = contentType;
    }

    public static JsonRequest create(String url) {
        return new JsonRequest("GET", url, null, null);
    }

    public static JsonRequest post(String url, JSONObject body) {
        return new JsonRequest("POST", url, body.toString().getBytes(StandardCharsets.UTF_8), "application/json");
    }

    public static JsonRequest put(String url, JSONObject body) {
        return new JsonRequest("PUT", url, body.toString().getBytes(StandardCharsets.UTF_8), "application/json");
    }

    public static JsonRequest delete(String url) {
        return new JsonRequest("DELETE", url, null, null);
    }

    /**
     * The bytes and content type are sent as given, with no JSON encoding.
     */
    public static JsonRequest upload(String url, byte[] data, String contentType) {
        return new JsonRequest("POST", url, data, contentType);
    }

    public String getUrl() {
        return url;
    }

    /**
     * Runs the request on the calling thread (not the main thread).
     *
     * @param token the community token; null or empty sends none
     */
    public JsonResponse execute(Context context, String token) {
        String address = url;
        if (token != null && token.length() > 0) {
            address = Uri.parse(url).buildUpon().appendQueryParameter("token", token).build().toString();
        }
        HttpRequest http = new HttpRequest(context);
        // GET goes through fetch with no extra headers. Every other method is sent with an Accept
        // header, plus a Content-Type only when one was set, which a DELETE never has.
        if (method.equals("GET")) {
            return new JsonResponse(http.fetch(address));
        }
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        if (contentType != null) {
            headers.put("Content-Type", contentType);
        }
        return new JsonResponse(http.send(method, address, headers, body));
    }
}
