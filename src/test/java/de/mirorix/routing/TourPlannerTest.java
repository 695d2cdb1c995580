package de.mirorix.routing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.outdooractive.framework.menu.MenuTreeNode;
import com.outdooractive.geo.GeoAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;
import java.util.Set;

import de.mirorix.Host;
import de.mirorix.activities.AToBActivity;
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
        // Reading Host.SERVER initialises Host when this class loads, before any test method runs;
        // the port value itself is discarded.
        Host.SERVER.getPort();
    }

    // Job: a new tour is planned from the app's launcher: the activity is chosen, start and end
    // are picked on the map, the route is calculated by the API and the tour lands in "my tours",
    // from where it opens in the planner again for editing.
    @Test
    public void planAndSaveNewTour() throws Exception {
        // Bound before the launcher is built, because setup() runs create, start and resume right
        // away.
        Host.bindServices(CompatibilityService.class);
        Activity list = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.settle(500);
        TourLauncher.loadTourForResult(list);
        Host.settle(1000);
        ShadowActivity.IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
        // 435 is the request code for planning a new tour; editing an existing one uses 433
        // further down.
        assertEquals(435, started.requestCode);
        assertEquals(TourPlannerActivity.class.getName(), started.intent.getComponent().getClassName());

        // The planner is built from the very intent the launcher started, so its extras reach the
        // activity.
        ActivityController<TourPlannerActivity> controller = Robolectric.buildActivity(TourPlannerActivity.class, started.intent).setup();
        TourPlannerActivity planner = controller.get();
        Host.settle(300);

        // the activity: the chooser lists the activities, the second one is taken
        planner.findViewById(R.id.fragment_tourplanning_main_activity).performClick();
        // Each getNextStartedActivity call takes the next started intent off the queue, so read it
        // right after the click that starts it.
        Intent chooser = shadowOf(planner).getNextStartedActivity();
        assertEquals(GroupedMenuActivity.class.getName(), chooser.getComponent().getClassName());
        MenuTreeNode menu = chooser.getParcelableExtra("menu_tree");
        // The second entry under the first group; its key is expected later as the saved tour's
        // activity id.
        MenuTreeNode chosen = menu.getChild(0).getChild(1);
        // The result is delivered against the chooser intent, so it reaches the planner's
        // onActivityResult for that request.
        shadowOf(planner).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra("menu_tree", chosen));
        Host.settle(1000);

        // start and end are added in the way point list, each picked on the map
        planner.findViewById(R.id.fragment_tourplanning_main_open_waypoints).performClick();
        Host.settle(200);
        // Latitude, longitude pairs. They are about 4.4 km apart in a straight line (0.02° north
        // is about 2.2 km, 0.05° east about 3.8 km at this latitude), so any route between them is
        // longer than the 3000 m checked below.
        double[][] points = {{47.5700, 10.9700}, {47.5900, 11.0200}};
        for (double[] point : points) {
            // Every loop opens a fresh map picker, and its intent must be taken before the next
            // add.
            shadowOf(planner).clickMenuItem(R.id.add_menu_item);
            Intent picker = shadowOf(planner).getNextStartedActivity();
            assertEquals(GMapActivity.class.getName(), picker.getComponent().getClassName());
            assertTrue(picker.getBooleanExtra("MAPMODE_LOCATION_SELECTION", false));
            shadowOf(planner).receiveResult(picker, Activity.RESULT_OK,
                    new Intent().putExtra("geoAddress", new GeoAddress(point[0], point[1])));
            Host.settle(200);
        }
        // Leaves the way point list so the main screen shows the counter "(2)".
        planner.onBackPressed();
        Host.settle(200);
        assertEquals(planner.getString(R.string.Wegpunkte) + " (2)",
                ((TextView) planner.findViewById(R.id.fragment_tourplanning_main_open_waypoints)).getText().toString());

        // saving routes the tour through the API and stores it in "my tours"
        ((EditText) planner.findViewById(R.id.fragment_tourplanning_main_title_edit)).setText("Zum Kofel");
        // 1 is a plain menu item id here, not an R.id.
        shadowOf(planner).clickMenuItem(1);
        // Allows time for the routing request before the basket is read.
        Host.settle(3000);

        Set<String> ids = BasketHelper.getBasketManager(planner).getContentIds(BasketType.MYTOURS.getId());
        // Exactly one entry, so "my tours" must hold nothing else when this test starts.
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
        // Built from the edit intent, so title and way points must come from the saved tour.
        TourPlannerActivity editor = Robolectric.buildActivity(TourPlannerActivity.class, started.intent).setup().get();
        Host.settle(300);
        assertEquals("Zum Kofel", ((EditText) editor.findViewById(R.id.fragment_tourplanning_main_title_edit)).getText().toString());
        assertEquals(editor.getString(R.string.Wegpunkte) + " (2)",
                ((TextView) editor.findViewById(R.id.fragment_tourplanning_main_open_waypoints)).getText().toString());
    }

    // Job: on the A-to-B map the compass opens over the map, hiding the inputs, and a tap on it
    // closes it again and brings the inputs back.
    @Test
    public void compassOnRouteMapClosesAgain() throws Exception {
        final AToBActivity atob = openAToB();
        View compassButton = atob.findViewById(R.id.btnCompass);
        compassButton.performClick();
        Host.settle(300);
        assertEquals(View.GONE, atob.findViewById(R.id.atob_input_layout).getVisibility());

        // the compass panel is the last view added to the map fragment's root
        View panel = null;
        for (Fragment fragment : atob.getSupportFragmentManager().getFragments()) {
            for (Fragment child : fragment.getChildFragmentManager().getFragments()) {
                if (child.getView() instanceof android.view.ViewGroup) {
                    android.view.ViewGroup root = (android.view.ViewGroup) child.getView();
                    if (root.findViewById(R.id.btnCompass) != null) {
                        panel = root.getChildAt(root.getChildCount() - 1);
                    }
                }
            }
        }
        panel.performClick();
        Host.settle(300);
        assertEquals(View.VISIBLE, atob.findViewById(R.id.atob_input_layout).getVisibility());
        assertFalse(atob.isFinishing());
    }

    /** The A-to-B map as a user opens it: tour planner menu, activity "Wandern". */
    private static AToBActivity openAToB() throws Exception {
        final Activity menu = Host.open("menu://tourPlanner", 300);
        RecyclerView list = Host.find(menu.getWindow().getDecorView(), RecyclerView.class);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only rows currently laid out are children of the RecyclerView; if no visible row
            // reads "Wandern", nothing is clicked.
            if (Host.find(list.getChildAt(i), TextView.class).getText().toString().equals("Wandern")) {
                list.getChildAt(i).performClick();
            }
        }
        Host.settle(300);
        return (AToBActivity) Host.start(shadowOf(menu).getNextStartedActivity(), 500);
    }

    /** The map of a screen: the map fragment's map, as its view shows it. */
    private static GoogleMap map(FragmentManager fragments) {
        for (Fragment fragment : fragments.getFragments()) {
            if (fragment instanceof SupportMapFragment) {
                // A one-element array, because the lambda can only capture an effectively final
                // local.
                final GoogleMap[] map = new GoogleMap[1];
                ((SupportMapFragment) fragment).getMapAsync(m -> map[0] = m);
                // Runs the pending map callback; without it map[0] would still be null on return.
                shadowOf(Looper.getMainLooper()).idle();
                return map[0];
            }
            // Depth first through child fragments; the first map found wins, and null means none
            // on this screen.
            GoogleMap inner = map(fragment.getChildFragmentManager());
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }

    // Job: A-to-B routing from the tour planner menu: the activity is chosen, the start is pressed on
    // the map and named by a reverse look-up, the end is found by its name; the API computes the
    // route between them, which is drawn with its length.
    @Test
    public void routesFromMapPointToSearchedPlace() throws Exception {
        final AToBActivity atob = openAToB();
        final GoogleMap map = map(atob.getSupportFragmentManager());
        map.performMapLongClick(new LatLng(47.5960, 11.0760));
        final EditText start = Host.find(atob.findViewById(R.id.atob_start_input), EditText.class);
        // The start text is filled later by the reverse look-up; wait up to 5 s.
        Host.settleUntil(() -> start.length() > 0, 5000);
        assertEquals("Oberammergau", start.getText().toString());

        final EditText end = Host.find(atob.findViewById(R.id.atob_end_input), EditText.class);
        end.setText("Unterammergau");
        end.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The route is drawn only once the API answers; wait up to 10 s for a polyline.
        Host.settleUntil(() -> !map.getPolylines().isEmpty(), 10000);
        assertEquals("Unterammergau", end.getText().toString());
        List<LatLng> line = map.getPolylines().get(0).getPoints();
        // A tolerance of 1e-4° is about 11 m north–south and about 7.5 m east–west here, so the
        // line must start at the pressed point.
        assertEquals(47.5960, line.get(0).latitude, 1e-4);
        assertEquals(11.0760, line.get(0).longitude, 1e-4);
        // The line ends at the searched place, not at a point pressed on the map.
        assertEquals(47.61, line.get(line.size() - 1).latitude, 1e-4);
        assertEquals(11.005, line.get(line.size() - 1).longitude, 1e-4);
        assertEquals(View.VISIBLE, atob.findViewById(R.id.atob_start_navigation_button).getVisibility());
    }
}
