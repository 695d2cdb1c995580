package de.mirorix.location;

import com.outdooractive.geo.GeoLocation;

import de.mirorix.objects.TourOrPoi;

/**
 * Positions of objects as geo locations.
 */
public final class LocationHelper {

    private LocationHelper() {
    }

    /**
     * The object's point, or null if it has none.
     */
    public static GeoLocation getLocation(TourOrPoi tourOrPoi) {
        // Gives null for no object or no point. Callers must handle null.
        if (tourOrPoi == null || !tourOrPoi.hasGeolocation()) {
            return null;
        }
        return new GeoLocation(tourOrPoi.getLatitude(), tourOrPoi.getLongitude());
    }
}
