package de.mirorix.actions;

import de.mirorix.fragments.TourListView;

/**
 * The start parameters of an object list: the tab named by the intent, else the map when the
 * list covers a region's bounding box, else the alphabetical list.
 */
public class ListParameters {

    private final String startTabKey;
    private String regionBoundingBox;

    public ListParameters(String startTabKey) {
        this.startTabKey = startTabKey;
    }

    public void setRegionBoundingBox(String regionBoundingBox) {
        this.regionBoundingBox = regionBoundingBox;
    }

    public String getRegionBoundingBox() {
        return regionBoundingBox;
    }

    public TourListView.SortOrder getSortOrder() {
        // A null key or a null result from fromName falls back to the rule below.
        TourListView.SortOrder order = startTabKey != null ? TourListView.SortOrder.fromName(startTabKey) : null;
        if (order == null) {
            // An empty bounding box counts as none.
            order = (regionBoundingBox != null && regionBoundingBox.length() > 0)
                    ? TourListView.SortOrder.MAP : TourListView.SortOrder.ALPHABET;
        }
        return order;
    }
}
