package de.mirorix.objects;

import de.mirorix.framework.OAModel;

/**
 * A photo taken while recording a track, placed at the position it was taken. Its id is the
 * image file name; a heading of Integer.MAX_VALUE means unknown.
 */
@OAModel
public class GPXImage extends GPXWaypoint {

    /**
     * This is Integer.MAX_VALUE until set, so check for it before using a heading.
     */
    private int heading = Integer.MAX_VALUE;

    public int getHeading() {
        return heading;
    }

    public void setHeading(int heading) {
        this.heading = heading;
    }
}
