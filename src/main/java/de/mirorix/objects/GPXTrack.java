package de.mirorix.objects;

import de.mirorix.framework.OAModel;

import java.util.ArrayList;

/**
 * A recorded or imported track with its waypoints, photos and recording statistics. Times are in
 * seconds, speeds as the recorder measures them.
 */
@OAModel
public class GPXTrack extends DetailedTourOrPoi {

    private ArrayList<GPXWaypoint> gpxWaypoints;

    private ArrayList<GPXImage> gpxImages;

    // geometry of the tour this recording follows
    private String geometryTemplate;

    /**
     * Epoch milliseconds of the last fix; 0 means unknown, which getStartTimeMillis relies on.
     */
    private long gpsTimestampInMillis;

    /**
     * Seconds from the start to the last fix. getStartTimeMillis subtracts this from the last fix
     * time.
     */
    private int recordingTime;

    /**
     * In seconds, like recordingTime; it covers only the time spent moving.
     */
    private int movementTime;

    private double recordingDistance;

    private double maxSpeed;

    private double averageSpeed;

    private double totalAverageSpeed;

    private double averageMinutesPerMeter;

    private double averageMetersPerMinute;

    public ArrayList<GPXWaypoint> getGpxWaypoints() {
        return gpxWaypoints;
    }

    public void setGpxWaypoints(ArrayList<GPXWaypoint> gpxWaypoints) {
        this.gpxWaypoints = gpxWaypoints;
    }

    public ArrayList<GPXImage> getGpxImages() {
        return gpxImages;
    }

    public void setGpxImages(ArrayList<GPXImage> gpxImages) {
        this.gpxImages = gpxImages;
    }

    /**
     * Waypoints and photos in one new list (waypoints first).
     */
    public ArrayList<GPXWaypoint> getGpxItems() {
        // A new list on each call. The stored lists are not changed, and a null list counts as
        // empty.
        ArrayList<GPXWaypoint> items = new ArrayList<>();
        if (gpxWaypoints != null) {
            items.addAll(gpxWaypoints);
        }
        if (gpxImages != null) {
            // GPXImage extends GPXWaypoint, so photos fit in the same list after the waypoints.
            items.addAll(gpxImages);
        }
        return items;
    }

    public String getGeometryTemplate() {
        return geometryTemplate;
    }

    public void setGeometryTemplate(String geometryTemplate) {
        this.geometryTemplate = geometryTemplate;
    }

    /**
     * @return Time of the last GPS fix of the recording.
     */
    public long getGpsTimestampInMillis() {
        return gpsTimestampInMillis;
    }

    public void setGpsTimestampInMillis(long gpsTimestampInMillis) {
        this.gpsTimestampInMillis = gpsTimestampInMillis;
    }

    /**
     * Start of the recording: the last fix minus the recording time, 0 if unknown.
     */
    public long getStartTimeMillis() {
        // The 1000L keeps the product in long, so it cannot overflow int. E.g. a last fix at
        // 10,000,000 ms after 3,600 s of recording gives 6,400,000 ms.
        return gpsTimestampInMillis > 0 ? gpsTimestampInMillis - recordingTime * 1000L : 0;
    }

    public int getRecordingTime() {
        return recordingTime;
    }

    public void setRecordingTime(int recordingTime) {
        this.recordingTime = recordingTime;
    }

    public int getMovementTime() {
        return movementTime;
    }

    public void setMovementTime(int movementTime) {
        this.movementTime = movementTime;
    }

    public void setRecordingDistance(double recordingDistance) {
        this.recordingDistance = recordingDistance;
    }

    public double getMaxSpeed() {
        return maxSpeed;
    }

    public void setMaxSpeed(double maxSpeed) {
        this.maxSpeed = maxSpeed;
    }

    /**
     * @return Average speed while moving.
     */
    public double getAverageSpeed() {
        return averageSpeed;
    }

    public void setAverageSpeed(double averageSpeed) {
        this.averageSpeed = averageSpeed;
    }

    /**
     * @return Average speed over the whole recording time.
     */
    public double getTotalAverageSpeed() {
        return totalAverageSpeed;
    }

    public void setTotalAverageSpeed(double totalAverageSpeed) {
        this.totalAverageSpeed = totalAverageSpeed;
    }

    public void setAverageMinutesPerMeter(double averageMinutesPerMeter) {
        this.averageMinutesPerMeter = averageMinutesPerMeter;
    }

    public void setAverageMetersPerMinute(double averageMetersPerMinute) {
        this.averageMetersPerMinute = averageMetersPerMinute;
    }
}
