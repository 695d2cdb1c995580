// Stand-in for the maker's framework library (not served by any registry): written from its callers.
package com.outdooractive.formatting;

import android.content.Context;

import com.outdooractive.common.settings.UnitSettings;
import com.outdooractive.measurement.MeasurementFormatter;
import com.outdooractive.units.FormatMode;
import com.outdooractive.units.FormattedValue;

import java.util.Locale;

/**
 * Formats elevations and height differences given in metres, in metres or (imperial) feet.
 */
public class ElevationFormatter {

    private final Context context;
    private final Locale locale;

    public ElevationFormatter(Context context) {
        this(context, Locale.getDefault());
    }

    public ElevationFormatter(Context context, Locale locale) {
        this.context = context.getApplicationContext();
        this.locale = locale;
    }

    /** A formatter for the unit system the user chose at this moment. */
    private MeasurementFormatter measurements() {
        return new MeasurementFormatter(context, locale, new UnitSettings(context).getMeasurementUnit());
    }

    /** E.g. "1,234 m" or "4,049 ft". */
    public String format(double metres) {
        return format(metres, FormatMode.FULL);
    }

    public String format(double metres, FormatMode mode) {
        return measurements().formatElevation(metres, mode);
    }

    /** The elevation in the display unit. */
    public FormattedValue convert(double metres) {
        return measurements().convertElevation(metres);
    }
}
