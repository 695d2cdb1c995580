/*
 * Runs a version check in the background and, on the main thread, shows a yes/no dialog when the
 * server's version name compares newer than the installed one. The answer reaches the activity
 * under DIALOG_UPDATE, which passes it to handleRatingResult so that yes opens the store page.
 * compareVersions and part turn dotted names into numbers part by part.
 */
package de.mirorix.actions;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;

import com.outdooractive.framework.dialogs.DialogUtils;
import com.outdooractive.framework.dialogs.ListDialogBuilder;

import de.mirorix.activities.BaseActivity;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.api.OfflineDataManager;
import de.mirorix.framework.DialogListeners;
import de.mirorix.objects.ProjectConfiguration;

import java.lang.ref.WeakReference;

/**
 * Asks the web API for the current app version and, when it is newer than the installed one,
 * offers to open the store page. The answer of that dialog is handled by handleRatingResult.
 */
public class UpdateChecker {

    /**
     * Identifies the update dialog among the dialog answers the activity receives.
     */
    public static final int DIALOG_UPDATE = 7301;

    private UpdateChecker() {
    }

    public static void checkForUpdate(BaseActivity activity) {
        // Only a weak reference is held, so the task does not keep a closed activity; if it is
        // gone when the answer arrives, no dialog is shown.
        final WeakReference<BaseActivity> activityRef = new WeakReference<>(activity);
        final OfflineDataManager dataManager = OfflineDataManager.getInstance(activity);
        // Read on the calling thread before the task starts.
        final String installedVersion = getInstalledVersion(activity);
        new AsyncTask<Void, Void, ProjectConfiguration.VersionInfo>() {
            @Override
            protected ProjectConfiguration.VersionInfo doInBackground(Void... params) {
                try {
                    return dataManager.getVersionInfo();
                } catch (RuntimeException e) {
                    DebugLog.logError(UpdateChecker.class, "version check failed: " + e.getMessage());
                    return null;
                }
            }

            @Override
            protected void onPostExecute(ProjectConfiguration.VersionInfo versionInfo) {
                BaseActivity host = activityRef.get();
                // A null installed or server version compares as 0, so no dialog appears then
                // either.
                if (host != null && versionInfo != null && compareVersions(versionInfo.getVersion(), installedVersion) > 0) {
                    ListDialogBuilder.builder()
                            .setTitle(R.string.Hinweis)
                            .setMessage(R.string.Eine_neue_Version_der_App_ist_verfuegbar_)
                            .setPositiveButton(R.string.yes)
                            .setNegativeButton(R.string.no)
                            .show(DIALOG_UPDATE, DialogListeners.forActivity(host));
                }
            }
        }.execute();
    }

    /**
     * Handles the answer of the update dialog: "yes" opens the app's store page. Returns false for
     * the answers of other dialogs.
     */
    public static boolean handleRatingResult(BaseActivity activity, int dialogCode, DialogUtils.ResultType result, Intent data) {
        if (dialogCode != DIALOG_UPDATE) {
            return false;
        }
        if (result == DialogUtils.ResultType.POSITIVE) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
            } catch (ActivityNotFoundException e) {
                DebugLog.logError(UpdateChecker.class, "no store app");
            }
        }
        // True for every answer of the update dialog, including no, which does nothing.
        return true;
    }

    private static String getInstalledVersion(BaseActivity activity) {
        try {
            return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Compares dotted version names part by part as numbers ("1.10" is newer than "1.9");
     * an unknown version counts as not newer.
     */
    static int compareVersions(String first, String second) {
        if (first == null || second == null) {
            return 0;
        }
        String[] a = first.trim().split("\\.");
        String[] b = second.trim().split("\\.");
        // Runs over the longer name with a missing part counting as 0, so "2.1" equals "2.1.0",
        // and "1.10" beats "1.9" because 10 > 9.
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int result = Integer.compare(part(a, i), part(b, i));
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }

    private static int part(String[] parts, int index) {
        if (index >= parts.length) {
            return 0;
        }
        // Keeps only the leading digits, e.g. "3-beta" gives 3 and "beta" gives 0.
        String digits = parts[index].replaceAll("[^0-9].*$", "");
        try {
            return digits.length() > 0 ? Integer.parseInt(digits) : 0;
        } catch (NumberFormatException e) {
            // Digits too large for an int also count as 0.
            return 0;
        }
    }
}
