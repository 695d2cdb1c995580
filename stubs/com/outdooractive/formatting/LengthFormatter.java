// Stand-in for the maker's framework library (not served by any registry): written from its callers.
package com.outdooractive.formatting;

import android.content.Context;

import com.outdooractive.common.settings.UnitSettings;
import com.outdooractive.measurement.DistanceMode;
import com.outdooractive.measurement.MeasurementFormatter;

import java.util.Locale;

/**
 * Formats lengths and distances given in metres in the user's unit system, switching from
 * m (ft) to km (mi) for long distances.
 */
public class LengthFormatter {

    /** Lengths in the large unit below this keep one decimal. */
    private static final double DECIMAL_THRESHOLD = 10.0;

    private final Context context;
    private final Locale locale;

    public LengthFormatter(Context context) {
        this(context, Locale.getDefault());
    }

    public LengthFormatter(Context context, Locale locale) {
        this.context = context.getApplicationContext();
        this.locale = locale;
    }

    /** A formatter for the unit system the user chose at this moment. */
    protected MeasurementFormatter measurements() {
        return new MeasurementFormatter(context, locale, new UnitSettings(context).getMeasurementUnit());
    }

    /** E.g. "850 m", "4.3 km", "12 km". */
    public String format(double metres) {
        return measurements().distance(metres).mode(DistanceMode.SCALED_DISTANCE).threshold(DECIMAL_THRESHOLD).format();
    }

    /** Whole numbers only, e.g. "850 m", "4 km". */
    public String formatShort(double metres) {
        return measurements().distance(metres).mode(DistanceMode.SCALED_DISTANCE).threshold(0).format();
    }
}
