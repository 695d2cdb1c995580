/*
 * Records saved content in one SQLite table keyed by id: each row is either an object (id and type
 * only) or a map area (centre, zoom, bearing, tilt and comma-joined layer names). Saving an id
 * again replaces the whole row. Map snapshots are PNG files named after the id in a "snapshots"
 * folder under the active storage directory, or under the app's internal files when there is none.
 * open or begin must come before any add, query or delete, because these use the db handle
 * directly; begin and commit wrap a batch in one transaction, and commit also closes the handle.
 */
package de.mirorix.saveoffline;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;

import de.mirorix.api.OfflineDataManager;
import de.mirorix.objects.TourOrPoi;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Register of what is saved offline: objects (by id) and map areas (with camera, layers and a
 * snapshot image).
 */
public class OfflineEntryManager {
    private static final String DB_NAME = "offline_entries.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE = "entries";
    /**
     * Values of the type column; they separate object rows from map area rows.
     */
    private static final String TYPE_OOI = "ooi";
    private static final String TYPE_MAP = "map";

    private final Context context;
    private final Helper helper;
    /**
     * Null while closed; set by open, cleared by close and commit.
     */
    private SQLiteDatabase db;

    /**
     * A map area saved offline.
     */
    public static class OfflineMapEntry {
        public final String id;
        public final String description;
        public final LatLng center;
        public final float zoom;
        public final float bearing;
        public final float tilt;
        /**
         * Stored joined by commas, so a name containing a comma comes back as several names.
         */
        public final String[] mapLayerNames;

        public OfflineMapEntry(String id, String description, LatLng center, float zoom, float bearing,
                               float tilt, String[] mapLayerNames) {
            this.id = id;
            this.description = description;
            this.center = center;
            this.zoom = zoom;
            this.bearing = bearing;
            this.tilt = tilt;
            this.mapLayerNames = mapLayerNames;
        }

        /**
         * The snapshot taken when the area was saved, or null if there is none.
         */
        public String getSnapshotUri(Context context) {
            File file = getSnapshotFile(context, id);
            // The isFile check means a missing or deleted snapshot gives null instead of a URI to
            // nothing.
            return file != null && file.isFile() ? Uri.fromFile(file).toString() : null;
        }

        @Override
        public boolean equals(Object o) {
            // Equality by id only, so a set holds one entry per id; TextUtils.equals treats two
            // null ids as equal, matching hashCode's 0 for null.
            return o instanceof OfflineMapEntry && TextUtils.equals(id, ((OfflineMapEntry) o).id);
        }

        @Override
        public int hashCode() {
            return id != null ? id.hashCode() : 0;
        }
    }

    private static class Helper extends SQLiteOpenHelper {
        Helper(Context context) {
            // The application context keeps the helper from holding on to an activity.
            super(context.getApplicationContext(), DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Only id and type are filled for object rows; all other columns stay null for them.
            db.execSQL("CREATE TABLE " + TABLE + " (id TEXT PRIMARY KEY, type TEXT NOT NULL, description TEXT, "
                    + "latitude REAL, longitude REAL, zoom REAL, bearing REAL, tilt REAL, layers TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    public OfflineEntryManager(Context context) {
        this.context = context.getApplicationContext();
        helper = new Helper(context);
    }

    private static File getSnapshotDir(Context context) {
        File base = StorageDirectories.getInstance().getActiveDir();
        if (base == null) {
            base = context.getFilesDir();
        }
        // Returns null only when both the active directory and the files directory are missing.
        return base != null ? new File(base, "snapshots") : null;
    }

    private static File getSnapshotFile(Context context, String id) {
        File dir = getSnapshotDir(context);
        // Builds the path without creating folders; it is used to look up and delete snapshots.
        return dir != null ? new File(dir, id + ".png") : null;
    }

    /**
     * The file for the snapshot of a new map area; null without storage.
     */
    public static File createSnapshotFile(Context context, String id) {
        File dir = getSnapshotDir(context);
        // The folder is created only if it is missing; when that fails there is nowhere to write,
        // so null.
        if (dir == null || (!dir.exists() && !dir.mkdirs())) {
            return null;
        }
        return new File(dir, id + ".png");
    }

    public void open() {
        // Calling open twice reuses the existing handle.
        if (db == null) {
            db = helper.getWritableDatabase();
        }
    }

    public void close() {
        if (db != null) {
            db.close();
            db = null;
        }
    }

    /**
     * Opens the register and starts a batch of changes that {@link #commit()} stores.
     */
    public void begin() {
        open();
        // open runs first so db is not null when the transaction starts.
        db.beginTransaction();
    }

    public void commit() {
        // Without setTransactionSuccessful, endTransaction rolls back every change made since
        // begin.
        db.setTransactionSuccessful();
        db.endTransaction();
        close();
    }

    public void addOoi(String id) {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("type", TYPE_OOI);
        // CONFLICT_REPLACE replaces any row with the same id, even a map area row, which then
        // becomes an object row.
        db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void addMap(OfflineMapEntry entry) {
        ContentValues values = new ContentValues();
        values.put("id", entry.id);
        values.put("type", TYPE_MAP);
        values.put("description", entry.description);
        // A null centre leaves latitude and longitude null, which getOfflineMapEntries reads back
        // as a null centre.
        if (entry.center != null) {
            values.put("latitude", entry.center.latitude);
            values.put("longitude", entry.center.longitude);
        }
        values.put("zoom", entry.zoom);
        values.put("bearing", entry.bearing);
        values.put("tilt", entry.tilt);
        // A null layer array is stored as NULL and read back as an empty array.
        values.put("layers", entry.mapLayerNames != null ? TextUtils.join(",", entry.mapLayerNames) : null);
        db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Ids of the objects saved offline.
     */
    public Set<String> getEntryIds() {
        return queryIds(TYPE_OOI);
    }

    /**
     * Ids of the objects saved offline, for the offline object list.
     */
    public Set<String> getOfflineEntryIds() {
        return queryIds(TYPE_OOI);
    }

    private Set<String> queryIds(String type) {
        Set<String> ids = new LinkedHashSet<>();
        // The LinkedHashSet keeps the order the cursor returns, and a repeated id is added only
        // once.
        Cursor cursor = db.query(TABLE, new String[]{"id"}, "type = ?", new String[]{type}, null, null, null);
        try {
            while (cursor.moveToNext()) {
                ids.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        return ids;
    }

    public Set<OfflineMapEntry> getOfflineMapEntries() {
        Set<OfflineMapEntry> entries = new LinkedHashSet<>();
        Cursor cursor = db.query(TABLE, new String[]{"id", "description", "latitude", "longitude", "zoom", "bearing", "tilt", "layers"},
                "type = ?", new String[]{TYPE_MAP}, null, null, "id DESC");
        try {
            while (cursor.moveToNext()) {
                // A centre is built only if both coordinates are present.
                LatLng center = cursor.isNull(2) || cursor.isNull(3) ? null
                        : new LatLng(cursor.getDouble(2), cursor.getDouble(3));
                String layers = cursor.getString(7);
                entries.add(new OfflineMapEntry(cursor.getString(0), cursor.getString(1), center,
                        cursor.getFloat(4), cursor.getFloat(5), cursor.getFloat(6),
                        layers != null && layers.length() > 0 ? layers.split(",") : new String[0]));
            }
        } finally {
            cursor.close();
        }
        return entries;
    }

    /**
     * Removes entries and, for map areas, their snapshots.
     */
    public void deleteEntries(String[] ids) {
        for (String id : ids) {
            // Deletes the row whatever its type, then any snapshot with that id; File.delete on a
            // missing file only returns false.
            db.delete(TABLE, "id = ?", new String[]{id});
            File snapshot = getSnapshotFile(context, id);
            if (snapshot != null) {
                snapshot.delete();
            }
        }
    }

    /**
     * Removes the objects from the register and deletes their stored data.
     */
    public void remove(Collection<? extends TourOrPoi> items) {
        // A set, so items sharing an id are removed once, while every item is still marked as not
        // saved.
        Set<String> ids = new HashSet<>();
        for (TourOrPoi item : items) {
            ids.add(item.getId());
            item.setSavedOffline(false);
        }
        for (String id : ids) {
            // The type condition leaves a map area that has the same id untouched.
            db.delete(TABLE, "id = ? AND type = ?", new String[]{id, TYPE_OOI});
            OfflineDataManager.getInstance(context).deleteTour(id);
        }
    }
}
