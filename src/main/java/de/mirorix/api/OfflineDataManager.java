/*
 * Fetches project content from the web API and keeps it as JSON files in app-private storage, so
 * that categories, tours, region descriptions, weather, avalanche reports, dynamic menus and geo
 * games can be read again without a new request. One lazily created instance holds the application
 * context and the project settings, and those settings supply the API key, project id and language
 * used in requests and file names. Most requests pass through addLanguageToRequest, and many cache
 * file names contain the current language, so each language reads and writes its own files.
 * Category lists are stored as oids-<categoryId> arrays: filterCategoryIndices and
 * readCategoryElements read them back, and updateCategory2 merges fresh objects into them with
 * timestamps from writeLastModified and getCategoryLastModified. Detailed tours are handed to
 * ApiTrackSync, while the other data kinds each pair a fetch method with a read and a write of
 * their own cache file.
 */
package de.mirorix.api;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import de.mirorix.actions.AltitudeUtils;
import de.mirorix.actions.DebugLog;
import de.mirorix.actions.NetworkUtils;
import de.mirorix.adapter.TourOrPoiAdapter;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.cache.ApiCache;
import de.mirorix.community.CommunityPreferences;
import de.mirorix.filter.DatePeriod;
import de.mirorix.format.AppServices;
import de.mirorix.framework.HttpRequest;
import de.mirorix.framework.IdCollector;
import de.mirorix.geocoding.Geocoder;
import de.mirorix.location.LocationHelper;
import de.mirorix.application.ApiConfig;
import de.mirorix.application.AppComponents;
import de.mirorix.application.AppConfig2;
import de.mirorix.application.AppConfig;
import de.mirorix.application.DeviceInfo;
import de.mirorix.maps.AvalancheReportMapLayer;
import de.mirorix.objects.AvalancheReport;
import de.mirorix.objects.BasketType;
import de.mirorix.objects.CategoryItem;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.DetailedWebTourOrPoi;
import de.mirorix.objects.DynamicMenu;
import de.mirorix.objects.GeoGame;
import de.mirorix.objects.GeoGames;
import de.mirorix.objects.OoiType;
import de.mirorix.objects.ProjectConfiguration;
import de.mirorix.objects.RegionDescription;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.objects.TreeType;
import de.mirorix.objects.Weather;
import de.mirorix.objects.WebTourOrPoi;
import de.mirorix.saveoffline.OfflineEntryManager;
import de.mirorix.saveoffline.ParallelLoader;
import com.outdooractive.config.TileCacheConfig;
import com.outdooractive.concurrent.tasks.Toaster;
import com.outdooractive.framework.util.StringUtils;
import com.outdooractive.geo.GeoLocation;
import com.outdooractive.geo.ReverseGeocoder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every public entry point works on the single instance from getInstance, which keeps the
 * application context rather than the context it was given.
 */
public class OfflineDataManager {

    /**
     * Within this class only onCategoryObjectsUpdated is called, from updateCategory2, when
     * AppConfig2.isDelegateAfterAsyncUpdates() is true and at least one object was fetched in that
     * run.
     */
    public interface CategoryUpdateListener {

        void onCategoryUpdated(String categoryId);

        /**
         * Receives the objects that updateCategory2 fetched and wrote at the front of the
         * rewritten category file, not the full category content.
         */
        void onCategoryObjectsUpdated(String categoryId, Set<TourOrPoi> oois);

        void onCategoriesUpdated(String[] categoryIds);

        void onCategoryDeleted(String categoryId);

        void onCategoriesDeleted(String[] categoryIds);

    }

    /**
     * Null until the first getInstance call; after that the same object, with the same context and
     * settings, is returned for the rest of the process.
     */
    private static OfflineDataManager instance = null;

    /**
     * Application context from getInstance; used for private file access, string resources and
     * HTTP requests.
     */
    private Context context;

    /**
     * Read once in the constructor; supplies the two-letter-style language code used in file
     * names, the API key and the project id that start each API path.
     */
    private AppConfig settings;

    /**
     * Thread of the most recent asynchronous updateCategory2 run; while it is alive, further
     * asynchronous calls return false instead of starting a second writer on the same files.
     */
    private Thread downloadThread;

    /**
     * Created on first use by getUpdater and then reused.
     */
    private RegionTreeManager updater;

    /**
     * Filled on the first getUserAgent call; later calls return the stored string without building
     * a new DeviceInfo.
     */
    private String userAgent;


    private OfflineDataManager(Context context) {
        this.context = context;
        // Settings are fetched here only, so every later file name and request uses the project
        // info present when the instance was built.
        settings = AppConfig2.getProjectInfo();
    }

    public static OfflineDataManager getInstance(Context context) {
        // Only the first call's context is used; later calls ignore their argument and return the
        // existing instance.
        if (instance == null) {
            instance = new OfflineDataManager(context.getApplicationContext());
        }
        return instance;
    }

    public RegionTreeManager getUpdater() {
        if (updater == null) {
            // The RegionTreeManager receives this manager, so it shares the same context and
            // settings.
            updater = new RegionTreeManager(context, this);
        }
        return updater;
    }

    public String getShareUrl(TourOrPoi ooi) {
        // Non-public content gets an empty string rather than null, so callers can test for an
        // empty result.
        String result = "";
        if (ooi.isPublicContent()) {
            String host = context.getString(R.string.base_host_for_sharing);
            // An empty host resource falls back to the fixed host, so the URL always has a host
            // part.
            if (host.equals("")) host = "www.tour-portal.example";
            result = String.format("%s://%s/%s/r/%s/", ApiConfig.getScheme(), host, settings.getLanguage2(), ooi.getId());
        }
        return result;
    }

    protected Set<String> loadObjectIds(String categoryId, TreeType treeType, String lastModifiedTstamp, String dayOfInspection) {
        // Stays null unless the "data" array was parsed completely; one bad entry discards the
        // whole result.
        Set<String> result = null;

        // A set, so an id that appears twice in the response is counted once; an empty "data"
        // array yields an empty set, not null.
        Set<String> idList = new HashSet<>();
        // For TOPTIP the returned object is the matching tag, and its "data" array is read the
        // same way as a category response.
        JSONObject json = fetchCategoryJson(categoryId, treeType, lastModifiedTstamp, dayOfInspection);
        if (json != null) {
            try {
                JSONArray jsonArray = json.getJSONArray("data");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonobject = jsonArray.getJSONObject(i);
                    String id = jsonobject.getString("id");
                    idList.add(id);
                }
                result = idList;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Returns the JSON whose "data" array holds the category's object ids. TOPTIP categories are
     * found by scanning the tag list of one request; other tree types request the category
     * endpoint directly.
     */
    private JSONObject fetchCategoryJson(String categoryId, TreeType treeType, String lastModifiedTstamp, String dayOfInspection) {
        JSONObject json = null;
        String action = null;
        if (treeType == TreeType.TOPTIP) {
            // The TOPTIP branch ignores lastModifiedTstamp and dayOfInspection and always loads
            // the whole tag list.
            json = fetchJsonFromWeb("/toptipps?display=verbose&key=" + settings.getApiKey());
            if (json != null) {
                try {
                    JSONArray jsonArray = json.getJSONArray("tag");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jo = jsonArray.getJSONObject(i);
                        // Returns the first tag whose id equals categoryId; when no tag matches,
                        // control falls through with action still null and the method returns
                        // null.
                        if (jo.getString("id").equals(categoryId)) {
                            return jo;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // Lowercasing uses a fixed locale, so the path does not depend on the device locale.
            String treeTypeString = treeType.name().toLowerCase(Locale.GERMANY);
            // HUT shares the poi endpoint; with categoryId 42 the path becomes
            // /category/42/pois?key=<key>&fallback=true.
            if (treeType == TreeType.HUT) treeTypeString = "poi";
            action = "/category/" + categoryId + "/" + treeTypeString + "s?key=" + settings.getApiKey() + "&fallback=true";
            // Optional parameters are appended in this order: dayOfInspection first, then
            // lastModifiedAfter; a null value leaves its parameter out.
            if (dayOfInspection != null) {
                action = action.concat("&dayOfInspection=" + dayOfInspection);
            }
            if (lastModifiedTstamp != null) {
                action = action.concat("&lastModifiedAfter=" + lastModifiedTstamp);
            }
        }
        // A null action can only come from the TOPTIP branch, where a match has already returned,
        // so this path yields null.
        if (action != null) {
            json = fetchJsonFromWeb(action);
        } else {
            json = null;
        }
        return json;
    }


    private JSONObject fetchJsonFromWeb(String action) {
        JSONObject result = null;
        // Builds apiBase + projectId + action with the language added to action before the prefix
        // is joined.
        String rs = ApiConfig.getApiBase() + settings.getProjectId() + addLanguageToRequest(action);
        DebugLog.logDebug(getClass(), "receiveJSONObjectFromWeb: RequestString: " + rs);

        HttpRequest httpRequest = new HttpRequest(context);
        // JsonResponse wraps the raw fetch result; only a successful response returns its JSON,
        // every other outcome gives null.
        JsonResponse jsonRequest = new JsonResponse(httpRequest.fetch(rs));
        if (jsonRequest.isSuccess()) {
            result = jsonRequest.getJson();
        }

        return result;
    }

    /**
     * Reads a JSON object through ApiCache.openCachedStream; returns null when the stream cannot
     * be read or the text is not a JSON object.
     */
    private JSONObject readJsonFromAssets(String assetName) {
        JSONObject result = null;
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(ApiCache.openCachedStream(context, assetName)));
            String mLine;
            StringBuilder mBuilder = new StringBuilder();
            while ((mLine = reader.readLine()) != null) {
                // Lines are joined without separators, which keeps JSON valid because line breaks
                // between tokens are only whitespace.
                mBuilder.append(mLine);
            }
            result = new JSONObject(mBuilder.toString());
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * A missing file raises FileNotFoundException, an IOException, which getCategoryLastModified
     * uses as the signal to try the cached stream instead.
     */
    private JSONObject readJsonFromInternalStorage(String filenname) throws IOException, JSONException {
        JSONObject result = null;
        FileInputStream fileinput = context.openFileInput(filenname);
        InputStreamReader inputstreamreader = new InputStreamReader(fileinput);
        BufferedReader reader = new BufferedReader(inputstreamreader);
        String mLine;
        StringBuilder mBuilder = new StringBuilder();
        while ((mLine = reader.readLine()) != null) {
            mBuilder.append(mLine);
        }
        result = new JSONObject(mBuilder.toString());
        reader.close();
        inputstreamreader.close();
        fileinput.close();
        return result;
    }


    /**
     * MODE_PRIVATE replaces any existing file of the same name; write failures are printed and not
     * reported to the caller.
     */
    private void writeToInternalStorage(String filename, byte[] content) {
        FileOutputStream outputStream;
        try {
            outputStream = context.openFileOutput(filename, Context.MODE_PRIVATE);
            outputStream.write(content);
            outputStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns the stored timestamp of a category as a decimal string, or null when none can be
     * read; this string is passed straight into the lastModifiedAfter request parameter by
     * updateCategory2.
     */
    public String getCategoryLastModified(String categoryId) {
        String result = null;

        // For language de and category 42 the file is lastmodified-de-42, the same name
        // writeLastModified writes.
        String fileCategoryLastModified = "lastmodified-" + settings.getLanguage2() + "-" + categoryId;
        JSONObject jsonObject = null;
        try {
            jsonObject = readJsonFromInternalStorage(fileCategoryLastModified);
        } catch (IOException e) {
            // fall back to assets
            jsonObject = readJsonFromAssets(fileCategoryLastModified);
            if (jsonObject == null) {
                return result;
            }
        } catch (JSONException e) {
            DebugLog.logError(getClass(), "getLastModifiedForCategory(): exception: " + e.getMessage());
            return result;
        }
        try {
            // Read as a double because the field may be stored as a number of any width;
            // TileCacheConfig.parseLastModified turns it into the long that is returned.
            double lastModified = jsonObject.getDouble("lastmodified");
            result = Long.toString(TileCacheConfig.getInstance().parseLastModified(lastModified));
        } catch (JSONException e) {
            DebugLog.logError(getClass(), "getLastModifiedForCategory(): exception: " + e.getMessage());
        }
        return result;

    }

    public String getBasketLastModified(BasketType basketType) {
        // A basket is tracked under its id exactly like a category timestamp.
        String result = getCategoryLastModified(basketType.getId());
        if (result == null) {
            // Without a stored timestamp the string "0" is returned instead of null.
            result = Long.toString(0);
        }
        return result;
    }

    public void touchBasket(BasketType basketType) {
        touchTimestamp(basketType.getId());
    }

    public void touchTimestamp(String categoryId) {
        // The current time is stored in the form produced by TileCacheConfig.formatLastModified,
        // which getCategoryLastModified later passes through parseLastModified.
        long now = System.currentTimeMillis();
        writeLastModified(categoryId, TileCacheConfig.getInstance().formatLastModified(now));
    }

    public void resetBasketTimestamp(BasketType basketType) {
        // Writes 0 without formatLastModified, so a later getBasketLastModified returns
        // parseLastModified(0) as a string.
        writeLastModified(basketType.getId(), 0);
    }

    /**
     * Stores {"lastmodified": timestamp} under lastmodified-<language>-<categoryId>, overwriting
     * the previous value.
     */
    private void writeLastModified(String categoryId, long timestamp) {
        try {
            JSONObject json = new JSONObject();
            json.put("lastmodified", timestamp);
            writeToInternalStorage("lastmodified-" + settings.getLanguage2() + "-" + categoryId, json.toString().getBytes());
        } catch (JSONException e) {
            DebugLog.logError(getClass(), "writeLastModifiedToInternalStorage(): failed: " + e.getMessage());
            e.printStackTrace();
        }
    }

    private String updateSetFileName(String categoryId) {
        // For language de and category 42 this gives updateset-de-42.
        return "updateset" + "-" + settings.getLanguage2() + "-" + categoryId;
    }

    /**
     * Returns the stored id set of a category. A missing file gives an empty set; any other read
     * failure deletes the file and returns null, so null marks a damaged file rather than an
     * absent one.
     */
    public Set<String> readUpdateSet(String categoryId) {
        Set<String> result;
        try {
            result = new HashSet<>();
            // The file is expected to be a plain JSON array of strings, as writeUpdateSet writes
            // it.
            JsonReader reader = JsonReaders.createReader(context.openFileInput(updateSetFileName(categoryId)));
            reader.beginArray();
            while (reader.hasNext()) {
                result.add(reader.nextString());
            }
            reader.endArray();
        } catch (FileNotFoundException e) {
            result = new HashSet<>();
        } catch (IOException e) {
            e.printStackTrace();
            File updateSetFile = new File(context.getFilesDir(), updateSetFileName(categoryId));
            updateSetFile.delete();
            result = null;
        }
        return result;
    }

    /**
     * Writes the ids as a JSON array of strings, replacing the previous file; an IOException is
     * printed and the old content may be lost.
     */
    public void writeUpdateSet(String categoryId, Set<String> updateSet) {
        try {
            JsonWriter writer = JsonReaders.createWriter(context.openFileOutput(updateSetFileName(categoryId), Context.MODE_PRIVATE));
            writer.beginArray();
            for (String id : updateSet) {
                writer.value(id);
            }
            writer.endArray();
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void deleteCondition(String conditionId) {
        // The detailed copy is removed first; the list entries below are removed per period
        // afterwards.
        deleteTour(conditionId);
        DebugLog.logInfo(getClass(), "delete condition " + conditionId + " from internal storage");
        CategoryItem conditionCategory = CategoryApi.getInstance(context).getCategory(TreeType.CONDITION);
        // Each DatePeriod has its own list file; for condition category c1 and a period of 7 days
        // that is oids-c1-7.
        for (DatePeriod period : DatePeriod.values()) {
            String fileName = buildCategoryFileName(conditionCategory.getId(), period);
            try {
                // A file that does not exist yields an empty list, so that period is skipped
                // without error.
                ArrayList<TourOrPoi> cachedConditions = readStoredTourOrPois(fileName);
                TourOrPoi toRemove = null;
                // Only the first entry with the id is removed; the loop stops at the first match.
                for (TourOrPoi condition : cachedConditions) {
                    if (condition.getId().equals(conditionId)) {
                        toRemove = condition;
                        break;
                    }
                }
                if (toRemove != null) {
                    if (cachedConditions.remove(toRemove)) {
                        DebugLog.logInfo(getClass(), "condition " + conditionId + " deleted successfully from " + fileName);
                        // Saving under "<id>-<days>" maps back to the same oids-<id>-<days> file
                        // through getCategoryFileName, and also refreshes that key's lastmodified
                        // timestamp.
                        saveCategory(conditionCategory.getId() + "-" + period.getDays(), cachedConditions);
                    }
                }
            } catch (Exception e) {
                DebugLog.logError(getClass(), "error occured while deleting condition " + conditionId);
                e.printStackTrace();
            }
        }
    }

    public String getOfflineUserAgent() {
        // Every ")" is replaced, so "App/1 (Android 10)" becomes "App/1 (Android 10; Offline)".
        return getUserAgent().replace(")", "; Offline)");
    }

    public String getUserAgent() {
        if (userAgent == null) {
            userAgent = new DeviceInfo(context).getUserAgent();
        }
        return userAgent;
    }

    /**
     * App, version and device as text, e.g. for a feedback mail.
     */
    public String getDeviceInfo() {
        return new DeviceInfo(context).getDeviceInfo();
    }

    public String getBaseUrl(boolean offline) {
        return settings.getApiKey().concat(offline ? "://offline" : "://online");
    }

    /**
     * Synchronized on this instance, so concurrent callers open and close the entry manager one
     * after the other.
     */
    public synchronized Set<String> getOfflineEntryIds() {
        OfflineEntryManager manager = new OfflineEntryManager(context);
        manager.open();
        Set<String> entryIds = manager.getEntryIds();
        manager.close();
        return entryIds;
    }

    /**
     * Returns the 0-based positions of the top-level array entries that pass the region, source
     * and id filters, or null when there is nothing to filter by. The file is streamed once: each
     * object's properties are read in file order, and a filter can only be checked when its
     * property is reached, so the nested branches below cover each order in which the filtered
     * properties can appear.
     */
    protected Set<Integer> filterCategoryIndices(String fileName, String[] regions, String[] sourceIds, String[] idFilter) {
        Set<Integer> result = null;
        // Null is returned when no filter array is given at all; readCategoryElements treats null
        // as "take every entry".
        if (fileName != null && (regions != null || sourceIds != null || idFilter != null)) {
            try {
                // A non-null but empty array does not count as a filter; if all three are empty no
                // property ever matches and the result is an empty set, so readCategoryElements
                // returns no elements.
                boolean doRegions = regions != null && regions.length > 0;
                boolean doSourceIds = sourceIds != null && sourceIds.length > 0;
                boolean doIdFilter = idFilter != null && idFilter.length > 0;
                result = new HashSet<>();
                JsonReader reader;
                try {
                    // Internal storage is tried first and the ApiCache stream second, the same
                    // order readCategoryElements uses, so both read the same file and the indices
                    // agree.
                    reader = JsonReaders.createReader(context.openFileInput(fileName));
                } catch (FileNotFoundException e) {
                    reader = JsonReaders.createReader(ApiCache.openCachedStream(context, fileName));
                }
                reader.beginArray();
                // Counts every object in the array, matched or not, so each index equals the
                // position readCategoryElements sees.
                int i = 0;
                while (reader.hasNext()) {
                    reader.beginObject();
                    // stays true until the entry matches
                    boolean filter = true;
                    // Holds the property name the reader is positioned at; null means the object
                    // ended before a wanted property was found.
                    String nextName;
                    // skip to the first property that is filtered on
                    while (true) {
                        // Consumes names until the first property that belongs to an active
                        // filter; non-matching values are skipped so the reader stays aligned.
                        nextName = reader.nextName();
                        if (nextName.equals("regions") && doRegions || nextName.equals("sourceId") && doSourceIds
                                || nextName.equals("id") && doIdFilter) {
                            break;
                        }
                        reader.skipValue();
                        if (reader.peek() == JsonToken.END_OBJECT) {
                            nextName = null;
                            break;
                        }
                    }
                    // The branch taken depends on which filtered property comes first in this
                    // object.
                    if (nextName != null) {
                        if (nextName.equals("sourceId")) {
                            String nextString = reader.nextString();
                            for (int k = 0; k < sourceIds.length; k++) {
                                if (sourceIds[k].equals(nextString)) {
                                    filter = false;
                                    break;
                                }
                            }
                            // Source matched but another filter is active, so the entry counts as
                            // filtered again until the next wanted property is found and checked.
                            if (!filter && (doRegions || doIdFilter)) {
                                filter = true;
                                while (true) {
                                    if (reader.peek() == JsonToken.END_OBJECT) {
                                        nextName = null;
                                        break;
                                    }
                                    nextName = reader.nextName();
                                    if (nextName.equals("regions") && doRegions || nextName.equals("id") && doIdFilter) {
                                        break;
                                    }
                                    reader.skipValue();
                                    if (reader.peek() == JsonToken.END_OBJECT) {
                                        nextName = null;
                                        break;
                                    }
                                }
                                if (nextName != null) {
                                    // Regions came after sourceId; the remaining id check, if any,
                                    // must come after the regions array.
                                    if (nextName.equals("regions")) {
                                        reader.beginArray();
                                        // While no region has matched, each value is compared;
                                        // once one matches, filter is false and the remaining
                                        // values are only skipped.
                                        while (reader.peek() != JsonToken.END_ARRAY) {
                                            if (filter) {
                                                nextString = reader.nextString();
                                                for (int k = 0; k < regions.length; k++) {
                                                    if (nextString.equals(regions[k])) {
                                                        // Adds the index directly on a region hit. When an
                                                        // id filter follows, the index is taken out again
                                                        // before that check runs.
                                                        result.add(i);
                                                        filter = false;
                                                        break;
                                                    }
                                                }
                                                // Skips the skipValue below because nextString has
                                                // already consumed this array value.
                                                continue;
                                            }
                                            reader.skipValue();
                                        }
                                        reader.endArray();
                                        // A region hit is only provisional here; the index is
                                        // dropped and re-added at the end only if the later id
                                        // property also matches.
                                        if (!filter && doIdFilter) {
                                            filter = true;
                                            result.remove(i);
                                            while (true) {
                                                if (reader.peek() == JsonToken.END_OBJECT) {
                                                    nextName = null;
                                                    break;
                                                }
                                                nextName = reader.nextName();
                                                if (nextName.equals("id")) {
                                                    break;
                                                }
                                                reader.skipValue();
                                            }
                                            if (nextName != null) {
                                                nextString = reader.nextString();
                                                for (int k = 0; k < idFilter.length; k++) {
                                                    if (idFilter[k].equals(nextString)) {
                                                        filter = false;
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    } else if (nextName.equals("id")) {
                                        nextString = reader.nextString();
                                        for (int k = 0; k < idFilter.length; k++) {
                                            if (idFilter[k].equals(nextString)) {
                                                filter = false;
                                                break;
                                            }
                                        }
                                        // Id matched before regions; the regions array must follow
                                        // for the entry to be kept, otherwise filter stays true.
                                        if (!filter && doRegions) {
                                            filter = true;
                                            while (true) {
                                                nextName = reader.nextName();
                                                if (nextName.equals("regions")) {
                                                    break;
                                                }
                                                reader.skipValue();
                                                if (reader.peek() == JsonToken.END_OBJECT) {
                                                    nextName = null;
                                                    break;
                                                }
                                            }
                                            if (nextName != null) {
                                                reader.beginArray();
                                                while (reader.peek() != JsonToken.END_ARRAY) {
                                                    if (filter) {
                                                        nextString = reader.nextString();
                                                        for (int k = 0; k < regions.length; k++) {
                                                            if (nextString.equals(regions[k])) {
                                                                result.add(i);
                                                                filter = false;
                                                                break;
                                                            }
                                                        }
                                                        continue;
                                                    }
                                                    reader.skipValue();
                                                }
                                                reader.endArray();
                                            }
                                        }
                                    }
                                }
                            }
                        } else if (nextName.equals("regions")) {
                            // Regions is the first filtered property of this object; a hit adds
                            // the index at once.
                            reader.beginArray();
                            while (reader.peek() != JsonToken.END_ARRAY) {
                                if (filter) {
                                    String nextString = reader.nextString();
                                    for (int k = 0; k < regions.length; k++) {
                                        if (nextString.equals(regions[k])) {
                                            result.add(i);
                                            filter = false;
                                            break;
                                        }
                                    }
                                    continue;
                                }
                                reader.skipValue();
                            }
                            reader.endArray();
                            // Further filters after regions make the hit provisional: the index is
                            // removed and filter reset until those later properties are checked.
                            if (!filter && (doSourceIds || doIdFilter)) {
                                filter = true;
                                result.remove(i);
                                while (true) {
                                    if (reader.peek() == JsonToken.END_OBJECT) {
                                        nextName = null;
                                        break;
                                    }
                                    nextName = reader.nextName();
                                    if (nextName.equals("sourceId") && doSourceIds || nextName.equals("id") && doIdFilter) {
                                        break;
                                    }
                                    reader.skipValue();
                                }
                                if (nextName != null) {
                                    // Source came right after regions; an id check, if active,
                                    // must follow it.
                                    if (nextName.equals("sourceId")) {
                                        String nextString = reader.nextString();
                                        for (int k = 0; k < sourceIds.length; k++) {
                                            if (sourceIds[k].equals(nextString)) {
                                                filter = false;
                                                break;
                                            }
                                        }
                                        if (!filter && doIdFilter) {
                                            filter = true;
                                            while (true) {
                                                if (reader.peek() == JsonToken.END_OBJECT) {
                                                    nextName = null;
                                                    break;
                                                }
                                                nextName = reader.nextName();
                                                if (nextName.equals("id")) {
                                                    break;
                                                }
                                                reader.skipValue();
                                            }
                                            if (nextName != null) {
                                                nextString = reader.nextString();
                                                for (int k = 0; k < idFilter.length; k++) {
                                                    if (idFilter[k].equals(nextString)) {
                                                        filter = false;
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    } else if (nextName.equals("id")) {
                                        String nextString = reader.nextString();
                                        for (int k = 0; k < idFilter.length; k++) {
                                            if (idFilter[k].equals(nextString)) {
                                                filter = false;
                                                break;
                                            }
                                        }
                                        // Id came right after regions; the source property must
                                        // follow it for the entry to be kept.
                                        if (!filter && doSourceIds) {
                                            filter = true;
                                            while (true) {
                                                nextName = reader.nextName();
                                                if (nextName.equals("sourceId")) {
                                                    break;
                                                }
                                                reader.skipValue();
                                                if (reader.peek() == JsonToken.END_OBJECT) {
                                                    nextName = null;
                                                    break;
                                                }
                                            }
                                            if (nextName != null) {
                                                nextString = reader.nextString();
                                                for (int k = 0; k < sourceIds.length; k++) {
                                                    if (sourceIds[k].equals(nextString)) {
                                                        filter = false;
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } else if (nextName.equals("id")) {
                            // Id is the first filtered property; for idFilter ["a","b"] an entry
                            // with id "b" matches at position 1.
                            String nextString = reader.nextString();
                            for (int k = 0; k < idFilter.length; k++) {
                                if (idFilter[k].equals(nextString)) {
                                    filter = false;
                                    break;
                                }
                            }
                            // Id matched and region or source filters remain, so filter is reset
                            // until the next of those properties is checked.
                            if (!filter && (doRegions || doSourceIds)) {
                                filter = true;
                                while (true) {
                                    nextName = reader.nextName();
                                    if (nextName.equals("regions") && doRegions || nextName.equals("sourceId") && doSourceIds) {
                                        break;
                                    }
                                    reader.skipValue();
                                    if (reader.peek() == JsonToken.END_OBJECT) {
                                        nextName = null;
                                        break;
                                    }
                                }
                                if (nextName != null) {
                                    if (nextName.equals("regions")) {
                                        // Regions follows the id; a region hit adds the index and
                                        // a source check follows if source filters are active.
                                        reader.beginArray();
                                        while (reader.peek() != JsonToken.END_ARRAY) {
                                            if (filter) {
                                                nextString = reader.nextString();
                                                for (int k = 0; k < regions.length; k++) {
                                                    if (nextString.equals(regions[k])) {
                                                        result.add(i);
                                                        filter = false;
                                                        break;
                                                    }
                                                }
                                                continue;
                                            }
                                            reader.skipValue();
                                        }
                                        reader.endArray();
                                        if (!filter && doSourceIds) {
                                            filter = true;
                                            while (true) {
                                                nextName = reader.nextName();
                                                if (nextName.equals("sourceId")) {
                                                    break;
                                                }
                                                reader.skipValue();
                                                if (reader.peek() == JsonToken.END_OBJECT) {
                                                    nextName = null;
                                                    break;
                                                }
                                            }
                                            if (nextName != null) {
                                                nextString = reader.nextString();
                                                for (int k = 0; k < sourceIds.length; k++) {
                                                    if (sourceIds[k].equals(nextString)) {
                                                        filter = false;
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    } else if (nextName.equals("sourceId")) {
                                        // Source follows the id; the regions array must come later
                                        // in the object if region filters are active.
                                        nextString = reader.nextString();
                                        for (int k = 0; k < sourceIds.length; k++) {
                                            if (sourceIds[k].equals(nextString)) {
                                                filter = false;
                                                break;
                                            }
                                        }
                                        if (!filter && doRegions) {
                                            filter = true;
                                            while (true) {
                                                nextName = reader.nextName();
                                                if (nextName.equals("regions")) {
                                                    break;
                                                }
                                                reader.skipValue();
                                                if (reader.peek() == JsonToken.END_OBJECT) {
                                                    nextName = null;
                                                    break;
                                                }
                                            }
                                            if (nextName != null) {
                                                reader.beginArray();
                                                while (reader.peek() != JsonToken.END_ARRAY) {
                                                    if (filter) {
                                                        nextString = reader.nextString();
                                                        for (int k = 0; k < regions.length; k++) {
                                                            if (nextString.equals(regions[k])) {
                                                                result.add(i);
                                                                filter = false;
                                                                break;
                                                            }
                                                        }
                                                        continue;
                                                    }
                                                    reader.skipValue();
                                                }
                                                reader.endArray();
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // Entries that ended with filter false are added here, which also covers
                        // the branches that never call add themselves; the set ignores a second
                        // add.
                        if (!filter) {
                            result.add(i);
                        }
                    }
                    // Drains the rest of the object so endObject succeeds and the next iteration
                    // starts at the next array element.
                    while (reader.peek() != JsonToken.END_OBJECT) {
                        reader.nextName();
                        reader.skipValue();
                    }
                    reader.endObject();
                    // For regions ["r1"] and entries {"id":"a","regions":["r2","r1"]} and
                    // {"id":"b","regions":["r3"]} the result is {0}: only the first entry contains
                    // r1.
                    i++;
                }
                reader.endArray();
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
                // A read failure returns null, which readCategoryElements treats like no filter
                // and returns every entry.
                result = null;
            }
        }
        return result;

    }


    /**
     * Returns the entries of an internal-storage list file, or an empty list when the file does
     * not exist; the ApiCache fallback is not used here.
     */
    private ArrayList<TourOrPoi> readStoredTourOrPois(String fileName) throws IOException {
        ArrayList<TourOrPoi> result = new ArrayList<TourOrPoi>();
        if (context.getFileStreamPath(fileName).exists()) {
            JsonReader reader = JsonReaders.createReader(context.openFileInput(fileName));
            GsonBuilder builder = new GsonBuilder();
            // The same TourOrPoiAdapter that saveCategory and updateCategory2 write with is
            // registered, so entries written there can be read back here.
            builder.registerTypeAdapter(TourOrPoi.class, new TourOrPoiAdapter());
            Gson gson = builder.create();
            reader.beginArray();
            while (reader.hasNext()) {
                TourOrPoi ooi = gson.fromJson(reader, TourOrPoi.class);
                // Entries without a title are dropped unless language fallback is enabled, in
                // which case every entry is kept.
                if (settings.isLanguageFallbackEnabled() || (ooi.getTitle() != null && !ooi.getTitle().equals(""))) {
                    result.add(ooi);
                }
            }
            reader.endArray();
            reader.close();
        }
        return result;
    }

    public ArrayList<TourOrPoi> getWatchList() {
        ArrayList<TourOrPoi> result;
        try {
            // Reads the file that saveCategory writes for the categoryId "merkzettel"; any
            // exception yields an empty list instead of propagating.
            result = readStoredTourOrPois("oids-merkzettel");
        } catch (Exception e) {
            result = new ArrayList<TourOrPoi>();
        }
        return result;
    }


    /***********************************************************************************************
     * Methods for POI loading (fetching)
     **********************************************************************************************/

    public Set<TourOrPoi> loadTourOrPoiList(String idList) {
        // The "list" display returns the lighter WebTourOrPoi form used for category lists.
        return fetchOois(idList, "list", WebTourOrPoi.class);
    }

    public Set<DetailedTourOrPoi> loadDetailedTours(String idList) {
        // The "verbose" display is used here; geometry for own tours is added afterwards by a
        // second request.
        Set<DetailedTourOrPoi> result = fetchOois(idList, "verbose", DetailedWebTourOrPoi.class);

        // own tours get their geometry from a separate request
        if (AppConfig2.canCreateTours()) {
            // Collects only the ids of own tours, so the extra request is made only when at least
            // one of them is present.
            IdCollector ownTours = new IdCollector();
            for (DetailedTourOrPoi tour : result) {
                if (tour.isOwnTour()) {
                    ownTours.add(tour.getId());
                }
            }
            if (!ownTours.isEmpty()) {
                Set<DetailedTourOrPoi> detailedTourOrPois = fetchOois(ownTours.getIds(), "geometry", DetailedWebTourOrPoi.class);
                // Copies geometry by matching ids between the two result sets; an own tour missing
                // from the second response keeps its previous geometry.
                for (DetailedTourOrPoi tour : result) {
                    for (DetailedTourOrPoi tourWithGeometry : detailedTourOrPois) {
                        if (tour.isOwnTour() && tour.getId().equals(tourWithGeometry.getId())) {
                            tour.setGeoJson(tourWithGeometry.getGeoJson());
                            break;
                        }
                    }
                }
            }
        }

        return result;
    }

    public Set<DetailedTourOrPoi> loadFullTours(String idList) {
        // Same request as the other loaders with display=full and no further processing.
        return fetchOois(idList, "full", DetailedWebTourOrPoi.class);
    }

    /**
     * Builds /oois/<ids>?display=<display>&categoryHandling=fallback&key=<key> and parses the
     * response into the caller's type. The cast from V.transform() to T is unchecked, so cls must
     * transform into the T the caller expects or a ClassCastException surfaces later at the
     * caller's use.
     */
    private <T extends TourOrPoi, V extends WebTourOrPoi> Set<T> fetchOois(String idList, String display, Class<V> cls) {
        Set<T> tours;
        // A null or empty id list returns an empty set without any request.
        if (idList == null || StringUtils.isEmpty(idList)) {
            // no interesting ooi ids available
            tours = new HashSet<T>();
        } else {
            // For id 7 and display list this gives
            // /oois/7?display=list&categoryHandling=fallback&key=<key>; openWebStream later
            // appends &lang=<language>.
            String rs = "/oois/" + idList + "?display=" + display + "&categoryHandling=fallback&key=" + settings.getApiKey();
            CommunityPreferences communityPreferences = AppComponents.getCommunityPreferences();
            boolean hasUser = communityPreferences.hasPurchases();
            String token = communityPreferences.getToken();
            // The token is added only for users with purchases and a non-empty token; otherwise
            // the request is anonymous.
            if (hasUser && token != null && !token.isEmpty()) {
                rs = rs.concat("&token=" + token);
            }

            tours = fetchTourOrPoisFromUrl(rs, cls);
        }
        return tours;
    }

    /**
     * Expects a JSON object whose properties are all arrays of objects; the contents of every
     * array are merged into one set. A null stream or a parse error returns whatever was collected
     * before the failure.
     */
    private <T extends TourOrPoi, V extends WebTourOrPoi> Set<T> fetchTourOrPoisFromUrl(String rs, Class<V> cls) {
        InputStream is = openWebStream(rs);
        Set<T> result = new HashSet<T>();
        if (is != null) {
            try {
                JsonReader reader = JsonReaders.createReader(is);
                Gson gson = new Gson();

                reader.beginObject();
                // Loops while the next token is a property name, so any number of arrays is
                // accepted regardless of their names.
                while (reader.peek() == JsonToken.NAME) {
                    reader.nextName();
                    reader.beginArray();
                    while (reader.hasNext()) {
                        V ooi = gson.fromJson(reader, cls);
                        if (ooi != null) {
                            // An object without a title takes its category name as title before
                            // the title check below.
                            if (!ooi.hasTitle() && ooi.getCategory() != null) {
                                ooi.setTitle(ooi.getCategory().getName());
                            }
                            // Without language fallback, objects that still have no title are
                            // discarded.
                            if (settings.isLanguageFallbackEnabled() || ooi.hasTitle()) {
                                T tour = (T) ooi.transform();
                                result.add(tour);
                            }
                        }
                    }
                    reader.endArray();
                }
                reader.endObject();
                reader.close();
                is.close();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                DebugLog.logVerbose(getClass(), "recieveTourOrPoisFromWeb: no json format");
            } catch (Exception e) {
                e.printStackTrace();
                DebugLog.logError(getClass(), "Error - Exception catched");
            }
        } else {
            // The response was probably unsuccessful
            DebugLog.logDebug(getClass(), "recieveTourOrPoisFromWeb: Request failed");
        }
        return result;

    }




    /**
     * Rewrites the whole list file of a category with the given objects and then stamps its
     * timestamp; the "merkzettel" id maps to the file getWatchList reads.
     */
    public void saveCategory(String categoryId, ArrayList<TourOrPoi> ooIs) {
        try {
            String fileName;
            if (categoryId.equals("merkzettel")) {
                fileName = "oids-merkzettel";
            } else {
                fileName = getCategoryFileName(categoryId);
            }
            FileOutputStream fo = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            JsonWriter writer = JsonReaders.createWriter(fo);
            GsonBuilder builder = new GsonBuilder();
            builder.registerTypeAdapter(TourOrPoi.class, new TourOrPoiAdapter());
            Gson gson = builder.create();
            // The TypeToken gives Gson the generic list type, so each element is written through
            // the registered TourOrPoiAdapter.
            Type type = new TypeToken<ArrayList<TourOrPoi>>() {
            }.getType();
            gson.toJson(ooIs, type, writer);
            writer.close();
            fo.close();
            // Only reached after the write succeeded, so a failed save leaves the old timestamp in
            // place.
            touchTimestamp(categoryId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void saveDetailedTour(DetailedTourOrPoi tour) {
        // Storage of detailed tours is delegated to ApiTrackSync.
        ApiTrackSync.save(tour);
    }

    public void saveDetailedTourFor(DetailedTourOrPoi tour, String language) {
        // Stores the tour under the given language through ApiTrackSync.
        ApiTrackSync.saveFor(tour, language);
    }

    public void deleteTour(String fileName) {
        // Called with a plain id by deleteCondition; ApiTrackSync decides how that maps to stored
        // data.
        ApiTrackSync.delete(fileName);
    }

    public void saveDetailedTours(Set<DetailedTourOrPoi> tours) {
        // The language is read once, so all tours of one call are saved under the same language.
        String language = settings.getLanguage2();
        for (DetailedTourOrPoi tour : tours) {
            saveDetailedTourFor(tour, language);
        }
    }


    public TourOrPoi applyOfflineStatus(TourOrPoi result, Set<String> entryIds) {
        // A geo game is replaced by the stored game with the same id; if none is stored the method
        // returns null.
        if (result.is(OoiType.GEOGAME)) {
            result = loadGeoGame(result.getId());
        }
        // With a null entryIds set the saved-offline flag is left unchanged.
        if (result != null && entryIds != null) {
            result.setSavedOffline(entryIds.contains(result.getId()));
        }
        return result;

    }

    private GeoGame loadGeoGame(String ooiId) {
        // Looks the game up in the stored geo game list; a related tour is attached only when a
        // saved copy of it exists.
        GeoGame result = getGeoGame(ooiId);

        if (result != null) {
            DetailedTourOrPoi related = null;
            String relatedId = result.getRelatedTourId();
            if (relatedId != null) {
                related = getSavedTour(relatedId);
                if (related != null) {
                    result.setRelatedOoi(related);
                    result.setGeoGame(result);
                }
            }
        }
        return result;
    }

    public DetailedTourOrPoi getSavedTour(String fileName) {
        // The cast assumes ApiTrackSync stored a DetailedTourOrPoi under this name.
        return (DetailedTourOrPoi) ApiTrackSync.get(fileName);
    }

    public DetailedTourOrPoi getSavedTourForLanguage(String fileName, String language) {
        return (DetailedTourOrPoi) ApiTrackSync.getFor(fileName, language);
    }


    public Set<DetailedTourOrPoi> loadToursConcurrently(Collection<String> ooiIds) {
        // Null for a null or empty id collection; otherwise a set that may be smaller than the
        // input when tours are not stored.
        Set<DetailedTourOrPoi> result = null;

        if (ooiIds != null && ooiIds.size() > 0) {

            // Captured once and final, so every worker reads tours in the same language.
            final String language = settings.getLanguage2();

            result = new HashSet<DetailedTourOrPoi>();

            // At most eight workers and never more than ids: 3 ids start 3 workers, 20 ids start
            // 8.
            final int numberOfThreads = Math.min(ooiIds.size(), 8);
            ParallelLoader<String, DetailedTourOrPoi> threads = new ParallelLoader<String, DetailedTourOrPoi>(numberOfThreads, new LinkedList<String>(ooiIds)) {

                @Override
                protected DetailedTourOrPoi load(String id) {
                    return OfflineDataManager.this.getSavedTourForLanguage(id, language);
                }
            };
            // Results are collected so they can be read after execute returns.
            threads.setCollectResults(true);
            threads.execute();

            // collect results
            if (threads.getResults() != null) {
                // Ids without a stored tour produce null results, which are skipped.
                for (DetailedTourOrPoi result1 : threads.getResults()) {
                    if (result1 != null) {
                        result.add(result1);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns tours found on disk plus those fetched from the web now. Disk hits are refetched
     * later when checkForUpdates is set. Everything fetched is saved from a runnable run on a
     * background thread, so the returned set does not wait for that refresh.
     */
    public Set<DetailedTourOrPoi> loadAdditionalObjects2(Collection<String> ooiIds, final boolean checkForUpdates) {
        // ooiIds must not be null: its size is read for the first log line before any check.
        final Set<DetailedTourOrPoi> result = new HashSet<DetailedTourOrPoi>();

        // 1. versuche DetailedTourOrPois aus Dateiensystem zu lesen
        DebugLog.logDebug(getClass(), "loadAdditionalObjects(): loading " + ooiIds.size() + " elements ...");
        // Works on a copy, so removing found ids does not change the caller's collection.
        List<String> idsNotLoaded = new ArrayList<String>(ooiIds);
        final Set<DetailedTourOrPoi> toUpdate = new HashSet<DetailedTourOrPoi>();
        try {
            // Tours already on disk are loaded in parallel in the current language.
            Set<DetailedTourOrPoi> tpsFromFiles = loadToursConcurrently(idsNotLoaded);
            if (tpsFromFiles != null && tpsFromFiles.size() > 0) {
                DebugLog.logDebug(getClass(), "loadAdditionalObjects(): loaded " + tpsFromFiles.size() + " elements from cache...");
                // ggf für spätere aktualisierung merken ...
                if (checkForUpdates) {
                    // Only disk hits are queued for a later refresh, and only when checkForUpdates
                    // is set.
                    toUpdate.addAll(tpsFromFiles);
                }
                for (DetailedTourOrPoi d : tpsFromFiles) {
                    // Removes one occurrence of the id, so what remains are the ids that still
                    // need a web request.
                    idsNotLoaded.remove(d.getId());
                    result.add(d);
                }

            } else {
                DebugLog.logDebug(getClass(), "loadAdditionalObjects(): threaded loading returned null ?" + (tpsFromFiles == null));
            }
        } catch (Exception e) {
            DebugLog.logError(getClass(), "loadAdditionalObjects(): exception! " + e.getMessage());
            e.printStackTrace();
        }


        // 3. Jetzt wirklich alles, was noch fehlt von de Api direkt nachladen
        final Set<DetailedTourOrPoi> additional = new HashSet<DetailedTourOrPoi>();
        // Every id not found on disk is requested from the web in batches before the method
        // returns.
        if (idsNotLoaded.size() > 0) {
            DebugLog.logDebug(getClass(), "loadAdditionalObjects(): loading " + idsNotLoaded.size() + " elements from web...");
            // IdBatcher.batch splits the ids into request strings, so each batch is one /oois
            // request.
            String[] idlistArray = IdBatcher.batch(idsNotLoaded);
            for (int i = 0; i < idlistArray.length; i++) {
                final Set<DetailedTourOrPoi> details = loadDetailedTours(idlistArray[i]);
                if (details != null && details.size() > 0) {
                    DebugLog.logDebug(getClass(), "loadAdditionalObjects(): loaded " + details.size() + " elements from web...");
                    additional.addAll(details);
                    result.addAll(details);
                }
            }
        }

        // 4. Sowohl Aktualisierungssets mit überprüfungssets vereinigen
        if (additional.size() > 0 || toUpdate.size() > 0) {
            // The refresh runs on a new thread that is not joined; the returned set contains the
            // disk versions even when newer ones are fetched here.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    DebugLog.logDebug(getClass(), "loadAdditionalObjects(): updating " + toUpdate.size() + " elements ...");
                    // 5. 1. Nachladen der schon im Cache vorhandenen DetailedTours, ob es zwischenzeitlich Änderungen gab
                    if (toUpdate.size() > 0) {
                        // Refetched versions of disk hits are added to additional, so the save
                        // below covers both new and refreshed tours.
                        List<String> idsToUpdate = new ArrayList<String>();
                        for (TourOrPoi dto : toUpdate) {
                            idsToUpdate.add(dto.getId());
                        }

                        String[] idlistArray = IdBatcher.batch(idsToUpdate);
                        for (int i = 0; i < idlistArray.length; i++) {
                            final Set<DetailedTourOrPoi> details = loadDetailedTours(idlistArray[i]);
                            if (details != null && details.size() > 0) {
                                DebugLog.logDebug(getClass(), "loadAdditionalObjects(): loaded " + toUpdate.size() + " update elements from web...");
                                additional.addAll(details);
                            }
                        }
                    }
                    // 5.2 Nun die DetailedTours wieder abspeichern
                    DebugLog.logDebug(getClass(), "loadAdditionalObjects(): finally caching " + additional.size() + " elements...");
                    // additional is written only from this thread after the fetch loops, so
                    // nothing else modifies it while it is saved.
                    OfflineDataManager.this.saveDetailedTours(additional);
                }
            }).start();
        }
        return result;
    }

    public InputStream openWebStream(String action) {

        // The language is added to the relative action before the base and project id are
        // prefixed.
        action = addLanguageToRequest(action);

        String rs = ApiConfig.getApiBase() + settings.getProjectId() + action;
        DebugLog.logDebug(getClass(), "getFromWeb: RequestString: " + rs);

        InputStream is = null;
        is = openUrl(rs);

        return is;
    }

    public InputStream openStaticStream(String action) {

        action = addLanguageToRequest(action);

        // Static requests use the static base without a project id.
        String rs = ApiConfig.getStaticBase() + action;
        DebugLog.logDebug(getClass(), "getFromWeb: RequestString: " + rs);

        InputStream is = null;
        is = openUrl(rs);

        return is;
    }

    protected InputStream openUrl(String rs) {
        HttpRequest httpRequest = new HttpRequest(context);
        // Returns the stream of the fetched response; callers treat a null stream as a failed
        // request.
        return httpRequest.fetch(rs).openStream();
    }


    public ArrayList<String> searchTourIds(String searchFieldName, String category) {
        ArrayList<String> result = new ArrayList<String>();
        try {
            // For "Alp See" in category c the action becomes /search/c?q=Alp+See, since URLEncoder
            // encodes a space as "+"; openWebStream adds the language.
            String action = "";
            if (category != null) {
                action = action.concat("/" + category);
            }
            action = "/search" + action;
            action = action.concat("?q=" + URLEncoder.encode(searchFieldName, "UTF-8"));
            InputStream is = openWebStream(action);
            if (is != null) {
                JsonReader reader = JsonReaders.createReader(is);
                reader.beginObject();
                // The first property of the response object is taken as the result array
                // regardless of its name.
                reader.nextName();
                reader.beginArray();
                while (reader.hasNext()) {
                    reader.beginObject();
                    // Each element's first property value is taken as the id, whatever that
                    // property is called.
                    reader.nextName();
                    result.add(reader.nextString());
                    reader.endObject();
                }
                reader.endArray();
                reader.endObject();
                reader.close();
                is.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }


    private RegionDescription readRegionDescription(String id) throws IOException {
        // For language de and region 5 the file is regionDesc-de-5; a missing file throws.
        String fileName = "regionDesc-" + settings.getLanguage2() + "-" + id;
        FileInputStream fis = context.openFileInput(fileName);
        JsonReader reader = JsonReaders.createReader(fis);
        Gson gson = new Gson();

        RegionDescription result = gson.fromJson(reader, RegionDescription.class);

        reader.close();
        fis.close();

        return result;
    }

    private RegionDescription fetchRegionDescription(String id) {
        // getRegionDescriptionPath is used as the full URL prefix, so no project id is added here.
        String action = ApiConfig.getRegionDescriptionPath() + id + "?fallback=true&key=" + settings.getApiKey();

        action = addLanguageToRequest(action);

        InputStream is = openUrl(action);

        return parseJson(is, RegionDescription.class);
    }

    private void writeRegionDescription(String id, RegionDescription result) {
        try {
            String fileName = "regionDesc-" + settings.getLanguage2() + "-" + id;
            FileOutputStream fo = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            JsonWriter writer = JsonReaders.createWriter(fo);
            Gson gson = new Gson();
            gson.toJson(result, RegionDescription.class, writer);
            writer.close();
            fo.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Serves the cached description while it reports itself up to date and fetches otherwise. When
     * the fetch fails null is returned, even if an outdated cached copy was read.
     */
    public RegionDescription getRegionDescription(String id) {
        RegionDescription result = null;
        try {
            result = readRegionDescription(id);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (result == null || !result.isUpToDate()) {
            result = fetchRegionDescription(id);
            if (result != null) {
                // The load time is stamped before writing, so the cached copy carries the time it
                // was fetched.
                result.setLastLoadedTime(System.currentTimeMillis());
                writeRegionDescription(id, result);
            }
        }
        return result;
    }

    /**
     * Loads descriptions for the given regions in parallel and keeps only the protected areas; the
     * order of the result does not follow the input. Returns null for a null or empty list.
     */
    public ArrayList<RegionDescription> loadProtectedAreaDescriptions(List<String> regionIds) {
        ArrayList<RegionDescription> result = null;

        if (regionIds != null && !regionIds.isEmpty()) {
            final Queue<String> idQueue = new LinkedList<>(regionIds);
            final Vector<RegionDescription> protectedAreaDescriptions = new Vector<>();
            // One id starts no extra thread and the caller does all the work; 3 ids start 2
            // threads plus the caller; 20 ids start 7 plus the caller.
            final int numberOfThreads = Math.min(regionIds.size() - 1, 7);
            final Runnable loadAndParse = new Runnable() {
                public void run() {
                    while (true) {
                        String id;
                        // The queue is not thread-safe, so polling is guarded; each id is taken by
                        // exactly one worker.
                        synchronized (idQueue) {
                            id = idQueue.poll();
                        }
                        // An empty queue ends the worker.
                        if (id == null) {
                            break;
                        }
                        RegionDescription regionDescription = getRegionDescription(id);
                        if (regionDescription != null) {
                            // only protected areas are collected
                            if (regionDescription.isProtectedArea()) {
                                protectedAreaDescriptions.add(regionDescription);
                            }
                        }
                    }
                }
            };

            final List<Thread> threads = new ArrayList<>();
            for (int i = 0; i < numberOfThreads; i++) {
                Thread thread = new Thread(loadAndParse);
                threads.add(thread);
                thread.start();
            }

            // The calling thread works through the same queue, so the work continues even when no
            // extra thread was started.
            loadAndParse.run();

            for (Thread thread : threads) {
                try {
                    // Each join waits at most ten seconds; a worker still running after that can
                    // add to the vector after the copy below has been taken.
                    thread.join(10000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Copies the thread-safe vector into a plain list for the caller.
            result = new ArrayList<>(protectedAreaDescriptions);
        }

        return result;
    }


    /**
     * A null location returns null without touching storage; otherwise the location-based key is
     * used.
     */
    private Weather readWeatherForLocation(Location location) throws IOException {
        Weather result = null;
        if (location != null) {
            result = readCachedWeather(locationCacheKey(location));
        }
        return result;
    }

    private Weather readCachedWeather(String cacheName) throws IOException {
        // Id-keyed and location-keyed entries share the weather-<language>- prefix; location keys
        // start with "L".
        String fileName = "weather-" + settings.getLanguage2() + "-" + cacheName;
        FileInputStream fis = context.openFileInput(fileName);
        JsonReader reader = JsonReaders.createReader(fis);
        Gson gson = new Gson();

        Weather result = gson.fromJson(reader, Weather.class);

        reader.close();
        fis.close();

        return result;
    }

    private Weather fetchWeatherForLocation(Location location) {
        Weather result = null;
        if (location != null) {
            // Longitude comes before latitude: longitude 11.0 and latitude 47.5 give
            // location=11.0,47.5.
            String action = ApiConfig.getApiBase() + settings.getProjectId() + "/weather/location?location=" +
                    location.getLongitude() + "," + location.getLatitude();
            // Altitude is sent only when the location has one, formatted by AltitudeUtils like the
            // cache key.
            if (location.hasAltitude()) {
                action = action.concat("&altitude=" + AltitudeUtils.formatAltitude(location.getAltitude()));
            }
            action = action.concat("&fallback=true&key=" + settings.getApiKey());

            action = addLanguageToRequest(action);

            InputStream is = openUrl(action);

            result = parseJson(is, Weather.class);
        }
        return result;
    }


    private Weather fetchWeatherForKey(String key) {
        // Requests the weather stored under an id, such as a tour id, instead of coordinates.
        String action = ApiConfig.getApiBase() + settings.getProjectId() + "/weather/" + key + "?fallback=true&key=" + settings.getApiKey();

        action = addLanguageToRequest(action);

        InputStream is = openUrl(action);

        return parseJson(is, Weather.class);
    }


    private void cacheWeather(Location location, Weather weather) {
        // A null location writes nothing.
        if (location != null) {
            writeCachedWeather(locationCacheKey(location), weather);
        }
    }

    private void writeCachedWeather(String key, Weather weather) {
        try {
            String fileName = "weather-" + settings.getLanguage2() + "-" + key;
            FileOutputStream fo = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            JsonWriter writer = JsonReaders.createWriter(fo);
            Gson gson = new Gson();
            gson.toJson(weather, Weather.class, writer);
            writer.close();
            fo.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private static String locationCacheKey(Location location) {
        // Builds "L<longitude>-<latitude>" with an optional "-<altitude>", so locations that
        // format alike share one cache file.
        String result = "L" + AltitudeUtils.formatCoordinate(location.getLongitude()) + "-" + AltitudeUtils.formatCoordinate(location.getLatitude());
        if (location.hasAltitude()) {
            result += "-" + AltitudeUtils.formatAltitude(location.getAltitude());
        }
        return result;
    }

    public Weather getWeatherForTour(DetailedTourOrPoi tour) {
        // The tour id is the cache key; the tour's location is only used to name the place.
        return getWeather(tour.getId(), LocationHelper.getLocation(tour));
    }

    public Weather getWeather(String id, GeoLocation location) {
        // Never forces a refresh: a valid cached entry is returned as it is.
        return loadWeather(id, location, false);
    }

    private Weather loadWeather(String id, GeoLocation location, boolean forceRefresh) {
        Weather result = null;
        try {
            result = readCachedWeather(id);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A missing, invalid or forced entry is refetched; the fetched result is returned even
        // when it is invalid or null.
        if (result == null || !result.isValid() || forceRefresh) {
            result = fetchWeatherForKey(id);
            // Only valid results get a place name and replace the cached file.
            if (result != null && result.isValid()) {
                resolveLocationName(location, result);
                writeCachedWeather(id, result);
            }
        }
        return result;
    }


    public Weather getWeatherForLocation(Location location, boolean resolveLocationName, boolean forceUpdate) {
        Weather result = null;
        try {
            result = readWeatherForLocation(location);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Same rule as loadWeather, keyed by the location instead of an id.
        if (result == null || !result.isValid() || forceUpdate) {
            result = fetchWeatherForLocation(location);
            if (result != null && result.isValid()) {
                // Place name lookup is optional here, so callers can skip the geocoding step.
                if (resolveLocationName) {
                    resolveLocationName(GeoLocation.fromLocation(location), result);
                }
                cacheWeather(location, result);
            }
        }
        return result;
    }

    private void resolveLocationName(GeoLocation location, Weather weather) {
        if (location != null) {
            String locationString;
            locationString = location.getAddress();
            // The location's own address wins; reverse geocoding runs only when it is empty.
            if (!StringUtils.isNotEmpty(locationString)) {
                // find address of coordinates
                ReverseGeocoder geocoder = Geocoder.getInstance(context);
                GeoLocation address = null;
                try {
                    // A failing geocoder is printed and treated like a missing address.
                    address = geocoder.reverseGeocode(location);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (address != null && address.getAddress() != null) {
                    locationString = address.getAddress();
                    // The placeholder prefix is dropped, so "Unnamed Road, Town" becomes "Town".
                    if (locationString.startsWith("Unnamed Road, ")) {
                        locationString = locationString.replace("Unnamed Road, ", "");
                    }
                }
            }
            // Without any address the stored location names are asked for coordinates, latitude
            // first.
            if (!StringUtils.isNotEmpty(locationString)) {
                // no address known
                locationString = AppServices.getInstance(context).getLocationNames().resolve(location.getLatitude(), location.getLongitude()).get();
            }
            // Whatever string was found, possibly empty, is stored on the weather object.
            weather.setLocationString(locationString);
        }
    }


    /***********************************************************************************************
     * Avalanche
     **********************************************************************************************/


    public AvalancheReport getAvalancheReport(boolean forceUpdate) {
        // A refreshed report is returned directly; when no refresh was due or it failed, the
        // cached full report is read instead, which may be null.
        AvalancheReport result = updateFullAvalancheReport(forceUpdate);
        if (result == null) {
            result = loadAvalancheObject("regions-all", AvalancheReport.class);
        }
        return result;
    }

    public AvalancheReportMapLayer getAvalancheMapLayer() {
        // Make sure the full report is cached.
        updateFullAvalancheReport(false);

        // The map layer is always read from cache, written by updateFullAvalancheReport together
        // with the full report.
        return loadAvalancheObject("maplayerdata", AvalancheReportMapLayer.class);
    }

    public List<AvalancheReport.AvalancheRegion> getAvalancheRegions(boolean forceUpdate, String... regionIds) {
        List<AvalancheReport.AvalancheRegion> result = null;

        // Returns the regions for the given ids, or null when not all of them could be supplied;
        // null or empty ids also give null.
        if (regionIds != null && regionIds.length != 0) {
            DebugLog.logError(getClass(), "Loading avalancheReport for regions: " + Arrays.toString(regionIds));

            result = new ArrayList<AvalancheReport.AvalancheRegion>();

            // Separate regions into two lists (cached/to be fetched)
            List<String> regionIdsCached = new ArrayList<String>();
            List<String> regionIdsToBeFetched = new ArrayList<String>();
            long now = System.currentTimeMillis();
            for (String regionId : regionIds) {
                // A missing cache file has lastModified 0, so its age counts from the epoch and
                // always exceeds an hour.
                long ago = now - getFileLastModified(regionId);
                // A region goes straight to the fetch list only when forced, online and its cache
                // is at least an hour old; otherwise the cache is tried first.
                if (forceUpdate && NetworkUtils.isOnline() && ago >= TimeUnit.HOURS.toMillis(1)) {
                    regionIdsToBeFetched.add(regionId);
                } else {
                    regionIdsCached.add(regionId);
                }
            }

            AvalancheReport.AvalancheRegion region;

            // Load cached regions
            for (String regionId : regionIdsCached) {
                // Reset per region, so a failure cannot carry over the previous region.
                region = null;
                try {
                    region = loadAvalancheObject(regionId, AvalancheReport.AvalancheRegion.class);
                    DebugLog.logError(getClass(), "Loaded region from internal storage: " + regionId);
                    // An outdated cached report under a forced online update is thrown away so the
                    // region is fetched instead; a null region also lands in the catch when
                    // forceUpdate is set.
                    if (forceUpdate && region.reportOutOfDate() && NetworkUtils.isOnline()) {
                        throw new Exception("report is out of date");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    region = null;
                    DebugLog.logError(getClass(), "Region not found in internal storage: " + regionId);
                } finally {
                    // The finally block sorts each region: a loaded one is kept with its geometry,
                    // anything else moves to the fetch list.
                    if (region != null) {
                        region.setGeometry(findRegionGeometry(region.getId()));
                        result.add(region);
                    } else {
                        regionIdsToBeFetched.add(regionId);
                    }
                }
            }

            // Fetch the remaining regions
            DebugLog.logError(getClass(), "Loading report for " + regionIdsToBeFetched.size() + " regions from web");
            // All remaining regions are requested in one call; an empty list makes no request and
            // yields null.
            AvalancheReport report = fetchAvalancheRegions(regionIdsToBeFetched.toArray(new String[regionIdsToBeFetched.size()]));

            // Fetched regions count only when the report status is "ok", compared without case.
            if (report != null && "ok".equalsIgnoreCase(report.getStatus())) {
                DebugLog.logError(getClass(), "Loaded report for " + report.getRegions().size() + " regions from web");
                for (AvalancheReport.AvalancheRegion regionFetched : report.getRegions()) {
                    if (regionFetched != null) {
                        regionFetched.setGeometry(findRegionGeometry(regionFetched.getId()));
                        result.add(regionFetched);

                        // Cache the fetched region
                        saveAvalancheObject(regionFetched.getId(), regionFetched, AvalancheReport.AvalancheRegion.class);
                    }
                }
            }

            // Check if we have all regions, if not return null
            if (result.size() != regionIds.length) {
                // All or nothing: with ids a and b where a is cached but b cannot be fetched, the
                // size is 1 instead of 2 and null is returned.
                result = null;
            }
        }

        return result;
    }

    /**
     * Geometry comes only from the cached full report; individually cached or fetched regions are
     * matched to it by id. Returns null when no full report is cached or the id is absent.
     */
    private String findRegionGeometry(String regionId) {
        // Try to find the region's geometry
        AvalancheReport fullReport = loadAvalancheObject("regions-all", AvalancheReport.class);
        if (fullReport != null) {
            for (AvalancheReport.AvalancheRegion region : fullReport.getRegions()) {
                if (region != null && region.getId().equals(regionId)) {
                    return region.getGeometry();
                }
            }
        }
        return null;
    }

    private AvalancheReport updateFullAvalancheReport(boolean forceUpdate) {
        AvalancheReport fullReport = null;
        List<AvalancheReport.AvalancheRegion> regions = null;

        // The age is taken from the cache file's modification time, which each save updates.
        long lastModified = getFileLastModified("regions-all");
        long ago = System.currentTimeMillis() - lastModified;
        // A forced update runs even offline; otherwise only when online and the cache is at least
        // an hour old.
        if (forceUpdate || (NetworkUtils.isOnline() && ago >= TimeUnit.HOURS.toMillis(1))) {
            DebugLog.logDebug(getClass(), "updateFullAvalancheReport: loading report from web");
            fullReport = fetchFullAvalancheReport();
            if (fullReport != null) {
                regions = fullReport.getRegions();
            }
            // Nothing is saved unless the report has at least one region, so an empty answer never
            // replaces the cache; such a report is still returned.
            if (fullReport != null && regions != null && regions.size() > 0) {
                DebugLog.logDebug(getClass(), "updateFullAvalancheReport: loaded " + regions.size() + " avalanche regions ");
                // save the regions's avalanche report data in cache ...
                saveAvalancheObject("regions-all", fullReport, AvalancheReport.class);
                // and also the maplayer data
                AvalancheReportMapLayer mapLayer = AvalancheReportMapLayer.create(regions);
                if (mapLayer != null) {
                    saveAvalancheObject("maplayerdata", mapLayer, AvalancheReportMapLayer.class);
                }
            } else {
                DebugLog.logDebug(getClass(), "updateFullAvalancheReport: failed");
            }
        } else {
            DebugLog.logDebug(getClass(), "updateFullAvalancheReport: no update necessary");
        }

        // Null when no refresh was due or the fetch failed, which getAvalancheReport uses to fall
        // back to the cache.
        return fullReport;
    }

    private AvalancheReport fetchFullAvalancheReport() {
        AvalancheReport report = null;

        // Requests every region with geometry; the key is appended before the language.
        String action = ApiConfig.getApiBase() + settings.getProjectId() + "/avalanche/regions?withJsonGeometry=true";
        action = action.concat("&key=" + settings.getApiKey());
        action = addLanguageToRequest(action);
        InputStream is = openUrl(action);
        // Lenient parsing accepts slightly malformed JSON in the report.
        Gson gson = new GsonBuilder().setLenient().create();
        report = parseJsonWith(is, AvalancheReport.class, gson);

        // A report whose status is not "ok" is treated like no report.
        if (report == null || !report.getStatus().equalsIgnoreCase("ok")) {
            report = null;
        }

        return report;
    }

    private AvalancheReport fetchAvalancheRegions(String... regionIds) {
        AvalancheReport report = null;

        if (regionIds != null && regionIds.length != 0) {
            // Ids are joined with commas: a and b give
            // /avalanche/regions/a,b?fallback=true&key=<key>&lang=<language>.
            String action = ApiConfig.getApiBase() + settings.getProjectId() + "/avalanche/regions/" + TextUtils.join(",", regionIds);
            action = action.concat("?fallback=true&key=" + settings.getApiKey());
            action = addLanguageToRequest(action);

            InputStream is = openUrl(action);

            report = parseJsonWith(is, AvalancheReport.class, new GsonBuilder().setLenient().create());
        }

        return report;
    }

    private long getFileLastModified(String name) {
        // File.lastModified returns 0 for a missing file, which callers read as a very old cache.
        return new File(context.getFilesDir(), avalancheCacheName(name)).lastModified();
    }

    private <T> void saveAvalancheObject(String id, T object, Class<T> cls) {
        try {
            String fileName = avalancheCacheName(id);
            File cacheFile = new File(context.getFilesDir(), fileName);
            // Deleting first gives the new file a fresh modification time, which
            // getFileLastModified uses as the cache age.
            cacheFile.delete();
            FileOutputStream fo = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            JsonWriter writer = JsonReaders.createWriter(fo);
            Gson gson = new Gson();
            gson.toJson(object, cls, writer);
            writer.close();
            fo.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the file is missing or its JSON cannot be parsed.
     */
    private <T> T loadAvalancheObject(String id, Class<T> cls) {
        T result = null;
        try {
            String fileName = avalancheCacheName(id);
            FileInputStream fis = context.openFileInput(fileName);
            JsonReader reader = JsonReaders.createReader(fis);
            Gson gson = new GsonBuilder().setLenient().create();
            result = gson.fromJson(reader, cls);
            reader.close();
            fis.close();
        } catch (IOException | JsonSyntaxException e) {
            e.printStackTrace();
        }
        return result;
    }

    private String avalancheCacheName(String id) {
        // All avalanche data shares one namespace: the full report is
        // avalanchereport-de-regions-all for language de, next to files named after region ids.
        return "avalanchereport-" + settings.getLanguage2() + "-" + id;
    }


    /***********************************************************************************************
     * dynamic menu
     **********************************************************************************************/

    public void updateDynamicMenu(String dynamicMenuName) {
        // Refreshes the stored menu; a failed fetch leaves the previous file untouched.
        DebugLog.logInfo(getClass(), "Updating dynamic menu " + dynamicMenuName + " ...");
        DynamicMenu dynamicMenu = fetchDynamicMenu(dynamicMenuName);
        if (dynamicMenu != null) {
            writeDynamicMenu(dynamicMenuName, dynamicMenu);
        }
    }

    public DynamicMenu getDynamicMenu(String dynamicMenuName) {
        // A stored menu is returned without checking its age; only updateDynamicMenu replaces it.
        DynamicMenu dynamicMenu = readDynamicMenuFromStorage(dynamicMenuName);
        if (dynamicMenu != null) {
            DebugLog.logInfo(getClass(), "took dynamic menu from internal storage");
        } else {
            dynamicMenu = fetchDynamicMenu(dynamicMenuName);
            if (dynamicMenu != null) {
                DebugLog.logInfo(getClass(), "took dynamic menu loaded from web");
                writeDynamicMenu(dynamicMenuName, dynamicMenu);
            }
        }
        return dynamicMenu;
    }

    private DynamicMenu fetchDynamicMenu(String dynamicMenuName) {
        DynamicMenu result = null;
        // Builds <mobileAppsBase>dynamic/menu/<bundleId>/android/<name>/<language>; for name main
        // and language de the path ends in android/main/de. The language is part of the path, so
        // addLanguageToRequest is not used.
        String action = ApiConfig.getMobileAppsBase() + "dynamic/menu/";
        action = action.concat(context.getString(R.string.bundle_id) + "/");
        action = action.concat("android/");
        action = action.concat(dynamicMenuName + "/");
        action = action.concat(settings.getLanguage2());
        InputStream is = openUrl(action);
        result = parseJson(is, DynamicMenu.class);
        return result;
    }

    private DynamicMenu readDynamicMenuFromStorage(String name) {
        // The menu name comes before the language: dynamicmenus-main-de.
        String fileName = "dynamicmenus-" + name + "-" + settings.getLanguage2();
        DynamicMenu result = null;
        try {
            FileInputStream fis = context.openFileInput(fileName);
            JsonReader reader = JsonReaders.createReader(fis);
            Gson gson = new Gson();
            result = gson.fromJson(reader, DynamicMenu.class);
            reader.close();
            fis.close();
            // An empty parse result is turned into an IOException, so it is logged like a read
            // error and null is returned.
            if (result == null) {
                throw new IOException("error while reading content of " + fileName);
            }
        } catch (FileNotFoundException e) {
            DebugLog.logError(getClass(), fileName + " not found in internal storage");
        } catch (UnsupportedEncodingException e) {
            DebugLog.logError(getClass(), "content of " + fileName + " could not be encoded");
        } catch (IOException e) {
            DebugLog.logError(getClass(), "error while reading content of " + fileName);
        }
        return result;
    }

    private void writeDynamicMenu(String name, DynamicMenu dynamicMenu) {
        DebugLog.logDebug(getClass(), "writing dynamic menu to internal storage");
        try {
            String fileName = "dynamicmenus-" + name + "-" + settings.getLanguage2();
            FileOutputStream fo = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            JsonWriter writer = JsonReaders.createWriter(fo);
            Gson gson = new Gson();
            gson.toJson(dynamicMenu, DynamicMenu.class, writer);
            writer.close();
            fo.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns null when the /version request or parsing fails.
     */
    public ProjectConfiguration.VersionInfo getVersionInfo() {
        ProjectConfiguration versionInfo = parseJson(openWebStream("/version"), ProjectConfiguration.class);
        if (versionInfo != null) {
            return versionInfo.getVersionInfo();
        } else {
            return null;
        }
    }

    /***********************************************************************************************
     * Geogame Tours
     **********************************************************************************************/

    public void loadGeoGameRelatedTours2(final GeoGames geoGames) {
        // Loads and saves every tour that the geo games refer to and that ApiTrackSync does not
        // hold yet. Does nothing for null games.
        if (geoGames != null) {
            Set<String> geoGameTourIds = geoGames.getTourIds();
            if (!geoGameTourIds.isEmpty()) {
                DebugLog.logDebug(getClass(), "loadGeoGameRelatedTours(): found " + geoGameTourIds.size() + " related tours ...");
                // Already stored tours are removed through the iterator of the set getTourIds
                // returned, leaving only the missing ones.
                for (Iterator<String> iterator = geoGameTourIds.iterator(); iterator.hasNext(); ) {
                    String geoGameId = iterator.next();
                    if (ApiTrackSync.contains(geoGameId)) {
                        iterator.remove();
                    }
                }

                DebugLog.logDebug(getClass(), "loadGeoGameRelatedTours(): estimated " + geoGameTourIds.size() + " missing related tours ...");
                if (!geoGameTourIds.isEmpty()) {
                    DebugLog.logError(getClass(), "loadGeoGameRelatedTours(): loading " + geoGameTourIds.size() + " related tours from web ...");
                    // Missing tours are loaded in batches and each non-empty batch is saved at
                    // once.
                    String[] idlist = IdBatcher.batch(geoGameTourIds);
                    Set<DetailedTourOrPoi> rs;
                    for (int i = 0; i < idlist.length; i++) {
                        rs = loadDetailedTours(idlist[i]);
                        if (rs != null && rs.size() > 0) {
                            // 3. alles nun auf dem Dateisytem speichern
                            saveDetailedTours(rs);
                        }
                    }
                }
            } else {
                DebugLog.logError(getClass(), "loadGeoGameRelatedTours(): no related tours found ...");
            }
        }
    }

    public void updateGeoGames() {
        if (AppConfig2.isGeogamingEnabled()) {
            DebugLog.logInfo(getClass(), "Updating geo games ...");
            GeoGames geoGames = fetchGeoGames();
            if (geoGames != null) {
                // Related tours are stored before the games, so a stored game's related tour is
                // already on disk when the games file appears.
                loadGeoGameRelatedTours2(geoGames);
                // related tours are stored before the geo games
                writeGeoGames(geoGames);
            }
        }
    }


    public GeoGame getGeoGame(String ooiId) {
        GeoGame result = null;
        // Reads through getGeoGames with FROM_CACHE; returns null when no games are available or
        // none has the id.
        GeoGames games = getGeoGames(LoadPolicy.FROM_CACHE);
        if (games != null) {
            result = games.getById(ooiId);
        }
        return result;
    }

    public GeoGames getGeoGames(LoadPolicy policy) {

        GeoGames geoGames = null;

        // With geogaming disabled null is returned without reading storage.
        if (AppConfig2.isGeogamingEnabled()) {
            GeoGames storedGeoGames = readGeoGamesFromStorage();

            // Web loading is needed when nothing is stored, the stored list is outdated or empty;
            // the policy makes the final decision from that flag.
            boolean loadFromWeb = policy.shouldLoad(storedGeoGames == null || !storedGeoGames.isUpToDate() || storedGeoGames.isEmpty());

            if (loadFromWeb) {

                // A successful fetch is saved with its related tours and returned; a failed one
                // falls through to the stored games, which may be null.
                geoGames = fetchGeoGames();
                if (geoGames != null) {
                    loadGeoGameRelatedTours2(geoGames);
                    writeGeoGames(geoGames);
                    DebugLog.logInfo(getClass(), "took geo games menu loaded from web");
                    return geoGames;
                }
                DebugLog.logInfo(getClass(), "took geo games from internal storage");
            }
            // Also the result when no web load was wanted.
            geoGames = storedGeoGames;
        }
        return geoGames;

    }

    private GeoGames fetchGeoGames() {
        String action = "/geogaming";
        InputStream is = openWebStream(action);
        GeoGames result = parseJson(is, GeoGames.class);
        if (result != null) {
            // The fetch time is stamped on the games before they are stored.
            result.setLastModified(System.currentTimeMillis());
        }
        return result;

    }

    private GeoGames readGeoGamesFromStorage() {
        // One file per language, for example geogames-de.
        String fileName = "geogames-" + settings.getLanguage2();
        GeoGames result = null;
        try {
            FileInputStream fis = context.openFileInput(fileName);
            JsonReader reader = JsonReaders.createReader(fis);
            Gson gson = new Gson();
            result = gson.fromJson(reader, GeoGames.class);
            reader.close();
            fis.close();
            // An empty parse result is treated as a read error and null is returned.
            if (result == null) {
                throw new IOException("error while reading content of " + fileName);
            }
        } catch (FileNotFoundException e) {
            DebugLog.logError(getClass(), fileName + " not found in internal storage");
        } catch (UnsupportedEncodingException e) {
            DebugLog.logError(getClass(), "content of " + fileName + " could not be encoded");
        } catch (IOException e) {
            DebugLog.logError(getClass(), "error while reading content of " + fileName);
        }
        return result;
    }

    private void writeGeoGames(GeoGames geoGames) {
        DebugLog.logDebug(getClass(), "writing geo games to internal storage");
        try {
            // Same name readGeoGamesFromStorage reads; each write replaces the whole list.
            String fileName = "geogames-" + settings.getLanguage2();
            FileOutputStream fo = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            JsonWriter writer = JsonReaders.createWriter(fo);
            Gson gson = new Gson();
            gson.toJson(geoGames, GeoGames.class, writer);
            writer.close();
            fo.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * A null stream gives null without parsing; otherwise parsing uses a default Gson.
     */
    public <T> T parseJson(InputStream is, Class<T> cls) {
        T result = null;

        if (is != null) {
            Gson gson = new Gson();
            result = parseJsonWith(is, cls, gson);
        }

        return result;
    }

    /**
     * Returns null on Gson I/O or syntax errors; other runtime exceptions reach the caller.
     */
    private <T> T parseJsonWith(InputStream is, Class<T> cls, Gson gson) {
        T result = null;

        if (is != null) {
            try {
                JsonReader reader = JsonReaders.createReader(is);
                result = gson.fromJson(reader, cls);
            } catch (JsonIOException e) {
                e.printStackTrace();
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * The method checks for last modified of the required category,
     * loads all modified tourlists of this category and saves them to memory.
     * If CategoryUpdateListener is set, the result is called.
     *
     * @param categoryId        Id of category to update
     * @param treeType          Categories treetype
     * @param asynchronous      Defines, if call should get processed asynchronous
     * @param updateListener    The UpdateListener, that get called after categoryUpdate finishes.
     * @param tstampFileSuffix  Suffix for saving lastloading-time of category
     * @param dayOfInspectionId DayOfInspectionId for loading terrain for certain days.
     * @return true, if call was executed synchronized or if thread wasn't busy (alive=false). False if thread is busy.
     */
    @Deprecated
    public boolean updateCategory2(final String categoryId, final TreeType treeType, boolean asynchronous,
                                   final CategoryUpdateListener updateListener, final String tstampFileSuffix, final String dayOfInspectionId) {
        // The runner merges the category's changed objects into its list file through a temporary
        // file, and with a full id list also drops objects no longer listed.
        Runnable categoryUpdateRunner = new Runnable() {
            public void run() {
                // first update oid list ... and remember oids to update
                Set<String> objectIdList = null;
                // The full id list is loaded only when CategoryUpdates asks for it; an empty list
                // is turned into null so it cannot delete every stored object.
                if (AppComponents.getCategoryUpdates().shouldUpdateCategory(categoryId, treeType)) {
                    objectIdList = loadObjectIds(categoryId, treeType, null, dayOfInspectionId);
                    DebugLog.logError(getClass(), "Checking for deleted objects");
                    if (objectIdList != null) {
                        DebugLog.logError(getClass(), "ObjectIdList size: " + objectIdList.size());
                        if (objectIdList.size() == 0) {
                            objectIdList = null;
                        }
                    } else {
                        DebugLog.logError(getClass(), "ObjectIdList is null");
                    }
                }
                // read timestamp of the last category update
                String lastModifiedTstamp = getCategoryLastModified(categoryId + tstampFileSuffix);
                // Without a stored timestamp and with a full list, that list is reused as the set
                // of ids to load; otherwise the ids modified after the timestamp are requested, or
                // all ids when there is no timestamp.
                String[] idlistArray = IdBatcher.batch(lastModifiedTstamp == null && objectIdList != null ? objectIdList
                        : loadObjectIds(categoryId, treeType, lastModifiedTstamp, dayOfInspectionId));

                // now update tours
                Set<TourOrPoi> tourlist;
                // Collects every fetched object across batches; each batch set is cleared once
                // copied.
                Set<TourOrPoi> updateElements = new HashSet<TourOrPoi>();
                if (idlistArray != null && idlistArray.length != 0) {
                    for (String batch : idlistArray) {
                        tourlist = loadTourOrPoiList(batch);
                        if (tourlist != null) {
                            updateElements.addAll(tourlist);
                            tourlist.clear();
                        }
                    }
                } else {
                    DebugLog.logError(getClass(), "No category update necessary.");
                }

                int updateElementsSize = updateElements.size();
                // The file is rewritten when there are changes or a full id list to prune with;
                // with neither nothing is written.
                if ((objectIdList != null || updateElements.size() > 0)) {
                    // next add the new updated category items to the existing ones ...
                    DebugLog.logVerbose(getClass(), "updateCategory(): objects update length =  " + updateElements.size());

                    try {
                        // Create the gson stream
                        GsonBuilder builder = new GsonBuilder();
                        // The adapter is used for both reading the old file and writing the new
                        // one, so entries keep one format.
                        builder.registerTypeAdapter(TourOrPoi.class, new TourOrPoiAdapter());
                        Gson gson = builder.create();

                        // create the writer ...
                        FileOutputStream fo = OfflineDataManager.this.context.openFileOutput("oids-temp", Context.MODE_PRIVATE);
                        // New content goes to oids-temp first; the category file is replaced only
                        // after the temp file is complete.
                        JsonWriter writer = JsonReaders.createWriter(fo);
                        JsonReader reader = null;
                        // For category 42 and suffix -7 the file is oids-42-7, the same name
                        // buildCategoryFileName gives for a 7-day period.
                        String fileName = OfflineDataManager.getCategoryFileName(categoryId) + tstampFileSuffix;
                        try {
                            // Falls back to the ApiCache stream when no internal copy exists; with
                            // neither, reader stays null and only the updates are written.
                            reader = JsonReaders.createReader(OfflineDataManager.this.context.openFileInput(fileName));
                        } catch (Exception e) {
                            try {
                                reader = JsonReaders.createReader(ApiCache.openCachedStream(OfflineDataManager.this.context, fileName));
                            } catch (Exception e2) {
                                e2.printStackTrace();
                            }
                        }

                        writer.beginArray();

                        int newCatSize = 0;
                        int alreadyContained = 0;
                        int deletedElems = 0;
                        // 1. first add all update to temp file ...
                        for (Iterator<TourOrPoi> iterator = updateElements.iterator(); iterator.hasNext(); ) {
                            // Updated objects are written first, so they appear at the start of
                            // the new file.
                            TourOrPoi ooi = iterator.next();
                            gson.toJson(ooi, TourOrPoi.class, writer);
                            newCatSize++;
                        }
                        // 2. start writing existing entries (without double writing the ones above ...)
                        if (reader != null) {
                            // Old entries follow the updates in their original order.
                            reader.beginArray();
                            TourOrPoi ooi;
                            while (reader.hasNext()) {
                                ooi = gson.fromJson(reader, TourOrPoi.class);
                                // An old entry equal to an updated object is skipped; equality is
                                // whatever TourOrPoi.equals defines.
                                if (updateElements.contains(ooi)) {
                                    alreadyContained++;
                                } else if (objectIdList == null || objectIdList.contains(ooi.getId())) {
                                    newCatSize++;
                                    gson.toJson(ooi, TourOrPoi.class, writer);
                                } else {
                                    // Old entries missing from the full id list are counted as
                                    // deleted and not copied.
                                    deletedElems++;
                                }
                            }
                            // 3. finalize reader to realease file
                            reader.endArray();
                            // Closed before the file is deleted and replaced below.
                            reader.close();
                        }
                        writer.endArray();
                        writer.close();
                        DebugLog.logError(getClass(), "NewCatSize = " + newCatSize + " updateElementsSize = " + updateElementsSize +
                                " and alreadyContained = " + alreadyContained + " deleted = " + deletedElems);
                        // 4. update files accordingly
                        File oldFile = new File(OfflineDataManager.this.context.getFilesDir(), fileName);
                        // The old file is deleted before the rename; if renameTo fails, the new
                        // content stays under oids-temp.
                        oldFile.delete();
                        File newFile = new File(OfflineDataManager.this.context.getFilesDir(), "oids-temp");
                        newFile.renameTo(oldFile);

                        DebugLog.logDebug(getClass(), "updateCategory(): all saved : update sucessful");
                        // The timestamp is written after the file is replaced, using the same key
                        // that was read above.
                        touchTimestamp(categoryId + tstampFileSuffix);
                        if (objectIdList != null) {
                            DebugLog.logError(getClass(), "Checked for deleted objects: new whole size="
                                    + objectIdList.size() + " and deleted" + deletedElems);
                            // A category is marked as updated only after a run that had the full
                            // id list.
                            AppComponents.getCategoryUpdates().markCategoryUpdated(categoryId, treeType);
                        }
                        if (AppConfig2.isDelegateAfterAsyncUpdates() && updateListener != null) {
                            if (updateElements.size() > 0) {
                                // Only the fetched objects are reported, not the pruned ones.
                                updateListener.onCategoryObjectsUpdated(categoryId, updateElements);
                            }
                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    DebugLog.logDebug(getClass(), "updateCategory(): nothing saved: no update necessary");
                }
            }
        };
        // Asynchronous calls start a low-priority thread and return true; synchronous calls run on
        // the caller's thread and also return true.
        if (asynchronous) {
            // check for currently running category update thread
            if (this.downloadThread != null && this.downloadThread.isAlive()) {
                // A still running previous update blocks a new one, and false tells the caller
                // nothing was started.
                return false;
            }
            this.downloadThread = new Thread(categoryUpdateRunner);
            this.downloadThread.setPriority(Thread.MIN_PRIORITY);
            this.downloadThread.start();
        } else {
            categoryUpdateRunner.run();
        }
        return true;
    }

    /**
     * Adds or sets the lang parameter of a request string in the current language.
     */
    private String addLanguageToRequest(String requestString) {
        String language = settings.getLanguage2();
        String result;
        int position = requestString.indexOf('?');
        if (position == -1) {
            // No query yet: "/version" becomes "/version?lang=de".
            result = requestString.concat("?lang=" + language);
        } else {
            if (!requestString.contains("lang=")) {
                // Existing query without lang: "/x?key=K" becomes "/x?key=K&lang=de".
                result = requestString.concat("&lang=" + language);
            } else {
                position = requestString.indexOf("lang=");
                StringBuffer buf = new StringBuffer(requestString);
                // Exactly the two characters after "lang=" are replaced, so "lang=en" becomes
                // "lang=de".
                buf.replace(position + 5, position + 7, language);
                result = buf.toString();
            }
        }
        DebugLog.logDebug(getClass(), "setLanguageinRequest(): " + result);

        return result;
    }

    public List<TourOrPoi> loadCategoryElements(String categoryId, String[] regions, String[] sourceIds, String[] idFilter) throws IOException {
        // Reads the category file oids-<categoryId>, optionally filtered by regions, sources and
        // ids.
        return readCategoryElements(getCategoryFileName(categoryId), regions, sourceIds, idFilter);
    }


    public static String getCategoryFileName(String categoryId) {
        // No period gives the plain name, for example oids-42.
        return buildCategoryFileName(categoryId, null);
    }

    private static String buildCategoryFileName(String categoryId, DatePeriod datePeriod) {
        String fileName = "oids-" + categoryId;
        if (datePeriod != null) {
            // With a period its day count is appended: 42 and 7 days give oids-42-7.
            fileName += "-" + datePeriod.getDays();
        }
        return fileName;
    }


    // Reads the elements of a category; regions, sources and ids may restrict the result.
    private List<TourOrPoi> readCategoryElements(String filename, String[] regions, String[] sourceIds, String[] idFilter) throws IOException {

        // The index set is computed first in a separate pass; null means no filtering and an empty
        // set means no match.
        DebugLog.logDebug(getClass(), "getCategoryElements(): filename: " + filename);
        Set<Integer> indicesMatched = filterCategoryIndices(filename, regions, sourceIds, idFilter);

        List<TourOrPoi> result = new ArrayList<TourOrPoi>();
        // result may have zero elements if regions/sources/idFilter were used
        // and did not fit to any list entry
        if (indicesMatched == null || indicesMatched.size() > 0) {
            // An empty index set never reaches here, so no file is opened when nothing matched.
            JsonReader reader = null;

            GsonBuilder builder = new GsonBuilder();
            builder.registerTypeAdapter(TourOrPoi.class, new TourOrPoiAdapter());
            Gson gson = builder.create();

            // Internal storage is preferred; if it is missing or cannot be opened, the ApiCache
            // stream is used.
            if (context.getFileStreamPath(filename).exists()) {
                try {
                    reader = JsonReaders.createReader(context.openFileInput(filename));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (reader == null) {
                reader = JsonReaders.createReader(ApiCache.openCachedStream(context, filename));
            }

            TourOrPoi ooi;
            int i = 0;
            reader.beginArray();
            while (reader.hasNext()) {
                // The counter advances for every entry, matched or skipped, so it lines up with
                // the indices from filterCategoryIndices.
                if (indicesMatched == null || indicesMatched.contains(i)) {
                    ooi = gson.fromJson(reader, TourOrPoi.class);
                    if (idFilter != null) {
                        for (int j = 0; j < idFilter.length; j++) {
                            if (ooi.getId().equals(idFilter[j])) {
                                // Relevance is the id's position in idFilter: for idFilter
                                // ["b","a"], entry "a" gets 1.
                                ooi.setSearchRelevance(j);
                                break;
                            }
                        }
                    }
                    result.add(ooi);
                } else {
                    // Unmatched entries are skipped without deserializing them.
                    reader.skipValue();
                }
                i++;
            }
            reader.endArray();
            reader.close();
        }
        return result;
    }

}
