/*
 * Holds a region's description page as the web API sends it: title, category, text, optional
 * protected-area data and a list of top tours, each exposed through a getter and, where it may be
 * absent, a has-check. The caller stamps the load time with setLastLoadedTime, and isUpToDate
 * compares it against a seven-day limit to decide whether the cached description can still be
 * used.
 */
package de.mirorix.objects;

import android.text.TextUtils;

import de.mirorix.framework.OAModel;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Description page of a region, possibly a protected area with its rules, and its best tours.
 */
@OAModel
public class RegionDescription {

    private static final long MAX_AGE_MILLIS = TimeUnit.DAYS.toMillis(7);

    private String title;

    private String categoryName;

    private String description;

    private ProtectedArea protectedArea;

    private ArrayList<TourOrPoi> topTenTours;

    /**
     * Milliseconds since the epoch; it stays 0 until setLastLoadedTime is called, and 0 makes
     * isUpToDate false.
     */
    private long lastLoadedTime;

    public String getTitle() {
        return title;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public boolean hasDescription() {
        return !TextUtils.isEmpty(description);
    }

    public String getDescription() {
        return description;
    }

    public boolean isProtectedArea() {
        return protectedArea != null;
    }

    public ProtectedArea getProtectedArea() {
        return protectedArea;
    }

    public boolean hasTopTenTours() {
        return topTenTours != null && topTenTours.size() > 0;
    }

    public ArrayList<TourOrPoi> getTopTenTours() {
        return topTenTours;
    }

    public void setLastLoadedTime(long lastLoadedTime) {
        this.lastLoadedTime = lastLoadedTime;
    }

    /**
     * Loaded less than a week ago.
     */
    public boolean isUpToDate() {
        // Example: loaded 3 days ago gives about 259,200,000 ms, below the 604,800,000 ms limit,
        // so it is up to date; at exactly 7 days the strict comparison returns false.
        return System.currentTimeMillis() - lastLoadedTime < MAX_AGE_MILLIS;
    }
}
