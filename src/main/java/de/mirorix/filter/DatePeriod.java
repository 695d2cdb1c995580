/*
 * Defines the three look-back periods, each with a day count and a label resource. fromDays maps a
 * stored day count back to a period and falls back to TWO_WEEKS for unknown values, so
 * fromDays(30) gives ONE_MONTH and fromDays(7) gives TWO_WEEKS. getStartTime subtracts the value
 * TileCacheConfig.toMillis returns for the day count from the current time. PeriodFilterDialog
 * uses the day count as each list item's id.
 */
package de.mirorix.filter;

import de.mirorix.actions.DateUtils2;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import com.outdooractive.config.TileCacheConfig;

public enum DatePeriod {
    TWO_WEEKS(14, R.string.zwei_Wochen), ONE_MONTH(30, R.string.ein_Monat), ONE_YEAR(365, R.string.ein_Jahr);

    private int days;
    private int labelResId;

    private DatePeriod(int days, int labelResId) {
        this.days = days;
        this.labelResId = labelResId;
    }

    public static DatePeriod fromDays(int days) {
        for (DatePeriod period : DatePeriod.values()) {
            if (period.getDays() == days) {
                return period;
            }
        }
        return TWO_WEEKS;
    }

    public int getDays() {
        return days;
    }

    public long getStartTime() {
        // This local days shadows the field and holds the value returned by toMillis, not a day
        // count.
        long days = TileCacheConfig.getInstance().toMillis(getDays());

        return System.currentTimeMillis() - days;
    }

    public String getFormattedStartTime() {
        return DateUtils2.formatTimestamp(getStartTime());
    }

    public int getLabelResId() {
        return labelResId;
    }

}
