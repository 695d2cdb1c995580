/*
 * Robolectric tests, run against German resources, check two kinds of launcher rules. The first
 * test drives a created activity through three steps: a permission request, a partly denied
 * result, and a request whose permission is already granted. An AtomicInteger counts how often the
 * feature callback runs. The second test builds detail objects field by field and checks that each
 * launcher's can-method changes its answer as each field is set.
 */
package de.mirorix.rules;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicInteger;

import de.mirorix.activities.TitleInputActivity;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.application.PermissionRequester.PermissionGroup;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.Ooi;
import de.mirorix.objects.OoiType;
import de.mirorix.routeguidance.RouteGuidanceLauncher;
import de.mirorix.routing.TourLauncher;
import de.mirorix.saveoffline.SaveOfflineLauncher;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de-rDE")
public class LauncherRulesTest {

    // Job: a feature asks for its permission group; a denial shows the group's message, a grant runs the feature.
    @Test
    public void permissionGroupAskDenyAndGrant() {
        // The activity is only created, not started, which is enough to call its permission
        // methods.
        TitleInputActivity activity = Robolectric.buildActivity(TitleInputActivity.class).create().get();
        // The callback only increments this counter, so its value is the number of times the
        // feature ran.
        AtomicInteger runs = new AtomicInteger();

        activity.requestPermission(PermissionGroup.TRACK_RECORDING, runs::incrementAndGet);
        // Robolectric's shadow records the last requestPermissions call, and its code and
        // permissions are fed back into the result handler below.
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // TRACK_RECORDING asks for fine location and external storage in one request, in this
        // order.
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                request.requestedPermissions);
        // The feature does not run while the request is still open.
        assertEquals(0, runs.get());

        // One grant and one denial still leave the counter at zero, so a single denied permission
        // in the group blocks the feature.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals(0, runs.get());
        // The denial toast is the group's message, one space, the permission-required text and a
        // closing period.
        assertEquals(activity.getString(R.string.Zugriff_auf_Standort_oder_externen_Speicher_nicht_moeglich) + " "
                + activity.getString(R.string.Berechtigung_erforderlich) + ".", ShadowToast.getTextOfLatestToast());

        // Camera is granted at application level before asking, so the requester finds nothing to
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.requestPermission(PermissionGroup.CAMERA, runs::incrementAndGet);
        assertEquals(1, runs.get());
        // The last recorded request is still the earlier one, so the feature ran at once without a
        // new system request.
        assertSame(request, shadowOf(activity).getLastRequestedPermission());
    }

    // Job: the details page offers navigation, tour editing and offline saving only for fitting objects.
    @Test
    public void detailActionsOfferedForFittingObjects() {
        // The tour has no geometry yet, so navigation is refused.
        DetailedTourOrPoi tour = new DetailedTourOrPoi();
        tour.setId("1500001");
        tour.setType(OoiType.TOUR);
        assertFalse(RouteGuidanceLauncher.canNavigate(RuntimeEnvironment.getApplication(), tour));
        tour.setGeometry("11.0,47.5 11.1,47.6");
        // Setting a geometry is enough to make navigation possible for a TOUR.
        assertTrue(RouteGuidanceLauncher.canNavigate(RuntimeEnvironment.getApplication(), tour));
        tour.setType(OoiType.POI);
        // With the same geometry, switching the type to POI refuses navigation again.
        assertFalse(RouteGuidanceLauncher.canNavigate(RuntimeEnvironment.getApplication(), tour));

        DetailedTourOrPoi track = new DetailedTourOrPoi();
        // The track gets an id from Ooi.createNewId and passes a null context to canEditTour.
        track.setId(Ooi.createNewId());
        track.setType(OoiType.TRACK);
        // A TRACK with a created id still cannot be edited until it has an activity id.
        assertFalse(TourLauncher.canEditTour(null, track));
        track.setActivityId("a-17");
        assertTrue(TourLauncher.canEditTour(null, track));
        tour.setActivityId("a-18");
        // The tour has an activity id but stays uneditable, so both the TRACK type and the
        // activity id count.
        assertFalse(TourLauncher.canEditTour(null, tour));

        // The tour has a geometry but no coordinates, and offline saving becomes possible only
        // once latitude and longitude are set.
        assertFalse(SaveOfflineLauncher.canSaveOffline(null, tour));
        tour.setLatitude(47.55);
        tour.setLongitude(11.05);
        assertTrue(SaveOfflineLauncher.canSaveOffline(null, tour));
    }
}
