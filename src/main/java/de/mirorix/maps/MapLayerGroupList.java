package de.mirorix.maps;

import java.util.ArrayList;

/**
 * The selectable map groups in the order the factory built them; exactly one of them is the
 * selected base map.
 */
public class MapLayerGroupList extends ArrayList<MapLayerGroup> {

    public void addGroup(MapLayerGroup group) {
        // The first group added is the initial base map.
        group.setSelected(isEmpty());
        add(group);
    }

    public int getSelectedIndex() {
        for (int i = 0; i < size(); i++) {
            if (get(i).isSelected()) {
                return i;
            }
        }
        // With nothing selected, index 0 is returned, so getSelectedGroup yields the first group.
        return 0;
    }

    public MapLayerGroup getSelectedGroup() {
        return isEmpty() ? null : get(getSelectedIndex());
    }

    public void select(int index) {
        // An index outside the list deselects every group.
        for (int i = 0; i < size(); i++) {
            get(i).setSelected(i == index);
        }
    }

    /**
     * This overload is more specific than ArrayList.indexOf(Object), so it is chosen for
     * MapLayerType arguments. Groups are matched by type identity.
     */
    public int indexOf(MapLayerType type) {
        for (int i = 0; i < size(); i++) {
            if (get(i).getType() == type) {
                return i;
            }
        }
        return -1;
    }
}
