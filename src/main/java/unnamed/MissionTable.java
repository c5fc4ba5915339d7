/*
 * Loads the main and sub mission tables from two binary resources into parallel static arrays.
 * Accepted missions are kept in a Vector of two-int records, sorted by sub id. loadMain must run
 * before any lookup, and it loads the sub table too. Submitting a mission checks and charges its
 * type-specific cost against ItemData, grants its listed items and gold, and removes the record.
 * Slot lookups go through the record's stored id into the sub tables, while currentName and
 * currentDescription index the main table by currentIndex.
 */
package unnamed;

import com.solmevo.client.GameMidlet;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class MissionTable {

    private static short[] missionIds;
    private static String[] missionNames;
    private static String[] missionDescriptions;
    public static int currentIndex;//  当前任务索引【用于关联对应的【任务id】
    private static short[] subIds;//  子任务id
    private static String[] subNames;//  子任务名称
    private static byte[] subTypes;//  子任务类型
    private static short[] subParams;//  子任务参数
    private static short[] subRewards;//  子任务提交所需数量[金币或道具数量]
    private static short[][] subRequirements;//  子任务需求道具[交任务放需要的 ]
    private static int[] subAmounts;//  子任务奖励的金币数量
    private static String[] subDescriptions;//  子任务描述
    public static Vector activeMissions = new Vector();//  存放当前任务，任务状态  0=未完成，1=已完成可提交，

    /**
     * Resource layout: an int count, then per mission a short id, a UTF name and a UTF
     * description. If reading fails the error is printed and the arrays may be left partly filled.
     */
    public static void loadMain() {
        DataInputStream dis = null;
        try {
            dis = new DataInputStream(GameMidlet.instance.getClass().getResourceAsStream("/main_mission.tbd"));
            int count = dis.readInt();
            missionIds = new short[count];
            missionNames = new String[count];
            missionDescriptions = new String[count];
            for (int i = 0; i < count; i++) {
                missionIds[i] = dis.readShort();
                missionNames[i] = dis.readUTF();
                missionDescriptions[i] = dis.readUTF();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (dis != null) {
                    dis.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // The sub table is loaded even when the main table failed.
        loadSub();
    }

    /**
     * Resource layout: an int count, then for each sub mission a short id, UTF name, byte type,
     * short parameter, short required amount, UTF comma-separated item ids, int gold amount and
     * UTF description.
     */
    private static void loadSub() {
        DataInputStream dis = null;
        try {
            dis = new DataInputStream(GameMidlet.instance.getClass().getResourceAsStream("/sub_mission.tbd"));
            int count = dis.readInt();
            subIds = new short[count];
            subNames = new String[count];
            subTypes = new byte[count];
            subParams = new short[count];
            subRewards = new short[count];
            subRequirements = new short[count][];
            subAmounts = new int[count];
            subDescriptions = new String[count];
            for (int i = 0; i < count; i++) {
                subIds[i] = dis.readShort();
                subNames[i] = dis.readUTF();
                subTypes[i] = dis.readByte();
                subParams[i] = dis.readShort();
                subRewards[i] = dis.readShort();
                subRequirements[i] = GfxUtil.splitShorts(dis.readUTF(), ',');
                subAmounts[i] = dis.readInt();
                subDescriptions[i] = dis.readUTF();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (dis != null) {
                    dis.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static String currentName() {
        return missionNames[currentIndex];
    }

    public static String currentDescription() {
        return missionDescriptions[currentIndex];
    }

    private static short subIdAt(int index) {
        // task[0] is the id given to addMission and selects a row of subIds; callers use the id
        // stored there as the row index into the other sub arrays.
        int[] task = (int[]) activeMissions.elementAt(index);
        return subIds[task[0]];
    }

    public static String subNameAt(int slot) {
        return subNames[subIdAt(slot)];
    }

    public static String subDescriptionAt(int slot) {
        return subDescriptions[subIdAt(slot)];
    }

    private static short subRewardAt(int slot) {
        return subRewards[subIdAt(slot)];
    }

    public static int subAmountAt(int slot) {
        // Unlike the other accessors this indexes subAmounts directly, so completeMission passes a
        // sub id rather than a slot; negative amounts count as 0, e.g. -50 gives 0.
        int amount = subAmounts[slot];
        return amount > 0 ? amount : 0;
    }

    /**
     * 接取任务
     */
    public static void addMission(short missionId) {
        // The second entry is the status, starting at 0; nothing stops the same id being added
        // twice.
        int[] task = new int[]{missionId, 0};
        activeMissions.addElement(task);

        // 排序
        for (int i = 0; i < activeMissions.size() - 1; i++) {
            for (int j = i + 1; j < activeMissions.size(); j++) {
                if (subIdAt(i) > subIdAt(j)) {
                    Object tmp = activeMissions.elementAt(i);
                    activeMissions.setElementAt(activeMissions.elementAt(j), i);
                    activeMissions.setElementAt(tmp, j);
                }
            }
        }
    }

    public static boolean completeMission(short missionId) {
        for (int i = 0; i < activeMissions.size(); i++) {
            // The first slot with this sub id that can pay is submitted; a slot that cannot pay is
            // skipped and the search goes on.
            if (missionId == subIdAt(i)) {
                boolean canSubmit;
                // Type 0 submits free. Type 2 needs the subParams item in at least the required
                // amount, and type 3 needs that much gold. Any other type never submits.
                switch (subTypes[subIdAt(i)]) {
                    case 0:
                        canSubmit = true;
                        break;

                    case 2:
                        short itemId = subParams[subIdAt(i)];
                        short amount = subRewardAt(i);
                        if (ItemData.getCount(itemId) >= amount) {
                            // Example: item 12, amount 3 and 5 held leaves 2 after submitting.
                            ItemData.addItem(itemId, (short) -amount);
                            canSubmit = true;
                        } else {
                            canSubmit = false;
                        }
                        break;
                    case 3:
                        if (ItemData.getGold() >= subRewardAt(i)) {
                            ItemData.addGold(-subRewardAt(i));
                            canSubmit = true;
                        } else {
                            canSubmit = false;
                        }
                        break;
                    default:
                        canSubmit = false;
                        break;
                }

                if (canSubmit) {
                    // On success each item id in the row's list is added once, then the gold
                    // amount; removing the slot keeps the rest sorted.
                    if (subRequirements[subIdAt(i)] != null) {
                        for (int j = 0; j < subRequirements[subIdAt(i)].length; j++) {
                            ItemData.addItem(subRequirements[subIdAt(i)][j], (short) 1);
                        }
                    }
                    ItemData.addGold(subAmountAt(subIdAt(i)));
                    activeMissions.removeElementAt(i);
                    return true;
                }
            }
        }
        return false;
    }

    public static int activeCount() {
        return activeMissions.size();
    }

    public static int slotCount() {
        return activeMissions.size() + 1;
    }

    /**
     * 所需物品名
     *
     * @param missionIndex 任务ID
     */
    public static String[] requirementNames(short missionIndex) {

        // Takes a sub table row index, not a slot, and returns null when that row has no item
        // list.
        if (subRequirements[missionIndex] == null) {
            return null;
        }
        String[] names = new String[subRequirements[missionIndex].length];
        for (int j = 0; j < subRequirements[missionIndex].length; j++) {
            names[j] = ItemData.getName((int) subRequirements[missionIndex][j]);
        }
        return names;
    }

}
