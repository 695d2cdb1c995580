package de.mirorix.objects;

import de.mirorix.framework.OAModel;

import java.util.Locale;

/**
 * Type of an object of interest. The name is the type string of the web API ("tour", "poi", ...).
 */
@OAModel
public enum OoiType {
    TOUR("tour"),
    POI("poi"),
    HUT("hut"),
    LODGING("lodging"),
    SKIRESORT("skiresort"),
    CONDITION("condition"),
    OFFER("offer"),
    EVENT("event"),
    COMMENT("comment"),
    GEOGAME("geogame"),
    TRACK("track"),
    PLANNED("planned"),
    UNKNOWN("unknown");

    private final String mName;

    OoiType(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    /**
     * Own tours (planned or recorded) count as tours too.
     */
    public boolean isTour() {
        // Own planned and recorded tours count as tours; UNKNOWN is never one.
        return this == TOUR || this == PLANNED || this == TRACK;
    }

    /**
     * Case-insensitive lookup of the API type string; null or unknown names give UNKNOWN.
     */
    public static OoiType getByName(String name) {
        if (name != null) {
            // Lower-cased with a fixed locale so the device's case rules (e.g. the Turkish dotless
            // i) cannot break the match; all type strings are lower case.
            String lowerName = name.toLowerCase(Locale.ENGLISH);
            for (OoiType type : values()) {
                if (type.mName.equals(lowerName)) {
                    return type;
                }
            }
        }
        // Also the answer for a null name, so this never returns null.
        return UNKNOWN;
    }
}
