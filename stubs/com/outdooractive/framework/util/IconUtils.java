// Stand-in for the maker's framework library (not served by any registry): written from its callers.
package com.outdooractive.framework.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ColorFilter;

/**
 * Icons for notifications.
 */
public final class IconUtils {

    private IconUtils() {
    }

    public static Bitmap getIcon(Context context, int resId) {
        return BitmapUtils.loadBitmap(context, resId);
    }

    /** The icon tinted through the colour filter. */
    public static Bitmap getIcon(Context context, int resId, ColorFilter filter) {
        return BitmapUtils.loadFilteredBitmap(context, resId, filter);
    }
}
