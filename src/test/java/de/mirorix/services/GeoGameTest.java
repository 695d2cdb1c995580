/*
 * Plays a geo game from its start link. After the startup sync has stored the game, handling the
 * link opens the game's details screen, and the game service posts a notification naming the
 * current station. A simulated fix at the station marks it reached. Repeated notification taps
 * must not add location bindings, and the notification's first action stops the session. A game id
 * the app does not know starts no session.
 */
package de.mirorix.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.mirorix.Host;
import de.mirorix.activities.DetailsTabActivity;
import de.mirorix.activities.MainActivity;
import de.mirorix.api.CompatibilityService;
import de.mirorix.api.OfflineDataManager;
import de.mirorix.application.AppSettings;
import de.mirorix.deeplink.LinkActions;
import de.mirorix.location.LocalService;
import de.mirorix.location.LocationServiceConnection;
import de.mirorix.tools.GeoGamingService;

@RunWith(RobolectricTestRunner.class)
public class GeoGameTest {

    /**
     * Unlike the collector test, the wall time is based on the current clock, so each fix is dated
     * at or after now.
     */
    private static Location at(double lat, double lon, long seconds) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(5f);
        location.setTime(System.currentTimeMillis() + seconds * 1000);
        location.setElapsedRealtimeNanos((seconds + 1) * 1_000_000_000L);
        return location;
    }

    // Job: a geo game from its start link: the game's tour opens, the game service loads the first station and
    // shows it; a position at the station marks it reached.
    @Test
    public void startsGameAndReachesFirstStation() throws Exception {
        Host.SERVER.getBaseUrl();
        TrackRecordingTest.resetSingletons();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        Host.bindServices(CompatibilityService.class, LocalService.class, GeoGamingService.class);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the start's sync stores the geo games, which the game link reads
        Host.settleUntil(() -> OfflineDataManager.getInstance(main).getGeoGame("1900001") != null, 5000);

        LinkActions.handleLink(main, "startgeogame://1900001");
        // nextStarted waits up to 5000 for the activity the link starts.
        Intent intent = Host.nextStarted(main, 5000);
        assertEquals(DetailsTabActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("1900001", intent.getStringExtra("game_id"));
        Robolectric.buildActivity(DetailsTabActivity.class, intent).setup();
        // The service loads the first station in the background, so the notification may take up
        // to 15000 to appear.
        Host.settleUntil(() -> gameNotification() != null, 15000);
        assertEquals("1600001", AppSettings.getSession("1900001").getCurrentStationId());
        assertFalse(AppSettings.getSession("1900001").isStationReached());
        assertEquals("Nächste Station: Laber", gameNotification().extras.getString(Notification.EXTRA_TEXT));

        // Tapping the notification (twice, quickly) reloads the station: one position request stays bound.
        long bindings = locationBindings();
        gameNotification().contentIntent.send();
        gameNotification().contentIntent.send();
        Host.runStartedServices();
        Thread.sleep(1000);
        Host.settle(500);
        assertEquals(bindings, locationBindings());

        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // This position is the first station's, 1600001, named Laber in the notification.
        shadowOf(manager).simulateLocation(at(47.5832, 11.0931, 60));
        Host.settle(500);
        assertTrue(AppSettings.getSession("1900001").isStationReached());
        assertEquals("Laber", gameNotification().extras.getString(Notification.EXTRA_TITLE));

        // Stopped from its notification while the game's screen listens; a game the app does not know then starts nothing.
        gameNotification().actions[0].actionIntent.send();
        Host.runStartedServices();
        assertFalse(AppSettings.getSession("1900001").isStarted());
        Robolectric.buildActivity(DetailsTabActivity.class, new Intent(intent).putExtra("game_id", "1999999")).setup();
        Host.settle(1000);
        assertFalse(AppSettings.getSession("1999999").isStarted());
    }

    /**
     * Counts the bound connections that are LocationServiceConnection instances. Other bound
     * services are not counted.
     */
    private static long locationBindings() {
        return shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().stream()
                .filter(c -> c instanceof LocationServiceConnection).count();
    }

    private static Notification gameNotification() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns null while nothing is posted under this id, which is what the settleUntil wait
        // for the notification relies on.
        return shadowOf(manager).getNotification(34121);
    }
}
