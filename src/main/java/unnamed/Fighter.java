/*
 * Turns a row of the static fighter tables, chosen by kind, into a combat unit whose numbers live
 * in the stats array. Attack and defense are derived on each call from base stats, equipment and
 * the current buff and debuff values, while HP, MP and rage are clamped whenever they change.
 * Experience raises the level through addExp and levelUp up to AppHost.maxLevel; anything past the
 * cap goes to pendingExp. Each turn starts at 100 action points, and useActionPoints charges each
 * command the cost TitleData gives for the equipped title. resetBattleState clears every
 * per-battle effect and the action points between battles.
 */
package unnamed;

import com.solmevo.client.GameMidlet;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 *
 * 战斗角色: 队员与敌人, 数据来自 /fightSpr.tbd
 *
 * stats: 0 最大生命, 1 生命, 2 攻击, 3 防御, 4 最大气, 5 气, 6 身法, 7 运气, 8 暴击率, 9 闪避率,
 *        10-13 每级增加的生命、气、攻击、防御, 14 初始等级 (前 15 项取自表),
 *        17 等级, 18 经验, 20 升级所需经验, 21 修为, 22 怒气, 23 怒气上限
 *
 */
public class Fighter extends Sprite {

    /**
     * The tables are indexed by kind, as is fighterDrops, which loadDrops fills. All must be
     * filled before the first Fighter is built.
     */
    public static String[] names;
    public static int[][] baseStats;
    public static int[] fighterExp;
    public static int[] fighterCost;
    public static short[][] fighterSkillIds;
    public static String[] fighterDescs;
    public static String[] fighterIcons;
    public static short[][] fighterDrops;

    int kind;
    boolean alive = true;
    /**
     * Twenty-four slots, laid out as the class comment lists. The constructor fills the first
     * fifteen from baseStats, and slots such as 15, 16 and 19 start at zero.
     */
    int[] stats = new int[24];
    /**
     * Four slots, where -1 means empty. Slot 3 holds the title that title() and getActionCost
     * read.
     */
    short[] equipment = { -1, -1, -1, -1 };
    /**
     * Up to seven entries of {skill id, level}. A level of 0 or less means locked.
     */
    short[][] skills = new short[7][2];
    int expReward;
    int moneyReward;
    short[] drops;
    /**
     * Set by addExp once the level cap is reached. Experience earned at the cap goes into
     * pendingExp instead of stats[18].
     */
    boolean atLevelCap;
    int pendingExp;

    /**
     * Spent by useActionPoints and refilled to 100 by resetActionPoints.
     */
    int actionPoints = 100;
    private boolean waiting;
    private int lastCommand = -1;
    /**
     * buffs: 0 attack, 1 defense, 2 shield, 3 the flag setRound sets. debuffs: 0 attack, 1
     * defense, 2 speed, which also zeroes dodgeRate. Each has a matching turn counter.
     */
    boolean[] buffs = new boolean[4];
    int[] buffTurns = new int[4];
    boolean[] debuffs = new boolean[3];
    int[] debuffTurns = new int[3];
    /**
     * Set to 30 by addShield and cleared only by resetBattleState.
     */
    int drainPercent;
    private int attackBonus;
    private int defenseBonus;
    private int attackLoss;
    private int defenseLoss;
    private int poison;
    private int seal;
    private int sleep;
    private int chaos;

    int status;
    boolean animFinished;

    public Fighter(int kind) {
        super(kind);
        this.kind = kind;
        active = true;
        name = names[kind];
        // Copies stats 0 to 14, so baseStats rows need at least fifteen entries.
        for (int i = 0; i < 15; i++) {
            stats[i] = baseStats[kind][i];
        }
        // The table's starting level, raised to 1 when it is 0 or less. Experience starts at the
        // floor for that level and the next threshold above it: level 1 gives 0 and 100, level 3
        // gives 300 and 600.
        stats[17] = Math.max(stats[14], 1);
        stats[18] = levelFromExp(stats[17] - 1);
        stats[20] = levelFromExp(stats[17]);
        stats[23] = 100;
        expReward = fighterExp[kind];
        moneyReward = fighterCost[kind];
        drops = fighterDrops[kind];
        short[] ids = fighterSkillIds[kind];
        // Only the first skill starts unlocked. Ids past seven are dropped, and a null id row
        // leaves every entry as id 0 at level 0.
        for (int i = 0; ids != null && i < ids.length && i < skills.length; i++) {
            skills[i][0] = ids[i];
            skills[i][1] = (short) (i == 0 ? 1 : 0);
        }
        init(fighterDescs[kind], fighterIcons[kind]);
    }

    public Fighter(int kind, int x, int y, boolean isPlayer) {
        this(kind);
        // Unlike the one-argument constructor, every skill listed in the table is unlocked, and
        // the sprite is placed.
        for (int i = 0; fighterSkillIds[kind] != null && i < fighterSkillIds[kind].length && i < skills.length; i++) {
            skills[i][1] = 1;
        }
        setPosition(x, y, isPlayer);
    }

    // 掉落表 /drop.tbd: int count, count × UTF 物品 id (逗号分隔, 空串为不掉落), 第 i 行属于 kind i
    public static void loadDrops() {
        DataInputStream input = null;
        try {
            input = new DataInputStream(GameMidlet.instance.getClass().getResourceAsStream("/drop.tbd"));
            // The row count comes from the file's first int. Each following string becomes that
            // kind's drop id list.
            fighterDrops = new short[input.readInt()][];
            for (int i = 0; i < fighterDrops.length; i++) {
                fighterDrops[i] = GfxUtil.splitShorts(input.readUTF(), ',');
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // The stream is closed on both success and failure.
            try {
                if (input != null) {
                    input.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    // 升到 level + 1 级所需的总经验
    public static int levelFromExp(int level) {
        // Experience needed in total, not per level: 0 for level 0, 100 for 1, 300 for 2, 600 for
        // 3.
        return 50 * level * (level + 1);
    }

    public final int level() {
        return stats[17];
    }

    /**
     * The experience total at which the current level began, e.g. 300 at level 3.
     */
    public final int levelBaseExp() {
        return levelFromExp(stats[17] - 1);
    }

    public final int title() {
        return ItemData.normalizeId(equipment[3]);
    }

    /**
     * Sums the item attack or defense of every non-empty slot, the title slot included.
     */
    private int equipped(boolean attack) {
        int sum = 0;
        for (int i = 0; i < equipment.length; i++) {
            if (equipment[i] >= 0) {
                sum += attack ? ItemData.getAttack(equipment[i]) : ItemData.getDefense(equipment[i]);
            }
        }
        return sum;
    }

    public final int maxHp() {
        return stats[0];
    }

    public final int maxMp() {
        return stats[4];
    }

    public final int attack() {
        // Never below 1. Base 10, equipment 5 and attack loss 20 give -5, which is returned as 1.
        return Math.max(stats[2] + equipped(true) + attackBonus - attackLoss, 1);
    }

    public final int defense() {
        // Never below 0, even when the defense loss exceeds the rest.
        return Math.max(stats[3] + equipped(false) + defenseBonus - defenseLoss, 0);
    }

    public final int agility() {
        return stats[6];
    }

    public final int luck() {
        return stats[7];
    }

    public final int critRate() {
        return stats[8];
    }

    public final int dodgeRate() {
        return debuffs[2] ? 0 : stats[9];
    }

    public final void changeHp(int delta) {
        // Clamped to 0..maxHp. Reaching 0 here does not clear alive.
        stats[1] = Math.max(0, Math.min(stats[1] + delta, maxHp()));
    }

    public final void restoreHp(int v) {
        changeHp(v);
    }

    public final void restoreMp(int v) {
        stats[5] = Math.max(0, Math.min(stats[5] + v, maxMp()));
    }

    /**
     * Does more than check: on success it also deducts the cost. When MP is short, MP stays
     * unchanged.
     */
    public final boolean hasEnoughMp(int cost) {
        if (stats[5] < cost) {
            return false;
        }
        stats[5] -= cost;
        return true;
    }

    /**
     * Gives the cost back through restoreMp, so the refund is also capped at maxMp.
     */
    public final void refundMp(int cost) {
        restoreMp(cost);
    }

    public final void restoreAll() {
        // Sets alive as well, so it also revives a fallen fighter.
        alive = true;
        stats[1] = maxHp();
        stats[5] = maxMp();
    }

    public final void addRage(int delta) {
        // Clamped to 0..stats[23], which the constructor sets to 100.
        stats[22] = Math.max(0, Math.min(stats[22] + delta, stats[23]));
    }

    public final int getCultivation() {
        return stats[21];
    }

    public final void addCultivation(int delta) {
        stats[21] += delta;
    }

    // 返回是否升级; 到达等级上限后的经验留在 pendingExp
    public final boolean addExp(int exp) {
        boolean up = false;
        // Checked before adding. At the cap the whole gain is held back, and it is not counted as
        // a level-up.
        if (stats[17] >= AppHost.maxLevel()) {
            atLevelCap = true;
            pendingExp += exp;
            return false;
        }
        stats[18] += exp;
        // Level 1 with 0 exp gaining 350: 350 ≥ 100 gives level 2 with a threshold of 300; 350 ≥
        // 300 gives level 3 with a threshold of 600; the loop stops, and it returns true.
        while (stats[18] >= stats[20] && stats[17] < AppHost.maxLevel()) {
            levelUp();
            up = true;
        }
        // After the loop this is true only when the cap stopped the climb with exp still at or
        // past the threshold.
        atLevelCap = stats[17] >= AppHost.maxLevel() && stats[18] >= stats[20];
        return up;
    }

    // 升一级
    public final void levelUp() {
        // Adds the per-level gains in stats 10 to 13 and refills HP and MP to their new maxima.
        stats[17]++;
        stats[0] += stats[10];
        stats[4] += stats[11];
        stats[2] += stats[12];
        stats[3] += stats[13];
        stats[1] = stats[0];
        stats[5] = stats[4];
        // Lifts the experience to the new level's floor, so a level granted directly leaves
        // stats[18] and stats[20] consistent.
        if (stats[18] < levelFromExp(stats[17] - 1)) {
            stats[18] = levelFromExp(stats[17] - 1);
        }
        stats[20] = levelFromExp(stats[17]);
    }

    public final int getActionCost(int cmd) {
        // Row by equipped title, column by command number. Titles therefore set what each command
        // costs.
        return TitleData.stats[title()][cmd];
    }

    public final boolean useActionPoints(int cmd) {
        // With 100 points and a cost of 30, three uses leave 10, and the fourth is refused without
        // spending anything.
        if (actionPoints < getActionCost(cmd)) {
            return false;
        }
        actionPoints -= getActionCost(cmd);
        lastCommand = cmd;
        return true;
    }

    public final void spendAction() {
        actionPoints = 0;
    }

    public final void resetActionPoints() {
        actionPoints = 100;
        waiting = false;
    }

    // 待机用去余下的行动点; 行动点用尽后, 本回合不能再行动
    public final void endAction() {
        // Command 5 uses up all remaining points.
        if (lastCommand == 5) {
            actionPoints = 0;
        }
        // Any fighter with no points left is marked waiting, the flag isWaiting reports.
        waiting = actionPoints <= 0;
    }

    public final boolean isWaiting() {
        return waiting;
    }

    public final void setWaiting(boolean waiting) {
        this.waiting = waiting;
    }

    public final void raiseAttack(int v) {
        buffs[0] = true;
        buffTurns[0] = 3;
        // The bonus replaces any earlier bonus rather than adding to it, and it always lasts three
        // turns.
        attackBonus = v;
    }

    public final void raiseDefense(int v) {
        buffs[1] = true;
        buffTurns[1] = 3;
        defenseBonus = v;
    }

    public final void addShield(int turns) {
        buffs[2] = true;
        buffTurns[2] = turns;
        // The drain is always 30 percent, however many turns are given.
        drainPercent = 30;
    }

    public final void setRound(int turns) {
        // A negative value clears the flag and its turns; any other value sets three turns.
        buffs[3] = turns >= 0;
        buffTurns[3] = turns >= 0 ? 3 : 0;
    }

    public final void reduceAttack(int v) {
        debuffs[0] = true;
        debuffTurns[0] = 3;
        attackLoss = v;
    }

    public final void reduceDefense(int v) {
        debuffs[1] = true;
        debuffTurns[1] = 3;
        defenseLoss = v;
    }

    public final void reduceSpeed(int v) {
        debuffs[2] = true;
        // The argument is a number of turns, not a speed amount.
        debuffTurns[2] = v;
    }

    public final void stun(int turns) {
        // Writes the same counter as setSleep.
        sleep = turns;
    }

    public final boolean hasDot() {
        return poison > 0;
    }

    public final int getDotDamage() {
        // Each call uses up one poison turn. Damage is 1/20 of max HP and never less than 1: 300
        // gives 15, and 10 gives 1.
        poison--;
        return Math.max(maxHp() / 20, 1);
    }

    public final void setPoison(int turns) {
        poison = turns;
    }

    public final void setSeal(int turns) {
        seal = turns;
    }

    public final void setSleep(int turns) {
        sleep = turns;
    }

    public final void setChaos(int turns) {
        chaos = turns;
    }

    public final void resetBattleState() {
        for (int i = 0; i < buffs.length; i++) {
            buffs[i] = false;
            buffTurns[i] = 0;
        }
        for (int i = 0; i < debuffs.length; i++) {
            debuffs[i] = false;
            debuffTurns[i] = 0;
        }
        // Also resets the action points and waiting flag through resetActionPoints.
        drainPercent = attackBonus = defenseBonus = attackLoss = defenseLoss = 0;
        poison = seal = sleep = chaos = 0;
        resetActionPoints();
    }

    public final int skillLevel(int idx) {
        return skills[idx][1];
    }

    public final boolean isSkillLocked(int idx) {
        return skills[idx][1] <= 0;
    }

    // 脚本 H: 解锁前 count 个技能
    public final void unlockSkills(int count) {
        for (int i = 0; i < count && i < skills.length; i++) {
            if (skills[i][1] <= 0) {
                skills[i][1] = 1;
            }
        }
    }

    public final int getSkillCount(boolean showAll) {
        int n = 0;
        for (int i = 0; i < skills.length; i++) {
            // With showAll false, only unlocked skills are counted.
            if (showAll || !isSkillLocked(i)) {
                n++;
            }
        }
        return n;
    }

    public final int getSkillIndex(int pos, boolean showAll) {
        // pos counts only the skills that are shown. With levels {1, 0, 1}, pos 1 and showAll
        // false skip the locked entry and return index 2. A pos past the end gives -1.
        for (int i = 0; i < skills.length; i++) {
            if (showAll || !isSkillLocked(i)) {
                if (pos-- == 0) {
                    return i;
                }
            }
        }
        return -1;
    }

    public final boolean isAttackSkill(int idx) {
        // Type 0 is attack, 1 support and 2 ultimate, read from SkillData by the stored skill id.
        return SkillData.types[skills[idx][0]] == 0;
    }

    public final boolean isUltimate(int idx) {
        return SkillData.types[skills[idx][0]] == 2;
    }

    public final boolean isSingleTarget(int idx) {
        return SkillData.targets[skills[idx][0]] == 0;
    }

    public final boolean needsTarget(int idx) {
        return isSingleTarget(idx);
    }

    // 攻击技与伤敌的绝技对敌人施放; 辅助技与回复全队的绝技 (效果 51) 对队友
    public final boolean targetsEnemy(int idx) {
        return SkillData.types[skills[idx][0]] != 1 && getSkillEffect(idx) != 51;
    }

    public final int getSkillEffect(int idx) {
        return SkillData.effects[skills[idx][0]];
    }

    public final int getEffectValue(int idx) {
        return SkillData.effectValues[skills[idx][0]];
    }

    public final int getEffectTurns(int idx) {
        return SkillData.effectTurns[skills[idx][0]];
    }

    public final int calcHeal(Fighter target, int idx) {
        // A percentage of the target's max HP, so the same skill heals more on a sturdier ally.
        return target.maxHp() * SkillData.getHealPercent(skills[idx]) / 100;
    }

    public final boolean canUpgrade(int slot) {
        // Only possible when the slot holds an item that has an upgrade material and whose next
        // item id exists and is of the same kind. upgradeEquipment relies on this by simply adding
        // 1 to the id.
        return equipment[slot] >= 0 && ItemData.getUpgradeMaterial(equipment[slot]) >= 0 && equipment[slot] + 1 < ItemData.names.length
                && ItemData.getKind(equipment[slot] + 1) == ItemData.getKind(equipment[slot]);
    }

    public final int upgradeMaterialCount(int slot) {
        return ItemData.getUpgradeMaterialCount(equipment[slot]);
    }

    public final int ownedMaterial(int slot) {
        return ItemData.getCount(ItemData.getUpgradeMaterial(equipment[slot]));
    }

    public final void upgradeEquipment(int slot) {
        equipment[slot]++;
    }

    // 战斗结束时精灵图被释放, 下一场战斗入场时重新载入
    public final void setPosition(int x, int y, boolean mirrored) {
        if (sprite == null) {
            init(fighterDescs[kind], fighterIcons[kind]);
        }
        posX = x;
        posY = y;
        // A player-side fighter is drawn mirrored.
        sprite.mirrored = mirrored;
    }

    /**
     * Only sets the position, unlike Actor.moveTo, which only turns the actor.
     */
    public final void moveTo(int x, int y) {
        posX = x;
        posY = y;
    }

    public final int getWidth() {
        return sprite.tileWidth;
    }

    // 播放当前动作, 播完一遍时 animFinished 为真
    public final void updateAnimation() {
        // Stops at the last frame and sets animFinished. Only actions 0 and 5 then wrap to frame 0
        // and loop.
        if (frame < sprite.actions[action].count - 1) {
            frame++;
            animFinished = false;
        } else {
            animFinished = true;
            if (action == 0 || action == 5) {
                frame = 0;
            }
        }
    }

    public final void paint(Graphics g) {
        // Treats posX/posY as bottom-centre: a 48×64 tile at (100, 200) is drawn from (76, 136).
        paint(g, posX - (sprite.tileWidth >> 1), posY - sprite.tileHeight);
    }
}
