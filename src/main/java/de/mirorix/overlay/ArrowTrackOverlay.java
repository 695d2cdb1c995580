/*
 * Turns a route, given as an encoded polyline or a point list, into direction arrow markers.
 * prepareDrawing decodes the route once, places arrows along steady stretches and files each under
 * a minimum zoom level; drawMarkers shows the groups the current zoom reaches and, within them,
 * only arrows inside the viewport. The source data is dropped after preparation, leaving
 * markerGroups and bounds as the kept state.
 */
package de.mirorix.overlay;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.location.Location;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.outdooractive.framework.util.BitmapUtils;

import de.mirorix.actions.GeoUtils;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.application.MyApplication;
import de.mirorix.maps.MapController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ArrowTrackOverlay extends AdditionalData {

  private int color;
  private Map<Integer, MarkerGroup> markerGroups;
  private LatLngBounds bounds;
  private String encodedPolyline;
  private int precision;
  private List<LatLng> points;

  /**
   * A precision of -1 selects the default polyline precision in prepareDrawing.
   */
  public ArrowTrackOverlay(String id,int color, String  encodedPolyline,int precision) {
    super(id);
    this.encodedPolyline = encodedPolyline;
    this.points = null;
    this.color = toOpaqueColor(color);
    this.precision=precision;
  }

  public ArrowTrackOverlay(String id,int color, List<LatLng> points) {
    super(id);
    this.encodedPolyline = null;
    this.points = points;
    this.color = toOpaqueColor(color);
    this.precision=-1;
  }

  /**
   * Forces full alpha, e.g. 0x80FF0000 becomes 0xFFFF0000, so the arrow tint is opaque.
   */
  private int toOpaqueColor(int color){
    if(Color.alpha(color)<255){
      return Color.argb(255,Color.red(color),Color.green(color),Color.blue(color));
    }
    return color;
  }

  @Override
  protected void prepareDrawing() {
    // A non-null markerGroups means preparation already ran; the source is cleared afterwards, so
    // later calls stop here.
    if (markerGroups != null || (points == null && encodedPolyline == null)) {
      return;
    }

    if (points == null && encodedPolyline != null) {
      if(precision!=-1)
         points = GeoUtils.decodePolyline(encodedPolyline, precision);
      else
         points = GeoUtils.decodePolylineWithDefaultPrecision(encodedPolyline);
    }

    markerGroups = new HashMap<>();
    if (points.size() > 0) {
      int opaqueColor = Color.argb(255,Color.red(color),Color.green(color),Color.blue(color));
      // The filter maps each channel c to c·(255−k)/255 + k for the track colour's channel k, so
      // black pixels of the drawable take the track colour and white ones stay white.
      Bitmap icon = BitmapUtils.loadFilteredBitmap(MyApplication.getAppContext(), R.drawable.arrow_direction, new LightingColorFilter(0xffffffff - opaqueColor, opaqueColor));
      BitmapDescriptor fromBitmap = BitmapDescriptorFactory.fromBitmap(icon);

      LatLngBounds.Builder builder = new LatLngBounds.Builder().include(points.get(0));
      double lastDistance = 0;
      double lastDistanceMuch = 0;
      double lastDistanceMax = 0;
      double distanceSinceMarker = 0;
      // distanceBetween fills index 0 with the segment length in metres and index 1 with its
      // initial bearing in degrees.
      float distance[] = new float[2];
      double angle = 0.0;
      // zoomLevel is not reset per arrow: it keeps the last level chosen until a distance counter
      // crosses its limit again.
      int zoomLevel = 16;
      // An arrow is placed at least 500 m after the previous one where the bearing stays steady;
      // longer stretches since the last reset assign the arrow to a lower zoom level.
      for (int i = 1; i < points.size(); i++) {
        LatLng start = points.get(i - 1);
        LatLng end = points.get(i);
        builder.include(end);

        Location.distanceBetween(start.latitude, start.longitude, end.latitude, end.longitude, distance);


        lastDistance += distance[0];
        lastDistanceMuch += distance[0];
        lastDistanceMax += distance[0];
        distanceSinceMarker += distance[0];
        if (distanceSinceMarker < 500) {
          continue;
        }

        // A bend of more than 30 degrees against the last recorded bearing skips this point and
        // records the new bearing, so the next candidate is compared with it.
        double angle_diff = Math.abs(distance[1] - angle);
        if (angle_diff > 30) {
          angle = distance[1];
          continue;
        }
        angle = distance[1];

        // Example heading north with vertices about 100 m apart: arrows fall at 500 and 1000 m in
        // level 16, then at 1500 m lastDistance exceeds 1000, so that arrow and the one at 2000 m
        // go to level 14.
        if (lastDistanceMax > 4000) {
          lastDistanceMax = 0;
          lastDistance = 0;
          lastDistanceMuch = 0;
          zoomLevel = 10;
        } else if (lastDistanceMuch > 2000) {
          lastDistanceMuch = 0;
          lastDistance = 0;
          zoomLevel = 12;
        } else if (lastDistance > 1000) {
          lastDistance = 0;
          zoomLevel = 14;
        }

        MarkerGroup markerGroup;
        if (!markerGroups.containsKey(zoomLevel)) {
          markerGroup = new MarkerGroup();
          markerGroups.put(zoomLevel, markerGroup);
        } else {
          markerGroup = markerGroups.get(zoomLevel);
        }
        // Flat markers rotated by the bearing turn with the map, keeping each arrow aligned with
        // the track.
        markerGroup.add(new MarkerOptions()
          .position(end)
          .flat(true)
          .icon(fromBitmap)
          .anchor(0.5f, 0.5f)
          .rotation(distance[1]));
        distanceSinceMarker = 0;

      }

      // With an empty point list bounds stays null, so isVisible reports false.
      bounds = builder.build();
    }
    encodedPolyline = null;
    points = null;
  }

  @Override
  public void draw(MapController mapController, LatLngBounds viewport) {
    drawMarkers(mapController, viewport);
  }

  private void drawMarkers(MapController mapController, LatLngBounds viewport) {
    if (markerGroups == null) {
      return;
    }

    // At zoom 13.6, rounded to 14, groups 10, 12 and 14 are updated and group 16 is cleared.
    int zoom = Math.round(mapController.getZoom());
    for (Map.Entry<Integer, MarkerGroup> entry : markerGroups.entrySet()) {
      if (entry.getKey() <= zoom) {
        entry.getValue().update(mapController, viewport);
      } else {
        entry.getValue().clear();
      }
    }
  }

  @Override
  protected void onAlreadyDrawn(MapController mapController, LatLngBounds viewport) {
    drawMarkers(mapController, viewport);
   }

  @Override
  public void remove() {
    if (markerGroups != null) {
      for (MarkerGroup markerGroup : markerGroups.values()) {
        markerGroup.clear();
      }
    }
  }

  @Override
  public boolean isVisible(LatLngBounds viewport, float zoom) {
    // Rectangle overlap test between viewport and route bounds; the zoom argument is not used.
    return viewport != null && bounds != null &&
      viewport.northeast.latitude >= bounds.southwest.latitude &&
      viewport.southwest.latitude <= bounds.northeast.latitude &&
      viewport.northeast.longitude >= bounds.southwest.longitude &&
      viewport.southwest.longitude <= bounds.northeast.longitude;
  }

  private class MarkerGroup {
    private List<MarkerOptions> markerOptions = new ArrayList<>();
    /**
     * Live markers keyed by their index in markerOptions; only arrows inside the viewport have
     * one.
     */
    private Map<Integer, Marker> markers = new HashMap<>();

    private void add(MarkerOptions marker) {
      markerOptions.add(marker);
    }

    private void update(MapController mapController, LatLngBounds bounds) {
      for (int i = 0; i < markerOptions.size(); i++) {
        Marker marker = markers.get(i);
        MarkerOptions markerOption = markerOptions.get(i);

        boolean visible = bounds.contains(markerOption.getPosition());

        // A marker is created when its arrow enters the bounds and removed when it leaves, so
        // panning touches only the changed arrows.
        if (marker == null && visible) {
          markers.put(i, mapController.addMarker(markerOption));
        } else if (marker != null && !visible) {
          marker.remove();
          markers.remove(i);
        }
      }
    }

    /**
     * The options are kept, so a cleared group is rebuilt by a later update.
     */
    private void clear() {
      if (!markers.isEmpty()) {
        for (Marker marker : markers.values()) {
          marker.remove();
        }
        markers.clear();
      }

    }
  }
}
