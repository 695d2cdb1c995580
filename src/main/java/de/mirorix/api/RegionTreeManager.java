/*
 * Keeps a cached copy of the region tree, a three-level nesting of Region objects, and answers
 * lookups against it. updateRegionTree downloads the tree per territory, strips blacklisted
 * regions, writes it to a temporary file and renames it into a per-language file. getRegionTree
 * lazily loads that file, falling back to ApiCache, into the regionTree field that the lookup
 * methods share. deduplicateRegions flattens the third level into distinct regions, which
 * getRegionIdsAt tests against a location's coordinates. countRegionKeys streams a category file
 * and tallies how often each region id appears.
 */
package de.mirorix.api;

import android.content.Context;
import android.location.Location;
import com.google.android.gms.maps.model.LatLng;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.outdooractive.concurrent.tasks.Toaster;
import de.mirorix.actions.DebugLog;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.application.ApiConfig;
import de.mirorix.application.AppConfig;
import de.mirorix.application.AppConfig2;
import de.mirorix.cache.ApiCache;
import de.mirorix.comparators.NameComparator;
import de.mirorix.objects.Region;
import de.mirorix.objects.RegionType;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Manages a local copy of the region tree.
 */
public class RegionTreeManager {

    private Context context;

    private AppConfig appSettings;

    /**
     * Null until a load succeeds; stays null after a failed load, so the next getRegionTree call
     * tries to load again.
     */
    private ArrayList<Region> regionTree;

    /**
     * Supplies network streams for downloads and the category index filter used by
     * countRegionKeys.
     */
    private OfflineDataManager regionSource;

    /**
     * The project settings are captured once here; regionTreeFileName and the download URL use
     * their language and API key.
     */
    public RegionTreeManager(Context context, OfflineDataManager regionSource) {
        this.context = context;
        this.appSettings = AppConfig2.getProjectInfo();
        this.regionSource = regionSource;
    }

    /**
     * Never returns null; when no tree can be loaded the caller gets a new empty list and the load
     * is retried on the next call.
     */
    public ArrayList<Region> getRegionTree() {
        if (regionTree == null) {
            loadRegionTree();
        }

        // The list returned is the cached one itself, so changes callers make, such as those done
        // by deduplicateRegions, persist.
        return regionTree != null ? regionTree : new ArrayList<Region>();
    }

    /**
     * Fills the cache on a background thread through Toaster.runOnThread so a later getRegionTree
     * can return without reading the file.
     */
    public void preloadRegionTree() {
        Toaster.runOnThread(1, new Runnable() {

            @Override
            public void run() {
                DebugLog.logError(getClass(), "Pre-loading region tree");
                loadRegionTree();
            }

        });
    }

    /**
     * Reads the stored tree, renames regions when required and strips blacklisted regions, then
     * replaces the cached list; any failure leaves the cache null and deletes the stored file.
     */
    private void loadRegionTree() {
        DebugLog.logDebug(getClass(), "Loading region tree");

        JsonReader reader = null;
        try {
            // Internal storage holds trees written by updateRegionTree; any exception here, not
            // only a missing file, moves on to ApiCache.
            reader = JsonReaders.createReader(context.openFileInput(regionTreeFileName()));
        } catch (Exception e) {
            try {
                DebugLog.logDebug(getClass(), "Didn't find region tree in internal storage -> looking in ApiCache");
                // ApiCache is opened under the same file name as the internal file.
                reader = JsonReaders.createReader(ApiCache.open(context, regionTreeFileName()));
                DebugLog.logDebug(getClass(), "found region tree in ApiCache");
            } catch (Exception cacheException) {
                // Neither source opened, so the cache is cleared and the possibly damaged internal
                // file removed.
                regionTree = null;
                context.deleteFile(regionTreeFileName());
                cacheException.printStackTrace();
                return;
            }
        }

        try {
            // With language fallback disabled, names of regions whose id matches a RegionType are
            // replaced with that type's name.
            boolean useDefaultLocaleNames = !AppConfig2.getProjectInfo().isLanguageFallbackEnabled();
            // The built-in list is applied at load time; the downloaded blacklist is applied only
            // when a tree is written by updateRegionTree.
            List<Integer> blackList = defaultBlacklist();

            ArrayList<Region> currentLocations = new ArrayList<Region>();
            final Gson gson = new Gson();
            reader.beginArray();
            while (reader.hasNext()) {
                Region region = gson.fromJson(reader, Region.class);
                if (region != null) {
                    // Regions with no matching RegionType keep the name from the file.
                    if (useDefaultLocaleNames) {
                        RegionType regionType = RegionType.getById(region.getId());
                        if (regionType != null) {
                            region.setName(regionType.getName());
                        }
                    }

                    // filterBlacklist runs on every top-level region with the id list.
                    region.filterBlacklist(blackList);
                    currentLocations.add(region);
                }
            }
            reader.endArray();
            reader.close();

            // The cache is replaced only after the whole array parsed, so a parse error part-way
            // never leaves a half-filled tree.
            regionTree = new ArrayList<Region>();
            regionTree.addAll(currentLocations);
        } catch (Exception e) {
            // Deleting the file makes the next load fall through to ApiCache.
            regionTree = null;
            context.deleteFile(regionTreeFileName());
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when a freshly downloaded tree has been renamed into place as the stored
     * file.
     */
    public boolean updateRegionTree() {
        boolean result = false;
        final int treeLevel = AppConfig2.getRegionTreeLevel();

        // The configured level indexes RegionType.values(); a value outside that range only logs
        // an error.
        if (treeLevel >= 0 && treeLevel < RegionType.values().length) {
            try {
                List<Integer> regionBlacklist = loadRegionBlacklist();

                // The download goes to a temporary file so an interrupted or failed write never
                // replaces the stored tree.
                JsonWriter writer = JsonReaders.createWriter(context.openFileOutput("regiontree-temp", Context.MODE_PRIVATE));
                Gson gson = new Gson();
                boolean invalid = false;

                writer.beginArray();

                // RegionAll means every territory; the loop starts at index 1 and writes each type
                // in turn into the same JSON array.
                if (RegionType.values()[treeLevel] == RegionType.RegionAll) {
                    // The first territory that fails to download stops the loop and marks the
                    // whole result invalid.
                    for (int i = 1; i < RegionType.values().length; i++) {
                        invalid = !writeTerritoryTree(i, regionBlacklist, writer, gson);

                        if (invalid) {
                            break;
                        }
                    }
                } else {
                    invalid = !writeTerritoryTree(treeLevel, regionBlacklist, writer, gson);
                }

                writer.endArray();
                writer.close();

                // An invalid download still leaves its temporary file in place; only a valid one
                // is kept or discarded below.
                if (!invalid) {
                    File tempFile = new File(context.getFilesDir(), "regiontree-temp");

                    // Keep a stored region tree that has not been loaded yet
                    File currentFile = new File(context.getFilesDir(), regionTreeFileName());
                    if (regionTree == null && currentFile.exists()) {
                        tempFile.delete();
                    } else {
                        File outputFile = new File(context.getFilesDir(), regionTreeFileName());
                        outputFile.delete();

                        // The old file was deleted first; the rename result becomes the return
                        // value.
                        result = tempFile.renameTo(outputFile);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            DebugLog.logError(getClass(),
                    "Error while updating region tree...AlpBuilder set wrong regionTreeMode");
        }

        return result;
    }

    /**
     * Flattens the three-level tree into distinct third-level regions in distinct, sorted by name.
     * The lists are edited in place: top-level and second-level entries without children are
     * removed, and a repeated third-level id is replaced by the first Region seen with that id, so
     * children shared across parents become the same object.
     */
    public void deduplicateRegions(List<Region> parents, List<Region> distinct) {
        if (parents != null) {
            Map<String, Region> regions = new HashMap<String, Region>();

            // Explicit iterators are used so entries can be removed during the walk without a
            // concurrent-modification error.
            for (Iterator<Region> parentsIt = parents.iterator(); parentsIt.hasNext();) {
                Region parent = parentsIt.next();
                if (parent != null && parent.getRegion() != null) {
                    // The checked flag is reset on every level that is kept, so the structure
                    // starts unchecked after each call.
                    parent.setCheckedContent(false);

                    for (Iterator<Region> subregionsIt = parent.getRegion().iterator(); subregionsIt.hasNext();) {
                        Region subregion = subregionsIt.next();
                        if (subregion != null && subregion.getRegion() != null) {
                            subregion.setCheckedContent(false);

                            ArrayList<Region> subsubregions = subregion.getRegion();
                            for (int i = 0; i < subsubregions.size(); i++) {
                                Region subsubregion = subsubregions.get(i);
                                if (subsubregion != null) {
                                    // Example: if subregions A and B each list id "7", B's entry
                                    // is replaced by A's object and "7" appears once in distinct.
                                    if (regions.containsKey(subsubregion.getId())) {
                                        subsubregions.set(i, regions.get(subsubregion.getId()));
                                    } else {
                                        subsubregion.setCheckedContent(false);
                                        regions.put(subsubregion.getId(), subsubregion);
                                    }
                                }
                            }
                        } else {
                            // subregion doesn't contain further sub-regions -> delete it
                            subregionsIt.remove();
                        }
                    }
                } else {
                    // parent doesn't contain sub-regions -> delete it
                    parentsIt.remove();
                }
            }

            // distinct is filled only from the map, so it holds third-level regions only, never
            // the top or middle levels.
            if (distinct != null) {
                distinct.clear();
                distinct.addAll(regions.values());
                Collections.sort(distinct, new NameComparator());
            }
        }
    }

    /**
     * Returns the list of region keys for the given location
     */
    public String[] getRegionIdsAt(Location location, String[] arrays) {
        // Returns the input array unchanged only when there is no tree; otherwise the ids found
        // are appended after the given keys.
        String[] regions = arrays;

        ArrayList<Region> regionTree = getRegionTree();
        if (regionTree != null) {
            Set<String> ids = new HashSet<String>();
            List<Region> flatRegions = new ArrayList<Region>();
            // Deduplication runs on the cached tree itself, so empty branches are pruned from it
            // as a side effect.
            deduplicateRegions(regionTree, flatRegions);

            final double lat = location.getLatitude();
            final double lon = location.getLongitude();

            for (Region r : flatRegions) {
                // A region may match several bounding boxes; the set keeps each id once, in no
                // guaranteed order.
                if (r.isInBbox(lat, lon)) {
                    ids.add(r.getId());
                }
            }

            String[] englishLocationKeysArray = new String[ids.size()];
            ids.toArray(englishLocationKeysArray);

            // Example: arrays ["x"] and found ids {"a","b"} give ["x","a","b"] or ["x","b","a"]; a
            // null or empty input gives just the found ids.
            if (arrays != null && arrays.length > 0) {
                String[] tmp = new String[arrays.length + englishLocationKeysArray.length];

                System.arraycopy(arrays, 0, tmp, 0, arrays.length);
                System.arraycopy(englishLocationKeysArray, 0, tmp, arrays.length, englishLocationKeysArray.length);

                englishLocationKeysArray = tmp;
            }

            regions = englishLocationKeysArray;
        }

        return regions;
    }

    /**
     * Streams the category's array of objects and counts how often each region id occurs in their
     * "regions" arrays; TreeMap keeps ids sorted. Example:
     * [{"regions":["a","b"]},{"regions":["a"]}] yields {a=2, b=1}. Returns null on a read error.
     */
    public Map<String, Integer> countRegionKeys(String category, String[] outdoorgroups) {
        Map<String, Integer> regionCounter = new TreeMap<String, Integer>();

        final String fileName = OfflineDataManager.getCategoryFileName(category);
        JsonReader reader = null;
        try {
            try {
                reader = JsonReaders.createReader(context.openFileInput(fileName));
            } catch (FileNotFoundException e) {
                DebugLog.logError(getClass(), "FileNotFound - looking in ApiCache ... ");
                reader = JsonReaders.createReader(ApiCache.open(context, fileName));
            }

            // Null means no group filter, so every object is counted; otherwise only indexes
            // returned by filterCategoryIndices are.
            Set<Integer> validIndices = null;
            if (outdoorgroups != null && outdoorgroups.length > 0) {
                validIndices = regionSource.filterCategoryIndices(fileName, null, outdoorgroups, null);
            }

            reader.beginArray();
            int currentIndex = 0;
            while (reader.hasNext()) {
                // currentIndex advances on both branches, so it always matches the object's
                // position in the array.
                if (validIndices == null || validIndices.contains(currentIndex)) {
                    boolean hasRegions = true;
                    reader.beginObject();
                    // Skips fields until "regions"; if the object ends first, hasRegions turns
                    // false and the object contributes nothing.
                    while (!reader.nextName().equals("regions")) {
                        reader.skipValue();
                        if (reader.peek() == JsonToken.END_OBJECT) {
                            hasRegions = false;
                            break;
                        }
                    }

                    // Each id string in the array adds one to its count; a missing key starts at
                    // zero.
                    if (hasRegions) {
                        reader.beginArray();
                        while (reader.peek() != JsonToken.END_ARRAY) {
                            String regionId = reader.nextString();
                            int regionCount;
                            if (regionCounter.containsKey(regionId)) {
                                regionCount = regionCounter.get(regionId);
                            } else {
                                regionCount = 0;
                            }
                            regionCount++;
                            regionCounter.put(regionId, regionCount);
                        }
                        reader.endArray();
                        // Fields after "regions" are skipped so endObject finds the reader at the
                        // object's close.
                        while (reader.peek() != JsonToken.END_OBJECT) {
                            reader.nextName();
                            reader.skipValue();
                        }
                    }
                    reader.endObject();
                    currentIndex++;
                } else {
                    // Objects outside the filter are skipped whole without parsing their fields.
                    reader.skipValue();
                    currentIndex++;
                }
            }
            reader.endArray();
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
            // Partial counts are discarded on error, so callers must handle a null map.
            regionCounter = null;
        }

        return regionCounter;
    }

    /**
     * Downloads one territory's tree, strips blacklisted regions and appends it to the open writer
     * as one array element; returns false when the download produced no tree.
     */
    private boolean writeTerritoryTree(int territoryNumber, List<Integer> regionBlacklist, JsonWriter writer,
                                       Gson gson) {
        boolean result = true;

        final RegionType territory = RegionType.values()[territoryNumber];
        // The API key is appended after "key=", so the URL ends with it.
        final String url = String.format("region/tree?territory=%s&key=", territory.getId()).concat(appSettings.getApiKey());
        Region currentTerritoryTree = fetchRegionTree(url);

        if (currentTerritoryTree != null) {
            // Filtering happens before serialization, so the stored file never contains
            // blacklisted regions.
            currentTerritoryTree.filterBlacklist(regionBlacklist);

            gson.toJson(currentTerritoryTree, Region.class, writer);
        } else {
            DebugLog.logError(getClass(), "Error while updating regiontree. Received nulltree from webapi");
            result = false;
        }
        return result;
    }

    /**
     * Reads a response object whose first field holds an array of regions and returns the last one
     * read; null when the stream cannot be opened or the array is empty.
     */
    private Region fetchRegionTree(String url) {
        Region currentLocation = null;

        InputStream inputStream = regionSource.openStaticStream(url);
        if (inputStream != null) {
            try {
                final Gson gson = new Gson();
                final JsonReader reader = JsonReaders.createReader(inputStream);
                reader.beginObject();
                // The first field's name is not checked; any name is accepted before the array.
                reader.nextName();

                reader.beginArray();
                // Each element overwrites currentLocation, so with several elements only the last
                // is returned.
                while (reader.hasNext()) {
                    currentLocation = gson.fromJson(reader, Region.class);
                }
                reader.close();
                inputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return currentLocation;
    }

    /**
     * Downloads a comma-separated list of region ids; if the text is empty or any entry fails to
     * parse, the built-in default list is returned instead. Example: "12,34" gives [12, 34], while
     * "12, 34" fails on " 34" and yields the default.
     */
    private List<Integer> loadRegionBlacklist() {
        DebugLog.logInfo(getClass(), "loading region blacklist");

        final String path = ApiConfig.getMobileAppsBase() + "settings/regionsblacklist.txt";

        // The stream comes from the region source and is read line by line below.
        InputStream in = regionSource.openUrl(path);
        BufferedReader r = new BufferedReader(new InputStreamReader(in));
        StringBuilder builder = new StringBuilder();
        String line;

        try {
            // Lines are appended with no separator, so ids split across lines join into one
            // number.
            while ((line = r.readLine()) != null) {
                builder.append(line);
            }
        } catch (IOException e) {
            DebugLog.logError(getClass(), "error while loading region blacklist");
            e.printStackTrace();
        }

        String regionBlacklistText = builder.substring(0);
        if (regionBlacklistText != null && regionBlacklistText.length() > 0) {
            DebugLog.logInfo(getClass(), "region blacklist loaded: " + regionBlacklistText);
            // A trailing comma is harmless since split drops trailing empty strings.
            String[] regionBlacklistArray = regionBlacklistText.split(",");

            List<Integer> result = new ArrayList<Integer>();
            try {
                for (String region : regionBlacklistArray) {
                    result.add(Integer.parseInt(region));
                }
                return result;
            } catch (NumberFormatException e) {
                DebugLog.logError(getClass(), "error while parsing region blacklist");
            }
        }

        DebugLog.logInfo(getClass(), "region blacklist not valid");

        return defaultBlacklist();
    }

    /**
     * Fixed-size list from Arrays.asList; callers can read it but not add or remove entries.
     */
    private List<Integer> defaultBlacklist() {
        return Arrays.asList(3033, 3101, 3113, 3115, 3117, 3118, 3119, 3120, 3121, 3122, 3123, 3124, 3125,
                3126, 3127, 0);
    }

    /**
     * The file name combines the app language with a resource integer, so each language, and each
     * value of that resource, uses its own stored tree.
     */
    private String regionTreeFileName() {
        return "regiontree-" + appSettings.getLanguage2() + "-"
                + Integer.toString(context.getResources().getInteger(R.integer.region_tree));
    }

    /**
     * The centre of a nearby search: the position itself, or else the middle of the bounding box
     * of the first of the regions that has one; null when neither is known.
     */
    public LatLng findCenter(Location position, String[] regionIds) {
        // A known position always wins over region ids, even when those ids have valid bounding
        // boxes.
        if (position != null) {
            return new LatLng(position.getLatitude(), position.getLongitude());
        }
        if (regionIds != null) {
            for (String regionId : regionIds) {
                Region region = findRegionById(regionId);
                // A region that is not found or has no bbox yields an empty array, failing the
                // length test so the next id is tried.
                String[] box = region != null && region.getBbox() != null ? region.getBbox().split(",") : new String[0];
                // The bbox is read as "minLon,minLat,maxLon,maxLat"; any other number of parts is
                // skipped.
                if (box.length == 4) {
                    try {
                        double minLon = Double.parseDouble(box[0].trim());
                        double minLat = Double.parseDouble(box[1].trim());
                        double maxLon = Double.parseDouble(box[2].trim());
                        double maxLat = Double.parseDouble(box[3].trim());
                        // Example: "10,47,12,48" gives LatLng(47.5, 11.0), latitude first.
                        return new LatLng((minLat + maxLat) / 2, (minLon + maxLon) / 2);
                    } catch (NumberFormatException e) {
                        DebugLog.logError(getClass(), "bad bounding box of region " + regionId);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Searches each top-level region depth-first, checking its grandchildren, then its children,
     * then itself, and returns the first match; null for a null id or no match.
     */
    public Region findRegionById(String id) {
        if (id != null) {
            for (Region location : getRegionTree()) {
                if (location.getRegion() != null) {
                    // Children without their own sub-lists are still compared by id below.
                    for (Region location2 : location.getRegion()) {
                        if (location2.getRegion() != null) {
                            for (Region location3 : location2.getRegion()) {
                                if (hasRegionId(location3, id)) {
                                    return location3;
                                }
                            }
                        }
                        if (hasRegionId(location2, id)) {
                            return location2;
                        }
                    }
                }
                if (hasRegionId(location, id)) {
                    return location;
                }
            }
        }
        return null;
    }

    /**
     * The region's id is compared with equals, so id getters returning null are not handled here.
     */
    private boolean hasRegionId(Region location, String id) {
        return location.getId().equals(id);
    }
}
