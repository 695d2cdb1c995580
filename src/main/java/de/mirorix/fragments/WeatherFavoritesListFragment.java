/*
 * Lists saved weather favourites in a recycler, with swipe-to-refresh and a contextual action mode
 * for selecting and deleting entries. The host activity must implement FavoritesListener; refresh,
 * delete and favourites without a usable location are all handed to it, while favourites with a
 * valid location open their detail screen directly. The edit menu item starts the action mode,
 * whose callbacks switch the list into multi-select and back.
 */
package de.mirorix.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import de.mirorix.adapter.BaseFavoriteAdapter;
import de.mirorix.adapter.WeatherFavoriteAdapter;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.application.PermissionRequester;
import de.mirorix.framework.SwipeRefreshFactory;
import de.mirorix.objects.WeatherFavorite;

import java.util.Collection;
import java.util.Set;

public class WeatherFavoritesListFragment extends RecyclerFragment<WeatherFavorite>
        implements SwipeRefreshLayout.OnRefreshListener, ActionMode.Callback {
    private FavoritesListener listener;
    /**
     * Kept separately because it can be set before the view exists; onCreateView applies it to the
     * refresh layout.
     */
    private boolean selectionEnabled;
    private SwipeRefreshLayout swipeRefreshLayout;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        selectionEnabled = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);

        // The refresh layout wraps the list and is returned as the fragment root.
        swipeRefreshLayout = SwipeRefreshFactory.create(root, container, this);
        swipeRefreshLayout.setEnabled(selectionEnabled);
        swipeRefreshLayout.setOnRefreshListener(this);
        return swipeRefreshLayout;
    }

    @Override
    protected BaseFavoriteAdapter<WeatherFavorite> createAdapter(Context context) {
        return new WeatherFavoriteAdapter(context);
    }

    @Override
    protected int getFooterTextRes() {
        return R.string.powered_by_MetGIS;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (FavoritesListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement IWeatherFavoritesListFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        listener = null;
        super.onDetach();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.edit_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The edit item shows only when there is more than one favourite.
        menu.findItem(R.id.edit_menu_item).setVisible(getItemCount() > 1);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handledMenu;
        if (item.getItemId() == R.id.edit_menu_item) {
            // Starts the action mode with this fragment as its callback.
            startSelectionMode(this, 0);
            handledMenu = true;
        } else {
            handledMenu = super.onOptionsItemSelected(item);
        }
        return handledMenu;
    }

    public void setSelectionEnabled(boolean enabled) {
        selectionEnabled = enabled;
        // Before the view is created, only the flag is stored.
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setEnabled(selectionEnabled);
        }
    }

    @Override
    public void onItemClick(final WeatherFavorite favorite) {
        super.onItemClick(favorite);

        // Local favourites ask for location permission first and are opened only from the
        // completion callback.
        if (favorite.isLocal()) {
            getPermissionRequester().request(PermissionRequester.PermissionGroup.LOCATION, new PermissionRequester.OnPermissionsComplete() {
                @Override
                public void onPermissionsComplete() {
                    openFavorite(favorite);
                }
            });
        } else {
            openFavorite(favorite);
        }
    }


    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Multi-select is on for exactly the life of the action mode; onDestroyActionMode switches
        // it off.
        setMultiSelectable(true);

        mode.getMenuInflater().inflate(R.menu.detaillisttabactivity_actionmode_menu, menu);

        //remove irrelevant items
        menu.removeItem(R.id.detaillisttabactivity_actionmode_download);
        // The shared action-mode menu is trimmed here to delete, select all and deselect all.
        menu.removeItem(R.id.detaillisttabactivity_actionmode_copy);
        menu.removeItem(R.id.detaillisttabactivity_actionmode_move);
        menu.removeItem(R.id.detaillisttabactivity_actionmode_remove);

        // Both selection items go to the overflow instead of the bar.
        menu.findItem(R.id.detaillisttabactivity_actionmode_select_all).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        menu.findItem(R.id.detaillisttabactivity_actionmode_deselect_all).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Select all hides while editing, and deselect all shows only when something is selected.
        menu.findItem(R.id.detaillisttabactivity_actionmode_select_all).setVisible(!isEditing());
        menu.findItem(R.id.detaillisttabactivity_actionmode_deselect_all).setVisible(hasSelection());
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

        boolean handledActionItem = true;

        if (item.getItemId() == R.id.detaillisttabactivity_actionmode_delete) {
            // Without a listener, the delete item is consumed but nothing happens.
            if (listener != null) {
                if (hasSelection()) {
                    // The selected items go to the listener, and finishing the mode then ends
                    // multi-select.
                    Set<WeatherFavorite> selectedItems = takeSelectedItems();
                    if (listener != null) {
                        listener.onDeleteSelected(selectedItems);
                    }
                    mode.finish();
                } else {
                    // With nothing selected, a short toast shows and the mode stays open.
                    Toast.makeText(getActivity(), R.string.Sie_haben_keine_Auswahl_getroffen_, Toast.LENGTH_SHORT).show();
                }
            }
        } else if (item.getItemId() == R.id.detaillisttabactivity_actionmode_select_all) {
            setSelectable(true);
        } else if (item.getItemId() == R.id.detaillisttabactivity_actionmode_deselect_all) {
            setSelectable(false);
        } else {
            handledActionItem = false;
        }

        return handledActionItem;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        setMultiSelectable(false);
    }

    @Override
    public void onRefresh() {
        // The spinner stops at once; the refresh itself is left to the listener, with no further
        // feedback from this fragment.
        swipeRefreshLayout.setRefreshing(false);
        if (listener != null) {
            listener.onRefreshRequested();
        }
    }


    private void openFavorite(WeatherFavorite item) {
        // A favourite without a valid location cannot open its details, so a refresh is requested
        // instead.
        if (item.hasValidLocation()) {
            startActivity(item.getDetailsIntent(getContext()));
        } else if (listener != null) {
            listener.onRefreshRequested();
        }
    }


    public interface FavoritesListener {

        void onRefreshRequested();

        void onDeleteSelected(Collection<WeatherFavorite> weatherFavorites);
    }
}
