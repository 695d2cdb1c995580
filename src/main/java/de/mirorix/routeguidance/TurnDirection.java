/*
 * Maps a relative bearing in degrees to one of seven turn categories, and gives each direction,
 * plus TARGET, a drawable and a label resource for the notification and the screen.
 */
package de.mirorix.routeguidance;

import android.content.Context;

import de.mirorix.alpregio.AmmergauerAlpen.R;

/**
 * Entscheidet über Richtung und Anzeige der nächsten Abbiegung.
 *
 * Wertebereiche (in Grad) für {@link #fromBearing(float)}:
 *
 * Geradeaus: -12,5 bis unter +12,5
 * Halb links: -57,5 bis unter -12,5
 * Halb rechts: +12,5 bis unter +57,5
 * Links: -112,5 bis unter -57,5
 * Rechts: +57,5 bis unter +112,5
 * Scharf links: unter -112,5
 * Scharf rechts: ab +112,5
 */
public enum TurnDirection {
    STRAIGHT        (R.drawable.routeguidance_straight, R.string.routeguidance_straight),
    HALF_LEFT       (R.drawable.routeguidance_half_left, R.string.routeguidance_half_left),
    LEFT            (R.drawable.routeguidance_left, R.string.routeguidance_left),
    FULL_LEFT       (R.drawable.routeguidance_full_left, R.string.routeguidance_full_left),
    HALF_RIGHT      (R.drawable.routeguidance_half_right, R.string.routeguidance_half_right),
    RIGHT           (R.drawable.routeguidance_right, R.string.routeguidance_right),
    FULL_RIGHT      (R.drawable.routeguidance_full_right, R.string.routeguidance_full_right),
    TARGET          (R.drawable.routeguidance_target, R.string.routeguidance_target),
    ;

    /**
     * Resource ids read by getDrawableResId and by getLabel.
     */
    private int drawableResId;
    private int labelResId;

    TurnDirection(int drawableResId, int labelResId) {
        this.drawableResId = drawableResId;
        this.labelResId = labelResId;
    }

    public int getDrawableResId() {
        return drawableResId;
    }

    /**
     * Resolves the label in the given context's resources on each call.
     */
    public String getLabel(Context context) {
        return context.getString(labelResId);
    }

    /**
     * The bands are checked in ascending order, so a value lands in the first band whose upper
     * bound exceeds it. For example, -30 is not below -57.5 but is below -12.5, giving HALF_LEFT,
     * and exactly 12.5 gives HALF_RIGHT. TARGET is never returned, and values beyond 180 are not
     * wrapped, so 200 gives FULL_RIGHT.
     */
    public static TurnDirection fromBearing(float bearing) {
        if (bearing < -112.5)
            return FULL_LEFT;
        else if (bearing < -57.5)
            return LEFT;
        else if (bearing < -12.5)
            return HALF_LEFT;
        else if (bearing < 12.5)
            return STRAIGHT;
        else if (bearing < 57.5)
            return HALF_RIGHT;
        else if (bearing < 112.5)
            return RIGHT;
        else
            return FULL_RIGHT;
    }
}
