/*
 * Turns the set direction flags of a tour into one comma-separated text; the flags are only read
 * here, never changed.
 */
package de.mirorix.objects;

import de.mirorix.framework.OAModel;

import java.util.ArrayList;
import java.util.List;

/**
 * The directions a climbing tour faces.
 */
@OAModel
public class Exposition {

    private boolean n;
    private boolean ne;
    private boolean e;
    private boolean se;
    private boolean s;
    private boolean sw;
    private boolean w;
    private boolean nw;

    /**
     * The directions the tour faces, clockwise from north, e.g. "N, NO, O".
     */
    public String getImageDescription() {
        // Labels are collected in the fixed order of these checks, not in any order the flags were
        // set. For example, with ne, s and w true the result is "NO, S, W".
        List<String> directions = new ArrayList<>();
        if (n) directions.add("N");
        if (ne) directions.add("NO");
        if (e) directions.add("O");
        if (se) directions.add("SO");
        if (s) directions.add("S");
        if (sw) directions.add("SW");
        if (w) directions.add("W");
        if (nw) directions.add("NW");
        StringBuilder description = new StringBuilder();
        for (String direction : directions) {
            // A separator goes only between labels, so with no flag set the result is an empty
            // string.
            if (description.length() > 0) {
                description.append(", ");
            }
            description.append(direction);
        }
        return description.toString();
    }
}
