/*
 * Carries one message type plus, depending on the factory, a list of elements or of categories.
 * The getters never return null, because absent data becomes an empty list. Each Type value has
 * exactly one factory.
 */
package de.mirorix.api;

import de.mirorix.objects.Category;
import de.mirorix.objects.TourOrPoi;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * One progress message of ElementLoaderTask for the list container, handled on the UI thread.
 */
public final class MarkerMapFragment {

    /**
     * Only ADD_ALL and ADD_PUBLISHED_OR_OWN carry elements, and only CATEGORIES_LOADED carries
     * categories.
     */
    public enum Type {
        CLEAR,
        ADD_ALL,
        ADD_PUBLISHED_OR_OWN,
        ON_TASK_UPDATED,
        CATEGORIES_LOADED,
        LOAD_CATEGORY_ICON
    }

    private final Type type;
    private final List<TourOrPoi> elements;
    private final List<Category> categories;

    private MarkerMapFragment(Type type, Collection<? extends TourOrPoi> elements, List<Category> categories) {
        this.type = type;
        // The elements are copied, so later changes to the caller's collection do not reach the
        // message. The categories list is kept as given.
        this.elements = elements != null ? new ArrayList<TourOrPoi>(elements) : Collections.<TourOrPoi>emptyList();
        this.categories = categories != null ? categories : Collections.<Category>emptyList();
    }

    public static MarkerMapFragment clear() {
        return new MarkerMapFragment(Type.CLEAR, null, null);
    }

    public static MarkerMapFragment addAll(Collection<? extends TourOrPoi> elements) {
        return new MarkerMapFragment(Type.ADD_ALL, elements, null);
    }

    public static MarkerMapFragment addPublishedOrOwn(Collection<? extends TourOrPoi> elements) {
        return new MarkerMapFragment(Type.ADD_PUBLISHED_OR_OWN, elements, null);
    }

    public static MarkerMapFragment taskUpdated() {
        return new MarkerMapFragment(Type.ON_TASK_UPDATED, null, null);
    }

    public static MarkerMapFragment categoriesLoaded(List<Category> categories) {
        return new MarkerMapFragment(Type.CATEGORIES_LOADED, null, categories);
    }

    public static MarkerMapFragment loadCategoryIcon() {
        return new MarkerMapFragment(Type.LOAD_CATEGORY_ICON, null, null);
    }

    public Type getType() {
        return type;
    }

    public List<TourOrPoi> getElements() {
        return elements;
    }

    public List<Category> getCategories() {
        return categories;
    }
}
