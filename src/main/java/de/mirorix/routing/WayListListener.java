package de.mirorix.routing;

/**
 * Host of the way point list and of the planned route on the map.
 */
public interface WayListListener {

    /** Asks the user whether all way points are to be deleted. */
    void confirmDeleteWaypoints();

    /** Asks the user whether the route is to be calculated again. */
    void confirmRouteRecalculation();

    /** A text was entered in a dialog opened with the request code. */
    void onTextEntered(int requestCode, String text);

    /** Takes the line drawn for the id off the map. */
    void removePolyline(String id);

    /** The user wants to discard the way points. */
    default void onDiscard() {
        confirmDeleteWaypoints();
    }

    /**
     * The user added a way point at the index of the tour's list; the route through the way
     * points no longer fits, so it has to be calculated again.
     */
    default void onAddWayRequested(int index, String tourId) {
        confirmRouteRecalculation();
    }
}
