/*
 * Downloads a list of DownloadItem URLs one after another to local files on a background thread,
 * while a ProgressDialog with Cancel (and, if pausable, Pause) buttons shows progress. The loop
 * publishes two kinds of progress: kind 0 for "file n of m" and kind 1 for bytes received. The
 * result string is shown in a toast, and it also decides success. A pausable task resumes from the
 * index kept in AppSettings' download state, stores the index again on pause and clears it on
 * success. Both finish paths call the finish listener, and only a successful run calls the success
 * listener.
 */
package de.mirorix.saveoffline;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.widget.Toast;

import com.outdooractive.concurrent.tasks.AsyncTaskBase;

import de.mirorix.actions.ProgressDialog2;
import de.mirorix.activities.BaseActivity;
import de.mirorix.activities.MainActivity;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.application.AppConfig2;
import de.mirorix.application.AppDirectories;
import de.mirorix.application.AppSettings;
import de.mirorix.application.MyApplication;
import de.mirorix.application.SslSocketHelper;
import de.mirorix.framework.NotificationHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileDownloadTask extends AsyncTaskBase {

	public interface OnSuccessListener {
		void onSuccess();
	}

	public interface OnFinishListener {
		void onFinish();
	}

	private BaseActivity activity;
	private OnSuccessListener successListener;
	private OnFinishListener finishListener;
	/**
	 * Index of the item being downloaded; the background loop advances it, and onCancelled reads
	 * it to store and report the resume position.
	 */
	private int currentIndex;
	private ProgressDialog2 progressDialog;
	/**
	 * File currently being written; kept so a cancelled or failed download can delete the partial
	 * file, and reset to null once a file completes.
	 */
	private File targetFile;
	/**
	 * Set before cancelling so onCancelled can tell a pause from a plain cancel.
	 */
	private boolean paused = false;
	private boolean pausable;

	@Override
	protected Object doInBackground(Object[] input) {
		return downloadFiles((DownloadItem[]) input);
	}

	@Override
	protected void onPostExecute(Object result) {
		showResult((String) result);
	}

	public FileDownloadTask(BaseActivity activity, boolean pausable) {
		this.activity = activity;
		this.pausable = pausable;
	}

	public void setSuccessListener(OnSuccessListener listener) {
		this.successListener = listener;
	}

	public void setFinishListener(OnFinishListener listener) {
		this.finishListener = listener;
	}

	public void pause() {
		paused = true;
		// cancel(false) does not interrupt the worker thread; the download stops at the next
		// isCancelled check between buffer reads.
		this.cancel(false);
	}

	@Override
	protected void onPreExecute() {
		progressDialog = new ProgressDialog2(activity,
				MyApplication.getStringById(R.string.Datei_wird_heruntergeladen___), false);
		if (pausable) {
			// paused must be set before cancel so that onCancelled, which runs after the worker
			// stops, takes the pause branch.
			progressDialog.setButton(AlertDialog.BUTTON_POSITIVE, MyApplication.getStringById(R.string.Pause),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							paused = true;
							FileDownloadTask.this.cancel(false);
						}
					});
		}

		progressDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
				MyApplication.getStringById(R.string.Abbrechen), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						FileDownloadTask.this.cancel(false);
					}
				});
		progressDialog.show();
	}

	protected String downloadFiles(DownloadItem... input) {
		if (AppDirectories.ExternalStorage.isMounted()) {

			// A pausable task resumes at the stored index, so items before it are not fetched
			// again; otherwise every run starts at 0.
			currentIndex = pausable ? AppSettings.getDownloadState().getIndex() : 0;
			int exceptionCount = 0;

			while (currentIndex < input.length && !this.isCancelled()) {
				publishProgress(0, (currentIndex + 1), (input.length));
				DownloadItem item = input[currentIndex];

				HttpURLConnection conn = null;
				try {
					targetFile = item.resolveFile(activity);
					if (targetFile != null) {
						conn = openFollowingRedirects(item.getUrl(), activity);
						if (conn != null) {
							// getContentLength returns -1 when the server sends no length, so the
							// free-space check below passes in that case.
							long contentLength = conn.getContentLength();
							progressDialog.setTotal(contentLength);
							long freeSpace = StorageUtils.getFreeSpace(Environment
									.getExternalStorageDirectory().getAbsolutePath());
							if (freeSpace < contentLength) {
								return MyApplication.getStringById(R.string.Download_fehlgeschlagen__Nicht_genuegend_Speicherplatz_auf_der_SD_Karte_);
							}
							BufferedInputStream inputStream = new BufferedInputStream(
									conn.getInputStream());
							FileOutputStream fileOutput = new FileOutputStream(targetFile);
							final int bufferSize = 1024;
							BufferedOutputStream outputStream = new BufferedOutputStream(
									fileOutput, bufferSize);
							byte[] buffer = new byte[bufferSize];
							int count = -1;
							long downloadedBytes = 0;
							// Starting at -1 makes the first chunk always publish progress.
							long lastProgress = -1;
							while ((count = inputStream.read(buffer, 0, buffer.length)) >= 0
									&& !this.isCancelled()) {
								outputStream.write(buffer, 0, count);
								downloadedBytes += count;
								long currentTime = System.currentTimeMillis();
								// Byte progress is published at most every 250 ms to keep UI
								// updates few.
								if (currentTime - lastProgress > 250) {
									lastProgress = currentTime;
									publishProgress(1, downloadedBytes);
								}
							}

							outputStream.close();
							inputStream.close();
							conn.disconnect();
						}
					}

					// A failed file is skipped even when cancelled, so the index moves on
					if (this.isCancelled()) {
						// Leaving the loop here skips the index increment, so a pause stores the
						// index of the interrupted item and the resume starts that file again.
						break;
					}
					// Cleared after a finished file so that later cleanup in showResult or
					// onCancelled does not delete it.
					targetFile = null;
				} catch (IOException ex) {
					if (conn != null) {
						conn.disconnect();
					}
					if (targetFile != null) {
						targetFile.delete();
						targetFile = null;
					}
					ex.printStackTrace();
					// A failed item is counted and skipped, and the loop goes on with the next
					// one; any failure makes the whole run report failure.
					exceptionCount++;
				}

				currentIndex++;
			}

			return MyApplication.getStringById(exceptionCount > 0 ? R.string.Download_fehlgeschlagen_
					: R.string.Download_erfolgreich_);
		} else {
			return MyApplication.getStringById(R.string.Download_fehlgeschlagen__Es_konnte_keine_SD_Karte_gefunden_werden_);
		}
	}

	@Override
	protected void onProgressUpdate(Object... input) {
		switch ((Integer) input[0]) {
		case 0: { // File progress (n from m)
			progressDialog.reset();
			Integer fileIndex = (Integer) input[1];
			Integer fileCount = (Integer) input[2];
			// With a single file the dialog keeps its initial message.
			if (fileCount > 1) {
				progressDialog
						.getMessageView()
						.setText(
								MyApplication.getStringById(R.string.Datei_)
										+ fileIndex.toString()
										+ MyApplication.getStringById(R.string._von_)
										+ fileCount.toString()
										+ MyApplication.getStringById(R.string._wird_heruntergeladen___));
			}
		}
			break;
		case 1: // Download progress
			// Kind 1 carries the byte count written so far for the current file.
			progressDialog.updateProgress((Long) input[1], 1);
			break;
		}
	}

	protected void showResult(String result) {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}

		// Success is recognised by comparing with the success resource string, so the string
		// returned by downloadFiles must match it exactly.
		if (result.equals(MyApplication.getStringById(R.string.Download_erfolgreich_))) {
			if (pausable) {
				AppSettings.getDownloadState().clear();
			}
			notifySuccess();
		} else if (targetFile != null) {
			targetFile.delete();
		}

		notifyFinished();
		Toast.makeText(activity, result, Toast.LENGTH_LONG).show();
	}

	@Override
	protected void onCancelled() {
		// The dialog is dismissed only while the activity is still active.
		if (activity.isActive() && progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		if (targetFile != null) {
			targetFile.delete();
		}

		final int resId;
		if (pausable && paused) {
			// The saved index lets the next pausable run continue where this one stopped.
			AppSettings.getDownloadState().saveIndex(currentIndex);

			final NotificationManager mNotificationManager = (NotificationManager) activity
					.getSystemService(Context.NOTIFICATION_SERVICE);
			final Intent notificationIntent = new Intent(activity, MainActivity.class);
			// The resume index also travels in the intent extra "DownloadPaused" to MainActivity.
			notificationIntent.putExtra("DownloadPaused", currentIndex);

			final int titleId = AppConfig2.isIncludeAudioguide() && AppConfig2.isIncludeVideoguide() ? //
					R.string.Zusaetzliche_Medieninhalte : //
					AppConfig2.isIncludeAudioguide() ? //
							R.string.Zusaetzliche_Audioinhalte : //
							R.string.Zusaetzliche_Videoinhalte;

			final Notification n = NotificationHelper
					.createNotification(activity.getApplicationContext(), R.drawable.ic_notify_download)
					.setDefaults(Notification.DEFAULT_ALL)
					.setAutoCancel(true)
					.setContentTitle(MyApplication.getStringById(titleId))
					.setContentText(MyApplication.getStringById(R.string.Download_unterbrochen___Jetzt_fortsetzen___))
					.setContentIntent(
							PendingIntent.getActivity(activity, 0, notificationIntent,
									PendingIntent.FLAG_UPDATE_CURRENT)).build();

			// Integer.hashCode is the int value itself, so the notification id equals the resume
			// index.
			mNotificationManager.notify(Integer.valueOf(currentIndex).hashCode(), n);

			resId = R.string.Download_pausiert_;
		} else {
			resId = R.string.Download_abgebrochen_;
		}
		notifyFinished();
		Toast.makeText(activity, resId, Toast.LENGTH_LONG).show();
	}

	/**
	 * Follows HTTP 301 and 302 redirects by hand, because automatic following is turned off; any
	 * other response code returns the open connection. On IOException the last connection opened,
	 * or null if none was opened, is returned.
	 */
	private static HttpURLConnection openFollowingRedirects(URL url, Context context) {
		HttpURLConnection connection = null;
		if (url != null) {
			try {
				while (true) {
					connection = (HttpURLConnection) url.openConnection();
					connection.setInstanceFollowRedirects(false);
					connection.setRequestMethod("GET");
					connection.setDoInput(true);
					connection.setUseCaches(false);
					SslSocketHelper.configureSsl(context, connection);

					final int responseCode = connection.getResponseCode();
					switch (responseCode) {
					case HttpURLConnection.HTTP_MOVED_PERM:
					case HttpURLConnection.HTTP_MOVED_TEMP:
						final String location = connection.getHeaderField("Location");
						final URL base = new URL(url, location);
						url = new URL(base.toExternalForm());
						break;
					default:
						return connection;
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return connection;
	}

	private void notifySuccess() {
		if (successListener != null) {
			successListener.onSuccess();
		}
	}

	private void notifyFinished() {
		if (finishListener != null) {
			finishListener.onFinish();
		}
	}
}
