/*
 * Drives the main screen's navigation list and the map screen reached from it. rowTitles and
 * panelTitles read a RecyclerView's rows without relying on layout: each row gets a fresh view
 * holder, is bound at its position, and its title view is read. One test rebuilds the expected
 * top-level titles from the resource array. Another clicks rows and inspects the intents
 * MainActivity starts. The last clicks a map category and waits for the markers to appear.
 */
package de.mirorix.screens;

import static de.mirorix.Host.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import de.mirorix.Host;
import de.mirorix.activities.GMapActivity;
import de.mirorix.activities.MainActivity;
import de.mirorix.activities.SubmenuNavigationActivity;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.deeplink.MenuItem2;

@RunWith(RobolectricTestRunner.class)
public class MenuScreensTest {

    static {
        // Runs once when the class loads. The returned URL is unused, so only the call itself
        // matters.
        Host.SERVER.getBaseUrl();
    }

    /**
     * Covers every adapter position, including rows not laid out on screen, because it binds a new
     * holder per position instead of reading child views.
     */
    private static List<String> rowTitles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(i));
            list.getAdapter().bindViewHolder(holder, i);
            titles.add(((TextView) holder.itemView.findViewById(R.id.navigation_list_item_title)).getText().toString());
        }
        return titles;
    }

    // Job: the start shows the main menu built from R.array.navigationItems, a submenu entry
    // taking its following entries as children.
    @Test
    public void startShowsMainMenuFromNavigationItems() throws Exception {
        MainActivity main = startMain();
        String[] entries = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.navigationItems);
        List<String> expected = new ArrayList<>();
        int skip = 0;
        for (String entry : entries) {
            String[] parts = entry.split("\\|");
            if (skip > 0) {
                skip--;
                continue;
            }
            expected.add(parts[0]);
            if (parts[1].startsWith("submenu://")) {
                skip = Integer.parseInt(parts[1].substring("submenu://".length()));
            }
        }
        RecyclerView list = (RecyclerView) main.findViewById(R.id.recycler_view);
        assertNotNull(list);
        assertTrue(list.isShown());
        assertEquals(expected, rowTitles(list));
        assertTrue(list.getChildCount() > 0);
        // Child 0 is the first laid-out row, so the first top-level entry is expected to be on
        // screen as "Touren".
        assertEquals("Touren", ((TextView) list.getChildAt(0).findViewById(R.id.navigation_list_item_title)).getText().toString());
        assertFalse(main.isFinishing());
    }

    // Job: clicking an entry of MainActivity's list starts its screen (link through the app's link
    // task, submenu entries in SubmenuNavigationActivity with their children).
    @Test
    public void clickingMenuEntryStartsItsScreen() throws Exception {
        MainActivity main = startMain();
        RecyclerView list = (RecyclerView) main.findViewById(R.id.recycler_view);
        List<String> titles = rowTitles(list);

        // Before any scrolling, the child index equals the adapter position for the first rows, so
        // the title's index picks the right child. The click starts its screen only after
        // Host.settle. Only then is the next started activity read.
        list.getChildAt(titles.indexOf("Touren")).performClick();
        Host.settle(300);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertNotNull(started);
        assertEquals("de.mirorix.activities.DetailListTabActivity", started.getComponent().getClassName());
        assertEquals("Touren", started.getStringExtra("headerText"));
        assertEquals("TOUR", started.getStringExtra("treeType"));

        int tools = titles.indexOf("Werkzeuge");
        list.scrollToPosition(tools);
        // Measures and lays out the list at 320 by 2000 pixels after scrolling, so a child view
        // exists for the Werkzeuge position. The loop matches children by adapter position because
        // child indexes shift once the list has scrolled.
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 2000);
        View row = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAdapterPosition(list.getChildAt(i)) == tools) {
                row = list.getChildAt(i);
            }
        }
        assertNotNull(row);
        row.performClick();
        Host.settle(100);
        started = shadowOf(main).getNextStartedActivity();
        assertEquals(SubmenuNavigationActivity.class.getName(), started.getComponent().getClassName());
        MenuItem2 submenu = started.getParcelableExtra("navigationMenu");
        // The submenu is passed as a parcelled MenuItem2 with 10 children, the first being the
        // track recorder.
        assertEquals(10, submenu.getChildCount());
        assertEquals("menu://trackRecorder", submenu.getChild(0).getUrl());
    }

    // Job: the main menu's "Karte" opens the map; its content panel lists the configured
    // categories, and a category checked there puts markers for its objects in view on the map.
    @Test
    public void mapEntryShowsMarkersOfCheckedCategory() throws Exception {
        MainActivity main = startMain();
        RecyclerView menu = (RecyclerView) main.findViewById(R.id.recycler_view);
        menu.getChildAt(rowTitles(menu).indexOf("Karte")).performClick();
        Host.settle(300);
        // Host.start launches the intent that the Karte click produced. The panel is looked up
        // inside the map's content-panel container.
        Activity map = Host.start(shadowOf(main).getNextStartedActivity(), 200);
        assertEquals(GMapActivity.class, map.getClass());
        RecyclerView panel = Host.find(map.findViewById(R.id.map_content_panel_fragment_container), RecyclerView.class);
        // Waits up to 5000 for categories to load, until the panel lists "Hütte".
        Host.settleUntil(() -> panel.getAdapter().getItemCount() > 0 && panelTitles(panel).contains("Hütte"), 5000);
        for (int i = 0; i < panel.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = panel.getAdapter().createViewHolder(panel, panel.getAdapter().getItemViewType(i));
            panel.getAdapter().bindViewHolder(holder, i);
            // Clicks the itemView of a newly bound holder, so the click relies on a listener
            // attached during binding, not on a laid-out row.
            if (((TextView) holder.itemView.findViewById(R.id.map_content_panel_list_item_title)).getText().toString().equals("Hütte")) {
                holder.itemView.performClick();
            }
        }
        // A one-element array lets the getMapAsync callback store the map from inside the lambda.
        // The map fragment is looked for among the child fragments of each top-level fragment.
        GoogleMap[] googleMap = new GoogleMap[1];
        for (Fragment fragment : ((FragmentActivity) map).getSupportFragmentManager().getFragments()) {
            for (Fragment child : fragment.getChildFragmentManager().getFragments()) {
                if (child instanceof SupportMapFragment) {
                    ((SupportMapFragment) child).getMapAsync(ready -> googleMap[0] = ready);
                }
            }
        }
        Host.settleUntil(() -> googleMap[0] != null && !googleMap[0].getMarkers().isEmpty(), 5000);
        List<String> markers = new ArrayList<>();
        for (Marker marker : googleMap[0].getMarkers()) {
            markers.add(marker.getTitle());
        }
        // Exactly one marker is expected. Any other checked category, or objects outside the view,
        // would add titles and make the list unequal.
        assertEquals(Arrays.asList("August-Schuster-Haus"), markers);
    }

    /**
     * Reads titles the same way as rowTitles, but from the map panel's item title view.
     */
    private static List<String> panelTitles(RecyclerView panel) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < panel.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = panel.getAdapter().createViewHolder(panel, panel.getAdapter().getItemViewType(i));
            panel.getAdapter().bindViewHolder(holder, i);
            titles.add(((TextView) holder.itemView.findViewById(R.id.map_content_panel_list_item_title)).getText().toString());
        }
        return titles;
    }
}
