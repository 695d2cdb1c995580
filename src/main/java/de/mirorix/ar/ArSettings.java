package de.mirorix.ar;

/**
 * Distances of the augmented reality screen, in meters.
 */
final class ArSettings {
    private static final float SEARCH_RADIUS = 50000f;
    private static final float VISIBILITY_RADIUS = 20000f;
    private static final float MIN_RANGE = 1000f;
    // peaks nearer than the first value are drawn as foreground, beyond the second as background
    private static final float[] VIEW_DISTANCES = {5000f, 15000f};

    private ArSettings() {
    }

    /** How far peaks are loaded. */
    static float getSearchRadius() {
        return SEARCH_RADIUS;
    }

    /** How far tours and points are shown. */
    static float getVisibilityRadius() {
        return VISIBILITY_RADIUS;
    }

    /**
     * Returns a copy, so callers cannot change the shared distances.
     */
    static float[] getViewAngles() {
        return VIEW_DISTANCES.clone();
    }

    static float getMinRange() {
        return MIN_RANGE;
    }

    static float getMaxRange() {
        // The largest range equals the search radius, since no peaks are loaded beyond it.
        return SEARCH_RADIUS;
    }
}
