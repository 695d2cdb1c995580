/*
 * Tries fixed patterns in turn, and the first one that consumes the whole string wins. A trailing
 * Z is first rewritten as an offset, then zoned patterns are tried before local ones. Each attempt
 * builds its own non-lenient SimpleDateFormat, since that class keeps parse state and these
 * methods are static.
 */
package de.mirorix.actions;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Parses the date and time strings of the web API: ISO 8601 with or without time, fraction and
 * zone offset ("2016-05-03", "2016-05-03T10:15:00", "2016-05-03T10:15:00.000+02:00", "...Z"),
 * and "2016-05-03 10:15:00". Strings without a zone are local time.
 */
public class DateParser {

    private static final String[] ZONED_PATTERNS = {
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mmXXX"
    };

    private static final String[] LOCAL_PATTERNS = {
            "yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd'T'HH:mm",
            "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"
    };

    private DateParser() {
    }

    public static Date parse(String text) throws ParseException {
        if (text == null) {
            throw new ParseException("no date", 0);
        }
        String value = text.trim();
        // Example: "2016-05-03T10:15:00Z" becomes "2016-05-03T10:15:00+00:00", which the second
        // zoned pattern reads as UTC.
        if (value.endsWith("Z") || value.endsWith("z")) {
            value = value.substring(0, value.length() - 1) + "+00:00";
        }
        for (String pattern : ZONED_PATTERNS) {
            Date date = tryParse(pattern, value);
            if (date != null) {
                return date;
            }
        }
        for (String pattern : LOCAL_PATTERNS) {
            Date date = tryParse(pattern, value);
            if (date != null) {
                return date;
            }
        }
        throw new ParseException("unknown date format: " + text, 0);
    }

    public static Calendar parseCalendar(String text) throws ParseException {
        // The Calendar uses the device's default zone and locale; only the instant comes from the
        // text.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(parse(text));
        return calendar;
    }

    /**
     * Milliseconds since the epoch, or 0 when the text is null or not a date.
     */
    public static long parseToMillis(String text) {
        try {
            return parse(text).getTime();
        } catch (ParseException e) {
            // Zero is also the epoch instant itself, so callers cannot tell it apart from a
            // failure.
            return 0;
        }
    }

    private static Date tryParse(String pattern, String value) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ENGLISH);
        // Non-lenient, so a day 30 in February or an hour 25 fails instead of rolling over into
        // the next month or day.
        format.setLenient(false);
        java.text.ParsePosition position = new java.text.ParsePosition(0);
        Date date = format.parse(value, position);
        // parse with a ParsePosition accepts a prefix, so the index must reach the end. Otherwise
        // "2016-05-03x" would pass the "yyyy-MM-dd" pattern.
        return (date != null && position.getIndex() == value.length()) ? date : null;
    }
}
