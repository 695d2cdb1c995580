package de.mirorix.framework;

/**
 * Receives the outcome of a background task. A task without a result reports onEmptyResult,
 * which counts as an error; onError in turn reaches onFailure, so a listener overrides whichever
 * of the three names it uses.
 */
public interface ResultListener<T> {

    void onResult(T result);

    /**
     * Overriding onError also catches empty results, and overriding onFailure catches both.
     */
    default void onEmptyResult() {
        onError();
    }

    default void onError() {
        onFailure();
    }

    /**
     * The last step of the error chain; ignores the failure unless overridden.
     */
    default void onFailure() {
    }
}
