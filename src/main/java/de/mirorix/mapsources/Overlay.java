package de.mirorix.mapsources;

/**
 * Something drawn on the map that can be taken off again.
 */
public interface Overlay {
    /**
     * Takes the item off the map it was put on.
     */
    void remove();
}
