package de.mirorix.maps;

import de.mirorix.overlay.MapItemsController;

/**
 * Connects the items on one map to the layer selection: the content layer filters the items,
 * and the avalanche layer, which has no tiles, is drawn by the items controller.
 */
public class MapItemsLayer {
    private final MapItemsController controller;
    private final MapLayerGroupList groups;

    public MapItemsLayer(MapItemsController controller, MapLayerGroupList groups) {
        this.controller = controller;
        this.groups = groups;
    }

    public void onMapLayerChanged(MapLayer2 mapLayer) {
        // The content layer itself serves as the item filter through accepts.
        controller.setFilter(mapLayer);
    }

    public void onLayersChanged() {
        MapLayerGroup group = groups.getSelectedGroup();
        // Only the selected group is searched. The avalanche layer is drawn only if that group has
        // it and it is selected; with no group, it is hidden.
        MapLayer avalanche = group != null ? group.findChild(MapLayerType.DUMMY_AVALANCHE_REPORT_LAYER) : null;
        controller.setAvalancheLayerShown(avalanche != null && avalanche.isSelected());
    }

    public boolean isDetached() {
        return controller.isDestroyed();
    }
}
