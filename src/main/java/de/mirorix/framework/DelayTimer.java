package de.mirorix.framework;

import java.util.Timer;

/**
 * A daemon timer that remembers whether it was cancelled, so work scheduled on it can check
 * before it shows anything.
 */
public class DelayTimer extends Timer {

    private volatile boolean cancelled;

    public DelayTimer() {
        // true makes the timer thread a daemon, so it does not keep the process from ending.
        super(true);
    }

    @Override
    public void cancel() {
        // The flag is set before the timer is cancelled, so a task that is already running sees
        // it.
        cancelled = true;
        super.cancel();
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
