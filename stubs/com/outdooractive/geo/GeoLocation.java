// Stand-in for the maker's framework library (not served by any registry): written from its callers.
package com.outdooractive.geo;

import android.location.Location;
import android.os.Parcel;

/**
 * A position whose place name is looked up, e.g. for weather.
 */
public class GeoLocation extends Address {

    public GeoLocation() {
    }

    public GeoLocation(double latitude, double longitude) {
        super(latitude, longitude);
    }

    public GeoLocation(Address other) {
        super(other);
    }

    protected GeoLocation(Parcel in) {
        super(in);
    }

    public static GeoLocation fromLocation(Location location) {
        GeoLocation result = new GeoLocation(location.getLatitude(), location.getLongitude());
        result.setSource(Source.GPS);
        return result;
    }

    /** The known address on one line, else the name of the place; null if neither is known. */
    public String getAddress() {
        String line = getAddressLine();
        return line != null ? line : getName();
    }

    public static final Creator<GeoLocation> CREATOR = new Creator<GeoLocation>() {
        @Override
        public GeoLocation createFromParcel(Parcel in) {
            return new GeoLocation(in);
        }

        @Override
        public GeoLocation[] newArray(int size) {
            return new GeoLocation[size];
        }
    };
}
