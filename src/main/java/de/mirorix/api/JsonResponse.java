package de.mirorix.api;

import de.mirorix.framework.HttpRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.nio.charset.StandardCharsets;

/**
 * A web API answer read as JSON. The API reports its own failures as an object with an "error"
 * text (with any HTTP status); those become CUSTOM errors with that text.
 */
public class JsonResponse {

    private final int statusCode;
    private final String body;
    private JSONObject json;
    private JSONArray array;
    private final ApiError error;

    public JsonResponse(HttpRequest.Response response) {
        statusCode = response.getStatusCode();
        // The body is decoded as UTF-8; no body gives null.
        body = response.getBody() != null ? new String(response.getBody(), StandardCharsets.UTF_8) : null;
        error = parse();
    }

    private ApiError parse() {
        // Status 0 means no answer came, and this check runs before any other.
        if (statusCode == 0) {
            return new ApiError(ApiError.ApiErrorType.NO_NETWORK);
        }
        if (statusCode < 200 || statusCode >= 300) {
            // For a failing status the server's own "error" text wins; otherwise the error holds
            // the status, e.g. "404".
            String message = serverMessage();
            return message != null ? new ApiError(ApiError.ApiErrorType.CUSTOM, message)
                    : new ApiError(ApiError.ApiErrorType.INVALID_HTTP, String.valueOf(statusCode));
        }
        // A body that is empty or only whitespace counts as no result even when the status is 2xx.
        if (body == null || body.trim().length() == 0) {
            return new ApiError(ApiError.ApiErrorType.EMPTY_RESULT);
        }
        try {
            Object value = new JSONTokener(body).nextValue();
            if (value instanceof JSONObject) {
                json = (JSONObject) value;
                // A 2xx answer with an "error" field still counts as failed. In that case the
                // object is kept in json.
                if (json.has("error")) {
                    return new ApiError(ApiError.ApiErrorType.CUSTOM, json.optString("error"));
                }
            } else if (value instanceof JSONArray) {
                array = (JSONArray) value;
            } else {
                // A bare string, number or literal is no valid result.
                return new ApiError(ApiError.ApiErrorType.NO_VALID_RESULT);
            }
        } catch (JSONException e) {
            return new ApiError(ApiError.ApiErrorType.NO_VALID_RESULT, e.getMessage());
        }
        return null;
    }

    /**
     * The "error" text of a failed answer, or null.
     */
    private String serverMessage() {
        try {
            // Parses the body a second time; text that does not parse gives null.
            Object value = body != null ? new JSONTokener(body).nextValue() : null;
            return value instanceof JSONObject && ((JSONObject) value).has("error")
                    ? ((JSONObject) value).optString("error") : null;
        } catch (JSONException e) {
            return null;
        }
    }

    public boolean isSuccess() {
        return error == null;
    }

    public boolean isSuccessful() {
        return isSuccess();
    }

    /**
     * Null when the request succeeded.
     */
    public ApiError getError() {
        return error;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getBody() {
        return body;
    }

    /**
     * The answer object; null when the answer was no object or the request failed.
     */
    public JSONObject getJson() {
        return json;
    }

    public JSONArray getJsonArray() {
        return array;
    }
}
