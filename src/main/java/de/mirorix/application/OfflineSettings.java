/*
 * Supplies offline map settings: feature flags cached from resources, tile radii from the shared
 * TileCacheConfig, and a live network check for whether online access is allowed.
 */
package de.mirorix.application;

import com.outdooractive.config.TileCacheConfig;
import de.mirorix.actions.NetworkUtils;
import de.mirorix.alpregio.AmmergauerAlpen.R;

public class OfflineSettings extends ResourceSettingsBase implements MapContext {

  // Resource values are cached after the first read
  private Boolean includeOfflineFunctionality = null;
  private Boolean limitedOfflineFunctionality = null;
  private Boolean allowMultipleOfflineMapDirectories = null;
  private Boolean enableSwissTopoOfflineSaving = null;
  private Boolean swissTopoOfflineDualDownloadMode = null;
  
  /**
   * Evaluated on every call with no caching, so the answer follows the current connection state.
   */
  @Override
  public boolean isOnlineAllowed() {
    // Tablets count as online-allowed when Wi-Fi is connected; phones when mobile data is
    // connected.
    if (AppSettings.getDeviceSettings().isTablet()) {
      return NetworkUtils.isWifiConnected();
    } else {
      return NetworkUtils.isMobileConnected();
    }
  }

  @Override
  public boolean isOfflineFunctionalityIncluded() {
    if (includeOfflineFunctionality == null) {
      includeOfflineFunctionality = getFlag(R.bool.include_offline_functionality);
    }

    // Limited functionality counts as included. Example: include false and limited true returns
    // true, while both false returns false. Each flag is cached separately, and the limited one is
    // read through its own getter.
    return includeOfflineFunctionality || isLimitedOfflineFunctionality();
  }

  @Override
  public boolean isLimitedOfflineFunctionality() {
    if (limitedOfflineFunctionality == null) {
      limitedOfflineFunctionality = getFlag(R.bool.limited_offline_functionality);
    }

    return limitedOfflineFunctionality;
  }

  @Override
  public long getLongTileRadius() {
    // Neither radius is cached; each call asks TileCacheConfig again. The long radius passes the
    // larger of the two arguments.
    return TileCacheConfig.getInstance().getTileRadius(500.0);
  }

  @Override
  public long getShortTileRadius() {
    return TileCacheConfig.getInstance().getTileRadius(100.0);
  }

  @Override
  public boolean isMultipleOfflineMapDirectories() {
    if (allowMultipleOfflineMapDirectories == null) {
      // A missing resource yields false, so multiple directories stay off unless the flag is set.
      allowMultipleOfflineMapDirectories = getFlag(R.bool.allow_multiple_offline_map_directories);
    }

    return allowMultipleOfflineMapDirectories;
  }

  @Override
  public boolean isSwissTopoOfflineSaving() {
    if (enableSwissTopoOfflineSaving == null) {
      enableSwissTopoOfflineSaving = getFlag(R.bool.EnableSwissTopoOfflineSaving);
    }

    return enableSwissTopoOfflineSaving;
  }

  @Override
  public boolean isSwissTopoOfflineDualDownloadMode() {
    if (swissTopoOfflineDualDownloadMode == null) {
      swissTopoOfflineDualDownloadMode = getFlag(R.bool.SwissTopoOfflineDualDownloadMode);
    }

    return swissTopoOfflineDualDownloadMode;
  }
  
}
