package de.mirorix.filter;

import de.mirorix.location.DistanceCalculator;
import de.mirorix.objects.TourOrPoi;

/**
 * The distance filter of a list: only objects within the chosen radius around the user's
 * position are listed; radius 0 lists all objects. The stored setting is one instance that takes
 * new values through {@link #set}.
 */
public class ListFilter
{
    /** The radii offered, in kilometres; 0 stands for no limit. */
    public static final int[] RADII_KM = {0, 5, 10, 25, 50, 100};

    private int radiusKm;

    public ListFilter()
    {
    }

    public ListFilter(int radiusKm)
    {
        this.radiusKm = radiusKm;
    }

    public int getRadiusKm()
    {
        return radiusKm;
    }

    public boolean isEmpty()
    {
        // Zero and any negative radius both mean no limit.
        return radiusKm <= 0;
    }

    public void set(ListFilter other)
    {
        // set(null) has the same effect as clear().
        radiusKm = other != null ? other.radiusKm : 0;
    }

    public void clear()
    {
        radiusKm = 0;
    }

    /** Whether the object lies within the radius around the user's position. */
    public boolean matches(TourOrPoi tourOrPoi)
    {
        // The radius in metres, 10 km giving 10000, compared with the object's distance from the
        // user's position.
        return isEmpty() || (tourOrPoi.hasGeolocation() && DistanceCalculator.distanceTo(tourOrPoi) <= radiusKm * 1000f);
    }

    @Override
    public boolean equals(Object o)
    {
        // Only the radius counts. ListFilterDialog relies on this to skip a choice that changes
        // nothing.
        return o instanceof ListFilter && ((ListFilter) o).radiusKm == radiusKm;
    }

    @Override
    public int hashCode()
    {
        return radiusKm;
    }
}
