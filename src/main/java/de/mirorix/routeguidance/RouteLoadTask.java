/*
 * Turns a guidance input into a NextCrossing on a worker thread and hands it to the callback on
 * the main thread. An input that is not complete but has an id takes its line from the tour: first
 * the saved copy, otherwise a freshly loaded full tour.
 */
package de.mirorix.routeguidance;

import com.outdooractive.concurrent.tasks.AsyncTaskBase;

import de.mirorix.api.OfflineDataManager;
import de.mirorix.application.MyApplication;
import de.mirorix.objects.DetailedTourOrPoi;

import java.util.Set;

/**
 * Prepares the route of a guidance in the background; a tour without a line is loaded first.
 */
public class RouteLoadTask extends AsyncTaskBase<GuidanceInput, Void, NextCrossing> {

    public interface RouteLoadCallback {
        /** Null if the route could not be loaded. */
        void onLoaded(NextCrossing result);
    }

    private final RouteLoadCallback callback;

    public RouteLoadTask(RouteLoadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected NextCrossing doInBackground(GuidanceInput... inputs) {
        // An empty argument list or a null input yields null, which the callback receives like a
        // failed load.
        GuidanceInput input = inputs.length > 0 ? inputs[0] : null;
        if (input == null) {
            return null;
        }
        String geometry = input.getGeometry();
        // Only incomplete inputs with an id are looked up; if no tour is found the geometry
        // becomes null even when the input carried one.
        if (!input.isComplete() && input.getId() != null) {
            DetailedTourOrPoi tour = OfflineDataManager.getInstance(MyApplication.getAppContext()).getSavedTour(input.getId());
            if (tour == null) {
                Set<DetailedTourOrPoi> loaded = OfflineDataManager.getInstance(MyApplication.getAppContext()).loadFullTours(input.getId());
                // loadFullTours returns a set, and the first tour it yields is taken.
                tour = loaded != null && !loaded.isEmpty() ? loaded.iterator().next() : null;
            }
            geometry = tour != null ? tour.getGeometry() : null;
        }
        // Without a line there is nothing to guide along, so the callback gets null.
        return geometry != null ? NextCrossing.forRoute(geometry) : null;
    }

    @Override
    protected void onPostExecute(NextCrossing result) {
        // Runs on the main thread after the background work, so the callback may touch the views.
        if (callback != null) {
            callback.onLoaded(result);
        }
    }
}
