package de.mirorix.sync;

/**
 * A row of the my-tours provider; recorded tells a recorded track from a planned tour.
 */
public class TourItem extends SyncItem {

    /**
     * This is not a column of the tours table. TourStore derives it from the stored tour object
     * each time it reads a row.
     */
    private boolean recorded;

    public boolean isRecorded() {
        return recorded;
    }

    public void setRecorded(boolean recorded) {
        this.recorded = recorded;
    }
}
