package de.mirorix.filter;

import java.util.List;

/**
 * The event filter: events between two dates (milliseconds at the start of the day; the end may
 * be {@link EventDates#openEnd()}) that carry all the given tags.
 */
public interface EventFilter
{
    long getFromDate();

    /**
     * May be EventDates.openEnd(); compare with it and never add to it.
     */
    long getToDate();

    List<String> getTags();
}
