package de.mirorix.filter;

import android.content.Intent;

import com.outdooractive.framework.dialogs.DialogUtils;
import com.outdooractive.framework.dialogs.DialogUtils.ListCallback;
import com.outdooractive.framework.dialogs.DialogUtils.ResultType;
import com.outdooractive.framework.dialogs.ListDialogBuilder;
import com.outdooractive.framework.menu.MenuTreeNode;
import com.outdooractive.framework.util.ResultCallback;

import de.mirorix.activities.BaseActivity;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.api.OfflineDataManager;
import de.mirorix.api.RegionTreeManager;
import de.mirorix.objects.Region;
import de.mirorix.views.DialogFactory;

import java.util.List;

/**
 * Lets the user choose the region of the region filter ({@link BasketResult}) from the region
 * tree: the top regions are the groups; each group lists its top region and every region below
 * it, level by level as the region tree holds them.
 */
public class RegionFilterDialog
{
    private final BaseActivity activity;

    public RegionFilterDialog(BaseActivity activity)
    {
        this.activity = activity;
    }

    /**
     * The callback fires only when the user confirms another region, or "all regions" (an empty
     * result) while a region was set.
     */
    public void show(final BasketResult current, final ResultCallback<BasketResult> callback)
    {
        // As in ListFilterDialog, -2 marks the root.
        MenuTreeNode root = new MenuTreeNode(null, -2);
        int id = 0;
        // ids from 0 up: the list dialog takes an entry with id -1 for its "create new" entry
        MenuTreeNode all = new MenuTreeNode(activity.getString(R.string.Alle_Regionen), "", id++);
        all.setCheckable(true);
        // "All regions" starts checked when no region is set; its key is "", which the result
        // handler reads as no region.
        all.setChecked(current == null || current.isEmpty());
        root.addChild(all);
        // Held in a final variable so that the callback can resolve the chosen key to a region.
        final RegionTreeManager treeManager = OfflineDataManager.getInstance(activity).getUpdater();
        List<Region> regions = treeManager.getRegionTree();
        // Without a region tree the dialog offers only "all regions".
        if (regions != null)
        {
            for (Region region : regions)
            {
                // The group node itself is not checkable; its top region appears again as the
                // first entry inside it.
                MenuTreeNode group = new MenuTreeNode(region.getName(), region.getId(), id++);
                root.addChild(group);
                addRegion(group, region, current);
            }
        }

        ListDialogBuilder builder = ListDialogBuilder.create().setTitle(R.string.Region_waehlen)
            .setPositiveButton(R.string.Filter_anwenden).setNegativeButton(R.string.Abbrechen)
            .setMenuTree(root).setCancelable(true);
        activity.showDialogWithCallback(builder, DialogFactory.wrap(new ListCallback()
        {
            @Override
            public boolean onDialogResult(int requestCode, ResultType result, Intent data)
            {
                if (result == ResultType.POSITIVE)
                {
                    MenuTreeNode node = DialogUtils.getSelectedMenuTree(data);
                    // An empty key (the "all" entry) or an id the tree does not know gives an
                    // empty filter.
                    Region region = node == null || node.getKey() == null || node.getKey().isEmpty()
                        ? null : treeManager.findRegionById(node.getKey());
                    BasketResult chosen = region == null ? new BasketResult() : new BasketResult(region);
                    String currentId = current != null ? current.getRegionId() : null;
                    // The comparison uses region ids only and tolerates null; going from no region
                    // to "all regions" reports nothing.
                    if (currentId == null ? chosen.getRegionId() != null : !currentId.equals(chosen.getRegionId()))
                    {
                        callback.onResult(chosen);
                    }
                }
                return true;
            }
        }));
    }

    /** Adds the region's entry to the group, then those of the regions below it. */
    private static void addRegion(MenuTreeNode group, Region region, BasketResult current)
    {
        // Entry ids are the child index plus 1000 × (group id + 1): in group 1 the entries get
        // 2000, 2001 and so on, and in group 2 they get 3000 and up. This keeps them apart from
        // the group ids and from 0.
        MenuTreeNode node = new MenuTreeNode(region.getName(), region.getId(), group.getChildCount() + 1000 * (group.getId() + 1));
        node.setCheckable(true);
        node.setChecked(current != null && region.getId() != null && region.getId().equals(current.getRegionId()));
        group.addChild(node);
        // Regions further down are added to the same group depth first, so the group is one flat
        // list.
        if (region.getRegion() != null)
        {
            for (Region child : region.getRegion())
            {
                if (child != null)
                {
                    addRegion(group, child, current);
                }
            }
        }
    }
}
