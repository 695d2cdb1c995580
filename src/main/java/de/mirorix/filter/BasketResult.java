package de.mirorix.filter;

import de.mirorix.objects.Region;
import de.mirorix.objects.TourOrPoi;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The region filter of a list: only objects of the chosen region or of a region below it are
 * listed; without a region all objects are listed. The stored setting is one instance that takes
 * new values through {@link #set}.
 */
public class BasketResult
{
    private String regionId;
    private String regionName;
    /**
     * Starts as the empty set so that matches never has to test for null.
     */
    private Set<String> regionIds = Collections.emptySet();

    public BasketResult()
    {
    }

    /** The region and every region below it. */
    public BasketResult(Region region)
    {
        this.regionId = region.getId();
        this.regionName = region.getName();
        // The HashSet keeps each id once, even if a region turns up twice in the tree.
        Set<String> ids = new HashSet<>();
        collect(region, ids);
        this.regionIds = ids;
    }

    /**
     * Walks depth first. For example, a region A with child B gives {A, B}, so an object tagged
     * only with B passes the filter of A.
     */
    private static void collect(Region region, Set<String> ids)
    {
        ids.add(region.getId());
        if (region.getRegion() != null)
        {
            for (Region sub : region.getRegion())
            {
                // Null entries in a sub-region list are skipped rather than followed.
                if (sub != null)
                {
                    collect(sub, ids);
                }
            }
        }
    }

    public String getRegionId()
    {
        return regionId;
    }

    public String getRegionName()
    {
        return regionName;
    }

    public boolean isEmpty()
    {
        // Emptiness depends on the id alone; a filter with no region lets everything pass.
        return regionId == null;
    }

    public void set(BasketResult other)
    {
        regionId = other != null ? other.regionId : null;
        regionName = other != null ? other.regionName : null;
        regionIds = other != null ? other.regionIds : Collections.<String>emptySet();
    }

    public void clear()
    {
        regionId = null;
        regionName = null;
        regionIds = Collections.emptySet();
    }

    /** Whether the object lies in the region or in a region below it. */
    public boolean matches(TourOrPoi tourOrPoi)
    {
        // With a region set, objects without region ids never pass.
        return isEmpty() || (tourOrPoi.hasRegionIds() && !Collections.disjoint(tourOrPoi.getRegionIds(), regionIds));
    }
}
