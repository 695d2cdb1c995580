// Stand-in for the maker's framework library (not served by any registry): written from its callers.
package com.outdooractive.framework.utils;

import android.content.Context;
import android.widget.ImageView;

import com.outdooractive.framework.util.ImageUtils;

/**
 * Loads screen backgrounds.
 */
public final class ImageHelper {

    private ImageHelper() {
    }

    /** Shows a large drawable resource as background, decoded no larger than the screen. */
    public static void loadBackgroundImage(Context context, ImageView view, int resId) {
        ImageUtils.loadBackground(context, view, resId);
    }
}
