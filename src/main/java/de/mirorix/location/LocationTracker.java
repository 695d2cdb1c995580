package de.mirorix.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.maps.LocationSource;

import de.mirorix.application.MyApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's shared view of the device position: keeps the best recent fix from the GPS and
 * network providers and tells its listeners about new fixes while at least one wants updates.
 */
public class LocationTracker implements LocationListener, LocationSource {
    /**
     * At most one fix per second from each provider. A distance of 0 asks for fixes even without
     * movement.
     */
    private static final long MIN_TIME_MS = 1000;
    private static final float MIN_DISTANCE_M = 0f;
    // a fix older than this is replaced by any newer fix, however inaccurate
    private static final long STALE_MS = 2 * 60 * 1000;

    private static LocationTracker instance;

    private final LocationManager locationManager;
    /**
     * Provider callbacks run on the main looper. Listener changes are not guarded, so they belong
     * on the main thread.
     */
    private final List<LocationListener2> listeners = new ArrayList<>();
    /**
     * volatile, because other threads read the best fix.
     */
    private volatile Location location;
    private boolean updating;
    private LocationListener2 mapFeed;

    /**
     * Listener for position changes; each method has an empty default, so a listener implements
     * only the events it needs.
     */
    public interface LocationListener2 {
        /** A new best fix. */
        default void onLocationChanged(Location location) {
        }

        /** The best fix is unchanged; sent when a fix arrived that was not better. */
        default void onLocationRefreshed(Location location) {
        }

        /** The listener gets no more updates; the last fix is passed on. */
        default void onLocationCleared(Location location) {
        }

        /** Every fix any provider reports. */
        default void onLocationUpdated(Location location) {
        }

        /** The best fix changed. */
        default void onBestLocationChanged(Location location) {
        }

        /** A fix was found for a listener waiting for one. */
        default void onLocationFound(Location location) {
        }
    }

    private LocationTracker(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Seeded with the last known fix, so getLocation has a value before any updates arrive.
        location = getLastKnownLocation();
    }

    public static synchronized void init() {
        getInstance();
    }

    public static synchronized LocationTracker getInstance() {
        if (instance == null) {
            instance = new LocationTracker(MyApplication.getAppContext());
        }
        return instance;
    }

    public boolean isGpsEnabled() {
        return locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public boolean isNetworkEnabled() {
        return locationManager != null && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    public boolean hasLocation() {
        return getLocation() != null;
    }

    public Location getLocation() {
        // Tries again while there is no fix yet, for example when the permission was granted after
        // construction.
        if (location == null) {
            location = getLastKnownLocation();
        }
        return location;
    }

    public Location getLastLocation() {
        return getLocation();
    }

    /**
     * Takes a fix found elsewhere if it is better than the current one.
     */
    public void setLocation(Location newLocation) {
        // Goes through onLocationChanged, so listeners hear of the fix even when it is not better.
        onLocationChanged(newLocation);
    }

    /**
     * Adds the listener; the providers run while there are listeners.
     */
    public void addListener(LocationListener2 listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
        // Unlike startUpdates, this does not pass the cached fix to the new listener.
        startProviders();
    }

    public void removeListener(LocationListener2 listener) {
        stopUpdates(listener);
    }

    public void unregister(LocationListener2 listener) {
        removeListener(listener);
    }

    /**
     * Adds the listener and passes it the cached fix at once. False if no provider is enabled or
     * the location permission is missing.
     */
    public boolean startUpdates(LocationListener2 listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
        boolean started = startProviders();
        if (location != null) {
            // Only the new listener gets the cached fix, and only through onLocationChanged, not
            // through the other callbacks.
            listener.onLocationChanged(location);
        }
        return started;
    }

    public boolean requestUpdates(LocationListener2 listener) {
        return startUpdates(listener);
    }

    /**
     * The listener gets no more fixes; the providers stop with the last listener.
     */
    public void stopUpdates(LocationListener2 listener) {
        if (listeners.remove(listener)) {
            // onLocationCleared goes only to a listener that was registered.
            listener.onLocationCleared(location);
        }
        if (listeners.isEmpty()) {
            stopProviders();
        }
    }

    private boolean startProviders() {
        if (locationManager == null) {
            return false;
        }
        // Providers are requested only once. A provider enabled later is picked up by
        // onProviderEnabled.
        if (updating) {
            return true;
        }
        boolean started = false;
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                if (locationManager.isProviderEnabled(provider)) {
                    // Callbacks run on the main looper, whatever thread started the updates.
                    locationManager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, this, Looper.getMainLooper());
                    started = true;
                }
            } catch (SecurityException | IllegalArgumentException e) {
                // provider missing or permission not granted
            }
        }
        // Stays false when no provider could start, so the next listener tries again.
        updating = started;
        return started;
    }

    private void stopProviders() {
        if (updating && locationManager != null) {
            try {
                locationManager.removeUpdates(this);
            } catch (SecurityException e) {
                // nothing was registered
            }
        }
        updating = false;
    }

    private Location getLastKnownLocation() {
        if (locationManager == null) {
            return null;
        }
        Location best = null;
        // The passive provider is asked for a last known fix only. Updates come from GPS and
        // network.
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER}) {
            try {
                Location candidate = locationManager.getLastKnownLocation(provider);
                if (isBetter(candidate, best)) {
                    best = candidate;
                }
            } catch (SecurityException | IllegalArgumentException e) {
                // provider missing or permission not granted
            }
        }
        return best;
    }

    /**
     * A newer fix wins unless it is much less accurate while the current one is still fresh.
     */
    static boolean isBetter(Location candidate, Location current) {
        if (candidate == null) {
            return false;
        }
        if (current == null) {
            return true;
        }
        // A positive age means the candidate is newer. A candidate more than two minutes newer
        // always wins, and one more than two minutes older always loses.
        long age = candidate.getTime() - current.getTime();
        if (age > STALE_MS) {
            return true;
        }
        if (age < -STALE_MS) {
            return false;
        }
        // A lower accuracy value is a smaller error radius, so a negative delta means the
        // candidate is more accurate.
        float accuracyDelta = candidate.getAccuracy() - current.getAccuracy();
        if (accuracyDelta < 0) {
            return true;
        }
        // Within two minutes, a newer fix that is at most 200 m less accurate still wins. Against
        // a current fix of 10 m, a fix 30 s newer with 150 m wins (delta 140); one with 250 m
        // loses. A fix with the same time and accuracy loses.
        return age > 0 && accuracyDelta <= 200;
    }

    @Override
    public void onLocationChanged(Location newLocation) {
        if (newLocation == null) {
            return;
        }
        // Iterates over a copy, so listeners may add or remove themselves during callbacks.
        List<LocationListener2> copy = new ArrayList<>(listeners);
        // the best fix is taken before anyone hears of the new one: listeners may read it from
        // another thread (route matching) right away
        boolean better = isBetter(newLocation, location);
        if (better) {
            location = newLocation;
        }
        // Every fix reaches onLocationUpdated before the callbacks about the best fix.
        for (LocationListener2 listener : copy) {
            listener.onLocationUpdated(newLocation);
        }
        if (better) {
            for (LocationListener2 listener : copy) {
                // Here the best fix is the new fix.
                listener.onLocationChanged(location);
                listener.onBestLocationChanged(location);
                listener.onLocationFound(location);
            }
        } else {
            for (LocationListener2 listener : copy) {
                listener.onLocationRefreshed(location);
            }
        }
    }

    /**
     * Feeds a map's position layer while the map shows it.
     */
    @Override
    public void activate(final OnLocationChangedListener listener) {
        // Deactivates first, so a second activate replaces the earlier map feed instead of adding
        // another.
        deactivate();
        mapFeed = new LocationListener2() {
            @Override
            public void onLocationChanged(Location newLocation) {
                listener.onLocationChanged(newLocation);
            }
        };
        // startUpdates hands the cached fix to the map at once.
        startUpdates(mapFeed);
    }

    @Override
    public void deactivate() {
        if (mapFeed != null) {
            removeListener(mapFeed);
            mapFeed = null;
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
        if (!listeners.isEmpty()) {
            // Restarts the providers because startProviders returns early while updating, and the
            // newly enabled provider would otherwise not be requested.
            stopProviders();
            startProviders();
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
