/*
 * Keeps the static state the overlay shares. ArTouchView draws each item from getItems, and each
 * item's draw reads the view matrix and the range. Items also reach the camera position through
 * getCameraLocation. The items live in a copy-on-write list, and getItems returns a snapshot of
 * it, so items may be added or removed while a frame is drawn. clear empties the items, forgets
 * the camera location and resets the matrix to identity, but leaves the range, its label and its
 * value unchanged.
 */
package de.mirorix.ar;

import android.location.Location;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Shared state of the augmented reality screen: the items, the camera position and rotation, and
 * the visibility range.
 */
final class ArRegistry {
    private static final List<ArOverlayItem> items = new CopyOnWriteArrayList<>();
    /**
     * One fixed instance that setViewMatrix copies into, so anyone holding the result of
     * getViewMatrix sees later updates.
     */
    private static final RotationMatrix viewMatrix = new RotationMatrix();
    private static Location cameraLocation;
    /**
     * Starts at the maximum range of 50000 m, so draw hides no item nearer than that until
     * setRange changes it.
     */
    private static float range = ArSettings.getMaxRange();
    private static String rangeLabel;
    private static int rangeValue = Math.round(ArSettings.getMaxRange());

    private ArRegistry() {
    }

    static List<ArOverlayItem> getItems() {
        return new ArrayList<>(items);
    }

    static void addItems(List<ArOverlayItem> added) {
        if (added != null) {
            items.addAll(added);
        }
    }

    static void removeItems(List<ArOverlayItem> removed) {
        if (removed != null) {
            items.removeAll(removed);
        }
    }

    static void clear() {
        items.clear();
        cameraLocation = null;
        viewMatrix.setIdentity();
    }

    static void setViewMatrix(RotationMatrix matrix) {
        viewMatrix.set(matrix);
    }

    static RotationMatrix getViewMatrix() {
        return viewMatrix;
    }

    static synchronized void setCameraLocation(Location location) {
        // Stores a copy, so later changes to the caller's Location object do not move the camera.
        cameraLocation = new Location(location);
    }

    static synchronized Location getCameraLocation() {
        return cameraLocation;
    }

    /** Items farther than this (meters) are hidden. */
    static void setRange(float meters) {
        range = meters;
    }

    static float getRange() {
        return range;
    }

    static void setRangeLabel(String label) {
        rangeLabel = label;
    }

    static String getRangeLabel() {
        return rangeLabel;
    }

    static void setRangeValue(int value) {
        rangeValue = value;
    }

    static int getRangeValue() {
        return rangeValue;
    }
}
