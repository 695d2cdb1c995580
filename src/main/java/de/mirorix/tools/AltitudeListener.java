package de.mirorix.tools;

/**
 * Receives the result of an altitude request.
 */
public interface AltitudeListener {
    /** Altitude in meters. */
    void onAltitudeReceived(long altitude);

    /** GPS is switched off. */
    void onLayerChanged();

    /** The fix carries no altitude. */
    void onAltitudeUnavailable();
}
