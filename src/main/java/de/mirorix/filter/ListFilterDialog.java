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
import de.mirorix.views.DialogFactory;

import java.util.Locale;

/**
 * Lets the user choose the radius of the distance filter ({@link ListFilter}).
 */
public class ListFilterDialog
{
    private final BaseActivity activity;

    public ListFilterDialog(BaseActivity activity)
    {
        this.activity = activity;
    }

    /**
     * Shows a single-choice list of radii with the current one checked. The callback fires only
     * when the user confirms a different radius.
     */
    public void show(final ListFilter current, final ResultCallback<ListFilter> callback)
    {
        // -2 is the id of the root node; the selectable children use their radius as id
        MenuTreeNode root = new MenuTreeNode(null, -2);
        // The category node with id -1 holds the selectable radii.
        MenuTreeNode category = new MenuTreeNode(activity.getString(R.string.Entfernung), -1);
        root.addChild(category);
        for (int radius : ListFilter.RADII_KM)
        {
            // Radius 0 is labelled "all", since it means no limit.
            String label = radius == 0 ? activity.getString(R.string.alle)
                : String.format(Locale.getDefault(), "%d km", radius);
            MenuTreeNode node = new MenuTreeNode(label, radius);
            node.setCheckable(true);
            // With no current filter, the "all" entry starts checked.
            node.setChecked(current != null ? current.getRadiusKm() == radius : radius == 0);
            category.addChild(node);
        }

        ListDialogBuilder builder = ListDialogBuilder.create().setPositiveButton(R.string.Filter_anwenden)
            .setNegativeButton(R.string.Abbrechen).setMenuTree(root).setCancelable(true);
        activity.showDialogWithCallback(builder, DialogFactory.wrap(new ListCallback()
        {
            @Override
            public boolean onDialogResult(int requestCode, ResultType result, Intent data)
            {
                if (result == ResultType.POSITIVE)
                {
                    // Any negative id, such as the category's -1, becomes radius 0, no limit.
                    int radius = Math.max(0, DialogUtils.getSelectedItemId(data));
                    ListFilter chosen = new ListFilter(radius);
                    // An unchanged radius is not reported. With a null current, every confirmed
                    // choice is reported, radius 0 included.
                    if (!chosen.equals(current))
                    {
                        callback.onResult(chosen);
                    }
                }
                return true;
            }
        }));
    }
}
