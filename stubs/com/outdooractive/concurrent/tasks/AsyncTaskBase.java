// Stand-in for the maker's framework library (not served by any registry): written from its callers.
package com.outdooractive.concurrent.tasks;

import android.os.AsyncTask;

/**
 * An {@link AsyncTask} that runs on the shared thread pool, so several tasks of the app run side by
 * side instead of queueing behind each other; results arrive on the main thread.
 */
public abstract class AsyncTaskBase<TParams, TProgress, TResult> extends AsyncTask<TParams, TProgress, TResult> {

    /**
     * Starts the task on the thread pool.
     */
    @SafeVarargs
    public final AsyncTaskBase<TParams, TProgress, TResult> start(TParams... params) {
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        return this;
    }

    /**
     * Same as {@link #start(Object[])}.
     */
    @SafeVarargs
    public final AsyncTaskBase<TParams, TProgress, TResult> startTask(TParams... params) {
        return start(params);
    }

    /**
     * Same as {@link #start(Object[])}.
     */
    @SafeVarargs
    public final AsyncTaskBase<TParams, TProgress, TResult> executeTask(TParams... params) {
        return start(params);
    }
}
