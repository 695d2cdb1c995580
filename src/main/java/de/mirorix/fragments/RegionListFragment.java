/*
 * Lists regions inside RegionChooserActivity and reports the user's choice through its
 * handleRegionResult as an intent with regionId and regionName. Three kinds of choice exist: a
 * listed region (with its id, name and bounding box), the current position after the location
 * permission flow, or all regions. Region data arrive through the RegionsListener callbacks, or on
 * resume are pulled from the activity when the adapter is still empty. getActivity is cast to
 * RegionChooserActivity, so the fragment must be hosted by that activity.
 */
package de.mirorix.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.outdooractive.framework.views.ListButton;

import de.mirorix.actions.DebugLog;
import de.mirorix.activities.RegionChooserActivity;
import de.mirorix.adapter.BaseListAdapter;
import de.mirorix.adapter.RegionAdapter;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.application.PermissionRequester;
import de.mirorix.objects.Region;

import java.util.List;

public class RegionListFragment extends BaseListFragment<Region> implements RegionsListener {
    private RegionAdapter adapter;
    private ListButton allRegionsButton;
    /**
     * Read from the chooseHomeRegion argument; when true, the current-position option is hidden.
     */
    private boolean chooseHomeRegion = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.region_list_fragment, container, false);

        if (getArguments() != null) {
            chooseHomeRegion = getArguments().getBoolean("chooseHomeRegion");
        }
        final ListButton useUserPoisAsRegionButton = (ListButton) view.findViewById(R.id.region_list_fragment_use_position);
        if (chooseHomeRegion) {
            useUserPoisAsRegionButton.setVisibility(View.GONE);
        } else {
            useUserPoisAsRegionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The result is built only once the permission flow completes, and the
                    // activity is checked for null because by then the fragment may no longer be
                    // attached.
                    getBaseActivity().requestPermission(PermissionRequester.PermissionGroup.LOCATION,
                            new PermissionRequester.OnPermissionsComplete() {
                        @Override
                        public void onPermissionsComplete() {
                            final Intent _intent = new Intent();

                            // A fixed marker replaces a real region id to request the current
                            // position, with the name taken from a string resource.
                            _intent.putExtra("regionId", "useUserLocationAsRegion");
                            _intent.putExtra("regionName", getString(R.string.Aktuelle_Position));
                            final RegionChooserActivity _activity = (RegionChooserActivity) getActivity();
                            if (_activity != null) {
                                _activity.handleRegionResult(_intent);
                            }
                        }
                    });
                }
            });
        }
        allRegionsButton = (ListButton) view.findViewById(R.id.region_list_fragment_all_regions);
        allRegionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent returnIntent = new Intent();
                // A fixed marker replaces a real region id to request all regions.
                returnIntent.putExtra("regionId", "useAllRegions");
                returnIntent.putExtra("regionName", getActivity().getString(R.string.Alle_Regionen));
                ((RegionChooserActivity) getActivity()).handleRegionResult(returnIntent);
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getListView().setFastScrollEnabled(true);
        DebugLog.logError(getClass(), "onActivityCreated");
    }

    @Override
    public void onResume() {
        super.onResume();
        DebugLog.logError(getClass(), "onResume");
        // Here we are if we have the regions already, we only need to show the correct list
        final RegionChooserActivity activity = (RegionChooserActivity) getActivity();
        // The all-regions button is shown only when the activity hasCategoryIds, and this is
        // rechecked on every resume.
        allRegionsButton.setVisibility(activity.hasCategoryIds() ? View.VISIBLE : View.GONE);

        // Only an empty adapter is filled, using activity.onLayerChanged() as the filtered list;
        // onRegionsLoaded shows only that first list.
        if (adapter.getCount() == 0 && activity.onLayerChanged() != null && activity.onLayerChanged().size() > 0) {
            onRegionsLoaded(activity.onLayerChanged(), activity.getRegions());
        }
    }

    @Override
    public void onRegionsLoaded(final List<Region> filteredRegions, final List<Region> regionList) {
        adapter.setRegions(filteredRegions);
    }

    @Override
    public void onRegionsChanged() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(Region region) {
        super.onItemClick(region);

        final Intent returnIntent = new Intent();
        returnIntent.putExtra("regionId", region.getId());
        returnIntent.putExtra("regionName", region.getName());
        // Unlike the two fixed choices, a listed region also returns its bounding box.
        returnIntent.putExtra("regionBoundingBox", region.getBbox());

        ((RegionChooserActivity) getActivity()).handleRegionResult(returnIntent);
    }

    @Override
    protected BaseListAdapter<Region> createAdapter(Context context) {
        // The adapter is kept in a field for setRegions, getCount and notifyDataSetChanged, and is
        // built from the base activity rather than the given context.
        adapter = new RegionAdapter(getBaseActivity());
        return adapter;
    }
}
