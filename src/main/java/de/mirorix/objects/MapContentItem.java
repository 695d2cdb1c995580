package de.mirorix.objects;

import de.mirorix.framework.OAModel;

/**
 * A category shown on the map from the map content panel, with the tree it belongs to.
 */
@OAModel
public class MapContentItem {

    private final CategoryItem categoryItem;

    private final TreeType treeType;

    public MapContentItem(CategoryItem categoryItem, TreeType treeType) {
        this.categoryItem = categoryItem;
        this.treeType = treeType;
    }

    public CategoryItem getCategoryItem() {
        return categoryItem;
    }

    public TreeType getTreeType() {
        return treeType;
    }

    /**
     * Returns the same field as getTreeType.
     */
    public TreeType getType() {
        return treeType;
    }
}
