package de.mirorix.grid;

import de.mirorix.deeplink.MenuItem2;

/**
 * Receives the taps on the edit and delete buttons of an editable menu list row.
 */
public interface ListItemListener
{
    /**
     * Called with the entry of the row whose edit button was tapped.
     */
    void onEditClick(MenuItem2 item);

    void onDeleteClick(MenuItem2 item);
}
