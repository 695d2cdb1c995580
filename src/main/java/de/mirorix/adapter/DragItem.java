package de.mirorix.adapter;

import com.outdooractive.model.RouteWaypoint;

/**
 * A row of the reorderable waypoint list: one waypoint of the route.
 */
public class DragItem
{
    private final RouteWaypoint waypoint;

    public DragItem(RouteWaypoint waypoint)
    {
        this.waypoint = waypoint;
    }

    public RouteWaypoint getWaypoint()
    {
        return waypoint;
    }
}
