/*
 * Splits a recorded GPX track into segments wherever a track point lies exactly on one of the
 * track's waypoints. createFromTrack walks the points and appends each to the current segment. At
 * a waypoint it closes the segment with that waypoint as its end and opens the next one with it as
 * its start, so neighbouring segments share the waypoint. A side without a waypoint gets a start
 * or end built lazily from the first or last point. Instances come only from createFromTrack.
 */
package de.mirorix.objects;

import com.outdooractive.geo.Address;

import de.mirorix.actions.GeoUtils;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.application.MyApplication;
import de.mirorix.framework.OAModel;
import de.mirorix.location.DistanceCalculator;
import de.mirorix.routeguidance.GeoDistance;

import java.util.ArrayList;

@OAModel
public class GPXTrackSegment {

    private GPXWaypoint mStart;

    private GPXWaypoint mEnd;

    private ArrayList<android.location.Location> mGeometry = new ArrayList<>();

    private long mStartMillis;

    private long mEndMillis;

    public static ArrayList<GPXTrackSegment> createFromTrack(GPXTrack track) {
        ArrayList<GPXTrackSegment> trackSegments = new ArrayList<>();
        ArrayList<android.location.Location> locations = GeoUtils.toLocations(track.getGeometry());

        GPXTrackSegment trackSegment = new GPXTrackSegment();
        // The first segment starts at the track start time. The last one ends at the track's GPS
        // timestamp, and the inner borders take waypoint times.
        trackSegment.setStartTime(track.getStartTimeMillis());

        // At a border the point is added twice to the closing segment, once here and once by
        // setEnd, and once more as the first point of the next segment.
        for (int i = 0; i < locations.size(); ++i) {
            trackSegment.addLocation(locations.get(i));
            // is a segment border
            GPXWaypoint waypoint = getWaypointAt(track, locations.get(i));
            if (waypoint != null) {
                trackSegment.setEnd(waypoint);
                // Segments that GeoDistance.isEmpty reports as empty are dropped.
                if (trackSegment.hasGeometry()) {
                    trackSegments.add(trackSegment);
                }

                // start new track segment
                trackSegment = new GPXTrackSegment();
                trackSegment.setStart(waypoint);
            }
        }

        if (trackSegment.hasGeometry()) {
            trackSegment.setEndTime(track.getGpsTimestampInMillis());
            trackSegments.add(trackSegment);
        }

        return trackSegments;
    }

    private GPXTrackSegment() { }

    /**
     * Without a start waypoint, one is built from the first point, titled, and cached in mStart so
     * later calls reuse it. The geometry must be non-empty. A new Address is returned on every
     * call.
     */
    public Address getStartAddress() {
        if (mStart == null) {
            mStart = createFromLocation(mGeometry.get(0));
            mStart.setTitle(MyApplication.getStringById(R.string.Startpunkt));
        }

        return createFromWaypoint(mStart);
    }

    public Address getEndAddress() {
        if (mEnd == null) {
            mEnd = createFromLocation(mGeometry.get(mGeometry.size() - 1));
            mEnd.setTitle(MyApplication.getStringById(R.string.Zielpunkt));
        }

        return createFromWaypoint(mEnd);
    }

    public long getStartTimeMillis() {
        return mStartMillis;
    }

    public long getEndTimeMillis() {
        return mEndMillis;
    }

    public String getGeometryString() {
        return GeoUtils.toGeometryString(mGeometry);
    }

    private void addLocation(android.location.Location location) {
        mGeometry.add(location);
    }

    private void setStart(GPXWaypoint waypoint) {
        mGeometry.add(DistanceCalculator.toLocation(waypoint));
        mStart = waypoint;
        setStartTime(waypoint.getTime());
    }

    private void setEnd(GPXWaypoint waypoint) {
        mGeometry.add(DistanceCalculator.toLocation(waypoint));
        mEnd = waypoint;
        setEndTime(waypoint.getTime());
    }

    private void setStartTime(long startTimeMillis) {
        mStartMillis = startTimeMillis;
    }

    private void setEndTime(long endTimeMillis) {
        mEndMillis = endTimeMillis;
    }

    private boolean hasGeometry() {
        return !GeoDistance.isEmpty(mGeometry);
    }

    /**
     * Coordinates must be exactly equal as doubles, and the first matching waypoint wins. Each
     * track point scans every waypoint.
     */
    private static GPXWaypoint getWaypointAt(GPXTrack track, android.location.Location location) {
        for (GPXWaypoint waypoint : track.getGpxItems()) {
            if (location.getLongitude() == waypoint.getLongitude()
                && location.getLatitude() == waypoint.getLatitude()) {
                return waypoint;
            }
        }

        return null;
    }

    /**
     * Altitude is rounded to a whole number; the title is left unset for the caller.
     */
    private static GPXWaypoint createFromLocation(android.location.Location location) {
        GPXWaypoint waypoint = new GPXWaypoint();

        waypoint.setLatitude(location.getLatitude());
        waypoint.setLongitude(location.getLongitude());
        waypoint.setAltitude((int) Math.round(location.getAltitude()));

        return waypoint;
    }

    private static Address createFromWaypoint(GPXWaypoint waypoint) {
        Address address = Address.of(waypoint.getLatitude(), waypoint.getLongitude());

        address.setTitle(waypoint.getTitle());

        return address;
    }
}
