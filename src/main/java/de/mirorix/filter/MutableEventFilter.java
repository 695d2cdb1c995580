package de.mirorix.filter;

import java.util.ArrayList;
import java.util.List;

/**
 * An editable copy of an event filter, used by the filter dialog.
 */
public class MutableEventFilter implements EventFilter
{
    private long fromDate;
    private long toDate;
    /**
     * Each instance has its own list, so edits never reach the list of the filter it was copied
     * from.
     */
    private final List<String> tags = new ArrayList<>();

    public MutableEventFilter(EventFilter filter)
    {
        fromDate = filter.getFromDate();
        toDate = filter.getToDate();
        // Tags are copied into this filter's own list.
        tags.addAll(filter.getTags());
    }

    @Override
    public long getFromDate()
    {
        return fromDate;
    }

    public void setFromDate(long fromDate)
    {
        this.fromDate = fromDate;
    }

    @Override
    public long getToDate()
    {
        return toDate;
    }

    public void setToDate(long toDate)
    {
        this.toDate = toDate;
    }

    @Override
    public List<String> getTags()
    {
        // The live list, not a copy; changes to it change this filter.
        return tags;
    }

    /** Adds the tag when set, removes it otherwise. */
    public void setTag(String tag, boolean set)
    {
        // Removing first means setTag never adds a tag twice.
        tags.remove(tag);
        if (set)
        {
            tags.add(tag);
        }
    }

    /** Whether dates or tags differ from the other filter (the order of the tags does not count). */
    public boolean differsFrom(EventFilter other)
    {
        // Equal size plus containsAll compares the tags without regard to their order.
        return other == null || fromDate != other.getFromDate() || toDate != other.getToDate()
            || tags.size() != other.getTags().size() || !tags.containsAll(other.getTags());
    }
}
