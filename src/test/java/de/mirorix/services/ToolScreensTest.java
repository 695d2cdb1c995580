package de.mirorix.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.SensorEventBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;
import java.util.TreeSet;

import de.mirorix.Host;
import de.mirorix.activities.MainActivity;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.api.CompatibilityService;
import de.mirorix.ar.ArBackgroundView;
import de.mirorix.ar.ArTouchView;
import de.mirorix.deeplink.UrlRouter;
import de.mirorix.tools.EmergencyCallService;
import de.mirorix.views.FloatSeekBar;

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

    /** The altitude label as the altimeter's bar draws it. */
    private static String label(View altitude) {
        Canvas canvas = new Canvas();
        altitude.draw(canvas);
        return shadowOf(canvas).getDrawnTextEvent(0).text;
    }

    // Job: compass and altimeter: the compass shows the heading the field sensors give; the
    // altimeter shows the altitude of a GPS fix, and says so for a fix without altitude.
    @Test
    @Config(qualifiers = "de")
    public void compassAndAltimeterFollowSensors() throws Exception {
        SensorManager manager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor gravity = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor field = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(manager).addSensor(gravity);
        shadowOf(manager).addSensor(field);
        Activity compass = open("menu://compass");
        tilt(manager, gravity, 0f, 9.81f);
        // lying flat, north to the device's left: its top points east
        shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(field).setValues(new float[] {-20f, 0f, -40f}).setTimestamp(2).build());
        assertEquals("90°", ((TextView) compass.findViewById(R.id.compassLayerDegrees)).getText().toString());
        assertEquals("O", ((TextView) compass.findViewById(R.id.compassLayerDirection)).getText().toString());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Activity altimeter = open("menu://altimeter");
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(47.5851);
        fix.setLongitude(11.0634);
        fix.setAltitude(1341.6);
        shadowOf(locations).simulateLocation(fix);
        View altitude = altimeter.findViewById(R.id.altitude_view);
        Host.settleUntil(() -> "1342 m".equals(label(altitude)), 5000);
        assertEquals("1342 m", label(altitude));

        fix.removeAltitude();
        altimeter.findViewById(R.id.refresh_altitude_button).performClick();
        shadowOf(locations).simulateLocation(fix);
        String noAltitude = altimeter.getString(R.string.Die_GPS_Koordinate_enthaelt_keine_Hoehe);
        Host.settleUntil(() -> noAltitude.equals(ShadowToast.getTextOfLatestToast()), 5000);
        assertEquals(noAltitude, ShadowToast.getTextOfLatestToast());
    }

    /** Bearing (degrees) and distance (m) of each object dot of the live view's radar, as drawn. */
    private static List<float[]> radar(View radar, float range) {
        Canvas canvas = new Canvas();
        radar.draw(canvas);
        List<float[]> dots = new ArrayList<>();
        ShadowCanvas.CirclePaintHistoryEvent area = shadowOf(canvas).getDrawnCircle(0);
        for (int i = 1; i < shadowOf(canvas).getCirclePaintHistoryCount(); i++) {
            ShadowCanvas.CirclePaintHistoryEvent dot = shadowOf(canvas).getDrawnCircle(i);
            float dx = dot.centerX - area.centerX;
            float dy = area.centerY - dot.centerY;
            dots.add(new float[] {(float) ((Math.toDegrees(Math.atan2(dx, dy)) + 360) % 360),
                (float) Math.hypot(dx, dy) / area.radius * range});
        }
        Collections.sort(dots, (a, b) -> Float.compare(a[0], b[0]));
        return dots;
    }

    /** The titles the live view draws over the camera picture, by their place from left to right. */
    private static Map<String, Float> overlay(View touch) {
        Canvas canvas = new Canvas();
        touch.draw(canvas);
        Map<String, Float> drawn = new TreeMap<>();
        for (int i = 0; i < shadowOf(canvas).getTextHistoryCount(); i++) {
            drawn.put(shadowOf(canvas).getDrawnTextEvent(i).text, shadowOf(canvas).getDrawnTextEvent(i).x);
        }
        return drawn;
    }

    // Job: the live view of a list: around a GPS position its radar shows the objects by bearing
    // and distance, up to the range chosen on the slider; held upright facing north, the camera
    // picture shows those ahead by their bearing.
    @Test
    public void liveViewPlacesObjectsAround() throws Exception {
        // the live view asks for location and camera only
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.CAMERA);
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor gravity = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor field = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sensors).addSensor(gravity);
        shadowOf(sensors).addSensor(field);
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        Activity list = open("menu://pois/1600001,1600002,1600004,1600005,1600006");
        ListView rows = (ListView) list.findViewById(android.R.id.list);
        Host.settleUntil(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 5, 5000);
        TabLayout tabs = Host.find(list.getWindow().getDecorView(), TabLayout.class);
        assertEquals("Live-Ansicht", tabs.getTabAt(4).getText().toString());
        tabs.getTabAt(4).select();
        Host.settle(300);
        Activity live = Host.start(shadowOf(list).getNextStartedActivity(), 200);
        // range 5.9 km (the slider's 100th of 1000 steps from 1 to 50 km)
        Host.find(live.getWindow().getDecorView(), FloatSeekBar.class).setProgress(100);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(47.5700);
        here.setLongitude(11.0634);
        here.setAltitude(900);
        here.setAccuracy(5f);
        here.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(here);
        View radar = Host.find(live.getWindow().getDecorView(), ArBackgroundView.class);
        Host.settleUntil(() -> radar(radar, 5900).size() == 4, 5000);

        // Kofel, Parkplatz Laberbahn, Laber, Kloster Ettal; Schloss Linderhof (7.7 km west) is out of range
        float[][] expected = {{0f, 1679}, {18.1f, 3042}, {56.9f, 2649}, {92.8f, 2298}};
        List<float[]> dots = radar(radar, 5900);
        assertEquals(4, dots.size());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i][0], dots.get(i)[0], 0.5f);
            assertEquals(expected[i][1], dots.get(i)[1], 15f);
        }

        // upright, the camera facing north (the field points north and down)
        for (int i = 0; i < 40; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(gravity).setValues(new float[] {0f, 9.81f, 0f}).setTimestamp(i).build());
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(field).setValues(new float[] {0f, -40f, -20f}).setTimestamp(i).build());
        }
        View touch = Host.find(live.getWindow().getDecorView(), ArTouchView.class);
        Map<String, Float> drawn = overlay(touch);
        float width = touch.getWidth();
        // Kofel (due north) in the middle but for the few degrees the magnetic north lies east of
        // it, Parkplatz Laberbahn (18°) to its right, Laber (57°) and Kloster Ettal (93°) beyond the
        // right edge; Schloss Linderhof is out of range
        assertEquals(new TreeSet<>(Arrays.asList("Kloster Ettal", "Kofel", "Laber", "Parkplatz Laberbahn")), drawn.keySet());
        assertEquals(width / 2, drawn.get("Kofel"), width / 10);
        assertTrue(drawn.toString(), drawn.get("Parkplatz Laberbahn") > width * 0.6f && drawn.get("Parkplatz Laberbahn") < width);
        assertTrue(drawn.toString(), drawn.get("Laber") > width && drawn.get("Kloster Ettal") > width);
    }
}
