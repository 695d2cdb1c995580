/*
 * Turns GPS fixes into altitudes for every registered AltitudeListener. requestAltitude registers
 * a listener and starts location updates, each fix is then passed to all registered listeners, and
 * a disabled GPS provider is reported as onLayerChanged. Listeners stay registered until
 * removeListener, and updates run until stop. The last altitude measured is kept for
 * getLastAltitude.
 */
package de.mirorix.tools;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import de.mirorix.application.MyApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * The GPS altitude for the altimeter: listeners get the altitude of the next fix.
 */
public class AltitudeSource implements LocationListener {
    /** Value of {@link #getLastAltitude()} before any altitude was measured. */
    public static final long NO_ALTITUDE = -12000L;

    private final LocationManager locationManager;
    /**
     * A listener is held once, even if it requests several times.
     */
    private final List<AltitudeListener> listeners = new ArrayList<>();
    private long lastAltitude = NO_ALTITUDE;
    private boolean running;

    public AltitudeSource() {
        locationManager = (LocationManager) MyApplication.getAppContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public long getLastAltitude() {
        return lastAltitude;
    }

    /**
     * Starts GPS updates; false without GPS or permission.
     */
    public boolean start() {
        if (running) {
            return true;
        }
        if (locationManager == null || !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            return false;
        }
        try {
            // Asks for a fix at most every 1000 ms regardless of distance moved, delivered on the
            // main thread.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this, Looper.getMainLooper());
            running = true;
        } catch (SecurityException e) {
            running = false;
        }
        return running;
    }

    public void stop() {
        if (running) {
            locationManager.removeUpdates(this);
            running = false;
        }
    }

    /**
     * The listener gets the altitude of the next fix (or is told why there is none).
     */
    public void requestAltitude(AltitudeListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
        // The listener stays registered when start fails, so a later successful start delivers
        // fixes to it too.
        if (!start()) {
            listener.onLayerChanged();
        }
    }

    public void removeListener(AltitudeListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onLocationChanged(Location location) {
        // Iterates a copy so a listener can remove itself from within its callback.
        for (AltitudeListener listener : new ArrayList<>(listeners)) {
            if (location.hasAltitude()) {
                listener.onAltitudeReceived(Math.round(location.getAltitude()));
            } else {
                listener.onAltitudeUnavailable();
            }
        }
        // Stored after the listeners ran, so during a callback getLastAltitude still returns the
        // previous value. Fixes without altitude leave it unchanged, and 523.6 m rounds to 524.
        if (location.hasAltitude()) {
            lastAltitude = Math.round(location.getAltitude());
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
        for (AltitudeListener listener : new ArrayList<>(listeners)) {
            listener.onLayerChanged();
        }
    }
}
