package de.mirorix.filter;

import de.mirorix.objects.TourOrPoi;

/**
 * The region filter of a list: only objects of the chosen region are listed; without a region all
 * objects are listed. The stored setting is one instance that takes new values through
 * {@link #set}.
 */
public class BasketResult
{
    private String regionId;
    private String regionName;

    public BasketResult()
    {
    }

    public BasketResult(String regionId, String regionName)
    {
        this.regionId = regionId;
        this.regionName = regionName;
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
        return regionId == null;
    }

    public void set(BasketResult other)
    {
        regionId = other != null ? other.regionId : null;
        regionName = other != null ? other.regionName : null;
    }

    public void clear()
    {
        regionId = null;
        regionName = null;
    }

    /** Whether the object lies in the region. */
    public boolean matches(TourOrPoi tourOrPoi)
    {
        return isEmpty() || (tourOrPoi.hasRegionIds() && tourOrPoi.getRegionIds().contains(regionId));
    }
}
