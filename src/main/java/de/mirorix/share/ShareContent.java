/*
 * Builds the posted text once at construction: the description, then a newline and the link. A
 * ShareData item brings its own URL, and any other item gets its share URL from
 * OfflineDataManager. The tracking id is the item's id.
 */
package de.mirorix.share;

import android.app.Activity;

import de.mirorix.api.OfflineDataManager;
import de.mirorix.objects.DetailedTourOrPoi;

/**
 * What is posted for a tour or point: its description followed by its public link.
 */
public class ShareContent {
    private final String content;
    private final String trackingId;

    public ShareContent(Activity activity, DetailedTourOrPoi tourOrPoi) {
        String link = tourOrPoi instanceof ShareData ? ((ShareData) tourOrPoi).getUrl()
                : OfflineDataManager.getInstance(activity).getShareUrl(tourOrPoi);
        String text = tourOrPoi.getShareableDescription();
        // A null or empty link leaves the description alone.
        this.content = link != null && link.length() > 0 ? text + "\n" + link : text;
        this.trackingId = tourOrPoi.getId();
    }

    public String getContent() {
        return content;
    }

    public String getTrackingId() {
        return trackingId;
    }
}
