/*
 * Sends and receives the app's sync broadcasts: the static send methods put a status, an id or an
 * old and new id into extras, and onReceive reads the same keys back and calls the matching
 * handler. Registering with getIntentFilter lets all four actions reach onReceive; the default
 * handlers only write a debug log.
 */
package de.mirorix.actions;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Receives the app's sync and offline broadcasts and hands them to the method for each kind.
 * Subclasses override the events they follow; the others are ignored.
 */
public abstract class SyncStatusReceiver extends BroadcastReceiver {

    public static final String ACTION_SYNC_STATUS = "de.mirorix.intent.action.SYNC_STATUS";
    public static final String ACTION_OOI_UPDATED = "de.mirorix.intent.action.OOI_UPDATED";
    public static final String ACTION_OOI_ID_CHANGED = "de.mirorix.intent.action.OOI_ID_CHANGED";
    /** Sent by the offline save with the saved object's "id". */
    public static final String ACTION_SAVED_OFFLINE = "de.mirorix.intent.action.SAVED_OFFLINE";

    /**
     * Status passed to onSyncStatus when an offline save arrives.
     */
    public static final String STATUS_SAVED_OFFLINE = "saved_offline";

    public static void sendSyncStatus(Context context, String status) {
        // The status travels in the extra "status" that onReceive reads.
        context.sendBroadcast(new Intent(ACTION_SYNC_STATUS).putExtra("status", status));
    }

    public static void sendOoiUpdated(Context context, String id) {
        context.sendBroadcast(new Intent(ACTION_OOI_UPDATED).putExtra("id", id));
    }

    public static void sendOoiIdChanged(Context context, String oldId, String newId) {
        context.sendBroadcast(new Intent(ACTION_OOI_ID_CHANGED).putExtra("oldId", oldId).putExtra("newId", newId));
    }

    public IntentFilter getIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_SYNC_STATUS);
        filter.addAction(ACTION_OOI_UPDATED);
        filter.addAction(ACTION_OOI_ID_CHANGED);
        filter.addAction(ACTION_SAVED_OFFLINE);
        return filter;
    }

    /**
     * Gives the same filter as getIntentFilter.
     */
    public IntentFilter createIntentFilter() {
        return getIntentFilter();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Actions outside the four known ones fall through every branch and are ignored.
        String action = intent.getAction();
        if (ACTION_SYNC_STATUS.equals(action)) {
            onSyncStatus(intent.getStringExtra("status"));
        } else if (ACTION_OOI_UPDATED.equals(action)) {
            onOoiUpdated(intent.getStringExtra("id"));
        } else if (ACTION_OOI_ID_CHANGED.equals(action)) {
            onOoiIdChanged(intent.getStringExtra("oldId"), intent.getStringExtra("newId"));
        } else if (ACTION_SAVED_OFFLINE.equals(action)) {
            // An offline save is reported as an update of the saved object followed by the status
            // saved_offline, in that order.
            onOoiUpdated(intent.getStringExtra("id"));
            onSyncStatus(STATUS_SAVED_OFFLINE);
        }
    }

    /**
     * Each default handler is a debug log, so an event a subclass does not override still leaves a
     * trace.
     */
    public void onSyncStatus(String status) {
        DebugLog.logDebug(getClass(), "sync status " + status);
    }

    public void onOoiUpdated(String ooiId) {
        DebugLog.logDebug(getClass(), "updated " + ooiId);
    }

    public void onOoiIdChanged(String oldId, String newId) {
        DebugLog.logDebug(getClass(), "id changed " + oldId + " -> " + newId);
    }
}
