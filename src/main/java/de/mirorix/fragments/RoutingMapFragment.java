/*
 * Keeps an ordered list of waypoints for the tour planner, shows each one as a draggable marker
 * labelled by its position, and draws the route between consecutive waypoints. Every change to the
 * list goes through refreshRoute: a long press, a chosen item, a drag or a removal. refreshRoute
 * cancels the running calculation, clears markers and lines, draws the markers again and starts a
 * RouteTask when there are at least two waypoints and routing options. The map lives in a
 * MarkerFragment in the activity's fragment manager, and this fragment sets itself as its
 * callbacks on every resume. Only the waypoints survive recreation; markers and route lines are
 * rebuilt from them.
 */
package de.mirorix.fragments;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.outdooractive.framework.util.DisplayUtils;
import com.outdooractive.geo.GeoPoint;

import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.images.RoutingBundleFactory;
import de.mirorix.maps.MapController;
import de.mirorix.maps.RouteInfo;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.routing.RouteCalculator;
import de.mirorix.routing.RoutingResult;

import java.util.ArrayList;
import java.util.List;

/**
 * The map of the tour planner: the user sets waypoints by a long press on the map or by choosing
 * a tour or point, moves them by dragging and removes them; the route through all waypoints is
 * calculated leg by leg with the routing options of the argument "routing_bundle" and drawn on the
 * map. The waypoints are labelled A, B, C, ...
 */
public class RoutingMapFragment extends BaseFragment implements MarkerFragment.MarkerCallbacks
{
    /**
     * Bundle key of the waypoint list; written in onSaveInstanceState and read back in onCreate.
     */
    private static final String STATE_WAYPOINTS = "waypoints";

    private RoutingBundleFactory routingParams;
    /**
     * Index i here matches index i in markers after each refreshRoute, which is what lets the
     * marker callbacks find their waypoint by indexOf; it is an ArrayList because
     * putParcelableArrayList takes one.
     */
    private final ArrayList<GeoPoint> waypoints = new ArrayList<>();
    private final List<Marker> markers = new ArrayList<>();
    /**
     * One line per route leg, removed together with the markers in clearMap.
     */
    private final List<Polyline> polylines = new ArrayList<>();
    private ProgressBar progressBar;
    /**
     * The only calculation whose result is drawn; cancelRouting sets it to null and onPostExecute
     * compares against it, so the result of a replaced task is dropped.
     */
    private RouteTask routeTask;

    public static RoutingMapFragment newInstance(Bundle args)
    {
        RoutingMapFragment fragment = new RoutingMapFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Without arguments or without "routing_bundle" this stays null, and refreshRoute then
        // only draws markers and never routes.
        routingParams = getArguments() != null ? (RoutingBundleFactory) getArguments().getParcelable("routing_bundle") : null;
        if (savedInstanceState != null)
        {
            ArrayList<GeoPoint> saved = savedInstanceState.getParcelableArrayList(STATE_WAYPOINTS);
            if (saved != null)
            {
                // Restored before any view or map exists; they are drawn by the refreshRoute that
                // onResume runs once the map is ready.
                waypoints.addAll(saved);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.progress_fragment_holder, container, false);
        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        progressBar.setVisibility(View.GONE);
        // The map is found by the host under its class name, so it is added with that tag.
        if (savedInstanceState == null)
        {
            // A map fragment left under the same tag is removed before the new one is added, so
            // that the lookup by tag finds the new map.
            MarkerFragment stale = getMarkerFragment();
            if (stale != null)
            {
                getActivity().getSupportFragmentManager().beginTransaction().remove(stale).commit();
            }
            Bundle args = new Bundle();
            // Of the arguments, only "category" is handed on to the map.
            if (getArguments() != null && getArguments().containsKey("category"))
            {
                args.putParcelable("category", getArguments().getParcelable("category"));
            }
            getActivity().getSupportFragmentManager().beginTransaction()
                .add(R.id.progress_fragment_container, MarkerFragment.newInstance(args), MarkerFragment.class.getName())
                .commit();
        }
        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Markers and lines are removed in onDestroyView, so on each resume the callbacks are set
        // again and everything is redrawn once the map is ready.
        MarkerFragment map = getMarkerFragment();
        if (map != null)
        {
            map.setCallbacks(this);
            map.runWithMap(new BaseMapFragment.MapReadyCallback()
            {
                @Override
                public void onMapReady(MapController controller)
                {
                    refreshRoute();
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Only the points are saved; the route is calculated again after restore.
        outState.putParcelableArrayList(STATE_WAYPOINTS, waypoints);
    }

    @Override
    public void onDestroyView()
    {
        // Clearing routeTask here makes a late result fail the identity check in onPostExecute, so
        // nothing is drawn onto a map whose view is gone.
        cancelRouting();
        clearMap();
        super.onDestroyView();
    }

    private MarkerFragment getMarkerFragment()
    {
        return getActivity() != null
            ? (MarkerFragment) getActivity().getSupportFragmentManager().findFragmentByTag(MarkerFragment.class.getName())
            : null;
    }

    private MapController getMapController()
    {
        MarkerFragment map = getMarkerFragment();
        // Null until the map holder reports ready; callers then skip drawing and keep the
        // waypoints for later.
        return map != null && map.getMapHolder() != null && map.getMapHolder().isMapReady() ? map.getMapHolder() : null;
    }

    // ---------------------------------------------------------------------------------------------
    // waypoints

    /** A chosen tour or point becomes the next waypoint. */
    @Override
    public void onItemSelected(TourOrPoi poi)
    {
        GeoPoint point = GeoPoint.create(poi.getLatitude(), poi.getLongitude());
        point.setTitle(poi.getTitle());
        point.setSource(GeoPoint.Source.MANUAL);
        addWaypoint(point);
    }

    @Override
    public void onLongPress(LatLng position)
    {
        addWaypoint(GeoPoint.create(position.latitude, position.longitude));
    }

    @Override
    public void onMarkerMoved(Marker marker)
    {
        // The marker's index is the waypoint's index, e.g. dragging marker "C" replaces
        // waypoints[2]; a marker not in the list gives -1 and is ignored.
        int index = markers.indexOf(marker);
        if (index >= 0)
        {
            waypoints.set(index, GeoPoint.create(marker.getPosition().latitude, marker.getPosition().longitude));
            refreshRoute();
        }
    }

    @Override
    public void onMarkerRemoved(Marker marker)
    {
        int index = markers.indexOf(marker);
        if (index >= 0)
        {
            // Later waypoints shift down, so after the refresh they are relabelled: removing B
            // makes the former C the new B.
            waypoints.remove(index);
            refreshRoute();
        }
    }

    /** While a route is being calculated, map events are not taken as new waypoints. */
    @Override
    public boolean isHandled()
    {
        // True only while the current task is running.
        return routeTask != null && routeTask.getStatus() == AsyncTask.Status.RUNNING;
    }

    private void addWaypoint(GeoPoint point)
    {
        waypoints.add(point);
        refreshRoute();
    }

    /** Removes all waypoints and the route. */
    public void discardRoute()
    {
        cancelRouting();
        waypoints.clear();
        clearMap();
    }

    /** Draws the waypoints again and calculates the route through them anew. */
    public void refreshRoute()
    {
        // Cancelling comes first so the old result is dropped, and clearing comes before drawing
        // so markers does not keep stale markers that would shift the indexes.
        cancelRouting();
        clearMap();
        MapController map = getMapController();
        if (map == null)
        {
            return;
        }
        for (int i = 0; i < waypoints.size(); i++)
        {
            GeoPoint point = waypoints.get(i);
            // The label is 'A' plus the index, so the third waypoint (i = 2) is titled "C".
            markers.add(map.addMarker(new MarkerOptions()
                .position(new LatLng(point.getLatitude(), point.getLongitude()))
                .title(Character.toString((char) ('A' + i)))
                .snippet(point.getTitle())
                .draggable(true)));
        }
        // A single waypoint gets only its marker, because a leg needs two points.
        if (waypoints.size() > 1 && routingParams != null)
        {
            progressBar.setVisibility(View.VISIBLE);
            routeTask = new RouteTask();
            // The task gets its own array, so later changes to the list on the UI thread do not
            // reach the background loop.
            routeTask.execute(waypoints.toArray(new GeoPoint[waypoints.size()]));
        }
    }

    private void cancelRouting()
    {
        if (routeTask != null)
        {
            // cancel(false) does not interrupt a leg being calculated; the loop in doInBackground
            // checks isCancelled before the next leg.
            routeTask.cancel(false);
            routeTask = null;
        }
        if (progressBar != null)
        {
            progressBar.setVisibility(View.GONE);
        }
    }

    private void clearMap()
    {
        for (Marker marker : markers)
        {
            marker.remove();
        }
        markers.clear();
        for (Polyline polyline : polylines)
        {
            polyline.remove();
        }
        polylines.clear();
    }

    private void showLegs(List<RouteInfo> legs)
    {
        progressBar.setVisibility(View.GONE);
        MapController map = getMapController();
        if (map == null)
        {
            return;
        }
        // Null means some leg had no route; only a message is shown, and the markers stay.
        if (legs == null)
        {
            Toast.makeText(getActivity(), R.string.Die_Routinganfrage_lieferte_kein_Ergebnis_, Toast.LENGTH_LONG).show();
            return;
        }
        for (RouteInfo leg : legs)
        {
            // Each leg is its own line, 6 dp wide, drawn above zIndex 2 in semi-transparent red.
            PolylineOptions line = new PolylineOptions()
                .width(DisplayUtils.dpToPx(getContext(), 6))
                .zIndex(2)
                .color(Color.argb(200, 255, 50, 50));
            for (LatLng point : leg.getPoints())
            {
                line.add(point);
            }
            polylines.add(map.addPolyline(line));
        }
    }

    /** Calculates the legs between consecutive waypoints; null if one of them has no route. */
    private class RouteTask extends AsyncTask<GeoPoint, Void, List<RouteInfo>>
    {
        @Override
        protected List<RouteInfo> doInBackground(GeoPoint... points)
        {
            List<RouteInfo> legs = new ArrayList<>();
            // Starting at 1 pairs each point with the one before, so n waypoints give n - 1 legs;
            // for A, B, C these are A-B and B-C.
            for (int i = 1; i < points.length && !isCancelled(); i++)
            {
                RoutingResult result = RouteCalculator.calculate(routingParams.getMode(), routingParams.getOptions(),
                    points[i - 1], points[i]);
                if (result == null)
                {
                    // One leg without a route discards the legs already found.
                    return null;
                }
                legs.add(new RouteInfo(new GeoPoint[] {points[i - 1], points[i]}, result));
            }
            return legs;
        }

        @Override
        protected void onPostExecute(List<RouteInfo> legs)
        {
            // The result is dropped when the fragment is detached or the task was replaced by a
            // newer one.
            if (isAdded() && routeTask == this)
            {
                routeTask = null;
                showLegs(legs);
            }
        }
    }
}
