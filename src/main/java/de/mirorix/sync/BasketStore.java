/*
 * Keeps baskets in the BASKETS table of SyncDatabase, one row per local id. Each row holds the
 * content ids and the ids added or removed since the last sync, as comma separated text. Reads go
 * through loadBasket, which also makes up empty built-in baskets that have no row yet. Edits load
 * a Basket, change it through its add and remove methods, which track pending changes, and then
 * write the whole row back. The writable database is opened once in the constructor and used by
 * every method.
 */
package de.mirorix.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.mirorix.objects.BasketType;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Stores the baskets of the basket provider in SQLite. The built-in baskets exist from the start
 * (empty until something is added); custom baskets get a generated id.
 */
public class BasketStore {

    private final Context context;
    private final SQLiteDatabase db;

    public BasketStore(Context context) {
        this.context = context;
        this.db = SyncDatabase.get(context).getWritableDatabase();
    }

    /**
     * Every built-in basket id plus the stored custom ones.
     */
    public Set<String> getBasketIds() {
        // Built-in ids come first, in defaultBaskets order, then stored ids; the set drops a
        // stored built-in id that is already listed.
        Set<String> ids = new LinkedHashSet<>();
        for (BasketType type : BasketType.defaultBaskets()) {
            ids.add(type.getId());
        }
        ids.addAll(queryIds());
        return ids;
    }

    public List<String> getCustomBasketIds() {
        List<String> ids = new ArrayList<>();
        for (String id : queryIds()) {
            // Stored rows whose id is not custom are left out.
            if (BasketType.isCustom(id)) {
                ids.add(id);
            }
        }
        return ids;
    }

    public Basket getBasket(String id) {
        return loadBasket(id, true);
    }

    /**
     * A deleted basket or an unknown custom id gives null; a built-in basket that was never
     * stored gives an empty basket.
     */
    public Basket loadBasket(String id, boolean withContentIds) {
        Basket basket = null;
        // Selects every column of the row with this local id; only the first row found is read.
        Cursor cursor = db.query(SyncDatabase.BASKETS, null, "local_id = ?", new String[] { id }, null, null, null);
        if (cursor.moveToFirst()) {
            basket = new Basket();
            basket.setLocalId(cursor.getString(cursor.getColumnIndexOrThrow("local_id")));
            basket.setWebId(cursor.getString(cursor.getColumnIndexOrThrow("web_id")));
            basket.setTitle(cursor.getString(cursor.getColumnIndexOrThrow("title")));
            basket.setSyncState(cursor.getString(cursor.getColumnIndexOrThrow("sync_state")));
            // Without this, the content sets stay empty, so writing such a basket back with
            // writeBasket would store empty id lists.
            if (withContentIds) {
                basket.setContentIds(cursor.getString(cursor.getColumnIndexOrThrow("content_ids")));
                basket.setNewContentIds(cursor.getString(cursor.getColumnIndexOrThrow("new_content_ids")));
                basket.setRemovedContentIds(cursor.getString(cursor.getColumnIndexOrThrow("removed_content_ids")));
            }
        } else if (!BasketType.isCustom(id)) {
            // A built-in basket with no row gets an empty default titled from its name resource,
            // with the state synchronized so it shows no pending change.
            BasketType type = BasketType.getById(id);
            basket = new Basket();
            basket.setLocalId(id);
            // A name resource id of 0 gives an empty title.
            basket.setTitle(type.getNameResId() != 0 ? context.getString(type.getNameResId()) : "");
            basket.setSyncState("synchronized");
        }
        cursor.close();
        return basket;
    }

    public String insertBasket(Basket basket) {
        // An empty local id is replaced by "basket-" plus a random UUID before writing.
        if (basket.getLocalId().length() == 0) {
            basket.setLocalId("basket-" + UUID.randomUUID().toString());
        }
        writeBasket(basket);
        return basket.getLocalId();
    }

    public void writeBasket(Basket basket) {
        ContentValues values = new ContentValues();
        values.put("local_id", basket.getLocalId());
        values.put("web_id", basket.getWebId());
        values.put("title", basket.getTitle());
        values.put("sync_state", basket.getSyncState());
        values.put("content_ids", basket.getContentIds());
        values.put("new_content_ids", basket.getNewContentIds());
        values.put("removed_content_ids", basket.getRemovedContentIds());
        // CONFLICT_REPLACE turns a constraint conflict on insert, such as an existing row with the
        // same key, into a replacement of that row instead of a failure.
        db.insertWithOnConflict(SyncDatabase.BASKETS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public boolean addContent(String basketId, String contentIds) {
        Basket basket = getBasket(basketId);
        boolean changed = false;
        if (basket != null) {
            for (String id : contentIds.split(",")) {
                // Empty pieces are skipped, so "a,,b" adds a and b; the row is rewritten only if
                // at least one id was new.
                if (id.length() > 0) {
                    changed |= basket.addContentId(id);
                }
            }
            if (changed) {
                writeBasket(basket);
            }
        }
        return changed;
    }

    public boolean removeContent(String basketId, String contentIds) {
        Basket basket = getBasket(basketId);
        boolean changed = false;
        if (basket != null) {
            for (String id : contentIds.split(",")) {
                // An empty or unknown id is not in the set, so removeContentId returns false for
                // it and nothing changes.
                changed |= basket.removeContentId(id);
            }
            if (changed) {
                writeBasket(basket);
            }
        }
        return changed;
    }

    public boolean clearContent(String basketId) {
        Basket basket = getBasket(basketId);
        // An unknown basket gives false without calling clearContents.
        boolean changed = basket != null && basket.clearContents();
        if (changed) {
            writeBasket(basket);
        }
        return changed;
    }

    public boolean deleteBasket(String basketId) {
        // Deleting a built-in basket that was never stored removes nothing and returns false, and
        // loadBasket still returns its empty default afterwards.
        return db.delete(SyncDatabase.BASKETS, "local_id = ?", new String[] { basketId }) > 0;
    }

    private List<String> queryIds() {
        List<String> ids = new ArrayList<>();
        Cursor cursor = db.query(SyncDatabase.BASKETS, new String[] { "local_id" }, null, null, null, null, null);
        while (cursor.moveToNext()) {
            ids.add(cursor.getString(0));
        }
        cursor.close();
        return ids;
    }
}
