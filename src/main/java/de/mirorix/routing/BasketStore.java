/*
 * Calculates a planned tour's route one leg at a time through RouteCalculator, joining the leg
 * lines and adding up their lengths and durations. Only when every leg succeeds is the result
 * written into the request's route, which is then returned.
 */
package de.mirorix.routing;

import com.outdooractive.model.RouteWaypoint;

import de.mirorix.framework.DialogAsyncTask;
import de.mirorix.images.RoutingRequest;

import java.util.List;

/**
 * Calculates the route of a planned tour through its way points, leg by leg, with the tour's
 * routing network and speed; the legs are joined into the tour's route.
 */
class BasketStore extends DialogAsyncTask<RoutingRequest, RoutingRequest> {

    @Override
    protected RoutingRequest doInBackground(RoutingRequest... params) {
        RoutingRequest request = params.length > 0 ? params[0] : null;
        if (request == null) {
            return null;
        }
        Route route = request.getRoute();
        List<RouteWaypoint> waypoints = route.getWaypoints();
        // Fewer than two way points give no leg to calculate.
        if (waypoints.size() < 2) {
            return null;
        }
        StringBuilder geometry = new StringBuilder();
        double length = 0;
        double duration = 0;
        // Leg i runs from way point i-1 to way point i, so three way points mean two requests.
        for (int i = 1; i < waypoints.size(); i++) {
            // Checked before each request, so a cancel takes effect between legs.
            if (isCancelled()) {
                return null;
            }
            RoutingResult leg = RouteCalculator.calculate(request.getRoutingMode(), request.getWayOptions(),
                    waypoints.get(i - 1), waypoints.get(i));
            // One failed leg fails the whole route, and the route keeps its previous line.
            if (leg == null) {
                return null;
            }
            // Legs are joined with a space, matching the point separator of Route's line.
            if (geometry.length() > 0) {
                geometry.append(' ');
            }
            geometry.append(leg.getGeometry());
            length += leg.getDistance();
            duration += leg.getDuration();
        }
        // The route is changed in place, so anyone holding this Route object sees the new line.
        route.setGeometry(geometry.toString(), length);
        route.setDuration(duration);
        return request;
    }
}
