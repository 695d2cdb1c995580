/*
 * Opens the screen behind each link-bearing entry of the main menu and the "more" menu, and checks
 * that it comes up with visible content. Entries are read from the two string-array resources and
 * split on "|" into title and link. Submenu entries are skipped, and the rest are routed through
 * UrlRouter. The ordered map of expected targets is checked against the actual activity, or
 * against the action for intents without a component. Its key order must match the order in which
 * the links appear across both arrays.
 */
package de.mirorix.screens;

import static de.mirorix.Host.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import de.mirorix.Host;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.deeplink.UrlRouter;

@RunWith(RobolectricTestRunner.class)
public class MenuEntriesScreensTest {

    static {
        // Runs once when the class loads. The returned URL is unused, so only the call itself
        // matters.
        Host.SERVER.getBaseUrl();
    }

    // Job: every main-menu and "more" menu entry opens its screen through UrlRouter; the screen
    // shows content and stays open.
    @Test
    public void everyMenuEntryOpensItsScreen() throws Exception {
        startMain();
        // A LinkedHashMap keeps insertion order. That lets the final comparison check the order of
        // the links as well as the set of links.
        Map<String, String> expected = new LinkedHashMap<>();
        String a = "de.mirorix.activities.";
        expected.put("shortcut://tour/all", a + "DetailListTabActivity");
        expected.put("shortcut://poi/all", a + "DetailListTabActivity");
        expected.put("shortcut://hut/all", a + "DetailListTabActivity");
        expected.put("menu://map", a + "GMapActivity");
        expected.put("shortcut://event/all", a + "DetailListTabActivity");
        expected.put("shortcut://offer/all", a + "DetailListTabActivity");
        expected.put("menu://conditions", "de.mirorix.community.ConditionActivity");
        expected.put("menu://skiresortsList", a + "DetailListTabActivity");
        expected.put("menu://snowreport", a + "DetailListTabActivity");
        expected.put("menu://weatherFavourites", a + "WeatherFavoritesActivity");
        expected.put("menu://avalancheReportList", a + "AvalancheReportActivity");
        expected.put("menu://trackRecorder", "de.mirorix.tracking.TrackingTabActivity");
        expected.put("menu://tourPlanner", a + "SubmenuNavigationActivity");
        expected.put("menu://compass", "de.mirorix.tools.CompassActivity");
        expected.put("menu://altimeter", "de.mirorix.tools.AltimeterActivity");
        expected.put("menu://slopeAngle", "de.mirorix.tools.SlopeAngleActivity");
        expected.put("menu://peakFinder", "de.mirorix.ar.AugmentedReality");
        expected.put("menu://qrCodeReader", "de.mirorix.qrcode.QRCodeHelpActivity");
        expected.put("menu://emergencyCall", "de.mirorix.tools.EmergencyCallActivity");
        expected.put("menu://signErrorReport", "de.mirorix.tools.ShortcomingsDetectiveActivity");
        expected.put("menu://geogames", "de.mirorix.tools.GeoGamingActivity");
        expected.put("menu://myTracks", a + "DetailListTabActivity");
        expected.put("menu://memos", a + "DetailListTabActivity");
        expected.put("menu://favourites", a + "FavoritesBasketsActivity");
        expected.put("menu://recent", a + "DetailListTabActivity");
        expected.put("menu://community", "de.mirorix.community.CommunityActivity");
        expected.put("menu://offlineSettings", a + "SettingsActivity");
        expected.put("menu://info", a + "SubmenuNavigationActivity");
        expected.put("menu://help", a + "WebViewActivity");
        expected.put("menu://about", a + "WebViewActivity");
        expected.put("menu://generalTerms", a + "FragmentDisplayActivity");
        expected.put("menu://feedback", Intent.ACTION_SEND);

        List<String> seen = new ArrayList<>();
        // The navigation items are read before the "more" items. The expected keys are listed in
        // that same combined order.
        for (int array : new int[] {R.array.navigationItems, R.array.menuMoreItems}) {
            for (String entry : RuntimeEnvironment.getApplication().getResources().getStringArray(array)) {
                String[] parts = entry.split("\\|");
                if (parts[1].startsWith("submenu://")) {
                    continue;
                }
                seen.add(parts[1]);
                Intent intent = new UrlRouter().createIntent(RuntimeEnvironment.getApplication(), parts[0], parts[1]);
                assertNotNull(parts[1], intent);
                // An intent with no component, such as the feedback send intent, is compared by
                // action instead of by class name.
                if (intent.getComponent() == null) {
                    assertEquals(parts[1], expected.get(parts[1]), intent.getAction());
                    continue;
                }
                assertEquals(parts[1], expected.get(parts[1]), intent.getComponent().getClassName());
                @SuppressWarnings("unchecked")
                Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
                Activity screen = Robolectric.buildActivity(type, intent).setup().get();
                Host.settle(0);
                assertFalse(parts[1], screen.isFinishing());
                ViewGroup content = (ViewGroup) screen.findViewById(android.R.id.content);
                assertTrue(parts[1], content.getChildCount() > 0 && content.getChildAt(0).isShown());
            }
        }
        // Fails if a menu link is missing from the expected map, if a link is expected but not in
        // either array, or if the order differs.
        assertEquals(new ArrayList<>(expected.keySet()), seen);
    }
}
