package de.mirorix.maps;

import de.mirorix.actions.NetworkUtils;
import de.mirorix.application.AppConfig2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Holds the map groups of the app, which of them is the base map, which overlay layers are on,
 * and the content layer of the current map screen.
 */
public class MapManager {
    /**
     * Created lazily on first use; getInstance is synchronized so two threads can't build two
     * instances.
     */
    private static MapManager instance;

    private final MapLayerGroupList groups;
    /**
     * Layers that report isDetached are dropped the next time the list is walked, so they need no
     * explicit removal.
     */
    private final List<MapItemsLayer> itemsLayers = new ArrayList<>();
    /**
     * Never null: setMapLayer replaces null with an empty MapLayer2.
     */
    private MapLayer2 mapLayer = new MapLayer2();

    private MapManager() {
        groups = MapLayerFactory.buildLayers(AppConfig2.getSecondaryPrefs());
    }

    public static synchronized MapManager getInstance() {
        if (instance == null) {
            instance = new MapManager();
        }
        return instance;
    }

    public MapLayerGroupList getLayers() {
        return groups;
    }

    public void addLayer(MapItemsLayer layer) {
        itemsLayers.add(layer);
        // A new layer gets the current map layer and layer state at once instead of waiting for
        // the next change.
        layer.onMapLayerChanged(mapLayer);
        layer.onLayersChanged();
    }

    public int getGroupCount() {
        return groups.size();
    }

    public MapLayerGroup getGroup(int position) {
        return groups.get(position);
    }

    public MapLayerGroup getLayerGroup() {
        return groups.getSelectedGroup();
    }

    public void selectGroup(int position) {
        groups.select(position);
        notifyLayersChanged();
    }

    /**
     * Switches an overlay layer on or off; a layer of another group first makes that group the
     * base map.
     */
    public void selectChild(int groupPosition, int childPosition) {
        MapLayerGroup group = groups.get(groupPosition);
        // Read before select(groupPosition), which changes the group's state. A child of a group
        // that wasn't selected counts as off, so it is always switched on.
        boolean selected = group.isSelected() && group.getChild(childPosition).isSelected();
        groups.select(groupPosition);
        group.setChildSelected(childPosition, !selected);
        notifyLayersChanged();
    }

    public MapLayer2 getMapLayer() {
        return mapLayer;
    }

    public void setMapLayer(MapLayer2 layer) {
        // Keeps getMapLayer non-null for the items layers it is handed to.
        mapLayer = layer != null ? layer : new MapLayer2();
        mapLayer.applyTo(groups);
        // The iterator's remove lets detached layers be dropped during the walk without a
        // ConcurrentModificationException.
        Iterator<MapItemsLayer> it = itemsLayers.iterator();
        while (it.hasNext()) {
            MapItemsLayer itemsLayer = it.next();
            if (itemsLayer.isDetached()) {
                it.remove();
            } else {
                itemsLayer.onMapLayerChanged(mapLayer);
            }
        }
        notifyLayersChanged();
    }

    /**
     * The base map and its selected overlays that are available in the app's map context.
     */
    public List<MapLayer> getActiveLayers() {
        MapLayerGroup group = getLayerGroup();
        // With no selected group the result is an empty list, never null.
        return group != null ? group.getSelectedLayers(AppConfig2.getDefaultPrefs()) : new ArrayList<MapLayer>();
    }

    /**
     * Selects exactly the given layers again, e.g. after they were changed for a snapshot.
     */
    public void restoreLayers(List<MapLayer> layers) {
        // A null or empty list keeps the current selection and notifies no one.
        if (layers != null && !layers.isEmpty()) {
            new MapLayerNamesMapLayer(MapLayerType.toNames(layers)).applyTo(groups);
            notifyLayersChanged();
        }
    }

    public static boolean containsType(List<MapLayer> layers, MapLayerType type) {
        for (MapLayer layer : layers) {
            if (layer.getType() == type) {
                return true;
            }
        }
        return false;
    }

    public boolean isNetworkAvailable() {
        // Offline mode counts as no network even while connected.
        return NetworkUtils.isNetworkAvailable() && !AppConfig2.getDefaultPrefs().isOfflineMode();
    }

    private void notifyLayersChanged() {
        Iterator<MapItemsLayer> it = itemsLayers.iterator();
        while (it.hasNext()) {
            MapItemsLayer itemsLayer = it.next();
            if (itemsLayer.isDetached()) {
                it.remove();
            } else {
                itemsLayer.onLayersChanged();
            }
        }
    }
}
