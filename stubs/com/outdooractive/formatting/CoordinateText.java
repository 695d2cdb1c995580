// Stand-in for the maker's framework library (not served by any registry): written from its callers.
package com.outdooractive.formatting;

import com.outdooractive.geo.Coordinate;

/**
 * A position written as latitude and longitude texts for display.
 */
public class CoordinateText {

    private final String latitudeText;
    private final String longitudeText;

    public CoordinateText(String latitudeText, String longitudeText) {
        this.latitudeText = latitudeText;
        this.longitudeText = longitudeText;
    }

    /** The position in degrees, minutes and seconds, e.g. "47°34'04.4\"N" and "10°59'15.5\"E". */
    public static CoordinateText of(double latitude, double longitude) {
        Coordinate coordinate = new Coordinate(latitude, longitude);
        return new CoordinateText(coordinate.getLatitudeDms(), coordinate.getLongitudeDms());
    }

    public String getLatitudeText() {
        return latitudeText;
    }

    public String getLongitudeText() {
        return longitudeText;
    }

    @Override
    public String toString() {
        return latitudeText + " " + longitudeText;
    }
}
