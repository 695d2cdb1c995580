package de.mirorix.maps;

import de.mirorix.application.AppConfig2;
import de.mirorix.application.MapContext;
import de.mirorix.mapsources.OverlayFactory;
import de.mirorix.mapsources.TileSourceBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One selectable tile layer of the map. Its overlay draws the tiles of its own type and of every
 * layer combined into it, stacked by z-order.
 */
public class MapLayer {
    private final int nameResource;
    private final int descriptionResource;
    private final MapLayerType type;
    private final TileSourceBase tileSource;
    private boolean selected;
    private final List<MapLayerType> parts = new ArrayList<>();

    public MapLayer(int nameResource, int descriptionResource, MapLayerType type, TileSourceBase tileSource) {
        this.nameResource = nameResource;
        this.descriptionResource = descriptionResource;
        this.type = type;
        this.tileSource = tileSource;
        // The selection starts from the type's default.
        this.selected = type.isSelectedByDefault();
        // parts therefore always starts with this layer's own type.
        reset();
    }

    public int getTitle() {
        return nameResource;
    }

    public int getSubtitle() {
        return descriptionResource;
    }

    public MapLayerType getType() {
        return type;
    }

    public MapLayerType getLayerType() {
        return type;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isEnabled() {
        return type.isAvailable(AppConfig2.getDefaultPrefs());
    }

    public boolean isAvailableIn(MapContext mapContext) {
        return type.isAvailable(mapContext);
    }

    /**
     * Zoom range over which this layer's overlay draws, including combined layers.
     */
    public MapPosition getLayerZoomRange() {
        // The range grows to cover every combined type.
        MapPosition range = type.getZoomRange();
        for (MapLayerType part : parts) {
            range = range.union(part.getZoomRange());
        }
        return range;
    }

    /**
     * Tiles of this layer come from the tile server and can be saved for offline use.
     */
    public boolean isDownloadable() {
        return type.getPrimaryUrl() != null;
    }

    /**
     * Tiles of this layer are kept in the local tile cache while browsing.
     */
    public boolean isCached() {
        // Only downloadable layers can be cached.
        return isDownloadable() && tileSource.isCacheEnabled();
    }

    /**
     * Restores the layer to drawing only its own tiles.
     */
    public void reset() {
        parts.clear();
        parts.add(type);
    }

    /**
     * Draws the tiles of the other layer (with everything combined into it) in this layer's
     * overlay too.
     */
    public void combineWith(MapLayer other) {
        // Copies the other layer's parts as they are at call time, so later combinations into it
        // are not followed. Duplicates are skipped and the order is kept.
        for (MapLayerType part : other.parts) {
            if (!parts.contains(part)) {
                parts.add(part);
            }
        }
    }

    public List<MapLayerType> getCombinedTypes() {
        // A read-only view that reflects later combine and reset calls.
        return Collections.unmodifiableList(parts);
    }

    /**
     * Null when the layer has no tiles of its own (Google base maps, locally drawn layers).
     */
    public OverlayFactory getOverlayFactory() {
        List<MapLayerType> drawn = new ArrayList<>();
        for (MapLayerType part : parts) {
            // Parts without a primary URL are left out of the overlay. If none remain, there is no
            // overlay.
            if (part.getPrimaryUrl() != null) {
                drawn.add(part);
            }
        }
        return drawn.isEmpty() ? null : new OverlayFactory(tileSource, drawn);
    }

    protected TileSourceBase getTileSource() {
        return tileSource;
    }
}
