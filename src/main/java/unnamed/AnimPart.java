/*
 * Holds one action read by SpriteSheet: a count of int values and a kind code.
 */
package unnamed;

/**
 *
 * AnimPart
 *
 */
public final class AnimPart {

    public int count;

    public int[] values;

    public int kind;

    public AnimPart(int count) {
        this.count = count;
        this.values = new int[count];
        this.kind = 0;
    }
}
