/*
 * Holds the minimum, maximum and default speed of an activity as immutable values, set once
 * through the constructor.
 */
package de.mirorix.objects;

import de.mirorix.framework.OAModel;

/**
 * Range and default of the travel speed of an activity, in km/h.
 */
@OAModel
public class SpeedDefinition {

    private final float minimumSpeed;

    private final float maximumSpeed;

    private final float defaultSpeed;

    /**
     * The values are stored as given; no order or range among the three is checked.
     */
    public SpeedDefinition(float minimumSpeed, float maximumSpeed, float defaultSpeed) {
        this.minimumSpeed = minimumSpeed;
        this.maximumSpeed = maximumSpeed;
        this.defaultSpeed = defaultSpeed;
    }

    public float getMinimumSpeed() {
        return minimumSpeed;
    }

    public float getMaximumSpeed() {
        return maximumSpeed;
    }

    public float getDefaultSpeed() {
        return defaultSpeed;
    }
}
