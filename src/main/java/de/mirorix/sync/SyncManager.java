/*
 * Controls account-based synchronization for the app's five content provider authorities through
 * the platform ContentResolver and AccountManager. Enabling and disabling toggle each authority's
 * syncable flag and add or remove the sync account, both only while sync is enabled in
 * AppSettings. Sync requests go through requestSyncWithExtras, which checks settings and
 * connectivity and either asks the platform for an expedited manual sync or marks the authority as
 * pending. One static listener handle, set while a forced sync runs, clears the forced flag once
 * no authority is active.
 */
package de.mirorix.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncStatusObserver;
import android.os.Build;
import android.os.Bundle;

import de.mirorix.actions.DebugLog;
import de.mirorix.actions.NetworkUtils;
import de.mirorix.application.AppSettings;
import de.mirorix.application.MyApplication;

import java.util.HashSet;
import java.util.Set;

/**
 * Helper class for sync operations.
 */
public class SyncManager {

  /** Sync Handle */
  private static Object syncHandle = null;

  public static void enableSync() {
    if (AppSettings.getInstance().isSyncEnabled()) {
      // Nothing happens here unless sync is enabled in settings; the authorities are flagged
      // syncable before the account is registered.
      setAuthoritySyncable("de.mirorix.alpregio.AmmergauerAlpen.basketcontentprovider", true);
      setAuthoritySyncable("de.mirorix.alpregio.AmmergauerAlpen.mycommentscontentprovider", true);
      setAuthoritySyncable("de.mirorix.alpregio.AmmergauerAlpen.myconditionscontentprovider", true);
      setAuthoritySyncable("de.mirorix.alpregio.AmmergauerAlpen.mytourscontentprovider", true);
      setAuthoritySyncable("de.mirorix.alpregio.AmmergauerAlpen.mypurchasescontentprovider", true);
      addAccount(MyApplication.getAppContext(), getAccount());
    }
  }

  public static void disableSync() {
    if (AppSettings.getInstance().isSyncEnabled()) {
      setAuthoritySyncable("de.mirorix.alpregio.AmmergauerAlpen.basketcontentprovider", false);
      setAuthoritySyncable("de.mirorix.alpregio.AmmergauerAlpen.mycommentscontentprovider", false);
      setAuthoritySyncable("de.mirorix.alpregio.AmmergauerAlpen.myconditionscontentprovider", false);
      setAuthoritySyncable("de.mirorix.alpregio.AmmergauerAlpen.mytourscontentprovider", false);
      setAuthoritySyncable("de.mirorix.alpregio.AmmergauerAlpen.mypurchasescontentprovider", false);
      // The guard is the same as in enableSync, so when the setting is already off the account and
      // syncable flags are left untouched.
      removeAccount(MyApplication.getAppContext(), getAccount());
    }
  }

  public static void requestFullSync() {
    // The whole batch is skipped if any of the five authorities is syncing, so a request made
    // while a sync runs is only logged.
    if (!isSyncInProgress()) {
      final Bundle extras = new Bundle();
      // All five requests share this start timestamp; requestSyncWithExtras copies the bundle
      // before adding its own keys, so this bundle stays unchanged.
      extras.putLong("sync_start_timestamp", System.currentTimeMillis());
      requestSyncWithExtras(SyncMode.ALL, "de.mirorix.alpregio.AmmergauerAlpen.basketcontentprovider", extras);
      requestSyncWithExtras(SyncMode.ALL, "de.mirorix.alpregio.AmmergauerAlpen.mycommentscontentprovider", extras);
      requestSyncWithExtras(SyncMode.ALL, "de.mirorix.alpregio.AmmergauerAlpen.myconditionscontentprovider", extras);
      requestSyncWithExtras(SyncMode.ALL, "de.mirorix.alpregio.AmmergauerAlpen.mytourscontentprovider", extras);
      requestSyncWithExtras(SyncMode.ALL, "de.mirorix.alpregio.AmmergauerAlpen.mypurchasescontentprovider", extras);
    } else {
      DebugLog.logDebug(SyncManager.class, "synchronizing still in progress");
    }
  }

  public static boolean isSyncActive(String authority) {
    final Set<String> authorities = new HashSet<>();
    authorities.add(authority);
    return isAnySyncActive(authorities);
  }

  public static boolean isSyncInProgress() {
    // List relevant authorities
    final Set<String> authorities = new HashSet<>();
    authorities.add("de.mirorix.alpregio.AmmergauerAlpen.basketcontentprovider");
    authorities.add("de.mirorix.alpregio.AmmergauerAlpen.mycommentscontentprovider");
    authorities.add("de.mirorix.alpregio.AmmergauerAlpen.myconditionscontentprovider");
    authorities.add("de.mirorix.alpregio.AmmergauerAlpen.mytourscontentprovider");
    authorities.add("de.mirorix.alpregio.AmmergauerAlpen.mypurchasescontentprovider");

    return isAnySyncActive(authorities);
  }

  private static boolean isAnySyncActive(Set<String> authorities) {
    // Check if sync is in progress at the moment
    final Account account = getAccount();
    // Without an account from AppSettings the result is false; otherwise the first active
    // authority ends the scan.
    if (account != null) {
      for (String authority : authorities) {
        if (ContentResolver.isSyncActive(account, authority)) {
          return true;
        }
      }
    }
    return false;
  }

  private static void registerIdleListener() {
    // Registers at most one observer; it removes itself and resets the forced sync flag on the
    // first status change that finds no authority active.
    if (syncHandle == null) {
      syncHandle = ContentResolver.addStatusChangeListener(ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE,
          new SyncStatusObserver() {
        @Override
        public void onStatusChanged(int i) {
          // Are we idle?
          if (!isSyncInProgress()) {
            // Reset the forced sync flag
            AppSettings.getInstance().setForcedSync(false);

            // Get rid of the listener
            if (syncHandle != null) {
              ContentResolver.removeStatusChangeListener(syncHandle);
              syncHandle = null;
            }
          }
        }
      });
    }
  }

  protected static void requestSyncWithExtras(SyncMode mode, String authority, Bundle extras) {
    // A forced sync overrides the mobile-data rule but not the enabled setting or a missing
    // connection; for example on mobile data with mobile sync disallowed, the request proceeds
    // only when the forced flag is set.
    boolean background = AppSettings.getInstance().isForcedSync();
    if (AppSettings.getInstance().isSyncEnabled() &&
        NetworkUtils.isConnected() &&
        (NetworkUtils.isWifiConnected() || AppSettings.getInstance().isMobileSyncAllowed() || background)
        ) {
      Bundle syncExtras;
      if (extras != null) {
        syncExtras = new Bundle(extras);
      } else {
        syncExtras = new Bundle();
      }
      // Manual and expedited flags ask the platform to run the sync now instead of on its own
      // schedule; sync_mode carries the enum name, such as ALL.
      syncExtras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
      syncExtras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
      syncExtras.putString("sync_mode", mode.name());
      ContentResolver.requestSync(getAccount(), authority, syncExtras);
      if (background) {
        registerIdleListener();
      }
    } else {
      // When the conditions fail nothing is queued with the platform; only a pending flag for this
      // authority is stored in AppSettings.
      AppSettings.getInstance().setSyncPending(authority, true);
    }
  }

  protected static void requestSync(SyncMode mode, String authority) {
    requestSyncWithExtras(mode, authority, null);
  }

  public static void cancelAllSyncs() {
    // A null authority cancels the syncs of every authority for the account.
    ContentResolver.cancelSync(getAccount(), null);
  }

  private static void setAuthoritySyncable(String authority, boolean syncState) {
    final Account account = getAccount();
    if (!syncState) {
      // Running syncs are cancelled before the authority is marked not syncable; enabling skips
      // the cancel.
      ContentResolver.cancelSync(account, authority);
    }
    ContentResolver.setIsSyncable(account, authority, syncState ? 1 : 0);
  }

  private static Account getAccount() {
    return AppSettings.getInstance().getAccount();
  }

  private static void addAccount(Context context, Account account) {
    AccountManager accountManager = AccountManager.get(context);
    accountManager.addAccountExplicitly(account, null, null);
  }

  @SuppressLint("NewApi")
  private static void removeAccount(Context context, Account account) {
    AccountManager accountManager = AccountManager.get(context);
    // The three-argument removeAccount is deprecated from API 22; newer devices use the variant
    // that takes an Activity, passed as null here.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
      accountManager.removeAccount(account, null, null);
    } else {
      accountManager.removeAccount(account, null, null, null);
    }
  }

  /**
   * Enum to describe sync modes.
   */
  public enum SyncMode {
    /** Local to web sync */
    LOCAL_TO_WEB,
    /** Web to local sync */
    WEB_TO_LOCAL,
    /** Local to web and web to local sync */
    ALL
  }

}
