package de.mirorix.sync;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * Reads and writes the items of one synchronised content provider through the content resolver;
 * subclasses name the provider's URI, columns and item class.
 */
public abstract class BaseSyncHelper {

    protected final Context context;
    protected final ContentResolver resolver;
    /**
     * At most one observer is registered through this helper at a time.
     */
    private BasketChangeObserver changeObserver;

    public BaseSyncHelper(Context context) {
        this.context = context;
        this.resolver = context.getContentResolver();
    }

    protected abstract String getContentUri();

    protected abstract String[] getProjection();

    protected abstract SyncItem createItem();

    /**
     * Replaces the observer that requests a sync when the provider's content changes.
     */
    public void setChangeObserver(BasketChangeObserver observer) {
        // Unregisters the previous observer first; otherwise both would keep requesting syncs.
        if (changeObserver != null) {
            resolver.unregisterContentObserver(changeObserver);
        }
        changeObserver = observer;
        if (observer != null) {
            // The true flag notifies for descendant URIs as well, so a change to any item under
            // the authority triggers it.
            resolver.registerContentObserver(Uri.parse("content://" + observer.getAuthority()), true, observer);
        }
    }

    protected ContentValues toValues(SyncItem item) {
        ContentValues values = new ContentValues();
        values.put(SyncContract.ItemColumns.LOCAL_ID, item.getLocalId());
        values.put(SyncContract.ItemColumns.WEB_ID, item.getWebId());
        values.put(SyncContract.ItemColumns.TITLE, item.getTitle());
        values.put(SyncContract.ItemColumns.SYNC_STATE, item.getSyncState());
        return values;
    }

    /**
     * Every column read here must be in the projection, or getColumnIndexOrThrow throws
     * IllegalArgumentException.
     */
    protected SyncItem fromCursor(Cursor cursor) {
        SyncItem item = createItem();
        item.setLocalId(cursor.getString(cursor.getColumnIndexOrThrow(SyncContract.ItemColumns.LOCAL_ID)));
        item.setWebId(cursor.getString(cursor.getColumnIndexOrThrow(SyncContract.ItemColumns.WEB_ID)));
        item.setTitle(cursor.getString(cursor.getColumnIndexOrThrow(SyncContract.ItemColumns.TITLE)));
        item.setSyncState(cursor.getString(cursor.getColumnIndexOrThrow(SyncContract.ItemColumns.SYNC_STATE)));
        return item;
    }

    /**
     * Values for a new row that only knows its id; it is marked new.
     */
    protected ContentValues tourIdToValues(String id) {
        ContentValues values = new ContentValues();
        values.put(SyncContract.ItemColumns.LOCAL_ID, id);
        // The state "new" makes the next upload create the item. Web id and title stay unset.
        values.put(SyncContract.ItemColumns.SYNC_STATE, "new");
        return values;
    }

    /**
     * The item with this local or web id, or null.
     */
    public SyncItem getItem(String id) {
        SyncItem item = null;
        // Only the first row is used. A null cursor or no rows gives null.
        Cursor cursor = resolver.query(Uri.withAppendedPath(Uri.parse(getContentUri()), id), getProjection(), null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                item = fromCursor(cursor);
            }
            cursor.close();
        }
        return item;
    }

    /**
     * @param syncToNetwork whether observers may upload the change
     */
    public Uri addItem(String id, boolean syncToNetwork) {
        Uri uri = resolver.insert(Uri.parse(getContentUri()), tourIdToValues(id));
        if (uri != null) {
            // Notifies only when a row was inserted. With syncToNetwork true, the ContentResolver
            // may start an upload sync for the change.
            resolver.notifyChange(uri, null, syncToNetwork);
        }
        return uri;
    }

    /**
     * Writes the item back; an item already on the web is marked modified so it is uploaded again.
     */
    public boolean updateItem(SyncItem item) {
        // Only "synchronized" becomes "modified". "new" stays, so the item is still created rather
        // than updated.
        if ("synchronized".equals(item.getSyncState())) {
            item.setSyncState("modified");
        }
        Uri uri = Uri.withAppendedPath(Uri.parse(getContentUri()), item.getLocalId());
        // Nothing is notified when no row matched the local id.
        boolean updated = resolver.update(uri, toValues(item), null, null) > 0;
        if (updated) {
            resolver.notifyChange(uri, null, true);
        }
        return updated;
    }
}
