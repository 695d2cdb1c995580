/*
 * Runs route guidance as a bound foreground service. startGuidance loads the route once through
 * RouteLoadTask, starts the TrackRecorder and posts a notification with a stop action. Each
 * recorder track update or location change starts a RouteMatchTask against the current
 * NextCrossing. onRouteMatched stores the new result, updates the accumulated GuidanceData, and
 * pushes values to the single GuidanceUpdateListener, to the notification and to the observers
 * (speech when enabled, plus the wearable). Guidance counts as active while the recorder status is
 * not STOPPED, and stopGuidance, called directly or through the notification's stop action, ends
 * recording, the notification and the service.
 */
package de.mirorix.routeguidance;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.application.AppConfig2;
import de.mirorix.deeplink.ActivityHelper;
import de.mirorix.format.AppServices;
import de.mirorix.format.DistanceFormatter;
import de.mirorix.framework.NotificationAction;
import de.mirorix.framework.NotificationHelper;
import de.mirorix.tracking.RecorderListener;
import de.mirorix.tracking.TrackRecorder;
import de.mirorix.wearable.WearableConnection;
import de.mirorix.wearable.WearableGuidanceListener;

import com.outdooractive.framework.util.IconUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/** Führt Navigation bzw. das Routing durch, und leitet die Ergebnisse an die übergebene Activity weiter. */
public class RouteGuidanceService extends Service implements RecorderListener {

    /** Liefert die GPS-Positionen, die auf der Route abgeglichen werden. */
    private TrackRecorder locationTracker;

    /** Berechnet Entfernung bis zum nächsten Routenpunkt, und erkennt wenn der/die Benutzer/in die Route verlässt. */
    private NextCrossing routeResult;

    /**
     * Receive start, update and stop events. The list is filled only in onCreate and emptied by
     * stopGuidance, so after a stop no observer is called again by this instance.
     */
    private List<GuidanceObserver> observers;

    /** Aufsummiertes Ergebnis der Navigation. */
    private GuidanceData progressTracker;

    /** Läuft solange die Routingdaten geladen werden. Danach wird routeResult befüllt. */
    private RouteLoadTask loadTask;

    /** Hält fest ob initRoute schon ausgeführt wurde */
    private boolean initialized;

    /** Informationen, wohin geroutet werden soll. */
    private GuidanceInput routeInput;

    /**
     * The single UI receiver, set through setListener; it may be null, and each use below checks
     * for that.
     */
    private GuidanceUpdateListener listener;

    /**
     * Returned from onBind for every bind; clients cast it to LocalBinder and call getService to
     * reach this instance.
     */
    private final LocalBinder binder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The recorder reports to this service through the RecorderListener callbacks at the end
        // of the class, which drive route matching.
        locationTracker = new TrackRecorder();
        locationTracker.addListener(this);

        observers = new ArrayList<>();
        // Speech is added only when the config enables it; the wearable listener is added in every
        // case.
        if (AppConfig2.isNavigationSpeechEnabled())
            observers.add(new SpeechObserver(this));

        // Wearable Connection for Navigation support
        WearableConnection wearableConnection = WearableConnection.getInstance();
        wearableConnection.connect(this, null);
        observers.add(new WearableGuidanceListener(wearableConnection));
    }

    @Override
    public void onDestroy() {
        // Runs the full stop sequence, so the recorder and the foreground notification end
        // together with the service.
        stopGuidance();

        WearableConnection.getInstance().disconnect(this);

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only the notification's stop action is handled; a start without that extra only returns.
        if (intent.hasExtra("intent_extra_notification_action")) {
            NotificationAction action = (NotificationAction) intent.getSerializableExtra("intent_extra_notification_action");

            switch (action) {
                case STOP:
                    stopGuidance();
                    break;
            }
        }
        // START_NOT_STICKY means the system does not recreate the service on its own after the
        // process is killed.
        return START_NOT_STICKY;
    }

    public void startGuidance(Bundle bundle) {
        // Calling again while the recorder runs does nothing, so a running guidance keeps its
        // route and input.
        if (!isGuidanceActive()) {
            // Runs before initRoute, so on a first start routeInput and routeResult are still null
            // and the match step inside does nothing; only the no-GPS hint can appear.
            refreshGuidanceState();
            initRoute(bundle);
            // follows the position from now on; guidance is active while the recorder runs
            locationTracker.start();
            locationTracker.resume();


            // The notification title falls back to the A-to-B string when the input has no title;
            // icon 0 makes showNotification choose its default icon.
            String titleNotification = routeInput.getTitle();
            if (titleNotification == null) titleNotification = getString(R.string.A_nach_B);
            showNotification(titleNotification, getString(R.string.Navigation), 0);

            for (GuidanceObserver observer : observers)
                if (observer != null) observer.onGuidanceStarted();
        }
    }

    /**
     * Builds and reposts the whole foreground notification on each call. Because startForeground
     * always gets the same id, each call replaces the notification already shown. Tapping it
     * reopens RouteGuidanceActivity with the current guidance data and the fromNotification flag,
     * and CLEAR_TOP with SINGLE_TOP reuses an existing activity instead of stacking a new one.
     */
    private void showNotification(String title, String content, int resIcon) {
        String bar = routeInput.getTitle();
        if (bar == null) bar = getString(R.string.A_nach_B);
        String ticker = getString(R.string.Navigation);

        // Open activity
        Intent openIntent = new Intent(this, RouteGuidanceActivity.class);
        openIntent.putExtra("guidanceinput", routeInput.getGuidanceData());
        ActivityHelper.putHeaderText(openIntent, bar);
        openIntent.putExtra("fromNotification", true);
        openIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_UPDATE_CURRENT with a fixed request code keeps one pending intent, whose extras are
        // replaced on each rebuild.
        PendingIntent openPendingIntent = PendingIntent.getActivity(this, 2406, openIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = NotificationHelper.createNotification(this, R.drawable.ic_notify_navigation);
        builder.setTicker(ticker)
               .setContentTitle(title)
               .setContentText(content)
               .setContentIntent(openPendingIntent)
               .setWhen(0);

        // Notification action
        Intent actionIntent = new Intent(this, RouteGuidanceService.class);
        // The stop action comes back through onStartCommand as NotificationAction.STOP, which
        // calls stopGuidance.
        actionIntent.putExtra("intent_extra_notification_action", NotificationAction.STOP);
        builder.addAction(R.drawable.ic_material_close_grey, getString(R.string.Beenden),
                PendingIntent.getService(this, 2407, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        // Set visibility to public
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int color = ContextCompat.getColor(this, R.color.oa_map_icon_gray);
            builder.setVisibility(Notification.VISIBILITY_PUBLIC);

            // Only on Lollipop and later: a resIcon of 0 or less, such as the 0 passed by
            // startGuidance, becomes the navigation button icon.
            if (resIcon <= 0)
                resIcon = R.drawable.iconnav_btn_navigation;

            // From Nougat on, the large icon is tinted gray with MULTIPLY; before Nougat the gray
            // is set as the notification color and the icon stays untinted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                builder.setLargeIcon(IconUtils.getIcon(this, resIcon, new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY)));
            else {
                builder.setColor(color);
                builder.setLargeIcon(IconUtils.getIcon(this, resIcon));
            }
        }

        Notification notification = builder.build();
        startForeground(2405, notification);
    }

    /**
     * Runs the stop sequence unconditionally, even if guidance never started. Because the observer
     * list is cleared, a second call notifies none of them.
     */
    public void stopGuidance() {
        locationTracker.stop();
        stopForeground(true);
        if (listener != null)
            listener.onNavigationFinished();

        for (GuidanceObserver observer : observers)
            if (observer != null) observer.onGuidanceStopped();
        observers.clear();

        stopSelf();
    }

    public void setListener(GuidanceUpdateListener listener) {
        this.listener = listener;
    }

    public boolean isGuidanceActive() {
        // Any recorder status other than STOPPED counts as active.
        return locationTracker.getStatus() != TrackRecorder.RecorderStatus.STOPPED;
    }

    public boolean isRouteLoading() {
        // True only while the task created in initRoute is RUNNING: false before it exists and
        // after it has finished.
        return loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING;
    }

    public boolean isRouteInputComplete() {
        return routeInput != null && routeInput.isComplete();
    }

    public String getRouteTitle() {
        return routeInput != null ? routeInput.getName() : null;
    }

    /**
     * Requests a route match, then draws the route state held in routeResult for the listener;
     * without a loaded route or a listener, only the match request happens.
     */
    public void pushRouteState() {
        updateRouteMatch();

        if (routeResult != null && listener != null) {
            // Being off the matched route is shown as the no-GPS hint here, the same as in
            // onRouteMatched.
            if (!routeResult.isOnRoute())
                listener.showNoGpsSignal();

            // Map layers are drawn only when the listener reports its map ready, but
            // onMapLayoutChanged is called either way.
            if (listener.isMapReady()) {
                listener.showRouteMarkers(routeResult.getRouteMarkers());
                listener.showRoute(routeResult.getRoute());
                listener.showRemainingPolyline(routeResult.getRemainingPolyline());
                listener.showPositionMarker(routeResult.getPositionMarker());
                listener.showTraveledPolyline(routeResult.getTraveledPolyline());
            }

            listener.onMapLayoutChanged();
        }
    }

    /** Errechnet mithilfe des gespeicherten Routing-Ergebnisses herraus, wo wir uns befinden. */
    private void updateRouteMatch() {
        // Does nothing until the input is set and a route has been loaded; the recorder itself is
        // handed to the task as its only parameter.
        if (routeInput != null && locationTracker != null && routeResult != null) {
            RouteMatchTask matchTask = new RouteMatchTask(routeResult, new RouteMatchTask.RouteMatchCallback() {
                @Override
                public void onMatched(NextCrossing result) {
                    RouteGuidanceService.this.onRouteMatched(result);
                }
            });
            matchTask.start(new TrackRecorder[]{locationTracker});
        }
    }

    /**
     * A null match keeps the previous routeResult and only re-shows the summary. Otherwise the
     * order is: store the result, update the totals, show the summary, then the no-GPS state, the
     * off-route warning or the turn instructions. Observers are informed only while on route.
     */
    private void onRouteMatched(NextCrossing result) {
        if (result == null) {
            if (this.listener != null)
                this.listener.showRouteSummary(progressTracker);
        } else {
            this.routeResult = result;

            // Aufsummiertes Ergebnis aktualisieren.
            progressTracker.update(result);

            if (this.listener != null)
                this.listener.showRouteSummary(progressTracker);

            // Navigationswerte in der Ansicht aktualisieren.
            if (!this.routeResult.isOnRoute()) {
                if (this.listener != null)
                    this.listener.showNoGpsSignal();
                showNotification(getString(R.string.Achtung), getString(R.string.Kein_GPS_Signal), R.drawable.routeguidance_warning);
            } else {
                if (listener != null && listener.isMapReady()) {
                    this.listener.showPositionMarker(this.routeResult.getPositionMarker());
                    this.listener.showTraveledPolyline(this.routeResult.getTraveledPolyline());
                    this.listener.showRemainingPolyline(this.routeResult.getRemainingPolyline());
                }

                // Fehler melden, oder Navigation weiter anzeigen
                if (this.routeResult.isOffRoute()) {
                    // The off-route distance goes raw to the listener and, formatted by the unit
                    // formatter, into the notification text.
                    float distance = this.routeResult.getOffRouteDistance();
                    if (this.listener != null)
                        this.listener.showOffRouteWarning(distance);

                    String text = AppServices.getInstance(this).getUnitFormatter().formatDistance(distance);
                    showNotification(getString(R.string.Achtung) + ": " + getString(R.string.Nicht_auf_der_Route), getString(R.string.Entfernung_von_hier) + ": " + text, R.drawable.routeguidance_warning);
                } else {
                    // Informationen zur nächsten Abbiegung
                    float distanceToNextTurn = this.routeResult.getDistanceToNextTurn();
                    TurnDirection turnDirection = this.routeResult.getTurn();
                    float distanceAfterNextTurn = this.routeResult.getDistanceAfterNextTurn();
                    TurnDirection secondTurnDirection = this.routeResult.getNextTurn();

                    DistanceFormatter formatter = AppServices.getInstance(this).getUnitFormatter();
                    String text = turnDirection.getLabel(this);
                    // The notification title is the formatted distance to the next turn, its text
                    // is the turn label, and its icon is that turn's drawable.
                    showNotification(formatter.formatNavigationStep(distanceToNextTurn), text, turnDirection.getDrawableResId());

                    if (this.listener != null) {
                        // The listener gets both the next turn and the one after it, each with its
                        // distance and icon.
                        this.listener.showDistanceToNextTurn(distanceToNextTurn);
                        this.listener.showDirectionIcon(turnDirection);
                        this.listener.showDistanceAfterNextTurn(distanceAfterNextTurn);
                        this.listener.showNextDirectionIcon(secondTurnDirection);
                    }
                }

                // Speak, Wearable etc.
                for (GuidanceObserver observer : observers)
                    if (observer != null) observer.onGuidanceUpdated(this.routeResult, progressTracker);
            }
        }
    }

    /** Liest alle Zustände neu aus und aktualisiert dementsprechend die angezeigten Daten. */
    private void refreshGuidanceState() {
        // GPS-Symbol anzeigen wenn nicht navigiert wird
        if (!this.locationTracker.isRecording() && this.listener != null)
            this.listener.showNoGpsSignal();

        // Aktuelle Position holen
        updateRouteMatch();
    }

    /**
     * Runs once per service instance, because initialized is never reset; any later start reuses
     * the first routeInput and progressTracker.
     */
    private void initRoute(Bundle bundle) {
        if (!initialized) {
            initialized = true;
            routeInput = GuidanceInput.fromBundle(bundle);
            progressTracker = new GuidanceData(routeInput);

            // Routendaten laden
            if (this.listener != null)
                this.listener.showCalculatingDialog(true);
            // When loading finishes, the result becomes routeResult, the calculating dialog closes
            // and pushRouteState draws the route. Until then every match is skipped because
            // routeResult is null.
            loadTask = new RouteLoadTask(new RouteLoadTask.RouteLoadCallback() {
                @Override
                public void onLoaded(NextCrossing result) {
                    RouteGuidanceService.this.routeResult = result;
                    if (RouteGuidanceService.this.listener != null) {
                        RouteGuidanceService.this.listener.showCalculatingDialog(false);
                    }
                    RouteGuidanceService.this.pushRouteState();
                }
            });
            loadTask.start(new GuidanceInput[]{routeInput});
        }
    }

    /**
     * Status and point-count changes are ignored; only track and location updates trigger
     * matching.
     */
    @Override
    public void onRecorderStatusChanged(TrackRecorder.RecorderStatus status) {
    }

    @Override
    public void onPointCountChanged(int count) {
    }

    @Override
    public void onTrackUpdated(Vector<Location> currentLines, Location lastPoint) {
        // Position aktualisieren und Fehlerstatus anzeigen
        updateRouteMatch();
    }

    @Override
    public void onLocationChanged(Location location) {
        updateRouteMatch();
    }

    /**
     * Gives bound clients in the same process direct access to this service instance.
     */
    public class LocalBinder extends Binder {
        public RouteGuidanceService getService() {
            return RouteGuidanceService.this;
        }
    }
}
