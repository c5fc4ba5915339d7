/*
 * Returns the given byte array itself, with no copy or change.
 */
package unnamed;

public final class StreamUtil {

    // 精灵包按读入时的原样存放
    public static byte[] unpack(byte[] bs) {
        return bs;
    }
}
