/*
 * Loads comments, favorites, tracks, id lists or category contents for a DetailListParams request
 * and feeds them into a DetailListObjectContainer through OfflineDataManager and CategoryApi,
 * falling back to loadFromWeb when any step throws. loadElements picks a branch by the request's
 * mode, may rewrite the request (center, id list, category id, object ids) and emits
 * MarkerMapFragment messages through publishProgress, which handleProgress applies to the
 * container and listener. loadFromWeb and cacheCategories fetch ids in batches through
 * loadElementsByIds, and filterElements trims loaded sets to the request's object, source, region
 * and condition filters. showResult turns a null or error pair into the final result for the
 * listener, and updateCategories starts CategoryUpdateService, whose results can come back through
 * the CategoryUpdateListener callbacks.
 */
package de.mirorix.api;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.outdooractive.framework.filter.ElementFilter;
import com.outdooractive.text.TextTemplate;
import com.outdooractive.concurrent.tasks.AsyncTaskBase;

import de.mirorix.actions.DebugLog;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.application.AppConfig2;
import de.mirorix.community.ApiClient;
import de.mirorix.comparator.TourOrPoiComparator;
import de.mirorix.filter.FilterFactory;
import de.mirorix.image.MarkerIconCache;
import de.mirorix.images.DetailListParams;
import de.mirorix.objects.BasketType;
import de.mirorix.objects.CatTree;
import de.mirorix.objects.Category;
import de.mirorix.objects.Comment;
import de.mirorix.objects.DetailListObjectContainer;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.GeoGame;
import de.mirorix.objects.IdList;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.objects.TreeType;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Lädt Tourenlisten oder POI Listen offline oder online.
 */
public class ElementLoaderTask extends AsyncTaskBase<Boolean, MarkerMapFragment, int[]> implements
        OfflineDataManager.CategoryUpdateListener {

    /**
     * Callbacks to the owner of the task: onLoadStarted comes from onPreExecute, onTaskUpdated
     * from ON_TASK_UPDATED messages and from showResult, and onLoadResult ends each run with a
     * pair of string resource ids or null.
     */
    public interface ElementLoaderListener {

        public void onLoadStarted(ElementLoaderTask loader);

        public void onTaskUpdated(ElementLoaderTask loader, boolean loadedFromNet, String title);

        public void onLoadResult(ElementLoaderTask loader, int[] errors);
    }

    /**
     * Store used for offline ids, element lists, searches, category caches and saving fetched
     * tours.
     */
    private OfflineDataManager storage;

    /**
     * Source of category trees and of the MYTRACKS basket ids.
     */
    private CategoryApi treeStore;

    private Context context;

    /**
     * Receives every loaded element; the CATEGORY branch and the icon message check it for null,
     * the other paths use it without a check.
     */
    private DetailListObjectContainer container;

    /**
     * Created in onPreExecute, so updateCategories must not run before the task has started; it
     * collects listeners and is handed to the service intent.
     */
    private UpdateReceiver updateReceiver;

    private ElementLoaderListener listener;

    /**
     * Read and also changed during loading (center, id list, category id, object ids); tasks built
     * with the copy constructor hold the same object and see those changes.
     */
    private DetailListParams request;

    /**
     * Set from the search term or the first matched category and passed to the listener with each
     * update; stays null when neither applies.
     */
    private String title;

    /**
     * Set once loadFromWeb runs and never reset within the task.
     */
    private boolean loadedFromWeb;

    /**
     * Looks up the shared OfflineDataManager and CategoryApi instances for the context; the
     * listener must not be null, since onPreExecute and showResult call it without a check.
     */
    public ElementLoaderTask(Context paramContext, ElementLoaderListener paramListener,
            DetailListObjectContainer container, DetailListParams request) {
        this.context = paramContext;
        this.storage = OfflineDataManager.getInstance(paramContext);
        this.treeStore = CategoryApi.getInstance(paramContext);
        this.container = container;
        this.listener = paramListener;
        this.request = request;
    }

    /**
     * Copies context, stores, container, listener and request, but not title, loadedFromWeb or
     * updateReceiver, so a copy starts with no title and gets its own receiver when it starts; the
     * request object is shared, not duplicated.
     */
    public ElementLoaderTask(ElementLoaderTask parent) {
        this.context = parent.context;
        this.storage = parent.storage;
        this.treeStore = parent.treeStore;
        this.container = parent.container;
        this.listener = parent.listener;
        this.request = parent.request;
    }

    /**
     * The result is null on success or cancellation, otherwise a pair of string resource ids that
     * reaches showResult.
     */
    @Override
    protected int[] doInBackground(Boolean... params) {
        return loadElements(params);
    }

    @Override
    protected void onProgressUpdate(MarkerMapFragment... values) {
        handleProgress(values);
    }

    @Override
    protected void onPostExecute(int[] result) {
        showResult(result);
    }

    /**
     * Keeps the current elements (render false) but still asks for a category update afterwards.
     */
    public void reload() {
        startLoading(false, true);
    }

    public void refresh(boolean render) {
        startLoading(render, true);

    }

    /**
     * Without a request nothing starts and no listener callback fires; render and update match the
     * two flags loadElements reads as boolPara[0] and boolPara[1].
     */
    public void startLoading(boolean render, boolean update) {
        if (request != null) {
            start(render, update);
        }
    }

    public DetailListParams getRequest() {
        return request;
    }

    /**
     * The Handler created here is bound to the Looper of the thread that calls this method.
     */
    @Override
    protected void onPreExecute() {
        listener.onLoadStarted(this);
        updateReceiver = new UpdateReceiver(new Handler(), this);
    }

    /**
     * Startet die Task für alle Elemente innerhalb der Request
     * 
     * @param boolPara
     *            [0]: Liste vor dem Laden leeren, [1]: Kategorien anschließend aktualisieren
     */
    protected int[] loadElements(Boolean... boolPara) {

        // Raises the priority of the thread that runs the load.
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        boolean render = boolPara[0];
        boolean update = boolPara[1];

        // Refreshes the container's offline id set before any element of this run is published.
        container.setOfflineSet(storage.getOfflineEntryIds());

        // Nearby searches overwrite the request's center, computed from its position and region
        // ids, before any mode branch runs.
        if (request.isNearbySearch()) {
            request.setCenter(storage.getUpdater().findCenter(request.getPosition(), request.getRegionIds()));
        }

        // Any exception below, from storage, decoding or parsing, leads to the catch, which
        // switches to loadFromWeb.
        try {
            switch (request.getMode()) {
                case COMMENTS: {
                    List<Comment> commentList = null;
                    // Without a comments key no request is made, and the null list leads to the
                    // error pair below.
                    if (request.getCommentsKey() != null && !request.getCommentsKey().isEmpty()) {
                        ApiClient apiClient = new ApiClient(context);
                        JsonResponse resp = apiClient.createCommentsRequest(request.getCommentsKey()).execute(context,
                                apiClient.getToken());
                        if (resp.isSuccessful()) {
                            try {
                                // The body must be a JSON object whose first member, whatever its
                                // name, holds the comment array; the name is skipped and only that
                                // value is parsed.
                                JsonReader reader = new JsonReader(new StringReader(resp.getBody()));
                                reader.beginObject();
                                reader.nextName();
                                Type listType = new TypeToken<ArrayList<Comment>>() {
                                }.getType();
                                commentList = new Gson().fromJson(reader, listType);
                                reader.endObject();
                                reader.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // Reached when the key is missing, the call is not successful or parsing
                    // throws an IOException.
                    if (commentList == null) {
                        DebugLog.logError(getClass(), "Failed to load comments");
                        return new int[] {
                                R.string.Kein_Ergebnis,
                                R.string.Es_ist_ein_Fehler_aufgetreten__Bitte_ueberpruefen_Sie_Ihre_Interverbindung_
                        };
                    }

                    // Collected in a set, so each related object is requested once even when
                    // several comments point to it.
                    Set<String> oois = new HashSet<String>();
                    for (Comment comment : commentList) {
                        oois.add(comment.getRelatedObjectId());
                    }

                    // The ids are split into request batches. Each batch links the comments whose
                    // object it loaded; the last batch removes those still without an object.
                    String[] idsOfOois = IdBatcher.batch(oois);
                    // Cancellation is checked before each batch, and again after it returns below.
                    for (int i = 0; i < idsOfOois.length && !isCancelled(); i++) {
                        Set<TourOrPoi> listOfElaboratedTourOrPois = storage.loadTourOrPoiList(idsOfOois[i]);

                        // One failed batch aborts the whole comment load with the error pair, even
                        // if earlier batches succeeded.
                        if (listOfElaboratedTourOrPois == null || isCancelled()) {
                            return new int[] {
                                    R.string.Kein_Ergebnis,
                                    R.string.Es_ist_ein_Fehler_aufgetreten__Bitte_ueberpruefen_Sie_Ihre_Interverbindung_
                            };
                        }

                        // Indexes this batch's objects by id for the lookup of each comment.
                        final Map<String, TourOrPoi> toi = new HashMap<String, TourOrPoi>();
                        for (TourOrPoi e : listOfElaboratedTourOrPois) {
                            toi.put(e.getId(), e);
                        }

                        Iterator<Comment> iterator = commentList.iterator();
                        while (iterator.hasNext()) {
                            Comment c = iterator.next();
                            // Comments without a related id or whose object could not be loaded
                            // in any batch are removed, so they never reach the container.
                            if (c.getRelatedObjectId() != null && toi.containsKey(c.getRelatedObjectId())) {
                                c.setRelatedOoi(toi.get(c.getRelatedObjectId()));
                            } else if (c.getRelatedOoi() == null && i == idsOfOois.length - 1) {
                                iterator.remove();
                            }
                        }
                    }

                    // Every comment was removed or none existed; the first entry is 0 here instead
                    // of a title resource, unlike the other error pairs.
                    if (commentList.isEmpty()) {
                        return new int[] {
                                0, R.string.Es_gibt_noch_keine_Kommentare_
                        };
                    }

                    // Comments are added without a prior CLEAR message, whatever render says.
                    publishProgress(MarkerMapFragment.addAll(new HashSet<Comment>(commentList)));

                    break;
                }
                case FAVORITES:
                    // Basket elements are added as they are, without filterElements.
                    Set<TourOrPoi> listOfFavos = BasketHelper.getBasketManager(context).getBasketElements(
                            request.getBasketId());

                    // render empties the container first, so the basket replaces the old list
                    // instead of adding to it.
                    if (render) {
                        publishProgress(MarkerMapFragment.clear());
                    }
                    publishProgress(MarkerMapFragment.addAll(new HashSet<TourOrPoi>(listOfFavos)));

                    break;
                case OBJECT_ID_LIST: {
                    // An id list already on the request skips both lookups; otherwise a search
                    // term wins over an external list source.
                    if (!request.hasObjectIdList()) {
                        if (request.hasSearchTerm() || request.hasExternalListSource()) {
                            if (request.hasSearchTerm()) {
                                title = TextTemplate.from(context, R.string.Suche_nach).with(request.getSearchTerm())
                                        .format();

                                // Searches with the URL-decoded term and the tree type name in
                                // lower case, e.g. TOUR becomes "tour"; the fixed Locale.GERMANY
                                // keeps that mapping independent of the device locale.
                                ArrayList<String> listOfIds = storage.searchTourIds(
                                        URLDecoder.decode(request.getSearchTerm(), "UTF-8"), request
                                        .getTreeType().name().toLowerCase(Locale.GERMANY));

                                if (listOfIds.size() == 0) {
                                    return new int[] {
                                            R.string.Kein_Ergebnis, R.string.Die_Suche_war_leider_erfolglos
                                    };
                                }

                                // Joins the ids with commas, e.g. [a, b, c] becomes "a,b,c", and
                                // stores them on the request for loadFromWeb.
                                StringBuilder builder = new StringBuilder();
                                builder.append(listOfIds.get(0));
                                for (int i = 1; i < listOfIds.size(); i++) {
                                    builder.append(",");
                                    builder.append(listOfIds.get(i));
                                }

                                request.setObjectIdList(builder.toString());
                            } else {
                                // The external source is fetched with an empty token; a failed
                                // request or an IdList without ids leaves the request without ids,
                                // which the check below turns into an error.
                                final JsonResponse resp = JsonRequest.create(request.getExternalListSource())
                                        .execute(context, "");

                                if (resp.isSuccessful()) {
                                    IdList list = new Gson().fromJson(resp.getBody(), IdList.class);

                                    if (list != null && list.hasIds()) {
                                        request.setObjectIdList(list.getIdList());
                                    }
                                }
                            }

                        }
                    }
                    // Covers every way of arriving here without ids: no term and no source, or a
                    // source that returned none.
                    if (!request.hasObjectIdList()) {
                        DebugLog.logError(getClass(),
                                "Aborted loading elements cause externalObjectList or treeType is missing");
                        return new int[] {
                                R.string.Kein_Ergebnis,
                                R.string.Es_ist_ein_Fehler_aufgetreten__Bitte_ueberpruefen_Sie_Ihre_Interverbindung_
                        };
                    }
                    DebugLog.logDebug(getClass(), "load external elements from web...");
                    // In this mode elements are always loaded through loadFromWeb.
                    loadFromWeb();
                    break;
                }
                case TRACKS:
                    // Track ids come from the MYTRACKS basket; a null result from
                    // loadToursConcurrently publishes an empty set.
                    Set<String> set = treeStore.getBasketEntryIds(BasketType.MYTRACKS.getId());
                    Set<DetailedTourOrPoi> listOfTracks = storage.loadToursConcurrently(set);
                    publishProgress(MarkerMapFragment.addPublishedOrOwn(listOfTracks == null ? new HashSet<TourOrPoi>() : new HashSet<TourOrPoi>(listOfTracks)));
                    break;

                case CATEGORY:
                    // The tree type is needed for the category tree below and for the error
                    // messages in showResult.
                    if (request.getTreeType() == null) {
                        DebugLog.logError(getClass(), "Aborted Loading elements cause treetype is missing");
                        return new int[] {
                                R.string.Kein_Ergebnis,
                                R.string.Es_ist_ein_Fehler_aufgetreten__Bitte_ueberpruefen_Sie_Ihre_Interverbindung_
                        };
                    }
                    DebugLog.logError(getClass(), "MODE CATEGORY: " + request.getTreeType().name() + " "
                            + (request.hasCategoryIds() ? request.getCategoryIds() : "no category ids") + " "
                            + request.getCategoryName());

                    CatTree tree = treeStore.getCategoryTree(request.getTreeType());

                    // A category name or tag is turned into an id only when no ids were given.
                    if (!request.hasCategoryIds() && request.hasCategoryName()) {
                        DebugLog.logDebug(getClass(), "trying to get catId by catname");
                        String catId = tree.getCategoryIdByNameOrTag(request.getCategoryName());
                        request.setCategoryId(catId);
                    }
                    if (!request.hasCategoryIds()) {
                        DebugLog.logDebug(getClass(), "Aborted Loading elements cause categoryId is missing");
                        return new int[] {
                                R.string.Kein_Ergebnis,
                                R.string.Es_ist_ein_Fehler_aufgetreten__Bitte_ueberpruefen_Sie_Ihre_Interverbindung_
                        };
                    }

                    // The list stays empty when the container is null, so no category elements are
                    // loaded in that case.
                    List<Category> categoryList = new ArrayList<Category>();
                    if (container != null) {

                        // For each requested id, a matching top-level category is added and ends
                        // the search, otherwise the first matching subcategory is. The id "0"
                        // collects every top-level category without subcategories and every
                        // subcategory of the others, without stopping. Example: tree A (id 5,
                        // children 12 and 13) and B (id 7, no children): ["12"] gives [12], ["5"]
                        // gives [A] only, ["0"] gives [12, 13, 7].
                        List<String> catList = request.getCategoryIds();
                        for (int i = 0; i < catList.size(); i++) {
                            // "0" steht für alle Kategorien
                            boolean topcat = catList.get(i).equals("0");
                            for (Category category : tree.getCategory()) {
                                if (category != null && category.getId() != null
                                        && (category.getId().equals(catList.get(i)) || (topcat && category.getCategory() == null))) {
                                    categoryList.add(category);
                                    if (!topcat) {
                                        break;
                                    }
                                }
                                if (category != null && category.getCategory() != null) {
                                    boolean hasBreak = false;
                                    for (Category subcategory : category.getCategory()) {
                                        if (subcategory != null && subcategory.getId() != null
                                                && (subcategory.getId().equals(catList.get(i)) || topcat)) {
                                            categoryList.add(subcategory);
                                            hasBreak = true;
                                            if (!topcat) {
                                                break;
                                            }
                                        }
                                    }
                                    if (hasBreak && !topcat) {
                                        break;
                                    }
                                }
                            }
                        }
                        // Published even when no category matched.
                        publishProgress(MarkerMapFragment.categoriesLoaded(categoryList));
                    }

                    // A title set earlier is kept; otherwise the first matched category names the
                    // list.
                    if (title == null && categoryList.size() > 0) {
                        title = categoryList.get(0).getName();
                    }

                    // With a search term the ids found in each matched category become the
                    // request's object ids, which go to loadCategoryElements and are checked by
                    // filterElements on later loads; no hit at all ends with the search error.
                    if (request.hasSearchTerm()) {
                        ArrayList<String> listOfOois = new ArrayList<String>();
                        for (int i = 0; i < categoryList.size(); i++) {
                            listOfOois.addAll(storage.searchTourIds(URLDecoder.decode(request.getSearchTerm(), "UTF-8"),
                                    categoryList.get(i).getId()));
                        }
                        if (listOfOois.size() == 0) {
                            return new int[] {
                                    R.string.Kein_Ergebnis, R.string.Die_Suche_war_leider_erfolglos
                            };
                        }
                        request.setObjectIds(listOfOois.toArray(new String[listOfOois.size()]));
                    }

                    // A condition filter clears the container even when render is false.
                    if (render || request.hasConditionFilter()) {
                        publishProgress(MarkerMapFragment.clear());
                    }
                    for (int i = 0; i < categoryList.size(); i++) {
                        String category = categoryList.get(i).getId();
                        // The cache key adds the range's days, e.g. category "123" with a 7-day
                        // range reads "123-7"; cacheCategories saves under the same key and
                        // updateCategories passes the same suffix.
                        if (request.hasConditionFilter()) {
                            category += "-" + request.getConditionFilter().getTimeRange().getDays();
                        }
                        Set<TourOrPoi> listOfElaboratedTourOrPois =
                                new HashSet<TourOrPoi>(storage.loadCategoryElements(category, request.getRegionIds(), request.getSourceIds(),
                                        request.getObjectIds()));
                        // Each category is published as its own message, so elements arrive
                        // category by category.
                        publishProgress(MarkerMapFragment.addPublishedOrOwn(listOfElaboratedTourOrPois));
                    }
                    // Sent after all categories; handleProgress acts on it only when the container
                    // holds elements.
                    publishProgress(MarkerMapFragment.loadCategoryIcon());

                    // TOPTIP trees never start the service update; the empty array registers no
                    // extra listeners.
                    if (update && request.getTreeType() != TreeType.TOPTIP) {
                        updateCategories(false, new OfflineDataManager.CategoryUpdateListener[0]);
                    }
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            DebugLog.logDebug(getClass(), "ElementLoaderTask: file not found -> get data from web");
            if (isCancelled()) {
                return null;
            }
            loadFromWeb();
        }
        // Success and cancellation both end with null; error pairs return earlier.
        return null;
    }

    private void loadFromWeb() {
        // Set first, so every ON_TASK_UPDATED message published from here on sees it.
        loadedFromWeb = true;
        switch (request.getMode()) {
            case OBJECT_ID_LIST: {

                // Copied, so the removals below never change the request's own list.
                List<String> listOfIds = new ArrayList<String>(request.getObjectIdList());

                // With a search term every id goes through loadElementsByIds in list mode, and
                // each element's relevance is its index in the search result.
                if (getRequest().hasSearchTerm()) {
                    String[] oois = IdBatcher.batch(listOfIds);
                    DebugLog.logError(getClass(), "Requests " + oois.length);
                    loadElementsByIds(oois, false, listOfIds);
                } else {
                    // search for ois
                    List<String> listOfIdsOfOoisWhichExistsInfoGames = new ArrayList<String>(listOfIds);
                    List<TourOrPoi> listOfLoadedEntries = new ArrayList<TourOrPoi>();
                    Set<String> setOfLoadedEntries = storage.getOfflineEntryIds();
                    GeoGame geoGame;
                    List<String> listOfGamesWithRelatedTour = new ArrayList<String>();

                    // Geo games are taken with their offline status applied and get no search
                    // relevance.
                    for (String id : listOfIdsOfOoisWhichExistsInfoGames) {
                        geoGame = storage.getGeoGame(id);
                        if (geoGame != null && geoGame.getRelatedTour() != null) {
                            listOfLoadedEntries.add(storage.applyOfflineStatus(geoGame, setOfLoadedEntries));
                            listOfGamesWithRelatedTour.add(id);
                        }
                    }

                    if (listOfGamesWithRelatedTour.size() > 0) {
                        for (String id : listOfGamesWithRelatedTour) {
                            listOfIdsOfOoisWhichExistsInfoGames.remove(id);
                        }
                    }

                    try {
                        Set<DetailedTourOrPoi> set = storage.loadToursConcurrently(listOfIdsOfOoisWhichExistsInfoGames);
                        if (set != null) {
                            for (TourOrPoi detailedTourOrPoi : set) {
                                // Relevance is the id's index in the requested order, e.g. ids [x,
                                // y, z] give y the value 1.
                                detailedTourOrPoi.setSearchRelevance(listOfIds.indexOf(detailedTourOrPoi.getId()));
                                // Removing found ids leaves only those that still have to be
                                // fetched.
                                listOfIdsOfOoisWhichExistsInfoGames.remove(detailedTourOrPoi.getId());
                                listOfLoadedEntries.add(detailedTourOrPoi);
                            }

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Filtered before publishing, so the filter may leave nothing to show.
                    filterElements(listOfLoadedEntries, request);

                    if (listOfLoadedEntries.size() > 0) {

                        publishProgress(MarkerMapFragment.addPublishedOrOwn(listOfLoadedEntries));
                        publishProgress(MarkerMapFragment.taskUpdated());
                    }

                    if (listOfIdsOfOoisWhichExistsInfoGames.size() > 0) {
                        String[] oois = IdBatcher.batch(listOfIdsOfOoisWhichExistsInfoGames);
                        DebugLog.logError(getClass(), "Requests " + oois.length);
                        // Passing true loads the remaining ids as full tours and saves them.
                        loadElementsByIds(oois, true, listOfIds);
                    }
                }
                break;
            }
            case CATEGORY:
                // Downloads and caches the requested categories; each loaded batch is also
                // published on the way.
                cacheCategories();
                break;
        }
    }

    /**
     * For each requested category id, fetches its object ids (with the condition's start time when
     * a condition filter is set), loads them in batches, sorts them and saves them under the key
     * loadElements reads.
     */
    private void cacheCategories() {
        DebugLog.initLogging(context);
        if (!request.hasCategoryIds()) {
            DebugLog.logError(getClass(), "no category ids set");
        } else {
            DebugLog.logError(getClass(), request.getCategoryIds() + " " + request.getTreeType());
            List<String> catList = request.getCategoryIds();
            for (int i = 0; i < catList.size(); i++) {
                String[] oois =
                        IdBatcher.batch(storage.loadObjectIds(catList.get(i), request.getTreeType(), null,
                                request.hasConditionFilter() ? request.getConditionFilter().getTimeRange().getFormattedStartTime()
                                        : null));
                // A category without ids is skipped and nothing is saved for it.
                if (oois == null || oois.length == 0) {
                    continue;
                }
                ArrayList<TourOrPoi> list = loadElementsByIds(oois, false, null);
                // A run cancelled during loading saves nothing for that category, and an empty
                // result is not saved either.
                if (!isCancelled() && catList.get(i) != null && list.size() > 0) {
                    Collections.sort(list, new TourOrPoiComparator());
                    String category = catList.get(i);
                    if (request.hasConditionFilter()) {
                        category += "-" + request.getConditionFilter().getTimeRange().getDays();
                    }
                    storage.saveCategory(category, list);
                    list.clear();
                    DebugLog.logDebug(getClass(), "PopulateListTask: data from web cached to internalStorage");
                }
            }
        }
    }

    /**
     * 
     * Lädt eine Liste von OOI´s
     * 
     * @param idsOfOois
     *            Liste von IDs
     * @param mustPublishProgress
     *            lädt die Elemente vollständig und speichert sie
     * @param listOfIds
     *            Reihenfolge für die Suchrelevanz, darf null sein
     * @return Liste der geladenen Elemente
     */
    private ArrayList<TourOrPoi> loadElementsByIds(String[] idsOfOois, boolean mustPublishProgress, List<String> listOfIds) {

        ArrayList<TourOrPoi> listOfAllLoadedElements;
        listOfAllLoadedElements = new ArrayList<TourOrPoi>();
        // A null id array returns an empty list without publishing anything.
        if (idsOfOois != null) {

            // Once cancelled the loop stops before the next batch and returns what was loaded so
            // far.
            for (int i = 0; i < idsOfOois.length && !isCancelled(); i++) {
                Set<DetailedTourOrPoi> listOfDetailedTourOrPois;
                ArrayList<TourOrPoi> listOfTourOrPois = new ArrayList<TourOrPoi>();
                // true loads full tours and saves them; elements are published in both branches.
                if (mustPublishProgress) {
                    listOfDetailedTourOrPois = storage.loadFullTours(idsOfOois[i]);
                    if (listOfDetailedTourOrPois != null && !isCancelled()) {
                        storage.saveDetailedTours(listOfDetailedTourOrPois);
                        listOfAllLoadedElements.addAll(listOfDetailedTourOrPois);
                        listOfTourOrPois.addAll(listOfDetailedTourOrPois);
                    }
                } else {
                    // Otherwise the tree type decides between list entries and detailed tours, so
                    // it must be set on the request here.
                    if (request.getTreeType().supportsListMode()) {
                        Set<TourOrPoi> listOfElaboratedTourOrPois = storage.loadTourOrPoiList(idsOfOois[i]);
                        if (listOfElaboratedTourOrPois != null && !isCancelled()) {
                            listOfAllLoadedElements.addAll(listOfElaboratedTourOrPois);
                            listOfTourOrPois.addAll(listOfElaboratedTourOrPois);
                        }
                    } else {
                        listOfDetailedTourOrPois = storage.loadDetailedTours(idsOfOois[i]);
                        if (listOfDetailedTourOrPois != null && !isCancelled()) {
                            listOfAllLoadedElements.addAll(listOfDetailedTourOrPois);
                            listOfTourOrPois.addAll(listOfDetailedTourOrPois);
                        }
                    }
                }
                // An empty or failed batch publishes nothing and does not count as an error.
                if (listOfTourOrPois.size() > 0) {
                    // Filtering removes only from the published batch; the returned list keeps
                    // every loaded element, so cacheCategories saves them unfiltered.
                    filterElements(listOfTourOrPois, request);

                    // Relevance is set only on elements that are published, using their index in
                    // listOfIds.
                    if (listOfIds != null && listOfIds.size() > 0) {
                        for (TourOrPoi tourOrPoi : listOfTourOrPois) {
                            tourOrPoi.setSearchRelevance(listOfIds.indexOf(tourOrPoi.getId()));
                        }
                    }

                    publishProgress(MarkerMapFragment.addPublishedOrOwn(listOfTourOrPois));
                    publishProgress(MarkerMapFragment.taskUpdated());
                }
            }
        }
        return listOfAllLoadedElements;
    }

    /**
     * Verarbeitet die Fortschrittsmeldungen und aktualisiert den Container
     * 
     * @param progress
     *            die Meldungen, nur die erste wird ausgewertet
     */
    protected void handleProgress(MarkerMapFragment... progress) {
        if (progress != null && progress.length > 0) {
            // This local shadows the request field, so the CATEGORIES_LOADED branch uses
            // this.request for the tree type.
            final MarkerMapFragment request = progress[0];
            switch (request.getType()) {

                case CLEAR:
                    container.clearElements();
                    break;

                case ADD_ALL:
                    container.addAll(request.getElements());
                    break;
                case ADD_PUBLISHED_OR_OWN:
                    container.addPublishedOrOwn(request.getElements());

                    break;
                case ON_TASK_UPDATED:
                    // The listener is told about progress only once the container holds elements.
                    if (!container.isEmpty())
                        listener.onTaskUpdated(this, !loadedFromWeb, title);
                    break;
                case CATEGORIES_LOADED:
                    container.informListenerOnCategoryObjectsLoaded(request.getCategories(), this.request.getTreeType());
                    break;
                case LOAD_CATEGORY_ICON:
                    // Unlike the other branches this one checks the container for null.
                    if (container != null && !container.isEmpty() && container.first().getIconName() != null) {
                        Bitmap bitmap = MarkerIconCache.getCategoryBitmap(container.first().getIconName());
                        if (bitmap != null)
                            bitmap.recycle();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Handelt das Ergbnis und zeigt ggf intelligente Fehlermeldungen
     */
    protected void showResult(int[] error) {
        // The listener gets a final update before the result, whatever the outcome.
        listener.onTaskUpdated(this, true, title);

        // Mode-specific messages apply only when loading reported no error and nothing was loaded;
        // COMMENTS and OBJECT_ID_LIST get the generic message below.
        if (error == null && container != null && container.isEmpty()) {
            switch (request.getMode()) {
                case COMMENTS:
                    break;

                case FAVORITES:
                    int[] tmp = null;
                    // The basket id picks the message: comments basket, conditions basket or any
                    // other basket.
                    if (BasketType.MYCOMMENTS.getId().equals(request.getBasketId())) {
                        tmp = new int[] {
                                R.string.Diese_Liste_ist_leer, R.string.Es_gibt_noch_keine_Kommentare_
                        };
                    } else if (BasketType.MYCONDITIONS.getId().equals(request.getBasketId())) {
                        tmp = new int[] {
                                R.string.Diese_Liste_ist_leer,
                                R.string.Es_gibt_noch_keine_aktuellen_Bedingungen_
                        };
                    } else {
                        tmp =
                                new int[] {
                                        R.string.Diese_Liste_ist_leer,
                                        R.string.Sie_koennen_ueber_den_Menuepunkt__Mehr__der_Detailansichten_Inhalte_zum_Merkzettel_hinzufuegen_
                                };
                    }
                    error = tmp;
                    break;
                case TRACKS:
                    error = new int[] {
                            R.string.Ihre_Tourenliste_ist_leer,
                            R.string.Sie_koennen_eigene_Touren_aufzeichnen_oder_heruntergeladene_GPX_Tracks_importieren_
                    };
                    break;

                case CATEGORY:
                    // Checks run in order: condition filter, then filter settings, then nearby
                    // search or region, each split by TOUR versus other tree types; e.g. a nearby
                    // TOUR search without filters gets the "In_Ihrer_Umgebung" tour message.
                    error = new int[] {
                            R.string.Kein_Ergebnis,
                            (request.hasConditionFilter() ? R.string.In_diesem_Zeitraum_keine_aktuelle_Bedingung_gefunden_ : (request.hasFilterSettings() ?
                                    R.string.Keine_Treffer_fuer_Filtereinstellungen
                                    : (request.isNearbySearch() ?
                                            (request.getTreeType() == TreeType.TOUR ?
                                                    R.string.In_Ihrer_Umgebung_konnte_keine_Tour_der_gewaehlten_Aktivitaet_gefunden_werden__Versuchen_Sie_es_bitte_mit_einer_anderen_Aktivitaet_
                                                    : R.string.In_Ihrer_Umgebung_konnte_kein_Objekt_der_gewaehlten_Kategorie_gefunden_werden__Versuchen_Sie_es_bitte_mit_einer_anderen_Kategorie_) :
                                            (request.getTreeType() == TreeType.TOUR ?
                                                    R.string.In_dieser_Region_konnte_keine_Tour_der_gewaehlten_Aktivitaet_gefunden_werden__Versuchen_Sie_es_bitte_mit_einer_anderen_Aktivitaet_
                                                    : R.string.In_dieser_Region_konnte_kein_Objekt_der_gewaehlten_Kategorie_gefunden_werden__Versuchen_Sie_es_bitte_mit_einer_anderen_Kategorie_
                                            )
                                    )
                            ))
                    };
                    break;
            }
        }
        // Any other empty result without a message gets the generic connection hint.
        if (error == null && container != null && container.isEmpty()) {
            error = new int[] {
                    R.string.Hinweis, R.string.Die_Daten_konnten_nicht_geladen_werden__bitte_ueberpruefen_Sie_Ihre_Internetverbindung_
            };
        }
        // An empty OWNTOURS basket is no error, and this also drops an error pair returned by
        // loadElements.
        if (container != null && container.isEmpty()) {
            if (request.hasBasketId() && request.getBasketId().equals(BasketType.OWNTOURS.getId())) {
                error = null;
            }
        }
        // A null error tells the listener the load succeeded.
        listener.onLoadResult(this, error);
    }

    /**
     * Removes, in place, each element that fails an active check: its id must be in the object
     * ids, its source in the source ids, and it must share a region with the request; elements
     * that pass are then tested against the condition filter when one is set.
     */
    public static void filterElements(Collection<TourOrPoi> listOfTourOrPois, DetailListParams request) {
        ElementFilter filter = null;
        if (request.hasConditionFilter()) {
            filter = FilterFactory.createFilter(request.getConditionFilter());
        }
        Iterator<TourOrPoi> it = listOfTourOrPois.iterator();
        while (it.hasNext()) {
            TourOrPoi tourOrPoi = it.next();

            boolean found = true;
            if (request.hasObjectIds()) {
                found = false;
                for (int i = 0; i < request.getObjectIds().length; i++) {
                    if (request.getObjectIds()[i].equals(tourOrPoi.getId())) {
                        found = true;
                        break;
                    }
                }
            }

            if (found && request.hasSourceIds()) {
                found = false;
                for (int i = 0; i < request.getSourceIds().length; i++) {
                    if (request.getSourceIds()[i].equals(tourOrPoi.getSourceId())) {
                        found = true;
                        break;
                    }
                }
            }

            if (found && request.hasRegionIds()) {
                found = false;
                // When the request has region ids, an element without region ids is always
                // removed.
                if (tourOrPoi.hasRegionIds()) {
                    for (int i = 0; i < request.getRegionIds().length; i++) {
                        if (tourOrPoi.getRegionIds().contains(request.getRegionIds()[i])) {
                            found = true;
                            break;
                        }
                    }
                }
            }

            // Parsed as (found && filter != null) ? !matches : !found. Example: an element passing
            // the id checks but rejected by the filter is removed; one failing an id check is
            // removed without calling the filter; one passing with no filter is kept.
            if (found && filter != null ? !filter.matches(tourOrPoi) : !found) {
                it.remove();
            }
        }
    }

    public void updateCategories(boolean isReload, OfflineDataManager.CategoryUpdateListener... providedListeners) {
        // Needs updateReceiver, so it may only run after onPreExecute; cancelled tasks and
        // requests without category ids start nothing.
        if (!isCancelled() && request.hasCategoryIds()) {
            List<String> catList = request.getCategoryIds();
            if (catList.size() > 0) {
                // Guards against an explicit null passed for the varargs.
                if (providedListeners != null)
                    for (OfflineDataManager.CategoryUpdateListener listener : providedListeners) {
                        updateReceiver.addListener(listener);
                    }
                // The suffix is "-" plus the range's days or empty, matching the cache key used in
                // loadElements; the start time goes along only with a condition filter.
                Intent intent =
                        CategoryUpdateService.createIntent(context, catList.toArray(new String[catList.size()]), request
                                .getTreeType(), request.hasConditionFilter() ? "-"
                                + request.getConditionFilter().getTimeRange().getDays() : "",
                                request.hasConditionFilter() ? request.getConditionFilter().getTimeRange().getFormattedStartTime()
                                        : null, isReload, updateReceiver);

                DebugLog.logError(getClass(), "updating " + catList.size() + " categories ...");
                context.startService(intent);
            }
        }
    }

    @Override
    public void onCategoryObjectsUpdated(String catId, Set<TourOrPoi> listOfNewElements) {
        DebugLog.logError(getClass(), "onCategoryUpdateDone() " + catId + ", size updateElements="
                + listOfNewElements.size());
        // Applied only while not cancelled and when AppConfig2 enables delegation; the set is
        // filtered in place and added to the container directly, not through a progress message.
        if (!isCancelled() && AppConfig2.isDelegateAfterAsyncUpdates()) {
            ElementLoaderTask.filterElements(listOfNewElements, request);
            container.addPublishedOrOwn(listOfNewElements);
        }
    }

    @Override
    public void onCategoryUpdated(String categoryId) {
        // This and the remaining callbacks only log.
        DebugLog.logError(getClass(), "onNoCategoryUpdateNeeded() " + categoryId);
    }

    @Override
    public void onCategoryDeleted(String categoryId) {
        DebugLog.logError(getClass(), "onCategoryUpdateFailed() " + categoryId);
    }

    @Override
    public void onCategoriesUpdated(String[] categories) {
        DebugLog.logError(getClass(), "onUpdateStarted() " + Arrays.toString(categories));
    }

    @Override
    public void onCategoriesDeleted(String[] categories) {
        DebugLog.logError(getClass(), "onUpdateFinished() " + Arrays.toString(categories));
    }

}
