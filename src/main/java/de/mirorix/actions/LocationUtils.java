package de.mirorix.actions;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.outdooractive.geo.Address;

/**
 * Turns the app's location types into map positions.
 */
public class LocationUtils {

    private LocationUtils() {
    }

    public static LatLng toLatLng(Location location) {
        // Null gives null, as in the overload for addresses.
        return location != null ? new LatLng(location.getLatitude(), location.getLongitude()) : null;
    }

    /**
     * The position of an address or point.
     */
    public static LatLng toLatLng(Address address) {
        return address != null ? new LatLng(address.getLatitude(), address.getLongitude()) : null;
    }
}
