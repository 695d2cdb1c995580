package de.mirorix.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.outdooractive.framework.menu.MenuTreeNode;

import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.fragments.EditImageFragment;
import de.mirorix.ui.FragmentContainerActivity;

/**
 * Edits one image of a photo selection (extras "image", "imageIndex", "imageIsPrimary",
 * "showSourceInfo") in an {@link EditImageFragment}, which returns the edited image. The menu
 * offers to delete the image instead: the result then carries "deleteImage" and "imageIndex".
 */
public class EditImageActivity extends FragmentContainerActivity
{
    /**
     * Menu id of the delete entry; it is the only item this screen adds.
     */
    private static final int MENU_DELETE = 1;

    /** The licenses an image can be published under: id, name (short name). */
    private static final Object[][] LICENSES = {
        {1, "Creative Commons Zero (CC0)"},
        {2, "Creative Commons Namensnennung (CC-BY)"},
        {3, "Creative Commons Namensnennung, Weitergabe unter gleichen Bedingungen (CC-BY-SA)"},
        {4, "Creative Commons Namensnennung, keine Bearbeitung (CC-BY-ND)"},
        {5, "Creative Commons Namensnennung, nicht kommerziell (CC-BY-NC)"},
        {6, "Creative Commons Namensnennung, nicht kommerziell, Weitergabe unter gleichen Bedingungen (CC-BY-NC-SA)"},
        {7, "Creative Commons Namensnennung, nicht kommerziell, keine Bearbeitung (CC-BY-NC-ND)"},
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setToolbarTitleRes(R.string.Bild_Titel);

        // This runs only on first creation; after a recreation the fragment manager brings back
        // the fragment it had.
        if (savedInstanceState == null)
        {
            // The arguments are a copy of the extras, so adding the license menu leaves the
            // intent's extras untouched. Without extras, the fragment still gets a bundle.
            Bundle args = getIntent().getExtras() != null ? new Bundle(getIntent().getExtras()) : new Bundle();
            args.putParcelable("menu_tree", createLicenseMenu());
            EditImageFragment fragment = new EditImageFragment();
            fragment.setArguments(args);
            showFragment(fragment);
        }
    }

    /** The license choice: "no statement" (id -1) and the licenses as top-level entries. */
    private MenuTreeNode createLicenseMenu()
    {
        // Root id -2 and "no statement" id -1 lie outside the license ids 1 to 7, so neither can
        // be taken for a license.
        MenuTreeNode root = new MenuTreeNode(null, -2);
        root.addChild(new MenuTreeNode(getString(R.string.Keine_Angabe), -1));
        for (Object[] license : LICENSES)
        {
            // The casts follow the row layout {id, name}; a row of another shape throws
            // ClassCastException.
            root.addChild(new MenuTreeNode((String) license[1], (Integer) license[0]));
        }
        return root;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        menu.add(Menu.NONE, MENU_DELETE, Menu.NONE, R.string.Bild_loeschen);
        // Calling super keeps the menu items the base screen adds.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == MENU_DELETE)
        {
            Intent result = new Intent();
            result.putExtra("deleteImage", true);
            // The index is -1 when the intent carried none.
            result.putExtra("imageIndex", getIntent().getIntExtra("imageIndex", -1));
            setResult(RESULT_OK, result);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
