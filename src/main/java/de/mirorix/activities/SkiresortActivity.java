package de.mirorix.activities;

import android.os.Bundle;

import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.api.CategoryRootsManager;
import de.mirorix.deeplink.ActivityHelper;
import de.mirorix.objects.CategoryItem;
import de.mirorix.objects.TreeType;

/**
 * The list of ski resorts: the object list of the whole ski resort category tree. With the extra
 * "snowreport" it shows the snow report of the resorts.
 */
public class SkiresortActivity extends DetailListTabActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Only a caller that gave no "treeType" gets the ski resort defaults, so a caller's own
        // tree and categories are kept.
        if (!getIntent().hasExtra("treeType"))
        {
            getIntent().putExtra("treeType", TreeType.SKIRESORT.name());
            getIntent().putExtra("ACTIVITY_MODE", 10);
            CategoryItem root = CategoryRootsManager.getInstance(this).getRoot(TreeType.SKIRESORT);
            // Without a loaded root no categories are passed.
            if (root != null)
            {
                getIntent().putExtra("categoryIds", root.getIdOrChildIds());
                getIntent().putExtra("categoryName", root.getName());
            }
        }
        if (ActivityHelper.readHeaderText(this) == null)
        {
            ActivityHelper.putHeaderResId(getIntent(), R.string.Skigebiete);
        }
        // Runs last, so the intent already holds the defaults and the header when the list screen
        // is set up.
        super.onCreate(savedInstanceState);
    }
}
