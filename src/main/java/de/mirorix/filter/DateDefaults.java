package de.mirorix.filter;

import java.util.Calendar;

/**
 * Dates used as defaults and limits of date pickers, as milliseconds in the device time zone.
 */
public final class DateDefaults
{
    private DateDefaults()
    {
    }

    /**
     * @param year the year, e.g. 1970
     * @param month the month, 1 for January
     * @param day the day of the month
     * @return midnight at the start of that day
     */
    public static long toMillis(int year, int month, int day)
    {
        Calendar calendar = Calendar.getInstance();
        // clear() zeroes the time fields, so the result is midnight and not the current time of
        // day on that date.
        calendar.clear();
        // Calendar months count from 0, so month 1 becomes JANUARY.
        calendar.set(year, month - 1, day);
        return calendar.getTimeInMillis();
    }

    public static long now()
    {
        return System.currentTimeMillis();
    }
}
