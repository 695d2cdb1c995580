package de.mirorix.api;

/**
 * Outcome of a web API request that did not succeed: a type and, for CUSTOM errors, the message
 * text the server sent.
 */
public class ApiError {

    public enum ApiErrorType {
        SUCCESS,
        NO_NETWORK,
        INVALID_HTTP,
        EMPTY_RESULT,
        NO_VALID_RESULT,
        INTERNAL_ERROR,
        /**
         * The server answered with its own error message (see getMessage).
         */
        CUSTOM
    }

    private final ApiErrorType type;
    private final String message;

    public ApiError(ApiErrorType type) {
        this(type, "");
    }

    public ApiError(ApiErrorType type, String message) {
        this.type = type;
        // The message is never null; a missing one becomes empty.
        this.message = message != null ? message : "";
    }

    public ApiErrorType getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        // E.g. "NO_NETWORK" without a message, "CUSTOM: Not found" with one.
        return type + (message.isEmpty() ? "" : ": " + message);
    }
}
