package de.mirorix.activities;

import android.os.Bundle;

import com.outdooractive.framework.menu.MenuTreeNode;

import de.mirorix.deeplink.ActivityHelper;
import de.mirorix.fragments.GroupedMenuFragment;
import de.mirorix.ui.FragmentContainerActivity;

/**
 * Shows a menu tree (extra "menu_tree") as grouped list and returns the choice as result
 * "menu_tree": with "auto_finish_selection" (default) the tapped entry, which ends the screen;
 * otherwise the whole tree with its checked entries once the user leaves the screen.
 * "single_selection" allows one checked entry only, "hide_single_root" skips a lone top group,
 * "actionbar_subtitle" is shown below the title, and "ooi" is handed back with the result.
 */
public class GroupedMenuActivity extends FragmentContainerActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        MenuTreeNode menuTree = getIntent().getParcelableExtra("menu_tree");
        String title = ActivityHelper.readHeaderText(this);
        // Header text from the link wins, and the tree's own title is used only without it.
        if (title == null && menuTree != null)
        {
            title = menuTree.getTitle();
        }
        if (title != null)
        {
            setToolbarTitle(title);
        }
        if (getIntent().hasExtra("actionbar_subtitle"))
        {
            setToolbarSubtitle(getIntent().getStringExtra("actionbar_subtitle"));
        }

        // This runs on first creation only; a recreated screen gets its restored fragment.
        if (savedInstanceState == null)
        {
            GroupedMenuFragment fragment = new GroupedMenuFragment();
            // The extras are handed over as they are, including "menu_tree" and the selection
            // options. An intent without extras still gives the fragment a bundle.
            fragment.setArguments(getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle());
            showFragment(fragment);
        }
    }
}
