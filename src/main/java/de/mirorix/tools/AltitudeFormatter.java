package de.mirorix.tools;

import android.content.Context;

import com.outdooractive.framework.utils.DisplayHelper;

import java.util.Locale;

/**
 * Places altitudes on the altimeter's scale, which runs from 0 m at the bottom to 5000 m at the
 * top of the screen, and labels them.
 */
public class AltitudeFormatter {
    /**
     * The scale runs from 0 to MAX_ALTITUDE, with a line and a label every STEP; that gives 11
     * marks.
     */
    public static final int MAX_ALTITUDE = 5000;
    public static final int STEP = 500;
    // space kept free at the top and the bottom, in dp
    private static final float MARGIN_DP = 40;

    private final int height;
    private final float margin;

    public AltitudeFormatter(Context context, DisplayHelper.DisplayInfo display) {
        this.height = display.getHeight();
        this.margin = display.dpToPx(MARGIN_DP);
    }

    public String formatLabel(float altitude) {
        // Math.round of a float gives an int, which fits %d. The default locale picks the digits,
        // e.g. 1234.6f gives "1235 m".
        return String.format(Locale.getDefault(), "%d m", Math.round(altitude));
    }

    /**
     * The label of the highest altitude; no label is wider.
     */
    public String getMaxLabel() {
        return formatLabel(MAX_ALTITUDE);
    }

    /**
     * Screen row of the altitude; altitudes outside the scale are kept at its ends.
     */
    public float getYPosition(float altitude) {
        float clamped = Math.max(0, Math.min(MAX_ALTITUDE, altitude));
        // Height 1000 px and margin 100 px map 0 m to y 900, 2500 m to 500 and 5000 m to 100.
        return height - margin - clamped / MAX_ALTITUDE * (height - 2 * margin);
    }
}
