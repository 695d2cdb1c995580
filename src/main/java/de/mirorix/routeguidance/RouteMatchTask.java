package de.mirorix.routeguidance;

import android.location.Location;

import com.outdooractive.concurrent.tasks.AsyncTaskBase;

import de.mirorix.location.LocationTracker;
import de.mirorix.tracking.TrackRecorder;

/**
 * Matches the current position on the route in the background.
 */
public class RouteMatchTask extends AsyncTaskBase<TrackRecorder, Void, NextCrossing> {

    public interface RouteMatchCallback {
        /** Null if there was nothing to match. */
        void onMatched(NextCrossing result);
    }

    private final NextCrossing route;
    private final RouteMatchCallback callback;

    public RouteMatchTask(NextCrossing route, RouteMatchCallback callback) {
        this.route = route;
        this.callback = callback;
    }

    @Override
    protected NextCrossing doInBackground(TrackRecorder... recorders) {
        // Without a route the position is not looked up at all.
        if (route == null) {
            return null;
        }
        // the app's current fix; the recorder's last track point if there is none
        Location fix = LocationTracker.getInstance().getLastLocation();
        if (fix == null && recorders.length > 0 && recorders[0] != null) {
            fix = recorders[0].getLastLocation();
        }
        // The fix can still be null here when neither source has one.
        return route.match(fix);
    }

    @Override
    protected void onPostExecute(NextCrossing result) {
        if (callback != null) {
            callback.onMatched(result);
        }
    }
}
