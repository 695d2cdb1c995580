/*
 * Tracks what a Google map has drawn for tours and POIs: markers mapped back to their TourOrPoi,
 * track polylines, and a running latitude/longitude bounding box. It also builds the MarkerOptions
 * and PolylineOptions for these objects. Callers add the options to the map and register the
 * returned Marker or Polyline through addMarker or addPolyline, so that clear can remove them
 * later. Track options built with bounds updates grow the box. A marker's snippet shows its
 * distance from the last location set, measured when the options are built.
 */
package de.mirorix.maps;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import com.outdooractive.framework.util.DisplayUtils;

import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.actions.GeoUtils;
import de.mirorix.actions.LocationUtils;
import de.mirorix.image.MarkerIconCache;
import de.mirorix.objects.GPXWaypoint;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.format.AppServices;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class MapOverlays {

    private AppServices distanceFormatter;
    /**
     * The LinkedHashMap keeps insertion order, which lets getFirstMarkerPosition return the first
     * marker added.
     */
    private HashMap<Marker, TourOrPoi> markerToPoi;
    private List<Polyline> polylines;
    private Location lastLocation;
    private Context context;
    /**
     * The bounds start inverted (min above max), so hasBounds is false until extendBounds runs.
     * Example: after extendBounds(47.5, 11.0), minLat and maxLat are both 47.5, minLng and maxLng
     * are both 11.0, and hasBounds is true.
     */
    private double minLat = 81.0;
    private double maxLat = -81.0;
    private double minLng = 181.0;
    private double maxLng = -181.0;

    public MapOverlays(Context context) {
        this.context = context;
        distanceFormatter = AppServices.getInstance(context);
        polylines = new ArrayList<>();
        markerToPoi = new LinkedHashMap<>();
    }

    public boolean hasMarkers() {
        return markerToPoi.size() > 0;
    }

    public TourOrPoi getPoi(Marker marker) {
        return markerToPoi.get(marker);
    }

    /**
     * Removes every registered marker and polyline from the map before dropping them. The bounds
     * and the last location are kept.
     */
    public void clear() {
        for (Marker marker : markerToPoi.keySet()) {
            marker.remove();
        }
        markerToPoi.clear();
        for (Polyline polyline : polylines) {
            polyline.remove();
        }
        polylines.clear();
    }

    public void setLastLocation(Location lastLocation) {
        this.lastLocation = lastLocation;
    }

    public void addMarker(Marker marker, TourOrPoi tourOrPoi) {
        markerToPoi.put(marker, tourOrPoi);
    }

    public void addPolyline(Polyline polyline) {
        polylines.add(polyline);
    }

    /**
     * Appends the location to the first registered polyline only and writes the points back with
     * setPoints. Returns null when no polyline has been added.
     */
    public Polyline extendPolyline(Location location) {
        Polyline result = null;
        if (polylines.size() > 0) {
            Polyline polyline = polylines.get(0);
            List<LatLng> points = polyline.getPoints();
            LatLng extensionPoint = LocationUtils.toLatLng(location);
            points.add(extensionPoint);
            polyline.setPoints(points);
            result = polyline;
        }
        return result;
    }

    public boolean hasBounds() {
        return minLat <= maxLat;
    }

    public LatLngBounds getBounds() {
        return new LatLngBounds(new LatLng(minLat, minLng), new LatLng(maxLat, maxLng));
    }

    public void extendBounds(double lat, double lng) {
        minLat = Math.min(minLat, lat);
        maxLat = Math.max(maxLat, lat);
        minLng = Math.min(minLng, lng);
        maxLng = Math.max(maxLng, lng);
    }

    /**
     * Returns null when any polyline is registered or when there are no markers, so a position is
     * offered only when the content is markers alone.
     */
    public LatLng getFirstMarkerPosition() {
        LatLng initialPosition = null;
        if (polylines.size() == 0 && hasMarkers()) {
            Marker firstMarker = markerToPoi.keySet().iterator().next();
            initialPosition = new LatLng(firstMarker.getPosition().latitude, firstMarker.getPosition().longitude);
        }
        return initialPosition;
    }

    public MarkerOptions startMarkerOptions(TourOrPoi tourOrPoi) {
        MarkerOptions options = buildMarkerOptions(tourOrPoi.getLatitude(), tourOrPoi.getLongitude(), false);
        options.title(" " + context.getString(R.string.Startpunkt_der_Tour) + " ");
        options.icon(BitmapDescriptorFactory.fromResource(R.drawable.tour_start));
        return options;
    }

    public MarkerOptions waypointMarkerOptions(GPXWaypoint wpt) {
        MarkerOptions options = buildMarkerOptions(wpt.getLatitude(), wpt.getLongitude(), false);
        options.title(wpt.getTitle());
        options.icon(MarkerIconCache.getCategoryIcon(null));
        return options;
    }

    public PolylineOptions createTrackOptions(String trackWkt, int color) {
        return buildPolylineOptions(trackWkt, 2f, color, true);
    }

    public PolylineOptions createDefaultTrackOptions(String trackWkt, boolean updateBounds) {
        return buildPolylineOptions(trackWkt, 1.5f, Color.argb(200, 50, 50, 255), updateBounds);
    }

    /**
     * Both callers pass newBounds=false, so building a marker leaves the bounds untouched. The
     * distance in the snippet is fixed at build time, and without a last location the Keine_Angabe
     * string is shown instead.
     */
    private MarkerOptions buildMarkerOptions(double latitude, double longitude, boolean newBounds) {
        if (newBounds) {
            minLat = latitude;
            minLng = longitude;
        }

        MarkerOptions options = new MarkerOptions();
        options.position(new LatLng(latitude, longitude));
        Location location = new Location("TourOrPoi");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        String formattedDistance;
        if (lastLocation == null) {
            formattedDistance = context.getString(R.string.Keine_Angabe);
        } else {
            float distanceInMetres = lastLocation.distanceTo(location);
            formattedDistance = distanceFormatter.getUnitFormatter().formatDistance(distanceInMetres);
        }
        options.snippet(context.getString(R.string.Entfernung__).concat(" ").concat(formattedDistance));
        return options;
    }

    private PolylineOptions buildPolylineOptions(String wkt, float zIndex, int color, boolean updateBounds) {
        // The width is 6 dp converted to pixels. createTrackOptions uses z-index 2 and the default
        // track uses 1.5, so a coloured track is drawn above the default one.
        PolylineOptions options = new PolylineOptions().width(DisplayUtils.dpToPx(context, 6.0F)).zIndex(zIndex).color(color);
        List<LatLng> coordinates = GeoUtils.toLatLngList(wkt);
        for (LatLng coordinate : coordinates) {
            // With updateBounds false, the points are added without widening the box.
            if (updateBounds)
                extendBounds(coordinate.latitude, coordinate.longitude);
            options.add(coordinate);
        }
        return options;
    }
}
