// Stand-in for the maker's framework library (not served by any registry): written from its callers.
package com.outdooractive.framework.utils;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;

/**
 * Size and density of the display.
 */
public final class DisplayHelper {

    private DisplayHelper() {
    }

    public static DisplayInfo getDisplayInfo(Context context) {
        return new DisplayInfo(context.getResources().getDisplayMetrics());
    }

    public static class DisplayInfo {
        private final DisplayMetrics metrics;

        DisplayInfo(DisplayMetrics metrics) {
            this.metrics = metrics;
        }

        /** Width in pixels. */
        public int getWidth() {
            return metrics.widthPixels;
        }

        /** Height in pixels. */
        public int getHeight() {
            return metrics.heightPixels;
        }

        public float getDensity() {
            return metrics.density;
        }

        public float dpToPx(float dp) {
            return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
        }

        public float spToPx(float sp) {
            return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, metrics);
        }
    }
}
