/*
 * Computes the bearing, distance and elevation angle anew on each call from the current camera
 * location in ArRegistry, so the item's direction follows the camera as it moves.
 * Location.distanceBetween fills in the distance and the initial bearing. Without a camera
 * location, all three values are 0.
 */
package de.mirorix.ar;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;

/**
 * A tour or point; its direction follows the camera position.
 */
public class TourOrPoiItem extends ArOverlayItem {
    private final String tourOrPoiId;

    public TourOrPoiItem(Context context, String title, double latitude, double longitude, double altitude, int id,
                         Bitmap icon, String tourOrPoiId) {
        super(context, title, latitude, longitude, altitude, id, icon);
        this.tourOrPoiId = tourOrPoiId;
    }

    public String getTourOrPoiId() {
        return tourOrPoiId;
    }

    private float[] fromCamera() {
        Location camera = getCameraLocation();
        float[] result = new float[2];
        if (camera != null) {
            Location.distanceBetween(camera.getLatitude(), camera.getLongitude(), getLatitude(), getLongitude(), result);
        }
        return result;
    }

    @Override
    public float getBearing() {
        // distanceBetween gives bearings from -180 to 180. Adding 360 to negative values maps them
        // to 0–360; for example, -90 becomes 270, which is west.
        float bearing = fromCamera()[1];
        return bearing < 0 ? bearing + 360 : bearing;
    }

    @Override
    public float getElevationAngle() {
        Location camera = getCameraLocation();
        // An unknown altitude (NaN) places the item on the horizontal.
        if (camera == null || Double.isNaN(getAltitude())) {
            return 0;
        }
        return Geometry.elevationAngle(getDistance(), camera.getAltitude(), getAltitude());
    }

    @Override
    public float getDistance() {
        return fromCamera()[0];
    }
}
