package de.mirorix.maps;

import android.content.Context;
import android.widget.ExpandableListView;

import java.util.ArrayList;
import java.util.List;

/**
 * List of the map groups and their overlay layers; taps change the selection right away, and
 * {@link #applyTo} tells whether it differs from the one the list was opened with.
 */
public class LayerSelection extends ExpandableListView {
    private MapLayerType initialGroupType;
    private final List<MapLayerType> initialLayers = new ArrayList<>();

    public LayerSelection(Context context) {
        super(context);
        setGroupIndicator(null);
    }

    /**
     * Records the group's type and selected overlays as the baseline that applyTo compares
     * against. A null group gives an empty baseline.
     */
    public void setMapType(MapLayerGroup group) {
        initialGroupType = group != null ? group.getType() : null;
        initialLayers.clear();
        if (group != null) {
            initialLayers.addAll(selectedChildTypes(group));
        }
        MapSelectionAdapter adapter = new MapSelectionAdapter(getContext(), this);
        setAdapter(adapter);
        // the current base map starts expanded
        MapManager manager = MapManager.getInstance();
        for (int i = 0; i < manager.getGroupCount(); i++) {
            // Groups are matched by identity, and a group without overlays is not expanded.
            if (manager.getGroup(i) == group && manager.getGroup(i).getChildCount() > 0) {
                expandGroup(i);
            }
        }
    }

    /**
     * True if the given group is not the one the list was opened with or its overlays changed.
     */
    public boolean applyTo(MapLayerGroup group) {
        // Without a group, the selection counts as changed only if the list was opened with one.
        if (group == null) {
            return initialGroupType != null;
        }
        // Types are compared by reference. The overlay lists must match in child order.
        return group.getType() != initialGroupType || !selectedChildTypes(group).equals(initialLayers);
    }

    /**
     * Types of the selected children, in child order.
     */
    private static List<MapLayerType> selectedChildTypes(MapLayerGroup group) {
        List<MapLayerType> types = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChild(i).isSelected()) {
                types.add(group.getChild(i).getType());
            }
        }
        return types;
    }
}
