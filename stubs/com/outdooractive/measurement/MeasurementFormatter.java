// Stand-in for the maker's framework library (not served by any registry): written from its callers.
package com.outdooractive.measurement;

import android.content.Context;

import com.outdooractive.common.settings.UnitSettings;
import com.outdooractive.units.FormatMode;
import com.outdooractive.units.FormattedValue;

import java.util.Locale;

/**
 * Formats distances and elevations (given in metres) in the metric, imperial or nautical system.
 */
public class MeasurementFormatter {

    public static final double METRES_PER_MILE = 1609.344;
    public static final double METRES_PER_FOOT = 0.3048;
    public static final double METRES_PER_NAUTICAL_MILE = 1852.0;

    /** Large-unit values below this are shown with one decimal, unless a threshold is set. */
    private static final double DEFAULT_THRESHOLD = 10.0;

    private final Locale locale;
    private final MeasurementUnit unit;

    /**
     * @param context the app context
     * @param unit the unit system; DEFAULT follows the locale
     */
    public MeasurementFormatter(Context context, Locale locale, MeasurementUnit unit) {
        this.locale = locale;
        this.unit = UnitSettings.resolve(unit, locale);
    }

    public Locale getLocale() {
        return locale;
    }

    /** The resolved unit system: METRIC, IMPERIAL or NAUTICAL. */
    public MeasurementUnit getUnit() {
        return unit;
    }

    /** Starts formatting a distance in metres. */
    public DistanceFormat distance(double metres) {
        return new DistanceFormat(metres);
    }

    /**
     * Converts a distance in metres to the display unit of the mode. Values of the large unit
     * below the threshold keep one decimal.
     */
    public FormattedValue convertDistance(double metres, DistanceMode mode, double threshold) {
        double large;
        String largeUnit;
        double small;
        String smallUnit;
        double switchAt;
        switch (unit) {
            case IMPERIAL:
                large = metres / METRES_PER_MILE;
                largeUnit = "mi";
                small = metres / METRES_PER_FOOT;
                smallUnit = "ft";
                switchAt = 0.1 * METRES_PER_MILE;
                break;
            case NAUTICAL:
                large = metres / METRES_PER_NAUTICAL_MILE;
                largeUnit = "NM";
                small = metres;
                smallUnit = "m";
                switchAt = 0.1 * METRES_PER_NAUTICAL_MILE;
                break;
            default:
                large = metres / 1000.0;
                largeUnit = "km";
                small = metres;
                smallUnit = "m";
                switchAt = 1000.0;
                break;
        }
        boolean useLarge = mode == DistanceMode.LONG_DISTANCE
                || (mode == DistanceMode.SCALED_DISTANCE && Math.abs(metres) >= switchAt);
        if (useLarge) {
            return new FormattedValue(large, largeUnit, true, Math.abs(large) < threshold ? 1 : 0);
        }
        return new FormattedValue(small, smallUnit, false, 0);
    }

    /** Converts an elevation in metres to metres or, for imperial units, feet. */
    public FormattedValue convertElevation(double metres) {
        if (unit == MeasurementUnit.IMPERIAL) {
            return new FormattedValue(metres / METRES_PER_FOOT, "ft", false, 0);
        }
        return new FormattedValue(metres, "m", false, 0);
    }

    public String formatElevation(double metres, FormatMode mode) {
        return convertElevation(metres).format(locale, mode);
    }

    /** The routing instruction pattern of the locale's language around a distance text. */
    private String routingInstruction(String distance) {
        String language = locale.getLanguage();
        if ("de".equals(language)) {
            return "In " + distance + " {next_navigation_step}";
        } else if ("fr".equals(language)) {
            return "Dans " + distance + " {next_navigation_step}";
        } else if ("it".equals(language)) {
            return "Tra " + distance + " {next_navigation_step}";
        }
        return "In " + distance + " {next_navigation_step}";
    }

    /**
     * A distance being formatted: choose mode, threshold and style, then call {@link #format()}.
     */
    public class DistanceFormat {
        private final double metres;
        private DistanceMode mode = DistanceMode.SCALED_DISTANCE;
        private double threshold = DEFAULT_THRESHOLD;
        private DistanceStyle style = DistanceStyle.STANDARD;
        private FormatMode formatMode = FormatMode.FULL;

        DistanceFormat(double metres) {
            this.metres = metres;
        }

        public DistanceFormat mode(DistanceMode mode) {
            this.mode = mode;
            return this;
        }

        /** Values of the large unit below the threshold are shown with one decimal. */
        public DistanceFormat threshold(double threshold) {
            this.threshold = threshold;
            return this;
        }

        public DistanceFormat style(DistanceStyle style) {
            this.style = style;
            return this;
        }

        public DistanceFormat parts(FormatMode formatMode) {
            this.formatMode = formatMode;
            return this;
        }

        public FormattedValue convert() {
            return convertDistance(metres, mode, threshold);
        }

        public String format() {
            String text = convert().format(locale, formatMode);
            return style == DistanceStyle.AS_ROUTING_INSTRUCTION ? routingInstruction(text) : text;
        }
    }
}
