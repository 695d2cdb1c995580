/*
 * Holds one flag for each month of a tour's best season, filled from the API fields "jan" to
 * "dec". hasSeason maps a month number to its flag, and hasValue asks hasSeason for each month in
 * turn to tell whether any month is set at all.
 */
package de.mirorix.objects;

import de.mirorix.framework.OAModel;

/**
 * The best months for a tour ("jan" ... "dec").
 */
@OAModel
public class Season {

    private boolean jan;
    private boolean feb;
    private boolean mar;
    private boolean apr;
    private boolean may;
    private boolean jun;
    private boolean jul;
    private boolean aug;
    private boolean sep;
    private boolean oct;
    private boolean nov;
    private boolean dec;

    public boolean hasValue() {
        // Stops at the first set month; with all twelve flags false the result is false.
        for (int month = 1; month <= 12; month++) {
            if (hasSeason(month)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param month Month from 1 (January) to 12 (December).
     */
    public boolean hasSeason(int month) {
        // Numbers outside 1 to 12, such as 0 or 13, fall through to default and return false
        // without throwing.
        switch (month) {
            case 1: return jan;
            case 2: return feb;
            case 3: return mar;
            case 4: return apr;
            case 5: return may;
            case 6: return jun;
            case 7: return jul;
            case 8: return aug;
            case 9: return sep;
            case 10: return oct;
            case 11: return nov;
            case 12: return dec;
            default: return false;
        }
    }
}
