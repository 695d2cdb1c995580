package de.mirorix.api.callback;

import de.mirorix.api.ApiError;

/**
 * Result of a community request run by ApiRequestTask, delivered on the main thread.
 */
public interface ApiCallback {

    /**
     * Success carries no data; only onError has details.
     */
    void onSuccess();

    void onError(ApiError error);
}
