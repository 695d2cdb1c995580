/*
 * parseCoordinates is the single reader. It picks the form by looking for '(' and yields arrays of
 * lon, lat and an optional altitude. parseGeometry, toLatLngList and normalizeGeometry turn these
 * into Locations, LatLng lists or rewritten text, and formatPoint writes every point.
 * decodePolyline reads encoded polylines on its own path by summing the deltas that decodeValue
 * returns. No state is shared between methods.
 */
package de.mirorix.actions;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Converts the API's geometry strings. Two forms are read: the plain form "lon,lat[,alt] lon,lat
 * ..." (points split by blanks, values by commas) and WKT such as "LINESTRING (lon lat, lon lat)"
 * (points split by commas, values by blanks). Geometry is always written in the plain form.
 */
public class GeoUtils {

    private static final int DEFAULT_PRECISION = 5;

    private GeoUtils() {
    }

    /**
     * The points of a geometry string as [lon, lat] or [lon, lat, alt]; unparsable points are
     * skipped and null gives an empty list.
     */
    private static List<double[]> parseCoordinates(String geometry) {
        List<double[]> result = new ArrayList<>();
        if (geometry == null) {
            return result;
        }
        String text = geometry.trim();
        // Any '(' marks WKT; the substring below cuts off the geometry type in front of it, such
        // as "LINESTRING".
        boolean wkt = text.indexOf('(') >= 0;
        String[] points;
        String valueSeparator;
        if (wkt) {
            // Example: "LINESTRING (11.1 47.5, 11.2 47.6)" becomes "11.1 47.5, 11.2 47.6" and
            // splits into two points. The nested parentheses of polygons also turn into blanks, so
            // all rings are read as one list.
            text = text.substring(text.indexOf('(')).replace("(", " ").replace(")", " ").trim();
            points = text.split("\\s*,\\s*");
            valueSeparator = "\\s+";
        } else {
            // Example: "11.1,47.5,800 11.2,47.6" gives [11.1, 47.5, 800] and [11.2, 47.6].
            points = text.split("\\s+");
            valueSeparator = ",";
        }
        for (String point : points) {
            String[] values = point.trim().split(valueSeparator);
            // Entries with fewer than two values are skipped silently, such as the single empty
            // string that an empty geometry splits into. Values after the third are ignored.
            if (values.length < 2) {
                continue;
            }
            // A bad altitude drops the whole point, not just its altitude.
            try {
                double lon = Double.parseDouble(values[0]);
                double lat = Double.parseDouble(values[1]);
                result.add(values.length > 2
                        ? new double[]{lon, lat, Double.parseDouble(values[2])}
                        : new double[]{lon, lat});
            } catch (NumberFormatException e) {
                DebugLog.logError(GeoUtils.class, "skipping point " + point);
            }
        }
        return result;
    }

    public static ArrayList<Location> parseGeometry(String geometry) {
        ArrayList<Location> result = new ArrayList<>();
        for (double[] point : parseCoordinates(geometry)) {
            Location location = new Location("geometry");
            location.setLongitude(point[0]);
            location.setLatitude(point[1]);
            // Without a third value no altitude is set, so hasAltitude stays false.
            if (point.length > 2) {
                location.setAltitude(point[2]);
            }
            result.add(location);
        }
        return result;
    }

    public static ArrayList<Location> toLocations(String geometry) {
        return parseGeometry(geometry);
    }

    public static List<LatLng> toLatLngList(String geometry) {
        List<LatLng> result = new ArrayList<>();
        for (double[] point : parseCoordinates(geometry)) {
            // LatLng takes latitude first, so the stored lon, lat order is swapped here.
            result.add(new LatLng(point[1], point[0]));
        }
        return result;
    }

    /**
     * The first point of the geometry, or null when it has none.
     */
    public static LatLng toLatLng(String geometry) {
        List<LatLng> points = toLatLngList(geometry);
        return points.isEmpty() ? null : points.get(0);
    }

    /**
     * The centre of the geometry's bounding box, e.g. of a region outline, or null.
     */
    public static LatLng parseLatLng(String geometry) {
        List<LatLng> points = toLatLngList(geometry);
        if (points.isEmpty()) {
            return null;
        }
        // The bounds start at the opposite extremes so that the first point sets all four.
        // Example: points at (47.5, 11.0) and (47.7, 11.4) give the centre (47.6, 11.2).
        double minLat = 90, maxLat = -90, minLon = 180, maxLon = -180;
        for (LatLng point : points) {
            minLat = Math.min(minLat, point.latitude);
            maxLat = Math.max(maxLat, point.latitude);
            minLon = Math.min(minLon, point.longitude);
            maxLon = Math.max(maxLon, point.longitude);
        }
        return new LatLng((minLat + maxLat) / 2, (minLon + maxLon) / 2);
    }

    public static String toGeometryString(List<Location> locations) {
        StringBuilder builder = new StringBuilder();
        if (locations != null) {
            for (Location location : locations) {
                if (builder.length() > 0) {
                    builder.append(' ');
                }
                // Null altitude leaves the third value out of the written point.
                builder.append(formatPoint(location.getLongitude(), location.getLatitude(),
                        location.hasAltitude() ? location.getAltitude() : null));
            }
        }
        return builder.toString();
    }

    /**
     * Any readable geometry in the plain form; null stays null.
     */
    public static String normalizeGeometry(String geometry) {
        if (geometry == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        // Unreadable points are dropped, so a geometry with none gives "".
        for (double[] point : parseCoordinates(geometry)) {
            if (builder.length() > 0) {
                builder.append(' ');
            }
            builder.append(formatPoint(point[0], point[1], point.length > 2 ? point[2] : null));
        }
        return builder.toString();
    }

    public static double getMaxElevation(List<Location> points) {
        // An empty list gives 0. The found flag lets the first altitude start the maximum, so
        // all-negative altitudes still yield their real maximum.
        double max = 0;
        boolean found = false;
        for (Location point : points) {
            if (!found || point.getAltitude() > max) {
                max = point.getAltitude();
                found = true;
            }
        }
        return max;
    }

    public static List<Double> getElevations(List<Location> points) {
        List<Double> result = new ArrayList<>(points.size());
        for (Location point : points) {
            // getAltitude gives 0 for points without altitude, so such points appear here at 0.
            result.add(point.getAltitude());
        }
        return result;
    }

    public static List<LatLng> decodePolylineWithDefaultPrecision(String encoded) {
        return decodePolyline(encoded, DEFAULT_PRECISION);
    }

    /**
     * Decodes an encoded polyline (Google's algorithm) whose values carry the given number of
     * decimals.
     */
    public static List<LatLng> decodePolyline(String encoded, int precision) {
        List<LatLng> result = new ArrayList<>();
        if (encoded == null) {
            return result;
        }
        // Values are integers scaled by 10^precision: precision 5 gives factor 100000, so 3850000
        // becomes 38.5.
        double factor = Math.pow(10, precision);
        int index = 0;
        int lat = 0;
        int lon = 0;
        // Each point is stored as an offset from the previous one, so a latitude and then a
        // longitude delta are added to running totals.
        while (index < encoded.length()) {
            int[] next = decodeValue(encoded, index);
            lat += next[0];
            next = decodeValue(encoded, next[1]);
            lon += next[0];
            index = next[1];
            result.add(new LatLng(lat / factor, lon / factor));
        }
        return result;
    }

    /**
     * Returns the value starting at index and the index after it.
     */
    private static int[] decodeValue(String encoded, int index) {
        int shift = 0;
        int value = 0;
        int chunk = 0;
        do {
            // A string that ends in the middle of a value stops with the bits read so far, and the
            // outer loop then ends.
            if (index >= encoded.length()) {
                break;
            }
            // Each character minus 63 is a 6-bit chunk. The low five bits carry data, least
            // significant first, and bit 0x20 means another chunk follows.
            chunk = encoded.charAt(index++) - 63;
            value |= (chunk & 0x1f) << shift;
            shift += 5;
        } while (chunk >= 0x20);
        // The lowest bit holds the sign: value 4 gives 2, and value 5 gives ~2, which is -3.
        int delta = (value & 1) != 0 ? ~(value >> 1) : (value >> 1);
        return new int[]{delta, index};
    }

    private static String formatPoint(double lon, double lat, Double altitude) {
        // Locale.ENGLISH forces a dot, because the comma already separates values; six decimals
        // are about a tenth of a metre.
        String point = String.format(Locale.ENGLISH, "%.6f,%.6f", lon, lat);
        return altitude != null ? point + String.format(Locale.ENGLISH, ",%.1f", altitude) : point;
    }
}
