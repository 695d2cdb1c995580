/*
 * Loads tours or points from the offline data manager on a background task and reports the
 * resulting set. In category mode it merges the elements of each category id, optionally filtered
 * by object ids; otherwise it loads the given id list. load drops any earlier task first, and
 * deliver runs in onPostExecute. The single LoadListener hears success or failure, while each
 * Listener hears the elements, or onFinished when the set is empty or the load failed.
 */
package de.mirorix.tools;

import android.content.Context;
import android.text.TextUtils;

import com.outdooractive.concurrent.tasks.AsyncTaskBase;

import de.mirorix.api.OfflineDataManager;
import de.mirorix.images.DetailListParams;
import de.mirorix.objects.TourOrPoi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Loads the objects a list describes (an id list, or the elements of categories) in the
 * background and hands them to its listeners.
 */
public class Basket {

    /** Result of a load. */
    public interface LoadListener {
        void onLoaded(Set<TourOrPoi> tours);

        void onFailed();
    }

    /** Result of a load; onFinished when there is nothing (more) to load. */
    public interface Listener {
        void onLoaded(Set<TourOrPoi> list);

        void onFinished();
    }

    private final Context context;
    /**
     * The load currently tracked, or null when there is none; load and cancel replace it.
     */
    private AsyncTaskBase<Void, Void, Set<TourOrPoi>> task;
    private LoadListener loadListener;
    private final List<Listener> listeners = new ArrayList<>();

    public Basket(Context context) {
        // Keeps the application context, which outlives any screen the basket was created from.
        this.context = context.getApplicationContext();
    }

    public void setListener(LoadListener listener) {
        this.loadListener = listener;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void load(final DetailListParams params) {
        // Drops the previous task first, so only the latest load is tracked.
        cancel();
        task = new AsyncTaskBase<Void, Void, Set<TourOrPoi>>() {
            @Override
            protected Set<TourOrPoi> doInBackground(Void... voids) {
                return loadElements(params);
            }

            @Override
            protected void onPostExecute(Set<TourOrPoi> result) {
                deliver(result);
            }
        };
        task.start();
    }

    /**
     * Stops a running load; its result is not delivered.
     */
    public void cancel() {
        if (task != null) {
            task.cancel(false);
            // Cleared so that a second cancel does nothing.
            task = null;
        }
    }

    /**
     * Null if loading failed.
     */
    private Set<TourOrPoi> loadElements(DetailListParams params) {
        OfflineDataManager manager = OfflineDataManager.getInstance(context);
        if (params.getMode() == DetailListParams.ListType.CATEGORY) {
            // The LinkedHashSet keeps first-seen order and holds an element returned by several
            // categories only once, as far as TourOrPoi equality treats the copies as one.
            Set<TourOrPoi> result = new LinkedHashSet<>();
            try {
                for (String categoryId : params.getCategoryIds()) {
                    result.addAll(manager.loadCategoryElements(categoryId, params.getRegionIds(), null,
                            params.hasObjectIds() ? params.getObjectIds() : null));
                }
            } catch (IOException e) {
                // An IOException in any category discards what was collected so far and signals
                // failure through a null result.
                return null;
            }
            return result;
        }
        List<String> ids = params.getObjectIdList();
        // No ids gives an empty set: LoadListener receives it as onLoaded, and each Listener gets
        // onFinished.
        if (ids == null || ids.isEmpty()) {
            return new LinkedHashSet<>();
        }
        // The ids go as one comma-separated string, e.g. ["a","b"] becomes "a,b".
        return manager.loadTourOrPoiList(TextUtils.join(",", ids));
    }

    private void deliver(Set<TourOrPoi> result) {
        if (loadListener != null) {
            if (result != null) {
                loadListener.onLoaded(result);
            } else {
                loadListener.onFailed();
            }
        }
        // Iterates a copy so a listener added from within a callback does not disturb the loop.
        for (Listener listener : new ArrayList<>(listeners)) {
            if (result != null && !result.isEmpty()) {
                listener.onLoaded(result);
            } else {
                listener.onFinished();
            }
        }
    }
}
