// Stand-in for the maker's framework library (not served by any registry): written from its callers.
package com.outdooractive.geo;

import android.location.Location;

import java.util.Locale;

/**
 * A WGS84 position and the notation it is written in.
 */
public class Coordinate {

    public enum Format {
        /** Decimal degrees, e.g. "47.567890, 10.987650". */
        DECIMAL,
        /** Degrees, minutes and seconds, e.g. "47°34'04.4\"N 10°59'15.5\"E". */
        DMS,
        /** UTM zone, easting and northing, e.g. "32T 650001 5269918". */
        UTM
    }

    private final double latitude;
    private final double longitude;
    private final Format format;

    public Coordinate(double latitude, double longitude) {
        this(latitude, longitude, Format.DECIMAL);
    }

    public Coordinate(Location location) {
        this(location.getLatitude(), location.getLongitude());
    }

    private Coordinate(double latitude, double longitude, Format format) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.format = format;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public Format getFormat() {
        return format;
    }

    /** The same position written in another notation. */
    public Coordinate convert(Format format) {
        return new Coordinate(latitude, longitude, format);
    }

    public String asString() {
        switch (format) {
            case DMS:
                return getLatitudeDms() + " " + getLongitudeDms();
            case UTM:
                return toUtm();
            default:
                return String.format(Locale.US, "%.6f, %.6f", latitude, longitude);
        }
    }

    @Override
    public String toString() {
        return asString();
    }

    /** The latitude in degrees, minutes and seconds, e.g. "47°34'04.4\"N". */
    public String getLatitudeDms() {
        return toDms(latitude, "N", "S");
    }

    /** The longitude in degrees, minutes and seconds, e.g. "10°59'15.5\"E". */
    public String getLongitudeDms() {
        return toDms(longitude, "E", "W");
    }

    /** One axis in degrees, minutes and seconds with its hemisphere letter. */
    private static String toDms(double value, String positive, String negative) {
        double abs = Math.abs(value);
        int degrees = (int) abs;
        double minutesFull = (abs - degrees) * 60.0;
        int minutes = (int) minutesFull;
        double seconds = (minutesFull - minutes) * 60.0;
        if (seconds >= 59.95) {
            seconds = 0;
            minutes++;
        }
        if (minutes == 60) {
            minutes = 0;
            degrees++;
        }
        return String.format(Locale.US, "%d\u00B0%02d'%04.1f\"%s", degrees, minutes, seconds, value < 0 ? negative : positive);
    }

    /** Universal Transverse Mercator on the WGS84 ellipsoid (valid between 80°S and 84°N). */
    private String toUtm() {
        int zone = (int) Math.floor((longitude + 180.0) / 6.0) + 1;
        // Norway and Svalbard exceptions of the zone grid
        if (latitude >= 56.0 && latitude < 64.0 && longitude >= 3.0 && longitude < 12.0) {
            zone = 32;
        } else if (latitude >= 72.0 && latitude < 84.0) {
            if (longitude >= 0.0 && longitude < 9.0) {
                zone = 31;
            } else if (longitude >= 9.0 && longitude < 21.0) {
                zone = 33;
            } else if (longitude >= 21.0 && longitude < 33.0) {
                zone = 35;
            } else if (longitude >= 33.0 && longitude < 42.0) {
                zone = 37;
            }
        }
        double a = 6378137.0;
        double f = 1 / 298.257223563;
        double k0 = 0.9996;
        double e2 = f * (2 - f);
        double ep2 = e2 / (1 - e2);
        double lat = Math.toRadians(latitude);
        double lonOrigin = Math.toRadians((zone - 1) * 6 - 180 + 3);
        double n = a / Math.sqrt(1 - e2 * Math.sin(lat) * Math.sin(lat));
        double t = Math.tan(lat) * Math.tan(lat);
        double c = ep2 * Math.cos(lat) * Math.cos(lat);
        double aa = Math.cos(lat) * (Math.toRadians(longitude) - lonOrigin);
        double m = a * ((1 - e2 / 4 - 3 * e2 * e2 / 64 - 5 * e2 * e2 * e2 / 256) * lat
                - (3 * e2 / 8 + 3 * e2 * e2 / 32 + 45 * e2 * e2 * e2 / 1024) * Math.sin(2 * lat)
                + (15 * e2 * e2 / 256 + 45 * e2 * e2 * e2 / 1024) * Math.sin(4 * lat)
                - (35 * e2 * e2 * e2 / 3072) * Math.sin(6 * lat));
        double easting = k0 * n * (aa + (1 - t + c) * aa * aa * aa / 6
                + (5 - 18 * t + t * t + 72 * c - 58 * ep2) * Math.pow(aa, 5) / 120) + 500000.0;
        double northing = k0 * (m + n * Math.tan(lat) * (aa * aa / 2
                + (5 - t + 9 * c + 4 * c * c) * Math.pow(aa, 4) / 24
                + (61 - 58 * t + t * t + 600 * c - 330 * ep2) * Math.pow(aa, 6) / 720));
        if (latitude < 0) {
            northing += 10000000.0;
        }
        return String.format(Locale.US, "%d%c %d %d", zone, latitudeBand(), Math.round(easting), Math.round(northing));
    }

    private char latitudeBand() {
        String bands = "CDEFGHJKLMNPQRSTUVWX";
        int index = (int) Math.floor((latitude + 80.0) / 8.0);
        return bands.charAt(Math.max(0, Math.min(bands.length() - 1, index)));
    }
}
