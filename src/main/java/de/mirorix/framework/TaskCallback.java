package de.mirorix.framework;

/**
 * A result listener that also follows the task's life: start, finish and cancellation. The
 * "onTask..." names forward to the short ones (onTaskStarted to onStart, onTaskFinished to
 * onFinish, onTaskCancelled to onCancelled, onResult to onTaskResult to onSuccess), so callers override
 * either form. Events a callback does not override are ignored.
 */
public interface TaskCallback<T> extends ResultListener<T> {

    default void onTaskStarted() {
        onStart();
    }

    default void onTaskFinished() {
        onFinish();
    }

    default void onTaskCancelled() {
        onCancelled();
    }

    /**
     * onResult runs through onTaskResult, so a callback that overrides onTaskResult without
     * calling the default never reaches onSuccess.
     */
    @Override
    default void onResult(T result) {
        onTaskResult(result);
    }

    default void onTaskResult(T result) {
        onSuccess(result);
    }

    default void onSuccess(T result) {
    }

    default void onStart() {
    }

    default void onFinish() {
    }

    default void onCancelled() {
    }
}
