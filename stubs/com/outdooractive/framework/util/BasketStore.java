// Stand-in for the maker's framework library (not served by any registry): written from its callers.
package com.outdooractive.framework.util;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Bitmap store of drawn views.
 */
public final class BasketStore {

    private BasketStore() {
    }

    /** The drawable resource scaled to width x height pixels. */
    public static Bitmap loadScaledBitmap(Context context, int resId, int width, int height) {
        return BitmapUtils.loadScaledBitmap(context, resId, width, height);
    }
}
