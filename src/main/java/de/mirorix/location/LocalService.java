/*
 * Bound service that clients reach through LocalBinder to register LocationRequests. While at
 * least one request is registered, it listens to the shared LocationTracker. Each reported fix
 * goes to every request's match. Each newly reached point posts a notification that opens
 * DetailsTabActivity with the point and also calls the request's listener.
 */
package de.mirorix.location;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import de.mirorix.activities.DetailsTabActivity;
import de.mirorix.deeplink.ActivityHelper;
import de.mirorix.framework.NotificationHelper;
import de.mirorix.objects.TourOrPoi;

import java.util.ArrayList;
import java.util.List;

/**
 * Bound service that follows the position while clients are bound and reports points of their
 * {@link LocationRequest}s that come within reach.
 */
public class LocalService extends Service implements LocationTracker.LocationListener2 {
    private final LocalBinder binder = new LocalBinder();
    /**
     * Kept free of duplicates (by equals) through the contains check in addRequest.
     */
    private final List<LocationRequest> requests = new ArrayList<>();
    /**
     * Serves as both the PendingIntent request code and the notification id, and rises with each
     * notification, so a new one neither replaces an earlier one nor overwrites its intent extras.
     */
    private int notificationId = 1000;

    public class LocalBinder extends Binder {
        public LocalService getService() {
            return LocalService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void addRequest(LocationRequest request) {
        if (!requests.contains(request)) {
            requests.add(request);
        }
        // Runs even for a request already present; the tracker does not add a listener twice. The
        // cached fix it passes goes to onLocationChanged, which this class does not override, so
        // matching starts with the next onLocationUpdated.
        LocationTracker.getInstance().startUpdates(this);
    }

    public void removeRequest(LocationRequest request) {
        requests.remove(request);
        // The tracker stops its providers once its last listener is removed.
        if (requests.isEmpty()) {
            LocationTracker.getInstance().removeListener(this);
        }
    }

    @Override
    public void onDestroy() {
        requests.clear();
        LocationTracker.getInstance().removeListener(this);
        super.onDestroy();
    }

    @Override
    public void onLocationUpdated(Location location) {
        // Iterates over a copy, so a listener that calls removeRequest during the loop cannot
        // break the iteration.
        for (LocationRequest request : new ArrayList<>(requests)) {
            for (TourOrPoi poi : request.match(location)) {
                notifyReached(request, poi);
                if (request.getListener() != null) {
                    request.getListener().onPoiReached(poi);
                }
            }
        }
    }

    private void notifyReached(LocationRequest request, TourOrPoi poi) {
        // An icon id of 0 means the request set none, so the app's own icon is used.
        int icon = request.getIconResId() != 0 ? request.getIconResId() : getApplicationInfo().icon;
        Intent intent = new Intent(this, DetailsTabActivity.class);
        ActivityHelper.putHeaderText(intent, poi.getTitle());
        intent.putExtra("ooi", poi);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pending = PendingIntent.getActivity(this, notificationId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = NotificationHelper.createNotification(this, icon)
                .setContentTitle(poi.getTitle())
                .setContentIntent(pending)
                .setAutoCancel(true);
        if (request.getTitle() != null) {
            builder.setContentText(request.getTitle());
        }
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            // Post-increment: this notification uses the current id, and the next one gets the
            // following number.
            manager.notify(notificationId++, builder.build());
        }
    }
}
