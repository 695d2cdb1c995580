package de.mirorix.saveoffline;

/**
 * A map tile in the common web mercator scheme: column x, row y (from the north) at zoom z.
 */
public class Tile {
    public final int x;
    public final int y;
    public final int z;

    public Tile(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Tile)) {
            return false;
        }
        Tile other = (Tile) o;
        return x == other.x && y == other.y && z == other.z;
    }

    @Override
    public int hashCode() {
        // For example, tile 1/2/3 hashes to (1·31+2)·31+3 = 1026.
        return (z * 31 + x) * 31 + y;
    }

    @Override
    public String toString() {
        // The format is z/x/y.
        return z + "/" + x + "/" + y;
    }
}
