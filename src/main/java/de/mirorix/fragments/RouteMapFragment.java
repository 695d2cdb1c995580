/*
 * Hosts a child MarkerFragment map with a progress bar and turns map gestures into
 * AToBRoutingListener events for the host: a tapped tour or POI or a long press selects a point,
 * dragging a marker moves one, and removing a marker removes one. In the other direction the host
 * hands in marker options and a RouteInfo, which are drawn as markers and a red polyline and
 * summed up in the marker fragment's info panel. All map access goes through the child found by
 * the tag markermap, so it requires that child to exist.
 */
package de.mirorix.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.outdooractive.framework.util.StringUtils;
import com.outdooractive.geo.GeoPoint;

import de.mirorix.actions.DebugLog;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.maps.MapController;
import de.mirorix.maps.RouteInfo;
import de.mirorix.objects.TourOrPoi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RouteMapFragment extends BaseFragment
    implements MarkerFragment.MarkerCallbacks {

  private AToBRoutingFragment.AToBRoutingListener listener;

  private ProgressBar progressBar;
  private List<Polyline> polylines;
  private HashMap<Marker, Object> markerObjects;
  private boolean progressVisible;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    polylines = new ArrayList<>();
    markerObjects = new HashMap<>();
    progressVisible = false;
  }

  @Override
  public View onCreateView(LayoutInflater inflater,
                           ViewGroup container,
                           Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.progress_fragment_holder, container, false);
    progressBar = (ProgressBar) v.findViewById(R.id.progress_bar);
    // The child map is added only on first creation; after re-creation the fragment manager
    // restores it, so adding it again would give two maps.
    if (savedInstanceState == null) {
      Bundle args = new Bundle();
      // The category argument is passed on to the map only when present.
      if (getArguments() != null
          && getArguments().containsKey("category")) {
        args.putParcelable("category",
            getArguments().getParcelable("category"));
      }
      MarkerFragment fragment = MarkerFragment.newInstance(args);
      getChildFragmentManager()
          .beginTransaction()
          .add(R.id.progress_fragment_container, fragment, "markermap")
          .commit();
    }
    return v;
  }

  @Override
  public void onAttach(Context activity) {
    super.onAttach(activity);
    try {
      listener = (AToBRoutingFragment.AToBRoutingListener) activity;
    } catch (ClassCastException e) {
      throw new ClassCastException(activity.toString()
          + " must implement AToBRoutingListener");
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // Callbacks are set again on every resume, so a restored child fragment reports to this
    // instance.
    getMarkerFragment().setCallbacks(this);
    getMarkerFragment().setOnMapReadyListener(new BaseMapFragment.MapReadyListener() {
      @Override
      public void onMapSet(MapController map) {
        if (listener != null) {
          listener.onMapReady();
        }
      }
    });
  }

  @Override
  public void onDestroyView() {

    clearMarkers();
    clearRoute();

    DebugLog.logError(this.getClass(), "onDestroyView() removed markers and polylines");

    super.onDestroyView();
  }

  /**
   * A non-empty title marks the point as manually set; long presses pass a null title and so leave
   * the source as created.
   */
  private void selectPoint(LatLng pos, String title) {
    GeoPoint point = GeoPoint.create(pos.latitude, pos.longitude);
    point.setTitle(title);
    if (StringUtils.isNotEmpty(title)) {
      point.setSource(GeoPoint.Source.MANUAL);
    }
    if (listener != null) {
      listener.onPointSelected(point);
    }
  }

  @Override
  public void onTourOrPoiSelected(TourOrPoi tourOrPoi) {
    selectPoint(tourOrPoi.asLatLng(), tourOrPoi.getTitle());
  }

  @Override
  public void onLongPress(LatLng pos) {
    selectPoint(pos, null);
  }

  @Override
  public void onMarkerMoved(Marker marker) {
    // The marker title is passed as the waypoint type, which tells the host which waypoint was
    // moved.
    GeoPoint point = GeoPoint.create(marker.getPosition().latitude,
        marker.getPosition().longitude);
    if (listener != null) {
      listener.onPointMoved(point, marker.getTitle());
    }
  }

  @Override
  public void onMarkerRemoved(Marker marker) {
    if (listener != null) {
      listener.onPointRemoved(marker.getTitle());
    }
    // The marker is dropped from the tracking map as well as from the map itself, so clearMarkers
    // will not try to remove it again.
    markerObjects.remove(marker);
    marker.remove();
  }

  public void setProgressVisible(boolean b) {
    progressVisible = b;
    if (progressBar != null) {
      progressBar.setVisibility(b ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * Replaces every current marker and then empties the list passed in, so the caller's list is
   * empty afterwards. Only the map's keys are used; every value is null.
   */
  public void addMarkers(ArrayList<MarkerOptions> markerOptions) {
    clearMarkers();
    for (MarkerOptions options : markerOptions) {
      Marker m = getMapController().addMarker(options);
      markerObjects.put(m, null);
    }
    markerOptions.clear();
  }

  /**
   * A null routeInfo only clears the old route and hides the info panel. Otherwise the geometry is
   * drawn if present, the camera moves to the route bounds only once the map is loaded, and the
   * distance and duration are shown.
   */
  public void showRoute(RouteInfo routeInfo) {
    clearRoute();

    if (routeInfo != null) {
      String geom = routeInfo.getGeometry();
      if (geom != null && geom.length() > 0) {

        for (Polyline polyline : polylines) {
          polyline.remove();
        }
        PolylineOptions polyOptions = new PolylineOptions()
            .width(com.outdooractive.framework.util.DisplayUtils.dpToPx(getContext(), 6))
            .zIndex(2)
            .color(Color.argb(200, 255, 50, 50));
        // The geometry holds space-separated longitude,latitude pairs: "11.0,47.5 11.1,47.6" gives
        // LatLng(47.5, 11.0) and LatLng(47.6, 11.1). A pair without a comma throws an
        // ArrayIndexOutOfBoundsException, and a non-numeric value throws a NumberFormatException.
        String[] split = geom.split(" ");
        for (String coordinate : split) {
          String[] coords = coordinate.split(",");
          final double lat = Double.valueOf(coords[1]);
          final double lng = Double.valueOf(coords[0]);
          polyOptions.add(new LatLng(lat, lng));
        }

        polylines.add(getMapController().addPolyline(polyOptions));
      }

      if (getMapController().isLoaded()) {
        getMapController().moveCameraTo(routeInfo.getBounds());
      }

      showRouteInfo(routeInfo);
    }
  }

  private void clearMarkers() {
    for (Marker m : markerObjects.keySet()) {
      m.remove();
    }
    markerObjects.clear();
  }

  /**
   * Also hides the info panel, so a cleared route never leaves its distance on screen.
   */
  private void clearRoute() {
    getMarkerFragment().hideInfoPanel();

    for (Polyline polyline : polylines) {
      polyline.remove();
    }
    polylines.clear();
  }

  private void showRouteInfo(RouteInfo routeInfo) {
    if (routeInfo != null) {
      // The title is the formatted route distance and the details are the formatted duration, with
      // an empty middle field.
      String title = getFormatters().getRouteFormatter().formatRouteDistance(routeInfo);
      String details = getFormatters().getRouteFormatter().formatRouteDuration(routeInfo);
      getMarkerFragment().showInfoPanel(title, "", details);
    } else {
      getMarkerFragment().hideInfoPanel();
    }
  }

  private MapController getMapController() {
    return getMarkerFragment().getMap();
  }

  /**
   * findFragmentByTag returns null before the child is added, and callers here use the result
   * without a null check.
   */
  private MarkerFragment getMarkerFragment() {
    return (MarkerFragment) getChildFragmentManager()
        .findFragmentByTag("markermap");
  }

  /**
   * Reports true exactly while the progress bar was last set visible through setProgressVisible.
   */
  @Override
  public boolean isHandled() {
    return progressVisible;
  }
}
