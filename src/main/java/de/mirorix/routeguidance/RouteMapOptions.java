/*
 * Builds Google Maps marker and polyline options for the guidance map from a route string and from
 * Location objects; nothing is added to a map here. Z-indexes stack the layers: route at 2,
 * recorded track at 3, connector line at 4.
 */
package de.mirorix.routeguidance;

import android.graphics.Color;
import android.location.Location;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import de.mirorix.actions.LocationUtils;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.application.MyApplication;

import com.outdooractive.framework.util.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

/** Hilfsklasse, welche die aus den Rohdaten erzeugten Google-Maps-Layer erzeugt. */
public class RouteMapOptions {

    /** Erzeugt einen Polyline-Layer, der eine Route anhand der übergebenen Koordinatenliste ("lng,lat lng,lat ...") darstellt. */
    public static PolylineOptions createPolyline(String encodedLine) {
        PolylineOptions polyline = new PolylineOptions();
        polyline.zIndex(2);
        polyline.color(Color.argb(200, 255, 50, 50));
        // Width is 12 dp converted to pixels with the application context's display metrics.
        polyline.width(DisplayUtils.toPixels(MyApplication.getAppContext(), 12f));
        // Points are separated by spaces and each is "lng,lat", longitude first. For example
        // "11.0,47.5 11.1,47.6" gives two LatLngs with latitudes 47.5 and 47.6. A token without a
        // comma throws ArrayIndexOutOfBoundsException, and a non-number throws
        // NumberFormatException.
        String[] latlngs = encodedLine.split(" ");
        for (int i = 0; i < latlngs.length; i++) {
            String[] latlngS = latlngs[i].split(",");
            double lat = Double.valueOf(latlngS[1]);
            double lng = Double.valueOf(latlngS[0]);
            polyline.add(new LatLng(lat, lng));

        }
        return polyline;
    }

    /** Zeichnet Kreis-Marker an wichtige Stellen der Route, z.B. Gabelungen. */
    public static ArrayList<MarkerOptions> createCrossingMarkers(List<Location> crossings) {
        ArrayList<MarkerOptions> markers = new ArrayList<>();

        for (Location l : crossings) {
            MarkerOptions marker = new MarkerOptions();
            marker.position(LocationUtils.toLatLng(l));
            // A centered anchor puts the middle of the circle icon on the crossing.
            marker.anchor(0.5f, 0.5f);
            marker.flat(true);
            marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.routeguidance_crossing));
            markers.add(marker);
        }

        return markers;
    }

    /** Option (Setzer für einen bestimmten Layer) für den Positions-Marker erzeugen. */
    public static MarkerOptions createPositionMarker(Location location) {
        MarkerOptions moving = new MarkerOptions();
        moving.position(LocationUtils.toLatLng(location));
        moving.flat(true);
        moving.anchor(0.5f, 0.5f);

        // With a bearing, the moving icon is rotated to it, and flat keeps that rotation relative
        // to the map; without one, the plain position icon is used unrotated.
        if (location.hasBearing()) {
            moving.rotation(location.getBearing());
            moving.icon(BitmapDescriptorFactory.fromResource(R.drawable.routeguidance_position_moving));
        } else {
            moving.icon(BitmapDescriptorFactory.fromResource(R.drawable.routeguidance_position));
        }
        return moving;
    }

    public static PolylineOptions createConnectorLine(Location track, Location route) {
        // Returns null when either end is missing, so callers must handle a null line.
        if (track != null && route != null) {
            PolylineOptions connector = new PolylineOptions();
            connector.zIndex(4);
            connector.color(Color.BLACK);
            // No width was set before, so this is 70 % of the PolylineOptions default width.
            connector.width(connector.getWidth() * 0.7f);
            connector.add(LocationUtils.toLatLng(track));
            connector.add(LocationUtils.toLatLng(route));
            return connector;
        } else {
            return null;
        }
    }

    public static PolylineOptions createTrackPolyline(List<Location> trackLocations) {
        PolylineOptions track = new PolylineOptions();
        track.zIndex(3);
        track.color(Color.argb(200, 85, 0, 0));
        track.width(DisplayUtils.toPixels(MyApplication.getAppContext(), 12f));
        // Points keep the list order; an empty list gives a polyline with no points.
        for (Location loc : trackLocations) {
            track.add(LocationUtils.toLatLng(loc));
        }
        return track;
    }
}
