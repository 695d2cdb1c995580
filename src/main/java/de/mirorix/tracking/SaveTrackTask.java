/*
 * Saves the given track through the offline data manager on a background thread and reports true,
 * or false when there is no track.
 */
package de.mirorix.tracking;

import android.content.Context;

import com.outdooractive.concurrent.tasks.AsyncTaskBase;

import de.mirorix.api.OfflineDataManager;
import de.mirorix.objects.GPXTrack;

/**
 * Writes the track being recorded to local storage in the background.
 */
public class SaveTrackTask extends AsyncTaskBase<Void, Void, Boolean> {
    private final Context context;
    private final GPXTrack track;

    public SaveTrackTask(Context context, GPXTrack track) {
        this.context = context.getApplicationContext();
        this.track = track;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        if (track == null) {
            return false;
        }
        // Holding the track's lock keeps the save from running while other code that locks the
        // same track changes it.
        synchronized (track) {
            OfflineDataManager.getInstance(context).saveDetailedTour(track);
        }
        return true;
    }
}
