// Stand-in for the maker's framework library (not served by any registry): written from its callers.
package com.outdooractive.measurement;

/**
 * How a formatted distance is phrased.
 */
public enum DistanceStyle {
    /** Value and unit, e.g. "1.2 km". */
    STANDARD,
    /**
     * A routing instruction with the placeholder {next_navigation_step} for the manoeuvre,
     * e.g. "In 300 m {next_navigation_step}".
     */
    AS_ROUTING_INSTRUCTION
}
