/*
 * Wraps the basket content provider. Queries return cursors that readBaskets turns into BasketItem
 * lists, and writes go through ContentResolver insert or update with sync_state set, so a later
 * sync knows what changed. Deleting a single basket is a soft delete that only marks the row, and
 * readBaskets hides marked rows. Each successful write calls notifyBasketChanged, which also tells
 * the resolver whether the change should go to the network under the current sync settings.
 */
package de.mirorix.api;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import de.mirorix.application.AppSettings;
import de.mirorix.objects.BasketType;
import de.mirorix.sync.BasketChangeObserver;
import de.mirorix.sync.SyncContract;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Reads and writes baskets through the basket content provider.
 */
public class BasketProvider {

	/**
	 * Used only to reset stored basket timestamps after synced baskets are dropped.
	 */
	private OfflineDataManager basketStore;
	private ContentResolver resolver;

	/**
	 * Each instance registers its own observer on the provider root, with descendant notifications
	 * on, so a change to any basket path reaches it.
	 */
	public BasketProvider(final Context context) {
		resolver = context.getContentResolver();
		basketStore = OfflineDataManager.getInstance(context);

		// listen for basket changes
		resolver.registerContentObserver(Uri.parse("content://de.mirorix.alpregio.AmmergauerAlpen.basketcontentprovider"), true,
				new BasketChangeObserver("de.mirorix.alpregio.AmmergauerAlpen.basketcontentprovider"));
	}

	/**
	 * The sort order, and the selection in the queries below, are passed to the provider as plain
	 * strings, and the provider decides how to apply them.
	 */
	public List<BasketItem> getAllBaskets() {
		final Uri uri = Uri.parse("content://de.mirorix.alpregio.AmmergauerAlpen.basketcontentprovider/basket");
		final Cursor cursor = resolver.query(uri, SyncContract.BasketColumns.PROJECTION, null, null,
				"alphabetic");
		return readBaskets(cursor);
	}

	public List<BasketItem> getCustomBaskets() {
		final Uri uri = Uri.parse("content://de.mirorix.alpregio.AmmergauerAlpen.basketcontentprovider/basket");
		final Cursor cursor = resolver.query(uri, SyncContract.BasketColumns.PROJECTION, "custom_types", null,
				"alphabetic");
		return readBaskets(cursor);
	}

	/**
	 * Maps each type to its id and passes the ids, in list order, as selection arguments.
	 */
	public List<BasketItem> getBasketsByType(final List<BasketType> types) {
		final String[] typesArray = new String[types.size()];
		for (int i = 0; i < types.size(); i++) {
			typesArray[i] = types.get(i).getId();
		}
		final Uri uri = Uri.parse("content://de.mirorix.alpregio.AmmergauerAlpen.basketcontentprovider/basket");
		final Cursor cursor = resolver.query(uri, SyncContract.BasketColumns.PROJECTION,
				"types = ?", typesArray, "alphabetic");
		return readBaskets(cursor);
	}

	/**
	 * The basket id is appended to the path. No match, or only a match marked deleted, gives null.
	 */
	public BasketItem getBasketById(final String basketId) {
		final Uri uri = Uri.parse("content://de.mirorix.alpregio.AmmergauerAlpen.basketcontentprovider/basket/"
				+ basketId);
		final Cursor cursor = resolver.query(uri, SyncContract.BasketColumns.PROJECTION, null, null, null);
		final List<BasketItem> baskets = readBaskets(cursor);
		return baskets.size() > 0 ? baskets.get(0) : null;
	}

	/**
	 * Null or blank titles are rejected before any write, and new baskets start in the "new" sync
	 * state.
	 */
	public BasketItem createBasket(final String title) {
		if (title == null || title.trim().length() == 0) {
			return null;
		}

		final ContentValues values = new ContentValues();
		values.put("title", title);
		values.put("sync_state", "new");

		final Uri location = Uri.parse("content://de.mirorix.alpregio.AmmergauerAlpen.basketcontentprovider/basket");
		final Uri uri = resolver.insert(location, values);
		notifyBasketChanged(uri);

		// Reads the row back through the uri returned by insert, so the caller gets the id the
		// provider assigned.
		final Cursor cursor = resolver.query(uri, SyncContract.BasketColumns.PROJECTION, null, null, null);
		final List<BasketItem> baskets = readBaskets(cursor);
		return baskets.size() > 0 ? baskets.get(0) : null;
	}

	public boolean renameBasket(final String basketId, final String title) {
		// Only custom baskets can be renamed; system types return false without touching the
		// provider.
		if (!BasketType.isCustom(basketId)) {
			return false;
		}

		final Uri uri = Uri.parse("content://de.mirorix.alpregio.AmmergauerAlpen.basketcontentprovider/basket/"
				+ basketId);
		final ContentValues values = new ContentValues();
		values.put("title", title);
		// The "modified" state makes the next sync upload the new title.
		values.put("sync_state", "modified");
		final int numUpdates = resolver.update(uri, values, null, null);

		final boolean success = numUpdates > 0;
		if (success) {
			notifyBasketChanged(uri);
		}
		return success;
	}

	public boolean deleteBasket(final String basketId) {
		// As with rename, system baskets are refused.
		if (!BasketType.isCustom(basketId)) {
			return false;
		}

		// mark as deleted
		final Uri uri = Uri.parse("content://de.mirorix.alpregio.AmmergauerAlpen.basketcontentprovider/basket/"
				+ basketId);
		final ContentValues contentValues = new ContentValues();
		// The row stays in the provider with state "deleted", and readBaskets skips it from then
		// on.
		contentValues.put("sync_state", "deleted");
		final int numDeleted = resolver.update(uri, contentValues, null, null);

		final boolean success = numDeleted > 0;
		if (success) {
			notifyBasketChanged(uri);
		}
		return success;
	}

	public boolean deleteSyncedBaskets() {
		final Uri uri = Uri.parse("content://de.mirorix.alpregio.AmmergauerAlpen.basketcontentprovider/basket");
		// Unlike deleteBasket, this removes rows outright. Only when at least one row went are the
		// timestamps for my tours, conditions and comments reset.
		final int numDeleted = resolver.delete(uri, "synchronized", null);
		final boolean success = numDeleted > 0;
		if (success) {
			basketStore.resetBasketTimestamp(BasketType.MYTOURS);
			basketStore.resetBasketTimestamp(BasketType.MYCONDITIONS);
			basketStore.resetBasketTimestamp(BasketType.MYCOMMENTS);
			notifyBasketChanged(uri);
		}
		return success;
	}

	public boolean addItemsToBasket(final String basketId, final Set<String> identifiers) {
		// items are added through an update on the basket's add uri
		final Uri uri = Uri.parse("content://de.mirorix.alpregio.AmmergauerAlpen.basketcontentprovider/basket/"
				+ basketId + "/add/" + TextUtils.join(",", identifiers));
		final ContentValues values = new ContentValues();
		// Baskets whose type does not allow sync are marked "immutable" instead of "modified".
		values.put("sync_state", BasketType.allowSync(basketId) ? "modified"
				: "immutable");
		final boolean success = resolver.update(uri, values, null, null) > 0;
		if (success) {
			notifyBasketChanged(uri);
		}
		return success;
	}
	
	/**
	 * Mirror of addItemsToBasket that uses the remove path segment.
	 */
	public boolean removeItemsFromBasket(final String basketId, final Set<String> identifiers) {
		final String identifierStr = TextUtils.join(",", identifiers);
		final ContentValues values = new ContentValues();
		values.put("sync_state", BasketType.allowSync(basketId) ? "modified"
				: "immutable");
		final Uri uri = Uri.parse("content://de.mirorix.alpregio.AmmergauerAlpen.basketcontentprovider/basket/"
				+ basketId + "/remove/" + identifierStr);
		final boolean success = resolver.update(uri, values, null, null) > 0;
		if (success) {
			notifyBasketChanged(uri);
		}
		return success;
	}

	/**
	 * Columns are looked up by name, so a missing column throws. The cursor is closed here, so
	 * callers must not reuse it, and a null cursor yields an empty list.
	 */
	private List<BasketItem> readBaskets(final Cursor cursor) {
		final List<BasketItem> baskets = new ArrayList<BasketItem>();
		if (cursor != null && cursor.moveToFirst()) {
			do {
				final String id = cursor.getString(cursor.getColumnIndexOrThrow("local_id"));
				final String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
				final String syncState = cursor.getString(cursor.getColumnIndexOrThrow("sync_state"));
				if (!syncState.equals("deleted")) {
					final BasketItem basket = new BasketItem(id);
					basket.setTitle(title);
					baskets.add(basket);
				}

			} while (cursor.moveToNext());
		}
		if (cursor != null) {
			cursor.close();
		}
		return baskets;
	}

	private void notifyBasketChanged(final Uri uri) {
		// The third argument asks for a network sync only when the sync settings allow it.
		resolver.notifyChange(uri, null, AppSettings.getSyncSettings().shouldSyncToNetwork());
	}

}
