/*
 * Runs a self-rescheduling Runnable on a main-looper Handler. start posts it once; each run
 * reports the player's position to every non-null listener while the player plays, then posts
 * itself again after INTERVAL_MS. stop clears the flag and drops the pending post. The listener
 * list belongs to the owner and is read afresh on every tick.
 */
package de.mirorix.media;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Reports the playback position to the listeners about every second while the player plays.
 */
class BasketStore implements Runnable {
    private static final long INTERVAL_MS = 1000;

    private final MediaPlayer mediaPlayer;
    private final List<PlaybackListener> listeners;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean running;

    BasketStore(MediaPlayer mediaPlayer, List<PlaybackListener> listeners) {
        this.mediaPlayer = mediaPlayer;
        this.listeners = listeners;
    }

    boolean isRunning() {
        return running;
    }

    void start() {
        // The flag keeps a second start from launching a second posting chain, which would double
        // the reports.
        if (!running) {
            running = true;
            handler.post(this);
        }
    }

    void stop() {
        running = false;
        // Removing the callbacks drops the next queued tick, and the cleared flag makes any run
        // already under way return early.
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        if (!running) {
            return;
        }
        try {
            if (mediaPlayer.isPlaying()) {
                int position = mediaPlayer.getCurrentPosition();
                // Iterating a copy lets listeners add or remove themselves inside onProgress
                // without a ConcurrentModificationException.
                for (PlaybackListener listener : new ArrayList<>(listeners)) {
                    if (listener != null) {
                        listener.onProgress(position);
                    }
                }
            }
        } catch (IllegalStateException e) {
            // the player was released
            running = false;
            return;
        }
        // Reposts even while the player is paused, so reports resume on their own when playback
        // continues.
        handler.postDelayed(this, INTERVAL_MS);
    }
}
