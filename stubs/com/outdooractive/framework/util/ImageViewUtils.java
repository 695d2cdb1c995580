// Stand-in for the maker's framework library (not served by any registry): written from its callers.
package com.outdooractive.framework.util;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.widget.ImageView;

/**
 * Sets drawable resources on image views, vector drawables included.
 */
public final class ImageViewUtils {

    private ImageViewUtils() {
    }

    /** Shows the drawable resource; 0 clears the view. */
    public static void setImageResource(Context context, ImageView view, int resId) {
        if (view == null) {
            return;
        }
        view.setImageDrawable(resId != 0 ? ContextCompat.getDrawable(context, resId) : null);
    }
}
