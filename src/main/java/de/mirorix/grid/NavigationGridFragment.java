/*
 * Shows the menu items from the "navigation_properties" argument in a GridView. The adapter is
 * IconGridAdapter or SubmenuListAdapter, chosen by display type, and any other type leaves the
 * grid without an adapter. An item click asks that adapter for the MenuItem2 at the clicked
 * position and passes it to the hosting context, which onAttach casts to
 * IntentRouter.ItemClickListener. onDetach clears that reference, so clicks after detaching are
 * ignored.
 */
package de.mirorix.grid;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.deeplink.IntentRouter;
import de.mirorix.deeplink.MenuItem2;

public class NavigationGridFragment extends Fragment implements AdapterView.OnItemClickListener {

    private NavigationProperties properties;
    private IntentRouter.ItemClickListener itemClickListener;

    @Override
    public void onCreate(Bundle savedState) {
        // The properties are read before super.onCreate, so they are set before onCreateView runs.
        if (getArguments() != null) {
            properties = getArguments().getParcelable("navigation_properties");
        }
        super.onCreate(savedState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        GridView gridView = (GridView) inflater.inflate(R.layout.navigation_grid_adac_fragment, container, false);
        gridView.setOverScrollMode(GridView.OVER_SCROLL_NEVER);
        gridView.setVerticalFadingEdgeEnabled(true);
        // The fading edge at the top and bottom is half an item's side long.
        gridView.setFadingEdgeLength(ScreenUtils.getItemSize(getActivity()) / 2);
        // With no items, no adapter and no click listener are set, so the grid stays empty.
        if (properties.hasItems()) {
            BaseAdapter adapter = null;
            switch (properties.getDisplayType()) {
                case ICONGRIDADAC:
                    adapter = new IconGridAdapter(getActivity(), properties.getItems());
                    break;
                case ICONLISTADAC:
                    adapter = new SubmenuListAdapter(getActivity(), properties.getItems());
                    break;
            }
            if (adapter != null) {
                gridView.setAdapter(adapter);
                gridView.setOnItemClickListener(this);
                adapter.notifyDataSetChanged();
            }
        }
        return gridView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement IntentRouter.ItemClickListener fails here with a
        // ClassCastException as soon as it attaches.
        itemClickListener = (IntentRouter.ItemClickListener) context;
    }

    @Override
    public void onDetach() {
        itemClickListener = null;
        super.onDetach();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The item is taken from whichever adapter is set, so this works for both the icon adapter
        // and the list adapter.
        MenuItem2 item = (MenuItem2) parent.getAdapter().getItem(position);
        if (itemClickListener != null) {
            itemClickListener.onItemClick(item);
        }
    }

}
