/*
 * Passes the loaded activity settings to the planner's listener, if there is one.
 */
package de.mirorix.routing;

import de.mirorix.tourplanner.ActivityData;

/**
 * Hands the loaded settings of an activity to the tour planner.
 */
public class ActivityDetailsCallback extends TourPlanningFragment.TourCallback<ActivityData> {
    private final TourPlanningFragment fragment;

    public ActivityDetailsCallback(TourPlanningFragment fragment, int progressRes, int errorRes) {
        // The superclass is an inner class of TourPlanningFragment, so its constructor needs the
        // fragment as enclosing instance.
        fragment.super(progressRes, errorRes);
        this.fragment = fragment;
    }

    @Override
    public void onResult(ActivityData result) {
        if (fragment.listener != null) {
            fragment.listener.onActivitySelected(result);
        }
    }
}
