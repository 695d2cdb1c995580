// Stand-in for the maker's framework library (not served by any registry): written from its callers.
package com.outdooractive.model;

import com.outdooractive.geo.GeoPoint;

/**
 * Finds addresses of route points. Implementations may block (network), so call them off the
 * main thread.
 */
public interface GeocodingService {

    /** A copy of the point with its address filled in, or null if none was found. */
    GeoPoint reverseGeocode(GeoPoint point);
}
