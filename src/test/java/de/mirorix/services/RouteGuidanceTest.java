package de.mirorix.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import de.mirorix.Host;
import de.mirorix.api.CompatibilityService;
import de.mirorix.deeplink.ActivityHelper;
import de.mirorix.routeguidance.GuidanceInput;
import de.mirorix.routeguidance.RouteGuidanceActivity;
import de.mirorix.routeguidance.RouteGuidanceService;

@RunWith(RobolectricTestRunner.class)
public class RouteGuidanceTest {

    private static Location fix(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(5f);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        return location;
    }

    private static void texts(View view, List<String> out) {
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ImageView && view.getContentDescription() != null) {
            out.add("icon:" + view.getContentDescription());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private static List<String> shownNow(ActivityController<RouteGuidanceActivity> controller, List<String> shown) {
        shown.clear();
        texts(controller.get().getWindow().getDecorView(), shown);
        return shown;
    }

    // Job: route guidance of a tour: the screen shows the next turn and its distance along the route, then the target.
    @Test
    public void guidesAlongTourToTarget() throws Exception {
        Host.SERVER.getBaseUrl();
        TrackRecordingTest.resetSingletons();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        Host.bindServices(CompatibilityService.class, RouteGuidanceService.class);

        // the intent as RouteGuidanceLauncher.launchGuidance builds it: north 222 m, then right (east) 226 m
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RouteGuidanceActivity.class);
        intent.putExtra("guidanceinput", new GuidanceInput("1500001", "Kofelrunde",
                "10.9980,47.5870 10.9980,47.5890 11.0010,47.5890", 448, 3600));
        ActivityHelper.putHeaderText(intent, "Kofelrunde");
        ActivityController<RouteGuidanceActivity> controller = Robolectric.buildActivity(RouteGuidanceActivity.class, intent).create();
        Host.runStartedServices();
        controller.start().postCreate(null).resume().visible();
        Host.settle(1000);

        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(fix(47.5875, 10.9980));
        List<String> shown = new ArrayList<>();
        Host.settleUntil(() -> shownNow(controller, shown).contains("In 0.1 mi "), 15000);
        assertTrue(shown.toString(), shown.contains("icon:rechts"));
        assertTrue(shown.toString(), shown.contains("In 0.1 mi "));
        // remaining distance and time at the route's own pace (448 m in an hour)
        assertTrue(shown.toString(), shown.contains("0.2 mi · 53 min"));

        // a fix near the end: the target comes next
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        shadowOf(manager).simulateLocation(fix(47.5890, 11.0005));
        Host.settleUntil(() -> shownNow(controller, shown).contains("In 123 ft "), 15000);
        assertEquals("icon:Ziel erreicht", shown.get(0));
        assertEquals("In 123 ft ", shown.get(1));
    }
}
