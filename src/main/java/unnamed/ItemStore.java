/*
 * Holds per-entry drawing data as parallel arrays that all share the length given to the
 * constructor, along with two IntBuffer instances and a flag that starts out false.
 */
package unnamed;

public final class ItemStore {

    public int size;
    public int[] imageIds;
    public int[] cellIds;

    public int[] transforms;
    public int[] offsetXs;
    public int[] offsetYs;

    public IntBuffer primary;
    public IntBuffer bounds;
    boolean hasPrimary;

    public ItemStore(int size) {
        this.size = size;
        this.imageIds = new int[size];
        this.cellIds = new int[size];

        this.transforms = new int[size];
        this.offsetXs = new int[size];
        this.offsetYs = new int[size];
        this.primary = new IntBuffer();
        this.bounds = new IntBuffer();
        this.hasPrimary = false;
    }
}
