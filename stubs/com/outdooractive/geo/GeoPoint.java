// Stand-in for the maker's framework library (not served by any registry): written from its callers.
package com.outdooractive.geo;

import android.location.Location;
import android.os.Parcel;

/**
 * A point of a route (start, destination, via) with an optional title and address.
 */
public class GeoPoint extends Address {

    public GeoPoint() {
    }

    public GeoPoint(double latitude, double longitude) {
        super(latitude, longitude);
    }

    public GeoPoint(Address other) {
        super(other);
    }

    protected GeoPoint(Parcel in) {
        super(in);
    }

    public static GeoPoint create(double latitude, double longitude) {
        return new GeoPoint(latitude, longitude);
    }

    /** The device location, marked as coming from GPS; null for no location. */
    public static GeoPoint fromLocation(Location location) {
        if (location == null) {
            return null;
        }
        GeoPoint point = new GeoPoint(location.getLatitude(), location.getLongitude());
        point.setSource(Source.GPS);
        return point;
    }

    public static final Creator<GeoPoint> CREATOR = new Creator<GeoPoint>() {
        @Override
        public GeoPoint createFromParcel(Parcel in) {
            return new GeoPoint(in);
        }

        @Override
        public GeoPoint[] newArray(int size) {
            return new GeoPoint[size];
        }
    };
}
