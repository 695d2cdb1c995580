// Stand-in for Google's map renderer (Play services maps), which needs the Play services app on a device: written from its callers.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Builds camera updates. Zoom levels follow the Web Mercator tiling: at zoom z the world is
 * 256 * 2^z density-independent pixels wide.
 */
public final class CameraUpdateFactory {

    private static final double MAX_LATITUDE = 85.05112878;

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(final CameraPosition position) {
        return new CameraUpdate(new CameraUpdate.Change() {
            @Override
            public CameraPosition apply(CameraPosition current, GoogleMap map) {
                return new CameraPosition(position.target, map.clampZoom(position.zoom), position.tilt, position.bearing);
            }
        });
    }

    public static CameraUpdate newLatLng(final LatLng target) {
        return new CameraUpdate(new CameraUpdate.Change() {
            @Override
            public CameraPosition apply(CameraPosition current, GoogleMap map) {
                return new CameraPosition(target, current.zoom, current.tilt, current.bearing);
            }
        });
    }

    public static CameraUpdate newLatLngZoom(final LatLng target, final float zoom) {
        return new CameraUpdate(new CameraUpdate.Change() {
            @Override
            public CameraPosition apply(CameraPosition current, GoogleMap map) {
                return new CameraPosition(target, map.clampZoom(zoom), current.tilt, current.bearing);
            }
        });
    }

    public static CameraUpdate zoomTo(final float zoom) {
        return new CameraUpdate(new CameraUpdate.Change() {
            @Override
            public CameraPosition apply(CameraPosition current, GoogleMap map) {
                return new CameraPosition(current.target, map.clampZoom(zoom), current.tilt, current.bearing);
            }
        });
    }

    public static CameraUpdate zoomIn() {
        return zoomBy(1.0f);
    }

    public static CameraUpdate zoomOut() {
        return zoomBy(-1.0f);
    }

    public static CameraUpdate zoomBy(final float amount) {
        return new CameraUpdate(new CameraUpdate.Change() {
            @Override
            public CameraPosition apply(CameraPosition current, GoogleMap map) {
                return new CameraPosition(current.target, map.clampZoom(current.zoom + amount), current.tilt, current.bearing);
            }
        });
    }

    /**
     * Centres the bounds and takes the largest zoom at which they fit into the map, less the map's
     * padding and the given padding in pixels on every side; tilt and bearing go back to 0.
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate(new CameraUpdate.Change() {
            @Override
            public CameraPosition apply(CameraPosition current, GoogleMap map) {
                double west = bounds.southwest.longitude;
                double east = bounds.northeast.longitude;
                double widthFraction = (east >= west ? east - west : east - west + 360.0) / 360.0;
                double northY = mercatorY(bounds.northeast.latitude);
                double southY = mercatorY(bounds.southwest.latitude);
                double heightFraction = southY - northY;

                float density = map.getDensity();
                // Before layout this stub fits into the screen size. Play services instead throws
                // IllegalStateException when a bounds update with no explicit size is applied
                // before the map has been laid out.
                double availableWidth = Math.max(1, map.getVisibleWidth() - 2 * padding) / density;
                double availableHeight = Math.max(1, map.getVisibleHeight() - 2 * padding) / density;
                double zoom = map.getMaxZoomLevel();
                if (widthFraction > 0) {
                    zoom = Math.min(zoom, log2(availableWidth / (widthFraction * 256.0)));
                }
                if (heightFraction > 0) {
                    zoom = Math.min(zoom, log2(availableHeight / (heightFraction * 256.0)));
                }
                LatLng target = new LatLng(latitudeOf((northY + southY) / 2.0), bounds.getCenter().longitude);
                return new CameraPosition(target, map.clampZoom((float) zoom), 0.0f, 0.0f);
            }
        });
    }

    /** Vertical position of a latitude on the Mercator world, 0 at the top and 1 at the bottom. */
    private static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude))));
        return 0.5 - Math.log((1.0 + sin) / (1.0 - sin)) / (4.0 * Math.PI);
    }

    private static double latitudeOf(double mercatorY) {
        return Math.toDegrees(2.0 * Math.atan(Math.exp((0.5 - mercatorY) * 2.0 * Math.PI)) - Math.PI / 2.0);
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2.0);
    }
}
