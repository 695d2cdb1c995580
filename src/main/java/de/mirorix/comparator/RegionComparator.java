package de.mirorix.comparator;

import de.mirorix.objects.Region;

import java.util.Comparator;
import java.util.Locale;

/**
 * Orders the regions found for a search text: names that start with the text first, then names
 * with a word starting with it, then the rest; alphabetically within each group.
 */
public class RegionComparator implements Comparator<Region> {

    private final String query;
    private final LocaleStringComparator byName = new LocaleStringComparator();

    public RegionComparator(String query) {
        // The query is trimmed and lowercased once, in the same locale as the names in rank().
        this.query = query != null ? query.trim().toLowerCase(Locale.getDefault()) : "";
    }

    private int rank(Region region) {
        String name = region.getName() != null ? region.getName().toLowerCase(Locale.getDefault()) : "";
        // An empty query puts every region in rank 0, so only the names decide.
        if (query.length() == 0) {
            return 0;
        }
        if (name.startsWith(query)) {
            return 0;
        }
        // Rank 1 is for a word after a space or hyphen that starts with the query: "bad tölz"
        // matches "tö" through " tö".
        return name.contains(" " + query) || name.contains("-" + query) ? 1 : 2;
    }

    @Override
    public int compare(Region first, Region second) {
        int result = Integer.compare(rank(first), rank(second));
        // Regions of equal rank are ordered by name, with case ignored.
        return result != 0 ? result : byName.compare(first.getName(), second.getName());
    }
}
