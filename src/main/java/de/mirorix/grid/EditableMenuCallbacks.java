package de.mirorix.grid;

import de.mirorix.deeplink.MenuItem2;

/**
 * The activity hosting an {@link EditableMenuFragment}: it supplies the menu and renames or
 * deletes entries when the user asks for it in edit mode.
 */
public interface EditableMenuCallbacks
{
    MenuItem2 getRootMenuItem();

    /**
     * Called with the entry whose edit button was tapped. The host does the renaming.
     */
    void onRenameItem(MenuItem2 item);

    void onDeleteItem(MenuItem2 item);
}
