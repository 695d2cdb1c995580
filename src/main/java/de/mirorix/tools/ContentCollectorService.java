/*
 * Runs the collecting in the background. A plain start intent resolves the collector into an
 * object set, saved ids and goals, loads the elements through a Basket and binds LocalService with
 * a geofence request for the elements not yet collected. Each reached element is added to the
 * collected ids saved in AppSettings, tracking is rebuilt without it, and the bound listener, or
 * else a reopened collector screen, learns when a goal is hit. While no listener is attached the
 * service runs in the foreground with a notification whose actions return to onStartCommand as
 * "notification_action" extras.
 */
package de.mirorix.tools;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.application.AppSettings;
import de.mirorix.application.MyApplication;
import de.mirorix.deeplink.DeepLinkIntentFactory;
import de.mirorix.deeplink.LinkParams;
import de.mirorix.framework.NotificationHelper;
import de.mirorix.images.DetailListParams;
import de.mirorix.images.ObjectSetDefinition;
import de.mirorix.location.LocalService;
import de.mirorix.location.LocationRequest;
import de.mirorix.location.LocationRequest.LocationListener;
import de.mirorix.location.LocationServiceConnection;
import de.mirorix.objects.TourOrPoi;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Verwaltet Hintergrundprozesse für den Content Collector.
 * Lädt die Liste der zu sammelnden Inhalte nach und sucht mit im Hintergrund laufendem
 * LocationService nach Treffpunkten.
 * Falls kein Listener mehr mit dem Service verbunden ist,
 * wird automatisch eine entsprechende Notification angezeigt.
 */
public class ContentCollectorService extends Service
        implements LocationListener {

    /**
     * The ids double as PendingIntent request codes, so each action keeps its own PendingIntent
     * and FLAG_UPDATE_CURRENT does not overwrite the others.
     */
    private enum NotificationAction {
        OPEN_COLLECTOR      (1),
        OPEN_RAFFLE         (2),
        STOP                (3);

        private int id;

        NotificationAction(int id) {
            this.id = id;
        }

        public int getId(){
            return this.id;
        }
    }

    /**
     * Set in onStartCommand and cleared in onDestroy; the activity reads it to decide on its
     * intro.
     */
    public static boolean running = false;

    private final LocalBinder binder = new LocalBinder();

    private String collectorName;
    private String collectorUri;
    private ObjectSetDefinition objectSetDefinition;
    /**
     * With more than one goal, each is an exact count to hit; with one goal, its value is a
     * minimum; with none, one element is enough.
     */
    private ArrayList<Integer> goals;
    /**
     * Ids collected so far, loaded from and saved to AppSettings for each object set.
     */
    private Set<String> collectedIds;
    /**
     * All loaded elements, collected or not; the geofences are built from the uncollected ones.
     */
    private List<TourOrPoi> collectedList;
    private Basket loader;
    private LocationServiceConnection locationConnection;
    /**
     * Set by a bound client through setListener and cleared in onUnbind.
     */
    private CollectorListener listener;

    @Override
    public IBinder onBind(Intent intent) {
        // A bound client shows progress on screen, so the foreground notification is removed.
        stopForeground(true);
        return binder;
    }

    @Override
    public void onRebind(Intent intent) {
        stopForeground(true);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        listener = null;
        updateForegroundNotification();
        // Returning true makes the system call onRebind, not onBind, when clients bind again
        // later.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The base result lets the system restart the service, and a restart may deliver a null
        // intent, hence the null check below.
        final int result = super.onStartCommand(intent, flags, startId);

        running = true;

        if (intent != null) {
            collectorName = intent.getStringExtra("collector_name");
            collectorUri = intent.getStringExtra("collector_uri");

            // Action intents also carry name and URI, so the fields above are set before the
            // action runs.
            if (intent.hasExtra("notification_action")) {
                final NotificationAction action =
                        NotificationAction.valueOf(intent.getStringExtra("notification_action"));
                switch (action) {
                    case OPEN_COLLECTOR:
                        openCollector(false);
                        // Closes the notification shade after an action was tapped.
                        sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                        break;

                    case OPEN_RAFFLE:
                        openCollector(true);
                        sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                        break;

                    case STOP:
                        // onDestroy then releases tracking and the loader.
                        stopSelf();
                        break;
                }
            } else {
                // A start without an action initialises everything again: object set, saved ids
                // and goals come from the deep-link intent built for the name and URI.
                Intent detailIntent = new DeepLinkIntentFactory().createIntent(this, collectorName, collectorUri);

                objectSetDefinition = detailIntent.getParcelableExtra("objectSetDefinition");
                collectedIds = AppSettings.getInstance().getCollectedIds(objectSetDefinition);
                goals = detailIntent.getIntegerArrayListExtra("collector_goals");

                updateForegroundNotification();
                startLoading();
            }
        }

        return result;
    }

    @Override
    public void onDestroy() {
        running = false;
        stopLocationTracking();
        if (loader != null) {
            loader.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onPoiReached(TourOrPoi poi) {
        // Ids are saved after every hit, so a restart keeps the progress.
        if (!collectedIds.contains(poi.getId())) {
            collectedIds.add(poi.getId());
        }

        AppSettings.getInstance().saveCollectedIds(objectSetDefinition, collectedIds);
        updateForegroundNotification();
        // Tracking is rebuilt so that the reached element leaves the geofence set.
        startLocationTracking();

        if (listener != null) {
            listener.onElementCollected(poi);
        }

        // With no listener, the collector screen opens only if the main activity is running, with
        // the raffle form when the raffle is reached.
        if (isGoalReached()) {
            if (listener != null) {
                listener.onGoalReached();
            } else if (MyApplication.isMainActivityRunning()) {
                openCollector(isRaffleReached());
            }
        }
    }

    public void setListener(CollectorListener listener) {
        this.listener = listener;
    }

    public void resetOrReload() {
        // With "resetAfterMailSent=true" in the URI's params, collecting starts over: the ids are
        // cleared in memory, every element's flag is recomputed to false, the empty set is saved
        // and the listener empties its list. Otherwise only the saved ids are cleared and the ids
        // in memory stay.
        final String params = (collectorUri != null) ? LinkParams.getValue(collectorUri) : null;
        if (params != null && params.contains("resetAfterMailSent=true")) {
            collectedIds.clear();
            markCollected(collectedList);
            AppSettings.getInstance().saveCollectedIds(objectSetDefinition, collectedIds);
            if (listener != null) {
                listener.onListCleared();
            }
        } else {
            AppSettings.getInstance().clearCollectedIds(objectSetDefinition);
        }
    }

    public boolean isRaffleReached() {
        final int numCollected = collectedIds.size();
        final int maxCount = AppSettings.getInstance().getMaxCount(objectSetDefinition);
        // With several goals, the raffle opens for any goal that is reached and still above the
        // stored maxCount. Example: goals [3, 6], maxCount 3; 6 collected passes at 6 (6 >= 6, 3 <
        // 6), so true; 4 collected fails at 3 (3 is not < 3) and at 6, so false.
        if (goals != null && goals.size() > 1) {
            for (int goal : goals) {
                if ((numCollected >= goal) && (maxCount < goal)) {
                    return true;
                }
            }
            return false;
        } else {
            // With one goal or none, the goal must be reached and more must be collected than
            // maxCount.
            return isGoalReached() && (numCollected > maxCount);
        }
    }



    private boolean isGoalReached() {
        final int numCollected = collectedIds.size();
        if (goals != null && goals.size() > 1) {
            // Exact match: goals [3, 6] with 4 collected gives false, and with 6 collected gives
            // true.
            return goals.contains(numCollected);
        } else {
            // Example: goals [5] needs at least 5; no goals needs at least 1.
            int min = (goals != null && goals.size() > 0) ? goals.get(0) : 1;
            return (numCollected >= min);
        }
    }

    private void startLoading() {
        collectedList = new ArrayList<>();

        final DetailListParams params = new DetailListParams();
        // Ids are joined with commas for an id list; otherwise category and filter are used; with
        // neither, the params keep their defaults.
        if (objectSetDefinition.hasObjectIds()) {
            params.setListType(DetailListParams.ListType.OBJECT_ID_LIST).setObjectIdList(android.text.TextUtils.join(",", objectSetDefinition.getObjectIds()));
        } else if (objectSetDefinition.hasCategory()) {
            params.setListType(DetailListParams.ListType.CATEGORY).addFilter(objectSetDefinition.getCategory())
                    .addFilter(objectSetDefinition.getFilter());
        }

        loader = new Basket(this);
        loader.addListener(new Basket.Listener() {
            @Override
            public void onFinished() {
                // When the loader is finished, the service stops itself, and onDestroy ends
                // tracking.
                stopSelf();
            }

            @Override
            public void onLoaded(Set<TourOrPoi> list) {
                // Flags are set from the ids before the elements are added and passed on, so lists
                // show the collected state.
                markCollected(list);
                collectedList.addAll(list);
                startLocationTracking();

                if (listener != null) {
                    listener.onElementsLoaded(list);
                }
            }
        });
        loader.load(params);
    }

    private void openCollector(boolean showRaffleForm) {
        Intent intent = new DeepLinkIntentFactory().createIntent(this, collectorName, collectorUri);
        // "openintro" false keeps the intro from showing again; the activity consumes "openraffle"
        // after its next load.
        intent.putExtra("openintro", false);
        intent.putExtra("openraffle", showRaffleForm);
        intent.putExtra("launchedFromNotification", !MyApplication.isMainActivityRunning());

        // Starting an activity from a service needs NEW_TASK; CLEAR_TOP brings an existing
        // collector screen to the front.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        startActivity(intent);
    }

    private void updateForegroundNotification() {
        if (listener == null) {
            // The count comes from AppSettings for an object set resolved again from the deep
            // link, not from the ids in memory.
            final Intent detailIntent = new DeepLinkIntentFactory().createIntent(this, collectorName, collectorUri);
            final ObjectSetDefinition objectSetDefinition = detailIntent.getParcelableExtra("objectSetDefinition");
            final Set<String> params = AppSettings.getInstance().getCollectedIds(objectSetDefinition);

            // The fixed id makes each call replace the same notification.
            startForeground(34125, buildNotification(collectorName, params.size()));
        } else {
            stopForeground(true);
        }
    }

    @SuppressWarnings("deprecation")
    private Notification buildNotification(String title, int collectedCount) {
        final NotificationCompat.Builder builder = NotificationHelper.createNotification(getApplicationContext(), R.drawable.ic_notify_collector);
        builder.setContentTitle(title).setContentText(getString(R.string.Bisher_gesammelt) + ": " + collectedCount);

        // Tapping the notification opens either the raffle form or the collector screen, depending
        // on raffle state.
        if (isRaffleReached()) {
            builder.setContentIntent(buildActionIntent(NotificationAction.OPEN_RAFFLE));
            builder.setContentInfo(getString(R.string.Zum_Gewinnspiel));
        } else {
            builder.setContentIntent(buildActionIntent(NotificationAction.OPEN_COLLECTOR));
            builder.setContentInfo(getString(R.string.Zum_Oeffnen_beruehren));
        }

        // Every notification has a stop action that comes back to onStartCommand as STOP.
        builder.setWhen(0).addAction(
                R.drawable.ic_material_close_black, getString(R.string.Beenden),
                buildActionIntent(NotificationAction.STOP));

        return builder.build();
    }

    private PendingIntent buildActionIntent(NotificationAction action) {
        Intent intent = new Intent(this, ContentCollectorService.class);
        intent.putExtra("notification_action", action.name());
        // Name and URI travel with the action because onStartCommand overwrites its fields from
        // them.
        intent.putExtra("collector_uri", collectorUri);
        intent.putExtra("collector_name", collectorName);
        return PendingIntent.getService(this, action.getId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }




    //
    // Location
    //

    private void startLocationTracking() {
        // Any earlier binding is released first, so only one request is active.
        stopLocationTracking();

        // Only uncollected elements are watched; the radius is 100 by default and 20 for one
        // package.
        LocationRequest request = new LocationRequest(filterUncollected(collectedList));
        request.setRadius(100);

        // Für diese App etwas kleinerer Geofence aktivieren
        if ("com.outdooractive.buhi".equals(getPackageName())) {
            request.setRadius(20);
        }

        request.setTitle(getString(R.string.gesammelt));
        request.setIconResId(R.drawable.ic_notify_collector_reached_content);
        request.setLocationListener(this);

        locationConnection = new LocationServiceConnection(this, request);
        // BIND_AUTO_CREATE creates LocalService if needed; the connection hands it the request.
        bindService(new Intent(this, LocalService.class), locationConnection, BIND_AUTO_CREATE);
    }

    private Set<TourOrPoi> filterUncollected(List<TourOrPoi> objects) {
        Set<TourOrPoi> result = new HashSet<>();

        for (int i = 0; i < objects.size(); i++) {
            TourOrPoi obj = objects.get(i);
            // Null entries are skipped, and so are collected ids.
            if (obj != null && !collectedIds.contains(obj.getId())) {
                result.add(obj);
            }
        }

        return result;
    }

    private void markCollected(Collection<TourOrPoi> objects) {
        for (TourOrPoi object : objects) {
            // Sets each flag to true or false, so it also clears flags after a reset.
            object.setCollected(collectedIds.contains(object.getId()));
        }
    }

    private void stopLocationTracking() {
        // A binding that has not connected yet is released as well.
        if (locationConnection != null) {
            // A binding that has not connected yet is released as well.
            locationConnection.unbind();
            locationConnection = null;
        }
    }




    /**
     * Gives clients in the same process direct access to the service instance.
     */
    public class LocalBinder extends Binder {
        public ContentCollectorService getService() {
            return ContentCollectorService.this;
        }
    }
}
