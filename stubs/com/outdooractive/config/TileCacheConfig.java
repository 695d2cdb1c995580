// Stand-in for the maker's framework library (not served by any registry): written from its callers.
package com.outdooractive.config;

/**
 * Time spans of the caches (tiles, details, offline data) and the unit conversions they use.
 */
public class TileCacheConfig {

    private static final long SECOND = 1000L;
    private static final long MINUTE = 60 * SECOND;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;

    private static TileCacheConfig instance;

    public static synchronized TileCacheConfig getInstance() {
        if (instance == null) {
            instance = new TileCacheConfig();
        }
        return instance;
    }

    /** Days to milliseconds. */
    public long toMillis(double days) {
        return daysToMillis(days);
    }

    public long daysToMillis(double days) {
        return Math.round(days * DAY);
    }

    public long daysInMillis(double days) {
        return daysToMillis(days);
    }

    public long hoursInMillis(double hours) {
        return Math.round(hours * HOUR);
    }

    public long minutesInMillis(double minutes) {
        return Math.round(minutes * MINUTE);
    }

    public long secondsToMillis(double seconds) {
        return Math.round(seconds * SECOND);
    }

    /**
     * The seconds as minutes: its one caller, the app's time formatter, splits a duration in
     * minutes into hours and minutes.
     */
    public double secondsToHours(double seconds) {
        return seconds / 60.0;
    }

    /** Seconds to minutes. */
    public double convertTime(double seconds) {
        return seconds / 60.0;
    }

    /** A time span in milliseconds as recording time in whole seconds. */
    public int toRecordingTime(long millis) {
        return (int) Math.round(millis / (double) SECOND);
    }

    /** Age, in milliseconds, up to which cached details count as current for a moderate update policy. */
    public long getModerateCacheTime(double days) {
        return daysToMillis(days);
    }

    /** Age, in milliseconds, up to which cached details count as current for a strict update policy. */
    public long getStrictCacheTime(double hours) {
        return hoursInMillis(hours);
    }

    /** The radius around a position, in whole metres, of which map tiles are kept offline. */
    public long getTileRadius(double metres) {
        return Math.round(metres);
    }

    /** Stored timestamps are in seconds since 1970; returns milliseconds. */
    public long parseLastModified(double storedSeconds) {
        return Math.round(storedSeconds * SECOND);
    }

    /** Milliseconds since 1970 as stored timestamp (seconds). */
    public long formatLastModified(long millis) {
        return millis / SECOND;
    }
}
