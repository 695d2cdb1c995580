// Stand-in for the maker's framework library (not served by any registry): written from its callers.
package com.outdooractive.framework.util;

import android.content.Context;

import com.outdooractive.framework.review.ReviewTracker;

/**
 * Records what the user did with a review request; shares its state with {@link ReviewTracker}.
 */
public class AppRatingTracker {

    private final ReviewTracker tracker;

    public AppRatingTracker(Context context) {
        tracker = new ReviewTracker(context);
    }

    public void onRequestShown() {
        tracker.onRequestShown();
    }

    public void onRatePressed() {
        tracker.onRatePressed();
    }
}
