package de.mirorix.tracking;

import de.mirorix.fragments.TrackingMapFragment;
import de.mirorix.objects.GPXTrack;
import de.mirorix.objects.GPXWaypoint;
import de.mirorix.ui.TabbedActivity;

import java.util.Collection;

/**
 * The track recording screen as its tabs see it. The tabs' commands (start, pause, add a
 * waypoint, ...) default to the screen's handlers of the same meaning.
 */
public interface TrackingActivity {

    GPXTrack getCurrentTrack();

    TrackRecorder.RecorderStatus getRecorderStatus();

    boolean isGpsAvailable();

    void startTracking();

    void onPauseClicked();

    void onResumeClicked();

    void onStopClicked();

    void addNewWaypoint();

    void onOpenGallery();

    /** Removes images (and their files) from the track. */
    void onWaypointsDeleted(Collection<GPXWaypoint> deleted);

    /** Removes waypoints from the track. */
    void onWaypointsRemoved(Collection<GPXWaypoint> waypoints);

    /**
     * This and getTrack only forward, so implementations provide getCurrentTrack.
     */
    default GPXTrack getActiveTrack() {
        return getCurrentTrack();
    }

    default GPXTrack getTrack() {
        return getCurrentTrack();
    }

    /**
     * Overriding an alias cuts it off from its handler, so tabs using the other name then behave
     * differently.
     */
    default void startRecording() {
        startTracking();
    }

    default void pauseRecording() {
        onPauseClicked();
    }

    default void resumeRecording() {
        onResumeClicked();
    }

    default void addWaypoint() {
        addNewWaypoint();
    }

    default void addImage() {
        onOpenGallery();
    }

    /**
     * Waypoints go to onWaypointsRemoved, while images go to onWaypointsDeleted, which also
     * removes their files.
     */
    default void deleteWaypoints(Collection<GPXWaypoint> waypoints) {
        onWaypointsRemoved(waypoints);
    }

    default void deleteImages(Collection<GPXWaypoint> images) {
        onWaypointsDeleted(images);
    }

    /**
     * True while the map tab is the selected one.
     */
    default boolean isMapTabActive() {
        // Always false for screens not based on TabbedActivity, whichever tab shows.
        return this instanceof TabbedActivity
                && ((TabbedActivity) this).getSelectedFragment() instanceof TrackingMapFragment;
    }
}
