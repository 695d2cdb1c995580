package de.mirorix.tools;

import de.mirorix.objects.TourOrPoi;

import java.util.Set;

/**
 * Screen of the content collector, told what the collector service finds.
 */
public interface CollectorListener {
    /**
     * CollectorConnection sets this as the service's listener once bound; the calls come from the
     * service.
     */
    void onElementsLoaded(Set<TourOrPoi> list);

    void onElementCollected(TourOrPoi poi);

    void onGoalReached();

    void onListCleared();
}
