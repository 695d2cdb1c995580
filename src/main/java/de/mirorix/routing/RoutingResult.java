package de.mirorix.routing;

import org.json.JSONObject;

/**
 * A route computed by the routing service: length in meters, duration in seconds, ascent and
 * descent in meters, and its line as "lng,lat lng,lat ..." text.
 */
public class RoutingResult {
    private final double distance;
    private final double duration;
    private final int ascent;
    private final int descent;
    private final String geometry;

    public RoutingResult(double distance, double duration, int ascent, int descent, String geometry) {
        this.distance = distance;
        this.duration = duration;
        this.ascent = ascent;
        this.descent = descent;
        this.geometry = geometry;
    }

    /**
     * Reads the service's answer; null if it holds no route line.
     */
    public static RoutingResult fromJson(JSONObject json) {
        String geometry = json.optString("geometry", null);
        if (geometry == null || geometry.trim().length() == 0) {
            return null;
        }
        return new RoutingResult(json.optDouble("distance", 0), json.optDouble("duration", 0),
                json.optInt("ascent", 0), json.optInt("descent", 0), geometry.trim());
    }

    public double getDistance() {
        return distance;
    }

    public double getDuration() {
        return duration;
    }

    public int getAscent() {
        return ascent;
    }

    public int getDescent() {
        return descent;
    }

    public String getGeometry() {
        return geometry;
    }
}
