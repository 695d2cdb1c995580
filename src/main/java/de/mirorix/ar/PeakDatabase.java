package de.mirorix.ar;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

/**
 * The peak database shipped as the asset "peaks.db": table "positions" (name, longitude, latitude)
 * lists the regional peak tables by a reference position; each regional table holds its peaks
 * (name, latitude, longitude, altitude).
 */
public class PeakDatabase {
    private static final String ASSET = "peaks.db";

    private final Context context;
    private SQLiteDatabase db;
    private final Set<String> tables = new HashSet<>();

    public PeakDatabase(Context context) {
        // The application context is kept, so holding this object does not hold an activity.
        this.context = context.getApplicationContext();
    }

    /**
     * Opens the database, copying it from the assets on first use.
     */
    public void open() throws IOException {
        File file = context.getDatabasePath(ASSET);
        // Copied only when the file is missing. A changed asset does not replace an existing
        // database.
        if (!file.exists()) {
            copyAsset(file);
        }
        // Opened read-only. Nothing writes to the copied file.
        db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
    }

    private void copyAsset(File target) throws IOException {
        File parent = target.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("cannot create " + parent);
        }
        // The copy is written under another name and renamed at the end, so only a complete copy
        // ever lies at the database path.
        File temp = new File(target.getPath() + ".tmp");
        InputStream in = context.getAssets().open(ASSET);
        OutputStream out = new FileOutputStream(temp);
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
            out.close();
        }
        if (!temp.renameTo(target)) {
            throw new IOException("cannot write " + target);
        }
    }

    /**
     * Reads which regional tables exist, so only those can be queried.
     */
    public void prepare() {
        // Must run after open(). Until it does, the set is empty and every queryPeaks returns no
        // rows.
        tables.clear();
        // Table names cannot be bound as parameters in SQL. That is why the names found here are
        // checked in queryPeaks.
        Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type = ?", new String[]{"table"});
        try {
            while (cursor.moveToNext()) {
                tables.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Regional tables with their reference position: name, longitude, latitude.
     */
    public Cursor queryPositions() {
        return db.query("positions", new String[]{"name", "longitude", "latitude"}, null, null, null, null, null);
    }

    /**
     * Peaks of a regional table: name, latitude, longitude, altitude. An unknown table gives an
     * empty result.
     */
    public Cursor queryPeaks(String table) {
        // The table name goes into the SQL unquoted. It is used only if it is listed in
        // sqlite_master and consists of letters, digits and underscores.
        if (!tables.contains(table) || !table.matches("[A-Za-z0-9_]+")) {
            // no such table: a query that matches nothing
            return db.rawQuery("SELECT name, latitude, longitude, 0 FROM positions WHERE 0", null);
        }
        return db.query(table, new String[]{"name", "latitude", "longitude", "altitude"}, null, null, null, null, null);
    }

    public void close() {
        if (db != null) {
            db.close();
            db = null;
        }
    }
}
