/*
 * Lets the user pick a location on a map and hands it back to the hosting activity as a
 * GeoAddress. The map lives in a child MarkerFragment found by its "markermap" tag, and that
 * fragment's callbacks feed createAddressAt or startGeocoding. Picking an item, long-pressing or
 * dragging the marker all end up there. Each start runs one GeocodeTask that completes the address
 * in the background. On the UI thread the task stores the result in the shared address field,
 * shows the single marker and recentres the map. The finish menu item shows only while address is
 * set.
 */
package de.mirorix.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.outdooractive.framework.navigation.DetailNavigator;
import com.outdooractive.framework.util.StringUtils;
import com.outdooractive.geo.GeoAddress;
import com.outdooractive.geo.ReverseGeocoder;
import com.outdooractive.concurrent.tasks.AsyncTaskBase;

import de.mirorix.actions.DebugLog;
import de.mirorix.actions.LocationUtils;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.geocoding.Geocoder;
import de.mirorix.image.MarkerIconCache;
import de.mirorix.maps.MapController;
import de.mirorix.objects.TourOrPoi;

public class LocationPickerFragment extends BaseFragment implements MarkerFragment.MarkerCallbacks {

  /**
   * Progress and result strings go unused: doInBackground returns null, and its output travels in
   * markerOptions and resolvedAddress, which the UI-thread callbacks read.
   */
  private class GeocodeTask extends AsyncTaskBase<GeoAddress, String, String> {

    /**
     * Stays null when the input address was null; onResume also reads it to redraw a finished
     * task's marker.
     */
    private MarkerOptions  markerOptions;
    private ReverseGeocoder geocoder;
    private GeoAddress     resolvedAddress;

    GeocodeTask(Context context) {
      geocoder = Geocoder.create(context);
    }

    @Override
    protected void onPreExecute() {
      if (progressBar != null) {
        progressBar.setVisibility(View.VISIBLE);
      }
      if (marker != null) {
        // The shown marker cannot be dragged while its address is being resolved; the marker built
        // for the result is draggable again.
        marker.setDraggable(false);
      }
    }

    @Override
    protected String doInBackground(GeoAddress... params) {
      GeoAddress address = params[0];
      if (address != null) {
        markerOptions = new MarkerOptions();
        markerOptions.title(getString(R.string.Standort));
        markerOptions.draggable(true);
        markerOptions.icon(MarkerIconCache.getCategoryIcon("currentCondition"));
        // Complete addresses are used as given. Incomplete ones go through reverseGeocode, which
        // returns the input when the lookup fails, so completeAddress is then the original address
        // and the marker still gets a snippet and position.
        if (!address.isComplete()) {
          GeoAddress completeAddress = reverseGeocode(address);
          if (completeAddress != null) {
            // Kept on the task and copied to the fragment's address on the UI thread, only while
            // this task is still the current lookup.
            resolvedAddress = completeAddress;
            markerOptions.snippet(getApp().getAddressFormatter().format(completeAddress));
            markerOptions.position(LocationUtils.toLatLng(completeAddress));
          }
        }
        else {
          markerOptions.snippet(getApp().getAddressFormatter().format(address));
          markerOptions.position(LocationUtils.toLatLng(address));
        }
      }
      return null;
    }

    // Falls back to the given address if the lookup fails
    private GeoAddress reverseGeocode(GeoAddress address) {
      try {
        GeoAddress completeAddress = geocoder.lookup(address);
        if (completeAddress == null) {
          // A null result is handled like a thrown failure, so both share the fallback below.
          throw new Exception("Empty result from geocorder");
        }
        address = completeAddress;
      }
      catch (Exception ex) {
        ex.printStackTrace();
        // Flags the task as cancelled without interrupting it, so the UI side takes the
        // onCancelled path and shows the fallback marker instead of moving the map.
        cancel(false);
      }
      return address;
    }

    @Override
    protected void onPostExecute(String result) {

      // A cancelled task goes to onCancelled, which skips the menu refresh and the camera move.
      if (isCancelled()) {
        onCancelled();
      }
      else {
        if (progressBar != null) {
          progressBar.setVisibility(View.GONE);
        }

        if (resolvedAddress != null) {
          LocationPickerFragment.this.address = resolvedAddress;
        }

        FragmentActivity activity = getActivity();
        if (activity != null) {
          // Re-runs onPrepareOptionsMenu so the finish item reflects the address just stored.
          activity.supportInvalidateOptionsMenu();
        }

        // With null options, meaning a null input address, this only removes the old marker.
        showMarker(markerOptions);

        if (markerOptions != null) {
          MapController map = getMap();
          if (map != null && map.isReady()) {
            map.moveTo(markerOptions.getPosition(), BaseMapFragment.LocationMode.NONE);
          }
        }
      }
    }

    @Override
    public void onCancelled() {
      if (progressBar != null) {
        progressBar.setVisibility(View.GONE);
      }

      // Shows the fallback marker built before the failed lookup, so a cancelled lookup still
      // leaves a visible, draggable marker. A task replaced by a newer lookup leaves both alone.
      if (geocodeTask == this) {
        if (resolvedAddress != null) {
          LocationPickerFragment.this.address = resolvedAddress;
        }
        showMarker(markerOptions);
      }
    }
  }

  /**
   * The latest lookup; a cancelled task compares itself with this to tell whether it was
   * superseded.
   */
  private GeocodeTask   geocodeTask;

  private ProgressBar   progressBar;

  private Marker        marker;
  /**
   * The location to return; null hides the finish item. A new pick sets it right away, and a
   * completed lookup replaces it with the resolved address.
   */
  private GeoAddress    address;

  public static LocationPickerFragment newInstance(Bundle args) {
    LocationPickerFragment fragment = new LocationPickerFragment();
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setHasOptionsMenu(true);

    if (getArguments() != null && getArguments().containsKey("geoAddress")) {
      GeoAddress address = getArguments().getParcelable("geoAddress");
      if (address != null) {
        this.address = address;
        startGeocoding(this.address);
      }
    }
  }

  /**
   * Only one lookup is kept. The previous task is cancelled without interrupting; its
   * onCancelled then leaves the marker and address to the newer task.
   */
  private void startGeocoding(GeoAddress address) {
    if (geocodeTask != null) {
      geocodeTask.cancel(false);
    }

    geocodeTask = new GeocodeTask(getActivity());
    geocodeTask.start(address);
  }

  @Override
  public boolean isHandled() {
    // True only while a lookup is RUNNING; pending or finished tasks do not count.
    return (geocodeTask != null && geocodeTask.getStatus() == AsyncTask.Status.RUNNING);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.progress_fragment_holder, container, false);
    progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);

    // After recreation the fragment manager restores the child map fragment, so it is added only
    // on first creation to avoid a second copy.
    if (savedInstanceState == null) {
      Bundle args = new Bundle();
      args.putInt("info_window_options", R.string.Als_Standort_verwenden);
      getActivity().getSupportFragmentManager().beginTransaction()
          .add(R.id.progress_fragment_container, MarkerFragment.newInstance(args), "markermap")
          .commit();
    }

    return view;
  }

  @Override
  public void onResume() {
    super.onResume();

    MarkerFragment fragment = getMarkerMapFragment();
    if (fragment != null) {

      fragment.setMarkerCallbacks(this);

      // Centres the map on the current address and shows a finished lookup's marker once the map
      // is ready, because the lookup may finish before the map exists.
      if (address != null) {
        fragment.runWithMap(new BaseMapFragment.MapReadyCallback() {
          @Override
          public void onMapReady(MapController map) {
            map.setCenter(LocationUtils.toLatLng(address));
            if (geocodeTask != null && geocodeTask.getStatus() == AsyncTask.Status.FINISHED) {
              showMarker(geocodeTask.markerOptions);
            }
          }
        });
      }
    }
  }

  @Override
  public void onDestroyView() {

    if (marker != null) {
      marker.remove();
    }

    DebugLog.logError(getClass(), "onDestroyView() removed marker");
    super.onDestroyView();
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.finish_menu, menu);
    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    MenuItem item = menu.findItem(R.id.finish_menu_item);
    if (item != null) {
      item.setVisible(address != null);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;

    if (item.getItemId() == R.id.finish_menu_item) {
      finishWithAddress(address);
      handled = true;
    }

    return handled;
  }

  /**
   * The marker and a coordinate-only address appear at once, so finishing works before the lookup
   * ends; the lookup then replaces both. A long press passes a null title, so its address gets the
   * MANUAL source, while a selected item keeps its own title.
   */
  private void createAddressAt(LatLng at, String title) {
    MarkerOptions markerOptions = new MarkerOptions();
    markerOptions.position(at);
    markerOptions.draggable(true);
    markerOptions.title(getString(R.string.Standort));
    markerOptions.icon(MarkerIconCache.getCategoryIcon("currentCondition"));

    showMarker(markerOptions);

    address = GeoAddress.fromCoordinates(at.latitude, at.longitude);
    address.setTitle(title);
    if (StringUtils.isEmpty(title)) {
      address.setSource(GeoAddress.Source.MANUAL);
    }
    startGeocoding(address);
  }

  @Override
  public void onItemSelected(TourOrPoi item) {
    createAddressAt(item.asLatLng(), item.getTitle());
  }

  @Override
  public void onLongPress(LatLng at) {
    // Create a new address at this position
    createAddressAt(at, null);
  }

  @Override
  public void onMarkerRemoved(Marker marker) {
    // Finishing after this returns no address.
    address = null;
  }

  @Override
  public void onMarkerMoved(Marker marker) {
    // Only the lookup starts here; address keeps the old location until it completes.
    startGeocoding(GeoAddress.fromCoordinates(marker.getPosition().latitude, marker.getPosition().longitude));
  }

  private void finishWithAddress(GeoAddress address) {

    // With no address the activity still finishes, just without a result.
    if (address != null) {
      Intent intent = new Intent();
      intent.putExtra("geoAddress", address);
      DetailNavigator.setResult(getActivity(), intent);
    }

    getActivity().finish();
  }

  private void showMarker(MarkerOptions markerOptions) {

    // At most one marker exists: the old one is removed even when the map is not ready to take the
    // new one.
    if (marker != null) {
      marker.remove();
    }

    if (markerOptions != null) {
      MapController controller = getMap();
      if (controller != null && controller.isReady()) {
        marker = controller.addMarker(markerOptions);
      }
    }
  }

  private MapController getMap() {
    MarkerFragment fragment = getMarkerMapFragment();
    return (fragment != null) ? fragment.getMapController() : null;
  }

  private MarkerFragment getMarkerMapFragment() {
    // Null without an attached activity, which makes getMap return null and showMarker add
    // nothing.
    return isActivityAttached() ? (MarkerFragment) getHostActivity().getSupportFragmentManager().findFragmentByTag("markermap") : null;
  }

}
