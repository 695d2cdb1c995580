/*
 * Builds Google Maps marker icons on demand and keeps them in one shared LRU cache of 128
 * descriptors, keyed by a type prefix plus an id or label. Each public getter turns its argument
 * into a key, and on a miss the cache's create() hands the key to resolveIcon, which picks the
 * drawing method by prefix. Pin-shaped icons start from createMarkerCanvas; category icons paint a
 * category image into that pin, and the image comes from a file cache, then the API icon store,
 * then the network. A network load started on the main thread runs asynchronously, and when it
 * finishes it evicts that category's three cached variants so the next lookup redraws them.
 */
package de.mirorix.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.LruCache;
import android.support.v4.util.Pair;
import android.view.View;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.outdooractive.framework.util.DisplayUtils;

import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.actions.DebugLog;
import de.mirorix.application.MyApplication;
import de.mirorix.cache.ApiCache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * Simple cache for google map marker icons. Keeps 128 bitmap descriptors
 * in the cache and shares them over all activities.
 *
 */
public class MarkerIconCache {

    /**
     * Shared across all callers; category lookups build a missing icon through create() outside
     * the lock, since that may download the icon; the other lookups lock on this instance.
     */
    private static IconLruCache cache = new IconLruCache();
    /**
     * URLs of asynchronous category-icon loads started on the main thread and not yet finished; an
     * entry blocks a second load of the same URL and is removed when the load fails or completes,
     * or by clearCache.
     */
    private static Set<String> pendingLoads = new HashSet<>();

    /**
     * A null or empty category maps to "default", so the key "category_default" resolves to the
     * plain empty pin.
     */
    public static BitmapDescriptor getCategoryIcon(String category) {
        category = (category == null || category.isEmpty()) ? "default" : category;
        return (BitmapDescriptor) cache.get("category_" + category);
    }

    /**
     * Same key scheme with the audio prefix; resolveIcon draws the category pin plus the audio
     * badge.
     */
    public static BitmapDescriptor getCategoryAudioIcon(String category) {
        category = (category == null || category.isEmpty()) ? "default" : category;
        return (BitmapDescriptor) cache.get("category_audio_" + category);
    }

    public static BitmapDescriptor getCategoryVideoIcon(String category) {
        category = (category == null || category.isEmpty()) ? "default" : category;
        return (BitmapDescriptor) cache.get("category_video_" + category);
    }

    /**
     * Unlike the category getters, this one locks on the cache, so the miss path runs create()
     * while the lock is held.
     */
    public static BitmapDescriptor getRoutingIcon(String iconId) {
        synchronized (cache) {
            return (BitmapDescriptor) cache.get("routing_" + iconId);
        }
    }

    public static BitmapDescriptor getWeatherIcon(int weatherId) {
        synchronized (cache) {
            return (BitmapDescriptor) cache.get("weather_" + weatherId);
        }
    }

    public static BitmapDescriptor getClusterIcon(String clusterSize) {
        synchronized (cache) {
            return (BitmapDescriptor) cache.get("cluster_" + clusterSize);
        }
    }

    /**
     * A round marker with a short label (e.g. "A", "B"), drawn like a cluster marker.
     */
    public static BitmapDescriptor getLabelIcon(String label) {
        // A null label becomes the empty string, giving the key "cluster_" and a round marker with
        // no text.
        return getClusterIcon(label != null ? label : "");
    }

    private static BitmapDescriptor createCategoryIcon(String iconId) {
        return BitmapDescriptorFactory.fromBitmap(composeCategoryBitmap(iconId));
    }

    /**
     * Returns a fresh pin bitmap that the caller owns; any failure to get the category image falls
     * back to the empty default pin, so the result is never null.
     */
    private static Bitmap composeCategoryBitmap(String iconId) {
        Bitmap bitmap;
        if (iconId.equals("default")) {
            bitmap = createMarkerCanvas().second;
        } else {
            Bitmap categoryBitmap = getCategoryBitmap(iconId);
            if (categoryBitmap == null) {
                // return the default category for failed loads
                bitmap = composeCategoryBitmap("default");
            } else {
                Pair<Canvas, Bitmap> canvasPair = createMarkerCanvas();
                Canvas canvas = canvasPair.first;
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
                // The pin's head circle fills the top width-by-width square, so both fits use the
                // canvas width. Example: 108-pixel canvas, 200x100 image gives min(0.54, 1.08) *
                // 0.65 = 0.351, so the image is drawn about 70x35.
                float scale = Math.min((float) canvas.getWidth() / categoryBitmap.getWidth(), (float) canvas
                        .getWidth() / categoryBitmap.getHeight()) * 0.65f;
                // Centers the scaled image in that square: left = (108 - 70.2) / 2 = 18.9, top =
                // (108 - 35.1) / 2 = 36.45 for the example above.
                float drawLeft = (canvas.getWidth() - categoryBitmap.getWidth() * scale) / 2;
                float drawTop = (canvas.getWidth() - categoryBitmap.getHeight() * scale) / 2;
                Matrix matrix = new Matrix();
                // postTranslate followed by preScale yields translate(scale(p)), so the image is
                // scaled about its own origin first and then moved to the centered offset.
                matrix.postTranslate(drawLeft, drawTop);
                matrix.preScale(scale, scale);
                canvas.drawBitmap(categoryBitmap, matrix, paint);
                // The category image was only needed for this draw; the returned pin bitmap holds
                // its pixels.
                categoryBitmap.recycle();

                bitmap = canvasPair.second;
            }
        }
        return bitmap;
    }

    /**
     * Makes a canvas slightly wider and taller than a pin, puts the category pin at the bottom,
     * horizontally centered, and lays the badge drawable over the top-right corner, which the
     * extra space keeps clear of the pin head.
     */
    private static BitmapDescriptor createCategoryIconWithBadge(String iconId, int resId) {
        float padding = DisplayUtils.dpToPx(MyApplication.getAppContext(), 1.5f);
        Bitmap bitmap = createBlankBitmap(36f + padding, 48.600002f + (padding / 2));
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        Bitmap categoryBitmap = composeCategoryBitmap(iconId);
        Matrix matrix = new Matrix();
        // Horizontal offset centers the pin; vertical offset aligns the pin's bottom edge, and so
        // its tip, with the bottom of the larger bitmap.
        matrix.postTranslate((bitmap.getWidth() - categoryBitmap.getWidth()) / 2f, bitmap.getHeight() - categoryBitmap.getHeight());
        canvas.drawBitmap(categoryBitmap, matrix, paint);
        categoryBitmap.recycle();

        Bitmap audioBadge = BitmapFactory.decodeResource(MyApplication.getAppResources(), resId);
        matrix.reset();
        // The badge's right edge meets the bitmap's right edge and its top sits at y = 0.
        matrix.postTranslate(bitmap.getWidth() - audioBadge.getWidth(), 0);
        canvas.drawBitmap(audioBadge, matrix, paint);
        audioBadge.recycle();

        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    /**
     * Draws the label in bold white on the empty pin; the caller must pass a non-null label, since
     * its length is read.
     */
    private static BitmapDescriptor createRoutingIcon(String label) {
        Pair<Canvas, Bitmap> canvasPair = createMarkerCanvas();
        Canvas canvas = canvasPair.first;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(DisplayUtils.dpToPx(MyApplication.getAppContext(), 18));
        Rect bounds = new Rect();
        paint.getTextBounds(label, 0, label.length(), bounds);
        float textX = canvas.getWidth() / 2f;
        // Uses the width, not the height, because the pin head is centered at (width/2, width/2);
        // adding half the text bounds' height lowers the baseline so the glyphs sit roughly
        // centered on that point.
        float textY = canvas.getWidth() / 2f;
        canvas.drawText(label, textX, textY + (bounds.bottom - bounds.top) / 2, paint);
        return BitmapDescriptorFactory.fromBitmap(canvasPair.second);
    }

    /**
     * A 40x40 round icon: black ring, white disc, then the drawable whose id is the decimal number
     * in the key, scaled to 75% of the canvas and centered.
     */
    private static BitmapDescriptor createWeatherIcon(String resourceId) {
        Bitmap bitmap = createBlankBitmap(40, 40);
        float width = DisplayUtils.dpToPx(MyApplication.getAppContext(), 0.5f);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        Canvas canvas = new Canvas(bitmap);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(width);
        canvas.drawCircle((float) canvas.getWidth() / 2, (float) canvas.getHeight() / 2, (float) canvas.getWidth() / 2 -
                width, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(ContextCompat.getColor(MyApplication.getAppContext(), R.color.oa_white));
        canvas.drawCircle((float) canvas.getWidth() / 2, (float) canvas.getHeight() / 2, (float) canvas.getWidth() / 2 -
                (2 * width), paint);

        Bitmap weatherBitmap = null;
        try {
            // A key suffix that is not a number throws NumberFormatException; it is printed and
            // the icon keeps only the ring and disc.
            int resId = Integer.parseInt(resourceId);
            weatherBitmap = BitmapFactory.decodeResource(MyApplication.getAppResources(), resId);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        // decodeResource can also return null for an id it cannot decode; both failures lead to
        // the logged error and a circle without an image.
        if (weatherBitmap != null) {
            float scale = Math.min((float) canvas.getWidth() / weatherBitmap.getWidth(), (float) canvas.getHeight() /
                    weatherBitmap.getHeight()) * 0.75f;
            float drawLeft = (canvas.getWidth() - weatherBitmap.getWidth() * scale) / 2;
            float drawTop = (canvas.getHeight() - weatherBitmap.getHeight() * scale) / 2;
            Matrix matrix = new Matrix();
            matrix.postTranslate(drawLeft, drawTop);
            matrix.preScale(scale, scale);

            canvas.drawBitmap(weatherBitmap, matrix, paint);
            weatherBitmap.recycle();
        } else {
            DebugLog.logError(MarkerIconCache.class, "failed to load weather icon");
        }

        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    /**
     * Round 40x40 cluster marker: black ring, white ring inside it, and a disc in the customer
     * color inset by 3.5 dp, with the label centered in white.
     */
    private static BitmapDescriptor createClusterIcon(String label) {
        Bitmap bitmap = createBlankBitmap(40, 40);
        float width = DisplayUtils.dpToPx(MyApplication.getAppContext(), 0.5f);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        Canvas canvas = new Canvas(bitmap);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(width);
        canvas.drawCircle((float) canvas.getWidth() / 2, (float) canvas.getHeight() / 2, (float) canvas.getWidth() / 2 -
                width, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        canvas.drawCircle((float) canvas.getWidth() / 2, (float) canvas.getHeight() / 2, (float) canvas.getWidth() / 2 -
                (2 * width), paint);
        paint.setColor(ContextCompat.getColor(MyApplication.getAppContext(), R.color.customer_color));
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle((float) canvas.getWidth() / 2, (float) canvas.getHeight() / 2, (float) canvas.getWidth() / 2 -
                DisplayUtils.dpToPx(MyApplication.getAppContext(), 3.5f), paint);

        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        paint.setStyle(Paint.Style.FILL);
        // Longer labels get smaller text so they fit the disc: five or more characters use 9 dp,
        // exactly four use 11 dp, and up to three use 13 dp; "1234" therefore gets 11 dp.
        if (label.length() > 4) {
            paint.setTextSize(DisplayUtils.dpToPx(MyApplication.getAppContext(), 9));
        } else if (label.length() > 3) {
            paint.setTextSize(DisplayUtils.dpToPx(MyApplication.getAppContext(), 11));
        } else {
            paint.setTextSize(DisplayUtils.dpToPx(MyApplication.getAppContext(), 13));
        }
        Rect bounds = new Rect();
        paint.getTextBounds(label, 0, label.length(), bounds);
        float textX = (float) canvas.getWidth() / 2;
        float textY = (float) canvas.getHeight() / 2;
        canvas.drawText(label, textX, textY + (bounds.bottom - bounds.top) / 2, paint);

        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    /**
     * draws an empty marker on a new bitmap and returns its {@link Canvas} together with the bitmap
     */
    private static Pair<Canvas, Bitmap> createMarkerCanvas() {
        // Draws in order: black outline circle, then a downward triangle filled white and stroked
        // black, then a white circle over the head that hides the triangle's upper edges, and
        // finally the colored inner disc. Changing this order would leave the triangle's outline
        // visible inside the head.
        Bitmap bitmap = createBlankBitmap(36f, 48.600002f);
        float width = DisplayUtils.dpToPx(MyApplication.getAppContext(), 0.5f);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        Canvas canvas = new Canvas(bitmap);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(width);
        canvas.drawCircle((float) canvas.getWidth() / 2, (float) canvas.getWidth() / 2, (float) canvas.getWidth() / 2 - width,
                paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        Path path = new Path();
        path.setFillType(Path.FillType.EVEN_ODD);
        // The triangle starts one eighth of the width in from the left at the head's center
        // height, runs to the tip at the bottom center, one stroke width above the edge, and back
        // to the mirrored point on the right.
        path.moveTo((float) canvas.getWidth() / 8 + width, (float) canvas.getWidth() / 2);
        path.lineTo(canvas.getWidth() / 2, canvas.getHeight() - width);
        path.lineTo(canvas.getWidth() - width - (float) canvas.getWidth() / 8, canvas.getWidth() / 2);
        path.close();
        canvas.drawPath(path, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.BLACK);
        canvas.drawPath(path, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        canvas.drawCircle((float) canvas.getWidth() / 2, (float) canvas.getWidth() / 2, (float) canvas
                .getWidth() / 2 - (2 * width), paint);
        paint.setColor(ContextCompat.getColor(MyApplication.getAppContext(), R.color.customer_color));
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle((float) canvas.getWidth() / 2, (float) canvas.getWidth() / 2, (float) canvas
                .getWidth() / 2 - DisplayUtils.dpToPx(MyApplication.getAppContext(), 3.5f), paint);

        // The canvas is returned along with the bitmap so callers can keep drawing into the head
        // before wrapping the bitmap as a descriptor.
        return new Pair<>(canvas, bitmap);
    }

    private static BitmapDescriptor createDefaultMarkerIcon() {
        // a default marker icon is just an empty marker
        return BitmapDescriptorFactory.fromBitmap(createMarkerCanvas().second);
    }

    /**
     * Sizes are given in dp and turned into whole pixels with DisplayUtils before the ARGB_8888
     * bitmap is allocated.
     */
    private static Bitmap createBlankBitmap(float width, float height) {
        return Bitmap.createBitmap(DisplayUtils.dpToPxInt(MyApplication.getAppContext(), width), DisplayUtils.dpToPxInt(MyApplication.getAppContext(),
                height), Bitmap.Config.ARGB_8888);
    }

    /**
     * Any IOException here, including a missing cache file or a missing cache directory, sends
     * getCategoryBitmap on to its next source; a file that cannot be decoded instead yields null.
     */
    private static Bitmap loadCachedBitmap(String filename) throws IOException {
        File cacheDir = ImageLoader.getCacheDirectory(MyApplication.getAppContext());

        if (cacheDir == null) {
            throw new IOException("ImageLoader cacheDir is null");
        }

        File cacheFile = new File(cacheDir, filename);
        FileInputStream inputStream = new FileInputStream(cacheFile);
        return BitmapFactory.decodeStream(inputStream);
    }

    /**
     * Writes the bitmap as PNG into the image loader's cache directory under the given name so
     * later loadCachedBitmap calls find it; a null bitmap is skipped and write errors are printed
     * and swallowed.
     */
    private static void saveBitmapToCache(Bitmap bitmap, String filename) {
        if (bitmap != null) {
            try {
                File cacheDir = ImageLoader.getCacheDirectory(MyApplication.getAppContext());
                File outfile = new File(cacheDir, filename);
                FileOutputStream outputStream = new FileOutputStream(outfile);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();

                bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);

                outputStream.write(baos.toByteArray());
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Tries three sources in turn: the cached file named by the URL builder's cache key, the API
     * icon stream "icon-hires-<id>" (saved to the file cache on success), and finally the network.
     * It may return null, which composeCategoryBitmap turns into the default pin.
     */
    public static Bitmap getCategoryBitmap(final String iconId) {
        ImageUrlBuilder imageUrlBuilder = new ImageUrlBuilder(iconId);

        final String cacheKey = imageUrlBuilder.getCacheKey();

        Bitmap categoryBitmap;
        try {
            categoryBitmap = loadCachedBitmap(cacheKey);
        } catch (IOException e) {
            e.printStackTrace();
            categoryBitmap = null;
            try {
                categoryBitmap = BitmapFactory.decodeStream(ApiCache.openIconStream(MyApplication.getAppContext(),
                        String.format("icon-hires-%s", iconId)));
                saveBitmapToCache(categoryBitmap, cacheKey);
            } catch (IOException ioException) {
                ioException.printStackTrace();

                final String url = imageUrlBuilder.getUrl();
                // on the main thread the icon is loaded asynchronously and the cached markers are dropped once it arrives
                if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                    // Several markers of one category can miss at once; the pending set lets only
                    // the first start a download for that URL.
                    if (!pendingLoads.contains(url)) {
                        pendingLoads.add(url);
                        ImageLoader.loadBitmapUncachedWithListener(imageUrlBuilder.getUrl(), new com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingFailed(String s, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
                                String message = (failReason != null && failReason.getCause() != null) ? failReason.getCause().getMessage() :
                                        "";
                                DebugLog.logError(MarkerIconCache.class, "Loading categoryIcon with imageLoader failed: " + message);
                                // Removing the URL on failure lets a later lookup try the download
                                // again.
                                pendingLoads.remove(url);
                            }

                            @Override
                            public void onLoadingComplete(String s, View view, Bitmap loadedImage) {
                                if (loadedImage != null) {
                                    // Only the arrival matters here; the image itself is released,
                                    // and the icon is rebuilt from the sources above on the next
                                    // lookup.
                                    loadedImage.recycle();
                                }
                                pendingLoads.remove(url);
                                // All three variants of the category are evicted because each may
                                // have been cached as a default pin while the load was pending;
                                // their next lookups go through create() again.
                                BitmapDescriptor removedDescriptor = (BitmapDescriptor) cache.remove("category_" + iconId);
                                cache.remove("category_audio_" + iconId);
                                cache.remove("category_video_" + iconId);
                                DebugLog.logError(getClass(), "MARKERICONCACHE: remove: category_" + iconId + " ->" + (removedDescriptor != null));
                            }
                        });
                    }
                } else {
                    categoryBitmap = ImageLoader.loadBitmapUncached(imageUrlBuilder.getUrl());
                }
            }
        }

        return categoryBitmap;
    }

    /**
     * Matches the 40 dp square used for cluster and weather icons.
     */
    public static float getIconSize() {
        return DisplayUtils.dpToPx(MyApplication.getAppContext(), 40f);
    }

    /**
     * Dropping the pending URLs as well lets the next lookup start a fresh download for any
     * category whose load had not finished.
     */
    public static void clearCache() {
        synchronized (cache) {
            cache.evictAll();
            pendingLoads.clear();
        }
    }

    /**
     * With the default entry size of one, the limit of 128 counts icons, not bytes; evicted
     * descriptors are simply dropped.
     */
    private static class IconLruCache extends LruCache {

        public IconLruCache() {
            super(128);
        }

        /**
         * LruCache.get calls this on a miss and stores the returned descriptor under the key, so
         * every icon is drawn at most once while it stays cached.
         */
        @Override
        public Object create(Object key) {
            return resolveIcon((String) key);
        }

        /**
         * This method accepts keys of several formats:
         *
         * <code><pre>
         * category_{category_id}
         * category_audio_{category_id}
         * category_video_{category_id}
         * cluster_{cluster_size}
         * routing_{label}
         * weather_{resource_id}
         * </pre></code>
         *
         * Any other key yields the default marker icon.
         */
        public BitmapDescriptor resolveIcon(String key) {
            BitmapDescriptor result;

            // The audio and video prefixes also start with "category_", so they must be tested
            // inside this branch before the plain category case.
            if (key.startsWith("category_")) {
                if (key.startsWith("category_audio_")) {
                    result = createCategoryIconWithBadge(key.replace("category_audio_", ""), R.drawable.marker_audio);
                } else if (key.startsWith("category_video_")) {
                    result = createCategoryIconWithBadge(key.replace("category_video_", ""), R.drawable.marker_video);
                } else {
                    result = createCategoryIcon(key.replace("category_", ""));
                }
            } else if (key.startsWith("cluster_")) {
                result = createClusterIcon(key.replace("cluster_", ""));
            } else if (key.startsWith("routing_")) {
                result = createRoutingIcon(key.replace("routing_", ""));
            } else if (key.startsWith("weather_")) {
                result = createWeatherIcon(key.replace("weather_", ""));
            } else {
                result = createDefaultMarkerIcon();
            }

            return result;
        }
    }
}
