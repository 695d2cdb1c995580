package de.mirorix.objects;

import android.os.Handler;
import android.os.Looper;

import de.mirorix.fragments.TourListView;
import de.mirorix.framework.OAModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * The objects of a list screen, shared by its tabs (list, map, ...). It keeps all loaded
 * elements, the result of a search and of a filter, and tells its listeners about every change.
 * The objects shown are the filter result, else the search result, else all elements. The list
 * tasks change it from their background work; listeners always hear of changes on the UI thread.
 * Getters return copies.
 */
@OAModel
public class DetailListObjectContainer implements Iterable<TourOrPoi> {

    private final List<TourOrPoi> elements = new ArrayList<>();

    private final List<TourListView> listeners = new ArrayList<>();

    private List<TourOrPoi> searchResult;

    private List<TourOrPoi> filterResult;

    private Set<String> offlineSet = Collections.emptySet();

    public void addListener(TourListView listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Ids of the objects saved offline; added objects are marked by it.
     */
    public void setOfflineSet(Set<String> offlineSet) {
        // A null set becomes empty. Existing elements are marked again, but listeners are not
        // notified.
        this.offlineSet = offlineSet != null ? offlineSet : Collections.<String>emptySet();
        for (TourOrPoi element : elements) {
            markOffline(element);
        }
    }

    public boolean isEmpty() {
        return elements.isEmpty();
    }

    public TourOrPoi first() {
        return elements.isEmpty() ? null : elements.get(0);
    }

    public List<TourOrPoi> getElements() {
        // A copy, so callers cannot change the container. Iterating over it also tolerates changes
        // made during the loop.
        return new ArrayList<>(elements);
    }

    @Override
    public Iterator<TourOrPoi> iterator() {
        return getElements().iterator();
    }

    /**
     * Adds the object, replacing an element with the same id.
     */
    public void add(TourOrPoi element) {
        List<TourOrPoi> added = new ArrayList<>();
        added.add(element);
        addAll(added);
    }

    /**
     * Adds the objects, each replacing an element with the same id.
     */
    public void addAll(Collection<? extends TourOrPoi> newElements) {
        if (newElements == null || newElements.isEmpty()) {
            return;
        }
        // The shown objects are captured before the change so that notifyShown can work out which
        // of them disappeared.
        List<TourOrPoi> previous = getShownElements();
        for (TourOrPoi element : newElements) {
            if (element != null) {
                // Removing first keeps one element per id, and the replacing object goes to the
                // end. Only elements changes: an active search or filter result keeps its own
                // entries.
                removeSame(elements, element);
                markOffline(element);
                elements.add(element);
            }
        }
        notifyShown(previous);
    }

    /**
     * Adds only the objects that are published or the user's own tours.
     */
    public void addPublishedOrOwn(Collection<? extends TourOrPoi> newElements) {
        if (newElements == null) {
            return;
        }
        List<TourOrPoi> accepted = new ArrayList<>();
        for (TourOrPoi element : newElements) {
            if (element != null && (element.isPublished() || element.isOwnTour())) {
                accepted.add(element);
            }
        }
        addAll(accepted);
    }

    public void remove(TourOrPoi element) {
        List<TourOrPoi> removed = new ArrayList<>();
        removed.add(element);
        removeAll(removed);
    }

    public void removeAll(Collection<? extends TourOrPoi> oldElements) {
        List<TourOrPoi> previous = getShownElements();
        // An element is removed from all three lists, whether it is the same instance or has the
        // same id.
        for (TourOrPoi element : oldElements) {
            if (element != null) {
                removeSame(elements, element);
                removeSame(searchResult, element);
                removeSame(filterResult, element);
            }
        }
        notifyShown(previous);
    }

    public void clearElements() {
        List<TourOrPoi> previous = getShownElements();
        elements.clear();
        searchResult = null;
        filterResult = null;
        notifyShown(previous);
    }

    public boolean hasSearchResult() {
        return searchResult != null;
    }

    public List<TourOrPoi> getSearchResult() {
        return searchResult != null ? new ArrayList<>(searchResult) : null;
    }

    /**
     * @param result         The objects found, in the order of relevance.
     * @param filteredResult Those of them that pass the current filter.
     *                       A search that found nothing leaves no search result.
     */
    public void setSearchResult(Collection<TourOrPoi> result, Collection<TourOrPoi> filteredResult) {
        List<TourOrPoi> previous = getShownElements();
        if (result == null || result.isEmpty()) {
            // A search that found nothing drops a filter applied to the previous search. A filter
            // set without any search stays in place.
            if (searchResult != null) {
                filterResult = null;
            }
            searchResult = null;
        } else {
            searchResult = new ArrayList<>(result);
            // With no filtered result, the whole search result is shown.
            filterResult = filteredResult != null ? new ArrayList<>(filteredResult) : null;
        }
        notifyShown(previous);
    }

    public void clearSearchResult() {
        List<TourOrPoi> previous = getShownElements();
        searchResult = null;
        filterResult = null;
        notifyShown(previous);
    }

    public void setFilterResult(Collection<TourOrPoi> result) {
        List<TourOrPoi> previous = getShownElements();
        filterResult = result != null ? new ArrayList<>(result) : null;
        notifyShown(previous);
    }

    public void informListenerOnCategoryObjectsLoaded(List<Category> categories, TreeType treeType) {
        for (TourListView listener : listeners) {
            listener.showCategories(categories, treeType);
        }
    }

    /**
     * Hands the shown objects to every listener again, e.g. after a listener was added.
     */
    public void refreshListeners() {
        List<TourOrPoi> shown = getShownElements();
        for (TourListView listener : listeners) {
            // The same list is passed as both arguments, as in notifyShown.
            listener.showTours(shown, shown);
            listener.refresh();
        }
    }

    private List<TourOrPoi> getShownElements() {
        // Priority order: the filter result, then the search result, then all elements.
        return new ArrayList<>(filterResult != null ? filterResult : searchResult != null ? searchResult : elements);
    }

    /**
     * Listeners first drop the objects no longer shown (updateTours with them), then get all
     * shown objects (showTours).
     */
    private void notifyShown(List<TourOrPoi> previous) {
        final List<TourOrPoi> shown = getShownElements();
        final List<TourOrPoi> hidden = new ArrayList<>(previous);
        // Uses equals of the objects. Previous [A, B, C] with shown [A, C] leaves hidden [B].
        hidden.removeAll(shown);
        // Both lists are computed on the calling thread before posting, so later changes do not
        // alter what this notification reports.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // a list task's background work: the listeners (views) hear of it on the UI thread
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    notifyShown(shown, hidden);
                }
            });
            return;
        }
        notifyShown(shown, hidden);
    }

    private void notifyShown(List<TourOrPoi> shown, List<TourOrPoi> hidden) {
        for (TourListView listener : listeners) {
            // updateTours is only called when something disappeared. showTours is always called.
            if (!hidden.isEmpty()) {
                listener.updateTours(shown, hidden);
            }
            listener.showTours(shown, shown);
        }
    }

    private void markOffline(TourOrPoi element) {
        // An object without an id is never marked. Every other object is set explicitly, which
        // clears an earlier mark.
        element.setSavedOffline(element.getId() != null && offlineSet.contains(element.getId()));
    }

    /**
     * Removes the object itself and any element with its id.
     */
    private static void removeSame(List<TourOrPoi> list, TourOrPoi target) {
        if (list == null) {
            return;
        }
        String id = target.getId();
        for (Iterator<TourOrPoi> it = list.iterator(); it.hasNext(); ) {
            TourOrPoi element = it.next();
            // The identity check also removes the target when its id is null.
            if (element == target || (id != null && id.equals(element.getId()))) {
                it.remove();
            }
        }
    }
}
