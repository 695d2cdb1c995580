/*
 * Builds the list sort orders: each factory method returns an anonymous ByValue that defines only
 * the primary comparison, and ByValue falls back to NameComparator's title order whenever that
 * comparison returns 0. Descending orders are made by passing the two objects to Integer.compare
 * or Double.compare in swapped order rather than by negating the result. byRecentList differs in
 * that it reads the recently opened IDs from AppSettings once, when the comparator is created, and
 * ranks objects by their position in that list.
 */
package de.mirorix.comparators;

import de.mirorix.application.AppSettings;
import de.mirorix.objects.Skiresort;
import de.mirorix.objects.TourOrPoi;

import java.util.Comparator;
import java.util.List;

/**
 * The sort orders of the object lists by a property of the objects. Equal values keep the
 * alphabetical order.
 */
public class TourComparators {

    private TourComparators() {
    }

    private abstract static class ByValue implements Comparator<TourOrPoi> {
        private final NameComparator<TourOrPoi> byName = new NameComparator<>();

        protected abstract int compareValues(TourOrPoi first, TourOrPoi second);

        @Override
        public int compare(TourOrPoi first, TourOrPoi second) {
            // Any nonzero primary result wins; only a tie reaches the title comparison, which
            // keeps the order stable and readable for equal values.
            int result = compareValues(first, second);
            return result != 0 ? result : byName.compare(first, second);
        }
    }

    /** Best match first. */
    public static Comparator<TourOrPoi> bySearchRelevance() {
        return new ByValue() {
            @Override
            protected int compareValues(TourOrPoi first, TourOrPoi second) {
                // Arguments are swapped so that higher relevance sorts first.
                return Integer.compare(second.getSearchRelevance(), first.getSearchRelevance());
            }
        };
    }

    /** Shortest duration first. */
    public static Comparator<TourOrPoi> byDuration() {
        return new ByValue() {
            @Override
            protected int compareValues(TourOrPoi first, TourOrPoi second) {
                return Integer.compare(first.getTime(), second.getTime());
            }
        };
    }

    /** Best rated first. */
    public static Comparator<TourOrPoi> byRanking() {
        return new ByValue() {
            @Override
            protected int compareValues(TourOrPoi first, TourOrPoi second) {
                return Double.compare(second.getRanking(), first.getRanking());
            }
        };
    }

    /** Shortest first. */
    public static Comparator<TourOrPoi> byLength() {
        return new ByValue() {
            @Override
            protected int compareValues(TourOrPoi first, TourOrPoi second) {
                return Double.compare(first.getLength(), second.getLength());
            }
        };
    }

    /** Easiest first. */
    public static Comparator<TourOrPoi> byDifficulty() {
        return new ByValue() {
            @Override
            protected int compareValues(TourOrPoi first, TourOrPoi second) {
                return Integer.compare(first.getDifficulty(), second.getDifficulty());
            }
        };
    }

    /** Most snow on the mountain first; ski resorts without snow report last. */
    public static Comparator<TourOrPoi> bySnowDepth() {
        return new ByValue() {
            @Override
            protected int compareValues(TourOrPoi first, TourOrPoi second) {
                // Swapped for descending depth; since missing reports give -1, they sort after
                // every depth of 0 or more.
                return Integer.compare(snowDepth(second), snowDepth(first));
            }
        };
    }

    private static int snowDepth(TourOrPoi tourOrPoi) {
        Skiresort skiresort = tourOrPoi.getSkiresort();
        // -1 stands for no ski resort or no snow report, below any real depth.
        return skiresort != null && skiresort.getSnow() != null ? skiresort.getSnow().getSnowfallTotalTop() : -1;
    }

    /** Cheapest first. */
    public static Comparator<TourOrPoi> byPrice() {
        return new ByValue() {
            @Override
            protected int compareValues(TourOrPoi first, TourOrPoi second) {
                return Double.compare(first.getPrice(), second.getPrice());
            }
        };
    }

    /** Most recently opened first; objects never opened last. */
    public static Comparator<TourOrPoi> byRecentList() {
        // Fetched once per call of byRecentList, not on each comparison.
        final List<String> recent = AppSettings.getInstance().getRecentObjects();
        return new ByValue() {
            @Override
            protected int compareValues(TourOrPoi first, TourOrPoi second) {
                return Integer.compare(rank(first), rank(second));
            }

            private int rank(TourOrPoi tourOrPoi) {
                // A lower index sorts first, e.g. index 0 before index 3; an ID not in the list
                // gets Integer.MAX_VALUE, so it follows every listed object, and two unlisted
                // objects tie and are ordered by title.
                int index = recent.indexOf(tourOrPoi.getId());
                return index >= 0 ? index : Integer.MAX_VALUE;
            }
        };
    }
}
