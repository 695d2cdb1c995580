/*
 * Wraps the Universal Image Loader instance that ImageLoaderConfig supplies, with static helpers
 * that fetch bitmaps, preload, display into image views and expose the caches. Most helpers pass a
 * URL and options straight to the library, and calls without a context use the application
 * context. Item images are chosen in displayItemImage: a local URI is decoded on the spot, a URL
 * is displayed directly, and any other id becomes a URL through ImageUrlBuilder. In that last
 * case, once the download finishes, the file is read back from the cache directory by name and set
 * on the view. The instance method load uses the context bound by get.
 */
package de.mirorix.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.cache.memory.MemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.outdooractive.framework.views.IconView;

import de.mirorix.actions.FileNameUtil;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.application.MyApplication;
import de.mirorix.images.ImageInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class ImageLoader {

  /**
   * Set only by get; an instance created with the plain constructor has no context for load.
   */
  private Context boundContext;

  /**
   * A loader bound to the context, for {@link #load}.
   */
  public static ImageLoader get(Context context) {
    ImageLoader loader = new ImageLoader();
    loader.boundContext = context;
    return loader;
  }

  /**
   * Delegates to the static displayImage with the bound context, so a null view is ignored.
   */
  public void load(ImageView imageView, String imageUrl) {
    displayImage(boundContext, imageUrl, imageView);
  }

  public static Bitmap loadBitmap(String imageUrl) {
    // Blocks the calling thread until the library returns the bitmap; a null URL returns null
    // without calling the library.
    return imageUrl != null ? defaultImageLoader().loadImageSync(imageUrl) : null;
  }

  public static Bitmap loadBitmapUncached(String imageUrl) {
    // Same as loadBitmap, except that memory caching is turned off; every other option stays as in
    // the defaults.
    return imageUrl != null ? defaultImageLoader().loadImageSync(imageUrl, uncachedOptions()) : null;
  }

  public static void preload(String url) {
    // Starts an asynchronous load with no listener, so the only result is whatever the default
    // options cache.
    loadBitmapWithListener(url, null);
  }

  public static void loadBitmapWithListener(String imageUrl, ImageLoadingListener listener) {
    // With a null URL nothing happens and the listener is never called.
    if (imageUrl != null) {
      defaultImageLoader().loadImage(imageUrl, listener);
    }
  }

  public static void loadBitmapUncachedWithListener(String imageUrl, ImageLoadingListener listener) {
    if (imageUrl != null) {
      defaultImageLoader().loadImage(imageUrl, uncachedOptions(), listener);
    }
  }

  public static void displayImage(Context context, String imageUrl, ImageView imageView) {
    // Only the view is checked here; a null URL is passed on to the library.
    if (imageView != null) {
      imageLoaderFor(context).displayImage(imageUrl, imageView);
    }
  }

  public static void displayImageWithWidth(Context context, String imageUrl, ImageView imageView, int width) {
    if (imageUrl != null) {
      // No drawable while loading (0); the given drawable stands in when the load fails.
      imageLoaderFor(context).displayImage(imageUrl, imageView, buildThumbnailOptions(0, width));
    }
  }

  public static void displayImageSquare(Context context, String imageUrl, ImageView imageView, int imageSize) {
    if (imageUrl != null) {
      imageLoaderFor(context).displayImage(imageUrl, imageView, buildThumbnailOptions(imageSize, imageSize));
    }
  }

  public static void displayImageWithOption(Context context, String imageUrl, ImageView imageView, String imageId) {
    // Copies the default options and adds imageId as the extra the library passes to its
    // downloader with this request; the URL is not checked for null.
    imageLoaderFor(context).displayImage(imageUrl, imageView, new DisplayImageOptions.Builder().cloneFrom(ImageLoaderConfig.getDefaultOptions()).extraForDownloader(imageId).build());
  }

  public static void cancelDisplay(Context context, ImageView imageView) {
    // Stops any pending display for this view, so a late result does not overwrite what the view
    // shows next.
    imageLoaderFor(context).cancelDisplayTask(imageView);
  }

  public static MemoryCache getMemoryCache(Context context) {
    return imageLoaderFor(context).getMemoryCache();
  }

  public static DiskCache getDiskCache(Context context) {
    return imageLoaderFor(context).getDiskCache();
  }

  public static File getCacheDirectory(Context context) {
    return ImageLoaderConfig.getCacheDirectory(context);
  }

  public static void displayFullscreen(final Context context,
                                       final ImageInfo info,
                                       final ImageView view) {
    displayItemImage(context, info, view, ImageUrlBuilder.ImageType.FULLSCREEN);
  }

  public static void displayThumbnail(final Context context,
                                      final ImageInfo info,
                                      final ImageView imageView) {
    displayItemImage(context, info, imageView, ImageUrlBuilder.ImageType.THUMB_SQUARE);
  }


  public static void downloadAndCallback(final Context context,
                                         String imageUrl,
                                         final String fileName,
                                         final IconView.IconCallback callback) {

    // The bitmap the library delivers is ignored: after a successful load the file named fileName
    // is read from the cache directory, and the callback runs only if that read gives a drawable;
    // after a failed or cancelled load no callback is made.
    loadBitmapWithListener(imageUrl, new SimpleImageLoadingListener() {
      @Override
      public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        Drawable d = ImageLoader.readCachedDrawable(context, fileName);
        if (d != null) {
          IconDrawable drawable = new IconDrawable(d, R.color.oa_black, R.color.oa_black);
          callback.onIconLoaded(drawable);
        }
      }
    });
  }

  private static void displayItemImage(final Context context,
                                       final ImageInfo info,
                                       final ImageView imageView,
                                       ImageUrlBuilder.ImageType imageType) {
    // The checks run in this order, so a local URI wins even when the id is also a URL.
    if (info.hasLocalUri()) {
      imageView.setImageDrawable(BitmapEncoder.decodeDrawable(context, info.getLocalUri()));
    } else if (FileNameUtil.isUrl(info.getId())) {
      displayImage(context, info.getId(), imageView);
    } else {
      // getCacheKey resolves the URL a second time, so it is built and logged twice; the key
      // becomes the file name that displayCachedFile reads.
      ImageUrlBuilder builder = new ImageUrlBuilder(imageType, info.getId());
      displayCachedFile(context, builder.getUrl(), builder.getCacheKey(), imageView);
    }
  }

  private static void displayCachedFile(final Context context,
                                        String imageUrl,
                                        final String fileName,
                                        final ImageView imageView) {

    // This loadImage call has no target view, so the view changes only after completion, from the
    // file read back, and a missing file leaves it as it was.
    loadBitmapWithListener(imageUrl, new SimpleImageLoadingListener() {
      @Override
      public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        Drawable drawable = ImageLoader.readCachedDrawable(context, fileName);
        if (drawable != null) {
          imageView.setImageDrawable(drawable);
        }
      }
    });
  }

  /**
   * Returns null when the file does not exist. The stream is closed after decoding.
   */
  private static Drawable readCachedDrawable(Context context, String fileName) {
    BitmapDrawable drawable = null;
    // fileName is resolved relative to the image cache directory from ImageLoaderConfig.
    File imageFile = new File(getCacheDirectory(context), fileName);
    FileInputStream in = null;
    try {
      in = new FileInputStream(imageFile);
    } catch (FileNotFoundException fnfe) {
      // When the file is missing the error is only logged, in stays null and the method returns
      // null.
      fnfe.printStackTrace();
    }
    if (in != null) {
      Bitmap bitmap;
      try {
        bitmap = BitmapFactory.decodeStream(in);
      } finally {
        try {
          in.close();
        } catch (IOException ioe) {
          ioe.printStackTrace();
        }
      }
      // Built with the app's resources, so the drawable takes the display density.
      drawable = new BitmapDrawable(context.getResources(), bitmap);
    }
    return drawable;
  }

  private static DisplayImageOptions uncachedOptions() {
    // Copies the default options and switches off only the memory cache.
    return new DisplayImageOptions.Builder()
        .cloneFrom(ImageLoaderConfig.getDefaultOptions())
        .cacheInMemory(false)
        .build();
  }

  /**
   * The first drawable shows while loading; the second one stands in for a failed load and an empty URL.
   */
  private static DisplayImageOptions buildThumbnailOptions(int loadingImageRes, int placeholderRes) {
    // The defaults are copied first, so every other setting is kept and only the three drawables
    // change.
    return new DisplayImageOptions.Builder()
        .cloneFrom(ImageLoaderConfig.getDefaultOptions())
        .showImageOnLoading(loadingImageRes)
        .showImageOnFail(placeholderRes)
        .showImageForEmptyUri(placeholderRes)
        .build();
  }

  private static com.nostra13.universalimageloader.core.ImageLoader defaultImageLoader() {
    // Uses the application context, so static helpers work without a context from the caller.
    return imageLoaderFor(MyApplication.getAppContext());
  }

  private static com.nostra13.universalimageloader.core.ImageLoader imageLoaderFor(Context context) {
    // Every lookup of the library instance goes through ImageLoaderConfig.
    return ImageLoaderConfig.getImageLoader(context);
  }

}
