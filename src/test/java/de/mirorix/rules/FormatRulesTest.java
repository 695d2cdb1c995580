/*
 * Robolectric tests, run with the German locale (de-rDE), that pin the exact text the formatters
 * produce: PoiTextFormatter for a tour's summary line and description, TimeFormatter for durations
 * in each FormatStyle, and DistanceFormatter and WeatherFormatter for guidance phrases and
 * weather. The tour helper builds a fixed tour from length in metres, time in minutes, difficulty
 * level and ascent and descent in metres, so each assertion varies only those values. Decimal
 * commas such as "9,8 km" come from the German locale.
 */
package de.mirorix.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.application.AppSettings;
import de.mirorix.format.DistanceFormatter;
import de.mirorix.format.PoiTextFormatter;
import de.mirorix.format.TimeFormatter;
import de.mirorix.format.TimeFormatter.FormatStyle;
import de.mirorix.format.WeatherFormatter;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.OoiType;
import de.mirorix.objects.Weather;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de-rDE")
public class FormatRulesTest {

    /**
     * Resources and number formats follow the class's locale qualifier.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds a tour with fixed id, title and type; only the five arguments change between
     * assertions.
     */
    private static DetailedTourOrPoi tour(double length, int minutes, int difficulty, int ascent, int descent) {
        DetailedTourOrPoi tour = new DetailedTourOrPoi();
        tour.setId("4711");
        tour.setTitle("Kofel-Runde");
        tour.setType(OoiType.TOUR);
        tour.setLength(length);
        tour.setTime(minutes);
        tour.setDifficulty(difficulty);
        tour.setAscent(ascent);
        tour.setDescent(descent);
        return tour;
    }

    // Job: list rows and details show a tour's summary (length | time | difficulty, elevation) and its state lines.
    @Test
    public void tourSummaryAndDescription() {
        // signed out: the community's published state lines stay away
        AppSettings.getInstance().setLoggedIn(false);
        // The formatter is created after the sign-in state is set.
        PoiTextFormatter formatter = PoiTextFormatter.create(context);

        // 9800 m gives "9,8 km", 300 minutes "5 h", difficulty 2 "Mittel"; the given separator " #
        // " joins this part to the elevation part.
        assertEquals("9,8 km | 5 h | Mittel # ▲ 850 m | ▼ 0 m",
                formatter.summaryLine(tour(9800, 300, 2, 850, 0), " # "));
        // Missing values leave no leading separator; the elevation part alone has none either.
        assertEquals("1:30 h", formatter.summaryLine(tour(0, 90, 0, 0, 0), " # "));
        // Ascent 0 is still shown as "▲ 0 m" once the descent is not zero.
        assertEquals("▲ 0 m | ▼ 120 m", formatter.summaryLine(tour(0, 0, 0, 0, 120), " # "));

        DetailedTourOrPoi saved = tour(5200, 180, 3, 510, 510);
        saved.setSavedOffline(true);
        String description = formatter.fullDescription(saved, true);
        // Expected parts are joined with newlines: summary, elevation, the distance label and
        // text, then the offline line.
        assertEquals("5,2 km | 3 h | Schwer\n▲ 510 m | ▼ 510 m\n"
                + context.getString(R.string.Entfernung__) + formatter.distanceText(saved)
                + "\n" + context.getString(R.string.Offline_gespeichert), description);
        // Not offline-ready: the saved line is left out; an unpublished object shows no distance.
        saved.setWorkflowState("draft");
        // The draft state and the false flag together leave only the summary and elevation lines.
        assertEquals("5,2 km | 3 h | Schwer\n▲ 510 m | ▼ 510 m", formatter.fullDescription(saved, false));
    }

    // Job: durations are shown in each of the formatter's styles (tour times in minutes, tracks in seconds).
    @Test
    public void durationStyles() {
        // Tour times are passed in minutes to format2 and track times in seconds to formatSeconds.
        TimeFormatter time = TimeFormatter.create(context);

        assertEquals("5 h", time.format2(FormatStyle.HH_MM_h, 300));
        // 187 minutes are 3 h 7 min, written "3:07 h".
        assertEquals("3:07 h", time.format2(FormatStyle.HH_MM_h, 187));
        assertEquals("45 min", time.format2(FormatStyle.HH_MM_h, 45));
        // A zero duration gives an empty string in this style, while HH_h_MM_min gives "0 min".
        assertEquals("", time.format2(FormatStyle.HH_MM_h, 0));
        assertEquals("01:30 h:m", time.format2(FormatStyle.HH_MM_h_m, 90));
        assertEquals("2 h 5 min", time.format2(FormatStyle.HH_h_MM_min, 125));
        assertEquals("0 min", time.format2(FormatStyle.HH_h_MM_min, 0));
        assertEquals("1 Stunde 1 Minute", time.format2(FormatStyle.HH_HOURS_MM_MINUTES, 61));
        assertEquals("2 Stunden", time.format2(FormatStyle.HH_HOURS_MM_MINUTES, 120));
        assertEquals("2:30 min", time.format2(FormatStyle.MM_SS_min, 2.5));
        // The seconds-only style gives an empty string when used with format2.
        assertEquals("", time.format2(FormatStyle.HH_MM_SS_h_m, 300));

        // 3725 s are 1 h 2 min 5 s; under an hour, 125 s show as "2:05 min".
        assertEquals("1:02:05 h", time.formatSeconds(FormatStyle.HH_MM_SS_h_m, 3725));
        assertEquals("2:05 min", time.formatSeconds(FormatStyle.HH_MM_SS_h_m, 125));
        assertEquals("1 : 02 : 05 h:m:s", time.formatSeconds(FormatStyle.HH_MM_SS_h_m_s, 3725));
        // A minute style used with formatSeconds gives an empty string.
        assertEquals("", time.formatSeconds(FormatStyle.HH_MM_h, 3725));
    }

    // Job: route guidance speaks the distance to the next turn, or "now" when it is near or reached within 5 s.
    @Test
    public void navigationInstructionAndWeather() {
        DistanceFormatter distance = DistanceFormatter.create(context);
        // The expected "now" phrase is the resource with its placeholder replaced by the turn.
        String now = context.getString(R.string.navigation_now_x).replace("{next_navigation_step}", "links");

        // 300 m at 1.4 m/s are about 214 s away, so the distance phrase is used, with no
        // placeholder left.
        String far = distance.formatNavigationInstruction(300, 1.4f, "links");
        assertTrue(far, far.endsWith("links") && !far.equals(now) && !far.contains("{"));
        // A NaN speed gives the same phrase as the far case above.
        assertEquals(far, distance.formatNavigationInstruction(300, Float.NaN, "links"));
        assertEquals(now, distance.formatNavigationInstruction(12, 1.4f, "links"));
        // 40 m at 10 m/s are reached in 4 s, inside the 5 s limit, so "now" is said.
        assertEquals(now, distance.formatNavigationInstruction(40, 10f, "links"));
        String step = distance.formatNavigationStep(300);
        // The step text alone must start the full instruction.
        assertTrue(step, !step.contains("{next_navigation_step}") && far.startsWith(step.trim()));

        WeatherFormatter weather = WeatherFormatter.create(context);
        // A null weather gives the no-information message.
        assertEquals(context.getString(R.string.Keine_Wetterinformationen_verfuegbar), weather.formatWeather(null));
        Gson gson = new Gson();
        String sunny = weather.formatWeather(gson.fromJson("{\"forecast\":\"Sonnig\",\"maxTemperature\":4.4,\"minTemperature\":-8.0}", Weather.class));
        String plain = weather.formatWeather(gson.fromJson("{\"maxTemperature\":4.4,\"minTemperature\":-8.0}", Weather.class));
        // A forecast is put on its own line before the temperature line that plain weather shows
        // alone.
        assertEquals("Sonnig\n" + plain, sunny);
        assertTrue(plain, plain.startsWith("4") && plain.contains(" / -8") && !plain.contains("\n"));
    }
}
