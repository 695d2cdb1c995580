package de.mirorix.objects;

import de.mirorix.framework.OAModel;

/**
 * A waypoint of a recorded or imported track. An altitude of Integer.MAX_VALUE means unknown.
 */
@OAModel
public class GPXWaypoint {

    /**
     * For a GPXImage this is the image file name.
     */
    private String id;

    private String title;

    /**
     * Latitude and longitude default to 0.0, which is a real position, so an unset point cannot be
     * told from them.
     */
    private double latitude;

    private double longitude;

    /**
     * 0 is a real altitude, so test for Integer.MAX_VALUE to find an unknown one.
     */
    private int altitude = Integer.MAX_VALUE;

    private long time;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public int getAltitude() {
        return altitude;
    }

    public void setAltitude(int altitude) {
        this.altitude = altitude;
    }

    /**
     * @return Time the point was taken in milliseconds, 0 if unknown.
     */
    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
