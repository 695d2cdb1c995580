/*
 * Builds an item filter from a category tree. The constructor walks each given category and its
 * subcategories depth-first, collecting their ids and the layer types named in their
 * comma-separated tags, and then registers those types through addLayerTypes, which drops
 * duplicates. accepts then lets through only tours or points whose category id was collected.
 */
package de.mirorix.maps;

import de.mirorix.objects.Category;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.overlay.MapItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Shows only tours and points of the given categories (and their subcategories) and turns on the
 * layers of the activities they are tagged with.
 */
public class CategoryFilter extends MapLayer2 {
    private final Set<String> categoryIds = new HashSet<>();

    public CategoryFilter(Category category) {
        this(Collections.singletonList(category));
    }

    public CategoryFilter(List<Category> categories) {
        List<MapLayerType> types = new ArrayList<>();
        for (Category category : categories) {
            collect(category, types);
        }
        addLayerTypes(types);
    }

    private void collect(Category category, List<MapLayerType> types) {
        if (category == null) {
            return;
        }
        categoryIds.add(category.getId());
        types.addAll(MapLayerType.fromCommaSeparated(category.getTag()));
        if (category.getCategory() != null) {
            for (Category sub : category.getCategory()) {
                collect(sub, types);
            }
        }
    }

    @Override
    public boolean accepts(MapItem item) {
        // If no ids were collected, for example from an empty list or only null categories, every
        // item passes, as do items that are not tours or points.
        if (categoryIds.isEmpty() || !(item instanceof TourOrPoi)) {
            return true;
        }
        return categoryIds.contains(((TourOrPoi) item).getCategoryid());
    }
}
