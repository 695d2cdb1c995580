/*
 * Reads and writes tour rows in the tours table and builds TourItem objects from them. The
 * recorded flag has no column: getTour sets it from what ApiTrackSync.get returns for the local
 * id, and getTours filters on that after loading each row. addTour gives an item without a local
 * id a random UUID, then saveTour writes the row.
 */
package de.mirorix.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.mirorix.api.ApiTrackSync;
import de.mirorix.objects.OoiType;
import de.mirorix.objects.TourOrPoi;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Stores the rows of the my-tours provider in SQLite. Whether a tour is planned or recorded is
 * read from the stored tour object (a TRACK is recorded).
 */
public class TourStore {

    private final SQLiteDatabase db;

    public TourStore(Context context) {
        this.db = SyncDatabase.get(context).getWritableDatabase();
    }

    /**
     * LinkedHashSet keeps the cursor's row order and drops duplicate ids.
     */
    public Set<String> getTourIds() {
        Set<String> ids = new LinkedHashSet<>();
        Cursor cursor = db.query(SyncDatabase.TOURS, new String[] { "local_id" }, null, null, null, null, null);
        while (cursor.moveToNext()) {
            ids.add(cursor.getString(0));
        }
        cursor.close();
        return ids;
    }

    public TourItem getTour(String localId) {
        TourItem tour = null;
        // A null column list selects all columns. If no row matches, the method returns null.
        Cursor cursor = db.query(SyncDatabase.TOURS, null, "local_id = ?", new String[] { localId }, null, null, null);
        if (cursor.moveToFirst()) {
            tour = new TourItem();
            tour.setLocalId(cursor.getString(cursor.getColumnIndexOrThrow("local_id")));
            tour.setWebId(cursor.getString(cursor.getColumnIndexOrThrow("web_id")));
            tour.setTitle(cursor.getString(cursor.getColumnIndexOrThrow("title")));
            tour.setSyncState(cursor.getString(cursor.getColumnIndexOrThrow("sync_state")));
            Object stored = ApiTrackSync.get(tour.getLocalId());
            // Recorded is true only for a stored TourOrPoi of type TRACK. Anything else, including
            // null, counts as planned.
            tour.setRecorded(stored instanceof TourOrPoi && ((TourOrPoi) stored).is(OoiType.TRACK));
        }
        cursor.close();
        return tour;
    }

    public List<TourItem> getPlannedTours() {
        return getTours(false);
    }

    public List<TourItem> getRecordedTours() {
        return getTours(true);
    }

    /**
     * Issues one query for the ids plus one query per id, so the cost grows with the row count.
     */
    private List<TourItem> getTours(boolean recorded) {
        List<TourItem> tours = new ArrayList<>();
        for (String id : getTourIds()) {
            TourItem tour = getTour(id);
            if (tour != null && tour.isRecorded() == recorded) {
                tours.add(tour);
            }
        }
        return tours;
    }

    /**
     * @return the local id of the new row
     */
    public String addTour(TourItem tour) {
        if (tour.getLocalId() == null || tour.getLocalId().isEmpty()) {
            tour.setLocalId(UUID.randomUUID().toString());
        }
        saveTour(tour);
        return tour.getLocalId();
    }

    public void saveTour(TourItem tour) {
        ContentValues values = new ContentValues();
        values.put("local_id", tour.getLocalId());
        values.put("web_id", tour.getWebId());
        values.put("title", tour.getTitle());
        values.put("sync_state", tour.getSyncState());
        // CONFLICT_REPLACE makes this an upsert. Saving an existing local id overwrites the whole
        // row, and the recorded flag is not written.
        db.insertWithOnConflict(SyncDatabase.TOURS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public boolean removeTour(String localId) {
        // Returns true only when a row with that id existed and was deleted.
        return db.delete(SyncDatabase.TOURS, "local_id = ?", new String[] { localId }) > 0;
    }
}
