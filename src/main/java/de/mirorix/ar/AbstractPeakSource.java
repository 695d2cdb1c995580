package de.mirorix.ar;

import android.location.Location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Source of the items of the augmented reality screen for the current position. Items are loaded
 * on first use and again after the position moved farther than {@link #getMaxDistance()}.
 */
public abstract class AbstractPeakSource {
    /** Position the items are loaded for. */
    protected Location currentLocation;
    /** Same as {@link #currentLocation}. */
    protected Location location;
    private Location loadedFor;
    private List<ArOverlayItem> items;

    /**
     * Takes the new position; true if the items have to be loaded (again) for it.
     */
    public synchronized boolean updateLocation(Location newLocation) {
        currentLocation = newLocation;
        location = newLocation;
        // The items reload when none are loaded or the position moved beyond the limit. loadedFor
        // changes only on a reload, so the distance is measured from the last load, and small
        // moves add up. A true result does not clear the items, and getItems loads only when they
        // are null, so the caller must call clearItems.
        if (items == null || loadedFor == null || loadedFor.distanceTo(newLocation) > getMaxDistance()) {
            loadedFor = newLocation;
            return true;
        }
        return false;
    }

    /**
     * The items for the current position, nearest first and at most {@link #getMaxPeaks()};
     * loads them if needed (call off the main thread).
     */
    public synchronized List<ArOverlayItem> getItems() {
        // Before any position is known, nothing is loaded and items stay null, so a later call
        // still loads.
        if (items == null && currentLocation != null) {
            List<ArOverlayItem> loaded = loadPeaks();
            // A null result counts as empty. The copy keeps the sort from changing the subclass's
            // list.
            items = loaded != null ? new ArrayList<>(loaded) : new ArrayList<ArOverlayItem>();
            Collections.sort(items, new Comparator<ArOverlayItem>() {
                @Override
                public int compare(ArOverlayItem a, ArOverlayItem b) {
                    return Float.compare(a.getDistance(), b.getDistance());
                }
            });
            if (items.size() > getMaxPeaks()) {
                // The copy lets the dropped tail go instead of keeping the full backing list.
                items = new ArrayList<>(items.subList(0, getMaxPeaks()));
            }
        }
        // Once loaded, every caller gets the same internal list.
        return items != null ? items : new ArrayList<ArOverlayItem>();
    }

    public synchronized int getItemCount() {
        return items != null ? items.size() : 0;
    }

    public synchronized void clearItems() {
        items = null;
    }

    /**
     * Loads the items; by default those of {@link #createItems()}.
     */
    protected List<ArOverlayItem> loadPeaks() {
        return createItems();
    }

    protected List<ArOverlayItem> createItems() {
        return new ArrayList<>();
    }

    protected int getMaxPeaks() {
        // By default there is no cap.
        return Integer.MAX_VALUE;
    }

    /**
     * Meters the position may move before the items are loaded again.
     */
    protected int getMaxDistance() {
        return 1000;
    }
}
