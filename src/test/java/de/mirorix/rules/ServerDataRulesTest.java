/*
 * Robolectric tests read server data through the OfflineDataManager singleton and check how that
 * data reaches the screen. regionPage renders a region description into a WebView with
 * RegionTemplate and returns the HTML that Robolectric recorded from loadDataWithBaseURL. The
 * region test compares a protected area with a town. The avalanche test walks from the report to
 * its regions, the danger map and the five-day history.
 */
package de.mirorix.rules;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.Map;

import de.mirorix.Host;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.api.OfflineDataManager;
import de.mirorix.objects.AvalancheReport;
import de.mirorix.objects.RegionDescription;
import de.mirorix.template.RegionTemplate;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de-rDE")
public class ServerDataRulesTest {

    private static final String BASE = Host.SERVER.getBaseUrl();

    private final Context context = RuntimeEnvironment.getApplication();

    private String regionPage(String id) {
        RegionDescription description = OfflineDataManager.getInstance(context).getRegionDescription(id);
        WebView view = new WebView(context);
        new RegionTemplate(context).loadInto(description, view);
        // The WebView shadow keeps the last loadDataWithBaseURL call, and its data field is the
        // generated HTML string.
        return shadowOf(view).getLastLoadDataWithBaseURL().data;
    }

    // Job: a region's page from the server: a protected area shows its marker, restrictions and rules; a town none.
    @Test
    public void regionPageShowsProtectedAreaRules() {
        // Each assertion passes the whole page as its message, so a failure prints what was
        // actually rendered.
        String park = regionPage("1024181");
        assertTrue(park, park.contains("Naturpark Ammergauer Alpen"));
        assertTrue(park, park.contains("Der Naturpark schützt Bergwälder"));
        // The protected area embeds its marker as a PNG data URI.
        assertTrue(park, park.contains("data:image/png;base64"));
        // Restrictions appear under their heading in a red paragraph, with each entry ending in
        // "<br />".
        assertTrue(park, park.contains("<h3>" + context.getString(R.string.Verbote) + "</h3><p style=\"color:#ff0000;\">Wege nicht verlassen<br />Hunde an die Leine<br /></p>"));
        // Rules use the same line format: text followed by "<br />".
        assertTrue(park, park.contains("Zelten und Feuer machen ist verboten<br />Wildruhezonen vom 15.12. bis 30.4. nicht betreten<br />"));
        assertTrue(park, park.contains(context.getString(R.string.Groesse)));

        // A town shows its name but no marker image, no rules heading and no size label.
        String town = regionPage("1024182");
        assertTrue(town, town.contains("Oberammergau"));
        assertFalse(town, town.contains("data:image/png;base64"));
        assertFalse(town, town.contains(context.getString(R.string.Regeln)));
        assertFalse(town, town.contains(context.getString(R.string.Groesse)));
    }

    // Job: the avalanche report from the server: regions, validity, dangers by begin time, five-day history.
    @Test
    public void avalancheReportRules() {
        AvalancheReport report = OfflineDataManager.getInstance(context).getAvalancheReport(true);
        assertTrue(report.isValid());
        List<AvalancheReport.AvalancheRegion> regions = report.getRegions();
        // Two regions come back, and the first one is the Ammergauer Alpen.
        assertEquals(2, regions.size());
        AvalancheReport.AvalancheRegion ammergau = regions.get(0);
        assertEquals("Ammergauer Alpen", ammergau.getName());
        assertTrue(ammergau.reportUpToDate());
        // For this region the up-to-date and out-of-date checks give opposite answers.
        assertFalse(ammergau.reportOutOfDate());
        assertTrue(ammergau.hasGeometry());

        AvalancheReport.Report details = ammergau.getReport();
        // Dangers are grouped in a map, so the loop sums the group sizes: two dangers in total,
        // however they are grouped.
        Map<String, List<AvalancheReport.Danger>> dangers = details.getDangerMap();
        int levels = 0;
        for (List<AvalancheReport.Danger> group : dangers.values()) {
            levels += group.size();
        }
        assertEquals(2, levels);
        long day = 24L * 3600 * 1000;
        long now = System.currentTimeMillis();
        // The history is placed relative to the first argument: with "now" it reads 2, 2, 3, 0, 0.
        assertArrayEquals(new String[]{"2", "2", "3", "0", "0"}, details.getHistoryStringArray(now, now));
        // Moving the first argument two days back shifts the same values two slots to the right,
        // with "0" filling the front.
        assertArrayEquals(new String[]{"0", "0", "2", "2", "3"}, details.getHistoryStringArray(now - 2 * day, now));
    }
}
