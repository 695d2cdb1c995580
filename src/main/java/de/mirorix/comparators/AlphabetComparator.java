package de.mirorix.comparators;

import de.mirorix.objects.TourOrPoi;

/**
 * Sorts objects alphabetically by title.
 */
public class AlphabetComparator extends NameComparator<TourOrPoi> {
}
