/*
 * Holds a planned route: the ordered way points, the line through them, its length in meters and
 * its duration. Every change to the way points drops the line, so hasGeometry and isValid tell
 * whether a new calculation is needed. toJson and fromJson write and read the same keys.
 */
package de.mirorix.routing;

import com.outdooractive.model.RouteWaypoint;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A planned route: the way points in their order and the line calculated through them
 * ("lng,lat,alt" points separated by spaces) with its length in meters.
 */
public class Route {
    /**
     * Order matters: each pair of neighbouring way points is one leg of the line.
     */
    private final List<RouteWaypoint> waypoints = new ArrayList<>();
    private String geometry;
    private double length;
    private double duration;

    public Route() {
    }

    public Route(String geometry, double length) {
        this.geometry = geometry;
        this.length = length;
    }

    public List<RouteWaypoint> getWaypoints() {
        return waypoints;
    }

    public void addWaypoint(RouteWaypoint waypoint) {
        waypoints.add(waypoint);
        // Only the line is dropped here; length and duration keep their old values until
        // setGeometry and setDuration are called.
        geometry = null;
    }

    public void insertWaypoint(int position, RouteWaypoint waypoint) {
        // The position is clamped to the list, e.g. -3 becomes 0, and 10 with two way points
        // becomes 2, which appends.
        waypoints.add(Math.max(0, Math.min(position, waypoints.size())), waypoint);
        // the old line no longer goes through the way points
        geometry = null;
    }

    public RouteWaypoint removeWaypoint(int position) {
        // The line is dropped even if the index turns out to be out of range and remove throws.
        geometry = null;
        return waypoints.remove(position);
    }

    public int size() {
        return waypoints.size();
    }

    /**
     * Resets everything, unlike the way point edits, which leave length and duration alone.
     */
    public void clear() {
        waypoints.clear();
        geometry = null;
        length = 0;
        duration = 0;
    }

    public void setGeometry(String geometry, double length) {
        this.geometry = geometry;
        this.length = length;
    }

    public String getGeometry() {
        return geometry;
    }

    public double getLength() {
        return length;
    }

    /**
     * Seconds the route takes, as the router estimated it.
     */
    public double getDuration() {
        return duration;
    }

    public void setDuration(double duration) {
        this.duration = duration;
    }

    public boolean hasGeometry() {
        // A line that is only whitespace counts as none.
        return geometry != null && geometry.trim().length() > 0;
    }

    /**
     * A calculated line with at least two points.
     */
    public boolean isValid() {
        // Points are counted by splitting on whitespace, e.g. "11.1,47.5,800 11.2,47.6,810" has
        // two points and is valid.
        return hasGeometry() && geometry.trim().split("\\s+").length >= 2;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        JSONArray points = new JSONArray();
        for (RouteWaypoint waypoint : waypoints) {
            JSONObject point = new JSONObject();
            point.put("lat", waypoint.getLatitude());
            point.put("lng", waypoint.getLongitude());
            point.put("title", waypoint.getTitle());
            points.put(point);
        }
        json.put("waypoints", points);
        // org.json drops a key whose value is null, and fromJson reads that missing key back as
        // null.
        json.put("geometry", geometry);
        json.put("length", length);
        json.put("duration", duration);
        return json;
    }

    public static Route fromJson(JSONObject json) {
        Route route = new Route();
        JSONArray points = json.optJSONArray("waypoints");
        if (points != null) {
            for (int i = 0; i < points.length(); i++) {
                JSONObject point = points.optJSONObject(i);
                if (point != null) {
                    // A missing coordinate is read as NaN by optDouble.
                    RouteWaypoint waypoint = new RouteWaypoint(point.optDouble("lat"), point.optDouble("lng"));
                    // The title is set only if the key exists and is not JSON null.
                    if (!point.isNull("title")) {
                        waypoint.setTitle(point.optString("title"));
                    }
                    route.waypoints.add(waypoint);
                }
            }
        }
        route.geometry = json.isNull("geometry") ? null : json.optString("geometry", null);
        // Missing numbers fall back to 0.
        route.length = json.optDouble("length", 0);
        route.duration = json.optDouble("duration", 0);
        return route;
    }
}
