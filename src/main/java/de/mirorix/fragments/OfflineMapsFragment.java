/*
 * Lists offline-saved maps, opens a tapped entry in the map activity at its stored camera, and
 * offers add and multi-select delete. onAttach requires the host to implement MapsEntryListener,
 * and deleted entries are handed to that listener rather than removed here. The edit menu item
 * starts an action mode whose callbacks switch the list into multi-select mode and route delete,
 * select-all and deselect-all.
 */
package de.mirorix.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.android.gms.maps.model.CameraPosition;

import de.mirorix.activities.GMapActivity;
import de.mirorix.adapter.BaseFavoriteAdapter;
import de.mirorix.adapter.OfflineMapAdapter;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.saveoffline.OfflineEntryManager;

import java.util.Set;

/**
 * Liste für offline gespeicherte Karten.
 */
public class OfflineMapsFragment extends RecyclerFragment<OfflineEntryManager.OfflineMapEntry> implements ActionMode.Callback {

    /** Call-back. */
    private MapsEntryListener entryListener;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so the add and edit menus below are put into the host's options menu.
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement the listener fails here, with a message naming the
            // host.
            entryListener = (MapsEntryListener) context;
        } catch (final ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement IMapsEntryListener");
        }
    }

    @Override
    public void onDetach() {
        entryListener = null;
        super.onDetach();
    }

    /**
     * Öffnet die Karte an der gespeicherten {@link CameraPosition}.
     *
     * @param entry
     *         .
     */
    @Override
    public void onItemClicked(final OfflineEntryManager.OfflineMapEntry entry) {
        super.onItemClicked(entry);

        // check entry
        if (entry == null || entry.id == null || entry.id.startsWith("old_") || entry.center == null) {
            // Taps do nothing for a null entry, a missing id or center, or an id with the "old_"
            // prefix.
            return;
        }

        // call map activity
        final Intent intent = new Intent(getContext(), GMapActivity.class);
        // Builds the camera from the stored center, zoom, bearing and tilt, and passes it along
        // with the layer names as extras.
        intent.putExtra("map_camera_position", CameraPosition.builder().target(entry.center).zoom(entry.zoom).bearing(entry.bearing).tilt(entry.tilt).build());
        intent.putExtra("map_layer_names", entry.mapLayerNames);
        startActivity(intent);
    }

    /**
     * Setzt die angezeigten Einträge.
     *
     * @param maps
     *         .
     */
    public void setSelection(final Set<OfflineEntryManager.OfflineMapEntry> maps) {
        // Replaces the whole displayed list with the given set.
        setItems(maps);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        inflater.inflate(R.menu.add_menu, menu);
        inflater.inflate(R.menu.edit_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        // Edit is offered only when the list has entries to select.
        menu.findItem(R.id.edit_menu_item).setVisible(hasItems());
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Add opens the map activity with no extras. Edit starts the action mode and still
        // forwards to super, whose result is returned, as it is for every other item.
        boolean result = true;
        if (item.getItemId() == R.id.add_menu_item) {
            startActivity(new Intent(this.getContext(), GMapActivity.class));
        } else {
            if (item.getItemId() == R.id.edit_menu_item) {
                startActionMode(this, R.string.Bearbeiten);
            }
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /* --- ActionMode.Callback --- */

    @Override
    public boolean onCreateActionMode(final ActionMode mode, final Menu menu) {
        // Turns on multi-select and reuses the detail list's action menu with download, copy, move
        // and remove taken out. Select-all and deselect-all are moved to the overflow.
        setMultiSelectable(true);
        mode.getMenuInflater().inflate(R.menu.detaillisttabactivity_actionmode_menu, menu);
        menu.removeItem(R.id.detaillisttabactivity_actionmode_download);
        menu.removeItem(R.id.detaillisttabactivity_actionmode_copy);
        menu.removeItem(R.id.detaillisttabactivity_actionmode_move);
        menu.removeItem(R.id.detaillisttabactivity_actionmode_remove);
        menu.findItem(R.id.detaillisttabactivity_actionmode_select_all).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        menu.findItem(R.id.detaillisttabactivity_actionmode_deselect_all).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(final ActionMode mode, final Menu menu) {
        // Select-all shows only while not editing, and deselect-all only while something is
        // selected.
        menu.findItem(R.id.detaillisttabactivity_actionmode_select_all).setVisible(!isEditing());
        menu.findItem(R.id.detaillisttabactivity_actionmode_deselect_all).setVisible(hasSelection());
        return false;
    }

    @Override
    public boolean onActionItemClicked(final ActionMode mode, final MenuItem item) {
        boolean result = true;

        // --------------------------------------------------
        // DELETE
        // --------------------------------------------------
        if (item.getItemId() == R.id.detaillisttabactivity_actionmode_delete) {
            // With a selection, the taken entries go to the host listener and the mode ends.
            // Without one, a short toast reports that nothing was chosen and the mode stays open.
            if (hasSelection()) {
                final Set<OfflineEntryManager.OfflineMapEntry> entries = takeSelectedItems();
                if (entryListener != null) {
                    entryListener.onEntriesDeleted(entries);
                }
                mode.finish();
            } else {
                Toast.makeText(getActivity(), R.string.Sie_haben_keine_Auswahl_getroffen_, Toast.LENGTH_SHORT).show();
            }
        } else if (item.getItemId() == R.id.detaillisttabactivity_actionmode_select_all) {
            setSelectable(true);
        } else if (item.getItemId() == R.id.detaillisttabactivity_actionmode_deselect_all) {
            setSelectable(false);
        } else {
            // Returning false leaves unknown items to other handlers.
            result = false;
        }

        return result;
    }

    @Override
    public void onDestroyActionMode(final ActionMode mode) {
        // Leaving the action mode always switches multi-select off again.
        setMultiSelectable(false);
    }

    @Override
    protected BaseFavoriteAdapter<OfflineEntryManager.OfflineMapEntry> createAdapter(final Context context) {
        return new OfflineMapAdapter(context);
    }

    /** Call-back. */
    public interface MapsEntryListener {
        /**
         * Aufgerufen, wenn ausgewählte Karten gelöscht werden sollen.
         *
         * @param entries
         *         ausgewählte Karten.
         */
        void onEntriesDeleted(Set<OfflineEntryManager.OfflineMapEntry> entries);
    }
}
