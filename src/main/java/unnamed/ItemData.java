/*
 * Loads a binary item table into parallel static arrays indexed by item id, and keeps the player's
 * inventory and gold as shared static state. load must run first, because resetSlots sizes the
 * inventory from the item count that load reads. The inventory is an array of [item id, count]
 * rows: addItem changes counts, then compact clears emptied rows and sorts the rows by id, which
 * keeps free rows at the front. The lookup, counting and search methods combine these rows with
 * the kind and owner columns to filter items by category, kind and character.
 */
package unnamed;

import com.solmevo.client.GameMidlet;

import java.io.DataInputStream;
import java.io.IOException;

public final class ItemData {

    private static int[] ids;
    public static String[] names;
    private static byte[] kinds;
    private static byte[] owners;
    private static int[] stackLimits;
    private static int[] attacks;
    private static int[] defenses;
    private static int[] upgradeMaterialCounts;
    private static int[] buyPrices;
    private static int[] sellPrices;
    private static int[] upgradeMaterials;
    private static int[] hitPoints;
    private static int[] weights;
    private static int[] magicPowers;
    private static int[] upgradeCultivations;
    private static String[] descriptions;
    /**
     * Number of records read by load, and also the number of rows in slots, so each item can have
     * its own row.
     */
    private static int itemCount;
    /**
     * addGold never lets this drop below zero and caps it at 999999; setGold stores any value as
     * given.
     */
    private static int gold = 0;
    /**
     * Each row holds the item id at index 0, or -1 when the row is empty, and the count at index
     * 1.
     */
    public static short[][] slots;

    public static void load() {
        DataInputStream input = null;
        try {
            input = new DataInputStream(GameMidlet.instance.getClass().getResourceAsStream("/items.tbd"));
            // The file starts with the record count, followed by one record per item in exactly
            // the field order read below; reading one field out of order would shift every later
            // value.
            itemCount = input.readInt();
            ids = new int[itemCount];
            names = new String[itemCount];
            kinds = new byte[itemCount];
            owners = new byte[itemCount];
            stackLimits = new int[itemCount];
            attacks = new int[itemCount];
            defenses = new int[itemCount];
            upgradeMaterialCounts = new int[itemCount];
            buyPrices = new int[itemCount];
            sellPrices = new int[itemCount];
            upgradeMaterials = new int[itemCount];
            hitPoints = new int[itemCount];
            weights = new int[itemCount];
            magicPowers = new int[itemCount];
            upgradeCultivations = new int[itemCount];
            descriptions = new String[itemCount];
            for (int i = 0; i < itemCount; i++) {
                ids[i] = input.readInt();
                names[i] = input.readUTF();
                kinds[i] = input.readByte();
                owners[i] = input.readByte();
                stackLimits[i] = input.readInt();
                attacks[i] = input.readInt();
                defenses[i] = input.readInt();
                upgradeMaterialCounts[i] = input.readInt();
                buyPrices[i] = input.readInt();
                sellPrices[i] = input.readInt();
                upgradeMaterials[i] = input.readInt();
                hitPoints[i] = input.readInt();
                weights[i] = input.readInt();
                magicPowers[i] = input.readInt();
                upgradeCultivations[i] = input.readInt();
                descriptions[i] = input.readUTF();
            }
        } catch (Exception ex) {
            // Any failure, including a missing resource, is only printed, and arrays allocated
            // before the failure stay in place, partly filled.
            ex.printStackTrace();
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    public static void reset() {
        // Empties every inventory row and sets gold back to zero.
        resetSlots();
        gold = 0;
    }

    public static void resetSlots() {
        // Reads itemCount, so this must run after load; called before load, it builds an empty
        // array.
        slots = new short[itemCount][2];
        for (int i = 0; i < slots.length; ++i) {
            slots[i][0] = -1;
            slots[i][1] = 0;
        }
    }

    public static String getName(int itemId) {
        // A negative id, such as -1 for an empty row, returns a fixed placeholder string instead
        // of a table entry.
        if (itemId >= 0) {
            return names[itemId];
        }
        return "\u65e0";
    }

    public static String getDescription(int itemId) {
        // Unlike getName, this also checks the upper bound, and it returns null for any id outside
        // 0..itemCount-1.
        if (itemId >= 0 && itemId < itemCount) {
            return descriptions[itemId];
        }
        return null;
    }

    /**
     * These int-id getters treat -1 as no item and return 0 for it; any other id indexes the table
     * directly.
     */
    public static int getBuyPrice(int itemId) {
        if (itemId != -1) {
            return buyPrices[itemId];
        }
        return 0;
    }

    public static int getSellPrice(int itemId) {
        if (itemId != -1) {
            return sellPrices[itemId];
        }
        return 0;
    }

    public static int getStackLimit(int itemId) {
        if (itemId != -1) {
            return stackLimits[itemId];
        }
        return 0;
    }

    public static int getAttack(int itemId) {
        if (itemId != -1) {
            return attacks[itemId];
        }
        return 0;
    }

    public static int getDefense(int itemId) {
        if (itemId != -1) {
            return defenses[itemId];
        }
        return 0;
    }

    public static int getUpgradeMaterialCount(int itemId) {
        if (itemId != -1) {
            return upgradeMaterialCounts[itemId];
        }
        return 0;
    }

    public static int getHitPoints(short itemId) {
        // The short-id getters return 0 for any negative id.
        if (itemId >= 0) {
            return hitPoints[itemId];
        }
        return 0;
    }

    public static int getMagicPower(short itemId) {
        if (itemId >= 0) {
            return magicPowers[itemId];
        }
        return 0;
    }

    public static int getUpgradeCultivation(short itemId) {
        if (itemId >= 0) {
            return upgradeCultivations[itemId];
        }
        return 0;
    }

    public static int getUpgradeMaterial(short itemId) {
        if (itemId >= 0) {
            return upgradeMaterials[itemId];
        }
        return 0;
    }

    public static int getKind(int itemId) {
        // Has no range check, so callers must pass a valid id.
        return kinds[itemId];
    }

    public static boolean canEquip(int itemId, int characterId) {
        // An owner of -1 lets any character equip the item; otherwise only the character whose id
        // matches the owner can.
        if (owners[itemId] == -1) {
            return true;
        }
        if (owners[itemId] == characterId) {
            return true;
        }
        return false;
    }

    public static int getCategory(int itemId) {
        if (itemId >= 0) {
            // Kinds below 10 give category 0, kinds 10 to 19 give category 1, and 20 or more give
            // category 2; for example, kind 15 gives 1.
            if (kinds[itemId] < 10) {
                return 0;
            }
            return (kinds[itemId] > 9 && kinds[itemId] < 20) ? 1 : 2;
        }
        return -1;
    }

    public static int countCategory(int category) {
        int count = 0;
        for (int i = 0; i < slots.length; ++i) {
            // Counts occupied rows that have a positive count; a category of -1 matches every
            // category.
            if (slots[i][0] >= 0 && slots[i][1] > 0 && (getCategory(slots[i][0]) == category || category == -1)) {
                ++count;
            }
        }
        return count;
    }

    public static int countUsable(int itemKind, int characterId) {
        int count = 0;
        for (int i = 0; i < slots.length; ++i) {
            if (slots[i][0] >= 0) {
                short itemId = slots[i][0];
                // Unlike countCategory, this matches the exact kind rather than the category and
                // does not look at the stored count.
                if (kinds[itemId] == itemKind) {
                    if (canEquip(slots[i][0], characterId)) {
                        ++count;
                    }
                }
            }
        }
        return count;
    }

    public static int getCount(int itemId) {
        int amount;
        int i;
        amount = 0;
        if (itemId != -1) {
            for (i = 0; i < slots.length; ++i) {
                // Returns the count of the first row that holds the id, or 0 when no row does or
                // the id is -1.
                if (slots[i][0] == itemId) {
                    amount = slots[i][1];
                    return amount;
                }
            }
        }
        return amount;
    }

    public static void addItem(short itemIndex, short count) {
        int index = 1;
        if (itemIndex >= 0 && itemIndex < itemCount) {
            for (int i = 0; i < slots.length; ++i) {
                if (slots[i][0] == itemIndex) {
                    short[] j = slots[i];
                    // A negative count removes items, and compact clears the row if the total
                    // falls to zero or below; merged totals are capped at 99.
                    j[1] += count;
                    if (slots[i][1] > 99) {
                        slots[i][1] = 99;
                    }
                    index = 0;
                    break;
                }
            }
            // Because compact sorts empty rows (id -1) to the front, row 0 is free whenever any
            // row is free, and a new item is placed there with the given count.
            if (slots[0][0] == -1 && index != 0) {
                slots[0][0] = itemIndex;
                slots[0][1] = count;
            }
        }
        // Runs even when nothing changed, so the rows are sorted again after every add.
        compact();
    }

    public static void compact() {
        for (int i = 0; i < slots.length; ++i) {
            // First pass: any row with a count of zero or less becomes an empty row.
            if (slots[i][1] <= 0) {
                slots[i][0] = -1;
                slots[i][1] = 0;
            }
        }
        // Second pass: an exchange sort by id in ascending order, so empty rows come first; for
        // example, ids [5, -1, 2] become [-1, 5, 2], then [-1, 2, 5]. Whole row arrays are
        // swapped, so each count stays with its id.
        for (int i = 0; i < slots.length - 1; ++i) {
            for (int j = i + 1; j < slots.length; ++j) {
                if (slots[i][0] > slots[j][0]) {
                    short[] temp = slots[i];
                    slots[i] = slots[j];
                    slots[j] = temp;
                }
            }
        }
    }

    /**
     * Returns the index in the given array of the position-th row, counting from 0, whose item has
     * the given kind and can be equipped by the character; for example, position 1 picks the
     * second such row. Returns -1 for position -1 or when fewer rows match.
     */
    public static int findSlot(short[][] slots, int position, int characterId, int kind) {
        int index = 0;
        if (position == -1) {
            return -1;
        }
        for (int i = 0; i < slots.length; ++i) {
            if (slots[i][0] != -1 && canEquip(slots[i][0], characterId)) {
                short id = slots[i][0];
                if (kinds[id] == kind) {
                    if (index == position) {
                        return i;
                    }
                    ++index;
                }
            }
        }
        return -1;
    }

    /**
     * Returns an item id, not a row index. With isUsable set, it filters non-empty rows by
     * category (existCat -1 matches all) and counts position down to the match; otherwise it
     * filters by exact kind and equip rights for combatIndex and compares position with a running
     * match count.
     */
    public static short findItemIndex(short[][] slots, int position, int existCat, boolean isUsable, int combatIndex) {
        short index = 0;

        for (int i = 0; i < slots.length; ++i) {
            if (isUsable) {
                if (slots[i][0] != -1 && (existCat == getCategory(slots[i][0]) || existCat == -1) && position-- == 0) {
                    return slots[i][0];
                }
                ++index;
            }

            else {
                if (slots[i][0] >= 0) {
                    short id = slots[i][0];
                    if (existCat == kinds[id]
                            || existCat == -1) {
                        if (canEquip(
                                slots[i][0], combatIndex
                        )) {
                            if (position == index) {
                                return slots[i][0];
                            }
                            ++index;
                        }
                    }
                }
            }
        }
        // When the loop finds no match, falls back to the id in row position + index if that row
        // is below itemCount, and otherwise returns -1.
        if (position + index < itemCount) {
            return slots[position + index][0];
        }
        return -1;
    }

    public static int getGold() {
        return gold;
    }

    public static void setGold(int addGold) {
        gold = addGold;
    }

    public static boolean addGold(int count) {
        // Rejects a spend larger than the gold held and leaves gold unchanged; for example, with
        // 50 gold a count of -60 gives 60 > 50 and returns false, while -50 brings gold to 0.
        if (-count > gold) {
            return false;
        }
        else {
            gold += count;
            if (gold > 999999) {
                gold = 999999;
            }

            return true;
        }
    }

    public static String getItemText(int itemId) {
        // Puts a fixed label in front of the item name, or in front of the placeholder for a
        // negative id.
        return "获得: " + getName(itemId);
    }

    /**
     * Maps -1 to 0 and otherwise subtracts 68; for example, 70 becomes 2.
     */
    public static short normalizeId(short id) {
        return (short) (id == -1 ? 0 : id - 68);
    }
}
