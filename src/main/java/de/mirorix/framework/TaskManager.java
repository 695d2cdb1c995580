package de.mirorix.framework;

/**
 * Holds the current task of one kind for a retained fragment, so callbacks can be detached while
 * the host is recreated and attached again afterwards. Setting a new task cancels the previous
 * one if it is still running.
 */
public class TaskManager<TParams, TResult> {

    private DialogAsyncTask<TParams, TResult> task;

    public void setTask(DialogAsyncTask<TParams, TResult> task) {
        // A finished task is simply replaced. A running one is detached and cancelled before the
        // new task takes its place.
        if (this.task != null && !this.task.isFinished()) {
            this.task.detach();
            this.task.cancel(true);
        }
        this.task = task;
    }

    public DialogAsyncTask<TParams, TResult> getTask() {
        return task;
    }

    @SafeVarargs
    public final void execute(TaskCallback<TResult> callback, TParams... params) {
        // There is no default task, so setTask must come first.
        if (task == null) {
            throw new IllegalStateException("no task set");
        }
        // The callback is set before the task starts, so no event comes before a listener is
        // there.
        task.setTaskListener(callback);
        task.execute(params);
    }

    /**
     * Connects the callback to the current task; a finished task delivers its result at once.
     */
    public void attach(TaskCallback<TResult> callback) {
        if (task != null) {
            task.setTaskListener(callback);
        }
    }

    public void detach() {
        if (task != null) {
            task.detach();
        }
    }
}
