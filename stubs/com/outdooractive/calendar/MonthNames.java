// Stand-in for the maker's framework library (not served by any registry): written from its callers.
package com.outdooractive.calendar;

import java.text.DateFormatSymbols;
import java.util.Locale;

/**
 * Month names of the default locale; months are counted from 0 (January) to 11.
 */
public final class MonthNames {

    private MonthNames() {
    }

    public static String getName(int month) {
        return DateFormatSymbols.getInstance(Locale.getDefault()).getMonths()[month];
    }

    public static String shortName(int month) {
        return DateFormatSymbols.getInstance(Locale.getDefault()).getShortMonths()[month];
    }
}
