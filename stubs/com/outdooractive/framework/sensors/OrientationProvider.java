// Stand-in for the maker's framework library (not served by any registry): written from its callers.
package com.outdooractive.framework.sensors;

import android.content.Context;

import com.outdooractive.framework.sensor.CompassSensor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Device orientation (heading, pitch, roll) for map rotation; also serves compass listeners.
 */
public class OrientationProvider extends CompassSensor {

    public interface Listener {
        /**
         * @param orientation heading in degrees of the top of the screen (0 north, 90 east)
         * @param pitch in degrees
         * @param roll in degrees
         * @param calibration sensor accuracy, one of SensorManager.SENSOR_STATUS_*
         */
        void onOrientationChanged(int orientation, float pitch, float roll, int calibration);
    }

    private static OrientationProvider instance;

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    protected OrientationProvider(Context context) {
        super(context);
    }

    public static synchronized OrientationProvider getInstance(Context context) {
        if (instance == null) {
            instance = new OrientationProvider(context);
        }
        return instance;
    }

    public void register(Listener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
        updateRunning();
    }

    public void unregister(Listener listener) {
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
        for (Listener listener : listeners) {
            listener.onOrientationChanged(azimuth, pitch, roll, accuracy);
        }
    }
}
