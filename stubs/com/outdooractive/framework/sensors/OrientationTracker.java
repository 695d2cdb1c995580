// Stand-in for the maker's framework library (not served by any registry): written from its callers.
package com.outdooractive.framework.sensors;

import android.content.Context;

import com.outdooractive.framework.sensor.CompassSensor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Device orientation (heading, pitch, roll): map rotation and one-off readings such as the
 * heading stored with a photo; also serves compass listeners.
 */
public class OrientationTracker extends CompassSensor {

    public interface OrientationListener {
        /**
         * @param azimuth heading in degrees of the top of the screen (0 north, 90 east)
         * @param pitch in degrees
         * @param roll in degrees
         * @param accuracy sensor accuracy, one of SensorManager.SENSOR_STATUS_*
         */
        void onOrientationChanged(int azimuth, float pitch, float roll, int accuracy);
    }

    private static OrientationTracker instance;

    private final List<OrientationListener> listeners = new CopyOnWriteArrayList<>();

    protected OrientationTracker(Context context) {
        super(context);
    }

    public static synchronized OrientationTracker getInstance(Context context) {
        if (instance == null) {
            instance = new OrientationTracker(context);
        }
        return instance;
    }

    public void addListener(OrientationListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
        updateRunning();
    }

    public void removeListener(OrientationListener listener) {
        listeners.remove(listener);
        updateRunning();
    }

    @Override
    protected boolean hasListeners() {
        return super.hasListeners() || !listeners.isEmpty();
    }

    @Override
    protected void onReading(int azimuth, float pitch, float roll, int accuracy, int carDirection) {
        super.onReading(azimuth, pitch, roll, accuracy, carDirection);
        for (OrientationListener listener : listeners) {
            listener.onOrientationChanged(azimuth, pitch, roll, accuracy);
        }
    }
}
