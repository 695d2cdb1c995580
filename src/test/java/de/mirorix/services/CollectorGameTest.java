/*
 * Checks the content collector end to end: a menu link with object ids opens the collector screen,
 * the screen's start command reaches the collector service, and simulated GPS fixes decide which
 * objects count as collected. Collected ids are read back from AppSettings for the object set
 * carried in the link's intent.
 */
package de.mirorix.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;

import de.mirorix.Host;
import de.mirorix.activities.MainActivity;
import de.mirorix.api.CompatibilityService;
import de.mirorix.application.AppSettings;
import de.mirorix.deeplink.UrlRouter;
import de.mirorix.location.LocalService;
import de.mirorix.images.ObjectSetDefinition;
import de.mirorix.tools.ContentCollectorActivity;
import de.mirorix.tools.ContentCollectorService;

@RunWith(RobolectricTestRunner.class)
public class CollectorGameTest {

    /**
     * The wall time is a fixed base plus the given seconds. Elapsed realtime is seconds plus 1, so
     * it is never zero and grows with each later fix: 0 gives 1 s and 60 gives 61 s.
     */
    private static Location at(double lat, double lon, long seconds) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(5f);
        location.setTime(1_700_000_000_000L + seconds * 1000);
        location.setElapsedRealtimeNanos((seconds + 1) * 1_000_000_000L);
        return location;
    }

    // Job: content collector from the menu: the screen starts the service, which loads the objects; a position at one counts it as collected.
    @Test
    public void collectsObjectReachedByPosition() throws Exception {
        Host.SERVER.getBaseUrl();
        // Runs first so that AppSettings and other shared singletons start from their reset state
        // rather than from an earlier test's.
        TrackRecordingTest.resetSingletons();
        // the user allowed the location, which the collector asks for, but not the storage
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        Host.bindServices(CompatibilityService.class, LocalService.class, ContentCollectorService.class);
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.settle(200);
        // The link names objects 1600001 and 1600002 with goals=2. The set read from its extra is
        // the key for the collected ids checked below.
        Intent intent = new UrlRouter().createIntent(main, "Gipfelsammler", "menu://collector?ids=1600001,1600002&goals=2");
        assertEquals(ContentCollectorActivity.class.getName(), intent.getComponent().getClassName());
        ObjectSetDefinition set = intent.getParcelableExtra("objectSetDefinition");
        // the screen's start command reaches the service before its connection, as on a device
        ActivityController<ContentCollectorActivity> controller = Robolectric.buildActivity(ContentCollectorActivity.class, intent)
                .create().start().postCreate(null).resume();
        // only the screen's start command is handed on (the shadow also lists a bare intent for the bound service)
        java.util.List<Intent> starts = new java.util.ArrayList<>();
        Intent next;
        // Drains every queued service start. Only intents carrying collector_uri are kept, and
        // they are started again, in order, before the queued services run.
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (next.hasExtra("collector_uri")) {
                starts.add(next);
            }
        }
        for (Intent start : starts) {
            RuntimeEnvironment.getApplication().startService(start);
        }
        Host.runStartedServices();
        // The screen becomes visible only after the service has received its command.
        controller.visible();
        Host.settle(1500);

        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The first fix is too far from both objects. The second, 60 s later, lies at 1600001,
        // which alone becomes collected.
        shadowOf(manager).simulateLocation(at(47.5900, 11.0800, 0));
        Host.settle(300);
        assertEquals("nothing within reach", Collections.emptySet(), AppSettings.getInstance().getCollectedIds(set));
        shadowOf(manager).simulateLocation(at(47.5832, 11.0931, 60));
        Host.settle(300);
        assertEquals(Collections.singleton("1600001"), AppSettings.getInstance().getCollectedIds(set));
    }
}
