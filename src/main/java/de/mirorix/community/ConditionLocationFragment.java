/*
 * Shows the currently chosen address of a condition and hosts a LocationSelectionFragment as a
 * child for picking it. geoAddress is read from saved state or, on first creation, from the
 * arguments under the key "geoAddress". It is passed on in the child's arguments and saved again
 * in onSaveInstanceState.
 */
package de.mirorix.community;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.fragments.BaseFragment;
import de.mirorix.fragments.LocationSelectionFragment;
import com.outdooractive.geo.GeoAddress;

public class ConditionLocationFragment extends BaseFragment {

  private LinearLayout locationLayout;
  private TextView locationText;

  private GeoAddress geoAddress;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    View view = inflater.inflate(R.layout.condition_location_fragment, container, false);

    locationLayout = (LinearLayout) view.findViewById(R.id.location_selection_current_location_layout);
    locationText = (TextView) view.findViewById(R.id.location_selection_current_location);

    // Saved state wins over the arguments, so the address survives recreation.
    if (savedInstanceState != null) {
      restoreGeoAddress(savedInstanceState);
    } else {
      restoreGeoAddress(getArguments());
    }

    Bundle arguments = putGeoAddress(new Bundle());
    // Tells the child which label to use for its open-map action.
    arguments.putInt("openmaptext", R.string.Standort_in_Karte_setzen);
    LocationSelectionFragment fragment = new LocationSelectionFragment();
    fragment.setArguments(arguments);

    // replace leaves a single child in the container, even when the view is created again.
    getChildFragmentManager()
        .beginTransaction()
        .replace(R.id.location_selection_fragment_container, fragment)
        .commit();

    return view;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    putGeoAddress(outState);
    super.onSaveInstanceState(outState);
  }

  /**
   * Stores geoAddress, which may be null, and returns the same bundle so it can be chained.
   */
  private Bundle putGeoAddress(Bundle bundle) {
    bundle.putParcelable("geoAddress", geoAddress);
    return bundle;
  }

  private void restoreGeoAddress(Bundle bundle) {
    // A null bundle, such as missing arguments, leaves both the address and the view unchanged.
    if (bundle != null) {
      geoAddress = (GeoAddress) bundle.getParcelable("geoAddress");
      refreshLocationView();
    }
  }

  private void refreshLocationView() {
    // Does nothing until the views have been looked up in onCreateView.
    if (locationLayout != null) {
      // The row is hidden when there is no address or the address has no content.
      if (geoAddress == null || !geoAddress.hasAddress()) {
        locationLayout.setVisibility(View.GONE);
      } else {
        locationLayout.setVisibility(View.VISIBLE);
        locationText.setText(getBaseActivity().getAddressFormatter().formatAddress(geoAddress));
      }
    }
  }
}
