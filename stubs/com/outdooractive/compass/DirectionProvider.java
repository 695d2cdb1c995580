// Stand-in for the maker's framework library (not served by any registry): written from its callers.
package com.outdooractive.compass;

import java.util.Locale;

/**
 * Names of the eight compass directions in the language of a locale (German or English).
 */
public class DirectionProvider {

    private static final String[] GERMAN = {"N", "NO", "O", "SO", "S", "SW", "W", "NW"};
    private static final String[] ENGLISH = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};

    private final String[] names;

    public DirectionProvider() {
        this(Locale.getDefault());
    }

    public DirectionProvider(Locale locale) {
        names = "de".equals(locale.getLanguage()) ? GERMAN : ENGLISH;
    }

    /** The name of the direction nearest to the heading in degrees, e.g. 100 gives "O" (east). */
    public String getDirectionName(int degrees) {
        int normalized = ((degrees % 360) + 360) % 360;
        return names[(int) Math.round(normalized / 45.0) % 8];
    }
}
