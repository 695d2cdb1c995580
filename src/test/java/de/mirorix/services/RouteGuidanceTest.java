/*
 * Follows route guidance under Robolectric, starting from the tour details menu. After the offer
 * to save offline is declined, the started RouteGuidanceActivity is built by hand and fed
 * simulated GPS fixes through the shadow LocationManager. Its window is then scanned for the turn
 * icons and distance texts it shows. fix builds each position, texts flattens the view tree into
 * strings, and shownNow refills one shared list that both the waiting condition and the assertions
 * read. The assertions therefore check the very snapshot that ended the wait.
 */
package de.mirorix.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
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
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import de.mirorix.Host;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.routeguidance.RouteGuidanceActivity;

@RunWith(RobolectricTestRunner.class)
public class RouteGuidanceTest {

    /**
     * Location.isComplete needs time, elapsed realtime and accuracy besides the provider, so all
     * of them are set; accuracy is a fixed 5 m.
     */
    private static Location fix(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(5f);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /**
     * Walks the tree depth-first in child order. A text view gives its text, an image view with a
     * content description gives icon: plus that description, and image views without one and other
     * leaf views give nothing. Buttons and edit fields extend TextView, so they are collected as
     * text too. The list order follows the layout, and the index checks at the end rely on that.
     */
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

    /**
     * Clears and refills the caller's list rather than making a new one, and returns it so it can
     * be tested inline in a settle condition.
     */
    private static List<String> shownNow(ActivityController<RouteGuidanceActivity> controller, List<String> shown) {
        shown.clear();
        texts(controller.get().getWindow().getDecorView(), shown);
        return shown;
    }

    // Job: route guidance of a tour started from its details menu: the screen shows the next turn and its distance along the route, then the target.
    @Test
    public void guidesAlongTourToTarget() throws Exception {
        Host.SERVER.getBaseUrl();
        TrackRecordingTest.resetSingletons();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);

        // "Navigation der Tour starten", the offer to save the tour offline first answered with "Später"
        Activity details = Host.openTourDetails("Laber-Rundweg von Oberammergau");
        Host.chooseDetailsAction(details, R.string.Navigation_der_Tour_starten);
        // Waits until the newest dialog is showing and holds the save-offline hint, so the button
        // pressed next belongs to that dialog and not to an earlier one.
        Host.settleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && Host.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), details.getString(R.string.Save_Offline_Hint)) != null, 5000);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Intent intent = Host.nextStarted(details, 5000);
        assertEquals(RouteGuidanceActivity.class.getName(), intent.getComponent().getClassName());
        // Only create runs here, so Host.runStartedServices is called between onCreate and
        // onStart; the rest of the lifecycle follows on the next line.
        ActivityController<RouteGuidanceActivity> controller = Robolectric.buildActivity(RouteGuidanceActivity.class, intent).create();
        Host.runStartedServices();
        controller.start().postCreate(null).resume().visible();
        Host.settle(1000);

        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // halfway along the fourth leg (heading south-east), 186 m before the right turn south-west
        shadowOf(manager).simulateLocation(fix(47.5840, 11.0910));
        List<String> shown = new ArrayList<>();
        // List.contains compares whole strings, so the trailing space in the expected text must
        // match exactly. 186 m is 0.116 mi, which shows rounded to one decimal as 0.1 mi.
        Host.settleUntil(() -> shownNow(controller, shown).contains("In 0.1 mi "), 15000);
        assertTrue(shown.toString(), shown.contains("icon:rechts"));
        assertTrue(shown.toString(), shown.contains("In 0.1 mi "));
        // the turn after it, 944 m on; remaining 3.65 km at the tour's own pace (9.8 km in 5 h)
        assertTrue(shown.toString(), shown.contains("icon:scharf rechts"));
        // Worked: 3.65 km is 2.27 mi, shown as 2.3 mi. At 9.8 km per 5 h the pace is 1.96 km/h,
        // and 3.65 / 1.96 = 1.862 h, which is 1 h 51.7 min, shown as 1 h 52 min.
        assertTrue(shown.toString(), shown.contains("2.3 mi · 1 h 52 min"));

        // a fix 40 m before the end of the round: the target comes next
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        shadowOf(manager).simulateLocation(fix(47.59567, 11.07023));
        Host.settleUntil(() -> shownNow(controller, shown).contains("In 133 ft "), 15000);
        // The icon is first only because the traversal in texts reaches it before the distance
        // text; reordering the layout would break these index checks.
        assertEquals("icon:Ziel erreicht", shown.get(0));
        assertEquals("In 133 ft ", shown.get(1));
    }
}
