/*
 * Polls Connectivity.isSlowNetwork on the main thread every 10 seconds between start and stop, and
 * on the first slow result stops itself and calls back once.
 */
package de.mirorix.actions;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import de.mirorix.framework.Connectivity;

/**
 * Checks the connection every few seconds while started and calls back once when it turns slow.
 */
public class SlowNetworkChecker {

    public interface SlowNetworkCallback {
        void onSlowNetwork();
    }

    private static final long INTERVAL_MILLIS = 10000L;

    private final SlowNetworkCallback callback;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Context context;
    private boolean running;

    private final Runnable check = new Runnable() {
        @Override
        public void run() {
            // A run already under way when stop is called returns here without checking.
            if (!running) {
                return;
            }
            if (Connectivity.isSlowNetwork(context)) {
                // Stopping before the callback lets the callback call start again for a new round.
                stop();
                callback.onSlowNetwork();
            } else {
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        }
    };

    public SlowNetworkChecker(SlowNetworkCallback callback) {
        this.callback = callback;
    }

    public void start(Context context) {
        if (context == null || running) {
            return;
        }
        // Keeps the application context rather than the one passed in; a repeated start while
        // running is ignored.
        this.context = context.getApplicationContext();
        running = true;
        handler.postDelayed(check, INTERVAL_MILLIS);
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(check);
    }
}
