package de.mirorix.routeguidance;

/**
 * Running summary of a guidance: distance covered and left, time elapsed and still needed.
 */
public class GuidanceData {
    // walking pace used when the route has no duration (meters per second)
    private static final double DEFAULT_SPEED = 4000.0 / 3600.0;

    private final double length;
    private final double duration;
    private final long startTime;
    private double remainingDistance;
    private double traveledDistance;

    public GuidanceData(GuidanceInput input) {
        // A null input gives length and duration 0, so REMAINING falls back to the walking pace.
        this.length = input != null ? input.getLength() : 0;
        this.duration = input != null ? input.getDuration() : 0;
        // ELAPSED counts from construction, not from the first fix.
        this.startTime = System.currentTimeMillis();
        this.remainingDistance = length;
    }

    public void update(NextCrossing crossing) {
        // A missing or old fix keeps the last distances instead of resetting them.
        if (crossing != null && crossing.isOnRoute()) {
            remainingDistance = crossing.getRemainingDistance();
            traveledDistance = crossing.getTraveledDistance();
        }
    }

    public double getValue(GuidanceField field) {
        switch (field) {
            case REMAINING:
                // minutes, as the callers format it: the route's own pace (seconds), scaled to the
                // distance still to go
                if (length > 0 && duration > 0) {
                    // A route of 3000 m and 1800 s with 1500 m left gives 1800 * 1500 / 3000 / 60
                    // = 15 minutes.
                    return duration * remainingDistance / length / 60.0;
                }
                // 2000 m left at 4 km/h gives 2000 / 1.111 / 60 = 30 minutes.
                return remainingDistance / DEFAULT_SPEED / 60.0;
            case REMAINING_DISTANCE:
                return remainingDistance;
            case TRAVELED_DISTANCE:
                return traveledDistance;
            case ELAPSED:
                return (System.currentTimeMillis() - startTime) / 1000.0;
            default:
                return 0;
        }
    }
}
