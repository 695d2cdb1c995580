package de.mirorix.wearable;

import de.mirorix.tracking.RecorderListener;
import de.mirorix.tracking.TrackRecorder;

/**
 * Mirrors a track recording to the wearable: a status change is sent at once, the recording time
 * as the channel's interval allows.
 */
public class WearableCallback implements RecorderListener
{
	private final WearableConnection connection;
	private final TrackRecorder recorder;

	public WearableCallback(WearableConnection connection, TrackRecorder recorder)
	{
		this.connection = connection;
		this.recorder = recorder;
	}

	@Override
	public void onRecorderStatusChanged(TrackRecorder.RecorderStatus status)
	{
		// A status change bypasses the interval so the wearable shows it at once.
		connection.handleTrackUpdate(recorder, true);
	}

	@Override
	public void onElapsedSeconds(int seconds)
	{
		// Called each elapsed second; the link decides by its interval whether this one is sent.
		connection.handleTrackUpdate(recorder, false);
	}
}
