package de.mirorix.framework;

/**
 * Something that shows whether work is in progress, e.g. a progress bar in a toolbar.
 */
public interface LoadingIndicator {

    void setProgressVisible(boolean visible);

    /**
     * Another name for setProgressVisible; implementers override that one.
     */
    default void setLoading(boolean loading) {
        setProgressVisible(loading);
    }
}
