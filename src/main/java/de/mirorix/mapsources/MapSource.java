package de.mirorix.mapsources;

/**
 * A named tile source; the empty source has no name.
 */
public class MapSource {
    private final String name;

    /**
     * The empty source; getName returns null.
     */
    public MapSource() {
        this(null);
    }

    public MapSource(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
