package de.mirorix.maps;

/**
 * Zoom range of a map layer: the lowest and highest zoom level at which it is drawn.
 */
public class MapPosition {
    private final int minZoom;
    private final int maxZoom;

    public MapPosition(int minZoom, int maxZoom) {
        // Bounds may come in either order. For example, (18, 5) gives the range 5..18.
        this.minZoom = Math.min(minZoom, maxZoom);
        this.maxZoom = Math.max(minZoom, maxZoom);
    }

    public int getMinZoom() {
        return minZoom;
    }

    public int getMaxZoom() {
        return maxZoom;
    }

    /**
     * The zoom a camera starts with when it shows this range: its lowest level, where the whole
     * content is visible at once.
     */
    public float getDefault() {
        return minZoom;
    }

    public boolean contains(float zoom) {
        // Both ends are inclusive.
        return zoom >= minZoom && zoom <= maxZoom;
    }

    /**
     * Smallest range that covers this range and the other one.
     */
    public MapPosition union(MapPosition other) {
        // A null range adds nothing, so this range is returned unchanged.
        if (other == null) {
            return this;
        }
        return new MapPosition(Math.min(minZoom, other.minZoom), Math.max(maxZoom, other.maxZoom));
    }
}
