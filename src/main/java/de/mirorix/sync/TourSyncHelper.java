/*
 * Specializes the generic sync helper for tours on the tours provider URI, creating TourItem
 * objects and turning a bare tour id into the initial values for a new row.
 */
package de.mirorix.sync;

import android.content.ContentValues;
import android.content.Context;

import de.mirorix.objects.Ooi;

/**
 * Class to handle tour synchronization.
 */
public class TourSyncHelper extends BaseSyncHelper {

  @Override
  protected SyncItem createItem() {
    return createTour();
  }

  public TourSyncHelper(Context context) {
    super(context);
  }

  public void registerProvider() {
    // The observer is given the tours provider authority, not the basket one its class name
    // suggests.
    super.setChangeObserver(new BasketChangeObserver("de.mirorix.alpregio.AmmergauerAlpen.mytourscontentprovider"));
  }

  public void addOrUpdateTour(String id) {
    TourItem tour = (TourItem) getItem(id);
    if (tour == null) {
      addItem(id, true);
    } else {
      updateItem(tour);
    }
  }

  @Override
  protected ContentValues tourIdToValues(String id) {
    ContentValues values = new ContentValues();
    values.put("local_id", id);
    // Ids that are not local are treated as web ids: they fill both id columns and start as
    // modified, while local ids get no web_id and start as new.
    if (!Ooi.isLocalId(id)) {
      values.put("web_id", id);
      values.put("sync_state", "modified");
    } else {
      values.put("sync_state", "new");
    }
    return values;
  }

  @Override
  protected String getContentUri() {
    return "content://de.mirorix.alpregio.AmmergauerAlpen.mytourscontentprovider/tour";
  }

  @Override
  protected String[] getProjection() {
    return SyncContract.TourColumns.PROJECTION;
  }

  protected TourItem createTour() {
    return new TourItem();
  }
}
