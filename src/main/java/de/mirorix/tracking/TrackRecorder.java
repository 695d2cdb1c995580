/*
 * Listens to LocationTracker and turns position fixes into a track while the status is STARTED.
 * onLocationUpdated filters each fix, and addPoint appends it and updates length, movement time,
 * top speed, altitude range, ascent and descent. A main-thread ticker adds one second of recording
 * time per second while started and reports it to the listeners. setStatus is the one place that
 * switches status, ticker and location updates together, and setTrack rebuilds all totals from a
 * saved geometry before recording continues.
 */
package de.mirorix.tracking;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import de.mirorix.location.LocationTracker;
import de.mirorix.objects.GPXTrack;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Records a track from the position fixes: points, length, time, altitudes and speeds.
 */
public class TrackRecorder implements LocationTracker.LocationListener2 {

    public enum RecorderStatus {
        STARTED, PAUSED, STOPPED
    }

    // fixes less accurate than this are not recorded
    private static final float MAX_ACCURACY_M = 50f;
    // a new point needs this distance from the last one
    private static final float MIN_DISTANCE_M = 5f;
    // altitude changes below this are treated as noise when summing ascent and descent
    private static final double ALTITUDE_THRESHOLD_M = 5.0;
    // slower than this counts as standing still
    private static final float MOVING_SPEED_MS = 0.5f;
    // the speed of a single segment is trusted only up to this value (m/s)
    private static final float MAX_PLAUSIBLE_SPEED_MS = 70f;

    /**
     * Posts to the main looper, so the ticker and the listener calls it makes run on the main
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<RecorderListener> listeners = new ArrayList<>();
    /**
     * Handed out as is by getLocations and to listeners; as a Vector, each of its single calls is
     * synchronized.
     */
    private final Vector<Location> locations = new Vector<>();
    private RecorderStatus status = RecorderStatus.STOPPED;
    private int recordingTime;
    private int movementTime;
    private double length;
    private double ascent;
    private double descent;
    /**
     * NaN means no altitude has been seen yet; the first altitude becomes the reference for ascent
     * and descent.
     */
    private double referenceAltitude = Double.NaN;
    /**
     * These are sentinels until the first altitude arrives; the getters report 0 while they are
     * unchanged.
     */
    private int maxAltitude = Integer.MIN_VALUE;
    private int minAltitude = Integer.MAX_VALUE;
    private double maxSpeed;
    private Location lastLocation;

    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            if (status == RecorderStatus.STARTED) {
                recordingTime++;
                // Listeners are copied before each loop, so one may add or remove listeners inside
                // its callback without breaking the iteration.
                for (RecorderListener listener : new ArrayList<>(listeners)) {
                    listener.onRecordingTimeChanged(recordingTime);
                }
                // Re-posts itself only while started, so after a pause or stop the chain ends on
                // its own.
                handler.postDelayed(this, 1000);
            }
        }
    };

    public void addListener(RecorderListener listener) {
        // Adding the same listener twice has no effect, so it is called once per event.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(RecorderListener listener) {
        listeners.remove(listener);
    }

    public RecorderStatus getStatus() {
        return status;
    }

    public boolean isRecording() {
        return status == RecorderStatus.STARTED;
    }

    /**
     * Continues a saved track: its points ("lng,lat,alt,time" separated by spaces) and its
     * recording time are taken over.
     */
    public void setTrack(GPXTrack track) {
        clear();
        String geometry = track.getGeometry();
        if (geometry != null) {
            for (String point : geometry.trim().split("\\s+")) {
                String[] values = point.split(",");
                if (values.length >= 2) {
                    try {
                        Location location = new Location("track");
                        location.setLongitude(Double.parseDouble(values[0]));
                        location.setLatitude(Double.parseDouble(values[1]));
                        // Altitude is parsed as an integer, and Integer.MAX_VALUE marks a point
                        // without altitude; a non-integer value throws, which skips the whole
                        // point.
                        if (values.length >= 3 && Integer.parseInt(values[2]) != Integer.MAX_VALUE) {
                            location.setAltitude(Integer.parseInt(values[2]));
                        }
                        if (values.length >= 4) {
                            location.setTime(Long.parseLong(values[3]));
                        }
                        // Going through addPoint rebuilds length, speeds and altitudes from the
                        // saved points. Unlike live fixes, these points skip the accuracy and
                        // distance filters and notify no listener.
                        addPoint(location);
                    } catch (NumberFormatException e) {
                        // malformed points are skipped
                    }
                }
            }
        }
        // The saved recording time replaces the ticker count. The movement time keeps the larger
        // of the value rebuilt from the points and the saved one; for example, 600 s rebuilt and
        // 660 s saved gives 660.
        recordingTime = track.getRecordingTime();
        movementTime = Math.max(movementTime, track.getMovementTime());
    }

    /**
     * Resets every total to its empty state, including the NaN and integer sentinels, so nothing
     * from an earlier track carries into the next.
     */
    private void clear() {
        locations.clear();
        recordingTime = 0;
        movementTime = 0;
        length = 0;
        ascent = 0;
        descent = 0;
        referenceAltitude = Double.NaN;
        maxAltitude = Integer.MIN_VALUE;
        minAltitude = Integer.MAX_VALUE;
        maxSpeed = 0;
        lastLocation = null;
    }

    /**
     * Starts following the position (the service is bound) without changing the status; recording
     * itself begins with resume. The counterpart of shutdown.
     */
    public void start() {
        // Fixes arriving before recording starts are ignored by onLocationUpdated until the status
        // is STARTED.
        LocationTracker.getInstance().startUpdates(this);
    }

    public void pause() {
        if (status == RecorderStatus.STARTED) {
            setStatus(RecorderStatus.PAUSED);
        }
    }

    /**
     * Continues recording; false if it already runs.
     */
    public boolean resume() {
        if (status == RecorderStatus.STARTED) {
            return false;
        }
        setStatus(RecorderStatus.STARTED);
        return true;
    }

    public void stop() {
        if (status != RecorderStatus.STOPPED) {
            setStatus(RecorderStatus.STOPPED);
        }
    }

    /**
     * Stops following the position without changing the status (the service goes away).
     */
    public void shutdown() {
        handler.removeCallbacks(ticker);
        LocationTracker.getInstance().removeListener(this);
    }

    public void release() {
        // Also drops all listeners, so the recorder reports nothing afterwards.
        shutdown();
        listeners.clear();
    }

    private void setStatus(RecorderStatus newStatus) {
        status = newStatus;
        // Removing the pending ticker before posting a new one keeps only one chain running;
        // otherwise pausing and resuming within a second would count two seconds per second.
        handler.removeCallbacks(ticker);
        if (newStatus == RecorderStatus.STARTED) {
            LocationTracker.getInstance().startUpdates(this);
            handler.postDelayed(ticker, 1000);
        } else {
            // Leaving STARTED also stops location updates, including those begun by start().
            LocationTracker.getInstance().removeListener(this);
        }
        for (RecorderListener listener : new ArrayList<>(listeners)) {
            listener.onStatusChanged(newStatus);
        }
    }

    @Override
    public void onLocationUpdated(Location location) {
        if (status != RecorderStatus.STARTED || location == null) {
            return;
        }
        for (RecorderListener listener : new ArrayList<>(listeners)) {
            listener.onLocationChanged(location);
        }
        // Listeners hear of every fix first. Only after that are fixes worse than 50 m dropped; a
        // fix without an accuracy value is kept.
        if (location.hasAccuracy() && location.getAccuracy() > MAX_ACCURACY_M) {
            return;
        }
        Location previous = locations.isEmpty() ? null : locations.lastElement();
        // The distance is measured to the last recorded point, not the last fix, so slow movement
        // still adds a point once it totals 5 m.
        if (previous != null && previous.distanceTo(location) < MIN_DISTANCE_M) {
            return;
        }
        addPoint(location);
        for (RecorderListener listener : new ArrayList<>(listeners)) {
            listener.onLocationAdded(locations, location);
            listener.onPointCountChanged(locations.size());
        }
    }

    private void addPoint(Location location) {
        Location previous = locations.isEmpty() ? null : locations.lastElement();
        locations.add(location);
        lastLocation = location;
        if (previous != null) {
            float distance = previous.distanceTo(location);
            length += distance;
            // This counts whole seconds between timestamps. A gap under one second, or fixes
            // without a time, give 0, and then the segment adds length but no speed or movement
            // time.
            long seconds = (location.getTime() - previous.getTime()) / 1000;
            if (seconds > 0) {
                // For example, 12 m in 10 s is 1.2 m/s, which is at least 0.5, so 10 s are added
                // to movement time and 1.2 may become the top speed. By contrast, 800 m in 10 s is
                // 80 m/s, above 70, so it counts as movement but is not taken as top speed.
                float speed = distance / seconds;
                if (speed >= MOVING_SPEED_MS) {
                    movementTime += seconds;
                }
                if (speed <= MAX_PLAUSIBLE_SPEED_MS) {
                    maxSpeed = Math.max(maxSpeed, speed);
                }
            }
        }
        if (location.hasAltitude()) {
            double altitude = location.getAltitude();
            maxAltitude = Math.max(maxAltitude, (int) Math.round(altitude));
            minAltitude = Math.min(minAltitude, (int) Math.round(altitude));
            // Ascent and descent move in steps of at least 5 m from the reference. With reference
            // 100, a reading of 103 changes nothing, 106 adds 6 to ascent and becomes the
            // reference, 102 then changes nothing, and 100 adds 6 to descent.
            if (Double.isNaN(referenceAltitude)) {
                referenceAltitude = altitude;
            } else if (altitude - referenceAltitude >= ALTITUDE_THRESHOLD_M) {
                ascent += altitude - referenceAltitude;
                referenceAltitude = altitude;
            } else if (referenceAltitude - altitude >= ALTITUDE_THRESHOLD_M) {
                descent += referenceAltitude - altitude;
                referenceAltitude = altitude;
            }
        }
    }

    public Vector<Location> getLocations() {
        return locations;
    }

    public Location getLastLocation() {
        return lastLocation;
    }

    /** Seconds recorded, pauses excluded. */
    public int getRecordingTime() {
        return recordingTime;
    }

    /** Seconds in motion. */
    public int getMovementTime() {
        return movementTime;
    }

    /** Meters. */
    public double getLength() {
        return length;
    }

    public int getMaxAltitude() {
        return maxAltitude == Integer.MIN_VALUE ? 0 : maxAltitude;
    }

    public int getMinAltitude() {
        return minAltitude == Integer.MAX_VALUE ? 0 : minAltitude;
    }

    /** Ascent and descent in meters. */
    public double[] getAscentDescent() {
        return new double[]{ascent, descent};
    }

    /** Meters per second over the recorded time. */
    public double getTotalAverageSpeed() {
        // For example, 3600 m over 1200 recorded seconds gives 3 m/s; with no recorded time the
        // result is 0 instead of a division by zero.
        return recordingTime > 0 ? length / recordingTime : 0;
    }

    /** Meters per second over the time in motion. */
    public double getAverageSpeed() {
        return movementTime > 0 ? length / movementTime : 0;
    }

    /** Meters per second. */
    public double getMaxSpeed() {
        return maxSpeed;
    }
}
