/*
 * Holds a mutable pair of integer coordinates set by the constructor.
 */
package unnamed;

public final class Coord {

    public int x;
    public int y;

    public Coord(int x, int y, String label) {
        this.x = x;
        this.y = y;
    }

}
