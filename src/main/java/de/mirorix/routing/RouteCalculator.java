/*
 * Requests a route between two points from the app API's routing service and parses the JSON
 * answer into a RoutingResult. Every failure, whether a bad status, a network error or an
 * unreadable body, ends in null, so callers only need a null check.
 */
package de.mirorix.routing;

import com.outdooractive.geo.GeoPoint;

import de.mirorix.actions.ReaderUtils;
import de.mirorix.application.ApiConfig;
import de.mirorix.application.AppConfig2;
import de.mirorix.images.WayOptions;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Asks the routing service of the app's API for a route between two points.
 */
public final class RouteCalculator {

    private RouteCalculator() {
    }

    /**
     * Runs on a worker thread; null if the service is unreachable or finds no route.
     */
    public static RoutingResult calculate(RoutingMode mode, WayOptions options, GeoPoint start, GeoPoint end) {
        // The URL is made of API base, project id and routing path; a null mode falls back to
        // hiking. Locale.US keeps the decimal point a dot on any device, coordinates have six
        // decimals, and speed is sent only when options are given.
        String url = ApiConfig.getApiBase() + AppConfig2.getProjectInfo().getProjectId() + "/routing/route"
                + String.format(Locale.US, "?mode=%s&start=%.6f,%.6f&end=%.6f,%.6f",
                (mode != null ? mode : RoutingMode.Hiking).getApiName(),
                start.getLatitude(), start.getLongitude(), end.getLatitude(), end.getLongitude())
                + (options != null ? String.format(Locale.US, "&speed=%.1f", (double) options.getSpeed()) : "")
                + "&key=" + AppConfig2.getProjectInfo().getApiKey();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // 15 s to connect and 30 s to read, so a stalled server ends the call with an
            // IOException and null.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            // Any status but 200 counts as no route.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            return RoutingResult.fromJson(new JSONObject(read(connection.getInputStream())));
        } catch (IOException | JSONException e) {
            return null;
        } finally {
            // The connection is closed on every path, including the early returns.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        // The body is decoded as UTF-8.
        return new String(ReaderUtils.readAll(in), "UTF-8");
    }
}
