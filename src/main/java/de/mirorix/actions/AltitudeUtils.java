package de.mirorix.actions;

import android.graphics.Color;

import java.util.Locale;

/**
 * Rounding and number helpers for altitudes, lengths, durations and colours.
 */
public class AltitudeUtils {

    private AltitudeUtils() {
    }

    /**
     * Halves round toward positive infinity: 2.5 gives 3, -2.5 gives -2.
     */
    public static int roundToInt(double value) {
        return (int) Math.round(value);
    }

    public static int round(double value) {
        return roundToInt(value);
    }

    public static int floorToInt(double value) {
        // Rounds toward negative infinity, so -0.5 gives -1, not 0.
        return (int) Math.floor(value);
    }

    /**
     * Lengths are passed on as whole metres.
     */
    public static int toIntLength(double length) {
        return roundToInt(length);
    }

    /**
     * Whole hours of a duration in minutes, the unit of tour times (300 gives 5 h), counted from
     * the rounded minutes so that 119.6 min gives 2 h and not 1 h 60 min.
     */
    public static int hoursOf(double minutes) {
        return roundToInt(minutes) / 60;
    }

    /**
     * The minutes left after the whole hours of a duration in minutes.
     */
    public static int minutesOf(double minutes) {
        // Java's remainder keeps the sign, so -90 minutes give -1 h and -30 min.
        return roundToInt(minutes) % 60;
    }

    /**
     * Altitudes are stored as whole metres.
     */
    public static int convertAltitude(double altitude) {
        return roundToInt(altitude);
    }

    public static String formatAltitude(double altitude) {
        return Integer.toString(roundToInt(altitude));
    }

    /**
     * Five decimals, about one metre, with a dot as separator.
     */
    public static String formatCoordinate(double coordinate) {
        return String.format(Locale.ENGLISH, "%.5f", coordinate);
    }

    /**
     * Builds a colour from red, green and blue parts between 0 and 1.
     */
    public static int rgb(double red, double green, double blue) {
        return Color.rgb(toColorPart(red), toColorPart(green), toColorPart(blue));
    }

    public static int toPixels(float pixels) {
        return Math.round(pixels);
    }

    /**
     * Out-of-range parts are clamped: 0.5 gives 128 (127.5 rounded up), 1.2 gives 255, -0.1 gives
     * 0.
     */
    private static int toColorPart(double part) {
        return Math.max(0, Math.min(255, roundToInt(part * 255)));
    }
}
