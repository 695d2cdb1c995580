/*
 * Bound and started service that runs at most one offline download at a time. The task is either a
 * MapDownloadTask or a SaveOoiTask, chosen by the "download_mode" extra. Each task receives the
 * service and the listener list created in onCreate. Bound clients get the instance through
 * ServiceBinder, read progress from the current task and register as listeners. Cancelling moves
 * the task aside. A new download is refused until the cancelled task has actually stopped running.
 */
package de.mirorix.saveoffline;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcelable;
import android.widget.Toast;

import com.google.android.gms.maps.model.CameraPosition;

import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.objects.Ooi;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class SaveOfflineService extends Service {

    /**
     * One binder instance is handed to every client.
     */
    private final IBinder binder = new ServiceBinder();

    /**
     * A {@link IBinder} that is returned to the {@link SaveOfflineActivity} (client) in order to connect to the
     * {@link SaveOfflineService} (server)
     *
     */
    public class ServiceBinder extends Binder {
        public SaveOfflineService getService() {
            return SaveOfflineService.this;
        }
    }

    /**
     * The current download; null when none has been started or after a cancel.
     */
    private SaveOfflineTask<?> task;

    /**
     * Kept after a cancel until it stops running, so that a new download cannot overlap it.
     */
    private SaveOfflineTask<?> cancelledTask;

    /**
     * Created once in onCreate and passed to each new task.
     */
    private List<SaveOfflineListener> listeners;

    @Override
    public void onCreate() {
        super.onCreate();

        listeners = new ArrayList<SaveOfflineService.SaveOfflineListener>();

    }

    protected boolean isDownloading() {
        // Only a RUNNING task counts. Pending or finished tasks do not.
        return task != null && task.getStatus() == AsyncTask.Status.RUNNING;
    }

    public Set<String> getRunningIds() {
        // Null, not an empty set, when no download is running.
        return isDownloading() ? task.getSavedIds() : null;
    }

    protected void cancelDownload() {

        if (task != null) {
            // cancel(false) does not interrupt the background work, so the task keeps running
            // until it returns. That is why it is tracked in cancelledTask.
            task.cancel(false);
        }

        // Drops the foreground state and removes its notification.
        stopForeground(true);
        // Cleared at once so getProgress* report nothing; a new download waits until the cancelled
        // task has finished.
        cancelledTask = task;
        task = null;

        if (listeners.size() > 0) {
            final String message = getString(R.string.Download_abgebrochen_);
            // Every registered screen is told of the stop. SaveOfflineActivity closes itself in
            // response.
            for (final SaveOfflineListener listener : listeners) {
                if (listener != null) {
                    listener.onDownloadStopped(message);
                }
            }
        }
    }

    protected String getProgressTitle() {
        return task != null ? task.getTitle() : null;
    }

    protected String getProgressMessage() {
        return task != null ? task.getContentText() : null;
    }

    protected long getTotalSize() {
        // Zero means no size is known.
        return task != null ? task.getTotalBytes() : 0;
    }

    protected float getProgressPercent() {
        return task != null ? task.getPercent() : 0;
    }

    /**
     * Add a {@link SaveOfflineListener}
     *
     * @param listener - the events observer, in this case should be {@link SaveOfflineActivity}
     * @see SaveOfflineActivity
     *
     */
    public void addListener(final SaveOfflineListener listener) {
        // Duplicates are ignored, so repeated connections do not register the same screen twice.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Remove a {@link SaveOfflineListener}
     *
     * @param listener - the events observer, in this case should be {@link SaveOfflineActivity}
     * @see SaveOfflineActivity
     *
     */
    public void removeListener(final SaveOfflineListener listener) {
        listeners.remove(listener);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // A "cancel" extra takes priority over any download request in the same intent.
        if (intent.getBooleanExtra("cancel", false)) {
            // cancel the running download
            cancelDownload();
        } else if (intent.hasExtra("download_mode")) {

            // Example: right after a cancel, the old task may still be RUNNING in cancelledTask.
            // The request is then refused with a toast.
            if (!isDownloading()
                    && (cancelledTask == null || cancelledTask.getStatus() != AsyncTask.Status.RUNNING)) {
                // The old cancelled task has stopped, so the reference is dropped before the new
                // one starts.
                cancelledTask = null;
                final DownloadMode mode = (DownloadMode) intent.getSerializableExtra("download_mode");

                switch (mode) {
                case DOWNLOAD_MAP:
                    final String areaTitle = intent.getStringExtra("id");
                    final CameraPosition pos = intent.getParcelableExtra("map_camera_position");
                    final String snapshot = intent.getStringExtra("snapshot");
                    // A missing bound arrives as NaN.
                    final double north = intent.getDoubleExtra("north", Double.NaN);
                    final double west = intent.getDoubleExtra("west", Double.NaN);
                    final double east = intent.getDoubleExtra("east", Double.NaN);
                    final double south = intent.getDoubleExtra("south", Double.NaN);
                    task = new MapDownloadTask(this, listeners);
                    // The task receives the bounds in the order west, east, south, north, not in
                    // the order they were read.
                    task.execute(areaTitle, pos, snapshot, west, east, south, north);
                    break;

                case DOWNLOAD_CONTENT:
                    final Parcelable[] parcelabels = intent.getParcelableArrayExtra("ooi_array");
                    // The extra comes back as a Parcelable array, so each element is cast into a
                    // fresh Ooi array; casting the whole array would fail.
                    final Ooi[] contents = new Ooi[parcelabels.length];
                    for (int i = 0; i < parcelabels.length; i++) {
                        contents[i] = (Ooi) parcelabels[i];
                    }
                    task = new SaveOoiTask(this, listeners, intent.getBooleanExtra("consider_user_map_selection", false));
                    // The cast to Object[] passes the contents as the varargs array, so each Ooi
                    // becomes a separate parameter.
                    task.execute((Object[]) contents);

                    break;
                }

            } else {
                Toast.makeText(this, R.string.Es_laeuft_bereits_ein_Download_bitte__, Toast.LENGTH_LONG).show();
            }

        }

        // The system does not recreate the service on its own after killing it.
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return binder;
    }

    public enum DownloadMode {
        DOWNLOAD_MAP,
        DOWNLOAD_CONTENT
    }

    /**
     * {@link SaveOfflineListener} callback interface for listening updates from the {@link SaveOfflineService}.
     *
     */
    public interface SaveOfflineListener {
        /**
         * A NaN percent together with no total size is shown by the activity as progress of
         * unknown length.
         */
        void onProgress(String title, String message, long totalSize, float percent);

        void onDownloadStopped(String message);
    }

}
