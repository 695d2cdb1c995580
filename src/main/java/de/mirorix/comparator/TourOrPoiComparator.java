package de.mirorix.comparator;

import de.mirorix.comparators.AlphabetComparator;
import de.mirorix.objects.TourOrPoi;

import java.util.Comparator;

/**
 * The order of a category's objects: top objects first, then the best search relevance, then
 * alphabetically.
 */
public class TourOrPoiComparator implements Comparator<TourOrPoi> {

    private final AlphabetComparator byTitle = new AlphabetComparator();

    @Override
    public int compare(TourOrPoi first, TourOrPoi second) {
        // The arguments are swapped so that true (a top object) sorts before false.
        int result = Boolean.compare(second.isTop(), first.isTop());
        if (result == 0) {
            // The arguments are swapped again, so a higher relevance comes first.
            result = Integer.compare(second.getSearchRelevance(), first.getSearchRelevance());
        }
        // Only full ties fall back to the title.
        return result != 0 ? result : byTitle.compare(first, second);
    }
}
