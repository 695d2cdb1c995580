package de.mirorix.routeguidance;

import android.location.Location;

import java.util.List;

/**
 * Distances between positions and from positions to lines, on a local flat approximation that is
 * exact enough for the few hundred meters a route segment spans.
 */
public final class GeoDistance {
    private GeoDistance() {
    }

    public static boolean isEmpty(List<Location> locations) {
        return locations == null || locations.isEmpty();
    }

    public static float distanceBetween(Location a, Location b) {
        if (a == null || b == null) {
            // NaN compares false with every number, so a missing point never wins a "distance <
            // best" test.
            return Float.NaN;
        }
        float[] result = new float[1];
        Location.distanceBetween(a.getLatitude(), a.getLongitude(), b.getLatitude(), b.getLongitude(), result);
        return result[0];
    }

    /**
     * Position of p projected onto the segment a-b, as a fraction 0..1 of the way from a to b.
     */
    public static double projectionFraction(Location p, Location a, Location b) {
        // A degree of longitude shrinks with the cosine of latitude; scaling by it at a's latitude
        // makes both axes comparable. At 60° one degree east is half as long as one degree north.
        double cos = Math.cos(Math.toRadians(a.getLatitude()));
        double bx = (b.getLongitude() - a.getLongitude()) * cos;
        double by = b.getLatitude() - a.getLatitude();
        double px = (p.getLongitude() - a.getLongitude()) * cos;
        double py = p.getLatitude() - a.getLatitude();
        double lengthSquared = bx * bx + by * by;
        // a and b coincide; a is the closest point.
        if (lengthSquared == 0) {
            return 0;
        }
        // Clamped so a point beyond either end maps to that end, not onto the extended line.
        return Math.max(0, Math.min(1, (px * bx + py * by) / lengthSquared));
    }

    /**
     * The point at the fraction of the way from a to b.
     */
    public static Location interpolate(Location a, Location b, double fraction) {
        // Starts as a copy of a, so fields other than the position come from a.
        Location result = new Location(a);
        result.setLatitude(a.getLatitude() + (b.getLatitude() - a.getLatitude()) * fraction);
        result.setLongitude(a.getLongitude() + (b.getLongitude() - a.getLongitude()) * fraction);
        // Altitude is interpolated only when both ends have one; otherwise it stays as copied from
        // a.
        if (a.hasAltitude() && b.hasAltitude()) {
            result.setAltitude(a.getAltitude() + (b.getAltitude() - a.getAltitude()) * fraction);
        }
        return result;
    }

    /**
     * Meters from p to the closest point of the segment a-b.
     */
    public static float distanceToSegment(Location p, Location a, Location b) {
        return distanceBetween(p, interpolate(a, b, projectionFraction(p, a, b)));
    }

    /**
     * The point of the line through the locations that is closest to p (not necessarily one of
     * the locations); null for an empty line.
     */
    public static Location findNearestPoint(Location p, List<Location> locations) {
        if (isEmpty(locations)) {
            return null;
        }
        if (locations.size() == 1) {
            // A single point is returned as is, whatever p is.
            return locations.get(0);
        }
        Location best = null;
        float bestDistance = Float.MAX_VALUE;
        for (int i = 0; i < locations.size() - 1; i++) {
            Location candidate = interpolate(locations.get(i), locations.get(i + 1),
                    projectionFraction(p, locations.get(i), locations.get(i + 1)));
            float distance = distanceBetween(p, candidate);
            // Strict comparison: on equal distances the earlier segment wins.
            if (distance < bestDistance) {
                bestDistance = distance;
                best = candidate;
            }
        }
        return best;
    }

    /**
     * Initial bearing from a to b in degrees, 0 = north, clockwise.
     */
    public static double bearing(Location a, Location b) {
        double lat1 = Math.toRadians(a.getLatitude());
        double lat2 = Math.toRadians(b.getLatitude());
        double dLon = Math.toRadians(b.getLongitude() - a.getLongitude());
        double y = Math.sin(dLon) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLon);
        // atan2 gives -180..180; adding 360 and taking the remainder maps it to 0..360, so -90
        // becomes 270.
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
    }
}
