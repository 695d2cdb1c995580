// Stand-in for Google's map renderer (Play services maps), which needs the Play services app on a device: written from its callers.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/** Settings for a line through a list of points; the setters return this object for chaining. */
public final class PolylineOptions {

    private final List<LatLng> points = new ArrayList<LatLng>();
    private int color = 0xff000000;
    private float width = 10.0f;
    private float zIndex;

    public PolylineOptions add(LatLng point) {
        points.add(point);
        return this;
    }

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    /** Line width in screen pixels. */
    public PolylineOptions width(float width) {
        this.width = width;
        return this;
    }

    public PolylineOptions zIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public int getColor() {
        return color;
    }

    public float getWidth() {
        return width;
    }

    public float getZIndex() {
        return zIndex;
    }
}
