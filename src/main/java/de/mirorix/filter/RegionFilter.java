package de.mirorix.filter;

import com.outdooractive.framework.filter.ElementFilter;

import de.mirorix.objects.TourOrPoi;

/**
 * Builds the element filter of a {@link BasketResult}: objects of the chosen region.
 */
public final class RegionFilter
{
    private RegionFilter()
    {
    }

    public static ElementFilter<TourOrPoi> create(final BasketResult regionFilter)
    {
        return new ElementFilter<TourOrPoi>()
        {
            @Override
            public boolean matches(TourOrPoi tourOrPoi)
            {
                // A null filter lets every object pass, as does an empty region through
                // BasketResult.matches.
                return regionFilter == null || regionFilter.matches(tourOrPoi);
            }
        };
    }
}
