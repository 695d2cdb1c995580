package de.mirorix.deeplink;

import android.content.Context;
import android.content.Intent;

import de.mirorix.api.ApiTrackSync;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.tourplanner.Activity2;
import de.mirorix.tourplanner.ActivityTree;
import de.mirorix.tourplanner.LocalStore;

/**
 * Builds the tour planner intent through its menu link "menu://tourPlannerAToB/<activityId>".
 * Blocks (it reads the activity data), so it runs in the background.
 */
public class TourIntentBuilder {

    /**
     * A new tour of the first activity; null without activities.
     */
    public Intent createIntent(Context context) {
        return intentFor(context, null);
    }

    /**
     * Opens the planner for the stored tour with this id (extra "tour_id"), with the tour's
     * activity.
     */
    public Intent createIntent(Context context, String tourId) {
        TourOrPoi stored = ApiTrackSync.get(tourId);
        String activityId = stored instanceof DetailedTourOrPoi ? ((DetailedTourOrPoi) stored).getActivityId() : null;
        Intent intent = intentFor(context, activityId);
        if (intent != null) {
            intent.putExtra("tour_id", tourId);
        }
        return intent;
    }

    private Intent intentFor(Context context, String activityId) {
        if (activityId == null) {
            ActivityTree tree = new LocalStore(context).getActivityTree();
            Activity2 activity = tree != null ? tree.getFirstActivity() : null;
            activityId = activity != null ? activity.getId() : null;
        }
        return activityId != null ? IntentRouter.findIntent(context, "menu://tourPlannerAToB/" + activityId, null) : null;
    }
}
