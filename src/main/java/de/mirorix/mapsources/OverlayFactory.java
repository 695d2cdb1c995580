package de.mirorix.mapsources;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import de.mirorix.maps.MapController;
import de.mirorix.maps.MapLayerType;
import de.mirorix.saveoffline.Tile;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Builds one tile layer that stacks the tiles of several layer types by their z-order.
 */
public class OverlayFactory {
    /**
     * Composed tiles are this size. Parts of other sizes are scaled to it.
     */
    private static final int TILE_SIZE = 256;
    private final TileSourceBase tileSource;
    private final List<MapLayerType> types;

    /**
     * A tile layer on a map: composes each tile from the stacked layer types.
     */
    public class TileLayer {
        public int getZOrder() {
            // Types are sorted ascending, so the last one has the highest z-order. This needs at
            // least one type.
            return types.get(types.size() - 1).getZOrder();
        }

        /**
         * PNG data of the tile, or null if none of the types has it.
         */
        public byte[] getTile(int x, int y, int zoom) {
            Tile tile = new Tile(x, y, zoom);
            List<byte[]> parts = new ArrayList<>();
            for (MapLayerType type : types) {
                // Types outside their zoom range are not loaded for this tile.
                if (type.getZoomRange().contains(zoom)) {
                    byte[] data = tileSource.loadTile(type, tile);
                    if (data != null) {
                        parts.add(data);
                    }
                }
            }
            if (parts.isEmpty()) {
                return null;
            }
            // A single part is returned as loaded, without decoding and re-encoding it.
            if (parts.size() == 1) {
                return parts.get(0);
            }
            Bitmap result = Bitmap.createBitmap(TILE_SIZE, TILE_SIZE, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);
            // Parts are drawn in ascending z-order, so higher types paint over lower ones.
            for (byte[] data : parts) {
                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                // Data that can't be decoded is left out of the stack.
                if (bitmap != null) {
                    canvas.drawBitmap(Bitmap.createScaledBitmap(bitmap, TILE_SIZE, TILE_SIZE, true), 0, 0, null);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // PNG keeps the transparency of the stacked layers; the quality value has no effect on
            // lossless PNG.
            result.compress(Bitmap.CompressFormat.PNG, 100, out);
            return out.toByteArray();
        }
    }

    public OverlayFactory(TileSourceBase tileSource, List<MapLayerType> types) {
        this.tileSource = tileSource;
        // A copy, so sorting doesn't reorder the caller's list.
        this.types = new ArrayList<>(types);
        Collections.sort(this.types, new Comparator<MapLayerType>() {
            @Override
            public int compare(MapLayerType a, MapLayerType b) {
                return a.getZOrder() - b.getZOrder();
            }
        });
    }

    public List<MapLayerType> getTypes() {
        return types;
    }

    /**
     * Puts a tile layer of the types on the map; the overlay takes it off again.
     */
    public Overlay create(final MapController mapController) {
        // The same layer object is kept so that remove takes exactly this one off.
        final TileLayer layer = new TileLayer();
        mapController.addTileLayer(layer);
        return new Overlay() {
            @Override
            public void remove() {
                mapController.removeTileLayer(layer);
            }
        };
    }
}
