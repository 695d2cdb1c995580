// Stand-in for the maker's framework library (not served by any registry): written from its callers.
package com.outdooractive.units;

/**
 * Which parts of a measurement a formatter returns.
 */
public enum FormatMode {
    /** Value and unit, e.g. "1.2 km". */
    FULL,
    /** The value only, e.g. "1.2". */
    VALUE_ONLY,
    /** The unit only, e.g. "km" (axis titles). */
    UNIT_ONLY
}
