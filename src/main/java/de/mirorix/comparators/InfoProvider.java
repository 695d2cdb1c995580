package de.mirorix.comparators;

import android.content.Context;
import android.location.Location;

import de.mirorix.format.PoiTextFormatter;
import de.mirorix.format.WeatherFormatter;
import de.mirorix.location.LocationTracker;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.objects.Weather;

import java.util.Comparator;

/**
 * The short info texts of map markers, and the order of positioned items by their distance from
 * the user.
 */
public class InfoProvider {

    /**
     * An item with a position.
     */
    public interface InfoProviderListener {
        double getLatitude();

        double getLongitude();
    }

    private final Context context;

    public InfoProvider(Context context) {
        // The application context is kept so that the provider does not hold an activity. The
        // given context is the fallback when the application context is null.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * The object's summary line, followed by its distance from the user when asked for and known.
     */
    public String getSnippet(TourOrPoi tourOrPoi, boolean withUserDistance) {
        PoiTextFormatter formatter = PoiTextFormatter.create(context);
        String snippet = formatter.summaryLine(tourOrPoi, ", ");
        if (withUserDistance) {
            String distance = formatter.userDistanceText(tourOrPoi);
            // The distance is appended only when it is non-empty. Without a summary line it stands
            // alone, with no leading ", ".
            if (distance != null && distance.length() > 0) {
                snippet = (snippet != null && snippet.length() > 0) ? snippet + ", " + distance : distance;
            }
        }
        return snippet;
    }

    public String getSnippet(Weather weather) {
        return weather != null ? WeatherFormatter.create(context).formatWeather(weather) : "";
    }

    /**
     * Nearest first; without a known user position the order stays as it is.
     */
    public static <T extends InfoProviderListener> Comparator<T> byDistance() {
        return new Comparator<T>() {
            @Override
            public int compare(T first, T second) {
                Location current = LocationTracker.getInstance().getLastLocation();
                // Without a position every pair compares equal, so a stable sort keeps the given
                // order.
                if (current == null) {
                    return 0;
                }
                return Float.compare(distance(current, first), distance(current, second));
            }
        };
    }

    private static float distance(Location from, InfoProviderListener item) {
        // A null item gets the largest possible distance, so it sorts after every real item.
        if (item == null) {
            return Float.MAX_VALUE;
        }
        // distanceBetween writes the distance in metres into result[0]. It needs an array of at
        // least one element.
        float[] result = new float[1];
        Location.distanceBetween(from.getLatitude(), from.getLongitude(), item.getLatitude(), item.getLongitude(), result);
        return result[0];
    }
}
