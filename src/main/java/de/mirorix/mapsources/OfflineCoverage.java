package de.mirorix.mapsources;

import de.mirorix.maps.MapLayerType;
import de.mirorix.saveoffline.Tile;

/**
 * Tells which tiles of a base map are saved offline.
 */
public class OfflineCoverage {
    private final TileSourceBase tileSource;
    private final MapLayerType type;

    public OfflineCoverage(TileSourceBase tileSource, MapLayerType type) {
        this.tileSource = tileSource;
        this.type = type;
    }

    public boolean isCovered(int x, int y, int z) {
        // Checks only offline storage, not the cache or the server.
        return tileSource.hasOfflineTile(type, new Tile(x, y, z));
    }

    /**
     * Covered, and the OSM base map of the same season is saved for this tile too.
     */
    public boolean isCoveredWithOsm(int x, int y, int z) {
        // A winter type is paired with the winter OSM map, every other type with the regular one.
        MapLayerType osm = type.isWinter() ? MapLayerType.MIRORIX_OSM_WINTER : MapLayerType.MIRORIX_OSM;
        Tile tile = new Tile(x, y, z);
        return tileSource.hasOfflineTile(type, tile) && tileSource.hasOfflineTile(osm, tile);
    }
}
