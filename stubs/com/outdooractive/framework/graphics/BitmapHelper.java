// Stand-in for the maker's framework library (not served by any registry): written from its callers.
package com.outdooractive.framework.graphics;

import android.content.Context;
import android.graphics.Bitmap;

import com.outdooractive.framework.util.BitmapUtils;

/**
 * Loads drawable resources as bitmaps.
 */
public final class BitmapHelper {

    private BitmapHelper() {
    }

    public static Bitmap getBitmap(Context context, int resId) {
        return BitmapUtils.loadBitmap(context, resId);
    }
}
