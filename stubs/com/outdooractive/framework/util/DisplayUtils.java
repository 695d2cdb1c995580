// Stand-in for the maker's framework library (not served by any registry): written from its callers.
package com.outdooractive.framework.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.outdooractive.framework.display.ScreenMetrics;

/**
 * Conversions between dp, sp and pixels for the current display.
 */
public class DisplayUtils {

    private final DisplayMetrics metrics;

    private DisplayUtils(Context context) {
        metrics = context.getResources().getDisplayMetrics();
    }

    public static DisplayUtils from(Context context) {
        return new DisplayUtils(context);
    }

    /** Scaled pixels (text sizes) to pixels. */
    public float spToPx(float sp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, metrics);
    }

    /** Dp to exact (fractional) pixels. */
    public static float toPixels(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /** Dp to whole pixels, rounded. */
    public static int dpToPx(Context context, float dp) {
        return Math.round(toPixels(context, dp));
    }

    /** Dp to whole pixels, rounded, at least one pixel for a positive size. */
    public static int dpToPxInt(Context context, float dp) {
        int px = dpToPx(context, dp);
        return px == 0 && dp > 0 ? 1 : px;
    }

    public static int getDimensionPixelSize(Context context, int resId) {
        return context.getResources().getDimensionPixelSize(resId);
    }

    public static ScreenSize getScreenSize(Context context) {
        ScreenMetrics.ScreenSize size = ScreenMetrics.getScreenSize(context);
        return new ScreenSize(size.getWidth(), size.getHeight());
    }

    /**
     * Sets the drawable's bounds to a square of the given size in dp, keeping its aspect ratio
     * inside that square.
     */
    public static void resizeDrawable(Context context, Drawable drawable, int sizeDp) {
        if (drawable == null) {
            return;
        }
        int size = dpToPx(context, sizeDp);
        int w = drawable.getIntrinsicWidth();
        int h = drawable.getIntrinsicHeight();
        if (w <= 0 || h <= 0) {
            drawable.setBounds(0, 0, size, size);
        } else if (w >= h) {
            drawable.setBounds(0, 0, size, Math.round(size * (float) h / w));
        } else {
            drawable.setBounds(0, 0, Math.round(size * (float) w / h), size);
        }
    }

    public static class ScreenSize extends ScreenMetrics.ScreenSize {
        public ScreenSize(int width, int height) {
            super(width, height);
        }
    }
}
