package de.mirorix.fragments;

import de.mirorix.objects.Region;

import java.util.List;

/**
 * A tab of the region chooser that shows the regions; the chooser hands it the regions once they
 * are loaded and asks it to refresh when they change.
 */
public interface RegionListener
{
    /**
     * @param filteredRegions the regions that hold content for the chosen categories
     * @param allRegions the whole region tree (its root regions)
     */
    void setRegions(List<Region> filteredRegions, List<Region> allRegions);

    /**
     * Called when the regions given to setRegions have changed and the tab should show them anew.
     */
    void refresh();
}
