package de.mirorix.routeguidance;

/**
 * Values of the guidance summary (see {@link GuidanceData#getValue}).
 */
public enum GuidanceField {
    /** Seconds still needed to the target. */
    REMAINING,
    /** Meters to the target. */
    REMAINING_DISTANCE,
    /** Meters covered along the route. */
    TRAVELED_DISTANCE,
    /** Seconds since the guidance started. */
    ELAPSED
}
