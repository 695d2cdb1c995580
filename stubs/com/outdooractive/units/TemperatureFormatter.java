// Stand-in for the maker's framework library (not served by any registry): written from its callers.
package com.outdooractive.units;

import android.content.Context;

import com.outdooractive.common.settings.UnitSettings;
import com.outdooractive.measurement.MeasurementUnit;

import java.util.Locale;

/**
 * Formats temperatures given in degrees Celsius, in Celsius or (imperial) Fahrenheit.
 */
public class TemperatureFormatter {

    private final Context context;
    private final Locale locale;

    public TemperatureFormatter(Context context) {
        this.context = context.getApplicationContext();
        this.locale = Locale.getDefault();
    }

    /** The temperature in the unit the user chose, rounded to whole degrees. */
    public FormattedValue convert(double celsius) {
        MeasurementUnit unit = UnitSettings.resolve(new UnitSettings(context).getTemperatureUnit(), locale);
        if (unit == MeasurementUnit.IMPERIAL) {
            return new FormattedValue(Math.round(celsius * 9.0 / 5.0 + 32.0), "\u00B0F", false, 0);
        }
        return new FormattedValue(Math.round(celsius), "\u00B0C", false, 0);
    }

    /** E.g. "12 °C" or "54 °F". */
    public String format(double celsius) {
        return convert(celsius).format(locale, FormatMode.FULL);
    }
}
