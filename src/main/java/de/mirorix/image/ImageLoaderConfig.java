package de.mirorix.image;

import android.content.Context;
import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;

/**
 * Sets up the shared image loader once: a memory cache and a disk cache in the app's image cache
 * folder (emptied by {@link #clearCache}).
 */
public final class ImageLoaderConfig {
    // share of the app's memory the decoded images may take
    private static final int MEMORY_CACHE_PERCENT = 15;
    /**
     * Built on the first call to getDefaultOptions and then shared by every caller.
     */
    private static DisplayImageOptions defaultOptions;

    private ImageLoaderConfig() {
    }

    /**
     * Synchronized so two threads cannot both see null and build separate option sets. RGB_565
     * takes two bytes per pixel instead of four. Power-of-two sampling decodes large images at
     * 1/2, 1/4 and so on of their size.
     */
    public static synchronized DisplayImageOptions getDefaultOptions() {
        if (defaultOptions == null) {
            defaultOptions = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build();
        }
        return defaultOptions;
    }

    public static File getCacheDirectory(Context context) {
        // Uses the application context, so the folder lookup does not depend on an activity.
        return StorageUtils.getIndividualCacheDirectory(context.getApplicationContext(), "images");
    }

    /**
     * The shared loader, configured on first use.
     */
    public static synchronized ImageLoader getImageLoader(Context context) {
        ImageLoader loader = ImageLoader.getInstance();
        // Only the first caller configures the loader. Later calls get the configured instance, so
        // changes here take effect only in a new process.
        if (!loader.isInited()) {
            Context app = context.getApplicationContext();
            loader.init(new ImageLoaderConfiguration.Builder(app)
                    .defaultDisplayImageOptions(getDefaultOptions())
                    .diskCache(new com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache(getCacheDirectory(app)))
                    .memoryCacheSizePercentage(MEMORY_CACHE_PERCENT)
                    .build());
        }
        return loader;
    }

    /**
     * Empties memory and disk cache.
     */
    public static void clearCache(Context context) {
        // Goes through getImageLoader so the loader is initialized before its caches are cleared.
        ImageLoader loader = getImageLoader(context);
        loader.clearMemoryCache();
        loader.clearDiskCache();
    }
}
