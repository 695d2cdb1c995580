package de.mirorix.fragments;

import de.mirorix.objects.Region;

import java.util.List;

/**
 * The region list's form of {@link RegionListener}, with the region callbacks under its own names.
 */
public interface RegionsListener extends RegionListener
{
    void onRegionsLoaded(List<Region> filteredRegions, List<Region> allRegions);

    void onRegionsChanged();

    /**
     * Both RegionListener calls are passed on to the list's own names, so an implementer overrides
     * only onRegionsLoaded and onRegionsChanged.
     */
    @Override
    default void setRegions(List<Region> filteredRegions, List<Region> allRegions)
    {
        onRegionsLoaded(filteredRegions, allRegions);
    }

    @Override
    default void refresh()
    {
        onRegionsChanged();
    }
}
