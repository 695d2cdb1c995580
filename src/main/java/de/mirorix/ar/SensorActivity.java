package de.mirorix.ar;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.location.LocationTracker;
import de.mirorix.ui.FragmentContainerActivity;
import de.mirorix.actions.ScreenRotation;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Super class for activities that need to use {@link SensorEventListener}s and location listeners to render
 * content based on the current geographic position and view orientation.
 * 
 */
public abstract class SensorActivity extends FragmentContainerActivity implements SensorEventListener,
		LocationTracker.LocationListener2 {

	/** concurrency flag to prevent overwriting values until one sensor event is processed */
	private static final AtomicBoolean processingSensor = new AtomicBoolean(false);

	/**
	 * Rotation matrix filled via SensorManager.getRotationMatrix() from the gravity and the geomagnetic vector.
	 */
	private static final float[] rotationMatrix = new float[9];

	/** matrix containing the remapped matrix from {@link #rotationMatrix} */
	private static final float[] remappedMatrix = new float[9];

	/** vector representing the last calculated gravity values for the acceleration sensor */
	private static final float[] gravity = new float[3];

	/** vector representing the last calculated geomagnetic values for the geomagnetic sensor */
	private static final float[] geomagnetic = new float[3];

	/** current rotation of the sensor in view space */
	private static final RotationMatrix sensorMatrix = new RotationMatrix();

	/** temporary matrix */
	private static final RotationMatrix tmpMatrix = new RotationMatrix();

	/** rotation matrix to map x axis to a vertical */
	private static final RotationMatrix axisCorrectionX = new RotationMatrix();

	/** rotation matrix to map y axis to a horizontal */
	private static final RotationMatrix axisCorrectionY = new RotationMatrix();

	/** rotation around z axis to north */
	private static final RotationMatrix declinationMatrix = new RotationMatrix();

	/** Sensor manager that is set up in onStart method */
	private static SensorManager sensorManager = null;

	/** Accelerometer sensor */
	private static Sensor accelerometer = null;

	/** Magnetic field sensor */
	private static Sensor magnetometer = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Show the activity in fullscreen
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	/**
	 * Sets up the axis corrections and registers the sensor and location listeners.
	 */
	@Override
	public void onStart() {
		super.onStart();

		// Both corrections rotate by -90 degrees, about the x and the y axis, and are rebuilt on
		// each start.
		float angle = (float) Math.toRadians(-90);
		axisCorrectionX.set(//
			1, 0, 0, //
			0, (float) Math.cos(angle), (float) -Math.sin(angle), //
			0, (float) Math.sin(angle), (float) Math.cos(angle));

		axisCorrectionY.set(//
			(float) Math.cos(angle), 0, (float) Math.sin(angle), //
			0, 1, 0, //
			(float) -Math.sin(angle), 0, (float) Math.cos(angle));

		try {
			try {

				sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

				// Finds the accelerometers of the device
				List<Sensor> list = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
				if (list.size() > 0) {
					accelerometer = list.get(0);
				}

				// Finds the magnetic field sensors of the device
				list = sensorManager.getSensorList(Sensor.TYPE_MAGNETIC_FIELD);
				if (list.size() > 0) {
					magnetometer = list.get(0);
				}

				// If either sensor is missing, registering null throws, and the inner catch
				// unregisters both and clears sensorManager.
				sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
				sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_GAME);

				LocationTracker.getInstance().addListener(this);
				Location location = LocationTracker.getInstance().getLastLocation();
				if (!LocationTracker.getInstance().isGpsEnabled()) {
					// Without GPS the dialog is shown, but listeners stay registered.
					showOkDialog(R.string.GPS, R.string.GPS_nicht_verfuegbar);
				} else if (location != null && location.hasAltitude()) {
					handleLocation(location);
				}

			} catch (Exception e) {
				// cleanup
				if (sensorManager != null) {
					sensorManager.unregisterListener(this, accelerometer);
					sensorManager.unregisterListener(this, magnetometer);
					sensorManager = null;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unregisters the sensor and location listeners.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		LocationTracker.getInstance().removeListener(this);
		try {
			// sensorManager is null if setup failed, so each unregister sits in its own try.
			sensorManager.unregisterListener(this, accelerometer);
		} catch (Exception e) {
			try {
				e.printStackTrace();
			} catch (Exception ex) {
				ex.printStackTrace();
				return;
			}
		}
		try {
			sensorManager.unregisterListener(this, magnetometer);
		} catch (Exception e) {
			e.printStackTrace();
		}
		sensorManager = null;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {

		// The filter state and matrices are static and shared, so an event arriving
		// mid-calculation is dropped, not queued.
		if (processingSensor.compareAndSet(false, true)) { // Calculate things only if no other calculation is working yet
			// low-pass filter the raw sensor values

			if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
				// Both sensor vectors are smoothed before use; the magnetometer uses larger
				// factors than the accelerometer.
				float[] vector = LowPassFilter.filter(0.5f, 1.0f, event.values, gravity);
				gravity[0] = vector[0];
				gravity[1] = vector[1];
				gravity[2] = vector[2];
			} else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
				float[] vector = LowPassFilter.filter(2.0f, 4.0f, event.values, geomagnetic);
				geomagnetic[0] = vector[0];
				geomagnetic[1] = vector[1];
				geomagnetic[2] = vector[2];
			}

			// Rotation matrix : Fill the 3x3 matrix based on the gravity and the geomagnetic vector.

			SensorManager.getRotationMatrix(rotationMatrix, null, gravity, geomagnetic);

			/*
			 * Because the Android sensors reports the data for the device in its natural orientation, we must re-Map the rotation
			 * matrix according to the current orientation of the device.
			 */

			if (ScreenRotation.getOrientation(this) == Configuration.ORIENTATION_PORTRAIT) {
				SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_Z, SensorManager.AXIS_Y, remappedMatrix);
			} else {
				SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_Z, remappedMatrix);
			}

			sensorMatrix.set(
				remappedMatrix[0], remappedMatrix[1], remappedMatrix[2],//
				remappedMatrix[3], remappedMatrix[4], remappedMatrix[5],//
				remappedMatrix[6], remappedMatrix[7], remappedMatrix[8]);

			// get into view space
			tmpMatrix.setIdentity();
			// The declination is rewritten from handleLocation, so it is read under the same lock.
			synchronized (declinationMatrix) {
				tmpMatrix.multiply(declinationMatrix);
			}
			tmpMatrix.multiply(axisCorrectionX);
			tmpMatrix.multiply(sensorMatrix);
			tmpMatrix.multiply(axisCorrectionY);
			tmpMatrix.transpose();
			ArRegistry.setViewMatrix(tmpMatrix);

			processingSensor.set(false);
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		if (sensor == null)
			throw new NullPointerException();
		if (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD && accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE) {
			Log.e("SensorsActivity", "Compass data unreliable");
		}
	}

	@Override
	public void onLocationUpdated(Location location) {
		if (isForeground()) {
			handleLocation(location);
		}
	}

	@Override
	public void onBestLocationChanged(Location location) {
		if (isForeground()) {
			handleLocation(location);
		}
	}

	/**
	 * Register the location as camera position and update the location offset matrix.
	 * 
	 * @param location
	 *            on which all render operations are based on until here
	 */
	protected void handleLocation(final Location location) {
		if (location.hasAltitude()) {

			ArRegistry.setCameraLocation(location);

			// Declination is taken at the current time for the camera position and turned into a
			// rotation that points the view to true north.
			float declination = new GeomagneticField(
				(float) ArRegistry.getCameraLocation().getLatitude(),
				(float) ArRegistry.getCameraLocation().getLongitude(),
				(float) ArRegistry.getCameraLocation().getAltitude(),
				System.currentTimeMillis())
				.getDeclination();
			float angle = (float) Math.toRadians(-declination);
			synchronized (declinationMatrix) {
				declinationMatrix.setIdentity();
				declinationMatrix.set(//
					(float) Math.cos(angle), 0, (float) Math.sin(angle), //
					0, 1, 0, //
					(float) -Math.sin(angle), 0, (float) Math.cos(angle));
			}
		}
	}

}
