/*
 * Supplies the unfiltered event filter: events from the start of the day on which create() runs,
 * with an open end date and no required tags.
 */
package de.mirorix.filter;

import java.util.Collections;
import java.util.List;

/**
 * The unfiltered event list: all events from today on, without tags.
 */
public final class DefaultEventFilter implements EventFilter
{
    private final long fromDate;

    private DefaultEventFilter()
    {
        // Fixed at creation, so an instance kept past midnight still starts on the earlier day.
        fromDate = EventDates.today();
    }

    public static EventFilter create()
    {
        return new DefaultEventFilter();
    }

    @Override
    public long getFromDate()
    {
        return fromDate;
    }

    @Override
    public long getToDate()
    {
        return EventDates.openEnd();
    }

    @Override
    public List<String> getTags()
    {
        return Collections.emptyList();
    }
}
