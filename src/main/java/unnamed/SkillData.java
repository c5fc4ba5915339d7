/*
 * Loads the skill table into parallel static arrays indexed by skill id. The getters take a skill
 * as {id, level} and scale each value by level. load must run before any getter. If reading fails
 * partway, the arrays already allocated keep zero or null entries for the rest. The stream is
 * closed in finally either way.
 */
package unnamed;

import com.solmevo.client.GameMidlet;

import java.io.DataInputStream;
import java.io.IOException;

/**
 *
 * 技能表 /skill.tbd:
 *   int count, count × {UTF name, byte type (0 攻击, 1 辅助, 2 绝技), byte target (0 单体, 1 全体),
 *   byte effect, int mp, int power (攻击力的百分比), int heal (最大生命的百分比),
 *   int effectValue, int effectTurns, int upgradeCost, boolean fieldUsable, UTF description}
 *   技能 {id, level}: 每升一级, 耗气、威力、回复与升级所需修为各增加一半
 *
 */
public final class SkillData {

    public static String[] names;
    static byte[] types;
    static byte[] targets;
    static byte[] effects;
    private static int[] mpCosts;
    private static int[] powers;
    private static int[] heals;
    static int[] effectValues;
    static int[] effectTurns;
    private static int[] upgradeCosts;
    private static boolean[] fieldUsable;
    private static String[] descriptions;

    public static void load() {
        DataInputStream input = null;
        try {
            // Resolves the resource through GameMidlet.instance, so that instance must already be
            // set.
            input = new DataInputStream(GameMidlet.instance.getClass().getResourceAsStream("/skill.tbd"));
            int count = input.readInt();
            names = new String[count];
            types = new byte[count];
            targets = new byte[count];
            effects = new byte[count];
            mpCosts = new int[count];
            powers = new int[count];
            heals = new int[count];
            effectValues = new int[count];
            effectTurns = new int[count];
            upgradeCosts = new int[count];
            fieldUsable = new boolean[count];
            descriptions = new String[count];
            for (int i = 0; i < count; i++) {
                names[i] = input.readUTF();
                types[i] = input.readByte();
                targets[i] = input.readByte();
                effects[i] = input.readByte();
                mpCosts[i] = input.readInt();
                powers[i] = input.readInt();
                heals[i] = input.readInt();
                effectValues[i] = input.readInt();
                effectTurns[i] = input.readInt();
                upgradeCosts[i] = input.readInt();
                fieldUsable[i] = input.readBoolean();
                descriptions[i] = input.readUTF();
            }
        } catch (Exception ex) {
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

    /**
     * Adds half the base for each level above 1, using integer division. Base 20 at level 3 gives
     * 20 + 20*2/2 = 40. Base 15 at level 2 gives 15 + 7 = 22. Level 1 returns the base unchanged.
     */
    private static int scaled(int base, short[] skill) {
        return base + base * (skill[1] - 1) / 2;
    }

    /**
     * skill[0] is the table index and skill[1] is the level.
     */
    public static int getMpCost(short[] skill) {
        return scaled(mpCosts[skill[0]], skill);
    }

    public static int getPowerPercent(short[] skill) {
        return scaled(powers[skill[0]], skill);
    }

    public static int getHealPercent(short[] skill) {
        return scaled(heals[skill[0]], skill);
    }

    public static int getUpgradeCost(short[] skill) {
        return scaled(upgradeCosts[skill[0]], skill);
    }

    public static String getDescription(short[] skill) {
        return descriptions[skill[0]];
    }

    /**
     * Takes a bare id, not an {id, level} pair.
     */
    public static boolean isFieldUsable(short id) {
        return fieldUsable[id];
    }
}
