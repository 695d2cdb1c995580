package de.mirorix.application;

import de.mirorix.actions.NetworkUtils;
import de.mirorix.alpregio.AmmergauerAlpen.R;

/**
 * The offline settings the map and the offline storage work with: what offline functionality
 * the product includes, the tile radii to save, the storage directories and their space budget,
 * and whether the map runs offline right now.
 */
public interface MapContext {

    /**
     * The constant is long, so an int megabyte count multiplied by it stays in long. For example,
     * 2048 MB gives 2,147,483,648 bytes, which is past the int range.
     */
    long MEGABYTE = 1024L * 1024L;

    boolean isOnlineAllowed();

    boolean isOfflineFunctionalityIncluded();

    boolean isLimitedOfflineFunctionality();

    long getLongTileRadius();

    long getShortTileRadius();

    boolean isMultipleOfflineMapDirectories();

    boolean isSwissTopoOfflineSaving();

    boolean isSwissTopoOfflineDualDownloadMode();

    default boolean isOfflineEnabled() {
        return isOfflineFunctionalityIncluded();
    }

    /**
     * Tiles may be kept in the map cache.
     */
    default boolean isCacheAllowed() {
        // The cache, the network hint and offline mode all follow the single included flag.
        return isOfflineFunctionalityIncluded();
    }

    /**
     * Whole maps can be downloaded; the limited offline functionality saves objects only.
     */
    default boolean isDownloadMenuEnabled() {
        // Limited offline functionality hides the download menu even though offline is included.
        return isOfflineFunctionalityIncluded() && !isLimitedOfflineFunctionality();
    }

    /**
     * A slow connection is worth a hint when offline maps could be used instead.
     */
    default boolean shouldCheckNetwork() {
        return isOfflineFunctionalityIncluded();
    }

    /**
     * The map loads nothing from the web: there is no connection, or the user turned map
     * downloads off.
     */
    default boolean isOfflineMode() {
        // This is evaluated on every call, so it follows connectivity and the setting as they
        // change. Either condition alone is enough to make it true.
        return !NetworkUtils.isConnected() || AppSettings.getInstance().isMapDownloadDisabled();
    }

    /**
     * Offline data is still kept in the databases of the old app version, until the conversion
     * has run.
     */
    default boolean isStorageLegacy() {
        return AppSettings.getInstance().isUseOldDatabases();
    }

    default boolean isMultiDirEnabled() {
        return isMultipleOfflineMapDirectories();
    }

    /**
     * Saving goes to the app's own directory, which has a space budget.
     */
    default boolean isAppDirEnabled() {
        // The app directory and its space budget apply only in limited mode.
        return isLimitedOfflineFunctionality();
    }

    /**
     * The space budget of the app directory in bytes.
     */
    default long getTotalSpace() {
        // Example: a value of 500 gives 524,288,000 bytes.
        return MyApplication.getAppResources().getInteger(R.integer.offline_total_space_mb) * MEGABYTE;
    }

    /**
     * Space in bytes that a save must leave free of the budget.
     */
    default long getReserveSpace() {
        return MyApplication.getAppResources().getInteger(R.integer.offline_reserve_space_mb) * MEGABYTE;
    }

    default boolean isSwissTopoAvailable() {
        return isSwissTopoOfflineSaving();
    }
}
