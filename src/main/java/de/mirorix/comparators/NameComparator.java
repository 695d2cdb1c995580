package de.mirorix.comparators;

import de.mirorix.objects.Region;
import de.mirorix.objects.TourOrPoi;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

/**
 * Sorts by name in the alphabetical order of the device language (umlauts beside their base
 * letters, case ignored). Named items give their name; regions their name, objects their title.
 */
public class NameComparator<T> implements Comparator<T> {

    /**
     * Something with a name to sort by.
     */
    public interface Named {
        String getName();
    }

    private final Collator collator;

    public NameComparator() {
        collator = Collator.getInstance(Locale.getDefault());
        // Secondary strength ignores case but keeps accents apart, the same as
        // LocaleStringComparator.
        collator.setStrength(Collator.SECONDARY);
    }

    static String nameOf(Object item) {
        String name;
        // Named is checked first, so an item that implements it is sorted by getName() even if it
        // is a Region or TourOrPoi.
        if (item instanceof Named) {
            name = ((Named) item).getName();
        } else if (item instanceof Region) {
            name = ((Region) item).getName();
        } else if (item instanceof TourOrPoi) {
            name = ((TourOrPoi) item).getTitle();
        } else {
            name = item != null ? item.toString() : null;
        }
        // A null item or a null name sorts as "". Trimming keeps leading spaces from moving a name
        // to the front.
        return name != null ? name.trim() : "";
    }

    @Override
    public int compare(T first, T second) {
        return collator.compare(nameOf(first), nameOf(second));
    }
}
