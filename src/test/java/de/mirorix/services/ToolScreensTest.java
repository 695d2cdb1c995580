package de.mirorix.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

import de.mirorix.Host;
import de.mirorix.activities.MainActivity;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.api.CompatibilityService;
import de.mirorix.deeplink.UrlRouter;
import de.mirorix.tools.EmergencyCallService;

@RunWith(RobolectricTestRunner.class)
public class ToolScreensTest {

    private static Activity open(String url) throws Exception {
        Host.SERVER.getBaseUrl();
        TrackRecordingTest.resetSingletons();
        Host.bindServices(CompatibilityService.class);
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.settle(200);
        Intent intent = new UrlRouter().createIntent(main, null, url);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        return activity;
    }

    // Job: emergency call: the call button opens the dialer with 112 and starts the position notification service.
    @Test
    public void emergencyCallDials112() throws Exception {
        Activity activity = open("menu://emergencyCall");
        activity.findViewById(R.id.emergencyCallButton).performClick();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:112", dial.getDataString());
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull(service);
        assertEquals(EmergencyCallService.class.getName(), service.getComponent().getClassName());
        assertEquals(activity.getString(R.string.Keine_Standortermittlung_moeglich), service.getStringExtra("extra_location_string"));
    }

    private static void tilt(SensorManager manager, Sensor sensor, float y, float z) {
        shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensor).setValues(new float[] {0f, y, z}).setTimestamp(1).build());
    }

    // Job: slope angle screen shows the smoothed accelerometer angle, red from 30 degrees.
    @Test
    public void slopeAngleFollowsAccelerometer() throws Exception {
        SensorManager manager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(manager).addSensor(sensor);
        Activity activity = open("menu://slopeAngle");
        TextView angle = (TextView) ((ViewGroup) activity.findViewById(R.id.fragment_container)).getChildAt(0);
        assertEquals("–", angle.getText().toString());

        tilt(manager, sensor, 5.66f, 8.0f);
        assertEquals("35°", angle.getText().toString());
        assertEquals(Color.rgb(200, 30, 30), angle.getCurrentTextColor());
        // laid flat: the filter moves the shown angle only part of the way
        tilt(manager, sensor, 0f, 9.81f);
        assertEquals("30°", angle.getText().toString());
        assertEquals(Color.rgb(200, 30, 30), angle.getCurrentTextColor());
        tilt(manager, sensor, 0f, 9.81f);
        assertEquals("26°", angle.getText().toString());
        assertEquals(Color.DKGRAY, angle.getCurrentTextColor());
    }
}
