/*
 * Holds a peak's bearing, elevation angle and distance as fixed values set at construction.
 * ArOverlayItem.draw reads them through the getters as they are. Unlike TourOrPoiItem, these
 * values do not follow later changes of the camera location.
 */
package de.mirorix.ar;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * A peak whose direction and distance were computed when it was loaded.
 */
public class ArItem extends ArOverlayItem {
    private final float bearing;
    private final float elevationAngle;
    private final float distance;

    public ArItem(Context context, String title, double latitude, double longitude, double altitude, int id,
                  Bitmap icon, float bearing, float elevationAngle, float distance) {
        super(context, title, latitude, longitude, altitude, id, icon);
        this.bearing = bearing;
        this.elevationAngle = elevationAngle;
        this.distance = distance;
    }

    @Override
    public float getBearing() {
        return bearing;
    }

    @Override
    public float getElevationAngle() {
        return elevationAngle;
    }

    @Override
    public float getDistance() {
        return distance;
    }
}
