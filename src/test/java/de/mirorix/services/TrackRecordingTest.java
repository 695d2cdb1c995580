/*
 * Robolectric tests of the track screen: one records simulated GPS fixes into a titled track and
 * checks that pausing stores it among "my tracks", and three import GPX files through VIEW intents
 * and check the resulting current track or the choice offered. Each test begins with setUp, which
 * clears cached singletons, grants location and storage permissions, mounts external storage and
 * binds the two services; open then drives the screen's lifecycle in a fixed order.
 * resetSingletons is also called from ToolScreensTest's open.
 */
package de.mirorix.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.Set;

import de.mirorix.Host;
import de.mirorix.activities.MainActivity;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.api.BasketHelper;
import de.mirorix.api.CompatibilityService;
import de.mirorix.deeplink.UrlRouter;
import de.mirorix.objects.BasketType;
import de.mirorix.objects.GPXTrack;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.tracking.TrackRecorderService;
import de.mirorix.tracking.TrackingTabActivity;
import de.mirorix.views.ClearableEditText;

@RunWith(RobolectricTestRunner.class)
public class TrackRecordingTest {

    @Before
    public void setUp() throws Exception {
        Host.SERVER.getBaseUrl();
        // Singletons are cleared before the services are bound, so anything the services fetch
        // through getInstance is rebuilt on this test's application.
        resetSingletons();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        // External storage reads as mounted for every test; the import test later denies location
        // but keeps the storage permissions granted just above.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Binding both services lets the screen's bindService calls connect inside the test.
        Host.bindServices(CompatibilityService.class, TrackRecorderService.class);
    }

    /** Drops the app's singletons that keep the Context of an earlier test's application. */
    static void resetSingletons() throws Exception {
        // Every listed class must declare a field named exactly "instance": getDeclaredField
        // throws NoSuchFieldException otherwise and the test fails; set(null, null) works only
        // because the field is static.
        for (Class<?> type : new Class<?>[] {de.mirorix.application.AppSettings.class, de.mirorix.api.OfflineDataManager.class,
                de.mirorix.location.LocationTracker.class, de.mirorix.format.AppServices.class,
                com.outdooractive.framework.sensor.CompassSensor.class, com.outdooractive.framework.sensors.OrientationTracker.class,
                de.mirorix.wearable.WearableConnection.class}) {
            java.lang.reflect.Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /**
     * Builds a GPS fix with 5 m accuracy; its wall time is a fixed base plus the given seconds in
     * milliseconds.
     */
    private static Location fix(double lat, double lon, double alt, long seconds) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAltitude(alt);
        location.setAccuracy(5f);
        location.setTime(1_700_000_000_000L + seconds * 1000);
        // Elapsed realtime is (seconds + 1) in nanoseconds, so it stays above zero even for the
        // fix at 0 s; the fix at 60 s gets 61_000_000_000.
        location.setElapsedRealtimeNanos((seconds + 1) * 1_000_000_000L);
        return location;
    }

    /** Opens the screen so that its service gets the start command before the connection, as on a device. */
    private static TrackingTabActivity open(Intent intent) throws InterruptedException {
        // Only onCreate runs here; the started services then run their start commands, and the
        // rest of the lifecycle follows, so each service is started before the screen connects to
        // it.
        ActivityController<TrackingTabActivity> controller = Robolectric.buildActivity(TrackingTabActivity.class, intent).create();
        Host.runStartedServices();
        controller.start().postCreate(null).resume().visible();
        Host.settle(1000);
        return controller.get();
    }

    // Job: track recording from the menu: named start, GPS fixes recorded (too close ones dropped), pause saves to "my tracks".
    @Test
    public void recordsFixesAndSavesTrack() throws Exception {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.settle(200);
        // MainActivity is built first so the router has a live Activity to build the menu intent
        // from.
        Intent intent = new UrlRouter().createIntent(main, "Track aufzeichnen", "menu://trackRecorder");
        TrackingTabActivity activity = open(intent);
        assertNotNull("blank track loaded", activity.getCurrentTrack());
        assertTrue("recorder on the wearable link that guidance shares", de.mirorix.wearable.WearableConnection.getInstance().isConnected());

        // Starting asks for a title in a dialog; the name typed and saved there becomes the
        // track's title.
        activity.startTracking();
        Host.settle(300);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((ClearableEditText) dialog.findViewById(R.id.title_input_dialog_edittext)).setText("Kofelrunde");
        dialog.findViewById(R.id.title_input_dialog_btn_save).performClick();
        Host.settle(300);

        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(fix(47.5870, 10.9980, 900, 0));
        shadowOf(manager).simulateLocation(fix(47.5880, 10.9990, 930, 60));
        // This fix lies only about 1 m from the previous one (0.00001° of latitude and longitude),
        // so it is expected to be dropped, leaving three points.
        shadowOf(manager).simulateLocation(fix(47.58801, 10.99901, 931, 70));
        // The kept fixes climb 900 to 930 to 960 m, giving the ascent of 60; each step moves
        // 0.001° north (about 111 m) and 0.001° east (about 75 m at this latitude), roughly 134 m,
        // so about 268 m in all, inside 250 to 290.
        shadowOf(manager).simulateLocation(fix(47.5890, 11.0000, 960, 120));
        Host.settle(300);

        activity.onPauseClicked();
        Host.settle(1000);
        GPXTrack track = activity.getCurrentTrack();
        assertEquals("Kofelrunde", track.getTitle());
        assertEquals(3, track.getGeometry().trim().split(" ").length);
        assertEquals(60, track.getAscent());
        assertTrue(track.getLength() > 250 && track.getLength() < 290);

        // The saved track is found by id among the "my tracks" basket elements; if several
        // matched, the last one iterated would win.
        Set<TourOrPoi> mine = BasketHelper.getBasketManager(activity).getBasketElements(BasketType.MYTRACKS.getId());
        TourOrPoi saved = null;
        for (TourOrPoi item : mine) {
            if (item.getId().equals(track.getId())) {
                saved = item;
            }
        }
        assertNotNull("track in my tracks", saved);
        assertEquals("Kofelrunde", saved.getTitle());
        assertEquals(3, ((GPXTrack) saved).getGeometry().trim().split(" ").length);
    }

    /**
     * Test GPX: one waypoint right beside the track and one far off, a subtype and ascent in the
     * extensions, an escaped ampersand in the name, and a track point with a non-numeric latitude;
     * the closing gpx tag is appended by each test so a route can be inserted before it.
     */
    private static final String GPX = "<?xml version=\"1.0\"?>\n<gpx version=\"1.1\" xmlns:outdooractive=\"x\">"
            + "<wpt lat=\"47.58805\" lon=\"10.99905\"><ele>931</ele><name>Brunnen</name></wpt>"
            + "<wpt lat=\"47.6000\" lon=\"11.1000\"><name>Weit weg</name></wpt>"
            + "<extensions><outdooractive:subtype>tourplanner</outdooractive:subtype><outdooractive:ascent>0</outdooractive:ascent></extensions>"
            + "<trk><name>Kofel &amp; Pürschling</name><desc>Rundweg</desc><trkseg>"
            + "<trkpt lat=\"47.5870\" lon=\"10.9980\"><ele>900</ele><time>2026-06-01T08:00:00Z</time></trkpt>"
            + "<trkpt lat=\"47.5880\" lon=\"10.9990\"><ele>930</ele><time>2026-06-01T08:30:00Z</time></trkpt>"
            + "<trkpt lat=\"x\" lon=\"11.0\"></trkpt>"
            + "<trkpt lat=\"47.5890\" lon=\"11.0000\"><ele>960</ele><time>2026-06-01T09:00:00Z</time></trkpt>"
            + "</trkseg></trk>";

    // Job: GPX import through a VIEW intent: name, description, track points (bad one skipped), nearby waypoint only, extensions.
    @Test
    public void importsGpxFile() throws Exception {
        java.io.File file = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "kofel.gpx");
        // The file is written to the app's cache directory and handed over by a file Uri on an
        // explicit intent.
        java.nio.file.Files.write(file.toPath(), (GPX + "</gpx>").getBytes("UTF-8"));
        Intent intent = new Intent(Intent.ACTION_VIEW, android.net.Uri.fromFile(file), RuntimeEnvironment.getApplication(), TrackingTabActivity.class);
        // the import needs the storage only: the location stays denied
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        TrackingTabActivity activity = open(intent);
        GPXTrack track = activity.getCurrentTrack();
        assertNotNull("imported", track);
        assertEquals("Kofel & Pürschling", track.getTitle());
        assertEquals("Rundweg", track.getLongText());
        // Three of the four track points remain, since the one with latitude "x" is skipped.
        assertEquals(3, track.getGeometry().trim().split(" ").length);
        assertEquals(de.mirorix.objects.OoiType.PLANNED, track.getType());
        // The first and last timed points lie 60 minutes apart, which gives 3600 seconds.
        assertEquals(3600, track.getRecordingTime());
        // Only the waypoint next to the track is kept; the one far away is dropped.
        assertEquals(1, track.getGpxWaypoints().size());
        assertEquals("Brunnen", track.getGpxWaypoints().get(0).getTitle());
        assertEquals(47.588, track.getGpxWaypoints().get(0).getLatitude(), 1e-9);
    }

    // Job: GPX import of a file whose ascent extension has decimals: the ascent is not set to the parse failure marker.
    @Test
    public void importsGpxWithDecimalAscent() throws Exception {
        java.io.File file = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "ascent.gpx");
        // The ascent 0 is replaced by 60.5, so the value is no longer a whole number.
        java.nio.file.Files.write(file.toPath(), (GPX.replace(">0</outdooractive:ascent>", ">60.5</outdooractive:ascent>") + "</gpx>").getBytes("UTF-8"));
        TrackingTabActivity activity = open(new Intent(Intent.ACTION_VIEW, android.net.Uri.fromFile(file), RuntimeEnvironment.getApplication(), TrackingTabActivity.class));
        GPXTrack track = activity.getCurrentTrack();
        assertNotNull("imported", track);
        // Integer.MAX_VALUE is the value the test treats as the parse failure marker.
        assertTrue("ascent " + track.getAscent(), track.getAscent() != Integer.MAX_VALUE);
    }

    // Job: GPX import of a file with several tracks: the screen offers their names, led by "merge all tracks".
    @Test
    public void offersChoiceForSeveralTracks() throws Exception {
        java.io.File two = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "two.gpx");
        // A route named Abstieg is added before the closing tag, so the file holds two tracks.
        java.nio.file.Files.write(two.toPath(), (GPX + "<rte><name>Abstieg</name><rtept lat=\"47.589\" lon=\"11.0\"/></rte></gpx>").getBytes("UTF-8"));
        TrackingTabActivity chooser = open(new Intent(Intent.ACTION_VIEW, android.net.Uri.fromFile(two), RuntimeEnvironment.getApplication(), TrackingTabActivity.class));
        java.util.List<String> offered = new java.util.ArrayList<>();
        // Items are gathered from each shown dialog in turn, keeping their order.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            listItems(shown.getWindow().getDecorView(), offered);
        }
        assertEquals(java.util.Arrays.asList("Alle Tracks zusammenführen", "Kofel & Pürschling", "Abstieg"), offered);
        // The current track stays null until one of the offered entries is picked.
        assertEquals("nothing imported before the choice", null, chooser.getCurrentTrack());
    }

    /**
     * Walks the view tree depth first and appends the text of every list row it finds; a ListView
     * is tested before ViewGroup because it is one, and its children are not walked.
     */
    private static void listItems(android.view.View view, java.util.List<String> out) {
        if (view instanceof android.widget.ListView) {
            android.widget.ListAdapter adapter = ((android.widget.ListView) view).getAdapter();
            // A ListView without an adapter contributes no rows.
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                android.view.View row = adapter.getView(i, null, (android.widget.ListView) view);
                // A row that is itself a TextView gives its text directly; any other row must
                // contain android.R.id.text1, or the lookup returns null and the call throws.
                out.add(row instanceof android.widget.TextView ? ((android.widget.TextView) row).getText().toString()
                        : ((android.widget.TextView) row.findViewById(android.R.id.text1)).getText().toString());
            }
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                listItems(((android.view.ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
