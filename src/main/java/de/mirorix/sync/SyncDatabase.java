/*
 * Opens one shared SQLite file, sync.db, at schema version 1. It creates a baskets table and a
 * tours table, both keyed by a text local_id, and both stores write through the same connection.
 */
package de.mirorix.sync;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The SQLite file behind BasketStore and TourStore: one table of baskets, one of tours.
 */
class SyncDatabase extends SQLiteOpenHelper {

    static final String BASKETS = "baskets";
    static final String TOURS = "tours";

    private static SyncDatabase instance;

    /**
     * Lazy singleton, synchronized so two threads cannot each create a helper. Using the
     * application context keeps no activity alive.
     */
    static synchronized SyncDatabase get(Context context) {
        if (instance == null) {
            instance = new SyncDatabase(context.getApplicationContext());
        }
        return instance;
    }

    private SyncDatabase(Context context) {
        super(context, "sync.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + BASKETS + " (local_id TEXT PRIMARY KEY, web_id TEXT, title TEXT, sync_state TEXT,"
                + " content_ids TEXT, new_content_ids TEXT, removed_content_ids TEXT)");
        db.execSQL("CREATE TABLE " + TOURS + " (local_id TEXT PRIMARY KEY, web_id TEXT, title TEXT, sync_state TEXT)");
    }

    /**
     * A version bump drops both tables and recreates them empty, so every stored row is lost.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + BASKETS);
        db.execSQL("DROP TABLE IF EXISTS " + TOURS);
        onCreate(db);
    }
}
