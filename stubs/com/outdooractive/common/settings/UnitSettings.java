// Stand-in for the maker's framework library (not served by any registry): written from its callers.
package com.outdooractive.common.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.outdooractive.measurement.MeasurementUnit;

import java.util.Locale;

/**
 * The user's choice of units for distances and temperatures, read from the app's settings file
 * ("app_settings", the keys the app's unit settings screen writes). DEFAULT follows the locale.
 */
public class UnitSettings {

    public static final String PREFS = "app_settings";
    public static final String KEY_MEASUREMENT_UNIT = "distance_unit";
    public static final String KEY_TEMPERATURE_UNIT = "temperature_unit";

    private final SharedPreferences prefs;

    public UnitSettings(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The chosen unit for distances and elevations; DEFAULT if none was chosen. */
    public MeasurementUnit getMeasurementUnit() {
        return read(KEY_MEASUREMENT_UNIT);
    }

    public void setMeasurementUnit(MeasurementUnit unit) {
        prefs.edit().putString(KEY_MEASUREMENT_UNIT, unit.name()).apply();
    }

    /** The chosen unit for temperatures; DEFAULT if none was chosen. */
    public MeasurementUnit getTemperatureUnit() {
        return read(KEY_TEMPERATURE_UNIT);
    }

    public void setTemperatureUnit(MeasurementUnit unit) {
        prefs.edit().putString(KEY_TEMPERATURE_UNIT, unit.name()).apply();
    }

    private MeasurementUnit read(String key) {
        String name = prefs.getString(key, null);
        if (name != null) {
            try {
                return MeasurementUnit.valueOf(name);
            } catch (IllegalArgumentException e) {
                // an unknown stored name counts as no choice
            }
        }
        return MeasurementUnit.DEFAULT;
    }

    /**
     * The unit system that DEFAULT means for a locale: imperial in the United States, Liberia
     * and Myanmar, metric elsewhere. Other units are returned as they are.
     */
    public static MeasurementUnit resolve(MeasurementUnit unit, Locale locale) {
        if (unit != null && unit != MeasurementUnit.DEFAULT) {
            return unit;
        }
        String country = locale.getCountry();
        return "US".equals(country) || "LR".equals(country) || "MM".equals(country)
                ? MeasurementUnit.IMPERIAL : MeasurementUnit.METRIC;
    }
}
