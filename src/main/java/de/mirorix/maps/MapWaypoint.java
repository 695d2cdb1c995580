package de.mirorix.maps;

import android.content.Context;

import com.google.android.gms.maps.model.MarkerOptions;
import com.outdooractive.geo.GeoPoint;

import java.util.Locale;

/**
 * A route point and the marker that shows it; the marker's snippet holds the point's address.
 */
public class MapWaypoint {
    private final GeoPoint point;
    private final MarkerOptions markerOptions;

    public MapWaypoint(GeoPoint point, MarkerOptions markerOptions) {
        this.point = point;
        this.markerOptions = markerOptions;
    }

    public GeoPoint getPoint() {
        return point;
    }

    public MarkerOptions toMarkerOptions() {
        return markerOptions;
    }

    /**
     * The address for an input field, or the coordinates if the point has none.
     */
    public String toText(Context context) {
        String snippet = markerOptions.getSnippet();
        // A snippet of only whitespace counts as no address.
        if (snippet != null && snippet.trim().length() > 0) {
            return snippet;
        }
        // Locale.US keeps the decimal point in any locale. For example, "47.12345, 10.54321" with
        // five decimals.
        return String.format(Locale.US, "%.5f, %.5f", point.getLatitude(), point.getLongitude());
    }
}
