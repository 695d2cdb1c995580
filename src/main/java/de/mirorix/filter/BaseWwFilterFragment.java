/*
 * Holds the filter state shared by both filter screens: the tree type, the category id and name,
 * and the region id, name and bounding box. The static create method picks the subclass by menu
 * layout type and stores the selections as arguments, and onCreate reads them back. onAttach
 * requires the host activity to implement FilterCallbacks, and every action method forwards the
 * current state to it. The action methods do nothing while the fragment is detached. The setters
 * store the new values and then call the subclass's updateViews.
 */
package de.mirorix.filter;

import android.content.Context;
import android.os.Bundle;

import de.mirorix.actions.DebugLog;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.application.ListLayoutType;
import de.mirorix.fragments.BaseFragment;
import de.mirorix.objects.TreeType;

/**
 * WWFilterFragment keeps all information from the user. It also needs to get the callback from the region bundingbox
 * so, if there is an bundingBox this one must be fetched in onCreate()
 * 
 */
public abstract class BaseWwFilterFragment extends BaseFragment {

    protected TreeType treeType;

    /**
     * Category IDs.
     */
    protected String categoryIds = null;
    protected String regionId = null;
    protected String categoryName = null;
    protected String regionName = null;
    private String regionBoundingBox = null;

    /**
     * Creates the filter fragment matching the menu layout type ({@link ListLayoutType}).
     */
    public static BaseWwFilterFragment create(TreeType treeTyp, String selectedCategoryIds, String selectedCategoryName,
            String selectedRegionId, String selectedRegionName) {
        // ICONGRIDADAC selects the ADAC screen, and every other layout type selects the default
        // screen.
        ListLayoutType menuLayoutType = ListLayoutType.getMenuLayoutType();
        BaseWwFilterFragment fragment;
        switch (menuLayoutType) {
        case ICONGRIDADAC:
            fragment = new AdacWwFilterFragment();
            break;
        default:
            fragment = new DefaultWwFilterFragment();
            break;
        }

        // These keys are the ones onCreate reads. The bounding box key is not written here, so a
        // fragment made by create has a null bounding box until setRegion is called.
        Bundle args = new Bundle();
        args.putString("treeType", treeTyp.name());
        args.putString("selected_category_ids", selectedCategoryIds);
        args.putString("selected_category_name", selectedCategoryName);
        args.putString("selected_region_id", selectedRegionId);
        args.putString("selected_region_name", selectedRegionName);

        fragment.setArguments(args);
        return fragment;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();

        // Without arguments, treeType stays null and every selection stays null.
        if (args != null) {

            String treeTypeName = args.getString("treeType");
            // A missing tree type falls back to TOUR. A name that matches no constant makes
            // valueOf throw IllegalArgumentException.
            treeType = treeTypeName != null ? TreeType.valueOf(treeTypeName) : TreeType.TOUR;
            categoryIds = args.getString("selected_category_ids");
            categoryName = args.getString("selected_category_name");
            regionId = args.getString("selected_region_id");
            regionName = args.getString("selected_region_name");
            regionBoundingBox = args.getString("selected_region_bounding_box");
        }
        DebugLog.logError(this.getClass(), "OnCreate");
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement FilterCallbacks fails here with a ClassCastException
            // that names the activity.
            listener = (FilterCallbacks) activity;
        } catch (final ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement IWWFilterFragmentListener");
        }

    }

    @Override
    public void onDetach() {
        // Clearing the listener on detach turns every forwarding method into a no-op until the
        // fragment is attached again.
        listener = null;
        super.onDetach();

    }

    /**
     * Called by setCategory and setRegion after every state change, so subclasses must bring their
     * widgets in line with the fields.
     */
    protected abstract void updateViews();

    /**
     * Callback interface for the containing activity.
     */
    private FilterCallbacks listener;

    /**
     * Only notifies the host. The stored fields are left as they are, and subclasses reset their
     * own widgets after calling this.
     */
    public void resetFilter() {
        if (listener != null) {
            listener.onResetFilter();
        }

    }

    /**
     * Sets the category and refreshes the views.
     * 
     * @param categoryIds Category IDs
     * @param categoryName Name of the category
     */
    public final void setCategory(String categoryIds, String categoryName) {
        this.categoryIds = categoryIds;
        this.categoryName = categoryName;
        updateViews();
    }

    /**
     * Sets the region and its bounding box and refreshes the views.
     */
    public final void setRegion(String regionId, String regionName, String boundingBox) {
        this.regionId = regionId;
        this.regionName = regionName;
        this.regionBoundingBox = boundingBox;
        updateViews();
    }

    /**
     * @return Localized title for the category selection.
     */
    protected String getSelectionTitle() {
        // TOUR trees get the activity prompt, and every other tree type gets the generic category
        // prompt.
        return getString(treeType == TreeType.TOUR ? R.string.Aktivitaet_waehlen : R.string.Kategorie_waehlen);
    }

    /**
     * @return String resource of the find button label.
     */
    protected int getFindButtonLabel() {
        // Returns a string resource id rather than text, so callers can pass it straight to
        // setText.
        return treeType == TreeType.TOUR ? R.string.Touren_finden : R.string.Finden;
    }

    protected void requestLocation() {
        if (listener != null) {
            listener.onRequestUserLocation();
        }
    }

    protected void clearLocation() {
        if (listener != null) {
            listener.onClearUserLocation();
        }
    }

    protected void openWhatDialog() {
        if (listener != null) {
            listener.onOpenCategorySelection(getSelectionTitle(), treeType);
        }
    }

    protected void openWhereDialog() {
        if (listener != null) {
            // The current category is passed along so that the host can open region selection for
            // that category and tree type.
            listener.onOpenRegionSelection(categoryIds, treeType, regionId);
        }
    }

    protected void search(String searchText) {
        if (listener != null) {
            // searchText may be null; the ADAC screen always passes null.
            listener.onSearch(searchText, categoryIds, categoryName, treeType, regionId, regionBoundingBox);
        }
    }
}
