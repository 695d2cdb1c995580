package de.mirorix.maps;

import de.mirorix.overlay.MapItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The content a map screen was opened for: which tile layers it turns on and which items it
 * shows. The plain layer changes no tile layer and shows every item.
 */
public class MapLayer2 {
    private final List<MapLayerType> layerTypes = new ArrayList<>();

    public MapLayer2() {
    }

    protected void addLayerTypes(List<MapLayerType> types) {
        for (MapLayerType type : types) {
            if (!layerTypes.contains(type)) {
                layerTypes.add(type);
            }
        }
    }

    public List<MapLayerType> getLayerTypes() {
        // The same list that applyTo and the subclasses work on.
        return layerTypes;
    }

    /**
     * True if only the named layers are to be shown, false if they are added to the selection.
     */
    protected boolean isExclusive() {
        return false;
    }

    /**
     * Selects the base map named by this layer (if any) and turns on its overlay layers.
     */
    public void applyTo(MapLayerGroupList groups) {
        // With no types or no groups, the selection stays unchanged.
        if (layerTypes.isEmpty() || groups.isEmpty()) {
            return;
        }
        // The first type in list order that names a group wins. If none does, the current base map
        // stays and only its overlays change.
        for (MapLayerType type : layerTypes) {
            int index = groups.indexOf(type);
            if (index >= 0) {
                groups.select(index);
                break;
            }
        }
        MapLayerGroup group = groups.getSelectedGroup();
        for (int i = 0; i < group.getChildCount(); i++) {
            MapLayer child = group.getChild(i);
            if (layerTypes.contains(child.getType())) {
                child.setSelected(true);
            } else if (isExclusive()) {
                child.setSelected(false);
            }
        }
    }

    public boolean accepts(MapItem item) {
        return true;
    }
}
