/*
 * Keeps one point with title and snippet and shows it as a map marker while it is drawn. draw adds
 * a marker through the MapController only when a position is set, and keeps the returned Marker.
 * remove takes that marker off the map and clears the reference, so ownsMarker is false until the
 * next draw. isVisible only asks whether the viewport contains the position.
 */
package de.mirorix.overlay;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import de.mirorix.maps.MapController;

/**
 * A single marker with title and snippet.
 */
public abstract class MarkerOverlayItem extends AdditionalData {
    private final LatLng position;
    private final String title;
    private final String snippet;
    private final String imageUri;
    /**
     * Set by draw and cleared by remove, so it is null while nothing is on the map. Being
     * transient, it is left out of Java serialization.
     */
    private transient Marker marker;

    protected MarkerOverlayItem(String id, LatLng position, String title, String snippet, String imageUri) {
        super(id);
        this.position = position;
        this.title = title;
        this.snippet = snippet;
        this.imageUri = imageUri;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getImageUri() {
        return imageUri;
    }

    public Marker getMarker() {
        return marker;
    }

    @Override
    public void draw(MapController mapController, LatLngBounds viewport) {
        if (position != null) {
            marker = mapController.addMarker(new MarkerOptions().position(position).title(title).snippet(snippet));
        }
    }

    @Override
    public void remove() {
        if (marker != null) {
            marker.remove();
            marker = null;
        }
    }

    @Override
    public boolean isVisible(LatLngBounds viewport, float zoom) {
        return viewport != null && position != null && viewport.contains(position);
    }

    @Override
    public boolean ownsMarker(Marker other) {
        return marker != null && marker.equals(other);
    }
}
