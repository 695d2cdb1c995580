/*
 * Runs one-off upgrade steps on stored app data (favorites, planned tours, tracks, cache, track
 * re-import) in a background task while the service sits in the foreground.
 * startConversionIfNeeded either marks every step done for a fresh install or computes the pending
 * steps with buildConversionBundle and starts the service with those flags as extras.
 * onStartCommand copies the flags into a Boolean array that doInBackground reads by position, and
 * each finished step sets its flag in the conversion settings. When the task ends, the service
 * stops itself, recomputes the pending steps and checks free space. A warning goes to a bound
 * listener, or to a notification if no listener handles it.
 */
package de.mirorix.api;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.outdooractive.concurrent.tasks.AsyncTaskBase;
import de.mirorix.actions.DebugLog;
import de.mirorix.activities.BaseActivity;
import de.mirorix.activities.MainActivity;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.application.AppConfig2;
import de.mirorix.application.AppSettings;
import de.mirorix.format.AppServices;
import de.mirorix.framework.Connectivity;
import de.mirorix.framework.NotificationHelper;

import java.util.Locale;

/**
 * Compatibility service is for app-backwards compatibility.
 */
public class CompatibilityService extends Service {

    /**
     * Callback for an in-process client that binds through LocalBinder; onConversionStarted fires
     * from onPreExecute and onConversionFinished from finishConversion.
     */
    public interface ConversionListener {
        public void onConversionStarted();

        /**
         * Should return true when the client has shown the title and message itself, which
         * suppresses the notification; title and message are both null unless the low-space
         * warning applies.
         */
        public boolean onConversionFinished(String title, String message);
    }

    /**
     * One binder instance serves every bind; it hands out this service object directly, so only
     * clients in the same process can use it.
     */
    private final LocalBinder binder = new LocalBinder();

    /**
     * Read by the task callbacks when they fire, so a listener set or cleared mid-conversion
     * changes who is told about the result.
     */
    private ConversionListener listener;

    /**
     * Holds the most recent task; isConversionRunning reads it to refuse a second APPLY_CONVERSION
     * request while one is running.
     */
    private AsyncTaskBase<Boolean, Void, Void> conversionTask;

    /**
     * Lets a bound client reach setListener and isConversionRunning on the running service
     * instance.
     */
    public class LocalBinder extends Binder {
        public CompatibilityService getService() {
            return CompatibilityService.this;
        }
    }

    /**
     * Passing null detaches the client; the finish result then falls back to a notification when a
     * warning exists.
     */
    public void setListener(ConversionListener l) {
        this.listener = l;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Intents with any other action, and requests arriving while a conversion runs, are
        // dropped and the service keeps its current state.
        if (intent.getAction() != null && intent.getAction().equals("de.mirorix.intent.action.APPLY_CONVERSION") && !isConversionRunning()) {
            // Each extra defaults to false, so a step whose flag is missing from the intent is
            // skipped.
            boolean convert_favs = intent.getBooleanExtra("convert_favs", false);
            boolean convert_planned_tours = intent.getBooleanExtra("convert_planned_tours", false);
            boolean convert_tracks = intent.getBooleanExtra("convert_tracks", false);
            boolean convert_cache = intent.getBooleanExtra("convert_cache", false);
            boolean re_import_tracks = intent.getBooleanExtra("re_import_tracks", false);

            // With no step requested there is nothing to do, so the else branch stops the service
            // at once.
            if (convert_favs || convert_planned_tours || convert_tracks || convert_cache || re_import_tracks) {
                // The task's Boolean parameters are the five flags in a fixed order: favorites,
                // planned tours, tracks, cache, re-import.
                conversionTask = new AsyncTaskBase<Boolean, Void, Void>() {

                    @Override
                    protected void onPreExecute() {
                        // Called before the background work begins, giving a bound screen a chance
                        // to show progress.
                        if (listener != null) {
                            listener.onConversionStarted();
                        }

                        final Intent intent = new Intent(CompatibilityService.this, MainActivity.class);
                        final PendingIntent pendingIntent = PendingIntent.getActivity(CompatibilityService.this,
                                240512, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                        // Promotes the service to the foreground with a notification that reopens
                        // MainActivity; the id 240511 is reused later for the low-space
                        // notification.
                        startForeground(240511, NotificationHelper.createNotification(CompatibilityService.this, R.drawable.ic_notify_database)
                                .setContentTitle(getString(R.string.app_name))
                                .setContentText(getString(R.string.Datenstruktur_wird_optimiert_))
                                .setContentIntent(pendingIntent)
                                .build());
                    }

                    @Override
                    protected Void doInBackground(Boolean... l) {
                        // Steps run strictly in array order; each settings flag is set after its
                        // step returns, so a later buildConversionBundle sees it as done.
                        if (l[0]) {
                            ConversionSteps.convertFavorites(CompatibilityService.this);
                            AppSettings.getConversionSettings().setFavsConverted(true);
                        }

                        if (l[1]) {
                            ConversionSteps.convertPlannedTours(CompatibilityService.this);
                            AppSettings.getConversionSettings().setPlannedToursConverted(true);
                        }

                        // Track conversion needs the network; when offline it is skipped and its
                        // flag stays unset, leaving it pending for a later start.
                        if (l[2] && Connectivity.isOnline(CompatibilityService.this)) {
                            boolean result = ConversionSteps.convertTracks(CompatibilityService.this);
                            // Only this step reports success; on false the flag stays unset and
                            // the conversion is attempted again next time.
                            if (result) {
                                AppSettings.getConversionSettings().setTracksConverted(true);
                            }
                        }

                        // Indexes 3 and 4 must stay in step with the order of the array built in
                        // onStartCommand.
                        if (l[3]) {
                            ConversionSteps.convertCache(CompatibilityService.this);
                            AppSettings.getConversionSettings().setCacheConverted(true);
                        }

                        // Re-import also needs the network, and unlike track conversion its flag
                        // is set regardless of what the step did.
                        if (l[4] && Connectivity.isOnline(CompatibilityService.this)) {
                            ConversionSteps.reImportTracks(CompatibilityService.this);
                            AppSettings.getConversionSettings().setTracksReImported(true);
                        }

                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        finishConversion(result);
                    }

                    // Runs once the background work has returned; ends the foreground state and
                    // the service, then decides whether to warn the user about storage.
                    protected void finishConversion(Void voi) {
                        // true removes the progress notification, so the notification posted below
                        // with the same id appears as a new one.
                        stopForeground(true);
                        stopSelf();

                        String title = null;
                        String message = null;

                        // A non-null bundle here means some step is still pending after this run;
                        // only then is free space checked and a warning built.
                        Bundle compatibilityBundle = buildConversionBundle(CompatibilityService.this);
                        if (compatibilityBundle != null) {
                            long availableSpace = ConversionSteps.getFreeSpace(CompatibilityService.this);
                            // Example: if some step is still pending and hasEnoughSpace rejects
                            // the measured bytes, the title becomes the low-space string and the
                            // message embeds the formatted free size.
                            if (!ConversionSteps.hasEnoughSpace(availableSpace)) {
                                title = getString(R.string.Zu_wenig_Speicherplatz);
                                message = String.format(Locale.GERMAN,
                                        getString(R.string.Clear_Storage_Hint),
                                        AppServices.getInstance(CompatibilityService.this).getFormatter().formatFileSize(availableSpace).format());
                            }
                        }

                        // Short-circuits: with no listener, handled is false without calling
                        // anything.
                        boolean handled = listener != null && listener.onConversionFinished(title, message);
                        // A notification is posted only when a warning exists and no listener
                        // claimed it.
                        if (!handled && title != null && message != null) {
                            Intent intent = new Intent(CompatibilityService.this, MainActivity.class);
                            PendingIntent pendingIntent = PendingIntent.getActivity(CompatibilityService.this,
                                    240512, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                            NotificationCompat.Builder builder = NotificationHelper.createNotification(getApplicationContext(), R.drawable.ic_notify_database)
                                    .setDefaults(Notification.DEFAULT_ALL)
                                    .setWhen(System.currentTimeMillis())
                                    .setAutoCancel(true)
                                    .setContentTitle(title)
                                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                                    .setContentIntent(pendingIntent);

                            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(CompatibilityService.this);
                            // Same id as the foreground notification, which stopForeground already
                            // removed, so the warning takes its place in the shade.
                            notificationManager.notify(240511, builder.build());
                        }
                    }
                };

                // Array order defines the l[0]..l[4] indexes read in doInBackground.
                conversionTask.start(new Boolean[]{convert_favs, convert_planned_tours, convert_tracks, convert_cache,
                        re_import_tracks});
            } else {
                // Nothing requested, so the service ends without going to the foreground.
                stopSelf();
            }
        }

        // The service is not recreated by the system if killed; a fresh start comes only from
        // startConversionIfNeeded.
        return Service.START_NOT_STICKY;
    }

    /**
     * Only the RUNNING status counts; a task that has not begun or has finished allows a new
     * conversion.
     */
    public boolean isConversionRunning() {
        return conversionTask != null && conversionTask.getStatus() == AsyncTask.Status.RUNNING;
    }

    /**
     * Works out which steps are still pending from settings, app features and connectivity;
     * returns null when none are, otherwise a bundle whose keys match the extras read in
     * onStartCommand.
     */
    private static Bundle buildConversionBundle(Context context) {
        boolean convertFavs = !AppSettings.getConversionSettings().isFavsConverted();
        boolean convertPlannedTours = AppConfig2.hasTourPlanner() && !AppSettings.getConversionSettings().isPlannedToursConverted();
        // The two network steps count as pending only when the device is online, so an offline
        // device yields no bundle for them.
        boolean convertTracks = AppConfig2.hasTrackRecorder() && !AppSettings.getConversionSettings().isTracksConverted() && Connectivity.isOnline(context);
        boolean convertCache = AppConfig2.getDefaultPrefs().isCacheAllowed()
                && AppSettings.getCacheSettings().isCacheEnabled()
                && !AppSettings.getConversionSettings().isCacheConverted();
        boolean reImportTracks = AppConfig2.hasTrackRecorder() && !AppSettings.getConversionSettings().isTracksReImported()
                && Connectivity.isOnline(context);

        DebugLog.logDebug(ConversionSteps.class,
                "Compatibility: " + "shouldConvertFavs==" + convertFavs + ", " + "shouldConvertPlannedTours=="
                        + convertPlannedTours + ", " + "shouldConvertTracks==" + convertTracks + ", " + "shouldConvertCache=="
                        + convertCache + ", " + "shouldReImportTracks==" + reImportTracks);

        // Null rather than an empty bundle lets callers test "nothing to do" with a null check.
        Bundle bundle = null;
        if (convertFavs || convertPlannedTours || convertTracks || convertCache || reImportTracks) {
            bundle = new Bundle();
            bundle.putBoolean("convert_favs", convertFavs);
            bundle.putBoolean("convert_planned_tours", convertPlannedTours);
            bundle.putBoolean("convert_tracks", convertTracks);
            bundle.putBoolean("convert_cache", convertCache);
            bundle.putBoolean("re_import_tracks", reImportTracks);
        }
        return bundle;
    }

    /**
     * True for an upgraded install with a track recorder whose track conversion or re-import is
     * still pending while the device is offline, i.e. when the network-dependent steps cannot run
     * now.
     */
    public static boolean needsConversion(Context context, boolean isVirgin) {
        return !isVirgin && AppConfig2.hasTrackRecorder()
                && ((!AppSettings.getConversionSettings().isTracksConverted()
                || !AppSettings.getConversionSettings().isTracksReImported()) && !Connectivity.isOnline(context));
    }

    /**
     * Entry point for activities; either marks every step done or starts the service with the
     * steps still pending.
     */
    public static void startConversionIfNeeded(BaseActivity activity, boolean isVirgin) {
        // A fresh install has no old data, so all five flags are set at once and no service is
        // started.
        if (isVirgin) {
            AppSettings.getConversionSettings().setFavsConverted(true);
            AppSettings.getConversionSettings().setPlannedToursConverted(true);
            AppSettings.getConversionSettings().setTracksConverted(true);
            AppSettings.getConversionSettings().setCacheConverted(true);
            AppSettings.getConversionSettings().setTracksReImported(true);
            DebugLog.logDebug(ConversionSteps.class, "Compatibility: app is virgin -> skip conversion");
        } else {
            // When nothing is pending the bundle is null and no service is started.
            Bundle bundle = CompatibilityService.buildConversionBundle(activity);

            if (bundle != null) {
                Intent compatibilityServiceIntent = new Intent(activity, CompatibilityService.class);
                compatibilityServiceIntent.setAction("de.mirorix.intent.action.APPLY_CONVERSION");
                compatibilityServiceIntent.putExtras(bundle);
                activity.startService(compatibilityServiceIntent);
            }
        }
    }
}
