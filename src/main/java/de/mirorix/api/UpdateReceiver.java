/*
 * Relays category update callbacks to a list of listeners, reposting each call onto the thread of
 * the given handler, and keeps every receiver in a static registry keyed by an int id. The
 * constructor registers the receiver under a fresh id. find looks a receiver up by that id, and
 * release removes it from the registry. Listeners may be added at any time, and a relayed call
 * reaches the listeners present when the posted runnable runs, not those present when the callback
 * arrived.
 */
package de.mirorix.api;

import android.os.Handler;
import android.util.SparseArray;

import de.mirorix.objects.TourOrPoi;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Passes the results of CategoryUpdateService to its listeners on the thread of the given
 * handler. The service finds the receiver by the id that createIntent put into its intent (both
 * run in the app's process).
 */
class UpdateReceiver implements OfflineDataManager.CategoryUpdateListener {

    /**
     * Guarded by synchronizing on the map itself; a receiver stays reachable here until release is
     * called for its id.
     */
    private static final SparseArray<UpdateReceiver> RECEIVERS = new SparseArray<>();
    /**
     * Ids start at 1 and only grow under the RECEIVERS lock, so no two receivers get the same id
     * within a process.
     */
    private static int nextId = 1;

    private final Handler handler;
    /**
     * Copy-on-write lets the handler thread iterate while addListener runs on another thread,
     * without a ConcurrentModificationException.
     */
    private final CopyOnWriteArrayList<OfflineDataManager.CategoryUpdateListener> listeners = new CopyOnWriteArrayList<>();
    private final int id;

    UpdateReceiver(Handler handler, OfflineDataManager.CategoryUpdateListener listener) {
        this.handler = handler;
        addListener(listener);
        // Taking the id and putting the entry under one lock keeps two receivers built at the same
        // time from sharing an id.
        synchronized (RECEIVERS) {
            id = nextId++;
            RECEIVERS.put(id, this);
        }
    }

    static UpdateReceiver find(int id) {
        synchronized (RECEIVERS) {
            // SparseArray.get gives null for an unknown or already released id, so callers must
            // check for null.
            return RECEIVERS.get(id);
        }
    }

    int getId() {
        return id;
    }

    void addListener(OfflineDataManager.CategoryUpdateListener listener) {
        // Null is ignored and an equal listener is not added twice, so each listener hears each
        // event once.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * No more results follow: the service drops the receiver.
     */
    void release() {
        synchronized (RECEIVERS) {
            RECEIVERS.remove(id);
        }
    }

    @Override
    public void onCategoryUpdated(final String categoryId) {
        // The callback returns at once; listeners run later on the handler's thread, in the order
        // the events were posted.
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (OfflineDataManager.CategoryUpdateListener l : listeners) {
                    l.onCategoryUpdated(categoryId);
                }
            }
        });
    }

    @Override
    public void onCategoryObjectsUpdated(final String categoryId, final Set<TourOrPoi> oois) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (OfflineDataManager.CategoryUpdateListener l : listeners) {
                    l.onCategoryObjectsUpdated(categoryId, oois);
                }
            }
        });
    }

    @Override
    public void onCategoriesUpdated(final String[] categoryIds) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (OfflineDataManager.CategoryUpdateListener l : listeners) {
                    l.onCategoriesUpdated(categoryIds);
                }
            }
        });
    }

    @Override
    public void onCategoryDeleted(final String categoryId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (OfflineDataManager.CategoryUpdateListener l : listeners) {
                    l.onCategoryDeleted(categoryId);
                }
            }
        });
    }

    @Override
    public void onCategoriesDeleted(final String[] categoryIds) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (OfflineDataManager.CategoryUpdateListener l : listeners) {
                    l.onCategoriesDeleted(categoryIds);
                }
            }
        });
    }
}
