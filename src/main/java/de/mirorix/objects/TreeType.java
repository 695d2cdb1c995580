package de.mirorix.objects;

import de.mirorix.framework.OAModel;

/**
 * The category trees of the web API. The lower-case name is the tree's name in API paths
 * ("tour", "poi", ...).
 */
@OAModel
public enum TreeType {
    /**
     * The constant names, lower-cased, are the tree names in API paths, so renaming one changes
     * the requests.
     */
    TOUR(true),
    POI(true),
    HUT(true),
    OFFER(false),
    EVENT(false),
    CONDITION(false),
    SKIRESORT(true),
    TOPTIP(true);

    private final boolean listMode;

    TreeType(boolean listMode) {
        this.listMode = listMode;
    }

    /**
     * True if the list display of the web API carries what the lists of this tree show; offers,
     * events and conditions need their details (prices, dates, inspection day).
     */
    public boolean supportsListMode() {
        return listMode;
    }
}
