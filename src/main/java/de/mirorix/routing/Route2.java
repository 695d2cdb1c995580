package de.mirorix.routing;

import android.location.Location;

import com.outdooractive.model.RouteWaypoint;

import java.util.ArrayList;

/**
 * A route as the map and the elevation profile show it.
 */
public class Route2 extends RoutingResult {
    private final Route route;

    public Route2(Route route) {
        // Ascent and descent are computed once here. Later changes to the route's line do not
        // update them, while getPoints and getElevationData read the route each time.
        super(route.getLength(), route.getDuration(), climb(route.getGeometry(), true),
                climb(route.getGeometry(), false), route.getGeometry());
        this.route = route;
    }

    /**
     * Meters up (or down) summed over the line's altitudes.
     */
    private static int climb(String geometry, boolean up) {
        if (geometry == null) {
            return 0;
        }
        double sum = 0;
        double previous = Double.NaN;
        // E.g. altitudes 900, 950, 930, 980 give 100 m up and 20 m down.
        for (String point : geometry.trim().split("\\s+")) {
            String[] values = point.split(",");
            // A point without an altitude leaves previous as it is, so the next change is measured
            // from the last readable altitude.
            if (values.length < 3) {
                continue;
            }
            try {
                double altitude = Double.parseDouble(values[2]);
                if (!Double.isNaN(previous)) {
                    double change = altitude - previous;
                    if (up ? change > 0 : change < 0) {
                        sum += Math.abs(change);
                    }
                }
                previous = altitude;
            } catch (NumberFormatException e) {
                // points without a readable altitude are skipped
            }
        }
        // Rounded to whole meters.
        return (int) Math.round(sum);
    }

    public Route getRoute() {
        return route;
    }

    /**
     * The line as "lng,lat,alt" points separated by spaces.
     */
    public String getPoints() {
        return route.getGeometry();
    }

    /**
     * Length in meters, the x range of the elevation profile.
     */
    public double getElevationData() {
        return route.getLength();
    }

    /**
     * The way points with their names: each location's provider is its label ("A", "B", ... or
     * the way point's title).
     */
    public ArrayList<Location> getName() {
        ArrayList<Location> markers = new ArrayList<>();
        int index = 0;
        for (RouteWaypoint waypoint : route.getWaypoints()) {
            String label = waypoint.getTitle() != null && waypoint.getTitle().length() > 0
                    ? waypoint.getTitle() : String.valueOf((char) ('A' + Math.min(index, 25)));
            Location location = new Location(label);
            location.setLatitude(waypoint.getLatitude());
            location.setLongitude(waypoint.getLongitude());
            markers.add(location);
            index++;
        }
        return markers;
    }

    /**
     * True if the line carries altitudes.
     */
    public boolean hasElevationProfile() {
        // One point without an altitude is enough for no profile.
        if (!route.isValid()) {
            return false;
        }
        for (String point : route.getGeometry().trim().split("\\s+")) {
            if (point.split(",").length < 3) {
                return false;
            }
        }
        return true;
    }
}
