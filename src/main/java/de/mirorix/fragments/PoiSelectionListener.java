package de.mirorix.fragments;

import de.mirorix.objects.GPXTrack;

/**
 * A tab of the track screen that follows the selected track; the host calls
 * {@link #onTrackSelected} on the selected tab whenever the track changes.
 */
public interface PoiSelectionListener
{
    /**
     * Each default hands on to the next, so a tab overrides only the step it needs.
     */
    default void onTrackSelected(GPXTrack track)
    {
        onTrackLoaded(track);
    }

    default void onTrackLoaded(GPXTrack track)
    {
        onTrackData(track);
    }

    default void onTrackData(GPXTrack track)
    {
    }
}
