package de.mirorix.geocoding;

import android.content.Context;
import android.location.Location;

import com.outdooractive.geo.Address;
import com.outdooractive.geo.AndroidGeocoder;
import com.outdooractive.geo.Coordinate;
import com.outdooractive.geo.GeoAddress;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The app's geocoder: address search and reverse lookups with the platform geocoder. Blocks, so
 * call it off the main thread.
 */
public class Geocoder extends AndroidGeocoder {
    private static final int MAX_CHOICES = 10;
    /**
     * Created on the first call and kept for the life of the process.
     */
    private static Geocoder instance;

    private final Context context;
    private final int maxResults;

    private Geocoder(Context context, int maxResults) {
        super(context);
        // Only the application context is kept, so a shared instance does not hold on to an
        // activity.
        this.context = context.getApplicationContext();
        this.maxResults = maxResults;
    }

    public static Geocoder create(Context context) {
        return new Geocoder(context, 1);
    }

    /**
     * With a choice dialog the search returns several candidates, otherwise only the best one.
     */
    public static Geocoder create(Context context, boolean showDialog) {
        return new Geocoder(context, showDialog ? MAX_CHOICES : 1);
    }

    public static synchronized Geocoder getInstance(Context context) {
        if (instance == null) {
            // The shared instance always returns only the best match (maxResults 1).
            instance = create(context);
        }
        return instance;
    }

    /**
     * Addresses matching the text; empty if none is found or no geocoder backend exists.
     */
    @SuppressWarnings("deprecation")
    public List<GeoAddress> geocode(String query) {
        List<GeoAddress> result = new ArrayList<>();
        // Blank queries, and devices without a geocoder backend, give an empty list without a
        // lookup.
        if (query == null || query.trim().length() == 0 || !android.location.Geocoder.isPresent()) {
            return result;
        }
        try {
            List<android.location.Address> found = new android.location.Geocoder(context, Locale.getDefault())
                    .getFromLocationName(query.trim(), maxResults);
            // The platform geocoder may return null. Entries without a position are skipped,
            // because a GeoAddress needs coordinates.
            if (found != null) {
                for (android.location.Address address : found) {
                    if (address.hasLatitude() && address.hasLongitude()) {
                        GeoAddress geoAddress = new GeoAddress(address.getLatitude(), address.getLongitude());
                        geoAddress.setFrom(address);
                        result.add(geoAddress);
                    }
                }
            }
        } catch (IOException | IllegalArgumentException e) {
            // no network or backend: nothing found
        }
        return result;
    }

    /**
     * The address at the coordinate; the address found is used only if it lies within the radius,
     * otherwise the coordinate is returned without address.
     */
    public Address reverseGeocode(Coordinate coordinate, int radiusMeters) {
        // Starts as the bare coordinate and is returned as is when nothing is found or the match
        // is too far away.
        Address result = new Address(coordinate.getLatitude(), coordinate.getLongitude());
        android.location.Address found = findAddress(coordinate.getLatitude(), coordinate.getLongitude());
        if (found != null) {
            // The distance stays 0 when the found address has no position, so such an address
            // always counts as inside the radius.
            float[] distance = new float[1];
            if (found.hasLatitude() && found.hasLongitude()) {
                Location.distanceBetween(coordinate.getLatitude(), coordinate.getLongitude(),
                        found.getLatitude(), found.getLongitude(), distance);
            }
            if (distance[0] <= radiusMeters) {
                result.setFrom(found);
                // The result keeps the coordinate that was asked for, not the position of the
                // address that was found.
                result.setLatitude(coordinate.getLatitude());
                result.setLongitude(coordinate.getLongitude());
            }
        }
        return result;
    }

    /** Names places by the address found at their position. */
    public ReverseLookup getReverseLookup() {
        return new ReverseLookup();
    }

    public class ReverseLookup {

        /** The name of the place at the address, else its address line; null if nothing is found. */
        public String lookup(GeoAddress address) {
            GeoAddress found = Geocoder.this.lookup(address);
            if (found == null) {
                return null;
            }
            String name = found.getName();
            // A blank name falls back to the address line.
            return name != null && name.trim().length() > 0 ? name : found.getAddressLine();
        }
    }
}
