package de.mirorix.filter;

import android.location.Location;

import com.outdooractive.framework.filter.ElementFilter;

import de.mirorix.objects.TourOrPoi;

/**
 * Builds the element filter of a {@link ListFilter}: objects within its radius around a position.
 */
public final class BoundingBoxFilter
{
    private BoundingBoxFilter()
    {
    }

    /**
     * @param listFilter the chosen radius
     * @param location the centre; without one the filter lets every object pass
     */
    public static ElementFilter<TourOrPoi> create(final ListFilter listFilter, final Location location)
    {
        return new ElementFilter<TourOrPoi>()
        {
            @Override
            public boolean matches(TourOrPoi tourOrPoi)
            {
                // With no radius, a null filter or no known centre, nothing is filtered out.
                if (listFilter == null || listFilter.isEmpty() || location == null)
                {
                    return true;
                }
                // Once the filter is active, objects without a position are left out.
                if (!tourOrPoi.hasGeolocation())
                {
                    return false;
                }
                float[] distance = new float[1];
                // distanceBetween writes the distance in metres into distance[0].
                Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                    tourOrPoi.getLatitude(), tourOrPoi.getLongitude(), distance);
                // The radius in metres: 25 km gives 25000.
                return distance[0] <= listFilter.getRadiusKm() * 1000f;
            }
        };
    }
}
