// Stand-in for the maker's framework library (not served by any registry): written from its callers.
package com.outdooractive.units;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * A measurement converted to the unit it is shown in.
 */
public class FormattedValue {

    private final double value;
    private final String unit;
    private final boolean largeUnit;
    private final int decimals;

    /**
     * @param value the value in the display unit
     * @param unit the unit symbol, e.g. "km"
     * @param largeUnit true for the large unit of a pair (km rather than m)
     * @param decimals the number of decimals shown at most
     */
    public FormattedValue(double value, String unit, boolean largeUnit, int decimals) {
        this.value = value;
        this.unit = unit;
        this.largeUnit = largeUnit;
        this.decimals = decimals;
    }

    public double getValue() {
        return value;
    }

    public String getUnit() {
        return unit;
    }

    public boolean isLargeUnit() {
        return largeUnit;
    }

    public int getDecimals() {
        return decimals;
    }

    /** The value as number of the locale, with at most {@link #getDecimals()} decimals. */
    public String formatValue(Locale locale) {
        NumberFormat format = NumberFormat.getNumberInstance(locale);
        format.setMinimumFractionDigits(0);
        format.setMaximumFractionDigits(decimals);
        format.setGroupingUsed(true);
        return format.format(value);
    }

    public String format(Locale locale, FormatMode mode) {
        switch (mode) {
            case UNIT_ONLY:
                return unit;
            case VALUE_ONLY:
                return formatValue(locale);
            default:
                return formatValue(locale) + " " + unit;
        }
    }

    @Override
    public String toString() {
        return format(Locale.getDefault(), FormatMode.FULL);
    }
}
