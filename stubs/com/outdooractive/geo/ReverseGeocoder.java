// Stand-in for the maker's framework library (not served by any registry): written from its callers.
package com.outdooractive.geo;

/**
 * Finds the address of a position. Implementations may block (network), so call them off the
 * main thread. {@link AndroidGeocoder} does it with Android's own geocoder.
 */
public interface ReverseGeocoder {

    /** The location with its address filled in, or null if none was found. */
    GeoLocation reverseGeocode(GeoLocation location);

    /** The address with its postal fields filled in, or null if none was found. */
    GeoAddress lookup(GeoAddress address);
}
