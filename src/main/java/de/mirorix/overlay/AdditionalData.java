package de.mirorix.overlay;

import android.content.Context;

import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import de.mirorix.maps.MapController;
import de.mirorix.maps.MapInfoWindow.InfoWindowOption;

/**
 * Something the items controller draws on the map besides the item markers (track arrows,
 * region shapes). It is drawn while visible and removed when it leaves the view.
 */
public abstract class AdditionalData {
    private final String id;
    /**
     * True between draw and remove; keeps draw and remove from running twice for the same item.
     */
    private boolean drawn;

    protected AdditionalData(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /**
     * Computes what is drawn and the item's extent; called before each visibility check, so it
     * must do its work only once.
     */
    protected void prepareDrawing() {
    }

    /**
     * Called each time the item comes into the view; remove undoes it.
     */
    public abstract void draw(MapController mapController, LatLngBounds viewport);

    /**
     * Called instead of {@link #draw} when the item is still on the map and the view changed.
     */
    protected void onAlreadyDrawn(MapController mapController, LatLngBounds viewport) {
    }

    public abstract void remove();

    /**
     * Called after prepareDrawing on every render.
     */
    public abstract boolean isVisible(LatLngBounds viewport, float zoom);

    public boolean ownsMarker(Marker marker) {
        return false;
    }

    public InfoWindowOption getInfoWindowOption(Context context, Marker marker) {
        return null;
    }

    /**
     * Draws, updates or removes the item for the current view.
     */
    public void render(MapController mapController, LatLngBounds viewport, float zoom) {
        // Prepared first: an item's extent, which isVisible reads, is computed while preparing.
        prepareDrawing();
        if (isVisible(viewport, zoom)) {
            if (drawn) {
                onAlreadyDrawn(mapController, viewport);
            } else {
                draw(mapController, viewport);
                // Set only after draw returns.
                drawn = true;
            }
        } else {
            // hide does nothing while the item is not drawn, so items that stay outside the view
            // cause no remove calls.
            hide();
        }
    }

    public void hide() {
        if (drawn) {
            remove();
            drawn = false;
        }
    }

    @Override
    public boolean equals(Object o) {
        // Equality needs the same concrete class and id; items of different kinds may share an id.
        // A set then keeps one item per class and id.
        return o instanceof AdditionalData && getClass() == o.getClass()
                && id != null && id.equals(((AdditionalData) o).id);
    }

    @Override
    public int hashCode() {
        // Matches equals: equal items have equal ids and so equal hashes.
        return id != null ? id.hashCode() : 0;
    }
}
