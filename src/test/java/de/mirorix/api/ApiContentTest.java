/*
 * Checks that the app's API classes load categories, objects, regions, weather and avalanche data
 * from the local server at Host.SERVER, and that failures come back as ApiError types. The
 * expected names and ids are the ones that server serves. Each test uses the classes as the app
 * does, except the error test, which builds raw JsonRequest URLs from ApiConfig and the project
 * info so it can choose the key and target. The last test changes the base address through a
 * system property and a preference, and restores both in finally.
 */
package de.mirorix.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import de.mirorix.Host;
import de.mirorix.application.ApiConfig;
import de.mirorix.application.AppConfig2;
import de.mirorix.objects.AvalancheReport;
import de.mirorix.objects.CategoryItem;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.Region;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.objects.TreeType;
import de.mirorix.objects.Weather;

/**
 * Loading content from the web API stand-in through the app's own API classes.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiContentTest {

    /**
     * Read once when the class loads; ApiConfig is expected to turn it into BASE +
     * "/api/project/", as the last test asserts.
     */
    private static final String BASE = Host.SERVER.getBaseUrl();

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * A TreeSet makes the comparisons ignore order and duplicates, so a list returning "1600003"
     * before "1500001" still matches.
     */
    private static Set<String> ids(Iterable<? extends TourOrPoi> list) {
        Set<String> ids = new TreeSet<>();
        for (TourOrPoi ooi : list) {
            ids.add(ooi.getId());
        }
        return ids;
    }

    // Job: the category tree and the object list of a category (with its subcategories, region filter).
    @Test
    public void categoryTreeAndCategoryListLoad() throws Exception {
        List<String> names = new ArrayList<>();
        for (CategoryItem item : CategoryApi.getInstance(context).getCategories(TreeType.TOUR)) {
            names.add(item.getName());
        }
        // A list comparison, so the order of the top-level categories is checked too.
        assertEquals(Arrays.asList("Wandern", "Radfahren", "Winter"), names);

        OfflineDataManager data = OfflineDataManager.getInstance(context);
        // The category is updated before its elements are loaded, and the update must report true.
        assertTrue(data.updateCategory2("8982342", TreeType.TOUR, false, null, "", null));
        // Without a region filter all three objects come back; filtering by region "1024183"
        // leaves only "1500003".
        assertEquals(new TreeSet<>(Arrays.asList("1500001", "1500002", "1500003")), ids(data.loadCategoryElements("8982342", null, null, null)));
        assertEquals(new TreeSet<>(Arrays.asList("1500003")),
                ids(data.loadCategoryElements("8982342", new String[] {"1024183"}, null, null)));
    }

    // Job: object details (list entries and the verbose details of a tour).
    @Test
    public void objectDetailsLoad() {
        OfflineDataManager data = OfflineDataManager.getInstance(context);
        // The ids go in as one comma-separated string.
        assertEquals(new TreeSet<>(Arrays.asList("1600003", "1500001")), ids(data.loadTourOrPoiList("1500001,1600003")));
        Set<DetailedTourOrPoi> details = data.loadDetailedTours("1500002");
        assertEquals(1, details.size());
        DetailedTourOrPoi tour = details.iterator().next();
        assertEquals("Kofel-Gipfeltour", tour.getTitle());
        assertEquals("Oberammergau, Kurpark", tour.getStartingPoint());
        // An empty id string gives an empty set rather than null or an error.
        assertTrue(data.loadDetailedTours("").isEmpty());
    }

    // Job: the region tree is fetched, stored and searched down to the communities.
    @Test
    public void regionTreeLoads() {
        RegionTreeManager regions = OfflineDataManager.getInstance(context).getUpdater();
        // The tree is fetched and stored before it is searched by id.
        assertTrue(regions.updateRegionTree());
        assertFalse(regions.getRegionTree().isEmpty());
        Region region = regions.findRegionById("1024182");
        assertNotNull(region);
        assertEquals("Oberammergau", region.getName());
    }

    // Job: the weather of a place and the avalanche report.
    @Test
    public void weatherAndAvalancheReportLoad() {
        OfflineDataManager data = OfflineDataManager.getInstance(context);
        Weather weather = data.getWeather("oberammergau", null);
        assertNotNull(weather);
        assertTrue(weather.isValid());
        assertEquals("Heiter, im Tagesverlauf Quellwolken", weather.getForecast());
        assertEquals(4.0, weather.getMaxTemperature(), 0.01);

        AvalancheReport report = data.getAvalancheReport(true);
        assertNotNull(report);
        List<String> names = new ArrayList<>();
        for (AvalancheReport.AvalancheRegion region : report.getRegions()) {
            names.add(region.getName());
        }
        // Passing the names as the message shows what came back on failure; containsAll lets the
        // report hold other regions too.
        assertTrue(names.toString(), names.containsAll(Arrays.asList("Ammergauer Alpen", "Allgäuer Alpen Ost")));
    }

    // Job: error paths: the server's error JSON, an HTTP error and no connection map to ApiError types;
    // the API key check refuses a wrong key.
    @Test
    public void serverErrorsMapToApiErrors() {
        String project = ApiConfig.getApiBase() + AppConfig2.getProjectInfo().getProjectId();
        // A wrong key gets the server's error JSON, which maps to CUSTOM and carries the server's
        // message.
        JsonResponse wrongKey = JsonRequest.create(project + "/category/tree/tour?key=WRONG").execute(context, null);
        assertEquals(ApiError.ApiErrorType.CUSTOM, wrongKey.getError().getType());
        assertEquals("invalid key", wrongKey.getError().getMessage());

        // A valid key but no sign-in: posting an empty body to the comments endpoint is refused
        // with "not logged in".
        JsonResponse refused = JsonRequest.post(project + "/community/comments?key=" + AppConfig2.getProjectInfo().getApiKey(),
                new org.json.JSONObject()).execute(context, null);
        assertEquals(ApiError.ApiErrorType.CUSTOM, refused.getError().getType());
        assertEquals("not logged in", refused.getError().getMessage());

        // The same tree URL as the first request, but with the real key, succeeds, which shows the
        // key alone caused the first failure.
        JsonResponse ok = JsonRequest.create(project + "/category/tree/tour?key=" + AppConfig2.getProjectInfo().getApiKey())
                .execute(context, null);
        assertTrue(ok.isSuccess());
        assertNotNull(ok.getJson());

        // Nothing listens on loopback port 1, so the connection fails, and that maps to NO_NETWORK
        // rather than CUSTOM.
        JsonResponse offline = JsonRequest.create("http://127.0.0.1:1/api/").execute(context, null);
        assertEquals(ApiError.ApiErrorType.NO_NETWORK, offline.getError().getType());
    }

    // Job: the base address setting (mirorix.api.base, then the preference) and the stored copy
    // of the category tree when the server cannot be reached.
    @Test
    public void baseAddressSettingAndOfflineFallback() {
        assertEquals(BASE + "/api/project/", ApiConfig.getApiBase());
        CategoryApi categories = CategoryApi.getInstance(context);
        // A successful update comes first so that a stored copy of the POI tree exists for the
        // failing update below.
        assertTrue(categories.updateTree(TreeType.POI));
        try {
            System.setProperty(ApiConfig.BASE_PROPERTY, "http://127.0.0.1:1/");
            // The system property overrides the base, and its trailing slash is dropped.
            assertEquals("http://127.0.0.1:1", ApiConfig.getServerBase());
            assertFalse(categories.updateTree(TreeType.POI));
            // The update failed, yet all 3 POI categories still come back from the stored copy.
            assertEquals(3, categories.getCategories(TreeType.POI).size());

            System.clearProperty(ApiConfig.BASE_PROPERTY);
            // With the property cleared the preference is used; "BASE//" is normalised, so the
            // static base becomes BASE + "/static/".
            ApiConfig.setServerBase(context, BASE + "//");
            assertEquals(BASE + "/static/", ApiConfig.getStaticBase());
        } finally {
            // Both settings are put back so that tests run afterwards reach the local server at
            // BASE again.
            ApiConfig.setServerBase(context, null);
            System.setProperty(ApiConfig.BASE_PROPERTY, BASE);
        }
    }
}
