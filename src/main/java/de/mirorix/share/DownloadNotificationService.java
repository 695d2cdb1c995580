/*
 * Watches one DownloadManager download and reports how it ended: a notification on success that
 * opens the file, or the system downloads list, and a toast on failure. A caller starts the
 * service with the extras "ENQUEUE" (download id), "MESSAGE_ID" (string resource for the title)
 * and an optional "MIMETYPE". onStartCommand copies them into fields and registers a receiver for
 * ACTION_DOWNLOAD_COMPLETE, which looks up the status of that id. Only one download is tracked at
 * a time, because each new start overwrites the fields and replaces the receiver. The success and
 * failure paths both call stopSelf, and onDestroy then unregisters the receiver.
 */
package de.mirorix.share;

import android.app.DownloadManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.framework.NotificationHelper;

/**
 * A {@link Service} that listens for the end of a download handled by the {@link DownloadManager}.
 * On success it shows a notification, on failure a toast.
 */
public class DownloadNotificationService extends Service {

    private BroadcastReceiver receiver;
    private DownloadManager downloadManager;
    /**
     * Id of the watched download, read by the receiver whenever any completion broadcast arrives;
     * it is 0 if the starting intent had no "ENQUEUE" extra.
     */
    private long downloadId;
    /**
     * String resource id passed to getString for the notification title, so the starting intent
     * must carry a valid resource id.
     */
    private int messageId;
    /**
     * Null when the start intent has no "MIMETYPE" extra, as with the GPX download; the
     * notification then opens the downloads list instead of the file.
     */
    private String mimeType;

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound, so no binder is offered.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The superclass's start mode is returned unchanged.
        int startId1 = super.onStartCommand(intent, flags, startId);

        // On a null intent the fields keep their previous values and no new receiver is
        // registered.
        if (intent != null) {
            downloadId = intent.getLongExtra("ENQUEUE", 0);
            messageId = intent.getIntExtra("MESSAGE_ID", 0);
            mimeType = intent.getStringExtra("MIMETYPE");
            registerCompletionReceiver();
        }

        return startId1;
    }

    @Override
    public void onDestroy() {
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
        super.onDestroy();
    }

    private void registerCompletionReceiver() {
        if (receiver != null) {
            // Drop the previous receiver when a new download request arrives.
            unregisterReceiver(receiver);
        }
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The filter matches only by action, so completions of unrelated downloads also
                // land here; the status is read for the stored downloadId rather than for the id
                // carried in the broadcast.
                if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(downloadId);
                    Cursor cursor = downloadManager.query(query);
                    try {
                        // An empty cursor (for example, the download entry was removed) shows
                        // nothing and leaves the service running.
                        if (cursor.moveToFirst()) {
                            int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                            int status = cursor.getInt(columnIndex);
                            // Statuses other than successful or failed, such as paused or pending,
                            // are ignored.
                            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                                showCompletionNotification();
                            } else if (status == DownloadManager.STATUS_FAILED) {
                                showFailureToast();
                            }
                        }
                    } finally {
                        // Closed in finally so the cursor is released even if reading the status
                        // throws.
                        cursor.close();
                    }
                }
            }
        };

        registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    private void showCompletionNotification() {
        NotificationCompat.Builder notificationBuilder = NotificationHelper.createNotification(this, R.drawable.ic_notify_download);
        notificationBuilder
                .setContentTitle(getString(messageId))
                .setContentText(getString(R.string.Zum_Oeffnen_beruehren))
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true);
        PendingIntent intent;
        if (mimeType != null) {
            // Request code 1 with FLAG_UPDATE_CURRENT means a later notification updates the
            // intent of the earlier PendingIntent instead of creating a second one.
            intent = PendingIntent.getActivity(this, 1, createOpenFileIntent(), PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            intent = PendingIntent.getActivity(this, 1, createDownloadsIntent(), PendingIntent.FLAG_UPDATE_CURRENT);
        }
        notificationBuilder.setContentIntent(intent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Fixed id 999: each new completion notification replaces the previous one.
        notificationManager.notify(999, notificationBuilder.build());
        // Stopping leads to onDestroy, which unregisters the receiver.
        stopSelf();
    }

    private Intent createOpenFileIntent() {
        // Called only after a successful status, so the DownloadManager can resolve a content Uri
        // for the finished file.
        Uri pdfUri = downloadManager.getUriForDownloadedFile(downloadId);
        Intent openFileIntent = new Intent(Intent.ACTION_VIEW);
        openFileIntent.setDataAndType(pdfUri, mimeType);
        return openFileIntent;
    }

    private Intent createDownloadsIntent() {
        return new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
    }

    private void showFailureToast() {
        Toast.makeText(this, R.string.Download_fehlgeschlagen_, Toast.LENGTH_LONG).show();
        stopSelf();
    }
}
