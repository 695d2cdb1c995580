package de.mirorix.wearable;

import android.content.Context;
import android.content.Intent;

import com.outdooractive.concurrent.tasks.Toaster;

import de.mirorix.framework.NotificationAction;
import de.mirorix.routeguidance.GuidanceData;
import de.mirorix.routeguidance.NextCrossing;
import de.mirorix.tracking.TrackRecorder;

/**
 * A link that mirrors route guidance and track recording to another device (e.g. a watch) and
 * passes that device's requests back to the app's services.
 */
public abstract class SyncService
{
	/**
	 * @param listener told whether the link could be opened; may be null
	 */
	public abstract void start(Context context, Toaster.ResultListener<Boolean> listener);

	/**
	 * Ends the link opened by start.
	 */
	public abstract void stop(Context context);

	public abstract void handleRouteUpdate(TrackRecorder.RecorderStatus status, NextCrossing nextCrossing,
			GuidanceData guidanceData, boolean notificationsOnly, boolean notifyUser);

	/**
	 * ignoreIntervalAndSendImmediately true sends at once instead of waiting for the channel's
	 * interval.
	 */
	public abstract void handleTrackUpdate(TrackRecorder trackRecorder, boolean ignoreIntervalAndSendImmediately);

	/**
	 * Sends a notification button's action to one of the app's services.
	 */
	protected void startServiceAction(Context context, NotificationAction action, Class<?> serviceClass)
	{
		// Without a context the action is dropped and no service is started.
		if (context != null)
		{
			Intent intent = new Intent(context, serviceClass);
			// The receiving service has to read the action under this same key.
			intent.putExtra("intent_extra_notification_action", action);
			context.startService(intent);
		}
	}
}
