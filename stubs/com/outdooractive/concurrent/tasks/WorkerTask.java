// Stand-in for the maker's framework library (not served by any registry): written from its callers.
package com.outdooractive.concurrent.tasks;

/**
 * The background task that {@link Tasks} runs a {@link Tasks.Worker} in; workers may check
 * {@link #isCancelled()} on it.
 */
public abstract class WorkerTask<TParams, TProgress, TResult> extends AsyncTaskBase<TParams, TProgress, TResult> {
}
