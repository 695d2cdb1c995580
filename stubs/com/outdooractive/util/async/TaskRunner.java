// Stand-in for the maker's framework library (not served by any registry): written from its callers.
package com.outdooractive.util.async;

import com.outdooractive.concurrent.tasks.AsyncTaskBase;

/**
 * Runs a task on the background thread pool and delivers its result on the main thread.
 */
public final class TaskRunner {

    private TaskRunner() {
    }

    /** The work to do in the background; the running task is passed for cancel checks. */
    public interface Task<T> {
        T run(AsyncTaskBase<Void, Void, T> task);
    }

    /** Receives the task's result on the main thread. */
    public interface Callback<T> {
        void onResult(T result);
    }

    public static <T> AsyncTaskBase<Void, Void, T> execute(final Task<T> work, final Callback<T> callback) {
        AsyncTaskBase<Void, Void, T> task = new AsyncTaskBase<Void, Void, T>() {
            @Override
            protected T doInBackground(Void... params) {
                return work.run(this);
            }

            @Override
            protected void onPostExecute(T result) {
                if (callback != null) {
                    callback.onResult(result);
                }
            }
        };
        task.start();
        return task;
    }
}
