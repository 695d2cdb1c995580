package de.mirorix.routing;

import de.mirorix.images.RoutingRequest;

/**
 * Passes a tour whose route was calculated to the planner and saves it once the route is there.
 */
public class RouteCalculationCallback extends TourPlanningFragment.TourCallback<RoutingRequest> {
    private final TourPlanningFragment fragment;

    public RouteCalculationCallback(TourPlanningFragment fragment, int progressRes, int errorRes) {
        fragment.super(progressRes, errorRes);
        this.fragment = fragment;
    }

    @Override
    public void onResult(RoutingRequest result) {
        if (fragment.listener != null) {
            // The listener gets the tour even when routing is still needed; it is saved only once
            // no routing is left.
            fragment.listener.onTourUpdated(result);
        }
        if (!result.needsRouting()) {
            fragment.saveTour(result, TourPlanningListener.TourAction.NONE);
        } else {
            onError();
        }
    }
}
