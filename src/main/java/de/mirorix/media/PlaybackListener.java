package de.mirorix.media;

/**
 * Follows the {@link MediaPlayerService}'s playback; positions and durations in milliseconds.
 */
public interface PlaybackListener {
    /**
     * Once the source is ready; the duration is the whole length.
     */
    void onPrepared(int duration);

    void onPlay(int position);

    void onPause(int position);

    void onSeek(int position);

    void onStop(int position);

    /**
     * Playback reached the end; no position is passed.
     */
    void onCompletion();

    /** The position while playing, about every second. */
    void onProgress(int position);
}
