package de.mirorix.objects;

import de.mirorix.framework.OAModel;

/**
 * An upcoming date of an event; begin and end are ISO date-times.
 */
@OAModel
public class NextDate {

    /**
     * Stored as text; nothing here parses it.
     */
    private String timeFrom;

    private String timeTo;

    public String getTimeFrom() {
        return timeFrom;
    }

    public String getTimeTo() {
        return timeTo;
    }
}
