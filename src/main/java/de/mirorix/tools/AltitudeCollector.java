package de.mirorix.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;

import de.mirorix.application.MyApplication;
import de.mirorix.location.LocationTracker;

/**
 * Collects the meters climbed with GPS, across visits: the sum is kept in the app's preferences.
 */
public class AltitudeCollector implements LocationTracker.LocationListener2 {
    private static final String PREFS = "altitude_collector";
    private static final String KEY_TOTAL = "total";
    // climbs below this (meters) are treated as GPS noise
    private static final double THRESHOLD_M = 10;
    // fixes with a worse accuracy are not used
    private static final float MAX_ACCURACY_M = 50;

    public interface Listener {
        void onCollectionStarted(int altitudeInMeters);

        void onCollectionStopped(int altitudeInMeters);

        /** Called with the total meters collected. */
        void onAltitudeCollected(int altitudeInMeters);
    }

    private final Listener listener;
    private final SharedPreferences prefs;
    private int total;
    /**
     * NaN means there has been no usable fix since start or restore. The next fix then only
     * becomes the reference and adds nothing.
     */
    private double reference = Double.NaN;
    private int current;
    private boolean running;

    public AltitudeCollector(Listener listener) {
        this.listener = listener;
        this.prefs = MyApplication.getAppContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // The sum is read from preferences, so it carries over from earlier runs.
        this.total = prefs.getInt(KEY_TOTAL, 0);
    }

    public void start() {
        if (!running) {
            running = true;
            // The reference is reset so that a rise in altitude while stopped is not counted as a
            // climb.
            reference = Double.NaN;
            LocationTracker.getInstance().startUpdates(this);
            listener.onCollectionStarted(total);
        }
    }

    /**
     * Stops collecting; the sum stays stored.
     */
    public void release() {
        if (running) {
            running = false;
            // running is cleared before the listener is removed, so a fix arriving late is
            // ignored.
            LocationTracker.getInstance().removeListener(this);
            listener.onCollectionStopped(total);
        }
    }

    /** Meters collected so far. */
    public int getTotalAltitude() {
        return total;
    }

    /** Meters collected over all visits (the same sum as {@link #getTotalAltitude()}). */
    public int getOverallAltitude() {
        return total;
    }

    /** Altitude of the last fix. */
    public int getCurrentAltitude() {
        return current;
    }

    public void saveState(Bundle outState) {
        outState.putDouble("altitude_collector_reference", reference);
        outState.putInt("altitude_collector_current", current);
    }

    public void restoreState(Bundle savedState) {
        reference = savedState.getDouble("altitude_collector_reference", Double.NaN);
        current = savedState.getInt("altitude_collector_current", current);
        // The total comes from preferences rather than the bundle, because it is saved there on
        // every step. Restoring the reference lets a climb continue across recreation.
        total = prefs.getInt(KEY_TOTAL, total);
    }

    @Override
    public void onLocationUpdated(Location location) {
        // A fix without altitude, or with a reported accuracy worse than 50 m, changes nothing,
        // not even current. A fix that reports no accuracy is used.
        if (!running || !location.hasAltitude() || (location.hasAccuracy() && location.getAccuracy() > MAX_ACCURACY_M)) {
            return;
        }
        double altitude = location.getAltitude();
        current = (int) Math.round(altitude);
        if (Double.isNaN(reference) || altitude < reference) {
            // going down moves the reference, so only climbs are summed
            reference = altitude;
        } else if (altitude - reference >= THRESHOLD_M) {
            // Each step is rounded, so up to half a meter can be lost per step.
            total += (int) Math.round(altitude - reference);
            reference = altitude;
            // The sum is stored on every step, not only on release; apply() writes in the
            // background.
            prefs.edit().putInt(KEY_TOTAL, total).apply();
            listener.onAltitudeCollected(total);
        }
    }
}
