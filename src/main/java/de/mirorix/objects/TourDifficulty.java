/*
 * Maps tour difficulty levels 1 to 3 to a name resource and an HTML color, with NONE covering
 * values outside that range. getByValue and getValue convert between the enum and its integer
 * code.
 */
package de.mirorix.objects;

import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.framework.OAModel;

@OAModel
public enum TourDifficulty {
    /**
     * NONE has resource id 0 and an empty color, so it carries no displayable name or color.
     */
    NONE(0, ""),
    /**
     * Colors are HTML color strings: a hex code for SIMPLE and named colors for MEDIUM and HARD.
     */
    SIMPLE(R.string.leicht, "#007CAE"),
    MEDIUM(R.string.mittel, "red"),
    HARD(R.string.schwer, "black"),
    ;

    private int mNameResId;
    private String mHtmlColor;

    TourDifficulty(int nameResId, String color) {
        mNameResId = nameResId;
        mHtmlColor = color;
    }

    /**
     * Inverse of getValue; for example 2 gives MEDIUM, 7 gives HARD, and -1 gives NONE.
     */
    public static TourDifficulty getByValue(int value) {
        TourDifficulty difficulty;
        switch (value) {
            case 1:
                difficulty = SIMPLE;
                break;
            case 2:
                difficulty = MEDIUM;
                break;
            case 3:
                difficulty = HARD;
                break;
            default:
                // Values above 3 are clamped to HARD, except Integer.MAX_VALUE (NONE); 0 and negatives map to NONE.
                difficulty = value > 3 && value != Integer.MAX_VALUE ? HARD : NONE;
                break;
        }
        return difficulty;
    }

    public int getNameResId() {
        return mNameResId;
    }

    public String getHtmlColor() {
        return mHtmlColor;
    }

    /**
     * NONE maps to Integer.MAX_VALUE, not 0, and getByValue(NONE.getValue()) returns NONE.
     */
    @SuppressWarnings("UnnecessaryDefault")
    public int getValue() {
        int value;
        switch (this) {
            case SIMPLE:
                value = 1;
                break;
            case MEDIUM:
                value = 2;
                break;
            case HARD:
                value = 3;
                break;
            default:
                value = Integer.MAX_VALUE;
                break;
        }
        return value;
    }
}
