/*
 * Runs a geo game in the background. loadGame fetches the game, starts its session and advances
 * station by station. advanceToNextStation loads the current or next station through a Basket,
 * shows a foreground notification for it, and binds LocalService with a radius-50 request around
 * it. Reaching a station marks it in the session, vibrates and refreshes the notification.
 * Notification taps return as start commands that either notify bound listeners or open a detail
 * screen. The stop action, a finished session or a failed load resets all state and ends the
 * service.
 */
package de.mirorix.tools;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;

import com.outdooractive.concurrent.tasks.Tasks;
import com.outdooractive.concurrent.tasks.WorkerTask;

import de.mirorix.activities.DetailsTabActivity;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.api.OfflineDataManager;
import de.mirorix.application.AppSettings;
import de.mirorix.application.GameSession;
import de.mirorix.application.MyApplication;
import de.mirorix.images.DetailListParams;
import de.mirorix.framework.NotificationHelper;
import de.mirorix.location.LocalService;
import de.mirorix.location.LocationRequest;
import de.mirorix.location.LocationServiceConnection;
import de.mirorix.objects.GeoGame;
import de.mirorix.objects.TourOrPoi;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class GeoGamingService extends Service implements LocationRequest.OnPoiReachedListener {

    /**
     * Returned on every bind; it gives in-process clients the service instance itself.
     */
    private final LocalBinder binder = new LocalBinder();

    private GameSession gameSession;
    /**
     * Bound clients to notify. addListener skips duplicates, and resetGame empties the list.
     */
    private List<GameStateListener> listeners;

    /**
     * gameId, stationId, game and gameSession are set while a game runs and are cleared together
     * in resetGame. A null gameId means no game is running.
     */
    private String gameId;
    private String stationId;
    private GeoGame game;
    private LocationServiceConnection locationConnection;

    /**
     * Each code serves as the request code of its PendingIntent, so the three action intents stay
     * distinct and FLAG_UPDATE_CURRENT only refreshes extras of the same action.
     */
    private enum GameNotificationAction {
        OPEN_TOUR(1),
        OPEN_STATION(2),
        STOP(3);

        private int code;

        GameNotificationAction(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks for onRebind when clients bind again after all have unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        listeners = new ArrayList<>();
    }

    protected void loadGame(final String id) {

        // Starting itself keeps the service alive after clients unbind, until stopSelf.
        startService(new Intent(this, GeoGamingService.class));

        final GeoGamingService service = this;
        Tasks.execute(new Tasks.Worker() {
            @Override
            public Object doWork(WorkerTask workerTask) {
                return fetchGame(workerTask);
            }

            public GeoGame fetchGame(WorkerTask<Void, Void, GeoGame> workerTask) {
                OfflineDataManager dataManager = OfflineDataManager.getInstance(service);
                return dataManager.getGeoGame(id);
            }
        }, new Tasks.Callback<GeoGame>() {
            @Override
            public void onResult(GeoGame game) {
                // An unknown game or a failed fetch starts no session; the service ends.
                if (game == null) {
                    stopSelf();
                    return;
                }
                gameId = id;
                GeoGamingService.this.game = game;

                // Gets the session stored for this game id and starts it before the first station
                // is loaded.
                gameSession = AppSettings.getGameSession(gameId);
                gameSession.start();
                advanceToNextStation();
            }
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        int result = super.onStartCommand(intent, flags, startId);
        // Ignores plain starts, including the one from loadGame, and any action that arrives when
        // no game is running.
        if (intent == null || gameId == null || intent.hasExtra("notification_action") == false) {
            return result;
        }

        // Turns the name stored by buildActionIntent back into the constant.
        GameNotificationAction action = GameNotificationAction.valueOf(intent.getStringExtra("notification_action"));

        // Close the Android Status Bar as well.
        sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

        // When listeners are bound, the open actions are left to them; when none are bound, the
        // service opens the detail screen itself.
        switch (action) {
            case OPEN_TOUR:
                if (!listeners.isEmpty()) {
                    for (GameStateListener l : listeners) {
                        if (l != null) {
                            l.onOpenTour();
                        }
                    }
                } else {
                    openTourDetails();
                }
                break;

            case OPEN_STATION:
                if (!listeners.isEmpty()) {
                    for (GameStateListener l : listeners) {
                        if (l != null) {
                            l.onStationReached();
                        }
                    }
                } else {
                    openStationDetails();
                }
                break;
            case STOP:
                // Resetting first lets listeners learn of the stop. Returning here skips the
                // station reload below.
                this.resetGame();
                stopForeground(true);
                stopSelf();
                return result;
            default:
                break;
        }
        // Both open actions reload the station once, after their listeners.
        advanceToNextStation();
        return result;
    }

    protected void resetGame() {
        stopLocationTracking();

        // A session that already finished is not stopped again.
        if (gameSession != null && !gameSession.isFinished()) {
            gameSession.stop();
        }

        // A copy, since a listener may remove itself when told the game stopped.
        for (GameStateListener l : new ArrayList<>(listeners)) {
            if (l != null) {
                l.onGameStopped();
            }
        }

        // After the stop notice every listener is dropped, so a new game needs them to register
        // again.
        listeners.clear();

        game = null;
        gameId = null;
        stationId = null;
        gameSession = null;
    }

    @Override
    public void onDestroy() {
        resetGame();
        super.onDestroy();
    }

    @Override
    public void onPoiReached(TourOrPoi matchedPoi) {
        // The session is marked before the notification is rebuilt, because buildNotification
        // reads the session state to pick its form.
        gameSession.markStationReached();
        vibrate(1500);

        updateNotification(matchedPoi);

        for (GameStateListener l : listeners) {
            if (l != null) {
                l.onStationReached();
            }
        }
    }

    public String getGameId() {
        return gameId;
    }

    public void addListener(final GameStateListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(final GameStateListener listener) {
        listeners.remove(listener);
    }

    private void vibrate(final long duration) {
        Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // Devices without a vibrator are skipped.
        if (v.hasVibrator()) {
            v.vibrate(duration);
        }
    }

    /**
     * synchronized on the service, so this body never runs twice at once. The Basket load finishes
     * later, in its listener.
     */
    protected synchronized void advanceToNextStation() {
        // True when moving on to a new station; only then do listeners get onNextStation after the
        // load.
        boolean isCurrentStationMatched = true;

        // A finished session ends the game instead of loading a station.
        if (gameSession.isFinished()) {
            resetGame();
            stopForeground(true);
            stopSelf();
            return;
        }

        stationId = gameSession.getCurrentStationId();

        // Move on to the next station once the current one is completed.
        if (stationId == null || gameSession.isStationCompleted(stationId)) {
            // When no station is set yet, null is passed to getNextStationId.
            stationId = game.getNextStationId(stationId);
        } else {
            isCurrentStationMatched = false;
        }

        final boolean doNotify = isCurrentStationMatched;
        final GeoGamingService service = this;
        Basket basket = new Basket(this);
        basket.setListener(new Basket.LoadListener() {
            @Override
            public void onFailed() {
                service.resetGame();
                stopForeground(true);
                stopSelf();
            }

            @Override
            public void onLoaded(Set<TourOrPoi> tours) {
                // Tracking starts for the loaded set before the emptiness check below.
                startLocationTracking(tours);
                Iterator<TourOrPoi> iterator = tours.iterator();
                if (iterator.hasNext()) {
                    // Only a station that actually loaded is stored as current.
                    gameSession.setCurrentStationId(stationId);
                    updateNotification(iterator.next());

                    if (doNotify) {
                        for (GameStateListener l : listeners) {
                            if (l != null) {
                                l.onNextStation();
                            }
                        }
                    }
                } else {
                    // With no station loaded the service stops, and onDestroy then resets the
                    // game.
                    stopForeground(true);
                    stopSelf();
                }
            }
        });
        DetailListParams params = new DetailListParams();
        params.setType(DetailListParams.ListType.OBJECT_ID_LIST).setIds(stationId);
        basket.load(params);
    }

    private void updateNotification(TourOrPoi station) {
        if (station != null) {
            // Fixed id 34121, so each call replaces the same notification.
            startForeground(34121, buildNotification(station));
        } else {
            stopForeground(true);
            stopSelf();
        }
    }

    private void openTourDetails() {
        Intent detailIntent = new Intent(this, DetailsTabActivity.class);
        detailIntent.putExtra("ooi", game.getRelatedTour());
        detailIntent.putExtra("startTabKey", "map");
        detailIntent.putExtra("start_game", true);
        detailIntent.putExtra("game_id", gameId);
        detailIntent.putExtra("launchedFromNotification", !MyApplication.isMainActivityRunning());
        detailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(detailIntent);
    }

    private void openStationDetails() {
        Intent detailIntent = new Intent(this, DetailsTabActivity.class);
        detailIntent.putExtra("ooi", gameSession.getCurrentStation());
        detailIntent.putExtra("game_id", gameId);
        detailIntent.putExtra("launchedFromNotification", !MyApplication.isMainActivityRunning());
        detailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        startActivity(detailIntent);
    }

    private Notification buildNotification(TourOrPoi station) {
        NotificationCompat.Builder builder = null;
        // On the way, tapping opens the tour; at a station, tapping opens that station.
        if (gameSession.isOnWayToStation()) {
            builder = NotificationHelper.createNotification(getApplicationContext(), R.drawable.ic_notify_geogame);
            builder
                    .setContentTitle(game.getTitle())
                    .setContentText(getString(R.string.Naechste_Station) + ": " + station.getTitle())
                    .setContentIntent(buildActionIntent(GameNotificationAction.OPEN_TOUR));
        } else if (gameSession.isAtStation()) {
            builder = NotificationHelper.createNotification(getApplicationContext(), R.drawable.ic_notify_geogame_reached_station);
            builder
                    .setContentTitle(station.getTitle())
                    .setContentText(getString(R.string.Zum_Quiz))
                    .setContentIntent(buildActionIntent(GameNotificationAction.OPEN_STATION));
        }

        builder
                .setWhen(0)
                .addAction(R.drawable.ic_material_close_black, getString(R.string.Beenden), buildActionIntent(GameNotificationAction.STOP));

        return builder.build();
    }

    private PendingIntent buildActionIntent(GameNotificationAction action) {
        Intent i = new Intent(this, GeoGamingService.class);
        i.putExtra("notification_action", action.name());
        i.putExtra("game_id", gameId);
        return PendingIntent.getService(this, action.getCode(), i, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void startLocationTracking(Set<TourOrPoi> stations) {
        // Any previous binding is released first, so only one request stays bound.
        stopLocationTracking();
        LocationRequest request = new LocationRequest(stations);
        request.setRadius(50);
        request.enable();
        request.setListener(this);
        locationConnection = new LocationServiceConnection(this, request);
        // BIND_AUTO_CREATE creates LocalService if it is not running.
        bindService(new Intent(this, LocalService.class), locationConnection, Context.BIND_AUTO_CREATE);
    }

    private void stopLocationTracking() {
        // A binding that has not connected yet is released as well.
        if (locationConnection != null) {
            locationConnection.disconnect();
            locationConnection = null;
        }
    }

    public class LocalBinder extends Binder {
        public GeoGamingService getService() {
            return GeoGamingService.this;
        }
    }
}
