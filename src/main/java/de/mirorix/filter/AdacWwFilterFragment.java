/*
 * Builds a filter screen whose "what" selector lists the leaf categories of the current tree type,
 * and whose "where" field and OK button hand off to the base class's region dialog and search. The
 * base onCreate fills treeType and the preselected category and region from the arguments before
 * onCreateView uses them. Picking a category takes the id from the end of the item URL and stores
 * it with the title through setCategory, which then calls updateViews. The OK button searches
 * without free text.
 */
package de.mirorix.filter;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.mirorix.actions.DebugLog;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.api.CategoryApi;
import de.mirorix.deeplink.MenuItem2;
import de.mirorix.objects.CategoryItem;
import de.mirorix.objects.TreeType;
import de.mirorix.views.ADACSelectionView;
import de.mirorix.views.ADACTextButton;
import de.mirorix.views.CyclingIconButton;

import java.util.List;
import java.util.Locale;

public class AdacWwFilterFragment extends BaseWwFilterFragment implements CyclingIconButton.OnItemSelectedListener {

    private ADACSelectionView whatSelection;
    private ADACSelectionView whereSelection;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_adac_ww_filter, container, false);

        Configuration conf = getResources().getConfiguration();
        if (conf.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Landscape has a different background.
            view.setBackgroundResource(R.color.landscape_background_color);
        }

        ADACSelectionView whatTitle = (ADACSelectionView) view.findViewById(R.id.fragment_adac_ww_filter_what);
        // treeType is already set here because onCreate runs before onCreateView in the fragment
        // lifecycle.
        MenuItem2 rootItem = buildCategoryMenu(treeType);
        whatSelection = whatTitle;
        whatSelection.setNavigationMenu(rootItem);

        whatSelection.setSelectionListener(this);

        selectCurrentItem(rootItem);

        whereSelection = (ADACSelectionView) view.findViewById(R.id.fragment_adac_ww_filter_where);
        whereSelection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openWhereDialog();
            }
        });

        // Called only after whereSelection is assigned, because updateViews skips its work while
        // that field is still null.
        updateViews();

        ADACTextButton buttonOk = (ADACTextButton) view.findViewById(R.id.fragment_adac_ww_filter_button_ok);
        buttonOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Passes null as the search text, so the base search forwards only the selected
                // category, region and bounding box.
                search(null);
            }
        });

        return view;
    }

    /**
     * Restores the preselected category only when a child matches on both title and id. Otherwise
     * it falls back to index 0. The index counts every child, including ones whose title matched
     * but whose id did not.
     */
    private void selectCurrentItem(MenuItem2 rootItem) {
        if (categoryIds != null && categoryName != null) {
            int i = 0;
            for (MenuItem2 child : rootItem.getChildren()) {
                if (child.getTitle().equals(categoryName)) {
                    String categoryId = child.getUrl().substring(child.getUrl().lastIndexOf('/') + 1);
                    if (categoryId.equals(categoryIds)) {
                        whatSelection.setSelectedItemIndex(i);
                        return;
                    }
                }
                i++;
            }
        }
        whatSelection.setSelectedItemIndex(0);
    }

    private MenuItem2 buildCategoryMenu(TreeType treeType) {
        CategoryApi categoryApi = CategoryApi.getInstance(getActivity());
        List<CategoryItem> categories = categoryApi.getCategories(treeType);

        List<CategoryItem> leaves = CategoryItem.getLeaves(categories);
        DebugLog.logError(this.getClass(), leaves.size() + " leaves");
        MenuItem2 startItem = new MenuItem2("Tours", "submenu://" + leaves.size());
        for (CategoryItem category : leaves) {
            DebugLog.logError(this.getClass(), "Child: " + category.getName() + " " + category.getIconName());
            // Uses a fixed locale for lower-casing so that the enum name maps the same way under
            // every device locale. Under a Turkish locale, for example, "I" would lower-case to a
            // dotless i.
            String location = String.format("shortcut://%s/%s", treeType.name().toLowerCase(Locale.GERMAN), category.getId());
            MenuItem2 item = new MenuItem2(category.getName(), location, category.getIconName());
            startItem.addChild(item);
        }
        return startItem;
    }

    @Override
    public void resetFilter() {
        super.resetFilter();
        // The base method only notifies the host, so the visible selection is moved back to the
        // first category here.
        whatSelection.setSelectedItemIndex(0);
    }

    @Override
    public void updateViews() {
        // Null-checked because the base setCategory and setRegion call updateViews, and they may
        // run before this view is built.
        if (whereSelection != null) {
            // The region name is shown only when both the id and the name are set. Otherwise the
            // "choose region" prompt appears.
            if (regionName != null && regionId != null) {
                whereSelection.setSelectionText(regionName);
            } else {
                whereSelection.setSelectionText(getString(R.string.Region_waehlen));
            }
        }
    }

    @Override
    public void onItemSelected(int position, MenuItem2 item) {
        DebugLog.logError(this.getClass(), "Index: " + position + ". Item: " + item.getTitle());
        // Takes the same last URL segment as selectCurrentItem, so the stored categoryIds matches
        // what that method compares on the next creation.
        String id = item.getUrl().substring(item.getUrl().lastIndexOf('/') + 1);
        setCategory(id, item.getTitle());
    }
}
