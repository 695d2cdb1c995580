// Stand-in for the maker's framework library (not served by any registry): written from its callers.
package com.outdooractive.framework.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Heading of the device from the rotation vector sensor, or from the accelerometer and the
 * magnetic field sensor where there is none. The sensors run only while listeners are added.
 */
public class CompassSensor implements SensorEventListener {

    public interface CompassListener {
        /**
         * @param compassDirection heading in degrees (0 north, 90 east) of the top of the screen
         * @param x pitch in degrees
         * @param y roll in degrees
         * @param carDirection heading in degrees of the back of the device when it stands
         *                     upright, as in a car holder
         */
        void onCompassChanged(int compassDirection, float x, float y, int carDirection);
    }

    private static CompassSensor instance;

    /** Share of a new reading in the smoothed accelerometer and magnetic values. */
    private static final float SMOOTHING = 0.15f;

    private final SensorManager sensorManager;
    private final WindowManager windowManager;
    private final List<CompassListener> compassListeners = new CopyOnWriteArrayList<>();
    private final float[] gravity = new float[3];
    private final float[] geomagnetic = new float[3];
    private boolean hasGravity;
    private boolean hasGeomagnetic;
    private boolean running;
    private int accuracy = SensorManager.SENSOR_STATUS_UNRELIABLE;
    private int lastAzimuth = Integer.MIN_VALUE;
    private int lastCarDirection = Integer.MIN_VALUE;

    protected CompassSensor(Context context) {
        Context app = context.getApplicationContext();
        sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
    }

    public static synchronized CompassSensor getInstance(Context context) {
        if (instance == null) {
            instance = new CompassSensor(context);
        }
        return instance;
    }

    public void addListener(CompassListener listener) {
        if (!compassListeners.contains(listener)) {
            compassListeners.add(listener);
        }
        updateRunning();
    }

    public void removeListener(CompassListener listener) {
        compassListeners.remove(listener);
        updateRunning();
    }

    /** True if any listener of this sensor or of a subclass is registered. */
    protected boolean hasListeners() {
        return !compassListeners.isEmpty();
    }

    /** Starts or stops the sensors after listeners were added or removed. */
    protected final synchronized void updateRunning() {
        if (sensorManager == null) {
            return;
        }
        if (hasListeners() && !running) {
            hasGravity = false;
            hasGeomagnetic = false;
            lastAzimuth = Integer.MIN_VALUE;
            Sensor rotation = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
            if (rotation != null) {
                sensorManager.registerListener(this, rotation, SensorManager.SENSOR_DELAY_UI);
            } else {
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                        SensorManager.SENSOR_DELAY_UI);
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
                        SensorManager.SENSOR_DELAY_UI);
            }
            running = true;
        } else if (!hasListeners() && running) {
            sensorManager.unregisterListener(this);
            running = false;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float[] rotationMatrix = new float[9];
        switch (event.sensor.getType()) {
            case Sensor.TYPE_ROTATION_VECTOR:
                SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
                break;
            case Sensor.TYPE_ACCELEROMETER:
                smooth(event.values, gravity, hasGravity);
                hasGravity = true;
                if (!hasGeomagnetic || !SensorManager.getRotationMatrix(rotationMatrix, null, gravity, geomagnetic)) {
                    return;
                }
                break;
            case Sensor.TYPE_MAGNETIC_FIELD:
                smooth(event.values, geomagnetic, hasGeomagnetic);
                hasGeomagnetic = true;
                if (!hasGravity || !SensorManager.getRotationMatrix(rotationMatrix, null, gravity, geomagnetic)) {
                    return;
                }
                break;
            default:
                return;
        }
        float[] orientation = new float[3];
        SensorManager.getOrientation(remapForDisplay(rotationMatrix), orientation);
        int azimuth = normalize(Math.toDegrees(orientation[0]));
        float pitch = (float) Math.toDegrees(orientation[1]);
        float roll = (float) Math.toDegrees(orientation[2]);

        float[] upright = new float[9];
        float[] carOrientation = new float[3];
        SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_X, SensorManager.AXIS_Z, upright);
        SensorManager.getOrientation(upright, carOrientation);
        int carDirection = normalize(Math.toDegrees(carOrientation[0]));

        // Readings are passed on only when a heading changed by a whole degree.
        if (azimuth != lastAzimuth || carDirection != lastCarDirection) {
            lastAzimuth = azimuth;
            lastCarDirection = carDirection;
            onReading(azimuth, pitch, roll, accuracy, carDirection);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        this.accuracy = accuracy;
    }

    /**
     * Passes a reading on to the listeners. Subclasses that keep listeners of their own pass it
     * on to them too.
     */
    protected void onReading(int azimuth, float pitch, float roll, int accuracy, int carDirection) {
        for (CompassListener listener : compassListeners) {
            listener.onCompassChanged(azimuth, pitch, roll, carDirection);
        }
    }

    private static void smooth(float[] input, float[] output, boolean initialized) {
        for (int i = 0; i < 3; i++) {
            output[i] = initialized ? output[i] + SMOOTHING * (input[i] - output[i]) : input[i];
        }
    }

    private static int normalize(double degrees) {
        int value = (int) Math.round(degrees) % 360;
        return value < 0 ? value + 360 : value;
    }

    /** Turns the device coordinates so the heading refers to the top of the screen. */
    private float[] remapForDisplay(float[] rotationMatrix) {
        int rotation = Surface.ROTATION_0;
        if (windowManager != null) {
            Display display = windowManager.getDefaultDisplay();
            if (display != null) {
                rotation = display.getRotation();
            }
        }
        int axisX;
        int axisY;
        switch (rotation) {
            case Surface.ROTATION_90:
                axisX = SensorManager.AXIS_Y;
                axisY = SensorManager.AXIS_MINUS_X;
                break;
            case Surface.ROTATION_180:
                axisX = SensorManager.AXIS_MINUS_X;
                axisY = SensorManager.AXIS_MINUS_Y;
                break;
            case Surface.ROTATION_270:
                axisX = SensorManager.AXIS_MINUS_Y;
                axisY = SensorManager.AXIS_X;
                break;
            default:
                return rotationMatrix;
        }
        float[] remapped = new float[9];
        SensorManager.remapCoordinateSystem(rotationMatrix, axisX, axisY, remapped);
        return remapped;
    }
}
