// Stand-in for the maker's framework library (not served by any registry): written from its callers.
package com.outdooractive.framework.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

/**
 * Loads drawable resources as bitmaps.
 */
public final class BitmapUtils {

    private BitmapUtils() {
    }

    /** The resource as bitmap; other drawables than bitmaps are drawn at their intrinsic size. */
    public static Bitmap loadBitmap(Context context, int resId) {
        Drawable drawable = ContextCompat.getDrawable(context, resId);
        if (drawable == null) {
            return null;
        }
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /** The resource as a new bitmap drawn through the colour filter. */
    public static Bitmap loadFilteredBitmap(Context context, int resId, ColorFilter filter) {
        Bitmap source = loadBitmap(context, resId);
        if (source == null) {
            return null;
        }
        Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setColorFilter(filter);
        new Canvas(result).drawBitmap(source, 0, 0, paint);
        return result;
    }

    /** The resource scaled to exactly width x height pixels. */
    public static Bitmap loadScaledBitmap(Context context, int resId, int width, int height) {
        Bitmap source = decodeSampled(context, resId, width, height);
        if (source == null) {
            return null;
        }
        return Bitmap.createScaledBitmap(source, Math.max(1, width), Math.max(1, height), true);
    }

    /**
     * Decodes a bitmap resource at the smallest power-of-two sampling that still covers
     * width x height, so large backgrounds do not take the full memory.
     */
    public static Bitmap decodeSampled(Context context, int resId, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), resId, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return loadBitmap(context, resId);
        }
        int sample = 1;
        while (width > 0 && height > 0
                && options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeResource(context.getResources(), resId, options);
    }
}
