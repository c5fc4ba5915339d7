package unnamed;

public final class ItemStore {

    public int size;
    public int[] ids;
    public int[] counts;

    public int[] slots;
    public int[] timers;
    public int[] links;

    public IntBuffer primary;
    public IntBuffer secondary;
    boolean dirty;

    public ItemStore(int size) {
        this.size = size;
        this.ids = new int[size];
        this.counts = new int[size];

        this.slots = new int[size];
        this.timers = new int[size];
        this.links = new int[size];
        this.primary = new IntBuffer();
        this.secondary = new IntBuffer();
        this.dirty = false;
    }
}
