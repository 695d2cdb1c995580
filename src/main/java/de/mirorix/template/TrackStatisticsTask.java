/*
 * Computes the elevation profile off the main thread through AsyncTaskBase. doInBackground turns
 * the geometry string into distance and altitude pairs, toSvg scales them into a fixed viewBox,
 * and onPostExecute injects the markup with JavaScript. Only a weak reference to the web view is
 * held, so a view that has been collected gets nothing.
 */
package de.mirorix.template;

import android.location.Location;
import android.webkit.WebView;

import com.outdooractive.concurrent.tasks.AsyncTaskBase;

import de.mirorix.objects.GPXTrack;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Draws the elevation profile of a recorded track into its statistics page: the altitudes of the
 * track points ("lon,lat,alt" in the track geometry) over the distance covered become an SVG
 * line that replaces the content of the element "elevationProfile". Tracks without altitudes
 * leave the element empty.
 */
class TrackStatisticsTask extends AsyncTaskBase<Void, Void, String>
{
    /**
     * These are viewBox units. With preserveAspectRatio none the line stretches to the page width,
     * while the height stays at this many pixels.
     */
    private static final int WIDTH = 600;
    private static final int HEIGHT = 150;

    private final WeakReference<WebView> webView;
    private final String geometry;

    TrackStatisticsTask(WebView webView, GPXTrack track)
    {
        this.webView = new WeakReference<>(webView);
        // The geometry is read here on the caller's thread, so the background work never touches
        // the track itself.
        this.geometry = track.getEncodedGeometry();
    }

    @Override
    protected String doInBackground(Void... params)
    {
        if (geometry == null)
        {
            return null;
        }
        List<double[]> profile = new ArrayList<>();
        double distance = 0;
        double[] last = null;
        // distanceBetween writes its result into step[0], so this one array is reused for every
        // point.
        float[] step = new float[1];
        // Trimming first avoids an empty leading token, and points are separated by any
        // whitespace.
        for (String point : geometry.trim().split("\\s+"))
        {
            String[] values = point.split(",");
            // A point with fewer than three values is skipped and does not move last.
            if (values.length < 3)
            {
                continue;
            }
            try
            {
                double lon = Double.parseDouble(values[0]);
                double lat = Double.parseDouble(values[1]);
                double alt = Double.parseDouble(values[2]);
                if (last != null)
                {
                    // The argument order is latitude then longitude, while last stores longitude
                    // at 0 and latitude at 1.
                    Location.distanceBetween(last[1], last[0], lat, lon, step);
                    distance += step[0];
                }
                // last and profile are updated only after all three numbers parse, so a bad point
                // changes nothing.
                last = new double[] {lon, lat};
                profile.add(new double[] {distance, alt});
            }
            catch (NumberFormatException e)
            {
                // a point without numbers is skipped
            }
        }
        // A line needs at least two points.
        return profile.size() < 2 ? null : toSvg(profile);
    }

    private static String toSvg(List<double[]> profile)
    {
        double minAlt = Double.MAX_VALUE;
        double maxAlt = -Double.MAX_VALUE;
        for (double[] point : profile)
        {
            minAlt = Math.min(minAlt, point[1]);
            maxAlt = Math.max(maxAlt, point[1]);
        }
        // The floor of 1 avoids dividing by zero. For a flat track the range is 1 and every y
        // becomes 150. For example, at distance 500 of 1000 with an altitude of 700, between 600
        // and 800, the point is x=300, y=75.
        double length = Math.max(1, profile.get(profile.size() - 1)[0]);
        double range = Math.max(1, maxAlt - minAlt);
        StringBuilder points = new StringBuilder();
        for (double[] point : profile)
        {
            // Locale.US keeps a dot as the decimal separator. y is subtracted from HEIGHT because
            // SVG y grows downward.
            points.append(String.format(Locale.US, "%.1f,%.1f ", point[0] / length * WIDTH,
                HEIGHT - (point[1] - minAlt) / range * HEIGHT));
        }
        // %% produces a literal percent sign in the style.
        return String.format(Locale.US, "<svg viewBox=\"0 0 %d %d\" preserveAspectRatio=\"none\" style=\"width:100%%;height:%dpx\">"
            + "<polyline fill=\"none\" stroke=\"#c03030\" stroke-width=\"2\" points=\"%s\"/></svg>",
            WIDTH, HEIGHT, HEIGHT, points.toString().trim());
    }

    @Override
    protected void onPostExecute(String svg)
    {
        WebView view = webView.get();
        if (svg != null && view != null)
        {
            // Single quotes are escaped because the markup sits inside a single-quoted JavaScript
            // string. A page without the element is left unchanged.
            view.loadUrl("javascript:(function(){var e=document.getElementById('elevationProfile');if(e){e.innerHTML='"
                + svg.replace("'", "\\'") + "';}})()");
        }
    }
}
