package de.mirorix.tracking;

import android.location.Location;

import java.util.Vector;

/**
 * Events of a {@link TrackRecorder}. Every method has a default, so a listener overrides only
 * what it needs; the short names forward to the names some listeners use (onRecordingTimeChanged
 * to onElapsedSeconds, onLocationAdded to onTrackUpdated and onLocationUpdate, onStatusChanged to
 * onRecorderStatusChanged).
 */
public interface RecorderListener {

    /**
     * Overriding this replaces the forwarding, and onRecorderStatusChanged is then no longer
     * called.
     */
    default void onStatusChanged(TrackRecorder.RecorderStatus status) {
        onRecorderStatusChanged(status);
    }

    default void onRecorderStatusChanged(TrackRecorder.RecorderStatus status) {
    }

    /** Called every second while recording, with the recorded seconds. */
    default void onRecordingTimeChanged(int seconds) {
        onElapsedSeconds(seconds);
    }

    default void onElapsedSeconds(int seconds) {
    }

    /** A point was added to the track; locations holds all points so far. */
    default void onLocationAdded(Vector<Location> locations, Location currentLocation) {
        // Both names are called, in this order. Overriding onLocationAdded stops both.
        onTrackUpdated(locations, currentLocation);
        onLocationUpdate(locations, currentLocation);
    }

    default void onTrackUpdated(Vector<Location> locations, Location lastPoint) {
    }

    default void onLocationUpdate(Vector<Location> locations, Location lastPoint) {
    }

    default void onPointCountChanged(int count) {
    }

    /** Every position fix while recording, whether or not it became a track point. */
    default void onLocationChanged(Location location) {
    }
}
