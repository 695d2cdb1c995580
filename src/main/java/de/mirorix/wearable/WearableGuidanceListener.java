package de.mirorix.wearable;

import de.mirorix.routeguidance.GuidanceData;
import de.mirorix.routeguidance.GuidanceObserver;
import de.mirorix.routeguidance.NextCrossing;
import de.mirorix.tracking.TrackRecorder;

/**
 * Mirrors route guidance to the wearable: every update, and the end of the guidance. A warning
 * (e.g. off the route) makes the wearable notify the user.
 */
public class WearableGuidanceListener implements GuidanceObserver
{
	private final WearableConnection connection;

	public WearableGuidanceListener(WearableConnection connection)
	{
		this.connection = connection;
	}

	@Override
	public void onGuidanceStarted()
	{
		// Nothing to show yet: the wearable gets the guidance with the first update.
	}

	@Override
	public void onGuidanceUpdated(NextCrossing nextCrossing, GuidanceData guidanceData)
	{
		// Every update counts as running guidance; the user is alerted only for a warning.
		// nextCrossing must not be null here.
		connection.handleRouteUpdate(TrackRecorder.RecorderStatus.STARTED, nextCrossing, guidanceData, false,
				nextCrossing.isWarning());
	}

	@Override
	public void onGuidanceStopped()
	{
		// No crossing and no data mark the end of the guidance.
		connection.handleRouteUpdate(TrackRecorder.RecorderStatus.STOPPED, null, null, false, false);
	}
}
