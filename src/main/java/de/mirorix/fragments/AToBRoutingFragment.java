/*
 * Keeps a two-point route, with point A at index 0 and point B at index 1, and turns each point
 * into a map marker and then into a computed route. Setting a point detaches any running tasks,
 * clears the route and starts a GeocodeTask that builds a labelled marker, reverse geocoding the
 * point first when it has no address. When the marker arrives, setRouteMarker stores it and starts
 * a RouteTask once both points are set. Markers, route and loading state reach the attached host
 * through AToBRoutingListener, and pushResults sends them again on request. The instance is
 * retained, so points, markers and route survive activity re-creation.
 */
package de.mirorix.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.outdooractive.geo.GeoAddress;
import com.outdooractive.geo.GeoPoint;
import com.outdooractive.model.GeocodingService;
import com.outdooractive.concurrent.tasks.AsyncTaskBase;

import de.mirorix.actions.LocationUtils;
import de.mirorix.actions.NetworkUtils;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.geocoding.AddressSearchTask;
import de.mirorix.geocoding.Geocoder;
import de.mirorix.image.MarkerIconCache;
import de.mirorix.images.RoutingBundleFactory;
import de.mirorix.location.LocationTracker;
import de.mirorix.maps.LabeledPoint;
import de.mirorix.maps.MapWaypoint;
import de.mirorix.maps.RouteInfo;
import de.mirorix.routing.RouteCalculator;
import de.mirorix.routing.RoutingMode;
import de.mirorix.routing.RoutingResult;

public class AToBRoutingFragment extends BaseFragment {

  /**
   * The attached host activity; it is null between onDetach and the next onAttach, so every
   * callback checks it first.
   */
  private AToBRoutingListener listener;

  private AddressSearchTask geocoder;
  private GeocodeTask geocodeTask;
  private RouteTask routingTask;

  /**
   * Reset to null whenever a point changes and set again only when a RouteTask finishes, so
   * getRoute never returns a route for outdated points.
   */
  private RouteInfo route;
  private GeoPoint[] routePoints;
  /**
   * Markers are indexed like routePoints: 0 holds the marker for A and 1 the marker for B.
   */
  private MapWaypoint[] routeMarkers;
  /**
   * Turns true on the first setWaypoint call of any kind, after which addCurrentLocation no longer
   * puts the device position in as start.
   */
  private boolean locationStartSet;
  private RoutingBundleFactory routingParams;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Retaining the instance keeps the arrays and task references across configuration changes;
    // only the listener is replaced, through onDetach and onAttach.
    setRetainInstance(true);
    routePoints = new GeoPoint[2];
    routeMarkers = new MapWaypoint[2];
    locationStartSet = false;
    // Requires arguments to be set: with no arguments getArguments() returns null and this line
    // throws a NullPointerException.
    routingParams = getArguments().getParcelable("routing_bundle");
  }

  @Override
  public void onAttach(Context activity) {
    super.onAttach(activity);
    try {
      // A host that does not implement the listener fails here with a message naming the host, not
      // later at the first callback.
      listener = (AToBRoutingListener) activity;
    } catch (ClassCastException e) {
      throw new ClassCastException(activity.toString()
          + " must implement AToBRoutingListener");
    }
  }

  @Override
  public void onDetach() {
    listener = null;
    super.onDetach();
  }

  public RouteInfo getRoute() {
    return route;
  }

  /**
   * Only tasks still referenced count, so tasks detached by cancelTasks are ignored even if their
   * background work has not yet finished.
   */
  public boolean isTaskRunning() {
    return (geocoder != null && geocoder.getStatus() == AsyncTask.Status.RUNNING)
        || (geocodeTask != null && geocodeTask.getStatus() == AsyncTask.Status.RUNNING)
        || (routingTask != null && routingTask.getStatus() == AsyncTask.Status.RUNNING);
  }

  /**
   * May first put the current location in as start, which restarts geocoding, and then resends the
   * current markers and route; the route can still be null at that point.
   */
  public void pushResults() {
    if (listener != null) {
      addCurrentLocation();
      listener.onMarkersChanged(routeMarkers);
      listener.onRouteChanged(route);
    }
  }

  /**
   * Fills A first, and once A is set every further point replaces B: a first tap sets A, a second
   * sets B, and a third replaces B.
   */
  public void assignPoint(GeoPoint point) {
    if (routePoints[0] == null) {
      setStartPoint(point);
    } else {
      setEndPoint(point);
    }
  }

  public void setStartPoint(GeoPoint point) {
    setWaypoint(0, point, "A");
  }

  public void setEndPoint(GeoPoint point) {
    setWaypoint(1, point, "B");
  }

  /**
   * Any value of which other than "A" sets the end point. The preselected text is the only
   * argument of the search, and the chosen address becomes a GeoPoint for the matching waypoint.
   */
  public void geocodeAddress(final String which, String preselect) {

    if (listener != null) {
      listener.onLoadingChanged(false);
    }

    AddressSearchTask.OnAddressSelectedListener geocodingListener =
        new AddressSearchTask.OnAddressSelectedListener() {
          @Override
          public void onAddressSelected(GeoAddress address) {
            GeoPoint point = new GeoPoint(address);
            if (which.equals("A")) {
              setStartPoint(point);
            } else {
              setEndPoint(point);
            }
          }
        };

    geocoder = new AddressSearchTask(getBaseActivity(), geocodingListener);
    geocoder.start(new String[]{preselect});
  }

  /**
   * pos must be 0 or 1. The markers are pushed even when the marker is null, and routing depends
   * on the points, not on the markers, so a route can start while the other marker is still being
   * geocoded.
   */
  public void setRouteMarker(int pos, MapWaypoint marker) {
    routeMarkers[pos] = marker;

    if (listener != null) {
      listener.onMarkersChanged(routeMarkers);
    }

    // perform routing, if points are set
    if (routePoints[0] != null && routePoints[1] != null) {
      if (listener != null) {
        // This still refers to the field, because the local listener below is declared only after
        // this line.
        listener.onLoadingChanged(true);
      }

      // The local name shadows the field, so the callback reaches the host through
      // AToBRoutingFragment.this.listener.
      RouteListener listener = new RouteListener() {
        @Override
        public void onRouteComputed(RouteInfo route) {
          // A null route from a failed computation is stored as well, so getRoute then reports
          // that no route exists.
          AToBRoutingFragment.this.route = route;
          if (AToBRoutingFragment.this.listener != null) {
            AToBRoutingFragment.this.listener.onLoadingChanged(false);
            AToBRoutingFragment.this.listener.onRouteChanged(route);
          }
        }
      };

      routingTask = new RouteTask(routingParams, listener);
      routingTask.start(routePoints);
    }
  }

  /**
   * Acts only while no point has been set and the tracker has a fix; without a fix it does nothing
   * and is tried again on the next pushResults.
   */
  private void addCurrentLocation() {
    if (!locationStartSet
        && LocationTracker.getInstance().hasLocation()) {
      GeoPoint point = GeoPoint.fromLocation(LocationTracker.getInstance().getLocation());
      point.setTitle(getString(R.string.Aktuelle_Position));
      setStartPoint(point);
    }
  }

  /**
   * Detaches listeners instead of stopping the tasks: a task may still finish, but its result no
   * longer reaches this fragment. Nulling the fields also takes the tasks out of isTaskRunning,
   * and the host is told that loading has ended.
   */
  private void cancelTasks() {

    if (geocoder != null) {
      geocoder.setListener(null);
      geocoder = null;
    }

    if (geocodeTask != null) {
      geocodeTask.detachListener();
      geocodeTask = null;
    }

    if (routingTask != null) {
      routingTask.detachListener();
      routingTask = null;
    }

    if (listener != null) {
      listener.onLoadingChanged(false);
    }
  }

  /**
   * Order matters: the flag is set first so the device location cannot later override a point;
   * older tasks are detached so their results cannot overwrite this point; the route is cleared
   * because it no longer matches the points.
   */
  private void setWaypoint(final int pos, GeoPoint point, String name) {
    locationStartSet = true;
    cancelTasks();
    route = null;
    routePoints[pos] = point;

    if (point != null) {
      MarkerListener listener = new MarkerListener() {
        @Override
        public void onMarkerReady(MapWaypoint marker) {
          if (AToBRoutingFragment.this.listener != null) {
            AToBRoutingFragment.this.listener.onLoadingChanged(false);
          }
          if (marker != null) {
            setRouteMarker(pos, marker);
          }
        }
      };

      // The name A or B travels with the point in a LabeledPoint and becomes the marker's title
      // and icon label.
      geocodeTask = new GeocodeTask(getActivity(), listener);
      geocodeTask.start(new LabeledPoint[]{new LabeledPoint(routePoints[pos], name)});
      // this.listener is needed because the local MarkerListener above shadows the field.
      if (this.listener != null) {
        this.listener.onLoadingChanged(true);
      }
    } else {
      // With a null point the stored marker is removed, and no routing starts because
      // routePoints[pos] is now null; the host's route is also cleared.
      setRouteMarker(pos, null);
      if (listener != null) {
        listener.onRouteChanged((RouteInfo) null);
      }
    }
  }

  private interface MarkerListener {
    void onMarkerReady(MapWaypoint marker);
  }

  private interface RouteListener {
    void onRouteComputed(RouteInfo route);
  }

  /**
   * The host of the A-to-B routing. The events (on...) go to the host's actions of the same
   * meaning: a moved, added or removed point to setWaypoint, addWaypoint and clearWaypoint, new
   * markers and route to showWaypoints and showRoute, the loading state to
   * setMapFragmentEnabled, and a ready map to clearRouting, which asks for the results again.
   */
  public interface AToBRoutingListener {
    default void onPointMoved(GeoPoint point, String title) {
      setWaypoint(point, title);
    }

    default void onPointSelected(GeoPoint point) {
      addWaypoint(point);
    }

    default void onPointRemoved(String title) {
      clearWaypoint(title);
    }

    default void onMarkersChanged(MapWaypoint[] markers) {
      showWaypoints(markers);
    }

    default void onRouteChanged(RouteInfo routeInfo) {
      showRoute(routeInfo);
    }

    default void onLoadingChanged(boolean loading) {
      setMapFragmentEnabled(loading);
    }

    default void onMapReady() {
      clearRouting();
    }

    void setWaypoint(GeoPoint point, String type);

    void addWaypoint(GeoPoint point);

    void clearWaypoint(String type);

    void showWaypoints(MapWaypoint[] waypoints);

    void showRoute(RouteInfo route);

    void setMapFragmentEnabled(boolean enabled);

    void clearRouting();
  }


  /**
   * Background work in doInBackground goes to geocodeMarker, and the result comes back through
   * onPostExecute to deliverMarker.
   */
  private class GeocodeTask extends AsyncTaskBase {

    private MarkerListener markerListener;
    private GeocodingService geocodingService;
    private MapWaypoint geocodedMarker;

    public GeocodeTask(Context context, MarkerListener markerListener) {
      geocodingService = Geocoder.create(context);
      this.markerListener = markerListener;
    }

    public void detachListener() {
      markerListener = null;
    }

    @Override
    protected Object doInBackground(Object[] markers) {
      return geocodeMarker((LabeledPoint[]) markers);
    }

    @Override
    protected void onPostExecute(Object marker) {
      deliverMarker((MapWaypoint) marker);
    }

    /**
     * Only the first LabeledPoint is used. It returns null when that entry or its point is null; a
     * point with an address is used as it is, and one without an address is reverse geocoded
     * first.
     */
    protected MapWaypoint geocodeMarker(LabeledPoint... markers) {
      LabeledPoint marker = markers[0];
      GeoPoint point = null;
      if (marker != null) {
        point = marker.getPoint();
      }

      if (point == null) {
        return null;
      }

      MarkerOptions options = new MarkerOptions();
      options.title(marker.getLabel());
      options.draggable(true);
      BitmapDescriptor icon = MarkerIconCache.getLabelIcon(marker.getLabel());
      options.icon(icon);

      if (point.hasAddress()) {
        options.snippet(getFormatters().getAddressFormatter().format(point));
        LatLng pos = LocationUtils.toLatLng(point);
        options.position(pos);
        return new MapWaypoint(point, options);
      } else {
        // points without an address are reverse geocoded first
        GeoPoint pointWithAddress = geocodePoint(point);
        if (pointWithAddress == null) {
          return null;
        } else {
          options.snippet(getFormatters().getAddressFormatter().format(pointWithAddress));
          LatLng pos = LocationUtils.toLatLng(pointWithAddress);
          options.position(pos);
          return new MapWaypoint(pointWithAddress, options);
        }
      }
    }

    /**
     * If the lookup throws or returns null, the task is cancelled without interruption and the
     * original point is returned, so deliverMarker then takes the cancelled path.
     */
    private GeoPoint geocodePoint(GeoPoint point) {
      try {
        GeoPoint pointWithAddress = geocodingService.reverseGeocode(point);
        if (pointWithAddress == null) {
          throw new Exception("Empty result from geocoder");
        } else {
          return pointWithAddress;
        }
      } catch (Exception e) {
        e.printStackTrace();
        cancel(false);
      }
      return point;
    }

    /**
     * A task cancelled during its background work reports the error through onCancelled instead of
     * delivering a marker.
     */
    protected void deliverMarker(MapWaypoint marker) {
      if (isCancelled()) {
        onCancelled();
      } else {
        geocodedMarker = marker;
        if (markerListener != null) {
          markerListener.onMarkerReady(geocodedMarker);
        }
      }
    }

    /**
     * The message checks connectivity first, then the lifts-and-pists routing mode, and otherwise
     * gives the generic no-result text. The null marker then makes setWaypoint's callback end the
     * loading state without storing a marker.
     */
    @Override
    protected void onCancelled() {
      int resId;
      if (!NetworkUtils.isConnected()) {
        resId = R.string.Fehler__Bitte_ueberpruefen_Sie_Ihre_Internetverbindung_;
      } else if (routingParams.getMode() == RoutingMode.LiftsAndPists) {
        resId = R.string.Das_Routing_ist_nur_innerhalb_des_Skigebiets_moeglich_;
      } else {
        resId = R.string.Die_Routinganfrage_lieferte_kein_Ergebnis_;
      }
      Toast.makeText(getActivity(), resId, Toast.LENGTH_LONG).show();
      if (markerListener != null) {
        markerListener.onMarkerReady(null);
      }
    }
  }

  private class RouteTask extends AsyncTaskBase {

    private RoutingBundleFactory routeParams;
    private RouteListener routeListener;

    public RouteTask(RoutingBundleFactory routingParams, RouteListener listener) {
      routeParams = routingParams;
      routeListener = listener;
    }

    public void detachListener() {
      routeListener = null;
    }

    @Override
    protected Object doInBackground(Object[] points) {
      return computeRoute((GeoPoint[]) points);
    }

    @Override
    protected void onPostExecute(Object result) {
      deliverRoute((RouteInfo) result);
    }

    /**
     * Both points are required. A null result from the calculator cancels the task, so
     * deliverRoute shows an error instead of a route; on success the route keeps the start and end
     * points it was computed for.
     */
    protected RouteInfo computeRoute(GeoPoint... points) {
      RouteInfo route = null;
      GeoPoint start = points[0];
      GeoPoint end = points[1];
      if (start != null && end != null) {
        RoutingResult result = RouteCalculator.calculate(routeParams.getMode(),
            routeParams.getOptions(),
            start,
            end);
        if (result == null) {
          cancel(false);
        } else {
          route = new RouteInfo(new GeoPoint[]{start, end}, result);
        }
      }
      return route;
    }

    protected void deliverRoute(RouteInfo result) {
      if (isCancelled()) {
        onCancelled();
      } else if (routeListener != null) {
        routeListener.onRouteComputed(result);
      }
    }

    /**
     * The listener gets null first, so the host leaves the loading state and clears the route
     * before the error toast appears; the message is chosen the same way as in GeocodeTask.
     */
    @Override
    protected void onCancelled() {
      if (routeListener != null) {
        routeListener.onRouteComputed(null);
      }
      int resId;
      if (!NetworkUtils.isConnected()) {
        resId = R.string.Fehler__Bitte_ueberpruefen_Sie_Ihre_Internetverbindung_;
      } else if (routeParams.getMode() == RoutingMode.LiftsAndPists) {
        resId = R.string.Das_Routing_ist_nur_innerhalb_des_Skigebiets_moeglich_;
      } else {
        resId = R.string.Die_Routinganfrage_lieferte_kein_Ergebnis_;
      }

      Toast.makeText(getActivity(), resId, Toast.LENGTH_LONG).show();
    }
  }
}
