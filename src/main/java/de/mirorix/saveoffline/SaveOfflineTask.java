/*
 * Base for offline-save tasks that run inside a Service. onPreExecute puts the service into the
 * foreground with notification 9. Subclasses report progress from the background through
 * updateProgress or setProgress, which store the values and publish them at most once per second.
 * onProgressUpdate then redraws the notification and informs listeners. ParallelLoader callbacks
 * become percentages. Both completion paths end in finishWithResult, which stops the subordinate
 * loader and the service, removes notification 9 and shows the result either as notification 10 or
 * through the listeners. Subclasses supply the work, the result screen, cancellation of their
 * loader and the saved ids.
 */
package de.mirorix.saveoffline;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.outdooractive.concurrent.tasks.AsyncTaskBase;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.format.AppServices;
import de.mirorix.framework.NotificationHelper;

import java.util.List;
import java.util.Set;

public abstract class SaveOfflineTask<TParams> extends AsyncTaskBase
		implements ParallelLoader.Callback<Void> {

	/** Interval for publishing the progress on the notification, in milliseconds. */
	private static final long ANIMATION_MIN_DELAY = 1000;

	/** Service this task operates in. */
	private Service service;
	/** Manager for modifying the notification. */
	private NotificationManagerCompat notificationManager;
	/** The builder for the current notification. */
	private NotificationCompat.Builder notificationBuilder;
	/** Listeners informed about progress and result. */
	private List<SaveOfflineService.SaveOfflineListener> listeners;

	private long lastProgressTime;

	private String title;
	private String contentText;
	private long progressBytes;
	private float progressPercent;

	@Override
	public void onCancelled(final Object result) {
		// Receives the value returned from doInBackground: a message resource id, or null when
		// nothing is to be shown.
		onCancelledResult((Integer) result);
	}

	@Override
	public void onPostExecute(final Object result) {
		onResult((Integer) result);
	}

	protected SaveOfflineTask(final Service service, final String title,
			List<SaveOfflineService.SaveOfflineListener> listeners) {
		this.service = service;
		this.notificationManager = NotificationManagerCompat.from(service);
		this.title = title;
		this.listeners = listeners;
		// -1 lets the first progress update pass the one-second throttle.
		this.lastProgressTime = -1;
	}

	@Override
	protected void onPreExecute() {
		this.notificationBuilder = NotificationHelper.createNotification(service,
				android.R.drawable.stat_sys_download);

		notificationBuilder.setContentTitle(title).setContentInfo("");

		// Displays the progress bar for the first time.
		notificationBuilder.setProgress(100, 0, true);

		// Sets the ticker text
		notificationBuilder.setTicker(title);

		final Intent resultIntent = new Intent(service, SaveOfflineActivity.class);
		final PendingIntent resultPendingIntent = PendingIntent.getActivity(service, 9, resultIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		notificationBuilder.setContentIntent(resultPendingIntent);

		// Running as a foreground service keeps the download alive while the app is in the
		// background; id 9 is reused for every progress update.
		service.startForeground(9, notificationBuilder.build());
	}

	protected void setProgress(long totalBytes, float percent) {
		updateProgress(null, null, totalBytes, percent);
	}

	/**
	 * Null title or content text keep the previous values. Values are stored even when throttling
	 * suppresses publishing, so the getters always return the latest ones. The method is
	 * synchronized so that the fields and the timestamp change together.
	 */
	protected synchronized void updateProgress(String title, String contentText, long totalBytes,
			float percent) {
		this.title = title != null ? title : this.title;
		this.contentText = contentText != null ? contentText : this.contentText;
		this.progressBytes = totalBytes;
		this.progressPercent = percent;
		if (System.currentTimeMillis() - lastProgressTime >= ANIMATION_MIN_DELAY) {
			lastProgressTime = System.currentTimeMillis();
			publishProgress(this.title, this.contentText, progressBytes, progressPercent);
		}
	}

	/**
	 * 
	 * @param values
	 *            <br>
	 *            1: title<br>
	 *            2: summary<br>
	 *            3: total bytes<br>
	 *            4: percent
	 */
	@Override
	protected void onProgressUpdate(final Object... values) {
		// Updates queued before a cancel or after completion are dropped so they cannot redraw the
		// notification.
		if (this.isCancelled() || getStatus() != AsyncTask.Status.RUNNING) {
			return;
		}

		final String title = (String) values[0];
		final String contentText = (String) values[1];
		final long totalBytes = (Long) values[2];
		final float percent = (Float) values[3];

		// The bar is indeterminate only if there is no percentage and no total, as in
		// SaveOoiTask's initial call with 0 and NaN.
		boolean indeterminate = Float.isNaN(percent) && totalBytes <= 0;
		boolean showBytes = !indeterminate && totalBytes > 0;

		notificationBuilder.setContentTitle(title);
		if (contentText != null && !contentText.isEmpty()) {
			notificationBuilder.setContentText(contentText);
			// An explicit content text takes the place of the byte summary.
			showBytes = false;
		} else {
			notificationBuilder.setContentText("");
		}

		if (indeterminate) {
			notificationBuilder.setContentInfo("");
			notificationBuilder.setProgress(100, 0, true);
		} else {
			notificationBuilder.setContentInfo(Math.round(percent) + "%");
			notificationBuilder.setProgress(100, Math.round(percent), false);
			if (showBytes) {
				// Downloaded bytes are estimated from the percentage, e.g. 50% of 1000000 bytes
				// gives 500000.
				final long bytesSoFar = Math.round((percent / 100) * totalBytes);
				notificationBuilder.setContentText(AppServices.from(getService()).formatter()
						.bytes(bytesSoFar).of(totalBytes).text());
			}
		}

		// Displays the progress bar on notification
		notificationManager.notify(9, notificationBuilder.build());

		for (SaveOfflineService.SaveOfflineListener l : listeners) {
			if (l != null) {
				l.onProgress(title, contentText, totalBytes, percent);
			}
		}
	}

	protected String getTitle() {
		return title;
	}

	protected String getContentText() {
		return contentText;
	}

	protected long getTotalBytes() {
		return progressBytes;
	}

	protected float getPercent() {
		return progressPercent;
	}

	@Override
	public void onProgress(Void progress, int done, int todo) {
		// Converts loader counts into a percentage, e.g. 3 done and 1 to do give 75%;
		// progressBytes keeps the last total.
		setProgress(progressBytes, 100f * ((float) done / (done + todo)));
	}

	@Override
	public boolean isStopped() {
		return isCancelled();
	}

	public void onResult(Integer result) {
		finishWithResult(result);
	}

	public void onCancelledResult(Integer result) {
		finishWithResult(result);
	}

	protected void finishWithResult(Integer result) {
		// The subclass's downloader is stopped first, so no loader keeps running after the service
		// stops.
		cancelCurrent();

		service.stopForeground(true);
		service.stopSelf();

		// Remove any notifications left over from the foreground service
		notificationManager.cancel(9);

		if (result != null) {
			// With no listener attached, the result appears as notification 10, which opens the
			// subclass's result screen when one exists; otherwise the listeners get the message
			// text.
			if (listeners.size() == 0) {
				Intent intent = createResultIntent(service);
				final NotificationCompat.Builder builder = NotificationHelper.createNotification(
						service, android.R.drawable.stat_sys_download_done);
				builder.setAutoCancel(true).setContentTitle(service.getString(R.string.app_name))
						.setContentText(service.getString(result));
				// Error results may come without a target screen
				if (intent != null) {
					intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					builder.setContentIntent(PendingIntent.getActivity(service, 10, intent, PendingIntent.FLAG_UPDATE_CURRENT));
				}
				notificationManager.notify(10, builder.build());
			} else {
				for (SaveOfflineService.SaveOfflineListener l : listeners) {
					if (l != null) {
						l.onDownloadStopped(service.getString(result));
					}
				}
			}
		}
	}

	protected abstract Intent createResultIntent(Context context);

	protected abstract void cancelCurrent();

	public abstract Set<String> getSavedIds();

	protected void broadcastSaved(String id) {
		final Intent intent = new Intent();
		// Receivers learn the id of each object that was saved offline.
		intent.setAction("de.mirorix.intent.action.SAVED_OFFLINE");
		intent.putExtra("id", id);
		getService().sendBroadcast(intent);
	}

	protected Service getService() {
		return service;
	}
}
