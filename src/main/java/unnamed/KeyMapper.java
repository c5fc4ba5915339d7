/*
 * Translates raw key codes into small game key indices and keeps the last pressed and last
 * released index in static fields, with -1 meaning none. Key events call setPressed or
 * setReleased. The game then polls hasPending and consume, which clears the press once it is
 * matched.
 */
package unnamed;

public final class KeyMapper {

    private static int pressedKey = -1;
    private static int releasedKey = -1;

    private static int mapLowCode(int keyCode) {
        switch (keyCode) {
            case 1:
                return 0;
            case 2:
                return 1;
            case 3:
                return 2;
            case 4:
                return 3;
            case 5:
                return 4;
        }
        return -1;
    }

    /**
     * Covers codes the low table misses, giving indices 9 to 22; unlisted codes give -1.
     */
    private static int mapHighCode(int keyCode) {
        switch (keyCode) {
            case 6:
                return 9;
            case 7:
                return 10;
            case 98:
                return 19;
            case 102:
                return 15;
            case 103:
                return 16;
            case 104:
                return 17;
            case 106:
                return 22;
            case 109:
                return 11;
            case 110:
                return 20;
            case 114:
                return 12;
            case 116:
                return 13;
            case 117:
                return 21;
            case 118:
                return 18;
            case 121:
                return 14;
        }
        return -1;
    }

    public static void setPressed(int keyCode) {
        // The sign is dropped so a code and its negative map alike, e.g. -3 and 3 both give 2.
        int code = Math.abs(keyCode);
        pressedKey = mapLowCode(code);
        // The high table is checked only when the low one misses; a code in neither leaves -1,
        // which hasPending reports as nothing pending.
        if (pressedKey < 0) {
            pressedKey = mapHighCode(code);
        }
    }

    public static void setReleased(int keyCode) {
        int code = Math.abs(keyCode);
        releasedKey = mapLowCode(code);
        if (releasedKey < 0) {
            releasedKey = mapHighCode(code);
        }
    }

    public static final boolean hasPending() {
        return pressedKey >= 0;
    }

    public static final boolean consume(int expected, boolean strict) {
        // The press is cleared only on a match, so a different key stays pending for a later
        // check.
        boolean matched = pressedKey == expected;
        if (matched) {
            pressedKey = -1;
        }
        return matched;
    }

    public static void clearPressed() {
        pressedKey = -1;
    }

    public static void clearReleased() {
        releasedKey = -1;
    }
}
