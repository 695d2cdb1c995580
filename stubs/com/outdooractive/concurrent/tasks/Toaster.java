// Stand-in for the maker's framework library (not served by any registry): written from its callers.
package com.outdooractive.concurrent.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.outdooractive.framework.util.ResultCallback;

/**
 * Shows toasts from any thread and runs work in the background, handing results back to the main
 * thread.
 */
public final class Toaster {

    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    private Toaster() {
    }

    /** Work done by {@link #run(Task, Callback)}; the running task is passed for cancel checks. */
    public interface Task {
        Object execute(AsyncTaskBase task);
    }

    /** Receives the result of {@link #run(Task, Callback)} on the main thread. */
    public interface Callback<T> {
        void onResult(T result);

        /** Called when the work ended without a result to report. */
        default void onFinished() {
            onResult(null);
        }
    }

    /** Work done by {@link #execute(Background, Completion)}. */
    public interface Background<T> {
        T doInBackground(AsyncTaskBase<Void, Void, T> task);
    }

    /** Receives the result of {@link #execute(Background, Completion)} on the main thread. */
    public interface Completion<T> {
        void onComplete(T result);
    }

    /**
     * Work done by {@link #runAsync(BackgroundTask, ResultCallback)}: override either
     * {@link #doInBackground(AsyncTaskBase)} or {@link #run(AsyncTaskBase)}.
     */
    public abstract static class BackgroundTask<T> implements Background<T> {
        @Override
        public T doInBackground(AsyncTaskBase<Void, Void, T> task) {
            return run(task);
        }

        public T run(AsyncTaskBase<Void, Void, T> task) {
            throw new UnsupportedOperationException("BackgroundTask needs run or doInBackground");
        }
    }

    /** Receives the outcome of a connection or request. */
    public interface ResultListener<T> {
        void onResult(T result);
    }

    public static void show(final Context context, final int messageResId) {
        show(context, context.getString(messageResId));
    }

    public static void show(final Context context, final CharSequence message) {
        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(appContext, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /** Runs the runnable on the main thread: at once when called there, else posted. */
    public static void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            MAIN_HANDLER.post(runnable);
        }
    }

    public static void runOnUiThread(Runnable runnable) {
        runOnMainThread(runnable);
    }

    /** Runs the runnable on the background thread pool. */
    public static void runInBackground(Runnable runnable) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(runnable);
    }

    public static void execute(Runnable runnable) {
        runInBackground(runnable);
    }

    public static void runAsync(Runnable runnable) {
        runInBackground(runnable);
    }

    public static void post(Runnable runnable) {
        runInBackground(runnable);
    }

    /** Runs the runnable on a thread of its own with the given thread priority. */
    public static void runOnThread(int priority, Runnable runnable) {
        Thread thread = new Thread(runnable, "Toaster-" + priority);
        thread.setPriority(Math.max(Thread.MIN_PRIORITY, Math.min(Thread.MAX_PRIORITY, priority)));
        thread.start();
    }

    /** Runs the work in the background and hands its result to the completion on the main thread. */
    public static <T> AsyncTaskBase<Void, Void, T> execute(final Background<T> background, final Completion<T> completion) {
        AsyncTaskBase<Void, Void, T> task = new AsyncTaskBase<Void, Void, T>() {
            @Override
            protected T doInBackground(Void... params) {
                return background.doInBackground(this);
            }

            @Override
            protected void onPostExecute(T result) {
                if (completion != null) {
                    completion.onComplete(result);
                }
            }
        };
        return task.start();
    }

    public static <T> AsyncTaskBase<Void, Void, T> runAsync(BackgroundTask<T> background, final ResultCallback<T> callback) {
        return execute(background, new Completion<T>() {
            @Override
            public void onComplete(T result) {
                if (callback != null) {
                    callback.onResult(result);
                }
            }
        });
    }

    @SuppressWarnings("unchecked")
    public static <T> AsyncTaskBase<Void, Void, T> run(final Task work, final Callback<T> callback) {
        return execute(new Background<T>() {
            @Override
            public T doInBackground(AsyncTaskBase<Void, Void, T> task) {
                return (T) work.execute(task);
            }
        }, new Completion<T>() {
            @Override
            public void onComplete(T result) {
                if (callback != null) {
                    callback.onResult(result);
                }
            }
        });
    }
}
