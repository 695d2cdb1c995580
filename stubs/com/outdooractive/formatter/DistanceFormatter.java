// Stand-in for the maker's framework library (not served by any registry): written from its callers.
package com.outdooractive.formatter;

import android.content.Context;

import com.outdooractive.formatting.LengthFormatter;
import com.outdooractive.measurement.DistanceMode;
import com.outdooractive.measurement.MeasurementFormatter;
import com.outdooractive.units.FormatMode;
import com.outdooractive.units.FormattedValue;

/**
 * Formats distances given in metres in the user's unit system, and converts them for charts.
 */
public class DistanceFormatter extends LengthFormatter {

    /** Distances in the large unit below this keep one decimal. */
    private static final double DECIMAL_THRESHOLD = 10.0;

    public DistanceFormatter(Context context) {
        super(context);
    }

    /** The parts of the scaled distance that the mode names, e.g. only "km". */
    public String format(double metres, FormatMode mode) {
        MeasurementFormatter measurements = measurements();
        return measurements.convertDistance(metres, DistanceMode.SCALED_DISTANCE, DECIMAL_THRESHOLD)
                .format(measurements.getLocale(), mode);
    }

    /** The distance in the display unit of the mode. */
    public FormattedValue convert(double metres, DistanceMode mode) {
        return measurements().convertDistance(metres, mode, DECIMAL_THRESHOLD);
    }
}
