package de.mirorix.maps;

import com.outdooractive.geo.GeoPoint;

/**
 * A point with the label its marker shows (e.g. "A" or "B").
 */
public class LabeledPoint {
    private final GeoPoint point;
    private final String label;

    /**
     * Neither value is checked, so a null point or label is stored as given.
     */
    public LabeledPoint(GeoPoint point, String label) {
        this.point = point;
        this.label = label;
    }

    public GeoPoint getPoint() {
        return point;
    }

    public String getLabel() {
        return label;
    }
}
