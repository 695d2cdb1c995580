/*
 * Robolectric tests check how ski resort data turns into numbers and a lifts page. The resort
 * helper parses JSON with Gson into a Skiresort with a chosen report time and optional extra
 * fields. The test checks the open shares and report freshness, then renders the resort through
 * LiftsTemplate into a WebView and reads the recorded HTML.
 */
package de.mirorix.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.webkit.WebView;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import de.mirorix.Host;
import de.mirorix.actions.DateUtils2;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.OoiType;
import de.mirorix.objects.Skiresort;
import de.mirorix.template.LiftsTemplate;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de-rDE")
public class SkiresortRulesTest {

    private static final String BASE = Host.SERVER.getBaseUrl();

    /**
     * The extra text goes in verbatim before "general", so a non-empty value must end with a
     * comma; every resort has 7 of 9 lifts and 12 of 40 length units open, plus one closed lift
     * named B and one open lift with a short text.
     */
    private static Skiresort resort(String transmission, String extra) {
        return new Gson().fromJson("{\"transmissionTime\":\"" + transmission + "\",\"opened\":true," + extra
                + "\"general\":{\"liftsOpen\":7,\"liftsTotal\":9,\"lengthOpen\":12,\"lengthTotal\":40},"
                + "\"lifts\":[{\"title\":\"Zahnradbahn\",\"name\":\"B\",\"opened\":false},"
                + "{\"title\":\"Ammerlift\",\"opened\":true,\"shortText\":\"Schlepplift am Ortsrand\"}]}", Skiresort.class);
    }

    // Job: a ski resort's open share, report age and lift list as its lifts page shows them.
    @Test
    public void openSharesAndLiftsPage() {
        Context context = RuntimeEnvironment.getApplication();
        long now = System.currentTimeMillis();
        // The report was sent one hour ago.
        Skiresort current = resort(DateUtils2.formatIsoDateTime(now - 3600_000L), "");
        // 7 of 9 lifts is 77.8 %, reported as 78; 12 of 40 slopes is 30; the overall share equals
        // the lift share here.
        assertEquals(78, current.getOpenedLiftsPercentage());
        assertEquals(30, current.getOpenedSlopesPercentage());
        assertEquals(78, current.getSkiresortOpenedPercentage());
        assertTrue(current.hasCurrentOpenedState());
        // A report five days old no longer counts as a current open state.
        assertFalse(resort(DateUtils2.formatIsoDateTime(now - 5 * 24 * 3600_000L), "").hasCurrentOpenedState());
        // An openedPercentage of 150 is clamped to 100.
        assertEquals(100, resort(DateUtils2.formatIsoDateTime(now), "\"openedPercentage\":150,").getSkiresortOpenedPercentage());

        DetailedTourOrPoi poi = new DetailedTourOrPoi();
        poi.setId("1700003");
        poi.setTitle("Skilift Steckenberg");
        poi.setType(OoiType.SKIRESORT);
        poi.setSkiresort(current);
        WebView view = new WebView(context);
        new LiftsTemplate(context).loadInto(poi, view);
        String page = shadowOf(view).getLastLoadDataWithBaseURL().data;
        // The page shows the total lift count and the 78 % open share.
        assertTrue(page, page.contains("9 Lifte"));
        assertTrue(page, page.contains("78 % Offen"));
        // The open lift is listed before the closed one, and a lift's name follows its title in
        // parentheses.
        int open = page.indexOf("Ammerlift - Offen");
        int closed = page.indexOf("Zahnradbahn (B) - Geschlossen");
        assertTrue(page, open >= 0 && closed > open);
        assertTrue(page, page.contains("Schlepplift am Ortsrand"));
    }
}
