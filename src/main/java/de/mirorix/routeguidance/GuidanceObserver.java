package de.mirorix.routeguidance;

/**
 * Follows a running route guidance (speech, watch).
 */
public interface GuidanceObserver {
    void onGuidanceStarted();

    /**
     * nextCrossing may carry no current fix; isOnRoute tells whether it does.
     */
    void onGuidanceUpdated(NextCrossing nextCrossing, GuidanceData guidanceData);

    void onGuidanceStopped();
}
