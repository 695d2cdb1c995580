// Stand-in for the maker's framework library (not served by any registry): written from its callers.
package com.outdooractive.concurrent.tasks;

/**
 * Runs a worker on the background thread pool and delivers its result on the main thread.
 */
public final class Tasks {

    private Tasks() {
    }

    /** The work to do in the background. */
    public interface Worker {
        Object doWork(WorkerTask task);
    }

    /** Receives the worker's result on the main thread. */
    public interface Callback<T> {
        void onResult(T result);
    }

    public static <T> WorkerTask<Void, Void, T> execute(final Worker worker, final Callback<T> callback) {
        WorkerTask<Void, Void, T> task = new WorkerTask<Void, Void, T>() {
            @Override
            @SuppressWarnings("unchecked")
            protected T doInBackground(Void... params) {
                return (T) worker.doWork(this);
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
