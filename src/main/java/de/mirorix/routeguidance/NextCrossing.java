/*
 * Matches position fixes onto a guided route and derives from that match what the guidance shows.
 * forRoute parses the route once, sums the meters along it and finds its turns. Each match call
 * then returns a new snapshot that shares those route tables and adds the fix, the closest route
 * point, the distance along the route and the index of the coming turn. hasChanged compares the
 * new turn index with the one of the snapshot match was called on, so chaining match on the latest
 * result tracks turn changes. The map getters turn a snapshot into marker and polyline options.
 */
package de.mirorix.routeguidance;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;

import com.google.android.gms.maps.model.BitmapDescriptor;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import de.mirorix.actions.GeoUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Where the user is on the guided route: the matched position, the next two turns and what the
 * map shows (route, covered and remaining part, position).
 */
public class NextCrossing {
    // farther from the route than this counts as off route
    private static final float OFF_ROUTE_M = 50f;
    // a direction change of at least this many degrees is announced as a turn
    private static final double TURN_ANGLE = 30;
    // bearings around a vertex are measured over this distance, so small kinks do not count
    private static final float BEARING_SPAN_M = 20f;
    // a fix older than this counts as no signal
    private static final long FIX_MAX_AGE_MS = 30000;

    /**
     * Route tables built once in forRoute; every snapshot made by match shares these same lists
     * and array.
     */
    private final List<Location> points;
    /**
     * Meters from the first point to each point. cumulative[0] is 0 and the last entry is the
     * route length.
     */
    private final double[] cumulative;
    /**
     * Point indices of the announced turns in ascending order, always ending with the last point
     * as the target. turnDirections holds the direction for the same index.
     */
    private final List<Integer> turnIndices;
    private final List<TurnDirection> turnDirections;

    /**
     * The fix that was matched; null before the first fix and for a missing or stale one.
     */
    private final Location location;
    /**
     * Closest route point to the latest usable fix; a stale fix carries it over from the previous
     * snapshot.
     */
    private final Location matched;
    /**
     * Meters along the route up to matched; 0 before the first match.
     */
    private final double position;
    private final float offRouteDistance;
    /**
     * Index into turnIndices of the first turn still ahead.
     */
    private final int nextTurn;
    private final boolean changed;

    private NextCrossing(List<Location> points, double[] cumulative, List<Integer> turnIndices,
                         List<TurnDirection> turnDirections, Location location, Location matched,
                         double position, float offRouteDistance, int nextTurn, boolean changed) {
        this.points = points;
        this.cumulative = cumulative;
        this.turnIndices = turnIndices;
        this.turnDirections = turnDirections;
        this.location = location;
        this.matched = matched;
        this.position = position;
        this.offRouteDistance = offRouteDistance;
        this.nextTurn = nextTurn;
        this.changed = changed;
    }

    /**
     * Prepares the route ("lng,lat[,alt]" text): distances along it and its turns. The position
     * is unknown until the first match.
     */
    public static NextCrossing forRoute(String geometry) {
        List<Location> points = GeoUtils.parseGeometry(geometry);
        // Fewer than two points leave no segment to match on, so the caller gets null instead of a
        // route.
        if (points.size() < 2) {
            return null;
        }
        double[] cumulative = new double[points.size()];
        for (int i = 1; i < points.size(); i++) {
            cumulative[i] = cumulative[i - 1] + GeoDistance.distanceBetween(points.get(i - 1), points.get(i));
        }
        List<Integer> turnIndices = new ArrayList<>();
        List<TurnDirection> turnDirections = new ArrayList<>();
        for (int i = 1; i < points.size() - 1; i++) {
            int before = i - 1;
            // Walks back to the first point at least 20 m before vertex i, or to the start. With
            // points every 8 m, it stops three points back.
            while (before > 0 && cumulative[i] - cumulative[before] < BEARING_SPAN_M) {
                before--;
            }
            int after = i + 1;
            while (after < points.size() - 1 && cumulative[after] - cumulative[i] < BEARING_SPAN_M) {
                after++;
            }
            double in = GeoDistance.bearing(points.get(before), points.get(i));
            double out = GeoDistance.bearing(points.get(i), points.get(after));
            // Brings the bearing change into -180..180, positive for clockwise. In 350 and out 20
            // give (20 - 350 + 540) % 360 - 180 = 30.
            double change = ((out - in + 540) % 360) - 180;
            // Vertices less than 20 m past the last accepted turn are skipped, so a bend spread
            // over several points is announced once.
            boolean farFromLastTurn = turnIndices.isEmpty()
                    || cumulative[i] - cumulative[turnIndices.get(turnIndices.size() - 1)] >= BEARING_SPAN_M;
            if (Math.abs(change) >= TURN_ANGLE && farFromLastTurn) {
                turnIndices.add(i);
                turnDirections.add(TurnDirection.fromBearing((float) change));
            }
        }
        // The last point is always added as the target, so turnIndices is never empty and lookups
        // by nextTurn stay in range.
        turnIndices.add(points.size() - 1);
        turnDirections.add(TurnDirection.TARGET);
        return new NextCrossing(points, cumulative, turnIndices, turnDirections, null, null, 0, 0, 0, false);
    }

    /**
     * Matches a position fix on the route; a null or old fix gives a result without position.
     */
    public NextCrossing match(Location fix) {
        // A missing fix, or one older than 30 s, keeps the previous match, position and turn but
        // drops the location. isOnRoute and isWarning then report the lost signal, and hasChanged
        // is false.
        if (fix == null || System.currentTimeMillis() - fix.getTime() > FIX_MAX_AGE_MS) {
            return new NextCrossing(points, cumulative, turnIndices, turnDirections, null, matched,
                    position, offRouteDistance, nextTurn, false);
        }
        double bestPosition = 0;
        Location best = points.get(0);
        float bestDistance = Float.MAX_VALUE;
        // Every segment is checked. The strict comparison keeps the earlier segment when two are
        // equally close.
        for (int i = 0; i < points.size() - 1; i++) {
            double fraction = GeoDistance.projectionFraction(fix, points.get(i), points.get(i + 1));
            Location candidate = GeoDistance.interpolate(points.get(i), points.get(i + 1), fraction);
            float distance = GeoDistance.distanceBetween(fix, candidate);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = candidate;
                // Meters along the route to the projected point: a segment from 100 m to 160 m at
                // fraction 0.5 gives 130.
                bestPosition = cumulative[i] + (cumulative[i + 1] - cumulative[i]) * fraction;
            }
        }
        int turn = 0;
        // Skips turns at or behind the position and stops at the target. With turns at 100 and 250
        // and the target at 400, position 120 gives turn 1.
        while (turn < turnIndices.size() - 1 && cumulative[turnIndices.get(turn)] <= bestPosition) {
            turn++;
        }
        return new NextCrossing(points, cumulative, turnIndices, turnDirections, fix, best,
                bestPosition, bestDistance, turn, turn != nextTurn);
    }

    /** A current position fix was matched. */
    public boolean isOnRoute() {
        return location != null;
    }

    public boolean isOffRoute() {
        return location != null && offRouteDistance > OFF_ROUTE_M;
    }

    public float getOffRouteDistance() {
        return offRouteDistance;
    }

    /** The user has to be warned instead of being shown the next turn. */
    public boolean isWarning() {
        return !isOnRoute() || isOffRoute();
    }

    public boolean hasChanged() {
        return changed;
    }

    public TurnDirection getTurn() {
        return turnDirections.get(nextTurn);
    }

    public TurnDirection getDirection() {
        return getTurn();
    }

    public float getDistanceToNextTurn() {
        return (float) Math.max(0, cumulative[turnIndices.get(nextTurn)] - position);
    }

    public float getDistance() {
        return getDistanceToNextTurn();
    }

    /** The turn after the next one (the target if there is none). */
    public TurnDirection getNextTurn() {
        // Clamped to the target, so once the target is next it is also reported as the turn after
        // it.
        return turnDirections.get(Math.min(nextTurn + 1, turnDirections.size() - 1));
    }

    public float getDistanceAfterNextTurn() {
        // Same clamp; at the target both indices are equal and the distance is 0.
        int after = Math.min(nextTurn + 1, turnIndices.size() - 1);
        return (float) (cumulative[turnIndices.get(after)] - cumulative[turnIndices.get(nextTurn)]);
    }

    public float getRemainingDistance() {
        return (float) Math.max(0, getLength() - position);
    }

    public float getTraveledDistance() {
        return (float) position;
    }

    public double getLength() {
        return cumulative[cumulative.length - 1];
    }

    // map

    private static LatLng toLatLng(Location location) {
        return new LatLng(location.getLatitude(), location.getLongitude());
    }

    /**
     * A round marker in the color with a white rim.
     */
    private static BitmapDescriptor dot(int color) {
        // A 36 px square: a white disc of radius 18 under a colored disc of radius 14 leaves a 4
        // px white rim.
        int size = 36;
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setColor(color);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f - 4, paint);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    public List<MarkerOptions> getRouteMarkers() {
        List<MarkerOptions> markers = new ArrayList<>();
        // Green dot at the start of the route, red dot at its end.
        markers.add(new MarkerOptions().position(toLatLng(points.get(0)))
                .icon(dot(Color.rgb(40, 160, 60))));
        markers.add(new MarkerOptions().position(toLatLng(points.get(points.size() - 1)))
                .icon(dot(Color.rgb(210, 40, 40))));
        return markers;
    }

    public PolylineOptions getRoute() {
        // zIndex 1 keeps the full route beneath the traveled and remaining lines, which use zIndex
        // 2.
        PolylineOptions options = new PolylineOptions().color(Color.argb(120, 255, 50, 50)).width(14).zIndex(1);
        for (Location point : points) {
            options.add(toLatLng(point));
        }
        return options;
    }

    /**
     * Index of the last route point at or behind the position: cumulative 0, 50, 120 with position
     * 70 gives 1. Zero-length segments at the position are stepped over.
     */
    private int splitIndex() {
        int index = 0;
        while (index < cumulative.length - 1 && cumulative[index + 1] <= position) {
            index++;
        }
        return index;
    }

    public PolylineOptions getTraveledPolyline() {
        PolylineOptions options = new PolylineOptions().color(Color.argb(200, 120, 120, 120)).width(10).zIndex(2);
        int split = splitIndex();
        // Points up to the split and then the matched point, so the traveled line ends exactly
        // where the remaining line starts.
        for (int i = 0; i <= split; i++) {
            options.add(toLatLng(points.get(i)));
        }
        if (matched != null) {
            options.add(toLatLng(matched));
        }
        return options;
    }

    public PolylineOptions getRemainingPolyline() {
        PolylineOptions options = new PolylineOptions().color(Color.argb(220, 255, 50, 50)).width(10).zIndex(2);
        if (matched != null) {
            options.add(toLatLng(matched));
        }
        // Continues after the split point, so no route point appears in both lines.
        for (int i = splitIndex() + 1; i < points.size(); i++) {
            options.add(toLatLng(points.get(i)));
        }
        return options;
    }

    /** Marker at the matched position; null before the first fix. */
    public MarkerOptions getPositionMarker() {
        if (matched == null) {
            return null;
        }
        // Centered on the matched point and laid flat on the map, so the dot stays on the route as
        // the map turns.
        return new MarkerOptions().position(toLatLng(matched)).anchor(0.5f, 0.5f).flat(true)
                .icon(dot(Color.rgb(30, 120, 230)));
    }
}
