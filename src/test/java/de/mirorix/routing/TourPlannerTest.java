package de.mirorix.routing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.outdooractive.framework.menu.MenuTreeNode;
import com.outdooractive.geo.GeoAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Set;

import de.mirorix.Host;
import de.mirorix.activities.GMapActivity;
import de.mirorix.activities.GroupedMenuActivity;
import de.mirorix.activities.MainActivity;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.api.BasketHelper;
import de.mirorix.api.CompatibilityService;
import de.mirorix.objects.BasketType;
import de.mirorix.objects.DetailedTourOrPoi;

@RunWith(RobolectricTestRunner.class)
public class TourPlannerTest {

    static {
        Host.SERVER.getPort();
    }

    // Job: a new tour is planned from the app's launcher: the activity is chosen, start and end
    // are picked on the map, the route is calculated by the API and the tour lands in "my tours",
    // from where it opens in the planner again for editing.
    @Test
    public void planAndSaveNewTour() throws Exception {
        Host.bindServices(CompatibilityService.class);
        Activity list = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.settle(500);
        TourLauncher.loadTourForResult(list);
        Host.settle(1000);
        ShadowActivity.IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(435, started.requestCode);
        assertEquals(TourPlannerActivity.class.getName(), started.intent.getComponent().getClassName());

        ActivityController<TourPlannerActivity> controller = Robolectric.buildActivity(TourPlannerActivity.class, started.intent).setup();
        TourPlannerActivity planner = controller.get();
        Host.settle(300);

        // the activity: the chooser lists the activities, the second one is taken
        planner.findViewById(R.id.fragment_tourplanning_main_activity).performClick();
        Intent chooser = shadowOf(planner).getNextStartedActivity();
        assertEquals(GroupedMenuActivity.class.getName(), chooser.getComponent().getClassName());
        MenuTreeNode menu = chooser.getParcelableExtra("menu_tree");
        MenuTreeNode chosen = menu.getChild(0).getChild(1);
        shadowOf(planner).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra("menu_tree", chosen));
        Host.settle(1000);

        // start and end are added in the way point list, each picked on the map
        planner.findViewById(R.id.fragment_tourplanning_main_open_waypoints).performClick();
        Host.settle(200);
        double[][] points = {{47.5700, 10.9700}, {47.5900, 11.0200}};
        for (double[] point : points) {
            shadowOf(planner).clickMenuItem(R.id.add_menu_item);
            Intent picker = shadowOf(planner).getNextStartedActivity();
            assertEquals(GMapActivity.class.getName(), picker.getComponent().getClassName());
            assertTrue(picker.getBooleanExtra("MAPMODE_LOCATION_SELECTION", false));
            shadowOf(planner).receiveResult(picker, Activity.RESULT_OK,
                    new Intent().putExtra("geoAddress", new GeoAddress(point[0], point[1])));
            Host.settle(200);
        }
        planner.onBackPressed();
        Host.settle(200);
        assertEquals(planner.getString(R.string.Wegpunkte) + " (2)",
                ((TextView) planner.findViewById(R.id.fragment_tourplanning_main_open_waypoints)).getText().toString());

        // saving routes the tour through the API and stores it in "my tours"
        ((EditText) planner.findViewById(R.id.fragment_tourplanning_main_title_edit)).setText("Zum Kofel");
        shadowOf(planner).clickMenuItem(1);
        Host.settle(3000);

        Set<String> ids = BasketHelper.getBasketManager(planner).getContentIds(BasketType.MYTOURS.getId());
        assertEquals(1, ids.size());
        DetailedTourOrPoi saved = BasketHelper.getBasketManager(planner).find(ids.iterator().next());
        assertEquals("Zum Kofel", saved.getTitle());
        assertEquals(chosen.getKey(), saved.getActivityId());
        Route route = RouteStore.loadRoute(saved.getId());
        assertEquals(2, route.getWaypoints().size());
        assertTrue(route.isValid());
        assertTrue(route.getLength() > 3000);
        assertEquals(Activity.RESULT_OK, shadowOf(planner).getResultCode());

        // the own tour is edited in the planner again (request 433), but not from inside it
        assertFalse(TourLauncher.canEditTour(planner, saved));
        assertTrue(TourLauncher.canEditTour(list, saved));
        TourLauncher.openEditTour(list, saved);
        Host.settle(1000);
        started = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(433, started.requestCode);
        assertEquals(saved.getId(), started.intent.getStringExtra("tour_id"));
        TourPlannerActivity editor = Robolectric.buildActivity(TourPlannerActivity.class, started.intent).setup().get();
        Host.settle(300);
        assertEquals("Zum Kofel", ((EditText) editor.findViewById(R.id.fragment_tourplanning_main_title_edit)).getText().toString());
        assertEquals(editor.getString(R.string.Wegpunkte) + " (2)",
                ((TextView) editor.findViewById(R.id.fragment_tourplanning_main_open_waypoints)).getText().toString());
    }
}
