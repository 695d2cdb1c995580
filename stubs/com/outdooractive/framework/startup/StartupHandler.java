// Stand-in for the maker's framework library (not served by any registry): written from its callers.
package com.outdooractive.framework.startup;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Start bookkeeping of the framework, run once per fresh launch of the start screen: counts the
 * launches, keeps the time of the first and the last launch and the app version that last ran,
 * so an update can be told from a plain start.
 */
public class StartupHandler {

    private static final String PREFS = "framework_startup";

    private final Activity activity;

    public StartupHandler(Activity activity) {
        this.activity = activity;
    }

    public void run() {
        SharedPreferences prefs = activity.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        int version = getVersionCode();
        SharedPreferences.Editor editor = prefs.edit()
                .putInt("launch_count", prefs.getInt("launch_count", 0) + 1)
                .putLong("last_launch", now)
                .putInt("last_version", version);
        if (!prefs.contains("first_launch")) {
            editor.putLong("first_launch", now);
        }
        if (prefs.getInt("last_version", version) != version) {
            editor.putLong("last_update", now);
        }
        editor.apply();
    }

    @SuppressWarnings("deprecation")
    private int getVersionCode() {
        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
