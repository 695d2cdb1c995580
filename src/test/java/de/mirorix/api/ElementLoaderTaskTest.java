/*
 * Runs ElementLoaderTask loads against the web API server held in Host.SERVER and checks what
 * lands in a DetailListObjectContainer and which error string ids the listener reports. load
 * starts one load with an anonymous listener, then lets the app work in Host.settle steps until
 * onLoadResult has written its errors. ids reduces a filled container to a sorted id set.
 * commentsLoad also writes extra comments into the server's store through reflection and removes
 * them again in a finally block, because the server object is static and outlives the test.
 */
package de.mirorix.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import de.mirorix.Host;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.images.DetailListParams;
import de.mirorix.objects.DetailListObjectContainer;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.objects.TreeType;

/**
 * The list screens' loader: ElementLoaderTask fills the list container from the web API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ElementLoaderTaskTest {

    static {
        // Reading the static Host.SERVER here makes Host initialise before the first test runs a
        // load; the port value itself is unused.
        Host.SERVER.getPort();
    }

    /**
     * Sentinel for a load that has not finished. onLoadResult may pass null for no errors, so null
     * can't mark pending, and the loop tests identity against this one empty array.
     */
    private static final int[] PENDING = new int[0];

    /** Runs one load as the list screen starts it; returns the errors it reported (null: none). */
    private static int[] load(Activity activity, DetailListObjectContainer container, DetailListParams params)
            throws InterruptedException {
        // A one-slot array lets the anonymous listener write its result into a local that Java
        // requires to be effectively final.
        final int[][] result = {PENDING};
        new ElementLoaderTask(activity, new ElementLoaderTask.ElementLoaderListener() {
            @Override
            public void onLoadStarted(ElementLoaderTask loader) {
            }

            @Override
            public void onTaskUpdated(ElementLoaderTask loader, boolean loadedFromNet, String title) {
            }

            @Override
            public void onLoadResult(ElementLoaderTask loader, int[] errors) {
                result[0] = errors;
            }
        }, container, params).startLoading(true, false);
        // At most 60 rounds of Host.settle(100); the loop stops as soon as the listener has
        // replaced the sentinel.
        for (int i = 0; i < 60 && result[0] == PENDING; i++) {
            Host.settle(100);
        }
        // A load that never reported fails the test here, instead of returning the sentinel as if
        // it were an error list.
        assertTrue("load finished", result[0] != PENDING);
        return result[0];
    }

    private static Set<String> ids(DetailListObjectContainer container) {
        // A TreeSet makes the comparison with the expected ids independent of the container's
        // order; duplicate ids collapse to one.
        Set<String> ids = new TreeSet<>();
        for (TourOrPoi ooi : container) {
            ids.add(ooi.getId());
        }
        return ids;
    }

    // Job: a category list (with its subcategories) and a list of given ids load into the list;
    // a list without ids reports "no result"; "my tracks" without a recorded track loads empty.
    @Test
    public void listsLoad() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DetailListParams category = new DetailListParams();
        category.setTreeType(TreeType.TOUR);
        category.setCategoryId("8982342");
        DetailListObjectContainer tours = new DetailListObjectContainer();
        // Category 8982342 on the TOUR tree loads three tours, and null means the load reported no
        // errors.
        assertNull(load(activity, tours, category));
        assertEquals(new TreeSet<>(Arrays.asList("1500001", "1500002", "1500003")), ids(tours));

        DetailListObjectContainer listed = new DetailListObjectContainer();
        assertNull(load(activity, listed, new DetailListParams().setListType(DetailListParams.ListType.OBJECT_ID_LIST)
                .setObjectIdList("1600004,1600005")));
        assertEquals(new TreeSet<>(Arrays.asList("1600004", "1600005")), ids(listed));

        // An id list with no ids set reports two string ids in this order: first the no-result
        // text, then the connection-error text.
        assertArrayEquals(new int[] {R.string.Kein_Ergebnis, R.string.Es_ist_ein_Fehler_aufgetreten__Bitte_ueberpruefen_Sie_Ihre_Interverbindung_},
                load(activity, new DetailListObjectContainer(), new DetailListParams().setListType(DetailListParams.ListType.OBJECT_ID_LIST)));

        DetailListObjectContainer tracks = new DetailListObjectContainer();
        assertArrayEquals(new int[] {R.string.Ihre_Tourenliste_ist_leer,
            R.string.Sie_koennen_eigene_Touren_aufzeichnen_oder_heruntergeladene_GPX_Tracks_importieren_},
                load(activity, tracks, new DetailListParams().setListType(DetailListParams.ListType.TRACKS)));
        // The tracks list reports its empty-list texts as errors and still leaves the container
        // without elements.
        assertTrue(tracks.isEmpty());
    }

    // Job: a user's comments load with the objects they are about.
    @Test
    public void commentsLoad() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DetailListParams params = new DetailListParams().setListType(DetailListParams.ListType.COMMENTS);
        params.setUserId("u1");
        DetailListObjectContainer comments = new DetailListObjectContainer();
        assertNull(load(activity, comments, params));
        assertEquals(1, comments.getElements().size());
        assertEquals("Gute Kaspressknödel", comments.getElements().get(0).getTitle());

        // A user's comments about more objects than one request asks for (56 ids, 50 a request):
        // 11 about known tours and POIs, 45 about objects that no longer exist.
        java.lang.reflect.Field field = webapi.ApiServer.class.getDeclaredField("store");
        // The server keeps its data in a private field "store", whose class holds a private list
        // "comments"; reflection opens both so the test can add comments that the next load sees.
        field.setAccessible(true);
        Object store = field.get(Host.SERVER);
        field = store.getClass().getDeclaredField("comments");
        field.setAccessible(true);
        @SuppressWarnings("unchecked")
        List<JsonObject> stored = (List<JsonObject>) field.get(store);
        List<JsonObject> added = new ArrayList<>();
        for (int i = 0; i < 56; i++) {
            // Ids by index: i = 0..4 gives 1500001..1500005, i = 5..10 gives 1600001..1600006 (i =
            // 5 maps to "160000" + 1), and i = 11..55 gives "gone11".."gone55". That makes 5 + 6 =
            // 11 comments that point at existing objects.
            String about = i < 5 ? "150000" + (i + 1) : i < 11 ? "160000" + (i - 4) : "gone" + i;
            added.add(JsonParser.parseString("{\"id\": \"many" + i + "\", \"relatedObjectId\": \"" + about
                    + "\", \"owner\": \"u9\", \"title\": \"Kommentar " + i + "\", \"assessment\": 3, \"createdDaysAgo\": 1}")
                    .getAsJsonObject());
        }
        stored.addAll(added);
        try {
            params.setUserId("u9");
            DetailListObjectContainer many = new DetailListObjectContainer();
            assertNull(load(activity, many, params));
            // Only the 11 comments whose related object exists end up in the container; the ones
            // about unknown ids are dropped.
            assertEquals(11, many.getElements().size());
        } finally {
            // removeAll in finally restores the shared comment list even when an assertion fails,
            // so other tests see only the original comments.
            stored.removeAll(added);
        }
    }
}
