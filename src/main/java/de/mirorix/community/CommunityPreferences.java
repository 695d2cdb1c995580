/*
 * Persists the logged-in community user and the sync bookkeeping in the preference store
 * COMMUNITY_USER_PREFERENCES. saveLogin writes login data (user id, token, email, login time), and
 * the getters read it back. hasCredentials and isLoginRecent derive login state from it, and
 * logout clears it. Per-authority sync ranges and pending flags sit under keys that formatKey
 * builds from a pattern and the authority string. getLatestSyncTime folds those ranges into one
 * timestamp for the status text. A recently added tour id is kept for a limited time.
 */
package de.mirorix.community;

import android.accounts.Account;
import android.content.Context;
import android.text.format.DateUtils;

import com.outdooractive.config.TileCacheConfig;
import com.outdooractive.framework.preferences.BasePreferences;
import com.outdooractive.framework.util.StringUtils;

import de.mirorix.actions.DebugLog;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.application.AppConfig2;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public class CommunityPreferences extends BasePreferences
{
	public CommunityPreferences(Context context)
	{
		super(context, "COMMUNITY_USER_PREFERENCES");
	}

	public boolean isLoginRecent()
	{
		// True only with credentials and a lastlogin later than now minus daysInMillis(1.0). With
		// that span D, a login at now - D + 1 counts and one at now - D does not.
		return hasCredentials() && (System.currentTimeMillis() - TileCacheConfig.getInstance().daysInMillis(1.0) < getLong("lastlogin", 0L));
	}

	public boolean hasCredentials()
	{
		// Both values default to the empty string, so a missing key counts as no credentials.
		return StringUtils.isNotEmpty(getUserId()) && StringUtils.isNotEmpty(getToken());
	}

	public void saveLogin(String email, JSONObject result)
	{
		putLong("lastlogin", System.currentTimeMillis());
		// optString gives an empty string for a missing field, which hasCredentials then treats as
		// logged out.
		putString("userid", result.optString("user"));
		putString("token", result.optString("token"));
		putString("email", email);
	}

	public void saveUserInfo(CommunityUser user)
	{
		putString("fullname", user.getFullName());
		putString("sourcename", user.getSourceName());
		putBoolean("hasPurchases", user.hasPurchases());
	}

	public void logout()
	{
		remove("email");
		remove("userid");
		remove("token");
		remove("secret");
		remove("fullname");
		remove("sourcename");
		remove("hasPurchases");
		// lastlogin is reset to 0 rather than removed, so isLoginRecent is false after logout.
		putLong("lastlogin", 0L);
		// reset the sync state of all community providers
		setLastSyncRange("de.mirorix.alpregio.AmmergauerAlpen.basketcontentprovider", 0L, 0L);
		setLastSyncRange("de.mirorix.alpregio.AmmergauerAlpen.mycommentscontentprovider", 0L, 0L);
		setLastSyncRange("de.mirorix.alpregio.AmmergauerAlpen.myconditionscontentprovider", 0L, 0L);
		setLastSyncRange("de.mirorix.alpregio.AmmergauerAlpen.mytourscontentprovider", 0L, 0L);
		setLastSyncRange("de.mirorix.alpregio.AmmergauerAlpen.mypurchasescontentprovider", 0L, 0L);
	}

	public String getUserId()
	{
		return getString("userid", "");
	}

	public String getToken()
	{
		return getString("token", "");
	}

	public String getOrCreateSecret()
	{
		// Created once, then reused. A random 130-bit number is written in base 32 and the fixed
		// suffix is appended, so taking the first 8 characters can never run past the end. The
		// result is stored and then read back.
		if (!contains("secret"))
			putString("secret", new BigInteger(130, new SecureRandom()).toString(32).concat("mybuffer").substring(0, 8));
		return getString("secret", (String) null);
	}

	public Account getAccount()
	{
		// Null when no email is stored, for example after logout.
		return contains("email") ? new Account(getString("email", ""), AppConfig2.getProjectInfo().getAccountType()) : null;
	}

	public String getFullName()
	{
		return getString("fullname", "");
	}

	public String getSourceName()
	{
		return getString("sourcename", "");
	}

	public boolean hasPurchases()
	{
		return getBoolean("hasPurchases", false);
	}

	public boolean isMobileSyncAllowed()
	{
		return getBoolean("allowmobilesync", false);
	}

	public void setMobileSyncAllowed(boolean allowMobileSync)
	{
		putBoolean("allowmobilesync", allowMobileSync);
	}

	public boolean isMobileSyncException()
	{
		return getBoolean("mobilesyncexception", false);
	}

	public void setMobileSyncException(boolean mobileSyncException)
	{
		DebugLog.logDebug(CommunityPreferences.class, "Sync: set mobileSyncException to " + mobileSyncException);
		putBoolean("mobilesyncexception", mobileSyncException);
	}

	public long[] getLastSyncRange(String authority)
	{
		// Index 0 holds the start and index 1 the end; both read 0 when never set.
		long[] range = new long[2];
		range[0] = getLong(formatKey("lastsync_start_%s", new Object[]{authority}), 0L);
		range[1] = getLong(formatKey("lastsync_end_%s", new Object[]{authority}), 0L);
		return range;
	}

	public void setLastSyncRange(String authority, long from, long to)
	{
		putLong(formatKey("lastsync_start_%s", new Object[]{authority}), from);
		putLong(formatKey("lastsync_end_%s", new Object[]{authority}), to);
	}

	public long getLatestSyncTime(Collection<String> authorities)
	{
		// Keeps the lowest start seen so far. An entry counts only when its start is not above
		// that minimum, and its end replaces highestEnd only when larger.
		long lowestStart = Long.MAX_VALUE;
		long highestEnd = Long.MIN_VALUE;
		for (String authority : authorities)
		{
			long[] range = getLastSyncRange(authority);
			// Example with A=(5,10) and B=(3,8). Taking A then B gives start 3 and end 10. Taking
			// B then A skips A because 5 > 3, so 8 is returned. The result follows the
			// collection's iteration order.
			if (range[0] <= lowestStart)
			{
				if (range[1] > highestEnd)
				{
					lowestStart = range[0];
					highestEnd = range[1];
				}
				else
				{
					lowestStart = range[0];
				}
			}
		}
		// An empty collection returns Long.MIN_VALUE, and never-synced authorities give 0. Neither
		// is above 0, so getSyncStatusText shows the unknown text.
		return highestEnd;
	}

	public long getLatestSyncTimeAll()
	{
		// HashSet iteration order is unspecified, and that order feeds into getLatestSyncTime as
		// traced there.
		Set<String> all = new HashSet<>();
		all.add("de.mirorix.alpregio.AmmergauerAlpen.basketcontentprovider");
		all.add("de.mirorix.alpregio.AmmergauerAlpen.mycommentscontentprovider");
		all.add("de.mirorix.alpregio.AmmergauerAlpen.myconditionscontentprovider");
		all.add("de.mirorix.alpregio.AmmergauerAlpen.mytourscontentprovider");
		all.add("de.mirorix.alpregio.AmmergauerAlpen.mypurchasescontentprovider");
		return getLatestSyncTime(all);
	}

	public String getSyncStatusText(Context context, Collection<String> authorities)
	{
		long syncTime = getLatestSyncTime(authorities);
		// A syncTime of 0 or less, including Long.MIN_VALUE, is shown as unknown instead of a
		// date.
		return  context.getString(R.string.Zuletzt_synchronisiert) + ": " + (syncTime > 0
				? DateUtils.formatDateTime(context, syncTime, DateUtils.FORMAT_SHOW_TIME |
				DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NUMERIC_DATE |
				DateUtils.FORMAT_ABBREV_ALL)
				: context.getString(R.string.unbekannt));
	}

	public boolean hasPendingSync()
	{
		// Stops at the first authority whose pending flag is set.
		return hasPendingSyncFor("de.mirorix.alpregio.AmmergauerAlpen.basketcontentprovider") ||
				hasPendingSyncFor("de.mirorix.alpregio.AmmergauerAlpen.mycommentscontentprovider") ||
				hasPendingSyncFor("de.mirorix.alpregio.AmmergauerAlpen.myconditionscontentprovider") ||
				hasPendingSyncFor("de.mirorix.alpregio.AmmergauerAlpen.mytourscontentprovider") ||
				hasPendingSyncFor("de.mirorix.alpregio.AmmergauerAlpen.mypurchasescontentprovider");
	}

	public boolean hasPendingSyncFor(String authority)
	{
		return getBoolean(formatKey("has_pending_sync_data_%s", new Object[]{authority}), false);
	}

	public void setPendingSync(String authority, boolean hasPendingSync)
	{
		putBoolean(formatKey("has_pending_sync_data_%s", new Object[]{authority}), hasPendingSync);
	}

	public void setLastNewTour(String tourId)
	{
		DebugLog.logDebug(getClass(), "added tour " + tourId);
		putString("lastnewtour", tourId);
		// This timestamp starts the expiry window checked in getLastNewTour.
		putLong("lastnewtourdate", System.currentTimeMillis());
	}

	public String getLastNewTour()
	{
		String tourId = getString("lastnewtour", (String) null);
		if (tourId != null)
		{
			DebugLog.logDebug(getClass(), "loading added tour " + tourId);
			long lastTourDate = getLong("lastnewtourdate", 0L);
			// The id expires once minutesInMillis(10.0) has passed since setLastNewTour. Only the
			// id is removed; the date remains until the next setLastNewTour overwrites it.
			if (System.currentTimeMillis() > lastTourDate + TileCacheConfig.getInstance().minutesInMillis(10.0d)) {
				DebugLog.logDebug(getClass(), "cleared added tour");
				remove("lastnewtour");
				tourId = null;
			}
		}
		return tourId;
	}

	public boolean shouldShowSyncHint()
	{
		// Defaults to true, so the hint shows until false is stored through setShowSyncHint.
		return getBoolean("show_sync_tracks_without_activity_hint", true);
	}

	public void setShowSyncHint(boolean show)
	{
		putBoolean("show_sync_tracks_without_activity_hint", show);
	}
}
