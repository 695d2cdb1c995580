// Stand-in for the maker's framework library (not served by any registry): written from its callers.
package com.outdooractive.measurement;

/**
 * Unit system of displayed values; DEFAULT follows the locale.
 */
public enum MeasurementUnit {
    DEFAULT,
    METRIC,
    IMPERIAL,
    NAUTICAL
}
