package de.mirorix.actions;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Date formatting for the screens (German style "dd.MM.yyyy") and for the API (ISO 8601).
 */
public class DateUtils2 {

    private static final String GERMAN_DATE = "dd.MM.yyyy";
    private static final String GERMAN_DATE_TIME = "dd.MM.yyyy HH:mm";
    private static final String ISO_DATE = "yyyy-MM-dd";
    private static final String ISO_DATE_TIME = "yyyy-MM-dd'T'HH:mm:ss";

    private DateUtils2() {
    }

    public static long parseToMillis(String text) {
        return DateParser.parseToMillis(text);
    }

    public static Calendar parseIsoDate(String text) throws ParseException {
        return DateParser.parseCalendar(text);
    }

    /**
     * An API date as "dd.MM.yyyy"; text that is no date is returned unchanged, null gives "".
     */
    public static String toGermanDate(String text) {
        if (text == null) {
            return "";
        }
        try {
            // Parsed and formatted in the device time zone, so a "Z" time near midnight may show
            // as the previous or next day.
            return format(GERMAN_DATE, DateParser.parse(text).getTime());
        } catch (ParseException e) {
            return text;
        }
    }

    public static String formatDate(long millis) {
        return format(GERMAN_DATE, millis);
    }

    public static String formatDate(String text) {
        return toGermanDate(text);
    }

    public static String formatCalendar(String text) {
        return toGermanDate(text);
    }

    public static String formatCalendar(Calendar calendar) {
        return calendar != null ? format(GERMAN_DATE, calendar.getTimeInMillis()) : "";
    }

    public static String formatDateTime(long millis) {
        return format(GERMAN_DATE_TIME, millis);
    }

    /**
     * The full weekday name in the device language, e.g. "Montag".
     */
    public static String formatWeekday(long millis) {
        // Unlike the other formats this follows the device language, not German.
        return new SimpleDateFormat("EEEE", Locale.getDefault()).format(new Date(millis));
    }

    /**
     * The day as the API expects it in queries, "yyyy-MM-dd".
     */
    public static String formatTimestamp(long millis) {
        // The day in the device time zone.
        return format(ISO_DATE, millis);
    }

    /**
     * Local date and time as "yyyy-MM-dd'T'HH:mm:ss", which parseToMillis reads back.
     */
    public static String formatIsoDateTime(long millis) {
        // No zone is written, so the value reads back to the same instant only in the same time
        // zone.
        return format(ISO_DATE_TIME, millis);
    }

    /**
     * Calendar days from the day of "from" to the day of "to"; negative when "to" is earlier.
     */
    public static int daysBetween(long from, long to) {
        // Counts day boundaries, not 24-hour spans: 23:00 one day to 01:00 the next gives 1.
        long start = startOfDay(from);
        long end = startOfDay(to);
        // Rounding absorbs the hour lost or gained on a daylight saving change.
        return (int) Math.round((end - start) / (double) TimeUnit.DAYS.toMillis(1));
    }

    /**
     * Midnight in the device time zone.
     */
    private static long startOfDay(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    private static String format(String pattern, long millis) {
        // A new format per call, as SimpleDateFormat is not thread-safe.
        return new SimpleDateFormat(pattern, Locale.GERMANY).format(new Date(millis));
    }
}
