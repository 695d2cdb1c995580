package de.mirorix.filter;

import com.outdooractive.framework.filter.ElementFilter;

import de.mirorix.objects.TourOrPoi;

/**
 * Builds the element filter of a period filter ({@link FavoriteResult}).
 */
public final class FilterFactory
{
    private FilterFactory()
    {
    }

    /** Objects within the period; without a period every object passes. */
    public static ElementFilter<TourOrPoi> create(final FavoriteResult periodFilter)
    {
        return new ElementFilter<TourOrPoi>()
        {
            @Override
            public boolean matches(TourOrPoi tourOrPoi)
            {
                // A null filter or a null period passes everything, so matches is reached only
                // with a period set.
                return periodFilter == null || periodFilter.getDatePeriod() == null || periodFilter.matches(tourOrPoi);
            }
        };
    }

    /** The filter of a list's condition period, see {@link #create}. */
    public static ElementFilter<TourOrPoi> createFilter(FavoriteResult conditionFilter)
    {
        // The same as create; the condition filter gets no special treatment.
        return create(conditionFilter);
    }
}
