/*
 * Runs a bound Android service that owns one TrackRecorder and the GPX track it fills.
 * onStartCommand either passes pause, play or stop from notification buttons to the recorder, or
 * prepares a LoadTrackTask that creates, downloads or parses a track. startLoadTask runs that
 * task, and its result goes to the bound TrackListener. The service also listens to its own
 * recorder: status changes refresh the foreground notification, switch sensors and save the track;
 * each new location extends the track geometry; every full minute of recording saves again. The
 * track field is shared by the load task, the recorder callbacks and the public methods, and the
 * recorder callbacks expect it to be set.
 */
package de.mirorix.tracking;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.outdooractive.config.TileCacheConfig;
import com.outdooractive.framework.graphics.BitmapHelper;
import com.outdooractive.framework.menu.MenuTreeNode;
import com.outdooractive.concurrent.tasks.Toaster;

import de.mirorix.actions.DebugLog;
import de.mirorix.actions.GeoUtils;
import de.mirorix.activities.BaseActivity;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.api.ApiTrackSync;
import de.mirorix.api.BasketHelper;
import de.mirorix.application.AppConfig2;
import de.mirorix.format.TimeFormatter;
import de.mirorix.framework.Connectivity;
import de.mirorix.framework.NotificationAction;
import de.mirorix.framework.NotificationHelper;
import de.mirorix.framework.ProgressAsyncTask;
import de.mirorix.objects.BasketType;
import de.mirorix.objects.GPXTrack;
import de.mirorix.objects.Ooi;
import de.mirorix.objects.OoiType;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.tools.SensorHelper;
import de.mirorix.wearable.WearableCallback;
import de.mirorix.wearable.WearableConnection;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

public class TrackRecorderService extends Service implements RecorderListener {

    /**
     * Returned from every onBind; getService hands out this instance, so clients in the same
     * process call the public methods directly.
     */
    private final LocalBinder binder = new LocalBinder();
    private TrackRecorder recorder;
    private GPXTrack track;
    /**
     * Last save task started; kept so saveRecordedTrack can tell whether a save is still running.
     */
    private SaveTrackTask saveTask;
    /**
     * Stays null unless onCreate found an altitude collector configured and a connection; the
     * sensor methods then do nothing.
     */
    private SensorHelper sensorHelper;
    private TrackListener listener;
    /**
     * Built by onStartCommand, run by startLoadTask, and replaced by each later onStartCommand
     * that reaches the load branch.
     */
    private LoadTrackTask loadTask;

    public void onCreate() {
        super.onCreate();
        recorder = new TrackRecorder();
        // Registering the service itself makes the recorder's status, location and time callbacks
        // below drive notification, geometry and saving.
        recorder.addListener(this);

        // Connect wearable
        final WearableConnection wearableHelper = WearableConnection.getInstance();
        wearableHelper.connect(this, null);
        // The wearable gets its own recorder listener, so it receives the same recorder events as
        // this service.
        recorder.addListener(new WearableCallback(wearableHelper, recorder));

        // Checked once at creation: connectivity gained later does not create the helper, and
        // connectivity lost later does not remove it.
        if (AppConfig2.hasAltitudeCollector() && Connectivity.isConnected(this)) {
            sensorHelper = new SensorHelper();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Receives the result of a load. getActivityCallback supplies the activity that the load task
     * uses as its host.
     */
    public interface TrackListener {
        void onTrackReady(GPXTrack track);
        void onNoTrack();
        void onTracksReady(List<GPXTrack> result);
        BaseActivity getActivityCallback();
    }

    public class LocalBinder extends Binder {
        public TrackRecorderService getService() {
            return TrackRecorderService.this;
        }
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        // Button intents carry only the action extra and return here without reaching the load
        // path; they are ignored while no track is loaded.
        if (intent.hasExtra("intent_extra_notification_action")) {
            NotificationAction action = (NotificationAction) intent.getSerializableExtra("intent_extra_notification_action");
            if (action != null && track != null) {
                switch (action) {
                    case PAUSE:
                        recorder.pause();
                        break;
                    case PLAY:
                        recorder.resume();
                        break;
                    case STOP:
                        recorder.stop();
                        break;
                }
            }
            return START_NOT_STICKY;
        }

        // An instant start while a track exists stops that recording and drops the track, so the
        // block below always loads a fresh one.
        boolean startInstantly = intent.getBooleanExtra("startInstantly", false);
        if (startInstantly && track != null) {
            // Stop current track if there is one
            stopRecording();
            track = null;
        }

        // With a track already present and no instant start, nothing is reloaded and the current
        // loadTask is kept.
        if (track == null) {
            String id = null;
            String geometryTemplate = null;
            int trackIndex = -1;
            boolean openedExternal = intent.getBooleanExtra("openedExternal", false);
            // External opens carry a URI string to a GPX file plus an optional track index;
            // otherwise the id comes from the passed Ooi, and a null id means a new empty track.
            if (openedExternal) {
                id = intent.getStringExtra("dataUriString");
                DebugLog.logError(getClass(), "trying to open external file: " + id);

                trackIndex = intent.getIntExtra("trackIndex", -1);
            } else {
                Ooi ooi = intent.getParcelableExtra("ooi");
                if (ooi != null) {
                    id = ooi.getId();
                }
                geometryTemplate = GeoUtils.normalizeGeometry(intent.getStringExtra("geometryTemplate"));
                trackIndex = intent.getIntExtra("trackIndex", -1);
            }

            loadTask = new LoadTrackTask(id, openedExternal, geometryTemplate, trackIndex, startInstantly);
            // Without an instant start the task stays PENDING until a client calls startLoadTask.
            if (startInstantly) {
                startLoadTask();
            }
        }

        return START_NOT_STICKY;
    }


    /**
     * PENDING runs the task; FINISHED only re-delivers the loaded track to the current listener,
     * so a client that binds later still gets it. While RUNNING nothing happens, because
     * onTracksLoaded notifies the listener when the task ends.
     */
    public void startLoadTask() {
        if (loadTask != null) {
            switch (loadTask.getStatus()) {
                case FINISHED:
                    if (track != null) {
                        if (listener != null) {
                            listener.onTrackReady(track);
                        }
                    }
                    break;
                case PENDING:
                    loadTask.executeTask(new Void[0]);
                    break;
            }
        }
    }

    /**
     * Each button's intent comes back to onStartCommand. Intents that differ only in extras count
     * as equal for PendingIntent, so the separate request codes 1607, 1608 and 1609 keep the three
     * buttons from sharing one PendingIntent whose extra FLAG_UPDATE_CURRENT would overwrite. Any
     * action without a case here yields null.
     */
    private NotificationCompat.Action createAction(NotificationAction action) {

        Intent serviceIntent = new Intent(this, TrackRecorderService.class);
        serviceIntent.putExtra("intent_extra_notification_action", action);

        NotificationCompat.Action notificationAction = null;
        switch (action) {
            case PAUSE:
                notificationAction = new NotificationCompat.Action(R.drawable.ic_material_pause_black, getString(R.string.Pause),
                        PendingIntent.getService(this, 1607, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT));
                break;
            case PLAY:
                notificationAction = new NotificationCompat.Action(R.drawable.ic_material_play_arrow_black, getString(R.string.Fortsetzen),
                        PendingIntent.getService(this, 1608, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT));
                break;
            case STOP:
                notificationAction = new NotificationCompat.Action(R.drawable.ic_material_stop_black, getString(R.string.Stopp),
                        PendingIntent.getService(this, 1609, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT));
                break;
        }
        return notificationAction;
    }

    /**
     * While the recorder is not STOPPED, rebuilds the foreground notification from the current
     * status; otherwise leaves the foreground state.
     */
    private void updateNotification() {
        if (isActive()) {
            // Define the result of clicking the notification (and setting the action buttons).
            Intent intent = new Intent(this, TrackingTabActivity.class);
            intent.putExtra("fromNotification", true);
            PendingIntent resultPendingIntent = PendingIntent.getActivity(this,
                    1606, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            // build the notification
            NotificationCompat.Builder builder = NotificationHelper.createNotification(this, R.drawable.ic_notify_trackrecorder);
            // Reads the title from track, so a track must be loaded whenever the recorder is
            // active.
            builder.setContentTitle(track.getTitle())
                    .setTicker(getString(R.string.Track_wird_aufgezeichnet____))
                    .setContentIntent(resultPendingIntent)
                    .setWhen(0);


            // recording or paused?
            NotificationAction playPause = NotificationAction.PAUSE;
            // The first button toggles: PLAY while paused, PAUSE otherwise. STOP is always added.
            if (recorder.getStatus() == TrackRecorder.RecorderStatus.PAUSED) {
                playPause = NotificationAction.PLAY;
            }
            builder.addAction(createAction(playPause));
            builder.addAction(createAction(NotificationAction.STOP));

            // Lollipop and later show the notification on the lock screen. Only versions below N
            // also get the accent colour and large icon.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder.setVisibility(Notification.VISIBILITY_PUBLIC);

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    builder.setColor(ContextCompat.getColor(this, R.color.oa_map_icon_gray));
                    builder.setLargeIcon(BitmapHelper.getBitmap(this, R.drawable.iconnav_btn_track_aufzeichnen));
                }
            }

            String timeText;
            if (recorder.getStatus() == TrackRecorder.RecorderStatus.STARTED) {
                // display the chronometer
                timeText = getString(R.string.Aufzeichnung_laeuft);
                builder.setContentText(timeText);
                builder.setShowWhen(true);
                builder.setUsesChronometer(true);

                // The chronometer counts up from the "when" time. Setting it to now minus the
                // converted recording time makes it show the elapsed recording instead of starting
                // at zero. If the conversion gives 90000 ms, it starts at 1:30.
                long time = System.currentTimeMillis() - TileCacheConfig.getInstance().secondsToMillis(recorder.getRecordingTime());
                builder.setWhen(time);
            } else {
                // paused recording
                timeText = getString(R.string.Aufzeichnung_pausiert);
                builder.setContentText(timeText);
                // When paused, the chronometer is off and the formatted recording time is shown as
                // fixed subtext.
                builder.setSubText(TimeFormatter.create(this).format2(TimeFormatter.FormatStyle.HH_MM_SS_h_m, recorder.getRecordingTime()));
                builder.setShowWhen(false);
                builder.setUsesChronometer(false);
            }

            // Display the notification
            startForeground(1605, builder.build());
        } else {
            // Passing true also removes the notification once recording is stopped.
            stopForeground(true);
        }

    }

    private void startSensors() {
        if (sensorHelper != null) {
            sensorHelper.start();
        }
    }

    private void stopSensors() {
        if (sensorHelper != null) {
            sensorHelper.stop();
        }
    }

    /**
     * The listener is silently dropped when no sensor helper exists.
     */
    public void addSensorListener(SensorHelper.SensorListener listener) {
        if (sensorHelper != null) {
            sensorHelper.addListener(listener);
        }
    }

    private class LoadTrackTask extends ProgressAsyncTask {

        private String dataUri;
        private boolean external;
        private String geometryTemplate;
        private int trackIndex;
        private boolean startInstantly;

        public LoadTrackTask(String dataUri, boolean external, String geometryTemplate, int trackIndex, boolean startInstantly) {
            // No activity is given here; hasActivity fetches it from the listener when the task
            // asks.
            super(null);
            this.dataUri = dataUri;
            this.external = external;
            this.geometryTemplate = geometryTemplate;
            this.trackIndex = trackIndex;
            this.startInstantly = startInstantly;
        }

        /**
         * The activity is taken from whichever listener is set at call time, and the task counts
         * as having one only while a listener exists.
         */
        @Override
        protected boolean hasActivity() {
            if (listener != null) {
                setActivity(listener.getActivityCallback());
            }
            return super.hasActivity() && listener != null;
        }

        /**
         * Cancelling the progress dialog closes the host activity.
         */
        @Override
        protected void onDialogCancelled() {
            getHostActivity().finish();
        }

        /**
         * Produces an empty list on failure, one track when a track is ready, or several
         * title-only tracks for the user to choose from.
         */
        protected List<GPXTrack> loadTracks(Void... params) {
            GPXTrack gpxTrack = null;
            List<GPXTrack> trackList;
            if (dataUri != null) {
                if (!external) {
                    // A server track is fetched by id; a null result leads to an empty list and
                    // onNoTrack.
                    gpxTrack = (GPXTrack) ApiTrackSync.loadOoi(new Ooi(dataUri, OoiType.TRACK));
                } else {
                    Uri uri = Uri.parse(dataUri);

                    // check for multiple tracks
                    if (trackIndex == -1) {
                        // Here trackIndex is -1, so the range test always passes, and any file
                        // with more than one track returns its titles instead of a parsed track.
                        trackList = GpxTrackParser.readTrackTitles(TrackRecorderService.this, uri);
                        if (trackList != null && trackList.size() > 1 && (trackIndex < 0 || trackIndex >= trackList.size())) {
                            return trackList;
                        }
                    }

                    // The parser gets trackIndex - 1: an intent index of 1 reaches it as 0, and a
                    // file with no index and at most one title passes -2.
                    trackList = GpxTrackParser.parseTracks(TrackRecorderService.this, uri, trackIndex - 1);
                    // The first parsed track is stored through the host activity before being
                    // returned.
                    if (trackList != null && trackList.size() > 0) {
                        gpxTrack = trackList.get(0);

                        // save tracks
                        TrackingHelper.saveTrack(getHostActivity(), gpxTrack);
                    }
                }
            } else {
                // No id means a new track. An instant start gives it a new id and a date-time
                // title, and it goes into MYTRACKS only if the sync call succeeds. Otherwise it
                // keeps a placeholder title and no id, so onTracksLoaded skips the immediate save.
                gpxTrack = new GPXTrack();
                gpxTrack.setType(OoiType.TRACK);
                if (startInstantly) {
                    gpxTrack.setId(Ooi.createNewId());
                    gpxTrack.setTitle(DateFormat.getDateTimeInstance().format(new Date(System.currentTimeMillis())));
                    if (ApiTrackSync.syncTrack(gpxTrack)) {
                        // save tracks
                        BasketHelper.getBasketManager(TrackRecorderService.this).addToBasket(gpxTrack, BasketType.MYTRACKS);
                    }
                } else {
                    gpxTrack.setTitle(getString(R.string.Track_aufzeichnen));
                }
                if (geometryTemplate != null) {
                    gpxTrack.setGeometryTemplate(geometryTemplate);
                }
            }

            // return one or no track !
            trackList = new ArrayList<>();
            if (gpxTrack != null) {
                trackList.add(gpxTrack);
            }
            return trackList;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // AsyncTask passes Object arrays; the cast adapts them to loadTracks.
            return loadTracks((Void[]) params);
        }

        /**
         * Exactly one track becomes the current track. Several go to onTracksReady for a choice.
         * An empty or null result gives onNoTrack.
         */
        protected void onTracksLoaded(List<GPXTrack> result) {
            super.onPostExecute(result);

            if (result != null && result.size() == 1) {
                track = result.get(0);
                // Only TRACK types are bound to the recorder, and only a track with an id is saved
                // at once.
                if (track.getType() == OoiType.TRACK) {
                    // init recorder
                    recorder.setTrack(track);
                    // save track immediately
                    if (track.getId() != null) {
                        saveRecordedTrack();
                    }
                }

                if (listener != null) {
                    // notify listener
                    listener.onTrackReady(result.get(0));
                }

                // An instant start resumes recording as soon as the track is bound.
                if (startInstantly) {
                    recorder.resume();
                }
            } else if (result != null && result.size() > 1) {
                if (listener != null) {
                    // notify listener
                    listener.onTracksReady(result);
                }
            } else {
                if (listener != null) {
                    listener.onNoTrack();
                }
            }
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void onPostExecute(Object result) {
            onTracksLoaded((List<GPXTrack>) result);
        }

    }

    @SuppressWarnings("UnusedDeclaration")
    public void startRecording() {
        recorder.start();
    }

    public void stopRecording() {
        recorder.stop();
    }

    public void pauseRecording() {
        recorder.pause();
    }

    /**
     * Returns whatever the recorder reports for the resume.
     */
    public boolean resumeRecording() {
        return recorder.resume();
    }

    /**
     * Gives the current track a fresh id and the title, then adds it to MYTRACKS off the main
     * thread. The Runnable reads the track field when it runs, so a track replaced in between is
     * the one added.
     */
    public void saveTrack(String title) {
        track.setId(Ooi.createNewId());
        track.setTitle(title);
        // save new track in a different thread
        Toaster.runInBackground(new Runnable() {
            @Override
            public void run() {
                BasketHelper.getBasketManager(TrackRecorderService.this).addToBasket(track, BasketType.MYTRACKS);
            }
        });
    }

    /**
     * Any status other than STOPPED counts as active, so a paused recording keeps its
     * notification.
     */
    public boolean isActive() {
        return recorder.getStatus() != TrackRecorder.RecorderStatus.STOPPED;
    }

    public Location getLastLocation() {
        return recorder.getLastLocation();
    }

    public TrackRecorder.RecorderStatus getState() {
        return recorder.getStatus();
    }

    public void setListener(TrackListener listener) {
        this.listener = listener;
    }

    public GPXTrack getTrack() {
        return track;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onDestroy() {
        stopRecording();
        recorder.shutdown();
        recorder.release();

        // Disconnect wearable
        WearableConnection.getInstance().disconnect(this);

        super.onDestroy();
    }

    public void addRecorderListener(RecorderListener listener) {
        recorder.addListener(listener);
    }

    public void removeRecorderListener(RecorderListener listener) {
        recorder.removeListener(listener);
    }

    /**
     * Saves at 60, 120, 180 seconds and so on. Zero is skipped, and 90 gives 90 % 60 = 30, so no
     * save.
     */
    @Override
    public void onRecordingTimeChanged(int seconds) {
        // save every minute
        if (seconds > 0 && seconds % 60 == 0) {
            saveRecordedTrack();
        }
    }

    /**
     * Each point is written as "longitude,latitude,altitude,time". A missing altitude is written
     * as Integer.MAX_VALUE, and an existing one is cut to an int, so 850.7 m becomes 850.
     */
    @Override
    public void onLocationAdded(Vector<Location> locations, Location currentLocation) {
        String loc =
                Double.toString(currentLocation.getLongitude()) +
                        "," +
                        Double.toString(currentLocation.getLatitude()) +
                        "," +
                        (currentLocation.hasAltitude() ? Integer.toString((int) currentLocation.getAltitude()) : Integer.toString(Integer.MAX_VALUE)) +
                        "," +
                        Long.toString(currentLocation.getTime());

        // The first location resets the geometry to one point and sets the start position and zero
        // length. Later points are appended with a space separator.
        if (locations.size() == 1) {
            track.setLatitude(currentLocation.getLatitude());
            track.setLongitude(currentLocation.getLongitude());
            track.setAltitude(currentLocation.hasAltitude() ? (int) currentLocation.getAltitude() : Integer.MAX_VALUE);
            track.setGeometry(loc);
            track.setLength(0);
        } else {
            track.setGeometry(track.getGeometry().concat(" ").concat(loc));
        }
    }

    /**
     * The notification is updated first for every status. Pause and stop save the track and stop
     * sensors; start turns sensors on.
     */
    @Override
    public void onStatusChanged(TrackRecorder.RecorderStatus state) {
        // change notification
        updateNotification();

        switch (state) {
            case PAUSED:
            case STOPPED:
                DebugLog.logError(getClass(), "Recording paused or stopped");
                if (track != null) {
                    DebugLog.logError(getClass(), "Updating objectData");
                    saveRecordedTrack();
                }
                // deactivate sensors
                stopSensors();
                break;
            case STARTED:
                // start sensors
                startSensors();
                break;
            default:
                break;
        }
    }

    @Override
    public void onLocationChanged(Location location) {

    }

    /**
     * Shares the service lock with the save methods. Copies activity id and icon name into the
     * track, and returns the track unchanged, possibly null, when either argument is null.
     */
    public synchronized GPXTrack applyMenuTreeNode(MenuTreeNode menuTreeNode) {
        if (track != null && menuTreeNode != null) {
            // save activity id
            track.setActivityId(menuTreeNode.getActivityId());
            // save icon name
            track.setIconName(menuTreeNode.getIconName());
        }
        return track;
    }

    /**
     * Copies the latest stats into the track first. If the previous save is still RUNNING, this
     * call starts no new save and is not queued; the copied stats stay in the track for the next
     * save.
     */
    public synchronized void saveRecordedTrack() {
        copyRecordingStats(track, recorder);
        if (saveTask == null || saveTask.getStatus() != AsyncTask.Status.RUNNING) {
            saveTask = new SaveTrackTask(this, track);
            saveTask.executeTask(new Void[0]);
        }
    }

    /**
     * Updates the track's stats from the recorder without starting a save.
     */
    public synchronized void syncTrackStats() {
        copyRecordingStats(track, recorder);
    }

    /**
     * Index 0 of the ascent/descent pair is the ascent and index 1 the descent, both cut to int.
     * The GPS timestamp is only replaced by a non-zero location time, so an earlier timestamp
     * survives a zero one.
     */
    protected static void copyRecordingStats(GPXTrack track, TrackRecorder recorder) {
        track.setRecordingTime(recorder.getRecordingTime());
        track.setMovementTime(recorder.getMovementTime());
        track.setLength(recorder.getLength());
        track.setMaxAltitude(recorder.getMaxAltitude());
        track.setMinAltitude(recorder.getMinAltitude());
        double[] ascent = recorder.getAscentDescent();
        track.setAscent((int) ascent[0]);
        track.setDescent((int) ascent[1]);
        track.setTotalAverageSpeed(recorder.getTotalAverageSpeed());
        track.setAverageSpeed(recorder.getAverageSpeed());
        track.setMaxSpeed(recorder.getMaxSpeed());
        if (recorder.getLastLocation() != null) {
            Location location = recorder.getLastLocation();
            if (location.getTime() != 0) {
                track.setGpsTimestampInMillis(location.getTime());
            }
        }
    }

}
