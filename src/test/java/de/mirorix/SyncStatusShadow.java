package de.mirorix;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.SyncStatusObserver;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's sync status service, which Robolectric leaves out: observers of the sync status are
 * kept and told when a sync is requested, cancelled or ended; requested syncs wait here until the
 * host hands them to the app's sync adapter (Host.runRequestedSyncs). A sync counts as active from
 * its request until it ends.
 */
@Implements(ContentResolver.class)
public class SyncStatusShadow extends ShadowContentResolver {

    /** A sync asked for with ContentResolver.requestSync. */
    public static final class Request {
        public final Account account;
        public final String authority;
        public final Bundle extras;

        Request(Account account, String authority, Bundle extras) {
            this.account = account;
            this.authority = authority;
            // The copy keeps later changes to the caller's Bundle out of the queued request; null
            // becomes an empty Bundle, so extras is never null.
            this.extras = extras != null ? new Bundle(extras) : new Bundle();
        }
    }

    /**
     * Static, so shared by every ContentResolver in the JVM; only REQUESTED is guarded by a lock.
     */
    private static final List<SyncStatusObserver> OBSERVERS = new ArrayList<>();
    private static final List<Request> REQUESTED = new ArrayList<>();

    @Implementation
    protected static Object addStatusChangeListener(int mask, SyncStatusObserver callback) {
        OBSERVERS.add(callback);
        // The callback serves as its own handle for removeStatusChangeListener; the mask is
        // ignored, so every observer hears every change.
        return callback;
    }

    @Implementation
    protected static void removeStatusChangeListener(Object handle) {
        OBSERVERS.remove(handle);
    }

    @Implementation
    protected static void requestSync(Account account, String authority, Bundle extras) {
        // The superclass raises the status's syncRequests count, which isPending and ended read.
        ShadowContentResolver.requestSync(account, authority, extras);
        synchronized (REQUESTED) {
            REQUESTED.add(new Request(account, authority, extras));
        }
        // Observers are told only after the request is queued, so they see it as active.
        notifyObservers();
    }

    @Implementation
    protected static void cancelSync(Account account, String authority) {
        ShadowContentResolver.cancelSync(account, authority);
        notifyObservers();
    }

    /** The sync requested first and not yet handed on, or null. */
    static Request nextRequest() {
        synchronized (REQUESTED) {
            // First in, first out.
            return REQUESTED.isEmpty() ? null : REQUESTED.remove(0);
        }
    }

    /** Whether the request still stands (cancelSync drops every request of its account). */
    static boolean isPending(Request request) {
        Status status = getStatus(request.account, request.authority);
        // A null status means no sync was ever requested for this account and authority.
        return status != null && status.syncRequests > 0;
    }

    /** The sync asked for by the request has ended (or was not run): it is no longer active. */
    static void ended(Request request) {
        Status status = getStatus(request.account, request.authority);
        // The guard keeps the count from going below 0 when cancelSync has cleared it already.
        if (status != null && status.syncRequests > 0) {
            status.syncRequests--;
        }
        notifyObservers();
    }

    private static void notifyObservers() {
        // Iterates over a copy, so an observer may add or remove listeners while being told.
        for (SyncStatusObserver observer : new ArrayList<>(OBSERVERS)) {
            observer.onStatusChanged(ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE);
        }
    }
}
