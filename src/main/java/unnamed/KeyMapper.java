package unnamed;

import java.util.Hashtable;

public final class KeyMapper {

    private static int pendingPrimary = -1;
    private static int pendingSecondary = -1;

    static {
        new Hashtable();
    }

    private static int mapLowCode(int index) {
        switch (index) {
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

    private static int mapHighCode(int index) {
        switch (index) {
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

    public static void setPrimary(int rawIndex) {
        int index = Math.abs(rawIndex);
        pendingPrimary = mapLowCode(index);
        if (pendingPrimary < 0) {
            pendingPrimary = mapHighCode(index);
        }
    }

    public static void setSecondary(int rawIndex) {
        int index = Math.abs(rawIndex);
        pendingSecondary = mapLowCode(index);
        if (pendingSecondary < 0) {
            pendingSecondary = mapHighCode(index);
        }
    }

    public static final boolean hasPending() {
        return pendingPrimary >= 0;
    }

    public static final boolean consume(int expected, boolean strict) {
        boolean matched = pendingPrimary == expected;
        if (matched) {
            pendingPrimary = -1;
        }
        return matched;
    }

    public static void clearPrimary() {
        pendingPrimary = -1;
    }

    public static void clearSecondary() {
        pendingSecondary = -1;
    }
}
