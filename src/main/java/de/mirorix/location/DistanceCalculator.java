package de.mirorix.location;

import android.location.Location;

import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.GPXWaypoint;
import de.mirorix.objects.TourOrPoi;

/**
 * Distances between the current position and tours or points.
 */
public final class DistanceCalculator {

    private DistanceCalculator() {
    }

    public static Location toLocation(GPXWaypoint waypoint) {
        // The provider name is only a label on the Location. It names no real provider.
        Location location = new Location("gpx");
        location.setLatitude(waypoint.getLatitude());
        location.setLongitude(waypoint.getLongitude());
        location.setAltitude(waypoint.getAltitude());
        location.setTime(waypoint.getTime());
        return location;
    }

    /**
     * Meters from the current position to the object's point; Float.MAX_VALUE if either is
     * unknown.
     */
    public static float distanceTo(TourOrPoi tourOrPoi) {
        Location current = LocationTracker.getInstance().getLastLocation();
        if (current == null || tourOrPoi == null || !tourOrPoi.hasGeolocation()) {
            return Float.MAX_VALUE;
        }
        // The object's point only. approximateDistance also takes a tour's line into account.
        return distance(current, tourOrPoi.getLatitude(), tourOrPoi.getLongitude());
    }

    /**
     * Meters from the current position to the closest point of a tour's line (or to the point of
     * an object without one); Float.MAX_VALUE if unknown.
     */
    public static float approximateDistance(TourOrPoi tourOrPoi) {
        Location current = LocationTracker.getInstance().getLastLocation();
        if (current == null || tourOrPoi == null) {
            return Float.MAX_VALUE;
        }
        float best = tourOrPoi.hasGeolocation()
                ? distance(current, tourOrPoi.getLatitude(), tourOrPoi.getLongitude()) : Float.MAX_VALUE;
        String geometry = tourOrPoi instanceof DetailedTourOrPoi && ((DetailedTourOrPoi) tourOrPoi).hasGeometry()
                ? ((DetailedTourOrPoi) tourOrPoi).getGeometry() : null;
        if (geometry != null) {
            // The geometry holds "longitude,latitude" pairs separated by whitespace. For example,
            // "11.5,47.2 11.6,47.3" gives two points, with the longitude first, which is why
            // coords[1] is the latitude.
            for (String pair : geometry.trim().split("\\s+")) {
                String[] coords = pair.split(",");
                // Pairs with fewer than two values are skipped. Values after the second, such as
                // an altitude, are ignored.
                if (coords.length >= 2) {
                    try {
                        best = Math.min(best, distance(current, Double.parseDouble(coords[1]), Double.parseDouble(coords[0])));
                    } catch (NumberFormatException e) {
                        // malformed pairs are skipped
                    }
                }
            }
        }
        // Stays Float.MAX_VALUE when there is neither a point nor a parsable pair.
        return best;
    }

    private static float distance(Location from, double latitude, double longitude) {
        float[] result = new float[1];
        // distanceBetween writes the distance in meters into result[0].
        Location.distanceBetween(from.getLatitude(), from.getLongitude(), latitude, longitude, result);
        return result[0];
    }
}
