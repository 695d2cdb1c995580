/*
 * Turns durations and the current time into display strings. format2 and formatSeconds pick a
 * private helper by FormatStyle, and each helper splits its value into hours, minutes or seconds
 * and formats the text with Locale.GERMANY. The helpers that take a double get their hour and
 * minute parts from AltitudeUtils, while formatHmsColon does its own integer arithmetic. The
 * Context passed to create is read only by formatHoursMinutesLocalized, to load the hour and
 * minute unit strings.
 */
package de.mirorix.format;

import android.content.Context;

import com.outdooractive.config.TileCacheConfig;

import de.mirorix.actions.AltitudeUtils;
import de.mirorix.alpregio.AmmergauerAlpen.R;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formatiert Zeitwerte.
 */
public class TimeFormatter {

    /**
     * Used only for string-resource lookups in formatHoursMinutesLocalized; the other formatters
     * never touch it.
     */
    private Context context;
    
    private TimeFormatter(Context context) {
        this.context = context;
    }
    
    public static TimeFormatter create(Context context) {
        return new TimeFormatter(context);
    }
    
    /**
     * Formatiert das aktuelle Datum mit Uhrzeit.
     * 
     * @return
     */
    public String currentDateTime() {
    	// Uses the device's default locale with a full date style and a medium time style, so the
    	// output follows the system language.
    	DateFormat rfc3339 = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.MEDIUM);
		return rfc3339.format(new Date(System.currentTimeMillis()));
    }
    
    /**
     * Formatiert die angegebene Dauer im angegebenen Format.
     * 
     * @param style
     * @param duration
     * @return
     */
    public String format2(FormatStyle style, double duration) {
        String result;
        // Only the five duration styles are matched here. The two HH_MM_SS styles, which
        // formatSeconds handles, fall to the default and give an empty string.
        switch (style) {
        case HH_MM_h:
            result = formatHoursMinutesCompact(duration);
            break;
        case HH_MM_h_m:
            result = formatHoursMinutesColon(duration);
            break;
        case MM_SS_min:
            result = formatHoursMinutesDecimal(duration);
            break;
        case HH_h_MM_min:
            result = formatHoursMinutesText(duration);
            break;
        case HH_HOURS_MM_MINUTES:
            result = formatHoursMinutesLocalized(duration);
            break;
        default:
            result = "";
        }
        return result;
    }

    /**
     * Builds "H:MM" from actual, appends "+" when actual is at least original, then appends " h".
     * For example, if actual splits into 1 hour and 5 minutes and is not below original, the
     * result is "1:05+ h".
     */
    public String formatSignedHours(double original, double actual) {
        int h = AltitudeUtils.hoursOf(actual);
        int m = AltitudeUtils.minutesOf(actual);
        
		String result = Integer.toString(h);
        result = result.concat(String.format(Locale.GERMANY, ":%02d", m));
        if (actual >= original) {
            result = result.concat("+");
        } 
        return result.concat(" h");
    }
    
    public String formatSeconds(FormatStyle style, int seconds) {
    	
    	String result;
        // Only the two HH_MM_SS styles are matched; any other style yields an empty string.
        switch (style) {
        case HH_MM_SS_h_m:
            result = formatHoursMinutesSeconds(seconds);
            break;
        case HH_MM_SS_h_m_s:
            result = formatHmsColon(seconds);
            break;
        default:
            result = "";
        }
        return result;
    	
    	
    }
    
    
    /**
     * Format for H:MM:SS h, or MM:SS min below one hour
     * @param inputSeconds
     * @return
     */
    private String formatHoursMinutesSeconds(int inputSeconds) {
    	
    	float inputSecondsFloat = (float)inputSeconds;
    	// Seconds come from the remainder modulo 60. Hours and minutes come from converting the
    	// whole count to hours, so each part is derived separately from inputSeconds.
    	float floatSeconds = inputSecondsFloat % 60;
    	
    	int s = AltitudeUtils.roundToInt(floatSeconds);
    	int m = AltitudeUtils.minutesOf(TileCacheConfig.getInstance().secondsToHours(inputSeconds));
    	int h = AltitudeUtils.hoursOf(TileCacheConfig.getInstance().secondsToHours(inputSeconds));
    	
    	String result;
    	
    	// Hours appear only when nonzero; below one hour the output is minutes and seconds with a
    	// "min" suffix.
    	if (h > 0) {
    		result = String.format(Locale.GERMANY, "%d:%02d:%02d h",h,m,s);
    	} else {
    		result = String.format(Locale.GERMANY, "%d:%02d min",m,s);
    	}
    	
    	
    	return result;
    }

    /**
     * Format for HH:mm:ss h:m:s
     * @param seconds
     * @return
     */
    private String formatHmsColon(int seconds) {
        // Plain integer division: 3725 seconds gives 5 seconds, 62 % 60 = 2 minutes and 1 hour,
        // printed "1 : 02 : 05 h:m:s". Hours never wrap, so 90000 seconds shows 25 hours.
        int sec = seconds % 60;
        int min = ((seconds / 60) % 60);
        int hours = seconds / 3600;
        return String.format(Locale.GERMANY, "%d : %02d : %02d h:m:s", hours, min, sec);
    }
    
    /**
     * Format for HH h mm min
     * @param duration
     * @return
     */
    private String formatHoursMinutesText(double duration) {
        String result = "";
        // The duration is rounded to a whole number before the zero check, so any value that
        // rounds to 0 prints "0 min".
        long durationSeconds = Math.round(duration);
        if (durationSeconds == 0) {
            result = "0 min";
        } else {
            int h = AltitudeUtils.hoursOf((double) durationSeconds);
            int m = AltitudeUtils.minutesOf(durationSeconds);
            // Format Hours
            if (h == 0) {
                result = Integer.toString(m) + " min";
            } else {
                result = Integer.toString(h).concat(" h");
                // A zero minute part is left out, so a split of 2 hours and 0 minutes prints "2 h"
                // rather than "2 h 0 min".
                if (m != 0) {
                    result = result.concat(" " + Integer.toString(m)).concat(" min");
                }
            }
        }

        return result;
    }

    /**
     * Format for HH:mm h
     * @param duration
     * @return
     */
    private String formatHoursMinutesCompact(double duration) {
        String result = "";
        // A zero duration returns an empty string, not "0 min".
        if (duration != 0) {
            int h = AltitudeUtils.hoursOf(duration);
            int m = AltitudeUtils.minutesOf(duration);
            // Format Hours
            if (h == 0) {
                result = Integer.toString(m) + " min";
            } else {
                result = Integer.toString(h);
                // Minutes are appended only when nonzero and are padded to two digits: 2 hours 5
                // minutes gives "2:05 h", and 2 hours 0 minutes gives "2 h".
                if (m != 0) {
                    result = result.concat(String.format(Locale.GERMANY, ":%02d", m));
                }
                result = result.concat(" h");
            }
        }

        return result;
    }
    
    /**
     * Format for HH:mm h:m
     * @param duration
     * @return
     */
    private String formatHoursMinutesColon(double duration) {
        int h = 0;
        int m = 0;
        // Zero skips the split and prints "00:00 h:m"; both parts are always padded to two digits.
        if (duration != 0) {
            h = AltitudeUtils.hoursOf(duration);
            m = AltitudeUtils.minutesOf(duration);
        }
        // Format Hours
        return String.format(Locale.GERMANY, "%02d:%02d h:m", h, m);
    }
    
    /**
     * Format for MM:SS min
     * @param duration
     * @return
     */
    private String formatHoursMinutesDecimal(double duration) {
        
        int m = 0;
        if (duration != 0) {
            // Reads the duration as minutes: floorToInt's whole part is taken as minutes, and the
            // fraction times 60, rounded, as seconds. For example, 2.5 gives 2 minutes and 30
            // seconds, printed "2:30 min".
            m = AltitudeUtils.floorToInt(duration);
        }
        double rest = duration - m;
        int s = 0;
        if (duration != 0) {
            s = AltitudeUtils.roundToInt(rest * 60);
        }
        return String.format(Locale.GERMANY, "%01d:%02d min", m, s);
    }

   /**
    * Format with localized hour and minute units
    * @param duration
    * @return
    */
    private String formatHoursMinutesLocalized(double duration) {
        String result = "";
        int h = AltitudeUtils.hoursOf(duration);
        int m = AltitudeUtils.minutesOf(duration);
        // The hour text is empty for 0 hours, uses the singular unit string for exactly 1 hour and
        // the plural one otherwise. Unit strings are trimmed and stripped of non-breaking spaces,
        // so only the plain spaces added here separate the parts.
        result = (h == 0) ?
        		result : (h == 1) ?
        				(Integer.toString(h) + " " + (context.getString(R.string._Stunde_).trim()).replaceAll("\u00A0", "" )+ " ") : 
        					(Integer.toString(h) + " " + (context.getString(R.string._Stunden_).trim()).replaceAll("\u00A0", "") + " ");
        
        // Minutes are dropped when they are zero and hours are present. With 0 hours the minute
        // part is always added, and 0 minutes then takes the plural unit. The final trim removes
        // the trailing space left after the hour unit.
        result = result.concat(( (m == 0) && (h > 0)) ? 
        		"" : (m == 1) ? 
        				(Integer.toString(m) + " " + (context.getString(R.string._Minute).trim()).replaceAll("\u00A0", "")) : 
        					(Integer.toString(m) + " " + (context.getString(R.string._Minuten).trim()).replaceAll("\u00A0", "")) );
        return result.equals("") ? null : result.trim();
    }

    /**
     * Formate, die an die Methoden {@link TimeFormatter#format2(FormatStyle, double)} und
     * {@link TimeFormatter#formatSeconds(FormatStyle, int)} übergeben werden.
     */
    public enum FormatStyle {
        /**
         * The two HH_MM_SS styles go to formatSeconds; the rest go to format2.
         */
        HH_MM_h, HH_MM_h_m, HH_h_MM_min, HH_HOURS_MM_MINUTES, HH_MM_SS_h_m, HH_MM_SS_h_m_s, MM_SS_min;
    }

}
