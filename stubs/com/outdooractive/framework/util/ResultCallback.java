// Stand-in for the maker's framework library (not served by any registry): written from its callers.
package com.outdooractive.framework.util;

/**
 * Receives the result that a dialog or task produced.
 */
public interface ResultCallback<T> {
    void onResult(T result);
}
