/*
 * Lists regions for RegionChooserActivity and offers a geocoding search that maps found addresses
 * onto those regions. Submitting the search field starts SearchTask. Its searchAddresses gets
 * addresses from the GeocodingTask superclass, walks the three-level tree in mAllRegions for each
 * address and fills mSearchResults. onPostExecute then either switches the view to the results or
 * shows a no-result dialog. While mSearchResults is non-empty, setRegions shows it instead of the
 * list for the intent's tree type. The back button clears it and reloads the activity's list.
 * Clicking an item hands an intent with the region's data to the activity.
 */
package de.mirorix.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.mirorix.activities.BaseActivity;
import de.mirorix.activities.RegionChooserActivity;
import de.mirorix.adapter.BaseListAdapter;
import de.mirorix.adapter.RegionAdapter;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.application.AppSettings;
import de.mirorix.comparator.RegionComparator;
import de.mirorix.geocoding.GeocodingTask;
import de.mirorix.objects.GeocoderRegion;
import de.mirorix.objects.Region;
import de.mirorix.objects.TreeType;
import de.mirorix.views.ClearableEditText;

import com.outdooractive.framework.util.StringUtils;
import com.outdooractive.geo.GeoAddress;
import com.outdooractive.text.StringFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RegionSearchFragment extends BaseListFragment<Region> implements RegionListener {

    private ClearableEditText mSearchField;
    private TextView mResultText;
    /**
     * The region tree from the last setRegions call. SearchTask matches addresses against it and
     * finds nothing while it is null.
     */
    private List<Region> mAllRegions;
    /**
     * Created in onCreate, so it outlives view recreation; a non-empty list means the fragment is
     * in results mode.
     */
    private List<Region> mSearchResults;
    private Button mSearchButton;
    /**
     * Query of the last search that found regions; shown in the results header.
     */
    private String mSearchQuery;
    private RegionAdapter mAdapter;

    public RegionSearchFragment() {}

//--------------------------------------------------------------------------------------------------


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSearchResults = new ArrayList<Region>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.region_search_fragment, container, false);

        // Suchfeld
        mSearchField = (ClearableEditText) rootView.findViewById(R.id.region_search_fragment_edittext);
        mSearchField.addListener(new ClearableEditText.Listener() {

            @Override
            public void onTextChanged() {}

            @Override
            public void onSubmitted(IBinder windowToken, String text, String fullText) {
                // Tastatur verbergen
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(windowToken, InputMethodManager.HIDE_NOT_ALWAYS);

                // Suche starten
                if (fullText != null && fullText.length() > 0) new SearchTask(getBaseActivity()).execute(fullText);
            }

            @Override
            public void onCleared(IBinder windowToken, String inputText) {}

        });

        // Ergebniszeile
        mResultText = (TextView) rootView.findViewById(R.id.region_search_fragment_textview);

        mSearchButton = (Button) rootView.findViewById(R.id.region_search_fragment_button);
        mSearchButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Zurueck zur vorherigen Ansicht
                mSearchResults.clear();
                RegionChooserActivity activity = (RegionChooserActivity) getActivity();
                // The view switches back only when the activity's onLayerChanged list is non-null
                // and non-empty. Otherwise the results are already cleared, but the results layout
                // stays.
                if (activity.onLayerChanged() != null && activity.onLayerChanged().size() > 0) {
                    setRegions(activity.onLayerChanged(), activity.getRegions());
                    mResultText.setText(R.string.Zuletzt_gesucht);
                    mSearchButton.setVisibility(View.GONE);
                    mSearchField.setVisibility(View.VISIBLE);
                    mSearchField.setText("");
                }
            }
        });

        return rootView;
   }

    @Override
    public void onResume() {
        super.onResume();

        // Daten laden
        RegionChooserActivity activity = (RegionChooserActivity) getActivity();
        // The adapter is filled only while it is empty, so resuming does not overwrite the list
        // shown.
        if (mAdapter.getCount() == 0 && activity.onLayerChanged() != null && activity.onLayerChanged().size() > 0) setRegions(activity.onLayerChanged(), activity.getRegions());

        // Ansicht umschalten
        if (mSearchResults.size() > 0) showSearchResults();
    }

    @Override
    public void onItemClick(Region region) {
        super.onItemClick(region);
        Intent returnIntent = new Intent();
        returnIntent.putExtra("regionId", region.getId());
        returnIntent.putExtra("regionName", region.getName());
        returnIntent.putExtra("regionBoundingBox", region.getBbox());
        // The geocoder result is added only for GeocoderRegion items that carry one, which is what
        // search hits produce.
        if ((region instanceof GeocoderRegion) && ((GeocoderRegion) region).getGeocoderResult() != null) {
            returnIntent.putExtra("regionGeocoderResult", ((GeocoderRegion) region).getGeocoderResult());
        }
        ((RegionChooserActivity) getActivity()).handleRegionResult(returnIntent);
    }


//--------------------------------------------------------------------------------------------------
// RECYCLER FRAGMENT

    @Override
    protected BaseListAdapter<Region> createAdapter(Context context) {
        // Kept in a field because setRegions and onResume work on it directly.
        mAdapter = new RegionAdapter(getBaseActivity());
        return mAdapter;
    }

//--------------------------------------------------------------------------------------------------

    private void showSearchResults() {
        mResultText.setText(StringFormatter.from(getContext(), R.string.Suchergebnisse_fuer).with(mSearchQuery).format());
        // The button gets the field's height plus its top and bottom margins. A 48-pixel field
        // with 8-pixel margins gives a 64-pixel button, so swapping the two does not shift the
        // list.
        int searchFieldHeight = mSearchField.getHeight();
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mSearchField.getLayoutParams();
        int addHeight = params.bottomMargin+params.topMargin+searchFieldHeight;
        mSearchButton.setHeight(addHeight);
        mSearchField.setVisibility(View.GONE);
        mSearchButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void setRegions(List<Region> changedRegions, List<Region> allRegions) {
        mAllRegions = allRegions;
        // In results mode both arguments are ignored for display and the search results are shown.
        if (mSearchResults.size() > 0) {
            mAdapter.setItems(mSearchResults);
        }
        else {
            // Auswahl anzeigen
            List<Region> regions = new ArrayList<Region>();
            // The tree type comes from the activity's intent; without that extra the list stays
            // empty, and a name unknown to the enum makes valueOf throw IllegalArgumentException.
            String treeTypeName = getActivity().getIntent().getStringExtra("treeType");
            TreeType treeType = null;
            if (treeTypeName != null) treeType = TreeType.valueOf(treeTypeName);
            if (treeType != null) regions.addAll(AppSettings.getRegionStore().getRegionsOfType(treeType).filter(changedRegions));
            mAdapter.setItems(regions);
        }
    }

    @Override
    public void refresh() {}


//--------------------------------------------------------------------------------------------------

    private class SearchTask extends GeocodingTask {

        /**
         * Saved here because onPostExecute needs it to set mSearchQuery, and the comparator needs
         * it for sorting.
         */
        private String mQuery;

        public SearchTask(BaseActivity activity) {
            super(activity, R.string._Wird_gesucht____);
        }

        @Override
        protected boolean showDialog() { return true; }

        @Override
        protected List<GeoAddress> searchAddresses(String ... query) {
            // The superclass does the geocoding; the rest maps its addresses onto regions.
            List<GeoAddress> addresses = super.searchAddresses(query);

            mQuery = query[0];
            // Cleared before each search, so a search without matches leaves an empty list and
            // onPostExecute shows the dialog.
            mSearchResults.clear();
            if (addresses != null && mAllRegions != null) {

                // Regionen in der Naehe suchen
                List<Region> foundRegions  = new ArrayList<Region>();
                Set<String> foundRegionIds = new HashSet<String>();
                // For each address the walk checks sub-regions before their region, and a region
                // before its main region, so the deepest match is added first. Example: an address
                // inside sub-region S of region R of main region M, all boxes containing it, adds
                // S, R and M in that order. A second address inside S adds nothing, because
                // foundRegionIds already holds all three ids.
                for (GeoAddress address : addresses) {
                    for (Region mainRegion : mAllRegions) {
                        for (Region region : mainRegion.getRegion()) {
                            for (Region subRegion : region.getRegion()) {
                                if (matches(subRegion, foundRegionIds, address)) {
                                    foundRegionIds.add(subRegion.getId());
                                    foundRegions.add(toGeocoderRegion(subRegion, address));
                                }
                            }
                            if (matches(region, foundRegionIds, address)) {
                                foundRegionIds.add(region.getId());
                                foundRegions.add(toGeocoderRegion(region, address));
                            }
                        }
                        if (matches(mainRegion, foundRegionIds, address)) {
                            foundRegionIds.add(mainRegion.getId());
                            foundRegions.add(toGeocoderRegion(mainRegion, address));
                        }
                    }
                }

                // Regionen sortieren
                Collections.sort(foundRegions, new RegionComparator(mQuery));
                mSearchResults.addAll(foundRegions);
            }

            return addresses;
        }

        /**
         * The address must lie in the region's box and the id must not be taken yet. If the
         * address names a region id, only the region with that id matches.
         */
        private boolean matches(Region region, Set<String> foundRegionIds, GeoAddress address) {
            return region.isInBbox(address.getLatitude(), address.getLongitude()) &&
                    !foundRegionIds.contains(region.getId()) &&
                    (address.getRegionId() == null || address.getRegionId().equals(region.getId()));

        }

        private GeocoderRegion toGeocoderRegion(Region region, GeoAddress address) {
            String name = address.getName();
            // An empty address name is replaced by the reverse lookup of the fragment's geocoder.
            if (!StringUtils.isNotEmpty(name)) name = RegionSearchFragment.this.getGeocoder().getReverseLookup().lookup(address);
            return new GeocoderRegion(region, name);
        }

        @Override
        protected void onPostExecute(List<GeoAddress> addresses) {
            super.onPostExecute(addresses);
            if (mSearchResults.size() > 0) {
                // Updated only on success, so the header never shows a query that found nothing.
                mSearchQuery = mQuery;
                showSearchResults();
                // The changed-regions argument is null here because results mode ignores it.
                setRegions(null, mAllRegions);
            }
            else {
                // Keine Ergebnisse
                RegionSearchFragment.this.showInfoDialog(R.string.Kein_Ergebnis, R.string.Die_Suche_war_leider_erfolglos);
            }
        }

    }

}
