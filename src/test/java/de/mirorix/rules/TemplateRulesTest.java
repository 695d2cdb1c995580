/*
 * Checks the HTML that the detail presenters build for tours, points, events and recorded tracks,
 * under a German device configuration. Every check goes through the html helper. It hands an
 * object to a presenter, lets the presenter load the page into a fresh WebView, and reads back the
 * markup the Robolectric shadow recorded. Each test changes one field of the object and then
 * checks that the matching block, link or text appears or disappears. The point test also reuses
 * one presenter to show when a page is rebuilt.
 */
package de.mirorix.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.webkit.WebView;

import java.util.ArrayList;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import de.mirorix.Host;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.OoiType;
import de.mirorix.format.PoiTextFormatter;
import de.mirorix.objects.GPXTrack;
import de.mirorix.objects.NextDate;
import de.mirorix.template.DetailPresenter;
import de.mirorix.template.EventTemplate;
import de.mirorix.template.GpxTrackStatisticTemplate;
import de.mirorix.template.PoiTemplate;
import de.mirorix.template.TourTemplate;

/**
 * The de-rDE qualifier makes resources and number formats German. That is why lengths use a
 * decimal comma ("9,8 km") and why labels such as "Stunden" and "Mittel" are expected literally.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de-rDE")
public class TemplateRulesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    static {
        // Runs once when the class loads, before any test. The returned URL is unused, so only the
        // call itself matters here.
        Host.SERVER.getBaseUrl();
    }

    /**
     * Returns the markup from the most recent loadDataWithBaseURL call on a WebView created only
     * for this call. If the presenter loads nothing, reading the data field fails because no load
     * was recorded.
     */
    private static <T> String html(DetailPresenter<T> presenter, T data, Context context) {
        WebView view = new WebView(context);
        presenter.loadInto(data, view);
        return shadowOf(view).getLastLoadDataWithBaseURL().data;
    }

    // Job: the tour details page shows the tour's values, and its blocks follow the data.
    @Test
    public void tourPageShowsFactsAndBlocks() {
        DetailedTourOrPoi tour = new DetailedTourOrPoi();
        tour.setId("4711");
        tour.setTitle("Kofel-Runde");
        tour.setType(OoiType.TOUR);
        tour.setLength(9800);
        tour.setTime(300);
        tour.setDifficulty(2);
        tour.setAscent(850);
        tour.setDescent(850);
        tour.setLongText("Vom Ort über den Königssteig zum Gipfel.");

        // The title check accepts the heading with or without a newline after the opening tag. The
        // same test values then give "9,8 km" from a length of 9800. They give "5 Stunden" from a
        // time of 300 (300 / 60 = 5) and "850 m" for the ascent and descent.
        String page = html(new TourTemplate(context), tour, context);
        assertTrue(page, page.contains("<h1>\nKofel-Runde</h1>") || page.contains("<h1>Kofel-Runde</h1>"));
        assertTrue(page, page.contains("<td>9,8 km</td>"));
        assertTrue(page, page.contains("<td>5 Stunden</td>"));
        assertTrue(page, page.contains("<td>850 m</td>"));
        // Difficulty 2 is expected to be rendered as the word "Mittel" in red and bold.
        assertTrue(page, page.contains("color:red;\"><strong>Mittel</strong>"));
        assertTrue(page, page.contains("<p>Vom Ort über den Königssteig zum Gipfel.</p>"));
        assertTrue(page, page.contains("showsharingoptions://tour/4711"));
        assertFalse(page, page.contains(context.getString(R.string.Unveroeffentlicht)));
        assertFalse(page, page.contains("startguidance://"));
        tour.setGeometry("11.0,47.5 11.1,47.6");
        String withTrack = html(new TourTemplate(context), tour, context);
        assertTrue(withTrack, withTrack.contains("startguidance://4711"));

        DetailedTourOrPoi draft = new DetailedTourOrPoi();
        draft.setId("4712");
        draft.setTitle("Entwurf");
        draft.setType(OoiType.TOUR);
        // Only the workflow state marks this tour as a draft. The page then shows the unpublished
        // note and leaves out the tour heading, the duration and the difficulty block.
        draft.setWorkflowState("draft");
        String draftPage = html(new TourTemplate(context), draft, context);
        assertTrue(draftPage, draftPage.contains(context.getString(R.string.Unveroeffentlicht)));
        assertFalse(draftPage, draftPage.contains(context.getString(R.string.Die_Tour)));
        assertFalse(draftPage, draftPage.contains("Stunden"));
        assertFalse(draftPage, draftPage.contains(context.getString(R.string.Schwierigkeit)));
    }

    // Job: a point's details page shows its title and description, and only then the description block.
    @Test
    public void poiPageShowsDescriptionOnlyWhenPresent() {
        DetailedTourOrPoi hut = new DetailedTourOrPoi();
        hut.setId("815");
        hut.setTitle("Kofelhütte");
        hut.setType(OoiType.POI);
        hut.setLongText("Hütte mit Aussicht");
        String page = html(new PoiTemplate(context), hut, context);
        assertTrue(page, page.contains("<h1>Kofelhütte</h1>"));
        assertTrue(page, page.contains("<p>Hütte mit Aussicht</p>"));
        assertTrue(page, page.contains("showsharingoptions://poi/815"));

        // With the long text cleared, the title is still rendered but the description heading is
        // gone. So the block depends on the text being present, not on the object type.
        hut.setLongText(null);
        String bare = html(new PoiTemplate(context), hut, context);
        assertTrue(bare, bare.contains("<h1>Kofelhütte</h1>"));
        assertFalse(bare, bare.contains(context.getString(R.string.Beschreibung)));

        // The shown page is built again only when the object changed, e.g. once it is saved offline;
        // a new view of the tab (after the tab was left) gets the page.
        PoiTemplate presenter = new PoiTemplate(context);
        WebView shown = new WebView(context);
        presenter.loadInto(hut, shown);
        // Overwrites the view's content by hand. If the presenter reloaded on every call, the next
        // loadInto with the same unchanged object would replace "unchanged".
        shown.loadDataWithBaseURL(null, "unchanged", "text/html", "UTF-8", null);
        presenter.loadInto(hut, shown);
        assertEquals("unchanged", shadowOf(shown).getLastLoadDataWithBaseURL().data);
        // Marking the point as saved offline changes the object, so the same presenter and view
        // now receive the page again.
        hut.setSavedOffline(true);
        presenter.loadInto(hut, shown);
        assertTrue(shadowOf(shown).getLastLoadDataWithBaseURL().data.contains("<h1>Kofelhütte</h1>"));
        WebView again = new WebView(context);
        presenter.loadInto(hut, again);
        assertTrue(shadowOf(again).getLastLoadDataWithBaseURL().data.contains("<h1>Kofelhütte</h1>"));
    }

    /**
     * Builds an event whose next dates come from Gson-parsed JSON, one NextDate per day, each from
     * 10:00 to 16:00. The id, title and location stay fixed so tests can compare text.
     */
    private static DetailedTourOrPoi event(String... days) {
        DetailedTourOrPoi event = new DetailedTourOrPoi();
        event.setId("1700001");
        event.setTitle("Kofel-Berglauf");
        event.setType(OoiType.EVENT);
        event.setLocation("Oberammergau");
        ArrayList<NextDate> dates = new ArrayList<>();
        for (String day : days) {
            dates.add(new Gson().fromJson("{\"timeFrom\":\"" + day + "T10:00:00\",\"timeTo\":\"" + day + "T16:00:00\"}", NextDate.class));
        }
        event.setNextDates(dates);
        return event;
    }

    // Job: an event's list summary and page show its place and next date, the further dates, or that it is over.
    @Test
    public void eventSummaryAndPageFollowDates() {
        // Three dates in 2099 give one next date plus "2 weitere Termine" (3 - 1 = 2) in the
        // summary. The summary's lines are joined with newlines, even though " # " is passed to
        // summaryLine.
        DetailedTourOrPoi coming = event("2099-07-04", "2099-07-11", "2099-07-18");
        PoiTextFormatter formatter = PoiTextFormatter.create(context);
        String next = formatter.nextDateText(coming);
        assertTrue(next, next.contains("2099") && next.contains("10:00"));
        assertTrue(formatter.summaryLine(coming, " # "), formatter.summaryLine(coming, " # ").equals("Oberammergau\n" + next + "\n2 weitere Termine"));
        String page = html(new EventTemplate(context), coming, context);
        assertTrue(page, page.contains("Kofel-Berglauf"));
        assertTrue(page, page.contains(next));
        assertFalse(page, page.contains(context.getString(R.string.Diese_Veranstaltung_liegt_in_der_Vergangenheit)));

        // A single date in 2020 lies in the past. It leaves no further-dates text, and the event
        // page shows the past-event note instead.
        DetailedTourOrPoi past = event("2020-07-04");
        assertTrue(formatter.extraDatesText(past).isEmpty());
        String over = html(new EventTemplate(context), past, context);
        assertTrue(over, over.contains(context.getString(R.string.Diese_Veranstaltung_liegt_in_der_Vergangenheit)));
    }

    // Job: a recorded track's statistics page shows its times, length and heights; other objects get no such page.
    @Test
    public void trackStatisticsPage() {
        GPXTrack track = new GPXTrack();
        track.setId("local-1");
        track.setType(OoiType.TRACK);
        track.setTitle("Laber-Runde");
        // Recording time 3725 s is expected as "1 : 02 : 05" (3600 + 120 + 5). Movement time 3000
        // s is expected as "0 : 50 : 00", length 5200 as "5,2 km" and ascent 510 as "510 m".
        track.setRecordingTime(3725);
        track.setMovementTime(3000);
        track.setLength(5200);
        track.setAscent(510);
        track.setGeometry("11.0,47.5 11.1,47.6");
        String page = html(new GpxTrackStatisticTemplate(context, true), track, context);
        assertTrue(page, page.contains("Laber-Runde"));
        assertTrue(page, page.contains("1 : 02 : 05 h:m:s"));
        assertTrue(page, page.contains("0 : 50 : 00 h:m:s"));
        assertTrue(page, page.contains("5,2 km"));
        assertTrue(page, page.contains("510 m"));
        assertFalse(page, page.contains(context.getString(R.string.Letzte_Aenderung)));

        WebView other = new WebView(context);
        // The one-argument template given a plain tour-or-point object loads nothing. The shadow
        // therefore has no recorded load, and the result is null.
        new GpxTrackStatisticTemplate(context).loadInto(new DetailedTourOrPoi(), other);
        assertNull(shadowOf(other).getLastLoadDataWithBaseURL());
    }
}
