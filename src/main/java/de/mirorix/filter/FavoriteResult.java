package de.mirorix.filter;

import de.mirorix.objects.TourOrPoi;

/**
 * The period filter: only objects of the chosen look-back period are listed (e.g. current
 * conditions of the last two weeks).
 */
public interface FavoriteResult
{
    /**
     * May be null; the filter built by FilterFactory then lets every object pass.
     */
    DatePeriod getDatePeriod();

    /** Whether the object falls into the period. */
    default boolean matches(TourOrPoi tourOrPoi)
    {
        // Only called by FilterFactory once the period is known to be non-null.
        return tourOrPoi.isInTime(getDatePeriod());
    }

    /** The period as time range, whose key names it in category keys. */
    default DatePeriod getTimeRange()
    {
        return getDatePeriod();
    }
}
