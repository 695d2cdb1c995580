package de.mirorix.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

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
import de.mirorix.ar.ArTouchView;
import de.mirorix.ar.AugmentedReality;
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

    /** The labels the camera view draws, with the point each is written at. */
    private static Map<String, PointF> labels(View view) {
        final Map<String, PointF> drawn = new HashMap<>();
        view.draw(new Canvas(Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                drawn.put(text, new PointF(x, y));
            }

            @Override
            public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
                // only the labels are read
            }
        });
        return drawn;
    }

    // Job: peak finder: a GPS fix at Kloster Ettal loads the peaks around it from the bundled peak
    // database and the camera view labels those in sight; a tap on a label opens the mountain map
    // with that peak's height and distance.
    @Test
    public void peakFinderLabelsPeaksAndOpensMap() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        AugmentedReality finder = (AugmentedReality) open("menu://peakFinder");
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(47.5690);
        fix.setLongitude(11.0940);
        fix.setAltitude(877);
        fix.setAccuracy(5f);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(fix);
        final ArTouchView camera = Host.find(finder.getWindow().getDecorView(), ArTouchView.class);
        Host.settleUntil(() -> !labels(camera).isEmpty(), 10000);
        Map<String, PointF> shown = labels(camera);
        // the camera looks north: the peaks north of Ettal are labelled
        assertTrue(shown.toString(), shown.containsKey("Hinteres Hörnle (1548 m)"));

        PointF laber = shown.get("Laber (1686 m)");
        camera.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, laber.x, laber.y - 2, 0));
        final TextView[] info = new TextView[1];
        Host.settleUntil(() -> (info[0] = (TextView) finder.findViewById(R.id.textview_mountain_map_fragment_altitude)) != null
                && info[0].length() > 0, 5000);
        assertEquals("Laber", finder.getSupportActionBar().getTitle().toString().trim());
        assertEquals("5,531 ft", info[0].getText().toString());
        assertEquals("1.2 mi", ((TextView) finder.findViewById(R.id.textview_mountain_map_fragment_distance)).getText().toString());
        assertEquals("47.58556° N", ((TextView) finder.findViewById(R.id.textview_mountain_map_fragment_latitude)).getText().toString());
    }
}
