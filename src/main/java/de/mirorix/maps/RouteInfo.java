/*
 * Pairs the requested waypoints with a routing result and passes the result's distance, duration
 * and geometry through. getPoints turns the geometry string into map coordinates, and getBounds
 * wraps those points in a bounding box. Both depend on the geometry's "lng,lat" format, and the
 * pass-through getters need a non-null result.
 */
package de.mirorix.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.outdooractive.geo.GeoPoint;

import de.mirorix.routing.RoutingResult;

import java.util.ArrayList;
import java.util.List;

/**
 * A computed A-to-B route with the points it was asked for.
 */
public class RouteInfo {
    private final GeoPoint[] waypoints;
    private final RoutingResult result;

    public RouteInfo(GeoPoint[] waypoints, RoutingResult result) {
        this.waypoints = waypoints;
        this.result = result;
    }

    public GeoPoint[] getWaypoints() {
        return waypoints;
    }

    public RoutingResult getResult() {
        return result;
    }

    public double getDistance() {
        return result.getDistance();
    }

    public double getDuration() {
        return result.getDuration();
    }

    public String getGeometry() {
        return result.getGeometry();
    }

    /**
     * The route's line; the geometry is "lng,lat" pairs separated by spaces.
     */
    public List<LatLng> getPoints() {
        List<LatLng> points = new ArrayList<>();
        String geometry = getGeometry();
        if (geometry != null) {
            // Trimming first keeps leading or trailing whitespace from producing an empty token. A
            // null geometry gives an empty list.
            for (String pair : geometry.trim().split("\\s+")) {
                String[] coords = pair.split(",");
                // Tokens with fewer than two comma parts, such as the lone "" from an empty
                // geometry, are skipped. Any values after the second are ignored.
                if (coords.length >= 2) {
                    try {
                        // LatLng takes latitude first, so the order is swapped. For example,
                        // "7.1,50.2" becomes LatLng(50.2, 7.1).
                        points.add(new LatLng(Double.parseDouble(coords[1]), Double.parseDouble(coords[0])));
                    } catch (NumberFormatException e) {
                        // malformed pairs are skipped
                    }
                }
            }
        }
        return points;
    }

    /**
     * Parses the geometry again on each call.
     */
    public LatLngBounds getBounds() {
        List<LatLng> points = getPoints();
        // LatLngBounds.Builder.build throws when no point has been included, so an empty route
        // yields null instead.
        if (points.isEmpty()) {
            return null;
        }
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (LatLng point : points) {
            builder.include(point);
        }
        return builder.build();
    }
}
