package de.mirorix.images;

import android.location.Location;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;

import de.mirorix.activities.BaseActivity;
import de.mirorix.application.AppConfig2;
import de.mirorix.application.AppSettings;
import de.mirorix.filter.BasketResult;
import de.mirorix.filter.FavoriteResult;
import de.mirorix.filter.ListFilter;
import de.mirorix.filter.ListFilterDialog;
import de.mirorix.filter.PeriodFilterDialog;
import de.mirorix.filter.RegionFilterDialog;
import de.mirorix.objects.TreeType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * What an object list loads: the kind of list with its tree type, categories, basket or object
 * ids, search term and restrictions (regions, sources, ids), and which filter the list offers.
 * Conditions are filtered by period, other lists by distance or, where the app has a region
 * filter, by region; the filter values are the app's current filter settings.
 */
public class DetailListParams {

    public enum ListType {
        CATEGORY,
        FAVORITES,
        TRACKS,
        OBJECT_ID_LIST,
        COMMENTS
    }

    /**
     * A new instance is a category list until changed.
     */
    private ListType mode = ListType.CATEGORY;

    private TreeType treeType;

    private List<String> categoryIds = new ArrayList<>();

    private String categoryName;

    private boolean recursive;

    private String basketId;

    private List<String> objectIdList = new ArrayList<>();

    private String externalListSource;

    private String searchTerm;

    private String userId;

    private String[] objectIds;

    private String[] regionIds;

    private String[] sourceIds;

    private Location userLocation;

    private LatLng center;

    public ListType getMode() {
        return mode;
    }

    public DetailListParams setListType(ListType listType) {
        this.mode = listType;
        return this;
    }

    /**
     * Same as setListType.
     */
    public DetailListParams setType(ListType listType) {
        return setListType(listType);
    }

    public TreeType getTreeType() {
        return treeType;
    }

    public void setTreeType(TreeType treeType) {
        this.treeType = treeType;
    }

    /**
     * Comma separated ids: the categories of a category list, else the objects of an id list.
     */
    public DetailListParams setIds(String ids) {
        // Depends on the list type already set. Call setListType first, or the ids land in the
        // other list.
        if (mode == ListType.CATEGORY) {
            setCategoryIds(ids);
        } else {
            setObjectIdList(ids);
        }
        return this;
    }

    // categories

    public boolean hasCategoryIds() {
        return !categoryIds.isEmpty();
    }

    public List<String> getCategoryIds() {
        return categoryIds;
    }

    /**
     * @param ids Comma separated category ids; null or empty clears them.
     */
    public void setCategoryIds(String ids) {
        // Replaces the current ids rather than adding to them.
        categoryIds = splitIds(ids);
    }

    public void setCategoryId(String id) {
        // A null or empty id leaves the list empty.
        categoryIds = new ArrayList<>();
        if (!TextUtils.isEmpty(id)) {
            categoryIds.add(id);
        }
    }

    /**
     * Adds the (comma separated) category ids to those the list loads.
     */
    public DetailListParams addFilter(String ids) {
        for (String id : splitIds(ids)) {
            // An id already present is skipped, even one repeated within the same call.
            if (!categoryIds.contains(id)) {
                categoryIds.add(id);
            }
        }
        return this;
    }

    public boolean hasCategoryName() {
        return !TextUtils.isEmpty(categoryName);
    }

    /**
     * Name or tag of the category, used when no category id is given.
     */
    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    /**
     * Whether the subcategories of the categories are meant as well.
     */
    public void setRecursive(boolean recursive) {
        this.recursive = recursive;
    }

    // basket

    public boolean hasBasketId() {
        // Unlike the other has... checks, an empty basket id counts as set.
        return basketId != null;
    }

    public String getBasketId() {
        return basketId;
    }

    public void setBasketId(String basketId) {
        this.basketId = basketId;
    }

    // object id lists

    public boolean hasObjectIdList() {
        return !objectIdList.isEmpty();
    }

    public List<String> getObjectIdList() {
        return objectIdList;
    }

    /**
     * @param ids Comma separated ids of the objects to list.
     */
    public DetailListParams setObjectIdList(String ids) {
        objectIdList = splitIds(ids);
        return this;
    }

    public void setExternalObjectIds(String ids) {
        // Null or empty keeps the current ids, whereas setObjectIdList would clear them.
        if (!TextUtils.isEmpty(ids)) {
            setObjectIdList(ids);
        }
    }

    public boolean hasExternalListSource() {
        return !TextUtils.isEmpty(externalListSource);
    }

    /**
     * Address that answers the ids of the objects to list.
     */
    public String getExternalListSource() {
        return externalListSource;
    }

    public void setIdListRequest(String idListRequest) {
        this.externalListSource = idListRequest;
    }

    // search

    public boolean hasSearchTerm() {
        return !TextUtils.isEmpty(searchTerm);
    }

    /**
     * @return The URL-encoded search term.
     */
    public String getSearchTerm() {
        return searchTerm;
    }

    public boolean isSearch() {
        return hasSearchTerm();
    }

    public String getSearchString() {
        return searchTerm;
    }

    public void setSearchString(String searchString) {
        this.searchTerm = searchString;
    }

    // comments

    /**
     * The user whose comments are listed.
     */
    public String getCommentsKey() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    // restrictions of the loaded objects

    public boolean hasObjectIds() {
        // Null and empty arrays both count as no restriction; the same holds for regions and
        // sources.
        return objectIds != null && objectIds.length > 0;
    }

    public String[] getObjectIds() {
        return objectIds;
    }

    public DetailListParams setObjectIds(String[] objectIds) {
        this.objectIds = objectIds;
        return this;
    }

    public boolean hasRegionIds() {
        return regionIds != null && regionIds.length > 0;
    }

    public String[] getRegionIds() {
        return regionIds;
    }

    public void setRegions(String[] regionIds) {
        this.regionIds = regionIds;
    }

    public boolean hasSourceIds() {
        return sourceIds != null && sourceIds.length > 0;
    }

    public String[] getSourceIds() {
        return sourceIds;
    }

    public void setSourceIds(String[] sourceIds) {
        this.sourceIds = sourceIds;
    }

    // nearby search

    /**
     * True if the list is about the user's position instead of a chosen region.
     */
    public boolean isNearbySearch() {
        return userLocation != null;
    }

    public Location getPosition() {
        return userLocation;
    }

    public void setUserLocation(Location userLocation) {
        this.userLocation = userLocation;
    }

    public LatLng getCenter() {
        return center;
    }

    public void setCenter(LatLng center) {
        this.center = center;
    }

    // filters

    public boolean isFilterable() {
        // Comment lists never offer a filter, whatever the tree type.
        return mode != ListType.COMMENTS && (hasPeriodFilter() || hasListFilter() || hasRegionFilter());
    }

    /**
     * Conditions are listed for a period.
     */
    public boolean hasPeriodFilter() {
        // The period filter excludes the other two, so conditions get only the period filter.
        return treeType == TreeType.CONDITION;
    }

    public FavoriteResult getPeriodFilter() {
        return AppSettings.getFilterSettings().getPeriodFilter();
    }

    public boolean hasConditionFilter() {
        return hasPeriodFilter();
    }

    public FavoriteResult getConditionFilter() {
        return getPeriodFilter();
    }

    public boolean hasListFilter() {
        // The list and region filters exclude each other, and the app configuration picks one. For
        // example, with the region filter included, a non-condition list gets only the region
        // filter, and getListFilter returns null.
        return !hasPeriodFilter() && !AppConfig2.isIncludeRegionFilter();
    }

    public ListFilter getListFilter() {
        return hasListFilter() ? AppSettings.getFilterSettings().getListFilter() : null;
    }

    public boolean hasRegionFilter() {
        return !hasPeriodFilter() && AppConfig2.isIncludeRegionFilter();
    }

    public BasketResult getRegionFilter() {
        return hasRegionFilter() ? AppSettings.getFilterSettings().getRegionFilter() : null;
    }

    /**
     * True if a distance or region filter is set.
     */
    public boolean hasFilterSettings() {
        // The period filter is not considered here.
        ListFilter listFilter = getListFilter();
        BasketResult regionFilter = getRegionFilter();
        return (listFilter != null && !listFilter.isEmpty()) || (regionFilter != null && !regionFilter.isEmpty());
    }

    public PeriodFilterDialog createPeriodFilterDialog(BaseActivity activity) {
        return hasPeriodFilter() ? new PeriodFilterDialog(activity) : null;
    }

    public ListFilterDialog createListFilterDialog(BaseActivity activity) {
        return hasListFilter() ? new ListFilterDialog(activity) : null;
    }

    public RegionFilterDialog createRegionFilterDialog(BaseActivity activity) {
        return hasRegionFilter() ? new RegionFilterDialog(activity) : null;
    }

    /**
     * Splits on commas, trims each part and drops empty ones; " a, ,b," gives [a, b]. Null or
     * empty input gives an empty, modifiable list, never null.
     */
    private static List<String> splitIds(String ids) {
        List<String> result = new ArrayList<>();
        if (!TextUtils.isEmpty(ids)) {
            for (String id : Arrays.asList(ids.split(","))) {
                String trimmed = id.trim();
                if (!trimmed.isEmpty()) {
                    result.add(trimmed);
                }
            }
        }
        return result;
    }
}
