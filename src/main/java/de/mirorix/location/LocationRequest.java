/*
 * A watch list for LocalService: points, a radius in meters, notification title and icon, a
 * listener, and the ids of points already reached. LocalService calls match on each fix. match
 * returns the points now within the radius that are not yet recorded, and records their ids.
 * enable clears that record, while a disabled request matches nothing.
 */
package de.mirorix.location;

import android.location.Location;

import de.mirorix.objects.TourOrPoi;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A set of points the {@link LocalService} watches: when the position comes within the radius
 * of one of them, a notification is shown and the listener is told, once per point.
 */
public class LocationRequest {
    /**
     * In meters, the unit that Location.distanceBetween reports in match.
     */
    public static final int DEFAULT_RADIUS = 100;

    public interface OnPoiReachedListener {
        void onPoiReached(TourOrPoi poi);
    }

    /**
     * Adds nothing to OnPoiReachedListener; setListener and setLocationListener fill the same
     * field.
     */
    public interface LocationListener extends OnPoiReachedListener {
    }

    private final Set<TourOrPoi> pois;
    /**
     * Keyed by getId, so points that share an id count as reached together.
     */
    private final Set<String> reachedIds = new HashSet<>();
    private int radius = DEFAULT_RADIUS;
    private String title;
    private int iconResId;
    private boolean enabled = true;
    private OnPoiReachedListener listener;

    public LocationRequest(Set<TourOrPoi> pois) {
        // Copies the set in its iteration order; later changes to the caller's set are not seen
        // here.
        this.pois = new LinkedHashSet<>(pois);
    }

    public Set<TourOrPoi> getPois() {
        return pois;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    public int getRadius() {
        return radius;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setIconResId(int iconResId) {
        this.iconResId = iconResId;
    }

    public void setNotificationIcon(int iconResId) {
        setIconResId(iconResId);
    }

    public int getIconResId() {
        return iconResId;
    }

    /**
     * Starts watching; points reached before are reported again.
     */
    public void enable() {
        enabled = true;
        reachedIds.clear();
    }

    public void disable() {
        // Keeps reachedIds; only enable clears them.
        enabled = false;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setListener(OnPoiReachedListener listener) {
        this.listener = listener;
    }

    public void setLocationListener(LocationListener listener) {
        this.listener = listener;
    }

    public OnPoiReachedListener getListener() {
        return listener;
    }

    /**
     * The points newly within the radius of the location; each is returned only once.
     */
    public Set<TourOrPoi> match(Location location) {
        Set<TourOrPoi> reached = new LinkedHashSet<>();
        if (!enabled || location == null) {
            return reached;
        }
        float[] distance = new float[1];
        for (TourOrPoi poi : pois) {
            // Points without coordinates (NaN latitude) can never be reached.
            if (reachedIds.contains(poi.getId()) || Double.isNaN(poi.getLatitude())) {
                continue;
            }
            Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                    poi.getLatitude(), poi.getLongitude(), distance);
            // Inclusive: with radius 100, a distance of 99.5 matches and 100.2 does not.
            if (distance[0] <= radius) {
                // Recorded at once so the next fix does not report the same point again.
                reachedIds.add(poi.getId());
                reached.add(poi);
            }
        }
        return reached;
    }
}
