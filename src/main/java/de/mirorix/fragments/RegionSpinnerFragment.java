/*
 * Offers three cascading spinners for countries, provinces and regions, and returns the chosen one
 * to RegionChooserActivity. setRegions fills the countries from the root list and walks down the
 * preselection. At each level findPreselectedRegion picks an ancestor of selectedRegionId, which
 * comes from the fragment arguments. Picking an entry in a spinner refills the lower lists, which
 * start with a ParentRegion entry for their parent. It then calls onItemSelected for the next
 * spinner so the change cascades. The backing lists are mutated in place and each change is
 * followed by notifyDataSetChanged. The select button returns the selection of the deepest
 * non-empty spinner through handleRegionResult.
 */
package de.mirorix.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;

import de.mirorix.activities.RegionChooserActivity;
import de.mirorix.adapter.SpinnerRegionAdapter;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.application.MyApplication;
import de.mirorix.objects.ParentRegion;
import de.mirorix.objects.Region;

import java.util.ArrayList;
import java.util.List;

public class RegionSpinnerFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemSelectedListener, RegionListener {

    private SpinnerRegionAdapter countryAdapter;
    private SpinnerRegionAdapter provinceAdapter;
    private SpinnerRegionAdapter regionAdapter;
    private Spinner countrySpinner;
    private Spinner provinceSpinner;
    private Spinner regionSpinner;
    private Button selectButton;
    /**
     * The three lists are created in onCreateView and handed to their adapters. They are only
     * cleared and refilled, never replaced, so the adapters keep seeing them.
     */
    private List<Region> countries;
    private List<Region> provinces;
    private List<Region> regions;
    /**
     * The root list from the last setRegions; selection events are ignored while it is null.
     */
    private List<Region> rootRegions;
    /**
     * Id of the current entry at each level. onItemSelected uses these ids to skip a repeated
     * selection, and clears the lower ones when a higher level changes.
     */
    private String selectedCountryId;
    private String selectedProvinceId;
    private String selectedRegionId;

    public RegionSpinnerFragment() {}

//--------------------------------------------------------------------------------------------------


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.region_spinner_fragment, container, false);

        // Select-Button
        selectButton = (Button) rootView.findViewById(R.id.selectRegionButton);
        selectButton.setOnClickListener(this);

        // Spinner fuer Laender
        countries = new ArrayList<Region>();
        countryAdapter = new SpinnerRegionAdapter(getActivity(), android.R.layout.simple_spinner_item, countries);
        countryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        countrySpinner = (Spinner) rootView.findViewById(R.id.spinnerCountries);
        countrySpinner.setPrompt(MyApplication.getStringById(R.string.Land_waehlen));
        countrySpinner.setAdapter(countryAdapter);
        countrySpinner.setOnItemSelectedListener(this);

        // Spinner fuer Bundeslaender
        provinces = new ArrayList<Region>();
        provinceAdapter = new SpinnerRegionAdapter(getActivity(), android.R.layout.simple_spinner_item, provinces);
        provinceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        provinceSpinner = (Spinner) rootView.findViewById(R.id.spinnerProvinces);
        provinceSpinner.setPrompt(MyApplication.getStringById(R.string.Bundesland_waehlen));
        provinceSpinner.setAdapter(provinceAdapter);
        provinceSpinner.setOnItemSelectedListener(this);

        // Spinner fuer Regionen
        regions = new ArrayList<Region>();
        regionAdapter = new SpinnerRegionAdapter(getActivity(), android.R.layout.simple_spinner_item, regions);
        regionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        regionSpinner = (Spinner) rootView.findViewById(R.id.spinnerRegions);
        regionSpinner.setPrompt(MyApplication.getStringById(R.string.Region_waehlen));
        regionSpinner.setAdapter(regionAdapter);
        regionSpinner.setOnItemSelectedListener(this);

        // Aktuelle Region
        if (getArguments() != null) selectedRegionId = getArguments().getString("selectedRegionId");

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Daten laden
        RegionChooserActivity activity = (RegionChooserActivity) getActivity();
        // Loads only while no countries are shown and the activity already has its regions.
        if (countries.size() == 0 && activity.getRegions() != null) setRegions(activity.onLayerChanged(), activity.getRegions());
    }

    @Override
    public void setRegions(List<Region> changedRegions, List<Region> allRegions) {
        rootRegions = allRegions;
        fillCountries(rootRegions);
        // The preselection goes down one level at a time and stops at the first level where
        // findPreselectedRegion returns null.
        Region parent = findPreselectedRegion(countries);
        if (parent != null) {
            selectedCountryId = parent.getId();
            countrySpinner.setSelection(countryAdapter.getPositionById(selectedCountryId));
            fillProvinces(parent);
            parent = findPreselectedRegion(provinces);
            if (parent != null) {
                selectedProvinceId = parent.getId();
                provinceSpinner.setSelection(provinceAdapter.getPositionById(selectedProvinceId));
                fillRegions(parent);
                parent = findPreselectedRegion(regions);
                // When no region-level entry is found, the preselected id is dropped.
                if (parent == null) {
                    selectedRegionId = null;
                }
                else {
                    selectedRegionId = parent.getId();
                    regionSpinner.setSelection(regionAdapter.getPositionById(selectedRegionId));
                }
            }
        }
    }

    @Override
    public void refresh() {
        countryAdapter.notifyDataSetChanged();
        provinceAdapter.notifyDataSetChanged();
        regionAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Events before setRegions, or with a negative position, are ignored.
        if (rootRegions != null && position >= 0) {
            Region region;
            // Land gewaehlt
            if (parent == countrySpinner) {
                // Vorbeugen gegen IndexOutOfBounds
                if (position >= countrySpinner.getCount()) return;
                // Ueberpruefen, ob Region neu gewaehlt wurde
                region = (Region) countrySpinner.getItemAtPosition(position);
                // An unchanged id returns early, so setting the selection to the same country in
                // code does not refill the lower levels.
                if (region.getId().equals(selectedCountryId)) return;
                selectedCountryId = region.getId();
                // Lower ids are cleared so that the cascade below is not stopped by the equal-id
                // check.
                selectedProvinceId = null;
                selectedRegionId = null;
                // Bundeslaender fuellen
                fillProvinces(region);
                if (provinces.size() > 0) {
                    // The position comes from the adapter's getSelectedPosition. onItemSelected is
                    // then called directly, so the region level is refilled at once instead of
                    // waiting for the spinner's own callback.
                    provinceSpinner.setSelection(provinceAdapter.getSelectedPosition());
                    onItemSelected(provinceSpinner, provinceSpinner.getSelectedView(), provinceSpinner.getSelectedItemPosition(), provinceSpinner.getSelectedItemId());
                }
                else {
                    regions.clear();
                    regionAdapter.notifyDataSetChanged();
                }
            }
            // Bundesland gewaehlt
            if (parent == provinceSpinner) {
                // Vorbeugen gegen IndexOutOfBounds
                if (position >= provinceSpinner.getCount()) return;
                // Ueberpruefen, ob Region neu gewaehlt wurde
                region = (Region) provinceSpinner.getItemAtPosition(position);
                if (region.getId().equals(selectedProvinceId)) return;
                selectedProvinceId = region.getId();
                selectedRegionId = null;
                // Regionen fuellen
                fillRegions(region);
                if (provinces.size() > 0) {
                    // Same direct cascade for the region spinner.
                    regionSpinner.setSelection(regionAdapter.getSelectedPosition());
                    onItemSelected(regionSpinner, regionSpinner.getSelectedView(), regionSpinner.getSelectedItemPosition(), regionSpinner.getSelectedItemId());
                }
            }
            // Region gewaehlt
            if (parent == regionSpinner) {
                // Vorbeugen gegen IndexOutOfBounds
                if (position >= regionSpinner.getCount()) return;
                // Ueberpruefen, ob Region neu gewaehlt wurde
                region = (Region) regionSpinner.getItemAtPosition(position);
                if (region.getId().equals(selectedRegionId)) return;
                selectedRegionId = region.getId();
            }
            // Select-Button aktivieren
            selectButton.setEnabled(!countryAdapter.isHeader(countrySpinner.getSelectedItemPosition()));

        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {}

    @Override
    public void onClick(View view) {
        if (view == selectButton) {

            Intent returnIntent = new Intent();

            // The deepest non-empty spinner wins: region, else province, else country. With all
            // three empty the intent carries no extras.
            if (regionSpinner.getCount() > 0) {
                Region selectedRegion = (Region) regionSpinner.getSelectedItem();
                returnIntent.putExtra("regionId", selectedRegion.getId());
                returnIntent.putExtra("regionName", selectedRegion.getName());
                returnIntent.putExtra("regionBoundingBox", selectedRegion.getBbox());
            }

            else if (provinceSpinner.getCount() > 0) {
                Region selectedProvince = (Region) provinceSpinner.getSelectedItem();
                returnIntent.putExtra("regionId", selectedProvince.getId());
                returnIntent.putExtra("regionName", selectedProvince.getName());
                returnIntent.putExtra("regionBoundingBox", selectedProvince.getBbox());
            }

            else if (countrySpinner.getCount() > 0) {
                Region selectedCountry = (Region) countrySpinner.getSelectedItem();
                returnIntent.putExtra("regionId", selectedCountry.getId());
                returnIntent.putExtra("regionName", selectedCountry.getName());
                returnIntent.putExtra("regionBoundingBox", selectedCountry.getBbox());
            }

            ((RegionChooserActivity) getActivity()).handleRegionResult(returnIntent);

        }

    }

//--------------------------------------------------------------------------------------------------


    private void fillCountries(List<Region> regions) {
        countries.clear();
        for (int i = 0; i < regions.size(); i++) {
            Region region = regions.get(i);
            if (region != null) countries.add(region);
        }
        countryAdapter.notifyDataSetChanged();
    }

    private void fillProvinces(Region parent) {
        provinces.clear();
        // The first entry wraps the parent itself, so it can be chosen. Null children and a child
        // with the parent's own id are skipped so the parent is not listed twice.
        provinces.add(new ParentRegion(parent));
        ArrayList<Region> subRegions = parent.getRegion();
        for (int i = 0; i < subRegions.size(); i++) {
            Region region = subRegions.get(i);
            if (region != null && !region.getId().equals(parent.getId())) provinces.add(region);
        }
        provinceAdapter.notifyDataSetChanged();
    }

    private void fillRegions(Region parent) {
        regions.clear();
        regions.add(new ParentRegion(parent));
        ArrayList<Region> subRegions = parent.getRegion();
        for (int i = 0; i < subRegions.size(); i++) {
            Region region = subRegions.get(i);
            if (region != null && !region.getId().equals(parent.getId())) regions.add(region);
        }
        regionAdapter.notifyDataSetChanged();
    }

    private Region findPreselectedRegion(List<Region> parents) {
        Region ancestor = null;
        if (selectedRegionId != null) {
            for (int i = 0; i < parents.size(); i++) {
                // The value returned by getParentRegion, not the list entry itself, becomes the
                // result, and the loop stops at the first non-null one.
                ancestor = parents.get(i).getParentRegion(selectedRegionId);
                if (ancestor != null) break;
            }
        }
        // The fallback always scans the countries, whatever list was passed, and returns the first
        // country with content or null.
        if (ancestor == null) {
            // Default: erstes Land mit Inhalt
            for (Region region : countries) {
                if (region.hasContent()) {
                    ancestor = region;
                    break;
                }
            }
        }
        return ancestor;
    }

}
