/*
 * Shows the waypoints of a route in a drag-and-drop list. The route is loaded from RouteStore
 * using a tour id taken from saved state or arguments, and a DragListAdapter wraps it. Taps, the
 * add menu item and the first long-press option ask the host activity, through WayListListener, to
 * add a way at an index. The second long-press option, and dragging onto the trash view, remove a
 * way, while other drags reorder the list. After every change the adapter is notified and the
 * options menu is rebuilt, so the discard entry appears only when the route has ways. The host
 * activity must implement WayListListener, or attaching fails.
 */
package de.mirorix.routing;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.outdooractive.framework.dialogs.DialogUtils;
import com.outdooractive.framework.dialogs.ListDialogBuilder;
import com.outdooractive.framework.navigation.DetailNavigator;
import de.mirorix.actions.DragTrashHandler;
import de.mirorix.adapter.DragListAdapter;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.fragments.BaseFragment;
import de.mirorix.views.DialogFactory;
import de.mirorix.views.DnDListView;

import java.util.Arrays;
import java.util.List;

/**
 * List of waypoints
 */
public class WayListFragment2 extends BaseFragment {

    private WayListListener listener;
    private DragListAdapter adapter;

    /**
     * The route is shared with the adapter. removeWay and moveWay change it only through the
     * adapter.
     */
    private Route wayList;
    /**
     * Stays null when neither arguments nor saved state carry "tour_id". In that case wayList also
     * stays unloaded.
     */
    private String tourId;

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Must run before the adapter is built, so the adapter receives the loaded route rather
        // than a null field.
        restoreTourId(savedInstanceState == null ? getArguments() : savedInstanceState);

        // Built once in onCreate and reused when the view is recreated.
        adapter = new DragListAdapter(getContext(), wayList);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tourplanning_waylist, container, false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setupListView(view);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);

        try {
            listener = (WayListListener) context;
        } catch (final ClassCastException e) {
            // Fails at attach time instead of later, when a menu or list action first needs the
            // host.
            throw new ClassCastException(context.toString() + " must implement IWaylistListener");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDetach() {
        // Cleared on detach; addWay and the discard item check for null before calling it.
        listener = null;
        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        saveTourId(outState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads the adapter on every resume, so changes made while another screen was in front
        // are shown.
        refreshList();
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        inflater.inflate(R.menu.add_discard_menu, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        final MenuItem discard = menu.findItem(R.id.discard_menu_parent_item);
        // The inflated menu might not contain this item, so the lookup is null-checked.
        if (discard != null) {
            discard.setVisible(wayList.size() > 0);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean retVal = true;
        switch (item.getItemId()) {
        case R.id.add_menu_item:
            // Passing size() as the index asks for a way to be appended after the last one.
            addWay(wayList.size());
            break;
        case R.id.discard_menu_item:
            if (listener != null) {
                listener.onDiscard();
            }
            break;
        default:
            retVal = false;
        }

        return retVal;
    }

    public int getListViewId() {
        return R.id.fragment_tourplanning_waylist_listview;
    }

    public int getTrashcanId() {
        return R.id.fragment_tourplanning_waylist_trashcan;
    }

    public void clearWayList() {
        // Details are closed only when something is about to be cleared.
        if (wayList.size() > 0) {
            DetailNavigator.closeDetails(getActivity());
        }
        wayList.clear();
        refreshList();
    }

    private void refreshOptionsMenu() {
        // getActivity() is null while detached, and then the menu refresh is skipped.
        if (getActivity() != null) {
            getActivity().supportInvalidateOptionsMenu();
        }
    }

    private void refreshList() {
        // The adapter re-reads its data before observers are notified.
        adapter.reload();
        adapter.notifyDataSetChanged();

        refreshOptionsMenu();
    }

    private void removeWay(final int index) {
        // Any open detail screen is closed first, since removing an item shifts the indexes after
        // it.
        DetailNavigator.closeDetails(getActivity());
        adapter.removeItem(index);
        adapter.notifyDataSetChanged();

        refreshOptionsMenu();
    }

    private void moveWay(final int from, final int to) {
        // Moving also changes indexes, so open details are closed here as well.
        DetailNavigator.closeDetails(getActivity());
        adapter.moveItem(from, to);
        adapter.notifyDataSetChanged();

        refreshOptionsMenu();
    }

    private void addWay(final int index) {
        if (listener != null) {
            listener.onAddWayRequested(index, tourId);
        }
    }

    private void showWayMenu(final int index) {
        // The order of these entries fixes the indexes handled below: 0 is the first string and 1
        // the second.
        final List<String> items = Arrays.asList(getString(R.string.Bearbeiten), getString(R.string.Loeschen));
        final ListDialogBuilder builder = ListDialogBuilder.create()
                .setTitle(R.string.Optionen)
                .setItems(items)
                .setNegativeButton(R.string.Abbrechen)
                .setCancelable(true);
        showDialogWithCallback(builder, DialogFactory.createListDialog(new DialogUtils.ListCallback() {
            @Override
            public boolean onResult(final int requestCode, final DialogUtils.ResultType type, final Intent data) {
                if (type == DialogUtils.ResultType.ITEM_SELECTED) {
                    final int selectedItem = DialogUtils.getSelectedItem(data);

                    switch (selectedItem) {
                    // Index 0 calls addWay with the pressed position, the same request a plain tap
                    // sends.
                    case 0:
                        addWay(index);
                        break;
                    case 1:
                        removeWay(index);
                        break;
                    default:
                        break;
                    }
                }

                // The result counts as handled for every type, including cancel.
                return true;
            }
        }));
    }

    private void saveTourId(final Bundle outState) {
        // With no tour id, nothing is written, and a recreated fragment loads no route.
        if (tourId != null) {
            outState.putString("tour_id", tourId);
        }
    }

    private void restoreTourId(final Bundle savedInstanceState) {
        // The bundle passed in is either the saved state or the fragment arguments, chosen in
        // onCreate.
        final String tid = savedInstanceState.getString("tour_id");
        if (tid != null) {
            tourId = tid;
            wayList = RouteStore.loadRoute(tourId);

            // Rebuilds the menu so the discard entry matches the freshly loaded route.
            refreshOptionsMenu();
        }
    }

    private void setupListView(final View view) {
        final DnDListView listView = (DnDListView) view.findViewById(getListViewId());
        listView.setCacheColorHint(Color.TRANSPARENT);
        listView.setDivider(null);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                // A tap passes its own position, so the host is asked for a way at that index.
                addWay(position);
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                showWayMenu(position);
                // Returning true consumes the long press, so no item click follows it.
                return true;
            }
        });

        final View trash = view.findViewById(getTrashcanId());

        // The handler is bound to the trash view and reports each drag back as either a removal or
        // a move, through the callback below.
        final DragTrashHandler handler = new DragTrashHandler(trash);
        handler.setCallback(new DragTrashHandler.DragTrashCallback() {
            @Override
            public void onRemove(final int position) {
                removeWay(position);
            }

            @Override
            public void onMove(final int from, final int to) {
                moveWay(from, to);
            }
        });

        // The list sends its drag pixel events to the handler, which is how drags reach removeWay
        // and moveWay.
        listView.setDragPixelListener(handler);
    }
}
