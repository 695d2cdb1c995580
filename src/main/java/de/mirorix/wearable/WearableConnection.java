/*
 * Holds one process-wide link, counting its users: connect adds a user and opens a
 * WearableSyncListener for the first one, and disconnect removes a user and stops the link when
 * none remain. Route and track updates are passed on only while the link is open. All of these
 * methods synchronize on the single instance.
 */
package de.mirorix.wearable;

import android.content.Context;

import com.outdooractive.concurrent.tasks.Toaster;

import de.mirorix.application.AppConfig2;
import de.mirorix.routeguidance.GuidanceData;
import de.mirorix.routeguidance.NextCrossing;
import de.mirorix.tracking.TrackRecorder;

/**
 * The app's link to Android Wear devices, shared by the services that use it: it is opened by the
 * first connect and closed by the last disconnect. Without wearable support configured it does
 * nothing.
 */
public class WearableConnection
{
	private static WearableConnection instance;

	private SyncService link;
	private int users;

	protected WearableConnection()
	{
	}

	public static synchronized WearableConnection getInstance()
	{
		if (instance == null)
		{
			instance = new WearableConnection();
		}
		return instance;
	}

	public synchronized void connect(Context context, Toaster.ResultListener<Boolean> listener)
	{
		if (!AppConfig2.isWearableAndroidEnabled())
		{
			// Returning before counting keeps users at 0, and link stays null, so every later
			// update is dropped.
			return;
		}
		users++;
		if (link == null)
		{
			link = new WearableSyncListener();
			// Only the first connect opens the link, so only its listener hears whether the link
			// could be opened.
			link.start(context.getApplicationContext(), listener);
		}
	}

	public synchronized void disconnect(Context context)
	{
		// Without a link nothing is counted. Resetting users to 0 means extra disconnect calls
		// cannot push the count below zero.
		if (link != null && --users <= 0)
		{
			link.stop(context);
			link = null;
			users = 0;
		}
	}

	public synchronized boolean isConnected()
	{
		return link != null;
	}

	public synchronized void handleRouteUpdate(TrackRecorder.RecorderStatus status, NextCrossing nextCrossing,
			GuidanceData guidanceData, boolean notificationsOnly, boolean notifyUser)
	{
		if (link != null)
		{
			link.handleRouteUpdate(status, nextCrossing, guidanceData, notificationsOnly, notifyUser);
		}
	}

	public synchronized void handleTrackUpdate(TrackRecorder trackRecorder, boolean ignoreIntervalAndSendImmediately)
	{
		if (link != null)
		{
			link.handleTrackUpdate(trackRecorder, ignoreIntervalAndSendImmediately);
		}
	}
}
