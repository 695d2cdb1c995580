/*
 * Stores a position as whole millionths of a degree, so two positions built from nearly equal
 * doubles compare equal and can serve as keys in hash sets and maps. The getters turn the integers
 * back into degrees, and toLatLng builds a map position from them.
 */
package de.mirorix.overlay;

import com.google.android.gms.maps.model.LatLng;

/**
 * A position in millionths of a degree, which compares exactly.
 */
public class LatLngE6 {
    public final int latitudeE6;
    public final int longitudeE6;

    public LatLngE6(double latitude, double longitude) {
        // Example: 47.1234567 becomes 47123457 after rounding; ±180 degrees is 180,000,000, within
        // int range.
        this.latitudeE6 = (int) Math.round(latitude * 1E6);
        this.longitudeE6 = (int) Math.round(longitude * 1E6);
    }

    public double getLatitude() {
        return latitudeE6 / 1E6;
    }

    public double getLongitude() {
        return longitudeE6 / 1E6;
    }

    public LatLng toLatLng() {
        return new LatLng(getLatitude(), getLongitude());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LatLngE6 && ((LatLngE6) o).latitudeE6 == latitudeE6
                && ((LatLngE6) o).longitudeE6 == longitudeE6;
    }

    @Override
    public int hashCode() {
        // The product may overflow and wrap around, which only changes the hash value.
        return 31 * latitudeE6 + longitudeE6;
    }
}
