/*
 * Defines what a screen listing tours or points of interest must offer: setting and showing
 * collections, selecting one, showing category trees, refreshing and updating. Its SortOrder enum
 * gives each sort mode a label resource and maps it to a tour comparator. For two modes it also
 * supplies an avalanche-region comparator.
 */
package de.mirorix.fragments;

import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.comparators.AlphabetComparator;
import de.mirorix.comparators.DateComparators;
import de.mirorix.comparators.InfoProvider;
import de.mirorix.comparators.NameComparator;
import de.mirorix.comparators.TourComparators;
import de.mirorix.objects.AvalancheReport;
import de.mirorix.objects.Category;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.objects.TreeType;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public interface TourListView {

    enum SortOrder {
        ALPHABET(R.string.Alphabet),
        MAP(R.string.Karte),
        DISTANCE(R.string.Entfernung),
        SEARCH_RELEVANCE(R.string.Suche),
        DURATION(R.string.Dauer),
        RANKING(R.string.Qualitaet),
        LENGTH(R.string.Strecke),
        DIFFICULTY(R.string.Schwierigkeit),
        DEPTH_OF_SNOW(R.string.Schneehoehe),
        LAST_SNOWFALL(R.string.Letzter_Schneefall),
        CONDITION_DATE(R.string.Datum),
        /**
         * CONDITION_DATE and EVENT_DATE share the same date label and differ only in the
         * comparator they select.
         */
        EVENT_DATE(R.string.Datum),
        PRICE(R.string.Preis),
        RECENT_LIST(R.string.Liste),
        AR(R.string.Live_Ansicht),
        /**
         * TEMPORARY carries 0 as its label, which refers to no string resource.
         */
        TEMPORARY(0)
        ;

        private int labelResId;

        SortOrder(int labelResId) {
            this.labelResId = labelResId;
        }

        /**
         * Matching ignores case, so "distance" yields DISTANCE. An unknown name, or a null name,
         * throws inside the try and gives null, so callers must check the result.
         */
        public static SortOrder fromName(String name) {
            SortOrder result = null;
            try {
                result = valueOf(name.toUpperCase(Locale.US));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        public int getLabelResId() {
            return labelResId;
        }

        /**
         * MAP, AR and TEMPORARY have no case here and return null. The raw Comparator is returned
         * unchecked as Comparator<TourOrPoi>.
         */
        public Comparator<TourOrPoi> getComparator() {
            Comparator comparator = null;
            switch (this) {
                case ALPHABET: comparator = new AlphabetComparator(); break;
                case SEARCH_RELEVANCE: comparator = TourComparators.bySearchRelevance(); break;
                case DISTANCE: comparator = InfoProvider.byDistance(); break;
                case DURATION: comparator = TourComparators.byDuration(); break;
                case RANKING: comparator = TourComparators.byRanking(); break;
                case LENGTH: comparator = TourComparators.byLength(); break;
                case DIFFICULTY: comparator = TourComparators.byDifficulty(); break;
                case DEPTH_OF_SNOW: comparator = TourComparators.bySnowDepth(); break;
                case LAST_SNOWFALL: comparator = DateComparators.byLastSnowfall(); break;
                case CONDITION_DATE: comparator = DateComparators.byConditionDate(); break;
                case EVENT_DATE: comparator = DateComparators.byEventDate(); break;
                case PRICE: comparator = TourComparators.byPrice(); break;
                case RECENT_LIST: comparator = TourComparators.byRecentList(); break;
            }
            return comparator;
        }

        /**
         * Only ALPHABET and DISTANCE sort avalanche regions; every other order returns null.
         */
        public Comparator<AvalancheReport.AvalancheRegion> getAvalancheComparator() {
            Comparator comparator = null;
            switch (this) {
                case ALPHABET: comparator = new NameComparator<>(); break;
                case DISTANCE: comparator = InfoProvider.byDistance(); break;
            }
            return comparator;
        }
    }

    /** The current date and time changed: time-dependent texts are shown again, see {@link #reset()}. */
    default void currentDateTime() {
        // By default this only calls reset, so an implementation that overrides only reset also
        // reacts to date changes.
        reset();
    }

    /** Shows the time-dependent content again. */
    default void reset() {
    }

    void setTours(Collection<TourOrPoi> tours);

    void showTours(Collection<TourOrPoi> tours, Collection<TourOrPoi> filteredTours);

    void selectTour(Collection<TourOrPoi> filteredTours, TourOrPoi selectedTour);

    void showCategories(List<Category> catRootList, TreeType treeType);

    void refresh();

    void updateTours(Collection<TourOrPoi> filteredTours, Collection<TourOrPoi> tours);
}
