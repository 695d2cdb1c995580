// Stand-in for the maker's framework library (not served by any registry): written from its callers.
package com.outdooractive.measurement;

/**
 * Which unit a distance is shown in.
 */
public enum DistanceMode {
    /** The small unit (m, ft) for short distances, the large one (km, mi, NM) for long ones. */
    SCALED_DISTANCE,
    /** Always the large unit. */
    LONG_DISTANCE,
    /** Always the small unit. */
    SHORT_DISTANCE
}
