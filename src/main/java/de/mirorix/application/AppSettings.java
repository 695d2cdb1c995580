/*
 * Stores the app's settings in one private preference file through typed getters and setters that
 * write with apply, so writes return before they reach disk. One lazily created instance serves
 * every static accessor. The inner classes PeriodFilter, RegionStore and UserStore work on that
 * instance's preferences. Providers, Preloader and TreeProvider start background threads that load
 * regions, categories and trees. Geo game sessions live in a static map keyed by game id. Lists
 * such as recent objects, collected ids and selected regions are stored as comma-joined strings
 * and read back through split.
 */
package de.mirorix.application;

import android.accounts.Account;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;

import com.outdooractive.measurement.MeasurementUnit;

import de.mirorix.actions.DebugLog;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.api.CategoryApi;
import de.mirorix.api.OfflineDataManager;
import de.mirorix.community.CommunityPreferences;
import de.mirorix.filter.BasketResult;
import de.mirorix.filter.DatePeriod;
import de.mirorix.filter.FavoriteResult;
import de.mirorix.filter.ListFilter;
import de.mirorix.framework.ResultListener;
import de.mirorix.images.ObjectSetDefinition;
import de.mirorix.objects.CatTree;
import de.mirorix.objects.CategoryItem;
import de.mirorix.objects.Region;
import de.mirorix.objects.TreeType;
import de.mirorix.share.PdfLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The user's settings and the app's stored state, kept in the preference file "app_settings".
 * Community login data comes from {@link CommunityPreferences}. The static group accessors
 * (getPrefs, getHintSettings, getAppState, ...) name the part of the settings a caller works with;
 * they all hand out the one instance.
 */
public class AppSettings {

    /**
     * Changing this name would make every stored setting read as unset, because the getters fall
     * back to their defaults.
     */
    private static final String PREFS = "app_settings";
    /**
     * Cap used by addRecentObject when it trims the list.
     */
    private static final int MAX_RECENT_OBJECTS = 50;

    /**
     * Created on the first getInstance call, under the class lock.
     */
    private static AppSettings instance;
    /**
     * Static and guarded by synchronizing on the map in getSession; sessions live as long as the
     * process.
     */
    private static final Map<String, GameSession> gameSessions = new HashMap<>();

    private final Context context;
    private final SharedPreferences prefs;
    private final CommunityPreferences communityPreferences;

    // Filters of the object lists; they live as long as the process.
    private final ListFilter listFilter = new ListFilter();
    /**
     * Kept in memory only, unlike periodFilter, whose value is stored in the preferences and
     * survives a restart.
     */
    private final BasketResult regionFilter = new BasketResult();
    private final PeriodFilter periodFilter = new PeriodFilter();

    private final Providers providers;
    private final RegionStore regionStore;
    private final UserStore userStore;

    private AppSettings(Context context) {
        // Keeps the application context when there is one, so the long-lived singleton does not
        // hold on to a shorter-lived context; otherwise the given context is used.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.prefs = this.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        this.communityPreferences = new CommunityPreferences(this.context);
        this.providers = new Providers(this.context);
        this.regionStore = new RegionStore();
        this.userStore = new UserStore();
    }

    /**
     * Synchronized so that concurrent first calls create a single instance;
     * MyApplication.getAppContext must already return a context, or the constructor fails on the
     * null.
     */
    public static synchronized AppSettings getInstance() {
        if (instance == null) {
            instance = new AppSettings(MyApplication.getAppContext());
        }
        return instance;
    }

    public static AppSettings get() {
        return getInstance();
    }

    // ##############################
    // # groups of settings
    // ##############################

    public static AppSettings getPrefs() {
        // Every group accessor returns the same object, so any setter is reachable through any
        // group.
        return getInstance();
    }

    public static AppSettings getOfflineSettings() {
        return getInstance();
    }

    public static AppSettings getConversionSettings() {
        return getInstance();
    }

    public static AppSettings getHintSettings() {
        return getInstance();
    }

    public static AppSettings getNetworkSettings() {
        return getInstance();
    }

    public static AppSettings getCommunitySettings() {
        return getInstance();
    }

    public static AppSettings getAppState() {
        return getInstance();
    }

    public static AppSettings getUpdateSettings() {
        return getInstance();
    }

    public static AppSettings getGeneralSettings() {
        return getInstance();
    }

    public static AppSettings getAccountSettings() {
        return getInstance();
    }

    public static AppSettings getUserSettings() {
        return getInstance();
    }

    public static AppSettings getDeviceSettings() {
        return getInstance();
    }

    public static AppSettings getCacheSettings() {
        return getInstance();
    }

    public static AppSettings getSyncSettings() {
        return getInstance();
    }

    public static AppSettings getMapConfig() {
        return getInstance();
    }

    public static AppSettings getSecondary() {
        return getInstance();
    }

    public static AppSettings getDownloadState() {
        return getInstance();
    }

    public static AppSettings getFilterSettings() {
        return getInstance();
    }

    public static Providers getProviders() {
        // Created once in the constructor, so every caller shares these providers and stores.
        return getInstance().providers;
    }

    public static RegionStore getRegionStore() {
        return getInstance().regionStore;
    }

    public static UserStore getUserStore() {
        return getInstance().userStore;
    }

    // ##############################
    // # geo games
    // ##############################

    /**
     * The stored progress of a geo game; one session object per game id.
     */
    public static GameSession getSession(String gameId) {
        // The lookup and the creation run under one lock, so each game id gets exactly one
        // GameSession; creating a session also forces the singleton into existence.
        synchronized (gameSessions) {
            GameSession session = gameSessions.get(gameId);
            if (session == null) {
                session = new GameSession(getInstance().context, gameId);
                gameSessions.put(gameId, session);
            }
            return session;
        }
    }

    public static GameSession getGameSession(String gameId) {
        return getSession(gameId);
    }

    public static GameSession getGeoGame(String gameId) {
        return getSession(gameId);
    }

    public static GameSession forGameId(String gameId) {
        return getSession(gameId);
    }

    // ##############################
    // # helpers
    // ##############################

    private boolean getBoolean(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    private void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    private boolean getProductFlag(int resourceId) {
        try {
            // A missing boolean resource is logged and read as false instead of throwing.
            return context.getResources().getBoolean(resourceId);
        } catch (android.content.res.Resources.NotFoundException e) {
            DebugLog.logError(getClass(), "missing product setting " + resourceId);
            return false;
        }
    }

    // ##############################
    // # community and sync
    // ##############################

    public boolean isLoggedIn() {
        // This flag is separate from the credentials in CommunityPreferences, so isLoggedIn and
        // isSyncEnabled can disagree.
        return getBoolean("logged_in", false);
    }

    public void setLoggedIn(boolean loggedIn) {
        putBoolean("logged_in", loggedIn);
    }

    public boolean hasCommunityAccess() {
        return AppConfig2.hasCommunity() && isLoggedIn();
    }

    public boolean isCommunityEnabled() {
        return hasCommunityAccess();
    }

    public boolean hasAccount() {
        return communityPreferences.getAccount() != null;
    }

    public Account getAccount() {
        return communityPreferences.getAccount();
    }

    /**
     * The community user id, or null without a login.
     */
    public String getUserId() {
        // An empty stored id is mapped to null, so callers test only one case.
        String userId = communityPreferences.getUserId();
        return userId != null && userId.length() > 0 ? userId : null;
    }

    public String getDefaultAuthor() {
        return communityPreferences.getFullName();
    }

    public String getDefaultSource() {
        return communityPreferences.getSourceName();
    }

    /**
     * Sync runs for a community app with stored credentials.
     */
    public boolean isSyncEnabled() {
        // Depends on stored credentials, not on the logged_in flag used by hasCommunityAccess.
        return AppConfig2.hasCommunity() && communityPreferences.hasCredentials();
    }

    public boolean shouldSyncToNetwork() {
        return isSyncEnabled();
    }

    public boolean isMobileSyncAllowed() {
        return communityPreferences.isMobileSyncAllowed();
    }

    public void setMobileSyncAllowed(boolean allowed) {
        communityPreferences.setMobileSyncAllowed(allowed);
    }

    public boolean isSyncOverMobileAllowed() {
        return isMobileSyncAllowed();
    }

    public void setSyncOverMobileAllowed(boolean allowed) {
        setMobileSyncAllowed(allowed);
    }

    public boolean isSyncWithoutWifi() {
        return isMobileSyncAllowed();
    }

    public void setSyncWithoutWifi(boolean allowed) {
        setMobileSyncAllowed(allowed);
    }

    public void setSyncPending(String authority, boolean pending) {
        communityPreferences.setPendingSync(authority, pending);
    }

    public String getSyncStatusText(Context context, Collection<String> authorities) {
        return communityPreferences.getSyncStatusText(context, authorities);
    }

    public long getLastSyncTime() {
        return communityPreferences.getLatestSyncTimeAll();
    }

    /**
     * A sync started by the user runs even in the background and over mobile data, once.
     */
    public boolean isForcedSync() {
        return getBoolean("forced_sync", false);
    }

    public void setForcedSync(boolean forced) {
        putBoolean("forced_sync", forced);
    }

    public boolean isTrackHintEnabled() {
        return getBoolean("track_hint_enabled", true);
    }

    public void setTrackHintEnabled(boolean enabled) {
        putBoolean("track_hint_enabled", enabled);
    }

    // ##############################
    // # hints and manuals
    // ##############################

    public boolean isSlowNetworkHintEnabled() {
        return getBoolean("slow_network_hint_enabled", true);
    }

    public void setSlowNetworkHintEnabled(boolean enabled) {
        putBoolean("slow_network_hint_enabled", enabled);
    }

    public boolean isSlowNetworkHintAccepted() {
        return getBoolean("slow_network_hint_accepted", false);
    }

    public void setSlowNetworkHintAccepted(boolean accepted) {
        putBoolean("slow_network_hint_accepted", accepted);
    }

    public boolean isShowStartMessage() {
        return getBoolean("show_start_message", true);
    }

    public void setShowStartMessage(boolean show) {
        putBoolean("show_start_message", show);
    }

    public boolean isAskForDownload() {
        return getBoolean("ask_for_download", true);
    }

    public void setAskForDownload(boolean ask) {
        putBoolean("ask_for_download", ask);
    }

    /**
     * The download of the additional media has begun: some of it is stored already.
     */
    public boolean isDownloadStarted() {
        return hasCachedMedia();
    }

    public boolean hasCachedMedia() {
        // listFiles returns null when the directory is missing or cannot be read, and that counts
        // as no media stored.
        File[] files = AppDirectories.InternalStorage.getMediaDirectory(context).listFiles();
        return files != null && files.length > 0;
    }

    public boolean isTourPlannerManualEnabled() {
        return getBoolean("tour_planner_manual", true);
    }

    public void setTourPlannerManualEnabled(boolean enabled) {
        putBoolean("tour_planner_manual", enabled);
    }

    public boolean isLocationManualEnabled() {
        return getBoolean("location_manual", true);
    }

    public void setLocationManualEnabled(boolean enabled) {
        putBoolean("location_manual", enabled);
    }

    public boolean isWearableNotificationEnabled() {
        return getBoolean("wearable_notification", true);
    }

    public boolean isSavePhotosEnabled() {
        return getBoolean("save_photos", true);
    }

    // ##############################
    // # units and layouts
    // ##############################

    private MeasurementUnit getUnit(String key) {
        try {
            // A stored name that matches no enum constant falls back to DEFAULT instead of
            // throwing, and so does a missing key.
            return MeasurementUnit.valueOf(prefs.getString(key, MeasurementUnit.DEFAULT.name()));
        } catch (IllegalArgumentException e) {
            return MeasurementUnit.DEFAULT;
        }
    }

    public MeasurementUnit getDistanceUnit() {
        return getUnit("distance_unit");
    }

    public void setDistanceUnit(MeasurementUnit unit) {
        prefs.edit().putString("distance_unit", unit.name()).apply();
    }

    public MeasurementUnit getTemperatureUnit() {
        return getUnit("temperature_unit");
    }

    public void setTemperatureUnit(MeasurementUnit unit) {
        prefs.edit().putString("temperature_unit", unit.name()).apply();
    }

    public boolean getDefaultIncludePictures() {
        return getBoolean("pdf_include_pictures", true);
    }

    /**
     * The map scale last chosen for PDFs, or null before the first choice.
     */
    public PdfLayout.PdfScale getDefaultScale() {
        String scale = prefs.getString("pdf_scale", null);
        try {
            // An unknown stored name also gives null, the same as no choice yet.
            return scale != null ? PdfLayout.PdfScale.valueOf(scale) : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public void saveLayoutSettings(boolean includePictures, PdfLayout.PdfScale scale) {
        // A null scale is written as a null string, which SharedPreferences treats as removing the
        // key, so getDefaultScale returns null again.
        prefs.edit().putBoolean("pdf_include_pictures", includePictures)
                .putString("pdf_scale", scale != null ? scale.name() : null).apply();
    }

    public String getDefaultActivityId() {
        return prefs.getString("default_activity_id", null);
    }

    public boolean isTablet() {
        // Both the large and the extra-large screen size classes count as a tablet, because the
        // check is greater-or-equal on the masked size.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public boolean isContentPanelEnabled() {
        return getProductFlag(R.bool.enable_map_content_panel);
    }

    // ##############################
    // # recent objects and collector
    // ##############################

    /**
     * Remembers an opened object; the newest comes first and at most 50 are kept.
     */
    public void addRecentObject(String id) {
        // A null id is ignored and nothing is written.
        if (id == null) {
            return;
        }
        // Works on a copy: removing the id first moves a repeat to the front. For example, [a, b,
        // c] plus b gives [b, a, c], and a 51st distinct id pushes the oldest one out.
        LinkedList<String> recent = new LinkedList<>(getRecentObjects());
        recent.remove(id);
        recent.addFirst(id);
        while (recent.size() > MAX_RECENT_OBJECTS) {
            recent.removeLast();
        }
        // Stored comma-joined, so an id that contains a comma would come back as two ids.
        prefs.edit().putString("recent_objects", join(recent)).apply();
    }

    public List<String> getRecentObjects() {
        return split(prefs.getString("recent_objects", ""));
    }

    private static String collectorKey(ObjectSetDefinition definition) {
        // The key is built from the ids as Arrays.toString prints them, so ids {"1","2"} give
        // "collector.ids:[1, 2]", or else from category and filter; definitions that agree in
        // these parts share one stored set, and a different id order gives a different key.
        return "collector." + (definition.hasObjectIds()
                ? "ids:" + java.util.Arrays.toString(definition.getObjectIds())
                : "category:" + definition.getCategory() + ":" + definition.getFilter());
    }

    public Set<String> getCollectedIds(ObjectSetDefinition definition) {
        // Returns a fresh set that the caller may change; it is empty when nothing is stored.
        return new HashSet<>(split(prefs.getString(collectorKey(definition), "")));
    }

    public void saveCollectedIds(ObjectSetDefinition definition, Collection<String> ids) {
        prefs.edit().putString(collectorKey(definition), join(ids)).apply();
    }

    /**
     * Clears the collected ids after a prize mail; the number collected so far is kept as the max
     * count, so only a higher goal counts for the next prize.
     */
    public void clearCollectedIds(ObjectSetDefinition definition) {
        String key = collectorKey(definition);
        // For example, with a stored max of 3 and 5 ids collected, the ids are removed and the max
        // becomes 5; with 2 collected and a max of 5, the max stays 5.
        int count = getCollectedIds(definition).size();
        prefs.edit().remove(key).putInt(key + ".max", Math.max(getMaxCount(definition), count)).apply();
    }

    public int getMaxCount(ObjectSetDefinition definition) {
        return prefs.getInt(collectorKey(definition) + ".max", 0);
    }

    private static String join(Collection<String> values) {
        StringBuilder builder = new StringBuilder();
        for (String value : values) {
            // The comma goes before every value but the first; an empty collection gives "", which
            // split turns back into an empty list.
            builder.append(builder.length() > 0 ? "," : "").append(value);
        }
        return builder.toString();
    }

    private static List<String> split(String value) {
        List<String> result = new ArrayList<>();
        // Empty pieces are dropped, so "" gives an empty list and "a,,b" gives [a, b].
        for (String entry : value.split(",")) {
            if (entry.length() > 0) {
                result.add(entry);
            }
        }
        return result;
    }

    // ##############################
    // # offline storage
    // ##############################

    public boolean isExternalEnabled() {
        return getBoolean("external_enabled", false);
    }

    public void setExternalEnabled(boolean enabled) {
        putBoolean("external_enabled", enabled);
    }

    public boolean isExternalStorageEnabled() {
        return isExternalEnabled();
    }

    public boolean isExternalSelected() {
        return getBoolean("external_selected", false);
    }

    public void setExternalSelected(boolean selected) {
        putBoolean("external_selected", selected);
    }

    public boolean isCustomSelected() {
        return getBoolean("custom_selected", false);
    }

    public void setCustomSelected(boolean selected) {
        putBoolean("custom_selected", selected);
    }

    public String getCustomDirPath() {
        return prefs.getString("custom_dir_path", null);
    }

    /**
     * Sets the selected custom directory and adds it to the known ones.
     */
    public void setCustomDirPath(String path) {
        // getCustomDirs hands out a copy, so adding to it leaves the set held by SharedPreferences
        // unchanged; a null path clears the selection but keeps the known directories.
        Set<String> dirs = getCustomDirs();
        if (path != null) {
            dirs.add(path);
        }
        prefs.edit().putString("custom_dir_path", path).putStringSet("custom_dirs", dirs).apply();
    }

    public Set<String> getCustomDirs() {
        // Copied because Android requires that the set returned by getStringSet is not modified.
        return new HashSet<>(prefs.getStringSet("custom_dirs", Collections.<String>emptySet()));
    }

    /**
     * The external mount chosen for saving, or null for the first one.
     */
    public String getExternalDirSuffix() {
        return prefs.getString("external_dir", null);
    }

    public void setExternalDirSuffix(String mount) {
        prefs.edit().putString("external_dir", mount).apply();
    }

    /**
     * External storage chosen in the old storage layout, which the current one has not taken
     * over: the saved data must be migrated first.
     */
    public boolean needsMigration() {
        // True only when external storage was selected (external_selected) and not yet enabled
        // (external_enabled); once setExternalEnabled(true) is stored, this turns false.
        return isExternalSelected() && !isExternalEnabled();
    }

    /**
     * The app works without the network: no connection, or map downloads turned off.
     */
    public boolean isOfflineOnly() {
        return AppConfig2.getDefaultPrefs().isOfflineMode();
    }

    public boolean isSaveAllowed() {
        return AppConfig2.getDefaultPrefs().isOfflineEnabled();
    }

    public boolean isMapDownloadDisabled() {
        return getProductFlag(R.bool.disable_map_download);
    }

    public boolean isDownloadDisabled() {
        return isMapDownloadDisabled();
    }

    public boolean isCacheEnabled() {
        return getBoolean("cache_enabled", true);
    }

    public boolean isCompatCheckPending() {
        return getBoolean("compat_check_pending", false);
    }

    public void setCompatCheckPending(boolean pending) {
        putBoolean("compat_check_pending", pending);
    }

    public boolean isUseOldDatabases() {
        return getBoolean("use_old_databases", false);
    }

    public void setUseOldDatabases(boolean useOld) {
        putBoolean("use_old_databases", useOld);
    }

    public int getIndex() {
        return prefs.getInt("download_index", 0);
    }

    public void saveIndex(int index) {
        prefs.edit().putInt("download_index", index).apply();
    }

    public void clear() {
        // Removes only the stored download index, so getIndex returns 0 again; no other setting is
        // touched.
        prefs.edit().remove("download_index").apply();
    }

    // ##############################
    // # conversion of old data
    // ##############################

    public boolean isFavsConverted() {
        return getBoolean("favs_converted", false);
    }

    public void setFavsConverted(boolean converted) {
        putBoolean("favs_converted", converted);
    }

    public boolean isPlannedToursConverted() {
        return getBoolean("planned_tours_converted", false);
    }

    public void setPlannedToursConverted(boolean converted) {
        putBoolean("planned_tours_converted", converted);
    }

    public boolean isTracksConverted() {
        return getBoolean("tracks_converted", false);
    }

    public void setTracksConverted(boolean converted) {
        putBoolean("tracks_converted", converted);
    }

    public boolean isTracksReImported() {
        return getBoolean("tracks_reimported", false);
    }

    public void setTracksReImported(boolean reImported) {
        putBoolean("tracks_reimported", reImported);
    }

    public boolean isCacheConverted() {
        return getBoolean("cache_converted", false);
    }

    public void setCacheConverted(boolean converted) {
        putBoolean("cache_converted", converted);
    }

    // ##############################
    // # app state and updates
    // ##############################

    public boolean isFirstStart() {
        return getBoolean("first_start", true);
    }

    public void setFirstStart(boolean firstStart) {
        putBoolean("first_start", firstStart);
    }

    public long getLastUpdateCheck() {
        return prefs.getLong("last_update_check", 0L);
    }

    public void setLastUpdateCheck(long time) {
        prefs.edit().putLong("last_update_check", time).apply();
    }

    public long getLastRegionTreeUpdate() {
        return prefs.getLong("last_region_tree_update", 0L);
    }

    public void setLastRegionTreeUpdate(long time) {
        prefs.edit().putLong("last_region_tree_update", time).apply();
    }

    public int getVersionCode() {
        return prefs.getInt("version_code", 0);
    }

    public void setVersionCode(int versionCode) {
        prefs.edit().putInt("version_code", versionCode).apply();
    }

    public long getUpdateTimestamp() {
        return prefs.getLong("update_timestamp", 0L);
    }

    public void setUpdateTimestamp(long timestamp) {
        prefs.edit().putLong("update_timestamp", timestamp).apply();
    }

    public boolean isAppUpdated() {
        return getBoolean("app_updated", false);
    }

    public void setAppUpdated(boolean updated) {
        putBoolean("app_updated", updated);
    }

    // ##############################
    // # list filters
    // ##############################

    public ListFilter getListFilter() {
        return listFilter;
    }

    public BasketResult getRegionFilter() {
        return regionFilter;
    }

    public PeriodFilter getPeriodFilter() {
        return periodFilter;
    }

    /**
     * The stored look-back period of the condition lists; two weeks until the user picks another.
     */
    public class PeriodFilter implements FavoriteResult {

        @Override
        public DatePeriod getDatePeriod() {
            // Stored as a day count; without a stored value the day count of TWO_WEEKS is used.
            return DatePeriod.fromDays(prefs.getInt("period_filter_days", DatePeriod.TWO_WEEKS.getDays()));
        }

        public void set(FavoriteResult other) {
            // Only the day count is stored, so other must not be null and must return a period.
            prefs.edit().putInt("period_filter_days", other.getDatePeriod().getDays()).apply();
        }

        public void clear() {
            // Removing the key makes getDatePeriod return two weeks again.
            prefs.edit().remove("period_filter_days").apply();
        }
    }

    // ##############################
    // # data providers
    // ##############################

    /**
     * Loads data in the background so that later screens find it ready.
     */
    public static class Providers {

        private final Context context;
        /**
         * One TreeProvider per tree type, created on demand inside the synchronized
         * getTreeProvider.
         */
        private final Map<TreeType, TreeProvider> treeProviders = new HashMap<>();

        Providers(Context context) {
            this.context = context;
        }

        public Preloader getRegionProvider() {
            // Each call returns a new Preloader, and nothing loads until preload is called on it.
            return new Preloader("regions") {
                @Override
                protected void load() {
                    OfflineDataManager.getInstance(context).getUpdater().preloadRegionTree();
                }
            };
        }

        public Preloader getTourProvider() {
            return new Preloader("watch list") {
                @Override
                protected void load() {
                    OfflineDataManager.getInstance(context).getWatchList();
                }
            };
        }

        public Preloader getCategoryProvider() {
            return new Preloader("categories") {
                @Override
                protected void load() {
                    CategoryApi api = CategoryApi.getInstance(context);
                    // Loads every tree type in turn on the preload thread; a RuntimeException
                    // stops the remaining types and is logged by preload.
                    for (TreeType treeType : TreeType.values()) {
                        api.getCategory(treeType);
                    }
                }
            };
        }

        public synchronized TreeProvider getTreeProvider(TreeType treeType) {
            TreeProvider provider = treeProviders.get(treeType);
            if (provider == null) {
                provider = new TreeProvider(context, treeType);
                treeProviders.put(treeType, provider);
            }
            return provider;
        }
    }

    /**
     * Runs one load on a background thread; errors are logged.
     */
    public abstract static class Preloader {

        private final String name;

        Preloader(String name) {
            this.name = name;
        }

        protected abstract void load();

        public void preload() {
            // Each call starts a new thread, so calling preload twice loads twice; only
            // RuntimeException is caught, so an Error still ends the thread uncaught.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        load();
                    } catch (RuntimeException e) {
                        DebugLog.logError(Preloader.class, "preloading " + name + " failed: " + e.getMessage());
                    }
                }
            }, "preload-" + name).start();
        }
    }

    /**
     * Loads the category tree of one tree type in the background and hands the result to the
     * listener on the main thread; a null listener only warms the cache.
     */
    public static class TreeProvider {

        private final Context context;
        private final TreeType treeType;
        /**
         * Bound to the main looper, so deliver always runs listeners and error callbacks on the
         * main thread.
         */
        private final Handler mainHandler = new Handler(Looper.getMainLooper());

        TreeProvider(Context context, TreeType treeType) {
            this.context = context;
            this.treeType = treeType;
        }

        /**
         * Starts a new thread on each call and returns this at once, so requests can be chained;
         * the result arrives later through deliver.
         */
        public TreeProvider requestTree(final ResultListener<CatTree> listener, final Runnable onError) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // loadTree catches RuntimeException and returns null, so a failure reaches
                    // deliver as a null result.
                    deliver(loadTree(), listener, onError);
                }
            }, "tree-" + treeType).start();
            return this;
        }

        public TreeProvider requestCategories(final ResultListener<CategoryItem> listener, final Runnable onError) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    deliver(loadCategories(), listener, onError);
                }
            }, "categories-" + treeType).start();
            return this;
        }

        private CatTree loadTree() {
            try {
                // Any RuntimeException from the API is logged and turned into null.
                return CategoryApi.getInstance(context).getCategoryTree(treeType);
            } catch (RuntimeException e) {
                DebugLog.logError(TreeProvider.class, "tree " + treeType + " failed: " + e.getMessage());
                return null;
            }
        }

        private CategoryItem loadCategories() {
            try {
                // Any RuntimeException from the API is logged and turned into null, as in
                // loadTree.
                return CategoryApi.getInstance(context).getCategory(treeType);
            } catch (RuntimeException e) {
                DebugLog.logError(TreeProvider.class, "categories " + treeType + " failed: " + e.getMessage());
                return null;
            }
        }

        private <T> void deliver(final T result, final ResultListener<T> listener, final Runnable onError) {
            // A null result runs onError whether it came from a failure or from the API itself; a
            // non-null result with a null listener is dropped without a call.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (result != null) {
                        if (listener != null) {
                            listener.onResult(result);
                        }
                    } else if (onError != null) {
                        onError.run();
                    }
                }
            });
        }
    }

    // ##############################
    // # stores
    // ##############################

    /**
     * The regions the user selected, per tree type.
     */
    public class RegionStore {

        private String key(TreeType treeType) {
            // treeType must not be null, since its name is part of the key.
            return "selected_regions." + treeType.name();
        }

        public RegionSelection getRegionsOfType(TreeType treeType) {
            // The ids come back in the order they were stored.
            return new RegionSelection(split(prefs.getString(key(treeType), "")));
        }

        public void setRegionsOfType(TreeType treeType, Collection<Region> regions) {
            List<String> ids = new ArrayList<>();
            // Only the region ids are stored, so regions and their elements must not be null.
            for (Region region : regions) {
                ids.add(region.getId());
            }
            prefs.edit().putString(key(treeType), join(ids)).apply();
        }
    }

    /**
     * A stored selection of region ids.
     */
    public static class RegionSelection {

        private final List<String> regionIds;

        RegionSelection(List<String> regionIds) {
            this.regionIds = regionIds;
        }

        public List<String> getRegionIds() {
            return regionIds;
        }

        /**
         * The regions of the list that belong to the selection, in list order.
         */
        public List<Region> filter(List<Region> regions) {
            List<Region> result = new ArrayList<>();
            if (regions != null) {
                for (Region region : regions) {
                    // Null regions are skipped and a null list gives an empty result; matching is
                    // by id against the stored ids.
                    if (region != null && regionIds.contains(region.getId())) {
                        result.add(region);
                    }
                }
            }
            return result;
        }
    }

    /**
     * The community account of the user, read from the stored login.
     */
    public class UserStore {

        /**
         * Null until load runs; after that it holds the account from the last load, which may also
         * be null.
         */
        private Account account;

        /**
         * Reads the stored account; the listener gets it, or the empty result without a login.
         */
        public void load(ResultListener<Account> listener) {
            // Reads the account at once on the caller's thread, and the listener is called before
            // load returns.
            account = communityPreferences.getAccount();
            if (listener != null) {
                if (account != null) {
                    listener.onResult(account);
                } else {
                    listener.onEmptyResult();
                }
            }
        }

        public Account getAccount() {
            return account;
        }
    }
}
