/*
 * Shows the phone's tilt from the horizontal as a large number, turning red at 30° or more. The
 * angle comes from accelerometer readings smoothed by a low-pass filter. The sensor is registered
 * in onResume and unregistered in onPause, and each resume restarts the filter from the first new
 * reading.
 */
package de.mirorix.tools;

import android.content.Context;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.ui.FragmentContainerActivity;

import java.util.Locale;

/**
 * Slope meter: with the phone laid on the slope, the angle between the phone and the horizontal
 * is shown; from 30° on (where slab avalanches become possible) it is shown in red.
 */
public class SlopeAngleActivity extends FragmentContainerActivity implements SensorEventListener {
    private static final float CRITICAL_ANGLE = 30f;
    // weight of a new reading in the smoothing filter
    private static final float FILTER = 0.15f;

    private SensorManager sensorManager;
    private TextView angleText;
    /**
     * Filtered acceleration per axis; its direction approximates gravity.
     */
    private final float[] gravity = new float[3];
    /**
     * False until a reading has arrived since the last resume, so that first reading seeds the
     * filter unfiltered.
     */
    private boolean hasReading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        angleText = new TextView(this);
        angleText.setGravity(Gravity.CENTER);
        // Sets 72 scaled pixels, since setTextSize without a unit takes sp.
        angleText.setTextSize(72);
        angleText.setText("–");
        ((ViewGroup) findViewById(R.id.fragment_container)).addView(angleText,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Sensor sensor = sensorManager != null ? sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) : null;
        if (sensor != null) {
            // Reset so a filtered value from before the pause does not mix into the new readings.
            hasReading = false;
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
        }
    }

    @Override
    protected void onPause() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
        super.onPause();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        for (int i = 0; i < 3; i++) {
            // Each reading moves the value 15% of the way toward it: going from 0 toward 10, the
            // value becomes 1.5.
            gravity[i] = hasReading ? gravity[i] + FILTER * (event.values[i] - gravity[i]) : event.values[i];
        }
        hasReading = true;
        // The angle is acos(|z| / norm). A flat phone has |z| equal to the norm and reads 0°,
        // while z at 0.866 of the norm gives 30° and turns the text red. Math.min keeps rounding
        // from pushing acos above 1 into NaN, and abs makes face-down read the same as face-up.
        double norm = Math.sqrt(gravity[0] * gravity[0] + gravity[1] * gravity[1] + gravity[2] * gravity[2]);
        // An all-zero vector has no direction, and returning here avoids dividing by zero.
        if (norm == 0) {
            return;
        }
        // angle between the phone's surface and the horizontal
        float angle = (float) Math.toDegrees(Math.acos(Math.min(1.0, Math.abs(gravity[2]) / norm)));
        angleText.setText(String.format(Locale.getDefault(), "%.0f°", angle));
        angleText.setTextColor(angle >= CRITICAL_ANGLE ? Color.rgb(200, 30, 30) : Color.DKGRAY);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
