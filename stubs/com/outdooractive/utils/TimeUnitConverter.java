// Stand-in for the maker's framework library (not served by any registry): written from its callers.
package com.outdooractive.utils;

import java.util.concurrent.TimeUnit;

/**
 * Converts time spans to milliseconds.
 */
public class TimeUnitConverter {

    private static final TimeUnitConverter INSTANCE = new TimeUnitConverter();

    public static TimeUnitConverter getInstance() {
        return INSTANCE;
    }

    public long secondsToMillis(double seconds) {
        return Math.round(seconds * TimeUnit.SECONDS.toMillis(1));
    }

    public long minutesToMillis(double minutes) {
        return Math.round(minutes * TimeUnit.MINUTES.toMillis(1));
    }
}
