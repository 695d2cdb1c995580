package de.mirorix.routing;

import android.app.Activity;
import android.content.Context;

import de.mirorix.api.BasketHelper;
import de.mirorix.framework.DialogAsyncTask;
import de.mirorix.images.RoutingRequest;
import de.mirorix.objects.BasketType;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.Ooi;
import de.mirorix.objects.OoiType;

import com.outdooractive.model.RouteWaypoint;

/**
 * Saves a planned tour: its route goes to the route store and the tour to the user's tours.
 */
public class SaveTourTask extends DialogAsyncTask<RoutingRequest, RoutingRequest> {
    private final Context context;

    public SaveTourTask(Activity activity) {
        this.context = activity.getApplicationContext();
    }

    @Override
    protected RoutingRequest doInBackground(RoutingRequest... params) {
        RoutingRequest request = params.length > 0 ? params[0] : null;
        if (request == null) {
            return null;
        }
        Route route = request.getRoute();
        String id = Ooi.createNewId();
        if (!RouteStore.saveRoute(id, route)) {
            return null;
        }
        DetailedTourOrPoi tour = new DetailedTourOrPoi();
        tour.setId(id);
        tour.setType(OoiType.PLANNED);
        tour.setTitle(request.getTitle());
        tour.setCategoryid(request.getActivityId());
        // the planner's activity: editing the tour opens the planner with it again
        tour.setActivityId(request.getActivityId());
        tour.setGeometry(route.getGeometry());
        tour.setLength(route.getLength());
        if (!route.getWaypoints().isEmpty()) {
            RouteWaypoint start = route.getWaypoints().get(0);
            tour.setLatitude(start.getLatitude());
            tour.setLongitude(start.getLongitude());
        }
        return BasketHelper.getBasketManager(context).add(tour, BasketType.MYTOURS) ? request : null;
    }
}
