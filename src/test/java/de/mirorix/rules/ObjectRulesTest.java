/*
 * Robolectric tests check rules on domain objects: how server values for difficulty, baskets and
 * belay are read; when an object counts as published, enabled, own or recent; and which list
 * filter tabs an object falls into. The helper object builds a TourOrPoi with an id, a title and a
 * type. The helper matching collects every ListFilter that accepts an object, so each case is
 * compared as a whole set rather than filter by filter.
 */
package de.mirorix.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import de.mirorix.actions.DateUtils2;
import de.mirorix.adapter.ListFilter;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.filter.DatePeriod;
import de.mirorix.objects.BasketType;
import de.mirorix.objects.BelayProperties;
import de.mirorix.objects.Ooi;
import de.mirorix.objects.OoiType;
import de.mirorix.objects.TourDifficulty;
import de.mirorix.objects.TourOrPoi;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de-rDE")
public class ObjectRulesTest {

    /**
     * Every object gets the non-null title "Objekt <id>", and the untitled case below shows that a
     * missing title changes isEnabled.
     */
    private static TourOrPoi object(String id, OoiType type) {
        TourOrPoi object = new TourOrPoi();
        object.setId(id);
        object.setTitle("Objekt " + id);
        object.setType(type);
        return object;
    }

    // Job: difficulty, basket and belay values from the server are read into what lists and details show.
    @Test
    public void difficultyBasketAndBelayRules() {
        Context context = RuntimeEnvironment.getApplication();
        // Zero and negative values map to NONE, 1 to 3 map directly, and anything above 3 clamps
        // to HARD, as 6 shows.
        assertEquals(TourDifficulty.NONE, TourDifficulty.getByValue(0));
        assertEquals(TourDifficulty.NONE, TourDifficulty.getByValue(-1));
        assertEquals(TourDifficulty.SIMPLE, TourDifficulty.getByValue(1));
        assertEquals(TourDifficulty.MEDIUM, TourDifficulty.getByValue(2));
        assertEquals(TourDifficulty.HARD, TourDifficulty.getByValue(3));
        assertEquals(TourDifficulty.HARD, TourDifficulty.getByValue(6));
        TourOrPoi tour = object("1", OoiType.TOUR);
        tour.setDifficulty(2);
        // The raw stored value 2 is read back through the same mapping as MEDIUM.
        assertEquals(TourDifficulty.MEDIUM, tour.getTourDifficulty());

        // "planned" is a known basket id, while an unknown id or null counts as custom.
        assertFalse(BasketType.isCustom("planned"));
        assertTrue(BasketType.isCustom("meine-liste"));
        assertTrue(BasketType.isCustom(null));
        // Syncing is allowed for custom lists and "done" but not for "recent" or "mytracks".
        assertTrue(BasketType.allowSync("meine-liste"));
        assertTrue(BasketType.allowSync("done"));
        assertFalse(BasketType.allowSync("recent"));
        assertFalse(BasketType.allowSync("mytracks"));
        assertEquals(BasketType.TODO, BasketType.getById("planned"));
        assertEquals(BasketType.CUSTOM, BasketType.getById("meine-liste"));
        assertFalse(BasketType.defaultBaskets().contains(BasketType.CUSTOM));

        BelayProperties belay = new BelayProperties();
        assertFalse(belay.hasValue());
        // With no flag set, the property string is empty rather than null.
        assertEquals("", belay.getPropertyString(context));
        belay.setNormalBolt(true);
        belay.setSporadicBolt(true);
        assertTrue(belay.hasValue());
        // Each set flag becomes "- ", its text and "<br />", with normal bolts listed before
        // sporadic ones.
        assertEquals("- " + context.getString(R.string.Normalhaken) + "<br />- "
                + context.getString(R.string.vereinzelt_Bohrhaken) + "<br />", belay.getPropertyString(context));
    }

    // Job: which objects are shown, public, own and recent enough (conditions filtered by a look-back period).
    @Test
    public void publicationAndInspectionRules() {
        TourOrPoi poi = object("815", OoiType.POI);
        // A fresh titled POI with no workflow state is published, public and enabled.
        assertTrue(poi.isPublished());
        assertTrue(poi.isPublicContent());
        assertTrue(poi.isEnabled());
        // The workflow state "draft" takes away both public visibility and the enabled state.
        poi.setWorkflowState("draft");
        assertFalse(poi.isPublicContent());
        assertFalse(poi.isEnabled());

        // An id from createNewId marks the object as the user's own, and an own draft stays
        // enabled while still not public.
        TourOrPoi track = object(Ooi.createNewId(), OoiType.TRACK);
        track.setWorkflowState("draft");
        assertTrue(track.isOwnTour());
        assertTrue(track.isEnabled());
        assertFalse(track.isPublicContent());
        // An UNKNOWN type is never public, even with all other fields left at their defaults.
        assertFalse(object("816", OoiType.UNKNOWN).isPublicContent());
        TourOrPoi untitled = object("817", OoiType.POI);
        untitled.setTitle(null);
        assertFalse(untitled.isEnabled());

        // fromDays maps 30 to ONE_MONTH and 7 to TWO_WEEKS.
        assertEquals(DatePeriod.ONE_MONTH, DatePeriod.fromDays(30));
        assertEquals(DatePeriod.TWO_WEEKS, DatePeriod.fromDays(7));
        long day = 24L * 3600 * 1000;
        TourOrPoi condition = object("900", OoiType.CONDITION);
        // A condition without an inspection date is never in time.
        assertFalse(condition.isInTime(DatePeriod.TWO_WEEKS));
        // An inspection 20 days ago falls outside two weeks but inside one month.
        condition.setDayOfInspection(DateUtils2.formatTimestamp(System.currentTimeMillis() - 20 * day));
        assertFalse(condition.isInTime(DatePeriod.TWO_WEEKS));
        assertTrue(condition.isInTime(DatePeriod.ONE_MONTH));
    }

    // Job: the list filter tabs split objects by type, own tours and collected/remaining state.
    @Test
    public void listFiltersSplitObjects() {
        TourOrPoi tour = object("1", OoiType.TOUR);
        TourOrPoi hut = object("2", OoiType.HUT);
        TourOrPoi poi = object("3", OoiType.POI);
        TourOrPoi planned = object("4", OoiType.PLANNED);
        TourOrPoi unknown = object("5", OoiType.UNKNOWN);
        // An empty planned-id set, so only type and collected state decide.
        Set<String> none = Collections.emptySet();

        // A tour falls under TOURS, MY_TOURS and REMAINING.
        assertEquals(EnumSet.of(ListFilter.TOURS, ListFilter.MY_TOURS, ListFilter.REMAINING), matching(none, tour));
        assertEquals(EnumSet.of(ListFilter.HUTS, ListFilter.REMAINING), matching(none, hut));
        assertEquals(EnumSet.of(ListFilter.POIS, ListFilter.REMAINING), matching(none, poi));
        // A PLANNED object counts under POIS and MY_PLANNED_TOURS as well as REMAINING.
        assertEquals(EnumSet.of(ListFilter.POIS, ListFilter.MY_PLANNED_TOURS, ListFilter.REMAINING), matching(none, planned));
        // UNKNOWN matches no filter at all, not even REMAINING.
        assertEquals(EnumSet.noneOf(ListFilter.class), matching(none, unknown));
        // An id in the planned set counts for the own-tour filters whatever its type.
        assertTrue(ListFilter.MY_TRACKS.matches(Collections.singleton("1"), tour));
        poi.setCollected(true);
        // Once the POI is collected, COLLECTED replaces REMAINING.
        assertEquals(EnumSet.of(ListFilter.POIS, ListFilter.COLLECTED), matching(none, poi));
    }

    /**
     * Runs every ListFilter over one object; the result is an EnumSet, so comparing it with
     * EnumSet.of does not depend on insertion order.
     */
    private static Set<ListFilter> matching(Set<String> planned, TourOrPoi object) {
        Set<ListFilter> result = EnumSet.noneOf(ListFilter.class);
        for (ListFilter filter : ListFilter.values()) {
            if (filter.matches(planned, object)) {
                result.add(filter);
            }
        }
        return result;
    }
}
