/*
 * Builds comparators that order TourOrPoi objects by a single date read from each object; every
 * factory method supplies only how that date is read, while the shared ByDate base class handles
 * missing dates, direction and ties. A date of 0 counts as missing and always sorts after any real
 * date, whatever the direction. Equal dates, or two missing ones, fall back to NameComparator's
 * title order.
 */
package de.mirorix.comparators;

import de.mirorix.actions.DateUtils2;
import de.mirorix.objects.NextDate;
import de.mirorix.objects.Skiresort;
import de.mirorix.objects.TourOrPoi;

import java.util.Comparator;
import java.util.List;

/**
 * Sort orders by a date of the objects, newest or next first. Objects without the date come last;
 * equal dates keep the alphabetical order.
 */
public class DateComparators {

    private DateComparators() {
    }

    private abstract static class ByDate implements Comparator<TourOrPoi> {
        private final NameComparator<TourOrPoi> byName = new NameComparator<>();
        private final boolean newestFirst;

        ByDate(boolean newestFirst) {
            this.newestFirst = newestFirst;
        }

        /** The date in milliseconds, 0 when the object has none. */
        protected abstract long dateOf(TourOrPoi tourOrPoi);

        @Override
        public int compare(TourOrPoi first, TourOrPoi second) {
            long a = dateOf(first);
            long b = dateOf(second);
            int result;
            // Boolean.compare ranks false before true, so with a = 0 and b = 5 the result is 1 and
            // the undated first object moves behind; when both are 0 the result is 0 and the name
            // decides.
            if (a == 0 || b == 0) {
                result = Boolean.compare(a == 0, b == 0);
            } else {
                // Swapping the arguments gives the descending order that newestFirst asks for.
                result = newestFirst ? Long.compare(b, a) : Long.compare(a, b);
            }
            return result != 0 ? result : byName.compare(first, second);
        }
    }

    /** The most recent snowfall first. */
    public static Comparator<TourOrPoi> byLastSnowfall() {
        return new ByDate(true) {
            @Override
            protected long dateOf(TourOrPoi tourOrPoi) {
                Skiresort skiresort = tourOrPoi.getSkiresort();
                // A missing ski resort or snow report yields 0, so such objects land at the end.
                return skiresort != null && skiresort.getSnow() != null
                        ? DateUtils2.parseToMillis(skiresort.getSnow().getLastSnowfall()) : 0;
            }
        };
    }

    /** The latest inspection first. */
    public static Comparator<TourOrPoi> byConditionDate() {
        return new ByDate(true) {
            @Override
            protected long dateOf(TourOrPoi tourOrPoi) {
                return DateUtils2.parseToMillis(tourOrPoi.getDayOfInspection());
            }
        };
    }

    /** The next event first. */
    public static Comparator<TourOrPoi> byEventDate() {
        return new ByDate(false) {
            @Override
            protected long dateOf(TourOrPoi tourOrPoi) {
                List<NextDate> dates = tourOrPoi.getNextDates();
                // Only the first entry of the next dates is read; a null or empty list, or a null
                // first entry, gives 0.
                return dates != null && !dates.isEmpty() && dates.get(0) != null
                        ? DateUtils2.parseToMillis(dates.get(0).getTimeFrom()) : 0;
            }
        };
    }
}
