// Stand-in for the maker's framework library (not served by any registry): written from its callers.
package com.outdooractive.framework.review;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Decides when to ask the user for an app store review: after a number of successful actions
 * (a saved track, a finished download), not again soon after a request was shown, and never
 * after the user went to rate the app.
 */
public class ReviewTracker {

    static final String PREFS = "app_review_tracker";
    static final String KEY_EVENTS = "events";
    static final String KEY_LAST_SHOWN = "last_shown";
    static final String KEY_RATED = "rated";

    /** Successful actions needed before a request. */
    private static final int EVENTS_PER_REQUEST = 3;
    /** Days between two requests. */
    private static final long DAYS_BETWEEN_REQUESTS = 14;

    private final SharedPreferences prefs;

    public ReviewTracker(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Counts a successful action and tells whether a review request is due now. */
    public boolean isReviewDue() {
        if (prefs.getBoolean(KEY_RATED, false)) {
            return false;
        }
        int events = prefs.getInt(KEY_EVENTS, 0) + 1;
        prefs.edit().putInt(KEY_EVENTS, events).apply();
        long lastShown = prefs.getLong(KEY_LAST_SHOWN, 0L);
        long pause = DAYS_BETWEEN_REQUESTS * 24L * 60L * 60L * 1000L;
        return events >= EVENTS_PER_REQUEST && System.currentTimeMillis() - lastShown >= pause;
    }

    /** A review request was shown: the count starts again. */
    public void onRequestShown() {
        prefs.edit().putInt(KEY_EVENTS, 0).putLong(KEY_LAST_SHOWN, System.currentTimeMillis()).apply();
    }

    /** The user went to the store to rate: no more requests. */
    public void onRatePressed() {
        prefs.edit().putBoolean(KEY_RATED, true).apply();
    }
}
