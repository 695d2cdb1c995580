// Stand-in for the maker's framework library (not served by any registry): written from its callers.
package com.outdooractive.framework.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.widget.ImageView;

/**
 * Sets images on image views.
 */
public final class ImageUtils {

    private ImageUtils() {
    }

    /** Shows the drawable resource; 0 clears the view. */
    public static void setImage(Context context, ImageView view, int resId) {
        ImageViewUtils.setImageResource(context, view, resId);
    }

    /**
     * Shows a large drawable resource (a screen background), decoded no larger than the screen.
     * 0 clears the view.
     */
    public static void loadBackground(Context context, ImageView view, int resId) {
        if (view == null) {
            return;
        }
        if (resId == 0) {
            view.setImageDrawable(null);
            return;
        }
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        view.setImageBitmap(BitmapUtils.decodeSampled(context, resId, metrics.widthPixels, metrics.heightPixels));
    }
}
