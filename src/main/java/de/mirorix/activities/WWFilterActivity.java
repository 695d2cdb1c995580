/*
 * Hosts a filter fragment and serves as its FilterCallbacks. The fragment asks for a category, a
 * region or the user's position, and the activity opens a list dialog, the region chooser or the
 * permission request. It then writes the choice back through setCategory or setRegion. onSearch
 * turns the final choices into extras for DetailListTabActivity. Every callback looks the fragment
 * up in the container instead of holding it, so it reaches the current instance after a
 * recreation. Each write-back is skipped when no filter fragment is shown. categoryChoices links
 * the building of the category dialog to the reading of its result.
 */
package de.mirorix.activities;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.outdooractive.framework.dialogs.DialogUtils;
import com.outdooractive.framework.dialogs.ListDialogBuilder;
import com.outdooractive.framework.menu.MenuTreeNode;

import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.api.CategoryRootsManager;
import de.mirorix.application.PermissionRequester;
import de.mirorix.deeplink.ActivityHelper;
import de.mirorix.location.LocationTracker;
import de.mirorix.filter.BaseWwFilterFragment;
import de.mirorix.filter.FilterCallbacks;
import de.mirorix.objects.CategoryItem;
import de.mirorix.objects.TreeType;
import de.mirorix.ui.FragmentContainerActivity;
import de.mirorix.views.DialogFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * The what/where search: the user picks a category ("what") and a region or the own position
 * ("where"), optionally types a search text, and gets the object list. The category tree is
 * "treeType" (tours by default); "categoryRootId" preselects a category.
 */
public class WWFilterActivity extends FragmentContainerActivity implements FilterCallbacks
{
    /**
     * Request code that lets onActivityResult recognise the region chooser's answer.
     */
    private static final int REQUEST_REGION = 1;

    private TreeType treeType;
    /**
     * Flat list of the categories offered in the last category dialog; each menu node carries its
     * index in this list, which is how the dialog result maps back to a CategoryItem.
     */
    private List<CategoryItem> categoryChoices = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        String treeTypeName = getIntent().getStringExtra("treeType");
        // A missing extra falls back to tours; TreeType.valueOf throws IllegalArgumentException
        // for a name that is not an enum constant.
        treeType = treeTypeName != null ? TreeType.valueOf(treeTypeName) : TreeType.TOUR;
        String title = ActivityHelper.readHeaderText(this);
        setToolbarTitle(title != null ? title : getString(R.string.Suche));

        // The fragment is created only on a first start; after a recreation the fragment manager
        // restores it together with its choices.
        if (savedInstanceState == null)
        {
            CategoryItem root = CategoryRootsManager.getInstance(this).getRoot(treeType);
            // The preselected category's id(s) and name seed the fragment; when the tree or the
            // category is not found, nothing is preselected.
            CategoryItem preselected = root != null ? root.findById(getIntent().getStringExtra("categoryRootId")) : null;
            showFragment(BaseWwFilterFragment.create(treeType,
                preselected != null ? preselected.getIdOrChildIds() : null,
                preselected != null ? preselected.getName() : null, null, null));
        }
    }

    private BaseWwFilterFragment getFilterFragment()
    {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // Null when the container is empty or holds another fragment type; callers then skip their
        // write-back.
        return fragment instanceof BaseWwFilterFragment ? (BaseWwFilterFragment) fragment : null;
    }

    @Override
    public void onResetFilter()
    {
        BaseWwFilterFragment fragment = getFilterFragment();
        if (fragment != null)
        {
            // Reset clears both category and region, so a later search falls back to the whole
            // tree (see onSearch).
            fragment.setCategory(null, null);
            fragment.setRegion(null, null, null);
        }
    }

    @Override
    public void onRequestUserLocation()
    {
        // The region is set only in the completion callback of the location permission check. It
        // is the marker "useUserLocationAsRegion" rather than a real region id, and onSearch
        // resolves it to the last known location.
        checkPermissions(PermissionRequester.PermissionGroup.LOCATION, new PermissionRequester.OnPermissionsComplete()
        {
            @Override
            public void onPermissionsComplete()
            {
                BaseWwFilterFragment fragment = getFilterFragment();
                if (fragment != null)
                {
                    fragment.setRegion("useUserLocationAsRegion", getString(R.string.Aktuelle_Position), null);
                }
            }
        });
    }

    @Override
    public void onClearUserLocation()
    {
        BaseWwFilterFragment fragment = getFilterFragment();
        if (fragment != null)
        {
            fragment.setRegion(null, null, null);
        }
    }

    /** Offers the categories of the tree: the top categories as groups with their sub-categories. */
    @Override
    public void onOpenCategorySelection(String title, TreeType treeType)
    {
        CategoryItem root = CategoryRootsManager.getInstance(this).getRoot(treeType);
        if (root == null)
        {
            return;
        }
        // The list is rebuilt for each dialog, so the indices start at 0 and match the nodes built
        // below.
        categoryChoices = new ArrayList<>();
        MenuTreeNode menu = new MenuTreeNode(title, -2);
        // Two levels are offered: each top category becomes a group node and its direct children
        // become its entries. Ids with no CategoryItem are skipped and take no index.
        for (String groupId : root.getChildrenIds(false))
        {
            CategoryItem group = root.findById(groupId);
            if (group == null)
            {
                continue;
            }
            MenuTreeNode groupNode = addChoice(menu, group);
            for (String childId : group.getChildrenIds(false))
            {
                CategoryItem child = group.findById(childId);
                if (child != null)
                {
                    addChoice(groupNode, child);
                }
            }
        }
        showDialogWithCallback(ListDialogBuilder.create().setTitle(title).setMenuTree(menu)
                .setNegativeButton(R.string.Abbrechen).setCancelable(true),
            DialogFactory.wrap(new DialogUtils.ListCallback()
            {
                @Override
                public boolean onResult(int requestCode, DialogUtils.ResultType resultType, Intent data)
                {
                    // The selected id is the list index assigned by addChoice; the bounds check
                    // ignores any result that matches no stored choice.
                    int index = DialogUtils.getSelectedItemId(data);
                    BaseWwFilterFragment fragment = getFilterFragment();
                    if (resultType == DialogUtils.ResultType.ITEM_SELECTED && fragment != null
                        && index >= 0 && index < categoryChoices.size())
                    {
                        CategoryItem category = categoryChoices.get(index);
                        fragment.setCategory(category.getIdOrChildIds(), category.getName());
                    }
                    return true;
                }
            }));
    }

    private MenuTreeNode addChoice(MenuTreeNode parent, CategoryItem category)
    {
        // The third argument, the current list size, is the index the category will have after the
        // add below. For example, with three choices already stored the node gets 3, and
        // categoryChoices.get(3) returns this category. Reading the size after the add would give
        // an index one too high.
        MenuTreeNode node = new MenuTreeNode(category.getName(), category.getId(), categoryChoices.size());
        categoryChoices.add(category);
        parent.addChild(node);
        return node;
    }

    @Override
    public void onOpenRegionSelection(String categoryIds, TreeType treeType, String regionId)
    {
        // The current category ids, tree and region go to the chooser as extras; its answer comes
        // back in onActivityResult under REQUEST_REGION.
        Intent intent = new Intent(this, RegionChooserActivity.class);
        ActivityHelper.putHeaderResId(intent, R.string.Region_waehlen);
        intent.putExtra("categoryIds", categoryIds);
        intent.putExtra("treeType", treeType.name());
        intent.putExtra("selectedRegionId", regionId);
        startActivityForResult(intent, REQUEST_REGION);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        BaseWwFilterFragment fragment = getFilterFragment();
        if (requestCode == REQUEST_REGION && resultCode == RESULT_OK && data != null && fragment != null)
        {
            String regionId = data.getStringExtra("regionId");
            // The chooser's "useAllRegions" answer clears the region instead of being stored as an
            // id.
            if ("useAllRegions".equals(regionId))
            {
                fragment.setRegion(null, null, null);
            }
            else
            {
                fragment.setRegion(regionId, data.getStringExtra("regionName"), data.getStringExtra("regionBoundingBox"));
            }
        }
    }

    @Override
    public void onSearch(String searchText, String categoryIds, String categoryName, TreeType treeType, String regionId,
                         String regionBoundingBox)
    {
        Intent intent = new Intent(this, DetailListTabActivity.class);
        intent.putExtra("ACTIVITY_MODE", 10);
        intent.putExtra("treeType", treeType.name());
        // With no category chosen, the search covers the whole tree of the given type, using the
        // root's id(s) and name; that name also becomes the header.
        if (categoryIds == null)
        {
            CategoryItem root = CategoryRootsManager.getInstance(this).getRoot(treeType);
            categoryIds = root != null ? root.getIdOrChildIds() : null;
            categoryName = root != null ? root.getName() : null;
        }
        intent.putExtra("categoryIds", categoryIds);
        intent.putExtra("categoryName", categoryName);
        ActivityHelper.putHeaderText(intent, categoryName);
        if (searchText != null)
        {
            intent.putExtra("searchString", searchText);
        }
        // The position marker becomes the device's last known location as a parcelable extra; if
        // no location is known, the intent carries no region extra at all.
        if ("useUserLocationAsRegion".equals(regionId))
        {
            Location location = LocationTracker.getInstance().getLastLocation();
            if (location != null)
            {
                intent.putExtra("useUserLocationAsRegion", location);
            }
        }
        else if (regionId != null)
        {
            // A real region is passed as a one-element array together with its bounding box.
            intent.putExtra("regions", new String[] {regionId});
            intent.putExtra("regionBoundingBox", regionBoundingBox);
        }
        startActivity(intent);
    }
}
