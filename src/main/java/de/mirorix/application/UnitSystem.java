package de.mirorix.application;

import com.outdooractive.core.request.SettingsSession;
import com.outdooractive.core.request.UserSettingRequest;
import com.outdooractive.measurement.MeasurementUnit;

import de.mirorix.alpregio.AmmergauerAlpen.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Each subclass reads and writes its unit in AppSettings; the base defaults say no nautical
 * support and no server-side setting.
 */
public abstract class UnitSystem {

    /** Returns the title string res for this unit system */
    public abstract int getTitleRes();
    /** Returns the string res for the given unit */
    public abstract int getUnitStringRes(MeasurementUnit unit);
    /** Returns the current unit */
    public abstract MeasurementUnit getCurrentUnit();
    /** Stores the given unit as the current unit */
    public abstract void setUnit(MeasurementUnit unit);
    /** Returns a list of available units */
    public abstract List<MeasurementUnit> getAvailableUnits();

    /** Returns the string res for the current unit */
    public int getUnitStringRes() {
        return getUnitStringRes(getCurrentUnit());
    }

    /** Returns true if nautical miles are supported */
    public boolean supportsNautical() {
        return false;
    }

    /**
     * Creates and returns a settings request for the given unit that
     * can be sent to the server to update the user settings there, or
     * null if this unit system has no such setting
     */
    public UserSettingRequest createSettingRequest(SettingsSession session, MeasurementUnit unit) {
        return null;
    }

    /** Returns a unit system for distances */
    public static UnitSystem forDistance() {
        return new DistanceUnits();
    }

    /** Returns a unit system for temperature units */
    public static UnitSystem forTemperature() {
        return new TemperatureUnits();
    }

    private static class DistanceUnits extends UnitSystem {
        @Override
        public int getTitleRes() {
            return R.string.distance_units;
        }

        @Override
        public int getUnitStringRes(MeasurementUnit unit) {
            // A null unit throws NullPointerException here, as switching on a null enum does.
            switch (unit) {
                case DEFAULT:
                    return R.string.distance_units_automatic;
                case METRIC:
                    return R.string.distance_units_kilometers;
                case IMPERIAL:
                    return R.string.distance_units_miles;
                case NAUTICAL:
                    return R.string.distance_units_nautical;
            }
            // Reached only for units without a label in this system; 0 is not a valid resource id,
            // so callers must not pass it on to getString.
            return 0;
        }

        @Override
        public MeasurementUnit getCurrentUnit() {
            return AppSettings.getInstance().getDistanceUnit();
        }

        @Override
        public void setUnit(MeasurementUnit unit) {
            AppSettings.getInstance().setDistanceUnit(unit);
        }

        @Override
        public List<MeasurementUnit> getAvailableUnits() {
            // NAUTICAL is left out of the choices even though it has a label and supportsNautical
            // returns true; it can still be shown if it is already the stored unit.
            return Arrays.asList(MeasurementUnit.DEFAULT, MeasurementUnit.METRIC, MeasurementUnit.IMPERIAL);
        }

        @Override
        public boolean supportsNautical() {
            return true;
        }

        @Override
        public UserSettingRequest createSettingRequest(SettingsSession settingsSession, MeasurementUnit unit) {
            UserSettingRequest settingRequest = new UserSettingRequest(settingsSession, "/user_setting");
            // Sends the enum constant name, for example "METRIC", so renaming a MeasurementUnit
            // constant changes what the server receives.
            settingRequest.getParams().putString("measurement_unit_system", unit.name());
            return settingRequest;
        }
    }

    private static class TemperatureUnits extends UnitSystem {
        @Override
        public int getTitleRes() {
            return R.string.temperature_units;
        }

        @Override
        public int getUnitStringRes(MeasurementUnit unit) {
            switch (unit) {
                case DEFAULT:
                    return R.string.temperature_units_automatic;
                case METRIC:
                    return R.string.temperature_units_celsius;
                case IMPERIAL:
                    return R.string.temperature_units_fahrenheit;
            }
            // NAUTICAL has no temperature label and falls through to 0.
            return 0;
        }

        @Override
        public MeasurementUnit getCurrentUnit() {
            return AppSettings.getInstance().getTemperatureUnit();
        }

        @Override
        public void setUnit(MeasurementUnit unit) {
            AppSettings.getInstance().setTemperatureUnit(unit);
        }

        @Override
        public List<MeasurementUnit> getAvailableUnits() {
            // Unlike the distance list, this copy can be resized by the caller.
            final List<MeasurementUnit> units = new ArrayList<>();
            units.addAll(Arrays.asList(MeasurementUnit.DEFAULT, MeasurementUnit.METRIC, MeasurementUnit.IMPERIAL));
            return units;
        }
    }
}
