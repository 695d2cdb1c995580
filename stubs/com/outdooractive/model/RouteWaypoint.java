// Stand-in for the maker's framework library (not served by any registry): written from its callers.
package com.outdooractive.model;

import android.os.Parcel;

import com.outdooractive.geo.Address;
import com.outdooractive.geo.GeoPoint;

/**
 * A stop of a planned route, in the order of the route.
 */
public class RouteWaypoint extends GeoPoint {

    public RouteWaypoint(double latitude, double longitude) {
        super(latitude, longitude);
    }

    public RouteWaypoint(Address point) {
        super(point);
    }

    protected RouteWaypoint(Parcel in) {
        super(in);
    }

    public static final Creator<RouteWaypoint> CREATOR = new Creator<RouteWaypoint>() {
        @Override
        public RouteWaypoint createFromParcel(Parcel in) {
            return new RouteWaypoint(in);
        }

        @Override
        public RouteWaypoint[] newArray(int size) {
            return new RouteWaypoint[size];
        }
    };
}
