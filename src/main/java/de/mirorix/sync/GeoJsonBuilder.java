/*
 * build turns a recorded track into a GeoJSON string. The track's geometry is parsed by GeoUtils
 * into Locations, and each one becomes a position through position. The line and each waypoint are
 * wrapped by feature into Feature objects of one FeatureCollection. Any JSONException from the
 * org.json calls is rethrown as an IllegalStateException naming the track id.
 */
package de.mirorix.sync;

import android.content.Context;
import android.location.Location;

import de.mirorix.actions.GeoUtils;
import de.mirorix.objects.GPXTrack;
import de.mirorix.objects.GPXWaypoint;
import de.mirorix.tourplanner.Activity2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the GeoJSON that a recorded track is synced with: a FeatureCollection of the track line
 * (a LineString of [longitude, latitude(, altitude)], with the title, activity, time in minutes
 * and length in metres as properties) followed by one Point per waypoint.
 */
public final class GeoJsonBuilder {

    private GeoJsonBuilder() {
    }

    public static String build(Context context, Activity2 activity, GPXTrack track) {
        try {
            JSONArray line = new JSONArray();
            // Positions keep the geometry's order; altitude is added only when the Location has
            // one, so a line can mix two- and three-element positions.
            for (Location point : GeoUtils.parseGeometry(track.getGeometry())) {
                line.put(position(point.getLongitude(), point.getLatitude(), point.hasAltitude(), point.getAltitude()));
            }
            JSONObject properties = new JSONObject();
            properties.put("title", track.getTitle());
            // With no activity, both activity properties are left out.
            if (activity != null) {
                properties.put("activity", activity.getId());
                properties.put("activityName", activity.getTitle());
            }
            properties.put("time", track.getTime());
            properties.put("length", track.getLength());

            JSONArray features = new JSONArray();
            features.put(feature("LineString", line, properties));
            // A null waypoint list leaves the line as the only feature.
            if (track.getGpxWaypoints() != null) {
                for (GPXWaypoint waypoint : track.getGpxWaypoints()) {
                    JSONObject pointProperties = new JSONObject();
                    pointProperties.put("title", waypoint.getTitle());
                    pointProperties.put("time", waypoint.getTime());
                    // Waypoint positions always include the altitude.
                    features.put(feature("Point", position(waypoint.getLongitude(), waypoint.getLatitude(), true,
                            waypoint.getAltitude()), pointProperties));
                }
            }
            JSONObject collection = new JSONObject();
            collection.put("type", "FeatureCollection");
            collection.put("features", features);
            return collection.toString();
        } catch (JSONException e) {
            // org.json rejects NaN and infinite numbers with JSONException, which ends up here.
            throw new IllegalStateException("track " + track.getId() + " has an invalid coordinate", e);
        }
    }

    private static JSONArray position(double lon, double lat, boolean withAltitude, double altitude) throws JSONException {
        JSONArray position = new JSONArray();
        // GeoJSON puts longitude before latitude.
        position.put(lon);
        position.put(lat);
        if (withAltitude) {
            position.put(altitude);
        }
        return position;
    }

    /**
     * The geometry object holds the type and coordinates; the Feature adds the properties beside
     * it.
     */
    private static JSONObject feature(String type, JSONArray coordinates, JSONObject properties) throws JSONException {
        JSONObject geometry = new JSONObject();
        geometry.put("type", type);
        geometry.put("coordinates", coordinates);
        JSONObject feature = new JSONObject();
        feature.put("type", "Feature");
        feature.put("geometry", geometry);
        feature.put("properties", properties);
        return feature;
    }
}
