package de.mirorix.api;

import android.content.Context;

import de.mirorix.objects.CategoryItem;
import de.mirorix.objects.TreeType;

/**
 * The root categories of the tree types, for the links that open a category.
 */
public class CategoryRootsManager {

    private final CategoryApi categoryApi;

    private CategoryRootsManager(CategoryApi categoryApi) {
        this.categoryApi = categoryApi;
    }

    /**
     * A new object on every call, but all of them share the one CategoryApi.
     */
    public static CategoryRootsManager getInstance(Context context) {
        return new CategoryRootsManager(CategoryApi.getInstance(context));
    }

    /**
     * Null when the tree type has no categories.
     */
    public CategoryItem getRoot(TreeType treeType) {
        // May fetch the tree on the calling thread when none is stored.
        return categoryApi.getCategory(treeType);
    }
}
