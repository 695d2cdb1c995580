package de.mirorix.filter;

import de.mirorix.objects.TreeType;

/**
 * The activity hosting a what/where filter ({@link BaseWwFilterFragment}) carries out what the
 * user asks for in it.
 */
public interface FilterCallbacks
{
    void onResetFilter();

    void onRequestUserLocation();

    void onClearUserLocation();

    void onOpenCategorySelection(String title, TreeType treeType);

    void onOpenRegionSelection(String categoryIds, TreeType treeType, String regionId);

    /**
     * The whole what/where state comes in one call, with the category ids passed as a single
     * string.
     */
    void onSearch(String searchText, String categoryIds, String categoryName, TreeType treeType, String regionId,
                  String regionBoundingBox);
}
