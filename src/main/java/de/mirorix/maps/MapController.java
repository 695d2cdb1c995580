/*
 * Wraps one GoogleMap behind null checks so the owning fragment can call it before and after the
 * map exists; until setMap has run, most calls do nothing or return null or zero. Camera idle and
 * move events are forwarded to a single CameraListener, and the idle event also marks the map as
 * loaded. Zoom limits come from a ZoomRangeProvider and are reapplied when the map, the provider
 * or the overlays change. Location following combines the LocationMode field with the tracker's
 * last fix, and tile layers are only kept in a list here.
 */
package de.mirorix.maps;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import de.mirorix.application.AppConfig2;
import de.mirorix.fragments.BaseMapFragment.LocationMode;
import de.mirorix.location.LocationTracker;
import de.mirorix.mapsources.OverlayFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps the map of a map fragment: camera, zoom limits, location following and the drawing calls
 * of the overlays.
 */
public class MapController {
    /**
     * Padding between fitted bounds and the view edge, converted with the screen density, e.g. 40
     * dp at density 2.5 gives 100 px.
     */
    private static final int BOUNDS_PADDING_DP = 40;
    private static final int SCALE_BAR_DP = 100;
    // ground resolution of one dp at zoom 0 on the equator
    private static final double METERS_PER_DP_AT_ZOOM_0 = 156543.03392;
    /**
     * Route guidance zooms in to at least 17 and tilts to 45 degrees; a closer zoom is kept.
     */
    private static final float ROUTE_GUIDANCE_ZOOM = 17f;
    private static final float ROUTE_GUIDANCE_TILT = 45f;

    private final Context context;
    private GoogleMap map;
    /**
     * Reset to false by every setMap and set to true on the first camera idle event after it.
     */
    private boolean loaded;
    private ZoomRangeProvider zoomRangeProvider;
    private CameraListener cameraListener;
    private LocationTracker locationTracker;
    /**
     * Never null, because setLocationMode turns null into NONE.
     */
    private LocationMode locationMode = LocationMode.NONE;
    /**
     * Layers registered through addTileLayer; getTileLayers hands out copies of this list.
     */
    private final List<OverlayFactory.TileLayer> tileLayers = new ArrayList<>();

    public MapController(Context context) {
        this.context = context;
    }

    public interface ZoomRangeProvider {
        MapPosition getZoomRange();
    }

    public interface CameraListener {
        void onCameraIdle();

        void onCameraMove();
    }

    public interface RotationCallback {
        void onRotated();
    }

    /**
     * Replaces both camera listeners on the given map and applies the zoom range of a provider
     * that was set earlier, so setMap can come before or after setZoomRangeProvider.
     */
    public void setMap(GoogleMap googleMap) {
        map = googleMap;
        loaded = false;
        map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                // the camera comes to rest once the map has its size and has drawn
                loaded = true;
                if (cameraListener != null) {
                    cameraListener.onCameraIdle();
                }
            }
        });
        map.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
            @Override
            public void onCameraMove() {
                if (cameraListener != null) {
                    cameraListener.onCameraMove();
                }
            }
        });
        // The built-in my-location button stays off even while setMyLocationEnabled shows the
        // position dot.
        map.getUiSettings().setMyLocationButtonEnabled(false);
        applyZoomRange();
    }

    public boolean hasMap() {
        return map != null;
    }

    /**
     * Same check as hasMap and isMapReady: a map is attached, whether or not it has drawn yet.
     */
    public boolean isReady() {
        return map != null;
    }

    public boolean isMapReady() {
        return map != null;
    }

    /**
     * Unlike hasMap, this also requires a camera idle event since the last setMap.
     */
    public boolean isLoaded() {
        return map != null && loaded;
    }

    public boolean isCameraReady() {
        return map != null && map.getCameraPosition() != null;
    }

    public void setZoomRangeProvider(ZoomRangeProvider provider) {
        zoomRangeProvider = provider;
        applyZoomRange();
    }

    public void setCameraListener(CameraListener listener) {
        cameraListener = listener;
    }

    /**
     * The previous limits stay in place when there is no map, no provider, or the provider returns
     * null.
     */
    private void applyZoomRange() {
        if (map != null && zoomRangeProvider != null) {
            MapPosition range = zoomRangeProvider.getZoomRange();
            if (range != null) {
                map.setMinZoomPreference(range.getMinZoom());
                map.setMaxZoomPreference(range.getMaxZoom());
            }
        }
    }

    public void setLayerType(MapLayerType layerType) {
        if (map != null) {
            int googleType = layerType.getGoogleMapType();
            // layers of our own tile server are drawn as overlays on an empty map
            map.setMapType(googleType != 0 ? googleType : GoogleMap.MAP_TYPE_NONE);
        }
    }

    /**
     * Applies the zoom limits of the current layers and lets the listener reload the content of
     * the visible area.
     */
    public void refreshOverlays() {
        applyZoomRange();
        // Calls onCameraIdle directly so the listener reloads as if the camera had just stopped;
        // this does not set loaded.
        if (map != null && cameraListener != null) {
            cameraListener.onCameraIdle();
        }
    }

    public void setControlsPadding(int paddingDp) {
        if (map != null) {
            // Only the top padding is set, in pixels converted from dp; Google Maps moves its
            // controls and the camera center by this padding.
            map.setPadding(0, dpToPx(paddingDp), 0, 0);
        }
    }

    /**
     * Like the other setters here, this is ignored without a map and is not reapplied by a later
     * setMap, so it must be called after setMap.
     */
    public void setInfoWindowAdapter(GoogleMap.InfoWindowAdapter adapter) {
        if (map != null) {
            map.setInfoWindowAdapter(adapter);
        }
    }

    public void setMarkerClickHandler(MarkerClickHandler handler) {
        if (map != null) {
            map.setOnMarkerClickListener(handler);
        }
    }

    public void setOnMapLongClickListener(GoogleMap.OnMapLongClickListener listener) {
        if (map != null) {
            map.setOnMapLongClickListener(listener);
        }
    }

    public void setOnMarkerDragListener(GoogleMap.OnMarkerDragListener listener) {
        if (map != null) {
            map.setOnMarkerDragListener(listener);
        }
    }

    public void setInteractionEnabled(boolean enabled) {
        if (map != null) {
            map.getUiSettings().setAllGesturesEnabled(enabled);
        }
    }

    public void takeSnapshot(GoogleMap.SnapshotReadyCallback callback) {
        if (map != null) {
            map.takeSnapshot(callback);
        }
    }

    // location

    public void setLocationTracker(LocationTracker tracker) {
        locationTracker = tracker;
        // Removing the tracker also hides the position dot; setting a tracker does not show it.
        if (tracker == null) {
            setMyLocationEnabled(false);
        }
    }

    public void setMyLocationEnabled(boolean enabled) {
        if (map != null) {
            try {
                map.setMyLocationEnabled(enabled);
            } catch (SecurityException e) {
                // no location permission: the position dot stays off
            }
        }
    }

    public void setLocationMode(LocationMode mode) {
        locationMode = mode != null ? mode : LocationMode.NONE;
    }

    public LocationMode getLocationMode() {
        return locationMode;
    }

    /**
     * Moves the camera to the last known position if the mode follows the location; leaving the
     * rotating mode turns the map back to north.
     */
    public void followLocation(LocationMode mode) {
        // The old mode is read before it is replaced so that leaving TRACK_N_ROTATE can be
        // detected.
        LocationMode previous = locationMode;
        setLocationMode(mode);
        if (map == null) {
            return;
        }
        if (locationMode.isTracking()) {
            // Without a tracker or a last fix, the mode changes but the camera stays where it is.
            Location location = locationTracker != null ? locationTracker.getLastLocation() : null;
            if (location != null) {
                updateLocation(new LatLng(location.getLatitude(), location.getLongitude()), locationMode);
            }
        } else if (previous == LocationMode.TRACK_N_ROTATE) {
            // Only the bearing goes back to north; target, zoom and tilt are kept.
            CameraPosition position = map.getCameraPosition();
            map.animateCamera(CameraUpdateFactory.newCameraPosition(
                    CameraPosition.builder(position).bearing(0).build()));
        }
    }

    public void updateLocation(LatLng position, LocationMode mode) {
        // Positions arrive for every mode but move the camera only while the mode tracks.
        if (map == null || position == null || mode == null || !mode.isTracking()) {
            return;
        }
        CameraPosition current = map.getCameraPosition();
        CameraPosition.Builder builder = CameraPosition.builder(current).target(position);
        if (mode == LocationMode.ROUTE_GUIDANCE) {
            // Example: at zoom 14 guidance zooms in to 17; at zoom 18 it stays at 18.
            builder.zoom(Math.max(current.zoom, ROUTE_GUIDANCE_ZOOM)).tilt(ROUTE_GUIDANCE_TILT);
        }
        map.animateCamera(CameraUpdateFactory.newCameraPosition(builder.build()));
    }

    /**
     * The mode and the position dot are set even without a map or a fix; the camera jumps, without
     * animation, only when both exist, and the new builder leaves the bearing at 0.
     */
    public void startRouteGuidance() {
        setLocationMode(LocationMode.ROUTE_GUIDANCE);
        setMyLocationEnabled(true);
        Location location = locationTracker != null ? locationTracker.getLastLocation() : null;
        if (location != null && map != null) {
            map.moveCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.builder()
                    .target(new LatLng(location.getLatitude(), location.getLongitude()))
                    .zoom(ROUTE_GUIDANCE_ZOOM).tilt(ROUTE_GUIDANCE_TILT).build()));
        }
    }

    /**
     * Turns the map so that the device heading points up.
     */
    public void rotate(int orientation, final RotationCallback callback) {
        if (map == null) {
            return;
        }
        CameraPosition position = map.getCameraPosition();
        // onRotated runs only when the animation finishes; if another camera move cancels it, the
        // callback is not called.
        map.animateCamera(CameraUpdateFactory.newCameraPosition(
                CameraPosition.builder(position).bearing(orientation).build()),
                new GoogleMap.CancelableCallback() {
                    @Override
                    public void onFinish() {
                        if (callback != null) {
                            callback.onRotated();
                        }
                    }

                    @Override
                    public void onCancel() {
                    }
                });
    }

    // camera

    public void moveCamera(CameraUpdate update) {
        if (map != null) {
            map.moveCamera(update);
        }
    }

    public void moveCamera(LatLng position) {
        if (map != null && position != null) {
            map.moveCamera(CameraUpdateFactory.newLatLng(position));
        }
    }

    public void moveToDefaultPosition() {
        if (map == null) {
            return;
        }
        // Starts from the configured point; the user's last fix replaces it only when the config
        // asks for it and a fix exists, and the zoom always comes from the config.
        LatLng target = AppConfig2.getStartPoint();
        if (AppConfig2.isStartMapAtUserPosition() && locationTracker != null) {
            Location location = locationTracker.getLastLocation();
            if (location != null) {
                target = new LatLng(location.getLatitude(), location.getLongitude());
            }
        }
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(target, AppConfig2.getZoomLevel()));
    }

    public void moveTo(LatLng position, LocationMode mode) {
        // The mode is set even when the move is skipped.
        setLocationMode(mode);
        if (map != null && position != null) {
            map.animateCamera(CameraUpdateFactory.newLatLng(position));
        }
    }

    public void setCenter(LatLng position) {
        moveCamera(position);
    }

    /**
     * Animates, whereas setCenter jumps.
     */
    public void centerOn(LatLng position) {
        if (map != null && position != null) {
            map.animateCamera(CameraUpdateFactory.newLatLng(position));
        }
    }

    public void setZoom(float zoom) {
        if (map != null) {
            map.moveCamera(CameraUpdateFactory.zoomTo(zoom));
        }
    }

    public void fitBounds(LatLngBounds bounds, Boolean animated) {
        if (map == null || bounds == null) {
            return;
        }
        // Google Maps rejects a bounds update with padding before the map view has been laid out.
        CameraUpdate update = CameraUpdateFactory.newLatLngBounds(bounds, dpToPx(BOUNDS_PADDING_DP));
        // A null animated counts as false.
        if (animated != null && animated) {
            map.animateCamera(update);
        } else {
            map.moveCamera(update);
        }
    }

    public void moveCameraTo(LatLngBounds bounds) {
        fitBounds(bounds, false);
    }

    /**
     * Shows the bounds; offline-saved content is kept at zoom 16 or below, where offline maps have
     * tiles.
     */
    public void moveCameraToBounds(LatLngBounds bounds, boolean savedOffline) {
        fitBounds(bounds, false);
        // Example: a small area fitted at zoom 18 is zoomed out to 16 right after the fit, and
        // neither move animates.
        if (savedOffline && map != null && map.getCameraPosition().zoom > 16) {
            map.moveCamera(CameraUpdateFactory.zoomTo(16));
        }
    }

    public CameraPosition getCameraPosition() {
        return map != null ? map.getCameraPosition() : null;
    }

    public float getZoom() {
        // Returns 0 without a map, which is also a valid zoom, so use hasMap where the two must be
        // told apart.
        return map != null ? map.getCameraPosition().zoom : 0f;
    }

    public LatLng getCenter() {
        return map != null ? map.getCameraPosition().target : null;
    }

    /**
     * The area the map view shows (north up, without tilt), from the camera and the view size.
     */
    public LatLngBounds getVisibleBounds() {
        if (map == null) {
            return null;
        }
        // The full display size stands in for the view size, and bearing and tilt are ignored.
        android.util.DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // South-west lies half a screen left of and below the center, and north-east half a screen
        // right and above; y grows downwards.
        LatLng southWest = fromScreenOffset(-metrics.widthPixels / 2.0, metrics.heightPixels / 2.0);
        LatLng northEast = fromScreenOffset(metrics.widthPixels / 2.0, -metrics.heightPixels / 2.0);
        return new LatLngBounds(southWest, northEast);
    }

    /**
     * The position shown at the pixel offset from the view center (y down), in web mercator.
     */
    private LatLng fromScreenOffset(double dx, double dy) {
        CameraPosition position = map.getCameraPosition();
        // World width in pixels: 256-dp tiles doubled for each zoom level, e.g. zoom 10 at density
        // 2 gives 256*2*1024 = 524288 px.
        double worldSize = 256 * context.getResources().getDisplayMetrics().density * Math.pow(2, position.zoom);
        double centerX = (position.target.longitude + 180) / 360 * worldSize;
        double sinLat = Math.sin(Math.toRadians(position.target.latitude));
        // Mercator y with 0 at the north edge and worldSize at the south edge; a latitude of 0
        // gives half the world.
        double centerY = (0.5 - Math.log((1 + sinLat) / (1 - sinLat)) / (4 * Math.PI)) * worldSize;
        double x = centerX + dx;
        // y is clamped to the world so the latitude stays within the mercator range; x is not
        // clamped and is wrapped below instead.
        double y = Math.max(0, Math.min(worldSize, centerY + dy));
        double longitude = x / worldSize * 360 - 180;
        double n = Math.PI - 2 * Math.PI * y / worldSize;
        // Inverse mercator, e.g. y at half the world gives n = 0, and the latitude comes out as 0.
        double latitude = Math.toDegrees(Math.atan(Math.sinh(n)));
        // Wraps the longitude into [-180, 180), e.g. 190 becomes (730 % 360) - 180 = -170.
        longitude = ((longitude + 540) % 360) - 180;
        return new LatLng(latitude, longitude);
    }

    /**
     * The map position under a point of the map view, or null without map.
     */
    public LatLng fromScreenLocation(android.graphics.Point point) {
        if (map == null) {
            return null;
        }
        android.util.DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The point is taken relative to the display center, as in getVisibleBounds.
        return fromScreenOffset(point.x - metrics.widthPixels / 2.0, point.y - metrics.heightPixels / 2.0);
    }

    /**
     * Meters that {@link #getScalePixels()} screen pixels span at the map center.
     */
    public float getScaleMeters() {
        if (map == null) {
            return 0f;
        }
        CameraPosition position = map.getCameraPosition();
        // Meters per dp shrink with cos(latitude) and halve with each zoom level, e.g. at the
        // equator and zoom 10: 156543.03392 / 1024 ≈ 152.9 m, so the 100-dp bar spans about 15287
        // m.
        double metersPerDp = METERS_PER_DP_AT_ZOOM_0 * Math.cos(Math.toRadians(position.target.latitude))
                / Math.pow(2, position.zoom);
        return (float) (metersPerDp * SCALE_BAR_DP);
    }

    public int getScalePixels() {
        return dpToPx(SCALE_BAR_DP);
    }

    // drawing

    public Marker addMarker(MarkerOptions options) {
        return map != null ? map.addMarker(options) : null;
    }

    public Polyline addPolyline(PolylineOptions options) {
        return map != null ? map.addPolyline(options) : null;
    }

    /**
     * Shows a tile layer over the base map; layers with a higher z-order lie on top.
     */
    public void addTileLayer(OverlayFactory.TileLayer layer) {
        // Only recorded in the list, which accepts duplicates; nothing here draws the layer.
        tileLayers.add(layer);
    }

    public void removeTileLayer(OverlayFactory.TileLayer layer) {
        tileLayers.remove(layer);
    }

    public List<OverlayFactory.TileLayer> getTileLayers() {
        // A copy, so callers can iterate over it while layers are added or removed.
        return new ArrayList<>(tileLayers);
    }

    private int dpToPx(int dp) {
        // Rounds to the nearest pixel, e.g. 100 dp at density 1.5 gives 150 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
