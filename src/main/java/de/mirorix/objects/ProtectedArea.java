package de.mirorix.objects;

import de.mirorix.framework.OAModel;

import java.util.ArrayList;

/**
 * Protection data of a region: its size in square metres, what is forbidden and what rules apply.
 */
@OAModel
public class ProtectedArea {

    private double area;

    private ArrayList<String> restrictions;

    private ArrayList<Property> rules;

    public boolean hasArea() {
        // Zero, the value when no area was sent, counts as no area.
        return area > 0;
    }

    public double getArea() {
        return area;
    }

    public boolean hasRestrictions() {
        return restrictions != null && restrictions.size() > 0;
    }

    public ArrayList<String> getRestrictions() {
        // May be null; check hasRestrictions first.
        return restrictions;
    }

    public boolean hasRules() {
        return rules != null && rules.size() > 0;
    }

    public ArrayList<Property> getRules() {
        // May be null; check hasRules first.
        return rules;
    }
}
