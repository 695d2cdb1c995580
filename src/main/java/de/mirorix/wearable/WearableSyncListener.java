package de.mirorix.wearable;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.SystemClock;

import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.outdooractive.concurrent.tasks.Toaster;
import com.outdooractive.core.request.SettingsSession;
import com.outdooractive.core.request.UserSettingRequest;

import de.mirorix.actions.DebugLog;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.application.AppSettings;
import de.mirorix.format.AppServices;
import de.mirorix.format.TimeFormatter;
import de.mirorix.framework.NotificationAction;
import de.mirorix.routeguidance.GuidanceData;
import de.mirorix.routeguidance.GuidanceField;
import de.mirorix.routeguidance.NextCrossing;
import de.mirorix.routeguidance.RouteGuidanceService;
import de.mirorix.tracking.TrackRecorder;
import de.mirorix.tracking.TrackRecorderService;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * This class listens for incoming messages from Android Wear devices and sends route guidance
 * and track recording updates to them.
 */
public class WearableSyncListener extends SyncService implements MessageApi.MessageListener
{
	/**
	 * Represents a sync channel to the wearable(s) together with its update interval and the time
	 * of its last update.
	 */
	private class SyncChannel
	{
		/**
		 * Channel name, send interval in ms (default 20000) and wall-clock time of the last send;
		 * lastSent 0 makes the first interval check send at once.
		 */
		private final UserSettingRequest channel;
		private long interval;
		private long lastSent;

		private SyncChannel(UserSettingRequest channel)
		{
			this.channel = channel;
			this.interval = 20000;
			this.lastSent = 0;
		}

		public UserSettingRequest getChannel()
		{
			return channel;
		}

		public long getInterval()
		{
			return interval;
		}

		public void setInterval(long interval)
		{
			this.interval = interval;
		}

		public long getLastSent()
		{
			return lastSent;
		}

		public void setLastSent(long lastSent)
		{
			this.lastSent = lastSent;
		}
	}

	private Map<String, SyncChannel> channels;
	private Handler handler;
	private AppServices formatter;
	private Context context;
	private SettingsSession client;

	@Override
	public void start(final Context context, Toaster.ResultListener<Boolean> listener) {
		this.context = context;
		formatter = AppServices.getInstance(context);

		client = new SettingsSession(context);
		client.addMessageListener(this);
		client.connect(listener);
		// Map keys double as Handler tokens for scheduled sends. Handler matches tokens by
		// identity, and these literals are the same interned strings passed to sendIfDue, so stop
		// can cancel them.
		channels = new HashMap<>();
		channels.put("/route_guidance", new SyncChannel(new UserSettingRequest(client, "/route_guidance")));
		channels.put("/track_recording", new SyncChannel(new UserSettingRequest(client, "/track_recording")));

		handler = new Handler();
	}

	@Override
	public void stop(Context ctx) {
		client.removeMessageListener(this);
		client.disconnect();
		context = null;

		// Cancels pending interval sends so none fires after disconnect.
		for (String channel : channels.keySet()) {
			handler.removeCallbacksAndMessages(channel);
		}
	}

	/**
	 * Send an update to all android wear devices that are listening to the /route_guidance
	 * channel, either immediately or once the interval for the channel is up.
	 *
	 * @param status            current status of the guidance.
	 * @param nextCrossing      next crossing to be shown
	 * @param guidanceData      newest guidance data object
	 * @param notificationsOnly sends the update immediately when set
	 * @param notifyUser        indicates that the change in data should cause a notification to be shown in the wearable UI
	 */
	@Override
	public void handleRouteUpdate(TrackRecorder.RecorderStatus status, NextCrossing nextCrossing, GuidanceData guidanceData, boolean notificationsOnly, boolean notifyUser)
	{
		SyncChannel routeGuidanceChannel = channels.get("/route_guidance");

		if (routeGuidanceChannel != null)
		{
			UserSettingRequest request = routeGuidanceChannel.getChannel();

			// Pending interval sends are cancelled before the item is removed, so a delayed send
			// cannot republish it after stop.
			if (status == TrackRecorder.RecorderStatus.STOPPED) {
				handler.removeCallbacksAndMessages("/route_guidance");
				request.remove();
			}
			else {
				DataMap dataMap = request.getDataMap();
				dataMap.putString("status", status.name());
				// The wearable notifies only if the user also enabled wearable notifications.
				dataMap.putBoolean("notify_user", notifyUser && AppSettings.getInstance().isWearableNotificationEnabled());
				dataMap.putString("next_crossing", nextCrossing.isWarning() ? "warning" : nextCrossing.getDirection().name());

				float distance = nextCrossing.getDistance();
				// Rounded distances of 5 m or less show "now": 5.4 rounds to 5 and shows it, 5.5
				// rounds to 6 and is formatted.
				String distanceString = Math.round(distance)<=5
						? context.getString(R.string.Jetzt)
						: formatter.getShortDistanceFormatter().format(distance);
				dataMap.putString("distance_to_next_crossing", distanceString);
				dataMap.putString("remaining_distance", formatter.getDistanceFormatter().format(nextCrossing.getRemainingDistance()));
				dataMap.putString("remaining_time", formatter.getTimeFormatter().format2(TimeFormatter.FormatStyle.HH_h_MM_min, guidanceData.getValue(GuidanceField.REMAINING)));

				// Notifications and crossing changes go out immediately; other updates are
				// throttled to the channel interval.
				if (notificationsOnly || notifyUser || nextCrossing.hasChanged()) {
					flushChannel(routeGuidanceChannel);
					DebugLog.logError(getClass(), "handleUpdate() UPDATED (crossing-based) /route_guidance");
				}
				else {
					sendIfDue("/route_guidance");
				}
			}
		}
	}

	/**
	 * Send an update to all android wear devices that are listening to the /track_recording
	 * channel, either immediately or whenever the recording time reaches a multiple of the
	 * channel's interval.
	 */
	@Override
	public void handleTrackUpdate(TrackRecorder trackRecorder, boolean ignoreIntervalAndSendImmediately)
	{
		SyncChannel trackRecordingChannel = channels.get("/track_recording");

		if (trackRecordingChannel != null)
		{
			UserSettingRequest request = trackRecordingChannel.getChannel();

			if (trackRecorder.getStatus() == TrackRecorder.RecorderStatus.STOPPED) {
				request.remove();
			}
			else {
				DataMap dataMap = request.getDataMap();
				dataMap.putString("status", trackRecorder.getStatus().name());
				dataMap.putInt("recording_time", trackRecorder.getRecordingTime());
				dataMap.putString("length", formatter.getDistanceFormatter().format(trackRecorder.getLength()));

				Location lastKnownLocation = trackRecorder.getLastLocation();
				if (lastKnownLocation != null && lastKnownLocation.hasAltitude())
				{
					long altitude = Math.round(lastKnownLocation.getAltitude());
					dataMap.putString("altitude", formatter.getAltitudeFormatter().format((double) altitude));
				}

				if (ignoreIntervalAndSendImmediately) {
					flushChannel(trackRecordingChannel);
				}
				else {
					// Sends only when an update lands exactly on a multiple, e.g. interval 20000:
					// 40 s sends, 45 s does not. The interval is always positive, so the modulus
					// is safe.
					long recTimeMillis = trackRecorder.getRecordingTime() * 1000;
					DebugLog.logError(getClass(), "Interval: " + trackRecordingChannel.getInterval() + ", recTimeMillis: " + recTimeMillis);
					// Sends whenever the recording time reaches a multiple of the interval.
					if (recTimeMillis == 0 || recTimeMillis % trackRecordingChannel.getInterval() == 0) {
						flushChannel(trackRecordingChannel);
					}
				}
			}
		}
	}

	private void flushChannel(SyncChannel syncChannel)
	{
		syncChannel.getChannel().send();
		syncChannel.setLastSent(System.currentTimeMillis());
	}

	/**
	 * Check if interval for given channel is up and send data if it is, otherwise schedule the
	 * sending for when it is up.
	 */
	private void sendIfDue(final String channel)
	{
		// At most one scheduled send per channel; a newer update replaces the pending one, which
		// sends the DataMap as it is when it runs.
		handler.removeCallbacksAndMessages(channel);

		SyncChannel syncChannel = channels.get(channel);
		if (syncChannel != null)
		{
			// Example: interval 20000, last sent 12000 ms ago, so the send is scheduled 8000 ms
			// later.
			long diff = System.currentTimeMillis() - syncChannel.getLastSent();
			DebugLog.logError(getClass(), "handleUpdate() for " + channel + ": " + syncChannel.getInterval() + "," + diff);

			Runnable updateRunnable = new Runnable()
			{
				@Override
				public void run()
				{
					flushChannel(channels.get(channel));
					DebugLog.logError(getClass(), "handleUpdate() UPDATED (interval-based) " + channel);
				}
			};

			if (diff >= syncChannel.getInterval())
			{
				updateRunnable.run();
			}
			else
			{
				long delay = syncChannel.getInterval() - diff;
				// Wall-clock difference converted to an uptime deadline; the channel token lets
				// stop and the next call cancel it.
				handler.postAtTime(updateRunnable, channel, delay + SystemClock.uptimeMillis());
			}
		}
	}

	/**
	 * Handler for all incoming messages. Delegates messages to appropriate handlers.
	 */
	@Override
	public void onMessageReceived(MessageEvent messageEvent)
	{
		// Unknown paths are ignored.
		switch (messageEvent.getPath())
		{
			case "track_recorder_pause_request":
			{
				startServiceAction(context, NotificationAction.PAUSE, TrackRecorderService.class);
				break;
			}
			case "track_recorder_resume_request":
			{
				startServiceAction(context, NotificationAction.PLAY, TrackRecorderService.class);
				break;
			}
			case "track_recorder_stop_request":
			{
				startServiceAction(context, NotificationAction.STOP, TrackRecorderService.class);
				break;
			}
			case "guidance_stop_request":
			{
				startServiceAction(context, NotificationAction.STOP, RouteGuidanceService.class);
				break;
			}
			case "data_items_update_interval_request":
			{
				// Payload: 8-byte big-endian interval in ms, 4-byte length, then the channel name
				// bytes; short payloads or lengths beyond the data are dropped.
				ByteBuffer buffer = ByteBuffer.wrap(messageEvent.getData());
				if (buffer.remaining() < Long.SIZE / Byte.SIZE + Integer.SIZE / Byte.SIZE)
				{
					break;
				}
				long interval = buffer.getLong();
				int strLength = buffer.getInt();
				if (strLength < 0 || strLength > buffer.remaining())
				{
					break;
				}
				byte[] strBytes = new byte[strLength];
				buffer.get(strBytes);
				// Decoded with the platform default charset.
				String channel = new String(strBytes);

				SyncChannel syncChannel = channels.get(channel);
				// Unknown channels and non-positive intervals are ignored, which keeps the
				// interval valid as a divisor in handleTrackUpdate.
				if (syncChannel != null && interval > 0)
				{
					syncChannel.setInterval(interval);
				}

				break;
			}
		}
	}
}
