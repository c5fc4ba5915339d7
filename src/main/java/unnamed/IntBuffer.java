/*
 * Holds four ints: a source x and y, a width and a height.
 */
package unnamed;

public final class IntBuffer {
    public int srcX;
    public int srcY;
    public int width;
    public int height;

    public IntBuffer() {
    }
}
