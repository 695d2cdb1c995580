// Stand-in for the maker's framework library (not served by any registry): written from its callers.
package com.outdooractive.geo;

import android.content.Context;

import com.outdooractive.model.GeocodingService;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Reverse geocoding with Android's own {@link android.location.Geocoder} (the platform's
 * geocoding backend). Blocks, so call it off the main thread.
 */
public class AndroidGeocoder implements ReverseGeocoder, GeocodingService {

    private final Context context;

    public AndroidGeocoder(Context context) {
        this.context = context.getApplicationContext();
    }

    /** The platform's first address for the position, or null if there is none or no backend. */
    @SuppressWarnings("deprecation")
    protected android.location.Address findAddress(double latitude, double longitude) {
        if (!android.location.Geocoder.isPresent()) {
            return null;
        }
        try {
            List<android.location.Address> results = new android.location.Geocoder(context, Locale.getDefault())
                    .getFromLocation(latitude, longitude, 1);
            return results != null && !results.isEmpty() ? results.get(0) : null;
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }

    @Override
    public GeoLocation reverseGeocode(GeoLocation location) {
        if (location == null || !location.isValid()) {
            return null;
        }
        android.location.Address found = findAddress(location.getLatitude(), location.getLongitude());
        if (found == null) {
            return null;
        }
        GeoLocation result = new GeoLocation(location);
        result.setFrom(found);
        return result;
    }

    @Override
    public GeoAddress lookup(GeoAddress address) {
        if (address == null || !address.isValid()) {
            return null;
        }
        android.location.Address found = findAddress(address.getLatitude(), address.getLongitude());
        if (found == null) {
            return null;
        }
        GeoAddress result = new GeoAddress(address);
        Address.Source source = address.getSource();
        result.setFrom(found);
        // A position picked by hand stays marked as such.
        if (source == Address.Source.MANUAL) {
            result.setSource(source);
        }
        return result;
    }

    @Override
    public GeoPoint reverseGeocode(GeoPoint point) {
        if (point == null || !point.isValid()) {
            return null;
        }
        android.location.Address found = findAddress(point.getLatitude(), point.getLongitude());
        if (found == null) {
            return null;
        }
        GeoPoint result = new GeoPoint(point);
        Address.Source source = point.getSource();
        result.setFrom(found);
        if (source == Address.Source.MANUAL) {
            result.setSource(source);
        }
        return result;
    }
}
