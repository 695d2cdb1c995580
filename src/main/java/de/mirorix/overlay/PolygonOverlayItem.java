/*
 * Draws an area as a closed outline and tells whether it overlaps the map viewport. The bounding
 * box of the points is computed once, lazily, in prepareDrawing. isVisible calls prepareDrawing
 * itself, so it also works before anything is drawn. draw builds an opaque polyline through all
 * points and back to the first, and keeps it so that remove can take it off the map. An empty
 * point list gives no bounds and no outline, and isVisible then returns false.
 */
package de.mirorix.overlay;

import android.graphics.Color;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import de.mirorix.maps.MapController;

import java.util.List;

/**
 * An area, drawn as its closed outline in the color without transparency.
 */
public class PolygonOverlayItem extends AdditionalData {
    private final int color;
    private final List<LatLng> points;
    /**
     * Cached box around all points; it stays null while the list is empty, so it is never built
     * from nothing.
     */
    private LatLngBounds bounds;
    private transient Polyline polygon;

    public PolygonOverlayItem(String id, int color, List<LatLng> points) {
        super(id);
        this.color = color;
        this.points = points;
    }

    @Override
    protected void prepareDrawing() {
        if (bounds == null && !points.isEmpty()) {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (LatLng point : points) {
                builder.include(point);
            }
            bounds = builder.build();
        }
    }

    @Override
    public void draw(MapController mapController, LatLngBounds viewport) {
        if (points.isEmpty()) {
            return;
        }
        // Rebuilding the color from its red, green and blue parts drops the alpha, so the outline
        // is always opaque whatever the stored color.
        PolylineOptions outline = new PolylineOptions()
                .color(Color.rgb(Color.red(color), Color.green(color), Color.blue(color)))
                .width(4f);
        for (LatLng point : points) {
            outline.add(point);
        }
        // back to the first point, so the outline is closed
        outline.add(points.get(0));
        polygon = mapController.addPolyline(outline);
    }

    @Override
    public void remove() {
        if (polygon != null) {
            polygon.remove();
            polygon = null;
        }
    }

    @Override
    public boolean isVisible(LatLngBounds viewport, float zoom) {
        prepareDrawing();
        // Box overlap test where each side of the viewport must reach the box: viewport latitudes
        // 10..20 and box latitudes 18..25 overlap because 20 >= 18 and 10 <= 25.
        return viewport != null && bounds != null
                && viewport.northeast.latitude >= bounds.southwest.latitude
                && viewport.southwest.latitude <= bounds.northeast.latitude
                && viewport.northeast.longitude >= bounds.southwest.longitude
                && viewport.southwest.longitude <= bounds.northeast.longitude;
    }
}
