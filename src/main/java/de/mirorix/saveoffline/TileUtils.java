/*
 * Converts between latitude/longitude and Web Mercator tile indices. getTileX and getTileY clamp
 * their result to the tile grid of a zoom level. tileToLongitude and tileToLatitude go the other
 * way and give a tile's edge. getTiles lists the rectangle of tiles covering a bounding box for
 * each zoom in a range, and countTiles counts the same rectangles without building them, using the
 * same index conversions.
 */
package de.mirorix.saveoffline;

import java.util.ArrayList;
import java.util.List;

/**
 * Web mercator tile arithmetic.
 */
public final class TileUtils {
    /**
     * Latitude where the square Mercator map ends; clamping to it keeps tan and cos finite near
     * the poles.
     */
    private static final double MAX_LATITUDE = 85.05112878;

    private TileUtils() {
    }

    public static int getTileX(double longitude, int zoom) {
        // Tiles per axis is 2^zoom, so zoom must stay within 0..30 for the int shift.
        int n = 1 << zoom;
        // Example: longitude 0 at zoom 1 gives 180/360*2 = 1, so x is 1; longitude 180 gives n,
        // which the next line clamps to n-1.
        int x = (int) Math.floor((longitude + 180.0) / 360.0 * n);
        return Math.max(0, Math.min(n - 1, x));
    }

    public static int getTileY(double latitude, int zoom) {
        int n = 1 << zoom;
        double lat = Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude)));
        // Example: latitude 0 gives log(0+1) = 0, so y is n/2; northern latitudes give smaller y.
        int y = (int) Math.floor((1.0 - Math.log(Math.tan(lat) + 1.0 / Math.cos(lat)) / Math.PI) / 2.0 * n);
        return Math.max(0, Math.min(n - 1, y));
    }

    public static Tile getTile(double latitude, double longitude, int zoom) {
        return new Tile(getTileX(longitude, zoom), getTileY(latitude, zoom), zoom);
    }

    /** Longitude of the tile's west edge. */
    public static double tileToLongitude(int x, int zoom) {
        return x / (double) (1 << zoom) * 360.0 - 180.0;
    }

    /** Latitude of the tile's north edge. */
    public static double tileToLatitude(int y, int zoom) {
        // Inverse of getTileY: y 0 gives atan(sinh(pi)), about 85.0511, the north edge of the
        // grid.
        double n = Math.PI - 2.0 * Math.PI * y / (double) (1 << zoom);
        return Math.toDegrees(Math.atan(Math.sinh(n)));
    }

    /**
     * All tiles from minZoom to maxZoom that cover the given area.
     */
    public static List<Tile> getTiles(double minLongitude, double maxLongitude, double minLatitude,
                                      double maxLatitude, int minZoom, int maxZoom) {
        List<Tile> tiles = new ArrayList<>();
        for (int z = minZoom; z <= maxZoom; z++) {
            int x0 = getTileX(minLongitude, z);
            int x1 = getTileX(maxLongitude, z);
            // y grows southward, so the top row comes from the maximum latitude.
            int y0 = getTileY(maxLatitude, z);
            int y1 = getTileY(minLatitude, z);
            for (int x = x0; x <= x1; x++) {
                for (int y = y0; y <= y1; y++) {
                    tiles.add(new Tile(x, y, z));
                }
            }
        }
        return tiles;
    }

    public static long countTiles(double minLongitude, double maxLongitude, double minLatitude,
                                  double maxLatitude, int minZoom, int maxZoom) {
        long count = 0;
        for (int z = minZoom; z <= maxZoom; z++) {
            // long keeps width times height from overflowing at high zoom levels.
            long w = getTileX(maxLongitude, z) - getTileX(minLongitude, z) + 1;
            long h = getTileY(minLatitude, z) - getTileY(maxLatitude, z) + 1;
            count += w * h;
        }
        return count;
    }
}
