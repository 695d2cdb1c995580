package de.mirorix.ar;

/**
 * Smooths sensor readings: small changes are followed slowly, large ones quickly.
 */
final class LowPassFilter {
    // weight of a new reading below the low and above the high threshold
    private static final float ALPHA_SLOW = 0.1f;
    private static final float ALPHA_FAST = 0.9f;

    private LowPassFilter() {
    }

    /**
     * The previous values moved toward the new readings; a change below low moves slowly, one
     * above high almost completely, and in between proportionally.
     */
    static float[] filter(float low, float high, float[] current, float[] previous) {
        float[] result = new float[previous.length];
        // Only indexes present in both arrays are filtered. Entries of a longer previous array
        // stay 0 in the result.
        for (int i = 0; i < previous.length && i < current.length; i++) {
            float change = Math.abs(current[i] - previous[i]);
            float alpha;
            if (change < low) {
                alpha = ALPHA_SLOW;
            } else if (change >= high) {
                alpha = ALPHA_FAST;
            } else {
                // Linear between the thresholds: with low 1, high 3 and change 2, alpha is 0.5.
                // When low equals high this branch is never reached, so there is no division by
                // zero.
                alpha = ALPHA_SLOW + (ALPHA_FAST - ALPHA_SLOW) * (change - low) / (high - low);
            }
            result[i] = previous[i] + alpha * (current[i] - previous[i]);
        }
        return result;
    }
}
