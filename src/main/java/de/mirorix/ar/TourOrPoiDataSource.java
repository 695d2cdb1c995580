package de.mirorix.ar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.support.v4.util.LruCache;

import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.image.MarkerIconCache;
import de.mirorix.objects.TourOrPoiParcelable;
import de.mirorix.actions.DebugLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Datasource that creates overlay items for a given list of tours or POIs.
 * 
 */
public class TourOrPoiDataSource extends AbstractPeakSource {

	/** list of tours or POIs from which items will be created */
	private List<TourOrPoiParcelable> tourOrPois;
	/**
	 * Used to create items and to decode the default icon.
	 */
	private Context context;

	/** LruCache for caching bitmaps */
	private LruCache<String, Bitmap> bitmapCache;

	/**
	 * Creates a new datasource for a given list of tours or POIs.
	 * 
	 * @param context
	 * @param tourOrPois
	 *            the tours or POIs to show
	 */
	public TourOrPoiDataSource(final Context context, List<TourOrPoiParcelable> tourOrPois) {
		this.tourOrPois = tourOrPois;
		this.context = context;

		// Get max available VM memory, exceeding this amount will throw an
		// OutOfMemory exception. Stored in kilobytes as LruCache takes an
		// int in its constructor.
		final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

		// Use 1/8th of the available memory for this memory cache.
		final int cacheSize = maxMemory / 8;

		// initiate the cache.
		bitmapCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// The cache size will be measured in kilobytes rather than
				// number of items.
				return bitmapSizeKb(key, bitmap);
			}

			protected int bitmapSizeKb(String key, Bitmap bitmap) {
				// Sizes are in KB to match the cache limit; a bitmap under 1 KB counts as 0.
				return bitmap.getByteCount() / 1024;
			}
		};

		DebugLog.logError(getClass(), "created TourOrPoiDataSource with " + this.tourOrPois.size() + " elements");
	}

	/**
	 * Saves the bitmap to the LruCache with the given key.
	 * If the key already exists, no new bitmap is saved.
	 * 
	 * @param key
	 * @param bitmap
	 */
	public void cacheBitmap(String key, Bitmap bitmap) {
		// An existing entry is never replaced, so the first bitmap for a key stays.
		if (getCachedBitmap(key) == null) {
			bitmapCache.put(key, bitmap);
		}
	}

	/**
	 * Returns the bitmap with the given key from the cache.
	 * 
	 * @param key
	 * @return bitmap (or null if the instance is not in the cache)
	 */
	public Bitmap getCachedBitmap(String key) {
		return bitmapCache.get(key);
	}

	@Override
	protected List<ArOverlayItem> createItems() {
		List<ArOverlayItem> poiItems = new ArrayList<ArOverlayItem>();
		// Items farther than the visibility radius in meters from the current location are
		// skipped.
		float maxDistance = ArSettings.getVisibilityRadius();
		for (TourOrPoiParcelable tourOrPoi : this.tourOrPois) {
			// do not add items that exceed the maximum distance from current position
			float[] results = new float[1];
			Location.distanceBetween(
				location.getLatitude(),
				location.getLongitude(),
				tourOrPoi.getLatitude(),
				tourOrPoi.getLongitude(),
				results);
			if (results[0] <= maxDistance) {

				Bitmap bitmap = null;

				// add category icon (from cache, if possible)
				if (tourOrPoi.getIconName() != null) {
					// get cached item if exists (by trying to fetch icon name)
					bitmap = getCachedBitmap(tourOrPoi.getIconName());

					if (bitmap == null) {
						bitmap = MarkerIconCache.getCategoryBitmap(tourOrPoi.getIconName());
						// Only a non-null bitmap is cached; LruCache.put throws
						// on a null value.
						if (bitmap != null) {
							cacheBitmap(tourOrPoi.getIconName(), bitmap);
						}
					}
				}

				// default icon (from cache, if possible)
				if (bitmap == null) {

					// save default icon identifier constant for caching (not really a the icon name)
					// get bitmap from cache
					bitmap = getCachedBitmap("cache_key_default_icon");

					if (bitmap == null) {
						// decode bitmap from resources
						bitmap = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.ar_eye_black);

						// save bitmap to cache
						cacheBitmap("cache_key_default_icon", bitmap);
					}
				}

				poiItems.add(
					new TourOrPoiItem(
						this.context,
						tourOrPoi.getTitle(),
						tourOrPoi.getLatitude(),
						tourOrPoi.getLongitude(),
						tourOrPoi.getAltitude(),
						-1,
						bitmap,
						tourOrPoi.getId()));
			} // if <= maxDistance


		} // for tourorpois
		return poiItems;
	}

	@Override
	protected int getMaxDistance() {
		return 500;
	}

}
