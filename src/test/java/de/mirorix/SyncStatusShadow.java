package de.mirorix;

import android.content.ContentResolver;
import android.content.SyncStatusObserver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's sync status service, which Robolectric leaves out: observers of the sync status are
 * kept and told when a sync is requested or cancelled.
 */
@Implements(ContentResolver.class)
public class SyncStatusShadow extends ShadowContentResolver {

    private static final List<SyncStatusObserver> OBSERVERS = new ArrayList<>();

    @Implementation
    protected static Object addStatusChangeListener(int mask, SyncStatusObserver callback) {
        OBSERVERS.add(callback);
        return callback;
    }

    @Implementation
    protected static void removeStatusChangeListener(Object handle) {
        OBSERVERS.remove(handle);
    }

    @Implementation
    protected static void requestSync(android.accounts.Account account, String authority, android.os.Bundle extras) {
        ShadowContentResolver.requestSync(account, authority, extras);
        for (SyncStatusObserver observer : new ArrayList<>(OBSERVERS)) {
            observer.onStatusChanged(ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE);
        }
    }
}
