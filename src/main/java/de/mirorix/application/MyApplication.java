/*
 * Application subclass that keeps the process-wide context in a static field for code that has no
 * context of its own. On each start it compares the installed version code with the stored one.
 * After an update it flags the app as updated, resets the stored update timestamp and version, and
 * deletes cached tree and list files on a background thread so newer bundled assets are used. It
 * also creates the default notification channel, passes calls through to AppServices, and offers
 * static helpers for resources, running tasks, the Basic auth header and intent resolution.
 */
package de.mirorix.application;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.format.AppServices;
import de.mirorix.saveoffline.OfflineStore;
import de.mirorix.tracing.AspectX;
import de.mirorix.tracing.Tracker;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.List;

public class MyApplication extends Application {

    /**
     * Set at the top of onCreate; before that the static getters return null or throw.
     */
    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come first, because the static helpers read this field.
        appContext = this;
        handleAppUpdate();
        createNotificationChannel();
    }

    private void createNotificationChannel() {
        // Notification channels exist only from Android O on, and older versions skip this.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Notifications posted to this channel must use the same id string.
            final String CHANNEL_ID = "default_notification_channel";
            final String channelName = getString(R.string.Allgemein);

            final NotificationChannel channel = new NotificationChannel(CHANNEL_ID, channelName,
                    NotificationManager.IMPORTANCE_DEFAULT);

            final NotificationManager notificationManager =
                    getSystemService(NotificationManager.class);

            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }
    private void handleAppUpdate() {
        try {
            final int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            // Example: stored 41 and installed 42 starts the cleanup, while an equal or lower code
            // does nothing.
            if (versionCode > AppSettings.getUpdateSettings().getVersionCode()) {
                // update
                AppSettings.getGeneralSettings().setAppUpdated(true);
                Tracker.getInstance().track(AspectX.APP_UPDATED);

                // reset update timestamp and store new version code
                AppSettings.getUpdateSettings().setUpdateTimestamp(0L);
                AppSettings.getUpdateSettings().setVersionCode(versionCode);

                Log.d("MyApplication", "app was updated, clearing update-data to use new assets instead");

                // clear all update data saved before (using files)
                new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(final Void... params) {
                        final OfflineStore offlineStore = new OfflineStore(getFilesDir());
                        offlineStore.removeByPrefix("poitree-");
                        offlineStore.removeByPrefix("tourtree-");
                        offlineStore.removeByPrefix("toptiptree-");
                        offlineStore.removeByPrefix("skiresortstree-");
                        offlineStore.removeByPrefix("hutstree-");
                        offlineStore.removeByPrefix("offerstree-");
                        offlineStore.removeByPrefix("routingtree-");
                        offlineStore.removeByPrefix("activitiestree-");
                        offlineStore.removeByPrefix("qualificationstree-");
                        offlineStore.removeByPrefix("community-difficulties-");
                        offlineStore.removeByPrefix("community-properties-");
                        offlineStore.removeByPrefix("oids-");
                        offlineStore.removeByPrefix("regiontree-");
                        offlineStore.removeByPrefix("regionsblacklist");
                        offlineStore.removeByPrefix("lastmodified-");
                        offlineStore.removeByPrefix("tilelists-");
                        // The saved list file is kept for users with an account and removed
                        // otherwise.
                        if (!AppSettings.getAccountSettings().hasAccount()) {
                            offlineStore.removeFiles(new String []{"oids-merkzettel"});
                        }
                        offlineStore.flush();
                        return null;
                    }

                    @Override
                    protected void onPostExecute(final Void void_) {
                        Log.d("MyApplication", "cleared update-data and stored new version code: " + versionCode);
                    }

                }.execute();
            }
        } catch (final PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * This and the next two getters delegate to the AppServices instance for this application.
     */
    public AppServices.AddressFormatter getAddressFormatter() {
        return AppServices.getInstance(this).getAddressFormatter();
    }

    public AppServices.LocationResolver getLocationResolver() {
        return AppServices.getInstance(this).getLocationResolver();
    }

    public AppServices.DistanceHelper getDistanceHelper() {
        return AppServices.getInstance(this).getDistanceHelper();
    }

    public static Context getAppContext() {
        return MyApplication.appContext;
    }

    public static Resources getAppResources() {
        return MyApplication.appContext.getResources();
    }

    public static String getStringById(final int resId) {
        return appContext.getString(resId);
    }

    public static int getIntegerById(final int resId) {
        return MyApplication.appContext.getResources().getInteger(resId);
    }

    public static boolean isMainActivityRunning() {
        final ActivityManager activityManager =
                (ActivityManager) MyApplication.appContext.getSystemService(Context.ACTIVITY_SERVICE);
        // Matches the full class name of each task's base activity; on newer Android,
        // getRunningTasks returns only the caller's own tasks.
        final List<RunningTaskInfo> tasks = activityManager.getRunningTasks(Integer.MAX_VALUE);
        for (final RunningTaskInfo task : tasks) {
            if ("de.mirorix.activities.MainActivity".equals(task.baseActivity.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Composes a Basic Auth header for HTTP requests
     *
     * @return A string concat with "Basic" plus the supplied access credentials in the format "key:secret" encoded as base64
     */
    @SuppressLint("NewApi")
    public static String getAuthHeader() {
        // Stays null when no credentials are configured.
        String rslt = null;
        final String credentials = AppConfig2.getApiCredentials();
        if (credentials != null) {
            // The credentials need at least three slash-separated parts, the second and third
            // forming key:secret; fewer parts throw ArrayIndexOutOfBoundsException.
            final String[] parts = credentials.split("/");
            final String keyConcatSecret = parts[1] + ":" + parts[2];
            // Both branches produce the same text; StandardCharsets is available from API 19, and
            // older versions use the charset name.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // Base64.NO_WRAP keeps the encoded value free of line breaks.
                rslt = "Basic " + Base64.encodeToString(keyConcatSecret.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
            } else {
                try {
                    rslt = "Basic " + Base64.encodeToString(keyConcatSecret.getBytes("UTF-8"), Base64.NO_WRAP);
                } catch (final UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
        return rslt;
    }

    /**
     * Checks if there is an app available which can handle a specific intent. E.g. the facebook or twitter app, a browser...
     *
     * @return true if an app can handle it, false if no app can handle the intent.
     */
    public static boolean canHandleIntent(final Context context, final Intent intent) {
        final PackageManager packageManager = context.getPackageManager();
        final List<ResolveInfo> list =
                packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // MATCH_DEFAULT_ONLY limits the match to activities that accept the default category.
        return list.size() > 0;
    }

}
