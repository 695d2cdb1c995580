// Stand-in for the maker's framework library (not served by any registry): written from its callers.
package com.outdooractive.geo;

import android.location.Location;
import android.os.Parcel;

/**
 * A position chosen by the user (device location, map pick or address search) with its address.
 */
public class GeoAddress extends Address {

    public GeoAddress() {
    }

    public GeoAddress(double latitude, double longitude) {
        super(latitude, longitude);
    }

    public GeoAddress(Address other) {
        super(other);
    }

    protected GeoAddress(Parcel in) {
        super(in);
    }

    /** The device location, marked as coming from GPS. */
    public static GeoAddress fromLocation(Location location) {
        GeoAddress address = new GeoAddress(location.getLatitude(), location.getLongitude());
        address.setSource(Source.GPS);
        return address;
    }

    public static GeoAddress fromCoordinates(double latitude, double longitude) {
        return new GeoAddress(latitude, longitude);
    }

    public static final Creator<GeoAddress> CREATOR = new Creator<GeoAddress>() {
        @Override
        public GeoAddress createFromParcel(Parcel in) {
            return new GeoAddress(in);
        }

        @Override
        public GeoAddress[] newArray(int size) {
            return new GeoAddress[size];
        }
    };
}
