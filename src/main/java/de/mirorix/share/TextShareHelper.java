/*
 * Builds a text/plain ACTION_SEND intent for a tour or POI and starts it. The subject is the
 * app_name resource used as a pattern and filled with the title. The body joins the shareable
 * description, the public link (only for public content) and a footer with the app's store link.
 */
package de.mirorix.share;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.StringRes;

import com.outdooractive.text.StringFormatter;

import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.api.OfflineDataManager;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.TourOrPoi;

public class TextShareHelper {

    private Activity activity;

    public TextShareHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * Shares a tour or POI using the Android share dialog.
     *
     * @param ooi the {@link DetailedTourOrPoi} to share
     * @return always true
     */
    public boolean shareTourOrPoi(DetailedTourOrPoi ooi) {
        // Both branches start the same intent.
        if (ooi.isTour()) {
            activity.startActivity(createShareIntent(ooi));
        } else {
            activity.startActivity(createShareIntent(ooi));
        }
        // The return value does not depend on the outcome of the share.
        return true;
    }

    private Intent createShareIntent(DetailedTourOrPoi tourOrPoi) {
        Intent result = new Intent(android.content.Intent.ACTION_SEND);
        result.setType("text/plain");
        // app_name serves as the format pattern, and the object's title is filled in as its single
        // value.
        result.putExtra(android.content.Intent.EXTRA_SUBJECT, buildSubject(R.string.app_name, tourOrPoi));
        result.putExtra(android.content.Intent.EXTRA_TEXT, tourOrPoi.getShareableDescription().concat(getPublicLink(tourOrPoi)).concat(buildFooter()));
        return result;
    }

    private String buildSubject(@StringRes int pattern, DetailedTourOrPoi tourOrPoi) {
        return StringFormatter
                .from(activity, pattern)
                .put(tourOrPoi.getTitle())
                .format();
    }

    private String getPublicLink(DetailedTourOrPoi tourOrPoi) {
        // Non-public content gets no link, just an empty string.
        return tourOrPoi.isPublicContent() ? ("\n" + OfflineDataManager.getInstance(activity).getShareUrl(tourOrPoi))
                : "";
    }

    private String buildFooter() {
        // A blank line, then "via", the app name and "App", then a Play Store link built from this
        // package name.
        return "\n\n" + activity.getString(R.string.via) + " " + activity.getString(R.string.app_name) + " App\n"
                + String.format("http://play.google.com/store/apps/details?id=%s", activity.getPackageName());
    }
}
