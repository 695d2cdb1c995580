/*
 * Keeps the caller's position visible after an emergency dial. A start with a location string puts
 * up a foreground notification and repeats a toast with that position every two seconds; a start
 * with the STOP action ends both. Tapping the notification reopens EmergencyCallActivity with its
 * confirmation dialog, and its action button sends the STOP start back to this service.
 */
package de.mirorix.tools;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.application.MyApplication;
import de.mirorix.framework.NotificationAction;
import de.mirorix.framework.NotificationHelper;

public class EmergencyCallService extends Service {

    /**
     * Main-thread Handler for the toast loop. toastRunnable is the only callback posted to it and
     * is null when no loop runs.
     */
    private Handler handler = new Handler();
    private Runnable toastRunnable;

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent.hasExtra("intent_extra_notification_action")) {
            NotificationAction action = (NotificationAction) intent.getSerializableExtra("intent_extra_notification_action");
            switch (action) {
                case STOP:
                    cancelToast();
                    stopForeground(true);
                    stopSelf();
                    break;
                default:
                    break;
            }
        } else if (intent.hasExtra("extra_location_string")) {
            // A new location replaces any running loop, so two loops never run side by side.
            cancelToast();

            final String title = getString(R.string.Aktueller_Standort_UTM_);
            final String locationString = intent.getStringExtra("extra_location_string");

            Intent showActivityIntent = new Intent(this, EmergencyCallActivity.class);
            showActivityIntent.putExtra("openNotification", true);
            showActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            Intent releaseIntent = new Intent(this, EmergencyCallService.class);
            releaseIntent.putExtra("intent_extra_notification_action", NotificationAction.STOP);

            Notification notification = NotificationHelper.createNotification(getApplicationContext(), R.drawable.ic_notify_emergency)
                    .setDefaults(NotificationCompat.DEFAULT_ALL)
                    .setShowWhen(true)
                    .setContentTitle(title)
                    .setContentText(locationString)
                    .setContentIntent(PendingIntent.getActivity(this, 5, showActivityIntent, PendingIntent.FLAG_CANCEL_CURRENT))
                    .addAction(R.drawable.ic_material_close_grey, getString(R.string.Beenden), PendingIntent.getService(this, 6, releaseIntent, PendingIntent.FLAG_UPDATE_CURRENT))
                    .build();

            // Using the same id each time updates the single notification instead of adding
            // another.
            startForeground(505, notification);

            final String toastMessage = title.concat(":\n").concat(locationString);
            toastRunnable = new Runnable() {
                @Override
                public void run() {
                    showLocationToast(toastMessage);
                }
            };
            // The first toast shows at once. Each showing re-posts the runnable, so the toast
            // repeats every 2000 ms until cancelToast removes it.
            showLocationToast(toastMessage);
        }
        // START_NOT_STICKY: if the process is killed, the system does not restart the service with
        // a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        cancelToast();
    }

    private void cancelToast() {
        if (toastRunnable != null) {
            // Removing the pending callback breaks the chain, since each run posts the next one.
            handler.removeCallbacks(toastRunnable);
            toastRunnable = null;
        }
    }

    private void showLocationToast(String text) {
        Toast.makeText(MyApplication.getAppContext(), text, Toast.LENGTH_SHORT).show();
        handler.postDelayed(toastRunnable, 2000);
    }
}
