// Stand-in for Google's map renderer (Play services maps), which needs the Play services app on a device: written from its callers.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/** A line on the map, made by GoogleMap.addPolyline from its options. */
public final class Polyline {

    /** The map side of a polyline: removing it from the map that holds it. */
    public interface Owner {
        void onRemove(Polyline polyline);
    }

    private final Owner owner;
    private List<LatLng> points;
    /**
     * Colour, width and z-index are fixed in this stub; the real Polyline can change them after
     * creation.
     */
    private final int color;
    private final float width;
    private final float zIndex;
    private boolean removed;

    public Polyline(Owner owner, PolylineOptions options) {
        this.owner = owner;
        this.points = new ArrayList<LatLng>(options.getPoints());
        this.color = options.getColor();
        this.width = options.getWidth();
        this.zIndex = options.getZIndex();
    }

    /** A copy of the points; changing it changes the line only through setPoints. */
    public List<LatLng> getPoints() {
        return new ArrayList<LatLng>(points);
    }

    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<LatLng>(points);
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

    public void remove() {
        if (!removed) {
            removed = true;
            owner.onRemove(this);
        }
    }
}
