package de.mirorix.filter;

import java.util.Calendar;

/**
 * Days offered by the event filter, as milliseconds at the start of the day in the device time
 * zone.
 */
public final class EventDates
{
    /** How far ahead a date can be chosen, in days. */
    private static final int SELECTABLE_DAYS = 365 * 2;

    private EventDates()
    {
    }

    private static Calendar startOfToday()
    {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    private static long daysFromToday(int days)
    {
        Calendar calendar = startOfToday();
        // Calendar.add carries into the next month or year and keeps local midnight across
        // daylight-saving changes, unlike adding fixed milliseconds.
        calendar.add(Calendar.DAY_OF_YEAR, days);
        return calendar.getTimeInMillis();
    }

    public static long today()
    {
        return daysFromToday(0);
    }

    public static long tomorrow()
    {
        return daysFromToday(1);
    }

    public static long twoWeeksFromToday()
    {
        return daysFromToday(14);
    }

    /** The last day that can be chosen. */
    public static long latestSelectableDate()
    {
        // 730 days ahead of today.
        return daysFromToday(SELECTABLE_DAYS);
    }

    /** Stands for "no end date". */
    public static long openEnd()
    {
        // Comparisons work against any date, but arithmetic on this value overflows.
        return Long.MAX_VALUE;
    }

    /** The coming Saturday, or today if it is Saturday; on a Sunday the next Saturday. */
    public static long weekendStart()
    {
        int weekday = startOfToday().get(Calendar.DAY_OF_WEEK);
        // SATURDAY is 7. On a Wednesday (4) this gives (7 - 4 + 7) % 7 = 3 days ahead; on a Sunday
        // (1) it gives 6 days ahead.
        return daysFromToday((Calendar.SATURDAY - weekday + 7) % 7);
    }

    /** The Saturday of the current weekend: like {@link #weekendStart()}, but on a Sunday the day before. */
    public static long currentWeekendStart()
    {
        int weekday = startOfToday().get(Calendar.DAY_OF_WEEK);
        // On a Sunday the weekend already running started yesterday.
        return weekday == Calendar.SUNDAY ? daysFromToday(-1) : weekendStart();
    }

    /** The Sunday of the current or coming weekend. */
    public static long weekendEnd()
    {
        int weekday = startOfToday().get(Calendar.DAY_OF_WEEK);
        // SUNDAY is 1. On a Saturday (7) this gives (1 - 7 + 7) % 7 = 1 day ahead; on a Sunday it
        // gives 0, today.
        return daysFromToday((Calendar.SUNDAY - weekday + 7) % 7);
    }
}
