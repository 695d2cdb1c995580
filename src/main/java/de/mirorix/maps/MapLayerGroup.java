/*
 * A map layer that owns an ordered list of child layers and derives its combined state from which
 * children are selected: zoom ranges, download and cache flags, the list of active layers and the
 * overlay factories to draw. refreshLayers resets the group and its children. It then merges the
 * selected topo and historic children into the group, and merges selected OSM children with the
 * group. getSelectedLayers and getTileSources call it, so the merge follows the current selection.
 * Children are only appended, so their indices stay stable.
 */
package de.mirorix.maps;

import de.mirorix.application.MapContext;
import de.mirorix.mapsources.OfflineCoverage;
import de.mirorix.mapsources.OverlayFactory;
import de.mirorix.mapsources.TileSourceBase;

import java.util.ArrayList;
import java.util.List;

public class MapLayerGroup extends MapLayer {
    private ArrayList<MapLayer> children = new ArrayList<>();

    public MapLayerGroup(int nameResource,
            int descriptionResource,
            MapLayerType type,
            TileSourceBase tilesource) {
        super(nameResource, descriptionResource, type, tilesource);
    }

    /*
     * Returns the zoom range of this layer combined with the ranges of the
     * selected child layers
     */
    public MapPosition getCombinedZoomRange() {
        // Starts from the group's own range and widens it with each selected child, so a
        // deselected child never extends it.
        MapPosition position = getLayerZoomRange();

        for (MapLayer child : children) {
            if (child.isSelected()) {
                position = position.union(child.getLayerZoomRange());
            }
        }

        return position;
    }

    public void addChild(MapLayer layer) {
        children.add(layer);
    }

    public int getChildCount() {
        return children.size();
    }

    public MapLayer getChild(int i) {
        return children.get(i);
    }

    public MapLayer findChild(MapLayerType type) {
        for (MapLayer l : children) {
            // Returns the first child of that type, selected or not, or null if there is none.
            if (l.getType() == type) {
                return l;
            }
        }

        return null;
    }

    public void setChildSelected(int which, boolean isSelected) {
        MapLayer child = getChild(which);
        child.setSelected(isSelected);
        // Selecting or deselecting any child always marks the group itself selected; an index out
        // of range throws from the list.
        setSelected(true);
    }

    @Override
    public boolean isEnabled() {
        // Depends only on the type's active flag, not on the children.
        return getType().isActive();
    }

    /*
     * Returns true if this layer or at least one of the selected children is
     * downloadable
     */
    public boolean hasSelectedDownloadableChild() {
        if (isDownloadable()) {
            return true;
        }

        for (MapLayer l : children) {
            if (l.isSelected() && l.isDownloadable()) {
                return true;
            }
        }

        return false;
    }

    /*
     * Returns true if this layer or at least one of the selected children is
     * cached
     */
    public boolean hasSelectedCachedChild() {
        if (isCached()) {
            return true;
        }

        for (MapLayer l : children) {
            if (l.isSelected() && l.isCached()) {
                return true;
            }
        }

        return false;
    }

    public ArrayList<MapLayer> getSelectedLayers(MapContext mapContext) {
        ArrayList<MapLayer> list = new ArrayList<>();

        // An unavailable group returns an empty list without looking at its children; otherwise
        // the group comes first, then the selected, available children in list order.
        if (this.isAvailableIn(mapContext)) {
            list.add(this);

            for (int i = 0; i < getChildCount(); i++) {
                MapLayer child = getChild(i);
                if (child.isSelected() && child.isAvailableIn(mapContext)) {
                    list.add(child);
                }
            }
        }

        // Runs after the list is built, even when the list is empty.
        refreshLayers();

        return list;
    }

    public void refreshLayers() {
        // reset base layer
        this.reset();

        // Order matters here: the group is reset, absorbs a selected topo child and then a
        // selected historic child, and each of these is reset after being merged.
        MapLayer topo = this.findSelectedChild(MapLayerType.TOPO_LAYER);
        if (topo != null) {
            this.combineWith(topo);
            topo.reset();
        }

        MapLayer historic = this.findSelectedChild(MapLayerType.LIMES_LAYER_HISTORIC);
        if (historic != null) {
            this.combineWith(historic);
            historic.reset();
        }

        for (int i = 0; i < getChildCount(); i++) {
            MapLayer child = getChild(i);
            // Every child is reset here, including the topo and historic children already reset
            // above.
            child.reset();
            MapLayerType childLayerType = child.getType();
            if (child.isSelected()) {
                if (childLayerType == MapLayerType.MIRORIX_OSM
                        || childLayerType == MapLayerType.MIRORIX_OSM_WINTER) {
                    // The group has already absorbed topo and historic by this point, so OSM
                    // children combine with that merged group, not the bare base layer.
                    child.combineWith(this);
                }
            }
        }
    }

    public List<OverlayFactory> getTileSources() {

        refreshLayers();

        List<OverlayFactory> tileSources = new ArrayList<>();
        // The group's own factory goes first, followed by those of selected children in list
        // order.
        OverlayFactory key = getOverlayFactory();
        if (key != null) {
            tileSources.add(key);
        }

        for (int i = 0; i < getChildCount(); i++) {
            MapLayer child = getChild(i);
            if (child.isSelected()) {
                key = child.getOverlayFactory();
                // Like the group's own factory, a null factory from a selected child is skipped.
                if (key != null) {
                    tileSources.add(key);
                }
            }
        }
        return tileSources;
    }

    public List<OverlayFactory> getOverlayFactories() {
        return getTileSources();
    }

    public boolean isOpenStreetMapOnly() {
        return getType().isOsmBased();
    }

    /*
     * Zoom range of the non-OSM content: this layer and its selected children that are not
     * OSM base maps
     */
    public MapPosition getContentZoomRange() {
        MapPosition position = getLayerZoomRange();
        for (MapLayer child : children) {
            if (child.isSelected() && !child.getType().isOsmBased()) {
                // Unlike getCombinedZoomRange, this takes each child type's zoom range rather than
                // the child's layer zoom range, and skips OSM-based children.
                position = position.union(child.getType().getZoomRange());
            }
        }
        return position;
    }

    public OfflineCoverage getOfflineCoverage() {
        // Only the group's tile source is asked, for the group's type; the children are not
        // consulted.
        return getTileSource().getOfflineCoverage(getType());
    }

    private MapLayer findSelectedChild(MapLayerType type) {
        for (int i = 0; i < getChildCount(); i++) {
            MapLayer child = getChild(i);
            if (child.isSelected() && child.getType() == type) {
                return child;
            }
        }

        return null;
    }
}
