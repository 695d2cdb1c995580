/*
 * Adapts the generic sync helper to basket records on the basket provider URI: items are created
 * as Basket objects, written with their content id list, and read back with the content, new and
 * removed content id lists.
 */
package de.mirorix.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

public class BasketSyncHelper extends BaseSyncHelper {


  @Override
  protected ContentValues toValues(SyncItem item) {
    return basketToValues((Basket) item);
  }

  @Override
  protected SyncItem fromCursor(Cursor cursor) {
    return basketFromCursor(cursor);
  }

  @Override
  protected SyncItem createItem() {
    return createBasket();
  }

  public BasketSyncHelper(Context context) {
    super(context);
  }

  @Override
  protected String getContentUri() {
    return "content://de.mirorix.alpregio.AmmergauerAlpen.basketcontentprovider/basket";
  }

  @Override
  protected String[] getProjection() {
    return SyncContract.BasketColumns.PROJECTION;
  }

  protected Basket createBasket() {
    return new Basket();
  }

  protected ContentValues basketToValues(Basket basket) {
    ContentValues values = super.toValues(basket);
    // Only content_ids is written; the new and removed id columns read in basketFromCursor are
    // never put here.
    values.put("content_ids", basket.getContentIds());
    return values;
  }

  protected Basket basketFromCursor(Cursor cursor) {
    // The cast holds only if the base class returns a Basket; getColumnIndexOrThrow throws
    // IllegalArgumentException if any of the three columns is missing from the cursor's
    // projection.
    Basket basket = (Basket) super.fromCursor(cursor);
    final String contentIds =
        cursor.getString(cursor.getColumnIndexOrThrow
            ("content_ids"));
    final String newContentIds =
        cursor.getString(cursor.getColumnIndexOrThrow
            ("new_content_ids"));
    final String removedContentIds =
        cursor.getString(cursor.getColumnIndexOrThrow
            ("removed_content_ids"));
    basket.setContentIds(contentIds);
    basket.setNewContentIds(newContentIds);
    basket.setRemovedContentIds(removedContentIds);
    return basket;
  }
}
