/*
 * Turns barometer readings into altitude and reports them to the registered listeners. The first
 * reading after start sets the reference, and later readings add any climb of at least 2 m to a
 * running total. A fall of 2 m or more moves the reference down without reducing the total, so
 * only ascent is summed. start resets reference and total; stop unregisters the sensor without
 * resetting them.
 */
package de.mirorix.tools;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import de.mirorix.application.MyApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * Follows the altitude with the pressure sensor while a track is recorded and sums up the
 * elevation gained since start.
 */
public class SensorHelper implements SensorEventListener {
    // pressure altitude changes below this (meters) are treated as noise
    private static final float THRESHOLD_M = 2f;

    public interface SensorListener {
        /** Meters gained since start. */
        void onElevationGained(int height);

        /** The sum was reset, e.g. on start; elevation is the current altitude. */
        void onElevationReset(int elevation);

        /** The current pressure altitude. */
        void onElevationUpdated(int elevation);
    }

    private final SensorManager sensorManager;
    private final List<SensorListener> listeners = new ArrayList<>();
    private boolean running;
    /**
     * NaN means no reading has arrived since start, so the next reading becomes the baseline.
     */
    private float reference = Float.NaN;
    /**
     * Meters climbed since start; the value never decreases while running.
     */
    private float gained;

    public SensorHelper() {
        sensorManager = (SensorManager) MyApplication.getAppContext().getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * Adds a listener; null removes all listeners.
     */
    public void addListener(SensorListener listener) {
        if (listener == null) {
            // Passing null clears every listener, not just one.
            listeners.clear();
        } else if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public boolean hasSensor() {
        return sensorManager != null && sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE) != null;
    }

    public void start() {
        if (running || !hasSensor()) {
            return;
        }
        running = true;
        // Resetting here makes the first reading after each start report onElevationReset instead
        // of a climb.
        reference = Float.NaN;
        gained = 0;
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE),
                SensorManager.SENSOR_DELAY_NORMAL);
    }

    public void stop() {
        if (running) {
            sensorManager.unregisterListener(this);
            running = false;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Assumes standard sea-level pressure, so the absolute altitude shifts with the weather
        // while differences between readings still follow climbs.
        float altitude = SensorManager.getAltitude(SensorManager.PRESSURE_STANDARD_ATMOSPHERE, event.values[0]);
        List<SensorListener> copy = new ArrayList<>(listeners);
        if (Float.isNaN(reference)) {
            reference = altitude;
            for (SensorListener listener : copy) {
                listener.onElevationReset(Math.round(altitude));
            }
            // The first reading sends no onElevationUpdated.
            return;
        }
        float change = altitude - reference;
        // Example: with the reference at 500 m, a reading of 501.5 m changes nothing, and a later
        // 502.3 m adds 2.3 and moves the reference to 502.3. Slow climbs under 2 m per reading
        // still count once they add up to 2 m, because the reference stays put until then.
        if (change >= THRESHOLD_M) {
            gained += change;
            reference = altitude;
            for (SensorListener listener : copy) {
                listener.onElevationGained(Math.round(gained));
            }
        } else if (change <= -THRESHOLD_M) {
            reference = altitude;
        }
        for (SensorListener listener : copy) {
            listener.onElevationUpdated(Math.round(altitude));
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
