package de.mirorix.deeplink;

import android.content.Context;
import android.content.Intent;

import de.mirorix.api.ApiTrackSync;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.routing.TourPlannerActivity;
import de.mirorix.tourplanner.Activity2;
import de.mirorix.tourplanner.ActivityData;
import de.mirorix.tourplanner.ActivityTree;
import de.mirorix.tourplanner.LocalStore;

/**
 * Builds the intent of the tour planner ({@link TourPlannerActivity}) with the data of the tour's
 * activity (extra "activity_data"). Blocks (it reads the activity data), so it runs in the
 * background.
 */
public class TourIntentBuilder {

    /**
     * A new tour of the first activity; null without activities.
     */
    public Intent createIntent(Context context) {
        // With no activity id, intentFor falls back to the first activity of the locally stored
        // activity tree.
        return intentFor(context, null);
    }

    /**
     * Opens the planner for the stored tour with this id (extra "tour_id"), with the tour's
     * activity.
     */
    public Intent createIntent(Context context, String tourId) {
        TourOrPoi stored = ApiTrackSync.get(tourId);
        // Only a DetailedTourOrPoi carries an activity id; any other stored object, or none, falls
        // back to the first activity.
        String activityId = stored instanceof DetailedTourOrPoi ? ((DetailedTourOrPoi) stored).getActivityId() : null;
        Intent intent = intentFor(context, activityId);
        // Null when no activity data could be loaded; then no tour id is set either and the caller
        // gets null.
        if (intent != null) {
            intent.putExtra("tour_id", tourId);
        }
        return intent;
    }

    private Intent intentFor(Context context, String activityId) {
        // The fallback yields null when the tree is missing or has no activities, which ends in a
        // null intent.
        if (activityId == null) {
            ActivityTree tree = new LocalStore(context).getActivityTree();
            Activity2 activity = tree != null ? tree.getFirstActivity() : null;
            activityId = activity != null ? activity.getId() : null;
        }
        // Null activity data means there is nothing to plan with, so no intent is built.
        ActivityData activityData = activityId != null ? new LocalStore(context).load(activityId) : null;
        if (activityData == null) {
            return null;
        }
        Intent intent = new Intent(context, TourPlannerActivity.class);
        intent.putExtra("activity_data", activityData);
        return intent;
    }
}
