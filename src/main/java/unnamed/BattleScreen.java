/*
 * Runs a turn-based battle between a party of up to three members and up to three enemies, each
 * standing on a fixed slot. A static byte state drives the battle. handleInput moves it on key
 * presses, updateBattle moves it as animations finish, and render draws it and, in states 23 and
 * 24, also moves it. A party action goes from the action menu through target choice to
 * computePlayerDamage, which fills damageArray. A start*Skill method then sets the animation,
 * render spawns number popups on fixed animation frames, and updateBattle applies damageArray once
 * the animation has finished. When no member has action points left, nextTurn hands over to the
 * enemies, and advanceEnemyTurn hands back once every enemy has used its points. Victory computes
 * rewards and level-up screens, and endBattle restores the map, music and script state.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScreen {
    /**
     * Shop stock built by initShopItems: one row per item, with column 0 the item id and column 1
     * a quantity that is always 1.
     */
    private short[][] shopItems;
    /**
     * Cursor row inside the four visible shop rows; the position in the whole list is this value
     * plus DialogRenderer.scrollOffset.
     */
    private int selectedIndex;
    private int playerCount;
    /**
     * Starts at 3 and is rewritten only by startBattle, for party sizes 1 to 3, and by
     * startSpecialBattle. It must never exceed 3, because enemy slot i reads enemyPositions[i].
     */
    private int enemyCount = 3;
    private int currentPlayer;
    private int currentEnemy;
    /**
     * Slot index into playerUnits or enemyUnits, depending on the action. A value of -1 means the
     * action covers a whole side, and the popup builders then make one popup per living unit
     * instead of stacking them on one target.
     */
    private int targetIndex;
    private int selectedSkill;
    /**
     * Per-slot damage or heal amounts written by computePlayerDamage, computeEnemyDamage or the
     * DOT helpers. Its length follows the side it targets. It is null when calcSkillResults has no
     * case for the skill, and the apply methods check for that before using it.
     */
    private int[]damageArray;
    /**
     * HP and MP amounts of the item being used, stored when the item target is confirmed and later
     * copied into the two recovery popups.
     */
    private int[]pendingValues;
    /**
     * Reward totals rebuilt once in updateBattle when the victory pause ends; drawSaveSuccess
     * shows them.
     */
    private int expTotal = 0;
    private int cultivation = 0;
    private int money = 0;
    private short[] itemIds;
    private Fighter[] playerUnits;
    private Fighter[] enemyUnits;
    private Vector activeUnits;
    /**
     * Battle phase read by render, handleInput and updateBattle. Because it is static, every
     * instance shares it. For example, 0 picks the acting member, 1 is the action menu, 5 plays a
     * party action, 12 an enemy action, 16 the victory pause and 17 defeat.
     */
    private static byte state;
    /**
     * Set after rewards when any living member reports atLevelCap; together with
     * levelCapPromptEnabled it routes the victory summary through state 58.
     */
    private boolean rewardPending;
    /**
     * Counts updates of the victory pose in state 16; the rewards are computed on the call that
     * finds it already at 20.
     */
    private int animTimer;
    /**
     * Digit strips for damage, critical damage and heal numbers are drawn by drawNumberString with
     * a cell width of one tenth of the image. battleStateIcon is a strip of seven icon cells.
     */
    private Image numHurtImage;
    private Image numCriHurtImage;
    private Image numAddHpImage;
    private Image battleStateIcon;
    /**
     * Three enemy slots on the left half of the 320 by 240 screen. Slot order matches enemyUnits,
     * effects and effectActive.
     */
    private static int[][] enemyPositions = { { 92, 138 }, { 76, 168 }, {76, 110} };
    /**
     * Three party slots on the right; members leave these for melee swings and are always sent
     * back to them with moveTo afterwards.
     */
    private static int[][] playerPositions = { { 210, 140 }, {226, 170},{226, 110} };
    private Image background;
    /**
     * Indexes 2 and 3 hold the menu frame and a strip of seven menu item cells; indexes 0 and 1
     * stay null.
     */
    private Image[] menuImages;
    int[] extraIds;
    /**
     * Owning canvas, through which the battle reads the level name, the UI controller, the map and
     * the battle flag.
     */
    private GameCanvas game;

    /**
     * Menu frame origin and the size of one item cell, fixed by loadBattleImages the first time
     * the menu art is loaded.
     */
    private int menuX;
    private int menuY;
    private int menuItemWidth;
    private int menuItemHeight;
    /**
     * Selected entry of the seven-entry action menu, 0 to 6. The same number is handed to
     * useActionPoints and getActionCost as the action id.
     */
    private int menuCursor;
    /**
     * 0 is a basic attack, 1 the menu entry 5 action, 3 a skill and 5 an item. During enemy turns
     * the same field holds the current enemy's choice, so it is rewritten at every turn start.
     */
    private int actionType;
    private SpriteSheet menuCursorSprite;
    private int cursorFrame;
    private SpriteSheet selectPlayerAnim;
    private SpriteSheet selectEnemyAnim;
    private int playerAnimFrame;
    private int enemyAnimFrame;
    /**
     * Key marker sheet used by the ultimate prompt, holding two cells per key.
     */
    private SpriteSheet levelUpAnim;
    /**
     * Flips between 0 and 1 every drawn frame so the key marker alternates between its two cells.
     */
    private int levelUpOffset;
    /**
     * Digit the player must press during the ultimate prompt, compared with
     * GameCanvas.pressedDigit. A value of 0 leaves the marker at the frame's top-left corner.
     */
    private int levelUpChoice;
    /**
     * Correct prompt presses so far. The ultimate fires on the press that finds it at 2, so three
     * correct keys in a row are needed.
     */
    private int confirmTimer;
    /**
     * Updates spent in the ultimate prompt. The prompt gives up after 45 of them, and the timer
     * bar in drawDefeatBackdrop shrinks with it.
     */
    private int defeatTimer;
    /**
     * True while the ultimate prompt waits for keys. Once a timeout or a wrong key clears it, the
     * next updateQteTimer call ends the member's action.
     */
    private boolean defeatPending;
    private Image victoryBanner;
    /**
     * Death effect per enemy slot. The start methods store one sprite object in all three entries,
     * so restarting any slot rewinds the shared animation.
     */
    private Sprite[] effects;
    private boolean[] effectActive;
    private Sprite cureEffect;
    private Sprite lightningEffect;
    /**
     * Keeps drawLightning running until the lightning sprite reports that it has ended.
     */
    private boolean lightningActive;
    private Sprite bombEffect;
    private Sprite defenceEffect;
    private Sprite powerEffect;
    private Sprite bloodEffect;
    /**
     * Chooses where the blood sprite plays: true on the caster, false on the target.
     * drawFearEffect flips it each time the sprite ends.
     */
    private boolean dragonToggle = true;
    private Sprite waterEffect;
    private Sprite tauntEffect;
    private Sprite mirrorEffect;
    private Sprite swordEffect;
    private Sprite motorEffect;
    /**
     * Set by startEnding. While it is true, render plays motorEffect over enemy slot 0 and skips
     * the normal skill layers; when the sprite ends, every living enemy dies at once.
     */
    private boolean endingBattle;
    /**
     * Damage popup arrays, one entry per popup. Each popup moves hpDisplayDx pixels right and
     * hpDisplayDy pixels up or down per frame, bouncing twice before it hides.
     */
    private int[] hpDisplayX;
    private int[] hpDisplayY;
    private int[] hpDisplayFrame;
    private boolean[] hpDisplayActive;
    private int hpDisplayCount;
    private int[] hpDisplayValue;
    private int hpDisplayDx = 5;
    private int hpDisplayDy = 7;
    /**
     * Heal popup arrays, sized by healCount in setupHealPopups and released together once the last
     * entry finishes.
     */
    private int[] healXs;
    private int[] healYs;
    private int[] healFrames;
    private boolean[] healActive;
    private int healCount;
    private int[] healValues;
    private int healDriftX = 0;
    private int healDriftY = 5;
    /**
     * The two recovery popups for an item's HP and MP, built in updateCureEffect and rising
     * recoveryDrift pixels per frame.
     */
    private int[] recoveryXs;
    private int[] recoveryYs;
    private int[] recoveryFrames;
    private boolean[] recoveryActive;
    private int recoveryCount;
    private int[] recoveryValues;
    private int recoveryDrift = 5;
    private Sprite iceDragonEffect;
    /**
     * Marks that kind 2's ultimate has already started its ice dragon sprite. Only the two start
     * methods set it back to false.
     */
    private boolean iceDragonCast;
    /**
     * Dodge results rolled in computeEnemyDamage and computePlayerDamage. The dodging unit is
     * nudged aside on the hit frame and moved back to its slot when the attacker turns back.
     */
    private boolean playerDodged;
    private boolean enemyDodged;
    /**
     * Either flag selects the doubled formula in scaleDamage and the critical digit strip. Both
     * are cleared only when the last damage popup finishes.
     */
    private boolean playerCrit = false;
    private boolean enemyCrit = false;
    /**
     * Horizontal nudge for a dodging enemy (30 px, applied leftward) and for a dodging party
     * member (20 px, applied rightward).
     */
    private int knockbackDistance = 30;
    private int knockbackSmall = 20;
    /**
     * Enemy kind per slot, chosen by chooseEnemyLayout for random battles and read when the enemy
     * Fighters are built.
     */
    private int[] enemyTypes;
    /**
     * True for battles started by startSpecialBattle. Fleeing is refused, and endBattle resumes
     * the script instead of marking it complete.
     */
    private boolean customBattle;
    /**
     * Five stats per party kind (rows 0 to 2), taken by collectStats before and after rewards for
     * the level-up screens.
     */
    private int[][] statsBefore;
    private int[][] statsAfter;
    /**
     * Indexed by party kind. It marks who levelled up, so that screens 30, 31 and 32 follow in
     * that order.
     */
    private boolean[] levelUpFlags;

    public BattleScreen(GameCanvas game) {
       this.game=game;
    }

    /**
     * Sets up a random encounter. The order matters: members are placed and added to activeUnits
     * before resetUnitStates poses them, and enemyCount is chosen before chooseEnemyLayout sizes
     * enemyTypes from it.
     */
    public final void startBattle() {
        customBattle = false;
        game.battleActive = true;
        menuCursor = 0;
        playerCount = GameCanvas.partyCount;
        // Frees map art before the battle art loads; endBattle reloads the map side.
        game.releaseImages();
        GameCanvas.clearSpriteCache();
        playerUnits = GameCanvas.activeFighters;
        activeUnits = new Vector();
        int i;
        // Members take fixed slots in party order, so the party may hold at most three, matching
        // playerPositions.
        for(i = 0; i < playerCount; ++i) {
            playerUnits[i].setPosition(playerPositions[i][0], playerPositions[i][1] , true);
            playerUnits[i].setRound(-1);
            activeUnits.addElement(playerUnits[i]);
        }
        this.resetUnitStates();
        // Enemy count follows the parity of the clock. A lone member faces 1 or 2 enemies, and a
        // party of 2 or 3 faces 2 or 3; any other party size keeps the previous enemyCount.
        switch (playerCount) {
            case 1:
                if (System.currentTimeMillis() % 2L == 0L) {
                    enemyCount = 1;
                } else {
                    enemyCount = 2;
                }
                break;
            case 2:
            case 3:
                if (System.currentTimeMillis() % 2L == 0L) {
                    enemyCount = 3;
                } else {
                    enemyCount = 2;
                }
                break;
        }
        // Also sets the background for the listed levels. An unlisted level leaves every enemy
        // kind at 0 and the background as it was.
        this.chooseEnemyLayout();
        this.enemyUnits = new Fighter[this.enemyCount];
        for (i = 0; i < this.enemyCount; i++) {
            // Enemy slot i is placed at enemyPositions[i] and joins activeUnits, so it is
            // depth-sorted together with the party.
            this.enemyUnits[i] = new Fighter(this.enemyTypes[i], enemyPositions[i][0], enemyPositions[i][1], false);
            this.activeUnits.addElement(this.enemyUnits[i]);
        }
        // One death sprite fills all three slots; only effectActive differs per slot.
        this.effects = new Sprite[3];
        this.effects[0] = new Sprite("siwangtexiao", "siwangtexiao");
        this.effects[1] = this.effects[0];
        this.effects[2] = this.effects[0];
        this.effectActive = new boolean[3];
        this.effectActive[2] = false;
        this.effectActive[1] = false;
        this.effectActive[0] = false;
        // Effect sprites reused across turns. The start*Skill methods rewind them by setting
        // action and frame, and endBattle resets each one.
        this.cureEffect = new Sprite("cure", "huixue,combom");
        this.lightningEffect = new Sprite("leiji", "leiguangzhan,combom");
        this.bombEffect = new Sprite("baodou", "baodou,motor");
        this.defenceEffect = new Sprite("defence_up", "ice");
        this.powerEffect = new Sprite("power_up", "fireDragon");
        this.bloodEffect = new Sprite("suckBlood", "monster");
        this.waterEffect = new Sprite("water", "water");
        this.tauntEffect = new Sprite("taunts", "motor");
        this.mirrorEffect = new Sprite("mirror", "mirror,attact");
        this.swordEffect = new Sprite("swordEffect", "attact");
        this.motorEffect = new Sprite("motor", "motor,baozha");
        this.iceDragonEffect = new Sprite("IceDragon", "IceDragon,ice");
        this.iceDragonCast = false;
        // Loads battle art only where a field is still null, so later battles reuse whatever
        // endBattle left loaded.
        loadBattleImages();
        initShopItems();
        // The first living member acts first; the index falls back to 0 when nobody is alive.
        currentPlayer = getNextPlayerIndex();
        state = 0;
        // Switches the canvas into battle mode and drops the map's cached frame. It saves the
        // current track for endBattle to restore, then starts the battle music.
        GameCanvas.gameState = 15;
        game.actionMap.cacheImage = null;
        game.actionMap.cacheGraphics = null;
        GameCanvas.savedMusic = GameCanvas.currentMusicCode;
        GameCanvas.changeMusic((byte) 3);
        // Saved so that endBattle can restore the frame delay afterwards.
        GameCanvas.normalFrameDelay = GameCanvas.frameDelay;
    }

    /**
     * Sets up a scripted battle against the given enemy kinds. ids must hold one to three entries,
     * because slot i is placed at enemyPositions[i]. The setup matches startBattle, except that
     * the background comes from a fixed level list and the frame delay is not saved.
     */
    public final void startSpecialBattle(short[] ids) {
        customBattle = true;
        game.battleActive = true;
        menuCursor = 0;
        playerCount = GameCanvas.partyCount;
        game.releaseImages();
        GameCanvas.clearSpriteCache();
        playerUnits = GameCanvas.activeFighters;
        activeUnits = new Vector();
        int i;
        for(i = 0; i < playerCount; ++i) {
            playerUnits[i].setPosition(playerPositions[i][0], playerPositions[i][1] , true);
            playerUnits[i].setRound(-1);
            activeUnits.addElement(playerUnits[i]);
        }
        this.resetUnitStates();
        
        // The background is chosen by level name, and the first matching branch wins. Names that
        // appear in both of the first two lists therefore get the plain background. Any other
        // level keeps background unchanged; after endBattle that is null, and render then draws no
        // background.
        if ("/nvwayiji.m".equals(this.game.levelName)
        || "/youzhouchengbei.m".equals(this.game.levelName)
        || "/chengzhuwu.m".equals(this.game.levelName)
        || "/getianyiji.m".equals(this.game.levelName)
        || "/djiuguan.m".equals(this.game.levelName)
        || "/guaiyiju.m".equals(this.game.levelName)
        || "/huanggong.m".equals(this.game.levelName)
        || "/dating.m".equals(this.game.levelName)
        || "/ychengzhuwu.m".equals(this.game.levelName)
        || "/dongtingdong.m".equals(this.game.levelName)
        || "/jinzhouxi.m".equals(this.game.levelName)
        || "/tiankongxi.m".equals(this.game.levelName)
        || "/haoyingyiji.m".equals(this.game.levelName)
        || "/huangchengbei.m".equals(this.game.levelName)) {
        this.background = GameCanvas.loadImage(("fightbg"), 0);
        } else if ("/zhongyangyiji.m".equals(this.game.levelName)
                || "/jiuguan.m".equals(this.game.levelName)
                || "/chengzhuwu.m".equals(this.game.levelName)
                || "/getianyiji.m".equals(this.game.levelName)
                || "/changbaishanxi.m".equals(this.game.levelName)) {
            this.background = GameCanvas.loadImage(("fightbgsnow"), 0);
        } else if ("/erceng.m".equals(this.game.levelName)
        || "/fengyin.m".equals(this.game.levelName)) {
            this.background = GameCanvas.loadImage(("fightbgcave"), 0);
        }
        this.enemyUnits = new Fighter[ids.length];
        // enemyCount follows ids, so every loop bounded by it covers exactly these enemies.
        enemyCount = ids.length;
        for (i = 0; i < this.enemyCount; i++) {
            this.enemyUnits[i] = new Fighter(ids[i], enemyPositions[i][0], enemyPositions[i][1], false);
            this.activeUnits.addElement(this.enemyUnits[i]);
        }
        this.effects = new Sprite[3];
        this.effects[0] = new Sprite("siwangtexiao", "siwangtexiao");
        this.effects[1] = this.effects[0];
        this.effects[2] = this.effects[0];
        this.effectActive = new boolean[3];
        this.effectActive[2] = false;
        this.effectActive[1] = false;
        this.effectActive[0] = false;
        this.cureEffect = new Sprite("cure", "huixue,combom");
        this.lightningEffect = new Sprite("leiji", "leiguangzhan,combom");
        this.bombEffect = new Sprite("baodou", "baodou,motor");
        this.defenceEffect = new Sprite("defence_up", "ice");
        this.powerEffect = new Sprite("power_up", "fireDragon");
        this.bloodEffect = new Sprite("suckBlood", "monster");
        this.waterEffect = new Sprite("water", "water");
        this.tauntEffect = new Sprite("taunts", "motor");
        this.mirrorEffect = new Sprite("mirror", "mirror,attact");
        this.swordEffect = new Sprite("swordEffect", "attact");
        this.motorEffect = new Sprite("motor", "motor,baozha");
        this.iceDragonEffect = new Sprite("IceDragon", "IceDragon,ice");
        this.iceDragonCast = false;
        loadBattleImages();
        initShopItems();
        currentPlayer = getNextPlayerIndex();
        state = 0;
        GameCanvas.gameState = 15;
        game.actionMap.cacheImage = null;
        game.actionMap.cacheGraphics = null;
        GameCanvas.savedMusic = GameCanvas.currentMusicCode;
        GameCanvas.changeMusic((byte) 3);
    }

    /**
     * Lazy loader. The menu block runs only while menuImages is null, and each digit strip, the
     * banner and the icon strip load only when their field is null.
     */
    private void loadBattleImages() {
        if (menuImages == null) {
            menuImages = new Image[4];
            menuImages[0] = null;
            menuImages[1] = null;
            menuImages[2] = GameCanvas.loadImage(("fightcenterframe"), 0);
            menuImages[3] = GameCanvas.loadImage(("fightmenuitem"), 0);
            // Centers the menu frame on the 320 by 240 screen.
            menuX = (320 - menuImages[2].getWidth()) / 2;
            menuY = (240 - menuImages[2].getHeight()) / 2;
            // The menu item sheet is a horizontal strip of seven equal cells, and menuItemWidth is
            // one cell.
            menuItemWidth = menuImages[3].getWidth() / 7;
            menuItemHeight = menuImages[3].getHeight();
            menuCursorSprite = GameCanvas.loadSpriteSheet(("fightmenuselected"), new String[]{"fightmenuselected"}, false);
            String[] aggro = {("selectplayer")};
            String[] selectFriend = {("selectenemy")};
            selectPlayerAnim = GameCanvas.loadSpriteSheet(("selectplayer"), aggro, false);
            selectEnemyAnim = GameCanvas.loadSpriteSheet(("selectenemy"), selectFriend, false);
            levelUpAnim = GameCanvas.loadSpriteSheet(("an"), new String[]{("an")}, false);
        }

        if (numHurtImage == null) {
            numHurtImage = GameCanvas.loadImage(("num_hurt"), 0);
        }

        if (numCriHurtImage == null) {
            numCriHurtImage = GameCanvas.loadImage(("num_cri_hurt"), 0);
        }

        if (numAddHpImage == null) {
            numAddHpImage = GameCanvas.loadImage(("num_add_hp"), 0);
        }

        if (victoryBanner == null) {
            victoryBanner = GameCanvas.loadImage(("ui_qte_time"), 0);
        }

        if (battleStateIcon == null) {
            battleStateIcon = GameCanvas.loadImage(("battle_state_icon"), 0);
        }
    }

    // 按纵坐标排序后绘制
    private void drawUnits(Graphics graphics) {
        int i;
        int j;
        Fighter current;
        // Selection sort on posY: after pass i, the smallest posY among the remaining units sits
        // at i, and current follows each swap so later comparisons use the new minimum. The order
        // persists in activeUnits. Units with larger posY are painted later, so they overlap those
        // standing higher on screen.
        for(i = 0; i < this.activeUnits.size() - 1; ++i) {
            current = (Fighter)this.activeUnits.elementAt(i);

            for(j = i + 1; j < this.activeUnits.size(); ++j) {
                Fighter other = (Fighter)this.activeUnits.elementAt(j);
                if(other.posY < current.posY) {
                    Fighter swapped = (Fighter)this.activeUnits.elementAt(i);
                    this.activeUnits.setElementAt(other, i);
                    this.activeUnits.setElementAt(swapped, j);
                    current = other;
                }
            }
        }

        for(i = 0; i < this.activeUnits.size(); ++i) {
            current = (Fighter)this.activeUnits.elementAt(i);
            current.paint(graphics);
        }
    }

    /**
     * Draws the battle for the current state. In states 23 and 24 it also applies damage and moves
     * the turn on, so those transitions happen while painting.
     */
    public final void render(Graphics graphics) {
        // Clears any clip left by the previous frame, such as the narrow one drawActionMenuPanel
        // ends with.
        graphics.setClip(0, 0, 320, 240);
        if (background != null) {
            // The background starts at y 32, under the top bar drawn by the next call.
            graphics.drawImage(background, 0, 32, 0);
        }
        GfxUtil.drawPanel(graphics, GameCanvas.battleUi, null, 0, 0, 20, 3);
        GfxUtil.drawPanel(graphics, GameCanvas.battleUi, null, 0, 176, 20, 4);

        drawUnits(graphics);
        // Popups advance one frame per render call, so their speed follows the paint rate rather
        // than updateBattle.
        if (hpDisplayActive != null) {
            int i;
            for(i = 0; i < hpDisplayCount; ++i) {
                if(hpDisplayActive[i]) {
                    // Uses the critical digit strip when either side's crit flag is set. Each
                    // digit cell is a tenth of the strip width.
                    if (!playerCrit && !enemyCrit) {
                        GfxUtil.drawNumberString(graphics, numHurtImage, Integer.toString(hpDisplayValue[i]), hpDisplayX[i], hpDisplayY[i], numHurtImage.getWidth() / 10, 0);
                    } else {
                        GfxUtil.drawNumberString(graphics, numCriHurtImage, Integer.toString(hpDisplayValue[i]), hpDisplayX[i], hpDisplayY[i], numCriHurtImage.getWidth() / 10, 0);
                    }

                    // Frames 0 to 2 rise, 3 to 5 fall, 6 and 7 rise and 8 and 9 fall, each step
                    // moving 5 px right and 7 px vertically. The number bounces twice, ends 50 px
                    // right of its start at the same height, and hides at frame 10.
                    switch(hpDisplayFrame[i]) {
                        case 0:
                        case 1:
                        case 2:
                            ++hpDisplayFrame[i];
                            hpDisplayX[i] += hpDisplayDx;
                            hpDisplayY[i] -= hpDisplayDy;
                            break;
                        case 3:
                        case 4:
                        case 5:
                            ++hpDisplayFrame[i];
                            hpDisplayX[i] += hpDisplayDx;
                            hpDisplayY[i] += hpDisplayDy;
                            break;
                        case 6:
                        case 7:
                            ++hpDisplayFrame[i];
                            hpDisplayX[i] += hpDisplayDx;
                            hpDisplayY[i] -= hpDisplayDy;
                            break;
                        case 8:
                        case 9:
                            ++hpDisplayFrame[i];
                            hpDisplayX[i] += hpDisplayDx;
                            hpDisplayY[i] += hpDisplayDy;
                            break;
                        case 10:
                            hpDisplayFrame[i] = 0;
                            hpDisplayActive[i] = false;
                            // The arrays are released only when the last popup finishes. This
                            // relies on later popups being activated after earlier ones. Once
                            // hpDisplayCount is 0, the loop condition ends the pass.
                            if(i == hpDisplayCount - 1) {
                                hpDisplayFrame = null;
                                hpDisplayActive = null;
                                hpDisplayX = null;
                                hpDisplayY = null;
                                hpDisplayValue = null;
                                hpDisplayCount = 0;
                                playerCrit = false;
                                enemyCrit = false;
                            }
                    }
                }
            }
        }

        if (healActive != null) {
            int i;
            for(i = 0; i < healCount; ++i) {
                if(healActive[i]) {
                    GfxUtil.drawNumberString(graphics, numAddHpImage, Integer.toString(healValues[i]), healXs[i], healYs[i], numAddHpImage.getWidth() / 10, 0);
                    // Heal numbers rise 5 px per frame on frames 0 to 7 and sink 5 px on frames 8
                    // and 9. They end 30 px above where they started, with no sideways drift,
                    // because healDriftX is 0.
                    switch(healFrames[i]) {
                        case 0:
                        case 1:
                        case 2:
                            ++healFrames[i];
                            healXs[i] += healDriftX;
                            healYs[i] -= healDriftY;
                            break;
                        case 3:
                        case 4:
                        case 5:
                            ++healFrames[i];
                            healXs[i] += healDriftX;
                            healYs[i] -= healDriftY;
                            break;
                        case 6:
                        case 7:
                            ++healFrames[i];
                            healXs[i] += healDriftX;
                            healYs[i] -= healDriftY;
                            break;
                        case 8:
                        case 9:
                            ++healFrames[i];
                            healXs[i] += healDriftX;
                            healYs[i] += healDriftY;
                            break;
                        case 10:
                            healFrames[i] = 0;
                            healActive[i] = false;
                            if(i == healCount - 1) {
                                healFrames = null;
                                healActive = null;
                                healXs = null;
                                healYs = null;
                                healValues = null;
                                healCount = 0;
                            }
                    }
                }
            }
        }

        if (recoveryActive != null) {
            drawRecoveryPopups(graphics);
        }

        // When the ending sprite finishes, every living enemy dies at once and starts its death
        // effect. applyPlayerDamageAt then either applies the acting member's DOT or, through
        // nextTurn, finds no enemy alive and starts victory.
        if (endingBattle) {
            if (!this.motorEffect.advance(graphics, enemyPositions[0][0], enemyPositions[0][1])) {
                endingBattle = false;
                for(int jX = 0; jX < enemyCount; ++jX) {
                    if(enemyUnits[jX].alive) {
                        enemyUnits[jX].alive = false;
                        enemyUnits[jX].active = false;
                        effectActive[jX] = true;
                    }
                }
                applyPlayerDamageAt(currentPlayer);
            }
        }

        switch (state) {
            case 0:
                // Member selection shows the bouncing marker over the candidate, that member's
                // status bar and any death effects still playing.
                drawSelectPlayerAnim(graphics, currentPlayer);
                drawStatusPanel(graphics, currentPlayer);
                drawEffects(graphics);
                return;
            // The action menu. drawConsumeInfo must come after drawActionMenuPanel, because it
            // resets the narrow clip the menu leaves behind.
            case 1:
                drawStatusPanel(graphics, currentPlayer);
                drawActionMenuPanel(graphics);
                drawConsumeInfo(graphics, currentPlayer);
                return;
            case 2:
                // Enemy targeting draws the marker over the chosen slot and that enemy's name, HP
                // bar and buff icons.
                drawSelectEnemyAnim(graphics, this.targetIndex);
                drawTargetInfo(graphics, this.targetIndex);
                return;
            case 3:
                this.drawStatusPanel(graphics, currentPlayer);
                this.drawSelectPlayerAnim(graphics, this.targetIndex);
                // Vertically centers one text line inside the 32 px top bar, then shifts it 8 px
                // down; the HP and MP bars sit 2 px above it and 15 px apart.
                final int textY = (32 - GameCanvas.lineHeight) / 2 + 8;
                GfxUtil.drawColoredText(graphics, playerUnits[targetIndex].name, 20, textY, 0);
                int barX = 20 + (20 + GameCanvas.gameFont.stringWidth(playerUnits[targetIndex].name));
                DialogRenderer.drawHpBar(graphics, playerUnits[targetIndex], barX, textY - 2);
                DialogRenderer.drawMpBar(graphics, playerUnits[targetIndex], barX, textY - 2 + 15);
                return;
            // State 5 plays a party action. Each draw call checks the acting member's kind,
            // actionType and selectedSkill itself, so only the matching effect appears.
            // drawPlayerEffects runs last and outside the ending check, because it spawns the
            // popups on hit frames.
            case 5:
                if (!endingBattle) {
                    drawCureEffects(graphics);
                    drawBaodou(graphics);
                    drawDefenceUp(graphics);
                    drawFearEffect(graphics);
                    drawWaterEffect(graphics);
                    drawPowerUp(graphics);
                    drawTaunt(graphics);
                    drawMirror(graphics);
                    if (lightningActive) {
                        drawLightning(graphics);
                    }
                    drawFlashScreen(graphics);
                    drawEffects(graphics);
                    drawEnemyStatus(graphics);
                    this.updateCureEffect(graphics);
                }

                this.drawPlayerEffects(graphics);
                return;
            // State 7 is the ultimate key prompt; its timer advances in updateBattle.
            case 7:
                drawDefeatBackdrop(graphics);
                return;
            // State 12 plays the current enemy's action; drawLevelUp spawns the enemy's hit
            // effects and popups on fixed frames.
            case 12:
                drawLevelUp(graphics);
                return;
            // Victory pause: only the death effects keep playing while updateBattle counts
            // animTimer.
            case 16:
                drawEffects(graphics);
                return;
            // Defeat screen: the units, the death effects and the two red message lines over a
            // frame, plus the soft keys.
            case 17:
                this.drawUnits(graphics);
                this.drawEffects(graphics);
                drawDefeat(graphics);
                DialogRenderer.drawSoftKeys(graphics);
                return;
            // States 18 and 19 show the skill list and the item list in the shared bordered frame.
            case 18:
                this.drawStatusIcons(graphics, 1, 32, 56);
                return;
            case 19:
                this.drawStatusIcons(graphics, 0, 32, 56);
                return;
            case 20:
                drawItemMenu(graphics);
                return;
            // State 23 applies the acting member's DOT from damageArray and moves the turn on; it
            // draws nothing itself.
            case 23:
                finishRetreat();
                break;
            // State 24 applies the current enemy's DOT through beginVictoryAnimation, which
            // subtracts damageArray from enemy HP, and then continues the enemy phase.
            case 24:
                beginVictoryAnimation();
                this.advanceEnemyTurn();
                break;
            // States 30 to 32 show the level-up stats for party kinds 0, 1 and 2 over the units.
            case 30:
                drawUnits(graphics);
                drawEffects(graphics);
                drawStatsIncrease(graphics);
                break;
            case 31:
                drawUnits(graphics);
                drawEffects(graphics);
                drawStatsIncrease(graphics);
                break;
            case 32:
                drawUnits(graphics);
                drawEffects(graphics);
                drawStatsIncrease(graphics);
                break;
            // Buying shows the shop list with the quantity dialog drawn on top of it.
            case 40:
                this.drawStatusPanel(graphics, currentPlayer);
                this.drawItemMenu(graphics);
                this.drawSkillList(graphics);
                return;
            // Message states share the status layout and a bar at y 106, and each prints one fixed
            // line centered by the font's stringWidth. Confirming any of them calls nextTurn in
            // handleInput.
            case 50:
            case 51:
            case 53:
            case 54:
            case 55:
            case 57:
                this.drawStatusPanel(graphics, currentPlayer);
                this.drawConsumeInfo(graphics, currentPlayer);
                this.drawActionPoints(graphics, currentPlayer);
                graphics.setColor(16777215);
                graphics.setFont(GameCanvas.gameFont);
                GfxUtil.drawPanel(graphics, GameCanvas.battleUi, GameCanvas.battleUiLace, 0, 106, 20, 3);
                if(state == 50) {
                    GfxUtil.drawColoredText(graphics, ("\u884c\u52a8\u70b9\u4e0d\u8db3\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9"), (320 - GameCanvas.gameFont.stringWidth(("\u884c\u52a8\u70b9\u4e0d\u8db3\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9"))) / 2, 114, 0);
                    return;
                }

                if(state == 51) {
                    GfxUtil.drawColoredText(graphics, ("\u9003\u8dd1\u5931\u8d25"), (320 - GameCanvas.gameFont.stringWidth(("\u9003\u8dd1\u5931\u8d25"))) / 2, 114, 0);
                    return;
                }

                if(state == 57) {
                    GfxUtil.drawColoredText(graphics, ("\u65e0\u6cd5\u9003\u8dd1"), (320 - GameCanvas.gameFont.stringWidth(("\u65e0\u6cd5\u9003\u8dd1"))) / 2, 114, 0);
                    return;
                }

                if(state == 53) {
                    GfxUtil.drawColoredText(graphics, ("\u6c14\u4e0d\u8db3\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9"), (320 - GameCanvas.gameFont.stringWidth(("\u6c14\u4e0d\u8db3\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9"))) / 2, 114, 0);
                    return;
                }

                if(state == 54) {
                    GfxUtil.drawColoredText(graphics, ("\u6012\u6c14\u4e0d\u8db3\uff0c\u65e0\u6cd5\u4f7f\u7528\u5927\u62db"), (320 - GameCanvas.gameFont.stringWidth(("\u6012\u6c14\u4e0d\u8db3\uff0c\u65e0\u6cd5\u4f7f\u7528\u5927\u62db"))) / 2, 114, 0);
                    return;
                }

                if(state == 55) {
                    GfxUtil.drawColoredText(graphics, ("\u5df2\u5f85\u673a\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u4eba\u7269"), (320 - GameCanvas.gameFont.stringWidth(("\u5df2\u5f85\u673a\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u4eba\u7269"))) / 2, 114, 0);
                    return;
                }
                break;
            // Shown when canAfford fails in state 40; it is a two-line prompt over the shop list.
            case 52:
                this.drawItemMenu(graphics);
                DialogRenderer.drawMessage(graphics, ("\u91d1\u94b1\u4e0d\u8db3,"), ("\u662f\u5426\u53d1\u9001\u77ed\u4fe1\u8d2d\u4e70?"));
                return;
            // Victory summary with the level cap prompt drawn on top.
            case 58:
                this.drawUnits(graphics);
                this.drawSaveSuccess(graphics);
                DialogRenderer.drawMessage(graphics, ("\u7b49\u7ea7\u5df2\u8fbe\u5230\u4e0a\u9650,\u662f\u5426"), ("\u53d1\u9001\u77ed\u4fe1\u63d0\u9ad8\u4e0a\u9650\u7b49\u7ea7?"));
                DialogRenderer.drawSoftKeys(graphics);
                return;
            // The plain victory summary, reached when the victory pause ends.
            case 60:
                this.drawUnits(graphics);
                this.drawSaveSuccess(graphics);
                return;
        }

    }

    /**
     * Plays the item recovery sequence for any member whose status is 11, which is set when an
     * item target is confirmed. At cure frame 2 it builds two recovery popups from pendingValues
     * over the target and shows the HP one; at frame 4 it shows the MP one. When the sprite ends,
     * the member goes idle, applySkillEffect(5, 0) consumes the item, and applyPlayerDamageAt
     * moves the turn on.
     */
    private void updateCureEffect(Graphics graphics) {
        for(int i = 0; i < playerCount; ++i) {
            if(this.playerUnits[i].status == 11) {
                boolean playing = this.cureEffect.advance(graphics, playerUnits[i].posX, playerUnits[i].posY);
                if(cureEffect.frame == 2) {
                    recoveryCount = 2;
                    int[] values = pendingValues;
                    recoveryXs = new int[recoveryCount];
                    recoveryYs = new int[recoveryCount];
                    recoveryFrames = new int[recoveryCount];
                    recoveryActive = new boolean[recoveryCount];
                    recoveryValues = new int[recoveryCount];

                    for(int k = 0; k < recoveryCount; ++k) {
                        recoveryActive[k] = false;
                        // With targetIndex -1 the popups keep value 0 at position 0, and
                        // drawRecoveryPopups does not draw zero values.
                        if(targetIndex != -1) {
                            recoveryValues[k] = values[k];
                            recoveryXs[k] = this.playerUnits[targetIndex].posX - 10;
                            recoveryYs[k] = this.playerUnits[targetIndex].posY - 30;
                        }
                    }

                    this.activateRecoveryPopup(0);
                } else if(cureEffect.frame == 4) {
                    this.activateRecoveryPopup(1);
                }

                if (!playing) {
                    this.playerUnits[i].setAction((byte) 0);
                    this.playerUnits[i].status = 0;
                    this.applySkillEffect(5, 0);
                    this.applyPlayerDamageAt(currentPlayer);
                }
            }
        }

    }

    /**
     * Turns an ultimate (skill 6 with status 10, set by the start*Skill methods) into its playing
     * status 8 with the kind's action. Kinds 0 and 1 switch at once, after redrawing the units
     * over the effect layers drawn earlier this frame. Kind 2 first arms the ice dragon sprite and
     * switches only after that sprite has run out.
     */
    private void drawEnemyStatus(Graphics graphics) {
        switch(playerUnits[currentPlayer].kind) {
            case 0:
                if(selectedSkill == 6 && playerUnits[0].status == 10) {
                    drawUnits(graphics);
                    playerUnits[0].action = 10;
                    playerUnits[0].status = 8;
                    return;
                }
                break;
            case 1:
                if(selectedSkill == 6 && playerUnits[currentPlayer].status == 10) {
                    drawUnits(graphics);
                    playerUnits[currentPlayer].setAction((byte) 13);
                    playerUnits[currentPlayer].status = 8;
                    return;
                }
                break;
            case 2:
                if(selectedSkill == 6 && playerUnits[currentPlayer].status == 10) {
                    if(iceDragonCast) {
                        drawUnits(graphics);
                        if (!this.iceDragonEffect.advance(graphics, 200, 163)) {
                            playerUnits[currentPlayer].setAction((byte) 10);
                            playerUnits[currentPlayer].status = 8;
                            return;
                        }
                        break;
                    }
                    // The first pass only arms the sprite; it starts drawing at (200, 163) on the
                    // next frame.
                    iceDragonCast = true;
                    this.iceDragonEffect.action = 1;
                    this.iceDragonEffect.frame = 0;
                }
                break;
            default:
                break;
        }

    }

    /**
     * Advances each slot's death effect at that enemy slot and clears the slot's flag when the
     * sprite reports its end.
     */
    private void drawEffects(Graphics graphics) {
        for(int i = 0; i < effectActive.length; ++i) {
            if(effectActive[i]) {
                if(!effects[i].advance(graphics, enemyPositions[i][0], enemyPositions[i][1])) {
                    effectActive[i] = false;
                }
            }
        }
    }

    /**
     * During a critical swing (action 7), blacks out the whole screen on three frames of the
     * attack and redraws only the units on top, producing a flash. The frame is read from
     * playerUnits[kind], so the check follows the member standing at the slot that matches its
     * kind.
     */
    private void drawFlashScreen(Graphics graphics) {
        switch(playerUnits[currentPlayer].kind) {
            case 0:
                if(playerUnits[currentPlayer].action == 7) {
                    if(playerUnits[0].frame == 3 || playerUnits[0].frame == 4 || playerUnits[0].frame == 5) {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 320, 240);
                        drawUnits(graphics);
                    }
                }
                break;
            case 1:
                if(playerUnits[currentPlayer].action == 7) {
                    if(playerUnits[1].frame == 2 || playerUnits[1].frame == 3 || playerUnits[1].frame == 4) {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 320, 240);
                        drawUnits(graphics);
                    }
                }
                break;
            case 2:
                if(playerUnits[currentPlayer].action == 7) {
                    if(playerUnits[2].frame == 3 || playerUnits[2].frame == 4 || playerUnits[2].frame == 5) {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 320, 240);
                        drawUnits(graphics);
                    }
                }
        }

    }

    /**
     * Plays the lightning over the targeted enemy and stops redrawing once the sprite ends.
     */
    private void drawLightning(Graphics graphics) {
        if(!this.lightningEffect.advance(graphics, this.enemyUnits[targetIndex].posX, this.enemyUnits[targetIndex].posY)) {
            lightningActive = false;
        }
    }

    /**
     * Kind 2 skill 0 draws the mirror sprite on the caster on every state 5 frame while that skill
     * is selected.
     */
    private void drawMirror(Graphics graphics) {
        if (playerUnits[currentPlayer].kind == 2 && actionType == 3 && selectedSkill == 0) {
            this.mirrorEffect.advance(graphics, this.playerUnits[currentPlayer].posX, playerUnits[currentPlayer].posY);
        }
    }

    /**
     * Kind 2 skill 4 draws its sprite 20 px above the chosen ally.
     */
    private void drawTaunt(Graphics graphics) {
        if (playerUnits[currentPlayer].kind == 2 && actionType == 3 && selectedSkill == 4) {
            this.tauntEffect.advance(graphics, playerUnits[targetIndex].posX, playerUnits[targetIndex].posY - 20);
        }
    }

    /**
     * Kind 2 skill 3 draws its sprite on the chosen ally.
     */
    private void drawPowerUp(Graphics graphics) {
        if (playerUnits[currentPlayer].kind == 2 && actionType == 3 && selectedSkill == 3) {
            this.powerEffect.advance(graphics, playerUnits[targetIndex].posX, playerUnits[targetIndex].posY);
        }
    }

    /**
     * One sprite is drawn at every enemy slot, fallen or not. updateFrame is true only on the last
     * call, so the shared frame advances once per render. With three enemies k runs 0, 1, 2, and
     * only the third call advances it.
     */
    private void drawWaterEffect(Graphics graphics) {
        int k = 0;
        if (playerUnits[currentPlayer].kind == 2 && actionType == 3 && selectedSkill == 2) {
            for(int i = 0; i < enemyCount; ++i) {
                boolean updateFrame;
                if(k == enemyCount - 1) {
                    updateFrame = true;
                    k = 0;
                } else {
                    updateFrame = false;
                }
                this.waterEffect.animate(graphics, enemyUnits[i].posX, enemyUnits[i].posY, updateFrame);
                ++k;
            }
        }

    }

    /**
     * Kind 2 skill 1 alternates the blood sprite: action 0 on the caster, then action 1 on the
     * target, each 35 px up, switching every time the sprite ends.
     */
    private void drawFearEffect(Graphics graphics) {
        if(this.playerUnits[currentPlayer].kind == 2 && actionType == 3 && selectedSkill == 1) {
            if(this.dragonToggle) {
                if(!this.bloodEffect.advance(graphics, playerUnits[currentPlayer].posX, playerUnits[currentPlayer].posY - 35)) {
                    dragonToggle = false;
                    this.bloodEffect.action = 1;
                    this.bloodEffect.frame = 0;
                }
            } else if(!this.bloodEffect.advance(graphics, playerUnits[targetIndex].posX, playerUnits[targetIndex].posY - 35)) {
                dragonToggle = true;
                this.bloodEffect.action = 0;
                this.bloodEffect.frame = 0;
            }
        }

    }

    /**
     * Kind 1 skill 4 draws the defence sprite on the chosen ally.
     */
    private void drawDefenceUp(Graphics graphics) {
        if(this.playerUnits[currentPlayer].kind == 1 && actionType == 3 && selectedSkill == 4) {
            this.defenceEffect.advance(graphics, playerUnits[targetIndex].posX, playerUnits[targetIndex].posY);
        }

    }

    /**
     * Kind 1 skill 3 draws the bomb sprite at every enemy slot, advancing its frame once per
     * render as in drawWaterEffect.
     */
    private void drawBaodou(Graphics graphics) {
        int k = 0;
        if(this.playerUnits[currentPlayer].kind == 1 && actionType == 3 && selectedSkill == 3) {
            for(int i = 0; i < enemyCount; ++i) {
                boolean updateFrame;
                if(k == enemyCount - 1) {
                    updateFrame = true;
                    k = 0;
                } else {
                    updateFrame = false;
                }
                this.bombEffect.animate(graphics, enemyUnits[i].posX, enemyUnits[i].posY, updateFrame);
                ++k;
            }
        }

    }

    /**
     * Kind 1 support skills. Skills 0 and 6 draw the cure sprite on every member, with the frame
     * advancing only on the last one; skill 1 draws it on the chosen ally.
     */
    private void drawCureEffects(Graphics graphics) {
        if(this.playerUnits[this.currentPlayer].kind == 1 && this.actionType == 3 && !endingBattle) {
            boolean updateFrame;
            int i;
            int k;
            switch(this.selectedSkill) {
                case 0:
                    k = 0;

                    for(i = 0; i < this.playerCount; ++i) {
                        if(k == this.playerCount - 1) {
                            updateFrame = true;
                            k = 0;
                        } else {
                            updateFrame = false;
                        }

                        ++k;
                        this.cureEffect.animate(graphics, this.playerUnits[i].posX, this.playerUnits[i].posY, updateFrame);
                    }
                    break;
                case 1:
                    this.cureEffect.advance(graphics, playerUnits[targetIndex].posX, playerUnits[targetIndex].posY);
                    break;
                case 6:
                    k = 0;

                    for(i = 0; i < this.playerCount; ++i) {
                        if(k == this.playerCount - 1) {
                            updateFrame = true;
                            k = 0;
                        } else {
                            updateFrame = false;
                        }

                        ++k;
                        this.cureEffect.animate(graphics, this.playerUnits[i].posX, this.playerUnits[i].posY, updateFrame);
                    }
            }
        }

    }

    // 大招按键判定的计时
    private void updateQteTimer() {
        // While the prompt waits, each update adds one frame up to 45, and the next call drops the
        // prompt. The call after that, with defeatPending false, ends the member's action through
        // applyPlayerDamageAt. A wrong key also clears defeatPending and ends the action right
        // away.
        if (defeatPending) {
            if (defeatTimer < 45) {
                defeatTimer++;
                return;
            }
            defeatPending = false;
            defeatTimer = 0;
            confirmTimer = 0;
            return;
        }
        applyPlayerDamageAt(currentPlayer);
    }

    /**
     * Draws the ultimate prompt: a centered banner, a timer bar and the key marker on a 3 by 3
     * grid. For levelUpChoice c the column is (c-1)%3 and the row (c-1)/3. For c = 5 that is
     * column 1, row 1, giving x = 72+29+58-tileWidth/2 = 159-tileWidth/2 and y = 16+116 = 132.
     */
    private void drawDefeatBackdrop(Graphics graphics) {
        int x = 72;
        int y = 16;
        if (levelUpChoice > 0) {
            x = 72 + (29 + 58 * ((levelUpChoice - 1) % 3) - levelUpAnim.tileWidth / 2);
            y = 16 + 58 * (1 + (levelUpChoice - 1) / 3);
        }
        int bannerX = (320 - victoryBanner.getWidth()) / 2;
        int bannerY = (240 - victoryBanner.getHeight()) / 2;
        GfxUtil.drawImageWithRotation(graphics, victoryBanner, bannerX, bannerY, 0);
        int color;
        // The bar turns from green to yellow at 15 frames and to red at 30.
        if (defeatTimer < 15) {
            color = 65280;
        } else if (defeatTimer < 30) {
            color = 16776960;
        } else {
            color = 16711680;
        }
        // Bar width is 60-60*t/45: 60 px at t 0, 20 px at t 30, 0 at t 45.
        GfxUtil.fillColorRect(graphics, color, bannerX + 8, bannerY + 3, 60 - 60 * defeatTimer / 45, 4);
        // Each key has two cells, 2c and 2c+1, picked alternately by levelUpOffset to make the
        // marker blink.
        levelUpAnim.drawUnit(graphics, (levelUpChoice << 1) + levelUpOffset, x, y);
        if (levelUpOffset <= 0) {
            levelUpOffset++;
            return;
        }
        levelUpOffset = 0;
    }

    private void rollQteKey() {
        // Called once when the prompt opens and again after each of the first two correct presses,
        // so each key differs only by chance.
        levelUpChoice = GfxUtil.randomInRange(1, 9);
    }

    /**
     * The state picks the party kind whose before and after stats are listed, in five rows from y
     * 80 to y 160, 20 px apart. Each state has its own fixed title.
     */
    private void drawStatsIncrease(Graphics graphics) {
        GfxUtil.drawBorderedFrame(graphics, GameCanvas.battleUi, GameCanvas.battleUiLace, 72, 16, 11, 13);
        String title = null;
        int kind = 0;
        switch (state) {
            case 30:
                title = "\u606d\u559c\u767d\u82e5\u98de\u5347\u7ea7";
                kind = 0;
                break;
            case 31:
                title = "\u606d\u559c\u674e\u7389\u513f\u5347\u7ea7";
                kind = 1;
                break;
            case 32:
                title = "\u606d\u559c\u6797\u53ef\u6b23\u5347\u7ea7";
                kind = 2;
                break;
            default:
                break;
        }
        GfxUtil.drawColoredText(graphics, title, (320 - GameCanvas.gameFont.stringWidth(title)) / 2, 20, 0);
        GfxUtil.drawColoredText(graphics,
                new StringBuffer().append("\u7ea7\uff1a").append(statsBefore[kind][0]).append(" --> ").append(statsAfter[kind][0])
                .toString(), 100, 80, 0);
        GfxUtil.drawColoredText(graphics,
                new StringBuffer().append("\u8840\uff1a").append(statsBefore[kind][1]).append(" --> ").append(statsAfter[kind][1])
                .toString(), 100, 100, 0);
        GfxUtil.drawColoredText(graphics,
                new StringBuffer().append("\u6c14\uff1a").append(statsBefore[kind][2]).append(" --> ").append(statsAfter[kind][2])
                .toString(), 100, 120, 0);
        GfxUtil.drawColoredText(graphics,
                new StringBuffer().append("\u653b\uff1a").append(statsBefore[kind][3]).append(" --> ").append(statsAfter[kind][3])
                .toString(), 100, 140, 0);
        GfxUtil.drawColoredText(graphics,
                new StringBuffer().append("\u9632\uff1a").append(statsBefore[kind][4]).append(" --> ").append(statsAfter[kind][4])
                .toString(), 100, 160, 0);
    }

    /**
     * Victory summary. Drop names start on the row of the item label (y 66+20*3 = 126) and stack
     * 20 px apart. Entries below 0 mean no drop and are skipped without leaving a gap.
     */
    private void drawSaveSuccess(Graphics graphics) {
        GfxUtil.drawBorderedFrame(graphics, GameCanvas.battleUi, GameCanvas.battleUiLace, 72, 16, 11, 13);
        GfxUtil.drawAnchoredText(graphics, "\u6218\u6597\u80dc\u5229", 160, 20, 0, 17);
        GfxUtil.drawColoredText(graphics, new StringBuffer().append("\u7ecf\u9a8c\uff1a").append(expTotal).toString(), 102, 66, 0);
        GfxUtil.drawColoredText(graphics, new StringBuffer().append("\u4fee\u4e3a\uff1a").append(cultivation).toString(), 102, 86, 0);
        GfxUtil.drawColoredText(graphics, new StringBuffer().append("\u91d1\u94b1\uff1a").append(money).toString(), 102, 106, 0);
        GfxUtil.drawColoredText(graphics, "\u7269\u54c1\uff1a", 102, 126, 0);
        int shown = 0;
        for (int i = 0; i < itemIds.length; i++) {
            if (itemIds[i] >= 0) {
                GfxUtil.drawColoredText(graphics, ItemData.getName((int) itemIds[i]),
                        102 + GameCanvas.gameFont.stringWidth("\u7269\u54c1\uff1a"), 66 + 20 * (shown + 3), 0);
                shown++;
            }
        }
    }

    /**
     * Defeat text: two red lines centered 10 px above and below the vertical middle of the screen.
     */
    private static void drawDefeat(Graphics graphics) {
        GfxUtil.drawBorderedFrame(graphics, GameCanvas.battleUi, GameCanvas.battleUiLace, 72, 16, 11, 13);
        graphics.setColor(16711680);
        graphics.drawString("\u6218\u6597\u5931\u8d25", (320 - GameCanvas.gameFont.stringWidth("\u6218\u6597\u5931\u8d25")) / 2,
                (240 - GameCanvas.lineHeight) / 2 - 10, 0);
        graphics.drawString("\u662f\u5426\u53d1\u9001\u77ed\u4fe1\u590d\u6d3b",
                (320 - GameCanvas.gameFont.stringWidth("\u662f\u5426\u53d1\u9001\u77ed\u4fe1\u590d\u6d3b")) / 2,
                (240 - GameCanvas.lineHeight) / 2 + 10, 0);
    }

    /**
     * Draws the menu frame, the cursor and seven item graphics. Each item is cut from the
     * seven-cell strip by clipping to one cell and shifting the strip left by the cell index times
     * menuItemWidth; the top item at (48, -3), for example, shows cell 4. The clip stays narrowed
     * afterwards, and render and drawConsumeInfo reset it.
     */
    private void drawActionMenuPanel(Graphics graphics) {
        // Cursor offsets per menuCursor value, relative to (menuX+42, menuY+60); the table must
        // keep exactly seven rows.
        int[][] cursorOffsets = {{18, -16}, {-30, 14}, {-24, 58}, {22, 74}, {60, 54}, {62, 12}, {17, 26}};
        graphics.drawImage(menuImages[2], menuX, menuY, 0);
        menuCursorSprite.drawUnit(graphics, cursorFrame, menuX + 42 + cursorOffsets[menuCursor][0], menuY + 60 + cursorOffsets[menuCursor][1]);
        graphics.setClip(menuX + 48, menuY - 3, menuItemWidth, menuItemHeight);
        graphics.drawImage(menuImages[3], menuX + 48 - (menuItemWidth << 2), menuY - 3, 0);
        graphics.setClip(menuX, menuY + 24, menuItemWidth, menuItemHeight);
        graphics.drawImage(menuImages[3], menuX, menuY + 24, 0);
        graphics.setClip(menuX + 5, menuY + 72, menuItemWidth, menuItemHeight);
        graphics.drawImage(menuImages[3], menuX + 5 - menuItemWidth * 6, menuY + 72, 0);
        graphics.setClip(menuX + 50, menuY + 88, menuItemWidth, menuItemHeight);
        graphics.drawImage(menuImages[3], menuX + 50 - menuItemWidth * 5, menuY + 88, 0);
        graphics.setClip(menuX + 89, menuY + 68, menuItemWidth, menuItemHeight);
        graphics.drawImage(menuImages[3], menuX + 89 - menuItemWidth, menuY + 68, 0);
        graphics.setClip(menuX + 91, menuY + 22, menuItemWidth, menuItemHeight);
        graphics.drawImage(menuImages[3], menuX + 91 - (menuItemWidth << 1), menuY + 22, 0);
        graphics.setClip(menuX + 47, menuY + 40, menuItemWidth, menuItemHeight);
        graphics.drawImage(menuImages[3], menuX + 47 - menuItemWidth * 3, menuY + 40, 0);
        // The cursor animation loops through every unit of its sheet.
        cursorFrame++;
        if (cursorFrame >= menuCursorSprite.unitCount) {
            cursorFrame = 0;
        }
    }

    private void updateEnemyAnimations() {
        // State 0, choosing the member who acts. Up and down cycle currentPlayer and skip at most
        // one fallen member; with only one member alive the cursor stays where it was. With three
        // members, slot 1 fallen and the cursor on 0, down lands on 1, sees it has fallen and
        // moves on to 2.
        if(GameCanvas.isUpPressed()) {
            int original = currentPlayer;
            if(currentPlayer > 0) {
                --currentPlayer;
            } else {
                currentPlayer = playerCount - 1;
            }

            if (!playerUnits[currentPlayer].alive) {
                if(countAlivePlayers() == 1) {
                    currentPlayer = original;
                } else if(currentPlayer > 0) {
                    --currentPlayer;
                } else {
                    currentPlayer = playerCount - 1;
                }
            }
        } else if(GameCanvas.isDownPressed()) {
            int original = currentPlayer;
            if(currentPlayer < playerCount - 1) {
                ++currentPlayer;
            } else {
                currentPlayer = 0;
            }

            if(!playerUnits[currentPlayer].alive) {
                if(countAlivePlayers() == 1) {
                    currentPlayer = original;
                } else if(currentPlayer < playerCount - 1) {
                    ++currentPlayer;
                } else {
                    currentPlayer = 0;
                }
            }
        } else if(GameCanvas.isSelectPressed() || GameCanvas.isFirePressed()) {
            // A member marked as waiting cannot open the menu, and state 55 says so instead.
            if(playerUnits[currentPlayer].isWaiting()) {
                state = 55;
            } else {
                state = 1;
                menuCursor = 0;
            }
        }

    }

    /**
     * State 3, choosing an ally for an item or a support skill. Movement matches
     * updateEnemyAnimations, except that an item of kind 11 lets the cursor stop on fallen
     * members.
     */
    private void handleAllyTargetInput() {
        if (GameCanvas.isUpPressed()) {
            if (actionType == 5 && ItemData.getKind(ItemData.findItemIndex(ItemData.slots,
                    DialogRenderer.itemCursor + DialogRenderer.scrollOffset, 1, true, currentPlayer)) == 11) {
                if (targetIndex > 0) {
                    --targetIndex;
                } else {
                    targetIndex = playerCount - 1;
                }
                return;
            }
            int original = targetIndex;
            if (targetIndex > 0) {
                --targetIndex;
            } else {
                targetIndex = playerCount - 1;
            }
            if (!playerUnits[targetIndex].alive) {
                if (countAlivePlayers() == 1) {
                    targetIndex = original;
                } else if (targetIndex > 0) {
                    --targetIndex;
                } else {
                    targetIndex = playerCount - 1;
                }
            }
            return;
        }
        if (GameCanvas.isDownPressed()) {
            if (actionType == 5 && ItemData.getKind(ItemData.findItemIndex(ItemData.slots,
                    DialogRenderer.itemCursor + DialogRenderer.scrollOffset, 1, true, currentPlayer)) == 11) {
                if (targetIndex < playerCount - 1) {
                    ++targetIndex;
                } else {
                    targetIndex = 0;
                }
                return;
            }
            int original = targetIndex;
            if (targetIndex < playerCount - 1) {
                ++targetIndex;
            } else {
                targetIndex = 0;
            }
            if (!playerUnits[targetIndex].alive) {
                if (countAlivePlayers() == 1) {
                    targetIndex = original;
                } else if (targetIndex < playerCount - 1) {
                    ++targetIndex;
                } else {
                    targetIndex = 0;
                }
            }
            return;
        }
        // Back returns to the menu. For a skill it hands back the MP cost through refundMp and
        // rewinds the list cursors.
        if (!GameCanvas.isSelectPressed() && !GameCanvas.isFirePressed()) {
            if (GameCanvas.isBackPressed()) {
                if (actionType == 3) {
                    playerUnits[currentPlayer].refundMp(SkillData.getMpCost(playerUnits[currentPlayer].skills[selectedSkill]));
                    DialogRenderer.itemCursor = 0;
                    DialogRenderer.scrollOffset = 0;
                }
                state = 1;
            }
            return;
        }
        // Confirming an item stores its HP and MP amounts, gives the target status 11 and rewinds
        // the cure sprite. The member's action ends here, and updateCureEffect plays the rest
        // during state 5.
        if (actionType == 5) {
            short item = ItemData.findItemIndex(ItemData.slots, DialogRenderer.itemCursor + DialogRenderer.scrollOffset, 1, true, 0);
            pendingValues = new int[2];
            pendingValues[0] = ItemData.getHitPoints(item);
            pendingValues[1] = ItemData.getMagicPower(item);
            playerUnits[targetIndex].setAction((byte) 0);
            playerUnits[targetIndex].status = 11;
            cureEffect.action = 1;
            cureEffect.frame = 0;
            playerUnits[currentPlayer].endAction();
            state = 5;
            return;
        }
        // damageArray is computed before the animation starts, so the popups and the later apply
        // step read the same numbers.
        computePlayerDamage();
        switch (playerUnits[currentPlayer].kind) {
            case 0:
                startKind0Skill();
                break;
            case 1:
                startKind1Skill();
                break;
            case 2:
                startKind2Skill();
                break;
            default:
                break;
        }
        playerUnits[currentPlayer].endAction();
        state = 5;
        DialogRenderer.scrollOffset = 0;
        DialogRenderer.skillCursor = 0;
    }

    /**
     * State 2, choosing an enemy. As for allies, each press skips at most one fallen enemy, and
     * the cursor stays put when only one enemy is alive.
     */
    private void handleEnemyTargetInput() {
        if (GameCanvas.isUpPressed()) {
            int original = targetIndex;
            if (targetIndex > 0) {
                --targetIndex;
            } else {
                targetIndex = enemyCount - 1;
            }
            if (!enemyUnits[targetIndex].alive) {
                if (countAliveEnemies() == 1) {
                    targetIndex = original;
                } else if (targetIndex > 0) {
                    --targetIndex;
                } else {
                    targetIndex = enemyCount - 1;
                }
            }
            return;
        }
        if (GameCanvas.isDownPressed()) {
            int original = targetIndex;
            if (targetIndex < enemyCount - 1) {
                ++targetIndex;
            } else {
                targetIndex = 0;
            }
            if (!enemyUnits[targetIndex].alive) {
                if (countAliveEnemies() == 1) {
                    targetIndex = original;
                } else if (targetIndex < enemyCount - 1) {
                    ++targetIndex;
                } else {
                    targetIndex = 0;
                }
            }
            return;
        }
        // Back returns to the menu and, for a skill, refunds its MP cost.
        if (!GameCanvas.isSelectPressed() && !GameCanvas.isFirePressed()) {
            if (GameCanvas.isBackPressed()) {
                if (actionType == 3) {
                    playerUnits[currentPlayer].refundMp(SkillData.getMpCost(playerUnits[currentPlayer].skills[selectedSkill]));
                }
                state = 1;
            }
            return;
        }
        // Confirm fixes damage first, then starts the acting kind's animation and ends the
        // member's action.
        computePlayerDamage();
        switch (playerUnits[currentPlayer].kind) {
            case 0:
                startKind0Skill();
                break;
            case 1:
                startKind1Skill();
                break;
            case 2:
                startKind2Skill();
                break;
            default:
                break;
        }
        playerUnits[currentPlayer].endAction();
        state = 5;
    }

    /**
     * State 18. Keys are handled only when the member has at least one skill. Confirm sends the
     * chosen skill down one of five paths: targeted attack (state 2), untargeted attack (run now
     * with targetIndex -1), ultimate (key prompt), targeted support (state 3, starting on the
     * caster) or untargeted support. Lacking MP shows state 53.
     */
    private void handleSkillMenuInput() {
        if (playerUnits[currentPlayer].getSkillCount(false) > 0) {
            DialogRenderer.moveSkillCursor(GameCanvas.activeFighters[currentPlayer].getSkillCount(false) - 1);
            if (GameCanvas.isSelectPressed() || GameCanvas.isFirePressed()) {
                selectedSkill = playerUnits[currentPlayer].getSkillIndex(DialogRenderer.skillCursor + DialogRenderer.scrollOffset, false);
                if (playerUnits[currentPlayer].hasEnoughMp(SkillData.getMpCost(playerUnits[currentPlayer].skills[selectedSkill]))) {
                    actionType = 3;
                    if (playerUnits[currentPlayer].isAttackSkill(selectedSkill)) {
                        if (playerUnits[currentPlayer].needsTarget(selectedSkill)) {
                            targetIndex = firstAliveEnemy();
                            state = 2;
                        } else {
                            targetIndex = -1;
                            computePlayerDamage();
                            switch (playerUnits[currentPlayer].kind) {
                                case 0:
                                    startKind0Skill();
                                    break;
                                case 1:
                                    startKind1Skill();
                                    break;
                                case 2:
                                    startKind2Skill();
                                    break;
                                default:
                                    break;
                            }
                            playerUnits[currentPlayer].endAction();
                            state = 5;
                        }
                    } else if (playerUnits[currentPlayer].isUltimate(selectedSkill)) {
                        Fighter fighter = playerUnits[currentPlayer];
                        // 怒气满才能放大招
                        if (fighter.stats[22] == fighter.stats[23]) {
                            // Opening the prompt already spends 100 rage and the member's action,
                            // so a failed prompt still costs both.
                            targetIndex = -1;
                            rollQteKey();
                            defeatPending = true;
                            defeatTimer = 0;
                            playerUnits[currentPlayer].addRage(-100);
                            playerUnits[currentPlayer].endAction();
                            state = 7;
                        } else {
                            state = 54;
                        }
                    } else if (playerUnits[currentPlayer].needsTarget(selectedSkill)) {
                        targetIndex = currentPlayer;
                        state = 3;
                    } else {
                        // Untargeted support always uses the kind 1 start routine, whatever the
                        // caster's kind.
                        targetIndex = -1;
                        computePlayerDamage();
                        startKind1Skill();
                        playerUnits[currentPlayer].endAction();
                        state = 5;
                    }
                    DialogRenderer.skillCursor = 0;
                    DialogRenderer.scrollOffset = 0;
                } else {
                    state = 53;
                }
                // Every confirm, successful or not, restarts the description ticker.
                DialogRenderer.resetTicker();
                return;
            }
            if (GameCanvas.isBackPressed()) {
                DialogRenderer.resetTicker();
                state = 1;
                DialogRenderer.skillCursor = 0;
                DialogRenderer.scrollOffset = 0;
            }
        }
    }

    /**
     * State 7: any key press is judged. The right digit on the first two presses rerolls the key,
     * and the third fires the ultimate through computePlayerDamage and state 5. A wrong digit ends
     * the prompt and passes the turn without the ultimate.
     */
    private void handleQteInput() {
        if (GameCanvas.isAnyKeyPressed()) {
            if (GameCanvas.pressedDigit() == levelUpChoice) {
                if (confirmTimer < 2) {
                    confirmTimer++;
                    rollQteKey();
                    return;
                }
                confirmTimer = 0;
                computePlayerDamage();
                state = 5;
                switch (playerUnits[currentPlayer].kind) {
                    case 0:
                        startKind0Skill();
                        return;
                    case 1:
                        startKind1Skill();
                        return;
                    case 2:
                        startKind2Skill();
                        break;
                    default:
                        break;
                }
                return;
            }
            defeatPending = false;
            defeatTimer = 0;
            confirmTimer = 0;
            applyPlayerDamageAt(currentPlayer);
        }
    }

    public final void handleInput() {
        // Routes this frame's key presses by state. The menu and list states change one cursor or
        // one state per call.
        switch (state) {
            case 0:
                updateEnemyAnimations();
                return;
            case 1:
                // The seven entries sit around a center entry. Each case maps the four directions
                // to neighbouring entries and confirm to that entry's action, and back from any
                // entry returns to member selection.
                switch (menuCursor) {
                    case 0:
                        if (GameCanvas.isUpPressed()) {
                            menuCursor = 3;
                            return;
                        }
                        if (GameCanvas.isDownPressed()) {
                            menuCursor = 6;
                            return;
                        }
                        if (GameCanvas.isLeftPressed()) {
                            menuCursor = 1;
                            return;
                        }
                        if (GameCanvas.isRightPressed()) {
                            menuCursor = 5;
                            return;
                        }
                        if (!GameCanvas.isSelectPressed() && !GameCanvas.isFirePressed()) {
                            if (GameCanvas.isBackPressed()) {
                                state = 0;
                            }
                            return;
                        }
                        // Basic attack. If useActionPoints accepts the cost, the cursor starts on
                        // the first living enemy; otherwise state 50 reports the shortfall.
                        actionType = 0;
                        if (playerUnits[currentPlayer].useActionPoints(menuCursor)) {
                            targetIndex = firstAliveEnemy();
                            state = 2;
                            return;
                        }
                        state = 50;
                        return;
                    case 1:
                        if (GameCanvas.isUpPressed()) {
                            menuCursor = 0;
                            return;
                        }
                        if (GameCanvas.isDownPressed()) {
                            menuCursor = 2;
                            return;
                        }
                        if (GameCanvas.isLeftPressed()) {
                            menuCursor = 5;
                            return;
                        }
                        if (GameCanvas.isRightPressed()) {
                            menuCursor = 6;
                            return;
                        }
                        if (!GameCanvas.isSelectPressed() && !GameCanvas.isFirePressed()) {
                            if (GameCanvas.isBackPressed()) {
                                state = 0;
                            }
                            return;
                        }
                        // Items charge action points before the list opens, and the list cursors
                        // start from the top.
                        actionType = 5;
                        if (playerUnits[currentPlayer].useActionPoints(menuCursor)) {
                            DialogRenderer.itemCursor = 0;
                            DialogRenderer.scrollOffset = 0;
                            state = 19;
                            return;
                        }
                        state = 50;
                        return;
                    case 2:
                        if (GameCanvas.isUpPressed()) {
                            menuCursor = 1;
                            return;
                        }
                        if (GameCanvas.isDownPressed()) {
                            menuCursor = 3;
                            return;
                        }
                        if (GameCanvas.isLeftPressed()) {
                            menuCursor = 4;
                            return;
                        }
                        if (GameCanvas.isRightPressed()) {
                            menuCursor = 6;
                            return;
                        }
                        if (!GameCanvas.isSelectPressed() && !GameCanvas.isFirePressed()) {
                            if (GameCanvas.isBackPressed()) {
                                state = 0;
                            }
                            return;
                        }
                        // The shop opens without spending action points.
                        state = 20;
                        return;
                    case 3:
                        if (GameCanvas.isUpPressed()) {
                            menuCursor = 6;
                            return;
                        }
                        if (GameCanvas.isDownPressed()) {
                            menuCursor = 0;
                            return;
                        }
                        if (GameCanvas.isLeftPressed()) {
                            menuCursor = 2;
                            return;
                        }
                        if (GameCanvas.isRightPressed()) {
                            menuCursor = 4;
                            return;
                        }
                        if (!GameCanvas.isSelectPressed() && !GameCanvas.isFirePressed()) {
                            if (GameCanvas.isBackPressed()) {
                                state = 0;
                            }
                            return;
                        }
                        // actionType takes menuCursor, which is 3 here. The skill list opens on
                        // the member's first skill and shows its description.
                        actionType = menuCursor;
                        if (playerUnits[currentPlayer].useActionPoints(menuCursor)) {
                            selectedSkill = playerUnits[currentPlayer].getSkillIndex(0, false);
                            DialogRenderer.setQuestDescription(SkillData.getDescription(new short[]{playerUnits[currentPlayer].skills[selectedSkill][0], 1}));
                            state = 18;
                            return;
                        }
                        state = 50;
                        return;
                    case 4:
                        if (GameCanvas.isUpPressed()) {
                            menuCursor = 5;
                            return;
                        }
                        if (GameCanvas.isDownPressed()) {
                            menuCursor = 3;
                            return;
                        }
                        if (GameCanvas.isLeftPressed()) {
                            menuCursor = 6;
                            return;
                        }
                        if (GameCanvas.isRightPressed()) {
                            menuCursor = 2;
                            return;
                        }
                        if (!GameCanvas.isSelectPressed() && !GameCanvas.isFirePressed()) {
                            if (GameCanvas.isBackPressed()) {
                                state = 0;
                            }
                            return;
                        }
                        // Scripted battles refuse flight with state 57.
                        if (customBattle) {
                            state = 57;
                            return;
                        }
                        // Each try spends one action, and a failed try spends a second one before
                        // state 51, so a failure costs two.
                        if (playerUnits[currentPlayer].actionPoints != 0) {
                            playerUnits[currentPlayer].spendAction();
                            // 逃跑有四分之一的机会成功
                            if (System.currentTimeMillis() % 4L == 3L) {
                                endBattle();
                                return;
                            }
                            playerUnits[currentPlayer].spendAction();
                            state = 51;
                            return;
                        }
                        state = 50;
                        return;
                    case 5:
                        if (GameCanvas.isUpPressed()) {
                            menuCursor = 0;
                            return;
                        }
                        if (GameCanvas.isDownPressed()) {
                            menuCursor = 4;
                            return;
                        }
                        if (GameCanvas.isLeftPressed()) {
                            menuCursor = 6;
                            return;
                        }
                        if (GameCanvas.isRightPressed()) {
                            menuCursor = 1;
                            return;
                        }
                        if (!GameCanvas.isSelectPressed() && !GameCanvas.isFirePressed()) {
                            if (GameCanvas.isBackPressed()) {
                                state = 0;
                            }
                            return;
                        }
                        // Entry 5 uses the member's action without attacking. If nobody has action
                        // points left, state 12 and nextTurn start the enemy phase; otherwise
                        // selection returns to state 0.
                        actionType = 1;
                        playerUnits[currentPlayer].useActionPoints(menuCursor);
                        playerUnits[currentPlayer].endAction();
                        if (playersOutOfActions()) {
                            state = 12;
                            nextTurn();
                            return;
                        }
                        state = 0;
                        return;
                    case 6:
                        if (GameCanvas.isUpPressed()) {
                            menuCursor = 0;
                            return;
                        }
                        if (GameCanvas.isDownPressed()) {
                            menuCursor = 3;
                            return;
                        }
                        if (GameCanvas.isLeftPressed()) {
                            menuCursor = 1;
                            return;
                        }
                        if (GameCanvas.isRightPressed()) {
                            menuCursor = 5;
                            return;
                        }
                        if (!GameCanvas.isSelectPressed() && !GameCanvas.isFirePressed()) {
                            if (GameCanvas.isBackPressed()) {
                                state = 0;
                            }
                            return;
                        }
                        // Entry 6 hands control to host menu 2 with the message codes shown.
                        GameCanvas.appHost.alertBox.buildMessage("10", "00");
                        GameCanvas.showMenu((byte) 2);
                        return;
                    default:
                        break;
                }
                return;
            case 2:
                handleEnemyTargetInput();
                return;
            case 3:
                handleAllyTargetInput();
                return;
            case 7:
                handleQteInput();
                return;
            // Defeat. Confirm opens host menu 1. Back leaves the battle and reloads the common
            // images, except in scripted battles whose first enemy kind is 50, 48 or 51.
            case 17:
                if (!GameCanvas.isSelectPressed() && !GameCanvas.isFirePressed()) {
                    if (GameCanvas.isBackPressed()) {
                        if (customBattle) {
                            if (enemyUnits[0].kind != 50 && enemyUnits[0].kind != 48 && enemyUnits[0].kind != 51) {
                                endBattle();
                                game.loadCommonImages();
                                return;
                            }
                            endBattle();
                            return;
                        }
                        endBattle();
                        game.loadCommonImages();
                        return;
                    }
                    break;
                }
                GameCanvas.appHost.alertBox.buildMessage("02", "00");
                GameCanvas.showMenu((byte) 1);
                return;
            case 18:
                handleSkillMenuInput();
                return;
            case 19:
                // Confirm goes on to ally targeting only when category 1 has items, starting on
                // the acting member.
                DialogRenderer.moveItemCursor(ItemData.countCategory(1));
                if (!GameCanvas.isFirePressed() && !GameCanvas.isSelectPressed()) {
                    if (GameCanvas.isBackPressed()) {
                        DialogRenderer.itemCursor = 0;
                        DialogRenderer.scrollOffset = 0;
                        state = 1;
                    }
                } else if (ItemData.countCategory(1) > 0) {
                    targetIndex = currentPlayer;
                    state = 3;
                    break;
                }
                return;
            case 20:
                handleShopInput(shopItems.length);
                return;
            // Level-up screens chain 30, 31 and 32 according to levelUpFlags, and the battle ends
            // after the last one that applies.
            case 30:
                if (!GameCanvas.isSelectPressed() && !GameCanvas.isFirePressed()) {
                    break;
                }
                if (levelUpFlags[1]) {
                    state = 31;
                    return;
                }
                if (levelUpFlags[2]) {
                    state = 32;
                    return;
                }
                endBattle();
                return;
            case 31:
                if (!GameCanvas.isSelectPressed() && !GameCanvas.isFirePressed()) {
                    break;
                }
                if (levelUpFlags[2]) {
                    state = 32;
                    return;
                }
                endBattle();
                return;
            case 32:
                if (!GameCanvas.isSelectPressed() && !GameCanvas.isFirePressed()) {
                    break;
                }
                endBattle();
                break;
            case 40:
                // Quantity entry. Confirm buys when canAfford allows and returns to the list;
                // otherwise the money prompt (52) appears.
                game.uiController.adjustQuantity();
                if (!GameCanvas.isSelectPressed() && !GameCanvas.isFirePressed()) {
                    if (GameCanvas.isBackPressed()) {
                        state = 20;
                    }
                    return;
                }
                if (game.uiController.canAfford()) {
                    game.uiController.buy(shopItems, selectedIndex);
                    state = 20;
                    break;
                }
                state = 52;
                break;
            // Message states close on confirm and call nextTurn, which returns to member selection
            // while anyone still has action points.
            case 50:
            case 51:
            case 53:
            case 54:
            case 55:
            case 57:
                if (!GameCanvas.isSelectPressed() && !GameCanvas.isFirePressed()) {
                    break;
                }
                nextTurn();
                return;
            // Confirm hands off to host menu 3 and goes back to the shop; back only returns to the
            // shop.
            case 52:
                if (!GameCanvas.isSelectPressed() && !GameCanvas.isFirePressed()) {
                    if (GameCanvas.isBackPressed()) {
                        state = 20;
                        return;
                    }
                    break;
                }
                GameCanvas.appHost.alertBox.buildMessage("06", "00");
                GameCanvas.showMenu((byte) 3);
                state = 20;
                return;
            // Back turns the level cap prompt off for later battles and continues to the level-up
            // screens. Confirm sets RewardRates mode 0 and opens host menu 16.
            case 58:
                if (!GameCanvas.isSelectPressed() && !GameCanvas.isFirePressed()) {
                    if (GameCanvas.isBackPressed()) {
                        GameCanvas.levelCapPromptEnabled = false;
                        if (levelUpFlags[0]) {
                            state = 30;
                            return;
                        }
                        if (levelUpFlags[1]) {
                            state = 31;
                            return;
                        }
                        if (levelUpFlags[2]) {
                            state = 32;
                            return;
                        }
                        endBattle();
                        return;
                    }
                    break;
                }
                RewardRates.setMode((byte) 0);
                GameCanvas.appHost.alertBox.buildMessage("11", "00");
                GameCanvas.showMenu((byte) 16);
                return;
            case 60:
                // Confirm on the summary shows the level cap prompt first when it is enabled and
                // some member is at the cap.
                if (!GameCanvas.isSelectPressed() && !GameCanvas.isFirePressed()) {
                    break;
                }
                if (GameCanvas.levelCapPromptEnabled && rewardPending) {
                    state = 58;
                    return;
                }
                if (levelUpFlags[0]) {
                    state = 30;
                    return;
                }
                if (levelUpFlags[1]) {
                    state = 31;
                    return;
                }
                if (levelUpFlags[2]) {
                    state = 32;
                    return;
                }
                endBattle();
                return;
            default:
                break;
        }
    }

    private void drawItemMenu(Graphics graphics) {
        // The shop list in the shared frame, mode 2 of drawStatusIcons.
        drawStatusIcons(graphics, 2, 32, 56);
    }

    private void drawSkillList(Graphics graphics) {
        // Quantity dialog for the highlighted shop row, indexed with the scroll offset added.
        game.uiController.drawQuantityDialog(graphics, shopItems, selectedIndex + DialogRenderer.scrollOffset, 96, 56);
    }

    /**
     * Leaves the battle and restores the map. Fallen members return with changeHp(1) and alive
     * set. Sprites and most battle images are released, but victoryBanner and battleStateIcon stay
     * loaded for the next battle. Scripted battles resume their script, and random ones mark it
     * complete.
     */
    private void endBattle() {
        for (int i = 0; i < playerCount; i++) {
            playerUnits[i].resetBattleState();
            if (!playerUnits[i].alive) {
                playerUnits[i].changeHp(1);
                playerUnits[i].alive = true;
            }
        }
        motorEffect.reset();
        iceDragonEffect.reset();
        for (int i = 0; i < effects.length; i++) {
            effects[i].reset();
        }
        // effects is nulled after the loop, and each start method creates it again.
        effects = null;
        cureEffect.reset();
        lightningEffect.reset();
        bombEffect.reset();
        defenceEffect.reset();
        powerEffect.reset();
        bloodEffect.reset();
        waterEffect.reset();
        tauntEffect.reset();
        mirrorEffect.reset();
        swordEffect.reset();
        // Nulling menuImages makes loadBattleImages rebuild the menu art and its sprite sheets
        // next time.
        if (menuImages != null) {
            menuImages = null;
        }
        background = null;
        menuCursorSprite.images = null;
        menuCursorSprite = null;
        for (int i = 0; i < activeUnits.size(); i++) {
            ((Fighter) activeUnits.elementAt(i)).reset();
        }
        activeUnits.removeAllElements();
        activeUnits = null;
        for (int i = 0; i < playerCount; i++) {
            playerUnits[i].reset();
        }
        playerUnits = null;
        for (int i = 0; i < enemyUnits.length; i++) {
            enemyUnits[i].reset();
        }
        enemyUnits = null;
        numHurtImage = null;
        numCriHurtImage = null;
        numAddHpImage = null;
        game.battleActive = false;
        // When game.heroCollision is set, the actor named by contactName is looked up. If its
        // state is 1, it moves to state 4, is deactivated, gets a timestamp and joins
        // GameCanvas.effects.
        if (game.heroCollision) {
            game.heroCollision = false;
            Actor monster = ScriptRunner.findObject(game.contactName);
            game.contactName = null;
            if (monster.state == 1) {
                monster.state = 4;
                monster.triggered = false;
                monster.active = false;
                monster.elapsedMs = System.currentTimeMillis();
                GameCanvas.effects.addElement(monster);
            }
        }
        // The image cache is cleared before the map reload, so the map's art loads fresh.
        GameCanvas.imageCache.clear();
        game.actionMap.load(GameCanvas.mapName, true);
        GameCanvas.reloadMapSprites();
        // Music switches to code 100, then back to the track saved when the battle began.
        GameCanvas.changeMusic((byte) 100);
        game.reloadImages();
        if (customBattle) {
            ScriptRunner.state = ScriptRunner.RUNNING;
        } else {
            ScriptRunner.state = ScriptRunner.EXECUTE_COMPLETE;
        }
        GameCanvas.gameState = 18;
        GameCanvas.frameDelay = GameCanvas.normalFrameDelay;
        GameCanvas.changeMusic(GameCanvas.savedMusic);
    }

    /**
     * Shared bordered frame with one of three lists: mode 0 battle items, mode 1 the acting
     * member's skills, mode 2 the shop with the gold amount.
     */
    private void drawStatusIcons(Graphics graphics, int mode, int x, int y) {
        GfxUtil.drawBorderedFrame(graphics, GameCanvas.battleUi, GameCanvas.battleUiLace, 72, 16, 11, 13);
        switch (mode) {
            case 0:
                DialogRenderer.tabCursor = 1;
                game.uiController.drawBattleItems(graphics, 20, 72, 1, DialogRenderer.itemCursor);
                break;
            case 1:
                DialogRenderer.drawSkillList(graphics, playerUnits[currentPlayer], 56, DialogRenderer.skillCursor, false, true);
                break;
            case 2:
                game.uiController.drawItemList(graphics, ItemData.names, shopItems, 0, -1, true, 2, 20, 112, 72, selectedIndex);
                DialogRenderer.drawGold(graphics, 132, 204);
                break;
            default:
                break;
        }
        DialogRenderer.drawSoftKeys(graphics);
    }

    /**
     * The portrait uses the member at index, while the waiting icon, buffs, vitals and action
     * points come from currentPlayer. Action points are hidden during ally targeting.
     */
    private void drawStatusPanel(Graphics graphics, int index) {
        DialogRenderer.drawPortraitFrame(graphics, GameCanvas.activeFighters[index].kind, 20, 240 - GameCanvas.menuHeadImage.getHeight() / 3 - 8);
        if (playerUnits[currentPlayer].isWaiting()) {
            drawStateIcon(graphics, 0, 20, 220);
        }
        drawBuffIcons(graphics, playerUnits[currentPlayer], 240, 200);
        DialogRenderer.drawVitals(graphics, playerUnits[currentPlayer], 100, 190);
        if (state != 3) {
            drawActionPoints(graphics, currentPlayer);
        }
    }

    /**
     * The icon strip has seven equal cells, and icon n starts at width*n/7. On a 140 px strip,
     * icon 4 is cut from x 80 with width 20.
     */
    private void drawStateIcon(Graphics graphics, int icon, int x, int y) {
        GfxUtil.drawRotatedRegion(graphics, battleStateIcon, battleStateIcon.getWidth() * icon / 7, 0, battleStateIcon.getWidth() / 7,
                battleStateIcon.getHeight(), 0, x, y);
    }

    /**
     * Only the first two buff flags have icons (cells 1 and 2). Debuffs use cells from 4 on, in a
     * second row below. Icons pack left, leaving no gaps for inactive flags.
     */
    private void drawBuffIcons(Graphics graphics, Fighter fighter, int x, int y) {
        int shown = 0;
        for (int i = 0; i < 2; i++) {
            if (fighter.buffs[i]) {
                drawStateIcon(graphics, i + 1, x + shown * battleStateIcon.getWidth() / 7, y);
                shown++;
            }
        }
        int debuffY = y + battleStateIcon.getHeight();
        shown = 0;
        for (int i = 0; i < fighter.debuffs.length; i++) {
            if (fighter.debuffs[i]) {
                drawStateIcon(graphics, i + 4, x + shown * battleStateIcon.getWidth() / 7, debuffY);
                shown++;
            }
        }
    }

    /**
     * Shows the cost of the highlighted menu entry with 8 px digit cells; it resets the clip
     * first, because the menu leaves it narrowed.
     */
    private void drawConsumeInfo(Graphics graphics, int index) {
        graphics.setClip(0, 0, 320, 240);
        GfxUtil.drawColoredText(graphics, "\u6d88\u8017", 12, 8, 0);
        GfxUtil.drawNumberString(graphics, GameCanvas.numImage, new StringBuffer().append("").append(playerUnits[index].getActionCost(menuCursor)).toString(),
                17 + GameCanvas.gameFont.stringWidth("\u6d88\u8017"), 14, 8, 0);
    }

    /**
     * Action points in the top-right corner; the x positions depend on the font's line height.
     */
    private void drawActionPoints(Graphics graphics, int index) {
        GfxUtil.drawColoredText(graphics, "\u884c\u52a8\u70b9", 285 - GameCanvas.lineHeight * 3, 8, 0);
        GfxUtil.drawNumberString(graphics, GameCanvas.numImage, new StringBuffer().append("").append(playerUnits[index].actionPoints).toString(),
                290 - GameCanvas.lineHeight * 3 + GameCanvas.gameFont.stringWidth("\u884c\u52a8\u70b9"), 14, 8, 0);
    }

    /**
     * Enemy name, then the HP bar 8 px after it, then buff icons 86 px further right on the same
     * bar.
     */
    private void drawTargetInfo(Graphics graphics, int index) {
        int y = (32 - GameCanvas.lineHeight) / 2 + 8;
        GfxUtil.drawColoredText(graphics, enemyUnits[index].name, 10, y, 0);
        int x = 10 + (8 + GameCanvas.gameFont.stringWidth(enemyUnits[index].name));
        DialogRenderer.drawHpBar(graphics, enemyUnits[index], x, y + 6);
        x += 86;
        drawBuffIcons(graphics, enemyUnits[index], x, 8);
    }

    /**
     * The marker is drawn 56 px above the member's home slot, not at its current position, and its
     * frame loops through the sheet.
     */
    private void drawSelectPlayerAnim(Graphics graphics, int index) {
        selectPlayerAnim.drawUnit(graphics, playerAnimFrame, playerPositions[index][0], playerPositions[index][1] - 40 - 16);
        if (playerAnimFrame < selectPlayerAnim.unitCount - 1) {
            playerAnimFrame++;
            return;
        }
        playerAnimFrame = 0;
    }

    private void drawSelectEnemyAnim(Graphics graphics, int index) {
        selectEnemyAnim.drawUnit(graphics, enemyAnimFrame, enemyPositions[index][0], enemyPositions[index][1] - 40 - 16);
        if (enemyAnimFrame < selectEnemyAnim.unitCount - 1) {
            enemyAnimFrame++;
            return;
        }
        enemyAnimFrame = 0;
    }

    /**
     * First living member in slot order, or 0 when none is alive.
     */
    private int getNextPlayerIndex() {
        for (int i = 0; i < playerCount; i++) {
            if (playerUnits[i] != null && playerUnits[i].alive) {
                return i;
            }
        }
        return 0;
    }

    /**
     * First living enemy in slot order, or 0 when none is alive.
     */
    private int firstAliveEnemy() {
        for (int i = 0; i < enemyCount; i++) {
            if (enemyUnits[i] != null && enemyUnits[i].alive) {
                return i;
            }
        }
        return 0;
    }

    /**
     * First living enemy after index, or 0 when there is none. Callers rely on this:
     * nextAliveEnemy(-1) gives the first living enemy, and a call from the last slot goes back to
     * slot 0.
     */
    private int nextAliveEnemy(int index) {
        for (int i = index + 1; i < enemyCount; i++) {
            if (enemyUnits[i] != null && enemyUnits[i].alive) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Uses the clock as the random source. For two members it picks by parity and takes the other
     * slot if the pick has fallen. For three it keeps reading the clock until it lands on a living
     * member, and a lone member is slot 0.
     */
    private int randomAlivePlayer() {
        switch (playerCount) {
            case 1:
                return 0;
            case 2:
                if (System.currentTimeMillis() % 2L == 0L) {
                    if (playerUnits[0].alive) {
                        return 0;
                    }
                    return 1;
                }
                if (playerUnits[1].alive) {
                    return 1;
                }
                return 0;
            case 3:
                {
                    long pick;
                    do {
                        pick = System.currentTimeMillis() % 3L;
                    } while (!playerUnits[(int) pick].alive);
                    return (int) pick;
                }
            default:
                return 0;
        }
    }

    /**
     * Starts one enemy action. It spends an action point, chooses basic or skill, picks a target,
     * computes damageArray and sets the enemy's status so updateEnemies can drive the animation.
     * State 12 then plays it.
     */
    private void startEnemyTurn(int index) {
        enemyUnits[index].spendAction();
        switch (enemyUnits[index].kind) {
            case 35:
            case 36:
            case 37:
            case 43:
            case 45:
            case 46:
            case 47:
            case 48:
            case 51:
            case 52:
            case 53:
            case 58:
            case 59:
                // Listed kinds use their skill when the clock reading is a multiple of 4.
                if (System.currentTimeMillis() % 4L == 0L) {
                    actionType = 3;
                    break;
                }
                actionType = 0;
                break;
            default:
                actionType = 0;
                break;
        }
        // Overrides applied after the roll: kinds 35 to 37 always attack, and kinds 58 and 59
        // always use their skill.
        if (enemyUnits[index].kind == 35 || enemyUnits[index].kind == 36 || enemyUnits[index].kind == 37) {
            actionType = 0;
        }
        if (enemyUnits[index].kind == 58 || enemyUnits[index].kind == 59) {
            actionType = 3;
        }
        if (actionType == 0) {
            actionType = 0;
            // A living slot 0 with buffs[3] set draws every basic attack.
            if (playerUnits[0].alive && playerUnits[0].buffs[3] && playerUnits[0].alive) {
                targetIndex = 0;
            } else {
                targetIndex = randomAlivePlayer();
            }
            computeEnemyDamage();
            // Status 2 makes updateEnemies walk the enemy over to the target, while status 8 plays
            // the skill in place.
            enemyUnits[index].status = 2;
        } else if (actionType == 3) {
            targetIndex = randomAlivePlayer();
            selectedSkill = 0;
            switch (enemyUnits[index].kind) {
                case 35:
                case 36:
                case 37:
                case 43:
                case 45:
                case 46:
                case 47:
                case 48:
                case 51:
                case 52:
                case 53:
                case 58:
                case 59:
                    enemyUnits[index].setAction((byte) 7);
                    break;
                default:
                    break;
            }
            computeEnemyDamage();
            enemyUnits[index].status = 8;
        }
        state = 12;
    }

    /**
     * True when no living member has action points above 0, which includes the case where all
     * members have fallen.
     */
    private boolean playersOutOfActions() {
        for (int i = 0; i < playerCount; i++) {
            if (playerUnits[i].alive && playerUnits[i].actionPoints > 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Ends a member's action. If the member has a DOT, only that slot of damageArray is filled and
     * state 23 applies it on the next render before calling nextTurn; otherwise nextTurn runs at
     * once.
     */
    private void applyPlayerDamageAt(int index) {
        if (playerUnits[index].hasDot()) {
            damageArray = new int[playerCount];
            damageArray[index] = playerUnits[index].getDotDamage();
            state = 23;
            return;
        }
        nextTurn();
    }

    /**
     * Enemy counterpart: a DOT goes through state 24 on the next render, otherwise the enemy phase
     * continues now.
     */
    private void applyEnemyDot(int index) {
        if (enemyUnits[index].hasDot()) {
            damageArray = new int[enemyCount];
            damageArray[index] = enemyUnits[index].getDotDamage();
            state = 24;
            return;
        }
        advanceEnemyTurn();
    }

    /**
     * Counts down every active buff and debuff of living fighters, clearing it on the tick that
     * finds 0 turns left; clearing buff 2 also zeroes drainPercent. A buff with 2 turns left
     * survives two ticks and clears on the third.
     */
    private static void tickStatusEffects(Fighter[] fighters) {
        for (int i = 0; i < fighters.length; i++) {
            if (fighters[i] != null && fighters[i].alive) {
                Fighter fighter = fighters[i];
                for (int j = 0; j < fighter.buffs.length; j++) {
                    if (fighter.buffs[j]) {
                        if (fighter.buffTurns[j] > 0) {
                            fighter.buffTurns[j]--;
                        } else {
                            if (j == 2) {
                                fighter.drainPercent = 0;
                            }
                            fighter.buffs[j] = false;
                        }
                    }
                }
                for (int j = 0; j < fighter.debuffs.length; j++) {
                    if (fighter.debuffs[j]) {
                        if (fighter.debuffTurns[j] > 0) {
                            fighter.debuffTurns[j]--;
                        } else {
                            fighter.debuffs[j] = false;
                        }
                    }
                }
            }
        }
    }

    /**
     * Called after a party action. With enemies alive and no member able to act, enemy action
     * points refresh, the first living enemy acts and party effects tick down; otherwise selection
     * resumes. With no enemy alive, victory starts.
     */
    private void nextTurn() {
        if (anyEnemyAlive()) {
            if (playersOutOfActions()) {
                for (int i = 0; i < enemyCount; i++) {
                    enemyUnits[i].resetActionPoints();
                }
                currentEnemy = nextAliveEnemy(-1);
                startEnemyTurn(currentEnemy);
                tickStatusEffects(playerUnits);
                state = 12;
                return;
            }
            state = 0;
            return;
        }
        startVictory();
    }

    /**
     * Living members switch to action 14 with status 9, and state 16 starts the pause that leads
     * to rewards.
     */
    private void startVictory() {
        for (int i = 0; i < playerCount; i++) {
            if (playerUnits[i].alive) {
                playerUnits[i].setAction((byte) 14);
                playerUnits[i].status = 9;
            }
        }
        state = 16;
    }

    /**
     * Rows are indexed by party kind, so each kind holds one set of numbers and kinds absent from
     * the party stay 0. Column 0 is stats[17], followed by max HP, max MP, attack and defense.
     */
    private int[][] collectStats() {
        int[][] stats = new int[3][5];
        for (int i = 0; i < playerCount; i++) {
            stats[playerUnits[i].kind][0] = playerUnits[i].stats[17];
            stats[playerUnits[i].kind][1] = playerUnits[i].maxHp();
            stats[playerUnits[i].kind][2] = playerUnits[i].maxMp();
            stats[playerUnits[i].kind][3] = playerUnits[i].attack();
            stats[playerUnits[i].kind][4] = playerUnits[i].defense();
        }
        return stats;
    }

    /**
     * Called after each enemy action. If every member has fallen the battle is lost (17), and if
     * every enemy has fallen victory starts. If every living enemy is out of action points, party
     * points refresh, enemy effects tick down and selection starts on the first living member;
     * otherwise the next enemy acts.
     */
    private void advanceEnemyTurn() {
        boolean anyPlayerAlive = false;
        for (int i = 0; i < playerCount; i++) {
            if (playerUnits[i].alive) {
                anyPlayerAlive = true;
                break;
            }
        }
        if (anyPlayerAlive) {
            if (anyEnemyAlive()) {
                boolean enemiesDone = true;
                for (int i = 0; i < enemyCount; i++) {
                    if (enemyUnits[i].alive && enemyUnits[i].actionPoints > 0) {
                        enemiesDone = false;
                        break;
                    }
                }
                if (enemiesDone) {
                    for (int i = 0; i < playerCount; i++) {
                        playerUnits[i].resetActionPoints();
                    }
                    currentPlayer = getNextPlayerIndex();
                    targetIndex = firstAliveEnemy();
                    tickStatusEffects(enemyUnits);
                    state = 0;
                    return;
                }
                currentEnemy = nextAliveEnemy(currentEnemy);
                startEnemyTurn(currentEnemy);
                return;
            }
            startVictory();
            return;
        }
        state = 17;
    }

    /**
     * Counts living members among the first playerCount slots.
     */
    private int countAlivePlayers() {
        int count = 0;
        for (int i = 0; i < playerCount; i++) {
            if (playerUnits[i].alive) {
                count++;
            }
        }
        return count;
    }

    /**
     * Both enemy checks loop over enemyUnits.length, which equals enemyCount after either start
     * method.
     */
    private int countAliveEnemies() {
        int count = 0;
        for (int i = 0; i < enemyUnits.length; i++) {
            if (enemyUnits[i].alive) {
                count++;
            }
        }
        return count;
    }

    private boolean anyEnemyAlive() {
        for (int i = 0; i < enemyUnits.length; i++) {
            if (enemyUnits[i].alive) {
                return true;
            }
        }
        return false;
    }

    /**
     * A roll below the fighter's critRate out of randomIndex(100, true) is a critical hit.
     */
    private boolean rollPlayerCrit(int index) {
        if (GfxUtil.randomIndex(100, true) < playerUnits[index].critRate()) {
            return true;
        }
        return false;
    }

    private boolean rollEnemyCrit(int index) {
        if (GfxUtil.randomIndex(100, true) < enemyUnits[index].critRate()) {
            return true;
        }
        return false;
    }

    /**
     * Fills damageArray for the acting member before its animation. A basic attack rolls the
     * target's dodge and a crit; a crit adds 5 rage even when the target dodges, and damage goes
     * only into the target slot. A skill rolls a crit and uses calcSkillResults, against the party
     * for support skills and against the enemies otherwise.
     */
    private void computePlayerDamage() {
        switch (actionType) {
            case 0:
                damageArray = new int[enemyCount];
                enemyDodged = GfxUtil.randomIndex(100, true) < enemyUnits[targetIndex].dodgeRate();
                playerCrit = rollPlayerCrit(currentPlayer);
                if (playerCrit) {
                    playerUnits[currentPlayer].addRage(5);
                }
                if (enemyDodged) {
                    damageArray[targetIndex] = 0;
                    return;
                }
                damageArray[targetIndex] = calcBasicDamage(playerUnits[currentPlayer], enemyUnits[targetIndex]);
                return;
            case 3:
                playerCrit = rollPlayerCrit(currentPlayer);
                if (playerCrit) {
                    playerUnits[currentPlayer].addRage(5);
                }
                damageArray = calcSkillResults(playerUnits[currentPlayer],
                        !playerUnits[currentPlayer].isAttackSkill(selectedSkill) && !playerUnits[currentPlayer].targetsEnemy(selectedSkill)
                                ? playerUnits : enemyUnits, targetIndex, selectedSkill);
                break;
            default:
                break;
        }
    }

    /**
     * Mirrors computePlayerDamage for currentEnemy. The target gains rage, 5 on a crit and 1
     * otherwise, even when it dodges, and a skill with targetIndex -1 gives rage to every living
     * member. Only the listed kinds compute skill damage; for others damageArray stays as it was.
     */
    private void computeEnemyDamage() {
        switch (actionType) {
            case 0:
                damageArray = new int[playerCount];
                playerDodged = GfxUtil.randomIndex(100, true) < playerUnits[targetIndex].dodgeRate();
                enemyCrit = rollEnemyCrit(currentEnemy);
                if (playerDodged) {
                    damageArray[targetIndex] = 0;
                } else {
                    damageArray[targetIndex] = calcBasicDamage(enemyUnits[currentEnemy], playerUnits[targetIndex]);
                }
                playerUnits[targetIndex].addRage(enemyCrit ? 5 : 1);
                return;
            case 3:
                enemyCrit = rollEnemyCrit(currentEnemy);
                switch (enemyUnits[currentEnemy].kind) {
                    case 35:
                    case 36:
                    case 37:
                    case 43:
                    case 45:
                    case 46:
                    case 47:
                    case 48:
                    case 51:
                    case 52:
                    case 53:
                    case 58:
                    case 59:
                        damageArray = new int[playerCount];
                        damageArray = calcSkillResults(enemyUnits[currentEnemy], playerUnits, targetIndex, 0);
                        break;
                    default:
                        break;
                }
                if (targetIndex != -1) {
                    playerUnits[targetIndex].addRage(enemyCrit ? 5 : 1);
                    return;
                }
                for (int i = 0; i < playerUnits.length; i++) {
                    if (playerUnits[i] != null && playerUnits[i].alive) {
                        playerUnits[i].addRage(enemyCrit ? 5 : 1);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Damage is attack*1500/(defense+1500), doubled when either crit flag is set. Attack 300
     * against defense 500 gives 300*1500/2000 = 225, or 450 on a crit, and defense 0 passes the
     * attack through unchanged.
     */
    private int scaleDamage(int attack, int defense) {
        if (!playerCrit && !enemyCrit) {
            return attack * 1500 / (defense + 1500);
        }
        return attack * 2 * 1500 / (defense + 1500);
    }

    private int calcBasicDamage(Fighter attacker, Fighter defender) {
        return scaleDamage(attacker.attack(), defender.defense());
    }

    /**
     * Skill power scales attack as a percentage before defense applies: attack 200 at 150 becomes
     * 300, and against defense 1500 that scales to 150.
     */
    private int calcSkillDamage(Fighter attacker, Fighter[] targets, int index, int skill) {
        return scaleDamage(attacker.attack() * SkillData.getPowerPercent(attacker.skills[skill]) / 100, targets[index].defense());
    }

    /**
     * Fallen targets get 0, so applying the array leaves their HP alone.
     */
    private int[] calcGroupDamage(Fighter attacker, Fighter[] targets, int skill) {
        int[] result = new int[targets.length];
        for (int i = 0; i < result.length; i++) {
            if (targets[i].alive) {
                result[i] = calcSkillDamage(attacker, targets, i, skill);
            } else {
                result[i] = 0;
            }
        }
        return result;
    }

    /**
     * Chooses by effect id. Single-target attack effects fill only index, while area effects and
     * ultimates 50 and 52 fill every living target. Ultimate 51 writes -9999 into the first
     * playerCount slots. Heal effects 7 and 17 fill index and effect 8 every living member, all
     * computed by the acting member's calcHeal. Any other effect returns null.
     */
    private int[] calcSkillResults(Fighter attacker, Fighter[] targets, int index, int skill) {
        int[] result = null;
        if (attacker.isAttackSkill(skill)) {
            switch (attacker.getSkillEffect(skill)) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 15:
                    (result = new int[targets.length])[index] = calcSkillDamage(attacker, targets, index, skill);
                    break;
                case 9:
                case 10:
                case 11:
                case 77:
                    result = calcGroupDamage(attacker, targets, skill);
                    break;
                default:
                    break;
            }
        } else if (attacker.isUltimate(skill)) {
            switch (attacker.getSkillEffect(skill)) {
                case 50:
                case 52:
                    result = calcGroupDamage(attacker, targets, skill);
                    break;
                case 51:
                    result = new int[targets.length];
                    for (int i = 0; i < playerCount; i++) {
                        // applyDamageToPlayers subtracts each entry, so an entry of -9999 raises
                        // HP.
                        result[i] = -9999;
                    }
                    break;
                default:
                    break;
            }
        } else {
            switch (attacker.getSkillEffect(skill)) {
                case 7:
                case 17:
                    (result = new int[targets.length])[index] = playerUnits[currentPlayer].calcHeal(playerUnits[index], skill);
                    break;
                case 8:
                    result = new int[targets.length];
                    for (int i = 0; i < playerCount; i++) {
                        if (playerUnits[i].alive) {
                            result[i] = playerUnits[currentPlayer].calcHeal(playerUnits[i], skill);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        return result;
    }

    /**
     * Applies a finished party action. Type 0 deals damageArray to the enemies and, with buff 2
     * active, heals the attacker drainPercent of the target's damage: 200 damage at 25 heals 50.
     * Type 3 sends the array to the party for support skills or to the enemies otherwise, then
     * applies the skill's side effect. Type 5 uses the selected item on the target and refreshes
     * every living pose.
     */
    private void applySkillEffect(int type, int skill) {
        switch (type) {
            case 0:
                beginVictoryAnimation();
                if (playerUnits[currentPlayer].buffs[2] && damageArray != null) {
                    int drained = damageArray[targetIndex] * playerUnits[currentPlayer].drainPercent / 100;
                    playerUnits[currentPlayer].changeHp(drained);
                    return;
                }
                break;
            case 3:
                if (!playerUnits[currentPlayer].isAttackSkill(skill) && !playerUnits[currentPlayer].targetsEnemy(skill)) {
                    applyDamageToPlayers();
                } else {
                    beginVictoryAnimation();
                }
                switch (playerUnits[currentPlayer].getSkillEffect(skill)) {
                    case 1:
                        // Single-target debuffs hit the targeted enemy by the skill's effect
                        // value.
                        enemyUnits[targetIndex].reduceAttack(playerUnits[currentPlayer].getEffectValue(skill));
                        break;
                    case 2:
                        enemyUnits[targetIndex].reduceDefense(playerUnits[currentPlayer].getEffectValue(skill));
                        break;
                    case 3:
                        enemyUnits[targetIndex].reduceSpeed(playerUnits[currentPlayer].getEffectValue(skill));
                        break;
                    case 7:
                    case 8:
                        break;
                    case 9:
                        // Effects 9 to 11 lower every enemy slot, fallen ones included.
                        for (int i = 0; i < enemyCount; i++) {
                            enemyUnits[i].reduceDefense(playerUnits[currentPlayer].getEffectValue(skill));
                        }
                        break;
                    case 10:
                        for (int i = 0; i < enemyCount; i++) {
                            enemyUnits[i].reduceAttack(playerUnits[currentPlayer].getEffectValue(skill));
                        }
                        break;
                    case 11:
                        for (int i = 0; i < enemyCount; i++) {
                            enemyUnits[i].reduceSpeed(playerUnits[currentPlayer].getEffectValue(skill));
                        }
                        break;
                    case 12:
                        // Effects 12 to 14 buff the chosen ally: a shield lasting the skill's turn
                        // count, or a raise by its effect value.
                        playerUnits[targetIndex].addShield(playerUnits[currentPlayer].getEffectTurns(skill));
                        break;
                    case 13:
                        playerUnits[targetIndex].raiseAttack(playerUnits[currentPlayer].getEffectValue(skill));
                        break;
                    case 14:
                        playerUnits[targetIndex].raiseDefense(playerUnits[currentPlayer].getEffectValue(skill));
                        break;
                    case 15:
                        enemyUnits[targetIndex].stun(playerUnits[currentPlayer].getEffectValue(skill));
                        break;
                    case 16:
                        playerUnits[0].setRound(skill);
                        break;
                    case 17:
                        // Effect 17 heals the caster by the amount the target took.
                        playerUnits[currentPlayer].changeHp(damageArray[targetIndex]);
                        break;
                    case 51:
                        for (int i = 0; i < playerCount; i++) {
                            if (playerUnits[i] != null) {
                                playerUnits[i].restoreAll();
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 5:
                DialogRenderer.useItem(playerUnits[targetIndex], ItemData.findItemIndex(ItemData.slots, DialogRenderer.itemCursor + DialogRenderer.scrollOffset, 1, true, 0));
                for (int i = 0; i < playerCount; i++) {
                    if (playerUnits[i].alive) {
                        updateHpPose(playerUnits[i]);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Enemy counterpart of applySkillEffect. Both basic attacks and skills deal damageArray to the
     * party first; a skill's side effect then lands on the target member, on every member, or on
     * the enemy itself for self buffs.
     */
    private void applyEnemySkillEffect(int type, int skill) {
        switch (type) {
            case 0:
                applyDamageToPlayers();
                return;
            case 3:
                applyDamageToPlayers();
                switch (enemyUnits[currentEnemy].getSkillEffect(skill)) {
                    case 1:
                        playerUnits[targetIndex].reduceAttack(enemyUnits[currentEnemy].getEffectValue(skill));
                        return;
                    case 2:
                        playerUnits[targetIndex].reduceDefense(enemyUnits[currentEnemy].getEffectValue(skill));
                        return;
                    case 3:
                        playerUnits[targetIndex].reduceSpeed(enemyUnits[currentEnemy].getEffectValue(skill));
                        return;
                    case 7:
                    case 8:
                        return;
                    case 9:
                        for (int i = 0; i < playerCount; i++) {
                            playerUnits[i].reduceDefense(enemyUnits[currentEnemy].getEffectValue(skill));
                        }
                        return;
                    case 10:
                        for (int i = 0; i < playerCount; i++) {
                            playerUnits[i].reduceAttack(enemyUnits[currentEnemy].getEffectValue(skill));
                        }
                        return;
                    case 11:
                        for (int i = 0; i < playerCount; i++) {
                            playerUnits[i].reduceSpeed(enemyUnits[currentEnemy].getEffectValue(skill));
                        }
                        return;
                    case 12:
                        enemyUnits[currentEnemy].addShield(enemyUnits[currentEnemy].getEffectTurns(skill));
                        return;
                    case 13:
                        enemyUnits[currentEnemy].raiseAttack(enemyUnits[currentEnemy].getEffectValue(skill));
                        return;
                    case 14:
                        enemyUnits[currentEnemy].raiseDefense(enemyUnits[currentEnemy].getEffectValue(skill));
                        return;
                    case 15:
                        playerUnits[targetIndex].stun(enemyUnits[currentEnemy].getEffectValue(skill));
                        return;
                    case 16:
                        enemyUnits[0].setRound(skill);
                        return;
                    case 17:
                        enemyUnits[currentEnemy].changeHp(damageArray[targetIndex]);
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    /**
     * Picks the pose from HP: 0 or less falls with action 4, up to a third of max HP uses the low
     * pose 5, and above that the fighter idles. For max HP 90, an HP of 30 is low and 31 idles.
     */
    private static void updateHpPose(Fighter fighter) {
        if (fighter.stats[1] <= 0) {
            fighter.alive = false;
            fighter.setAction((byte) 4);
            fighter.status = 4;
            return;
        }
        if (fighter.stats[1] <= fighter.maxHp() / 3 && fighter.stats[1] > 0) {
            fighter.setAction((byte) 5);
            fighter.status = 5;
            return;
        }
        if (fighter.stats[1] > fighter.maxHp() / 3) {
            fighter.setAction((byte) 0);
            fighter.status = 0;
        }
    }

    /**
     * Subtracts each slot's entry from living members and repositions them; damageArray must cover
     * playerCount slots.
     */
    private void applyDamageToPlayers() {
        if (damageArray != null) {
            for (int i = 0; i < playerCount; i++) {
                if (playerUnits[i].alive) {
                    playerUnits[i].changeHp(-damageArray[i]);
                    updateHpPose(playerUnits[i]);
                }
            }
        }
    }

    /**
     * Applies damageArray to living enemies. Any whose HP reaches 0 or below falls, stops being
     * active, gets status 4 and starts the death effect in its slot.
     */
    private void beginVictoryAnimation() {
        if (damageArray != null) {
            for (int i = 0; i < enemyUnits.length; i++) {
                if (enemyUnits[i].alive) {
                    enemyUnits[i].changeHp(-damageArray[i]);
                    if (enemyUnits[i].stats[1] <= 0) {
                        enemyUnits[i].alive = false;
                        enemyUnits[i].active = false;
                        effectActive[i] = true;
                        effects[i].action = 0;
                        effects[i].frame = 0;
                        enemyUnits[i].status = 4;
                    }
                }
            }
        }
    }

    /**
     * Logic step run alongside render. It clears damage popups outside states 5 and 12, turns the
     * victory pause into rewards, advances party and enemy animations and moves each unit's status
     * on when its animation finishes.
     */
    public final void updateBattle() {
        if (state != 5 && state != 12) {
            hpDisplayFrame = null;
            hpDisplayActive = null;
            hpDisplayX = null;
            hpDisplayY = null;
            hpDisplayValue = null;
            hpDisplayCount = 0;
        }
        // On the 21st update of state 16 the rewards are computed once and the summary (60) takes
        // over.
        if (state == 16) {
            if (animTimer < 20) {
                animTimer++;
            } else {
                animTimer = 0;
                state = 60;
                levelUpFlags = new boolean[3];
                for (int i = 0; i < 3; i++) {
                    levelUpFlags[i] = false;
                }
                statsBefore = collectStats();
                expTotal = 0;
                cultivation = 0;
                money = 0;
                // One drop roll per enemy. A 0 from randomIndex(2, true) picks an entry from the
                // enemy's drop list; any other roll, or a missing list, gives -1.
                itemIds = new short[enemyCount];
                for (int i = 0; i < enemyUnits.length; i++) {
                    expTotal += enemyUnits[i].expReward;
                    money += enemyUnits[i].moneyReward;
                    itemIds[i] = GfxUtil.randomIndex(2, true) == 0
                            ? enemyUnits[i].drops != null ? enemyUnits[i].drops[GfxUtil.randomIndex(enemyUnits[i].drops.length - 1, true)] : (short) -1
                            : (short) -1;
                }
                int baseExp = expTotal;
                int playerLevels = 0;
                int enemyLevels = 0;
                for (int i = 0; i < playerUnits.length; i++) {
                    if (playerUnits[i] != null) {
                        playerLevels += playerUnits[i].stats[17];
                    }
                }
                // The party's average level divides the sum of stats[17] by playerCount, and the
                // enemies' average is taken by dividing by enemyUnits.length.
                int averagePlayerLevel = playerLevels / playerCount;
                for (int i = 0; i < enemyUnits.length; i++) {
                    enemyLevels += enemyUnits[i].stats[17];
                }
                // 按等级差调整经验
                int levelGap;
                int exp;
                // A party more than 5 levels above the enemy average gets 1 exp, 4 or 5 above
                // halves it, 4 or 5 below gives one and a half times, and more than 5 below
                // doubles it. Base 120 with a gap of 4 gives 60; with a gap of -4 it gives 180.
                if ((levelGap = averagePlayerLevel - enemyLevels / enemyUnits.length) > 5) {
                    exp = 1;
                } else if (levelGap > 3 && levelGap <= 5) {
                    exp = baseExp / 2;
                } else if (levelGap < -3 && levelGap >= -5) {
                    exp = baseExp * 3 / 2;
                } else if (levelGap < -5) {
                    exp = baseExp << 1;
                } else {
                    exp = baseExp;
                }
                expTotal = exp;
                // Cultivation is derived from exp before the exp rate multiplies it, so the two
                // rates do not compound.
                cultivation = expTotal * RewardRates.cultivationRate();
                expTotal *= RewardRates.expRate();
                money *= RewardRates.moneyRate();
                rewardPending = false;
                // Only living members gain exp and cultivation, and only they can raise a level-up
                // flag.
                for (int i = 0; i < playerCount; i++) {
                    if (playerUnits[i].alive) {
                        boolean levelledUp = playerUnits[i].addExp(expTotal);
                        playerUnits[i].addCultivation(cultivation);
                        if (levelledUp) {
                            levelUpFlags[playerUnits[i].kind] = true;
                        }
                        if (playerUnits[i].atLevelCap) {
                            rewardPending = true;
                        }
                    }
                }
                ItemData.addGold(money);
                for (int i = 0; i < itemIds.length; i++) {
                    // Every entry, including -1 for no drop, is passed to ItemData.addItem.
                    ItemData.addItem(itemIds[i], (short) 1);
                }
                statsAfter = collectStats();
            }
        }
        for (int i = 0; i < playerCount; i++) {
            playerUnits[i].updateAnimation();
            // A finished hit reaction (status 1) returns the member to idle.
            if (playerUnits[i].animFinished && playerUnits[i].status == 1) {
                playerUnits[i].setAction((byte) 0);
                playerUnits[i].status = 0;
            }
            if (playerUnits[i].animFinished) {
                switch (playerUnits[i].status) {
                    // Status 2 ends the wind-up. A basic attack picks the critical swing 7 or the
                    // normal swing 6, and kind 0 skills 1 to 3 pick actions 9, 12 or 8. The member
                    // then moves beside the target: 40 px out for a kind 0 basic attack, 20 px for
                    // a kind 0 skill and 5 px for the other kinds' basic attack.
                    case 2:
                        switch (playerUnits[currentPlayer].kind) {
                            case 0:
                                if (actionType == 0) {
                                    if (playerCrit) {
                                        playerUnits[i].setAction((byte) 7);
                                        playerUnits[i].status = 7;
                                        break;
                                    }
                                    playerUnits[i].setAction((byte) 6);
                                    playerUnits[i].status = 6;
                                    break;
                                }
                                switch (selectedSkill) {
                                    case 1:
                                        playerUnits[currentPlayer].setAction((byte) 9);
                                        playerUnits[i].status = 8;
                                        break;
                                    case 2:
                                        playerUnits[currentPlayer].setAction((byte) 12);
                                        playerUnits[i].status = 8;
                                        break;
                                    case 3:
                                        playerUnits[currentPlayer].setAction((byte) 8);
                                        playerUnits[i].status = 8;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 1:
                            case 2:
                                if (actionType == 0) {
                                    if (playerCrit) {
                                        playerUnits[i].setAction((byte) 7);
                                        playerUnits[i].status = 7;
                                        break;
                                    }
                                    playerUnits[i].setAction((byte) 6);
                                    playerUnits[i].status = 6;
                                }
                                break;
                            default:
                                break;
                        }
                        switch (playerUnits[currentPlayer].kind) {
                            case 0:
                                if (actionType == 0) {
                                    playerUnits[i].moveTo(enemyPositions[targetIndex][0] + enemyUnits[targetIndex].getWidth() + 40, enemyPositions[targetIndex][1] + 2);
                                    break;
                                }
                                playerUnits[i].moveTo(enemyPositions[targetIndex][0] + enemyUnits[targetIndex].getWidth() + 20, enemyPositions[targetIndex][1] + 2);
                                break;
                            case 1:
                            case 2:
                                if (actionType == 0) {
                                    playerUnits[i].moveTo(enemyPositions[targetIndex][0] + enemyUnits[targetIndex].getWidth() + 5, enemyPositions[targetIndex][1] + 2);
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 3:
                        // Status 3 means the member has walked back. State drops to 0 before the
                        // effect applies, so that applyPlayerDamageAt can override it with a DOT
                        // or the next turn. HP changes only now, after the popups have already
                        // shown the numbers.
                        resetUnitStates();
                        state = 0;
                        applySkillEffect(actionType, selectedSkill);
                        applyPlayerDamageAt(currentPlayer);
                        break;
                    case 6:
                    case 7:
                        // After a swing the member heads back to its slot, and a dodging enemy is
                        // returned to its own slot too.
                        playerUnits[i].status = 3;
                        playerUnits[i].setAction((byte) 3);
                        playerUnits[i].moveTo(playerPositions[currentPlayer][0], playerPositions[currentPlayer][1]);
                        if (enemyDodged) {
                            enemyUnits[targetIndex].moveTo(enemyPositions[targetIndex][0], enemyPositions[targetIndex][1]);
                            enemyDodged = false;
                        }
                        break;
                    case 8:
                        // Status 8 ends a skill animation. Skills cast in place apply at once,
                        // while skills that moved the member first walk back under status 3 and
                        // apply when that walk ends.
                        switch (playerUnits[i].kind) {
                            case 0:
                                if (selectedSkill == 0) {
                                    resetUnitStates();
                                    applySkillEffect(actionType, selectedSkill);
                                    applyPlayerDamageAt(currentPlayer);
                                    break;
                                }
                                playerUnits[i].status = 3;
                                playerUnits[i].setAction((byte) 3);
                                playerUnits[i].moveTo(playerPositions[currentPlayer][0], playerPositions[currentPlayer][1]);
                                break;
                            case 1:
                                resetUnitStates();
                                applySkillEffect(actionType, selectedSkill);
                                applyPlayerDamageAt(currentPlayer);
                                break;
                            case 2:
                                if (selectedSkill != 0 && selectedSkill != 1 && selectedSkill != 2 && selectedSkill != 3 && selectedSkill != 4 && selectedSkill != 6) {
                                    playerUnits[i].status = 3;
                                    playerUnits[i].setAction((byte) 3);
                                    playerUnits[i].moveTo(playerPositions[currentPlayer][0], playerPositions[currentPlayer][1]);
                                    break;
                                }
                                resetUnitStates();
                                applySkillEffect(actionType, selectedSkill);
                                applyPlayerDamageAt(currentPlayer);
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        // Enemies advance after the party, then the prompt timer ticks while in state 7.
        updateEnemies();
        if (state == 7) {
            updateQteTimer();
        }
    }

    /**
     * With targetIndex -1, each popup goes to the next living member in slot order, so healCount
     * must not exceed the number of living members. Otherwise every popup sits over the target
     * with an equal share of its heal, and a single popup shows all of it.
     */
    private void setupHealPopups() {
        healXs = new int[healCount];
        healYs = new int[healCount];
        healFrames = new int[healCount];
        healActive = new boolean[healCount];
        healValues = new int[healCount];
        int unit = 0;
        for (int i = 0; i < healCount; i++) {
            healActive[i] = false;
            if (targetIndex == -1) {
                while (true) {
                    if (playerUnits[unit].alive) {
                        healActive[i] = true;
                        healValues[i] = damageArray[unit];
                        healXs[i] = playerUnits[unit].posX - 10;
                        healYs[i] = playerUnits[unit].posY - 30;
                        unit++;
                        break;
                    }
                    unit++;
                }
            } else {
                healValues[i] = damageArray[targetIndex] / healCount;
                healXs[i] = playerUnits[targetIndex].posX - 10;
                healYs[i] = playerUnits[targetIndex].posY - 30;
            }
        }
    }

    /**
     * Null check, because a hit frame can arrive before updateCureEffect has built the arrays.
     */
    private void activateRecoveryPopup(int index) {
        if (recoveryActive != null) {
            recoveryActive[index] = true;
        }
    }

    /**
     * Recovery numbers rise 5 px per frame for ten frames (50 px) and hide at frame 10. Zero
     * amounts are not drawn but still count frames, so the arrays are freed on schedule.
     */
    private void drawRecoveryPopups(Graphics graphics) {
        for (int i = 0; i < recoveryCount; i++) {
            if (recoveryActive[i]) {
                if (recoveryValues[i] != 0) {
                    GfxUtil.drawNumberString(graphics, numAddHpImage, Integer.toString(recoveryValues[i]), recoveryXs[i], recoveryYs[i], numAddHpImage.getWidth() / 10, 0);
                }
                switch (recoveryFrames[i]) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                        recoveryFrames[i]++;
                        recoveryYs[i] -= recoveryDrift;
                        break;
                    case 10:
                        recoveryFrames[i] = 0;
                        recoveryActive[i] = false;
                        if (i == recoveryCount - 1) {
                            recoveryFrames = null;
                            recoveryActive = null;
                            recoveryXs = null;
                            recoveryYs = null;
                            recoveryValues = null;
                            recoveryCount = 0;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Always sets entry 0, whatever index is given.
     */
    private void activateHealPopup(int index) {
        if (healActive != null) {
            healActive[0] = true;
        }
    }

    /**
     * Builds hpDisplayCount popups. For an area hit each popup goes to the next living enemy in
     * slot order. For a single target all popups sit over it and split its damage by integer
     * division, so 100 over three hits shows 33 each; onPlayers says whether that target is a
     * member or an enemy. Only popups switched on by activateDamagePopup are drawn.
     */
    private void setupDamagePopups(boolean onPlayers) {
        hpDisplayX = new int[hpDisplayCount];
        hpDisplayY = new int[hpDisplayCount];
        hpDisplayFrame = new int[hpDisplayCount];
        hpDisplayActive = new boolean[hpDisplayCount];
        hpDisplayValue = new int[hpDisplayCount];
        int unit = 0;
        for (int i = 0; i < hpDisplayCount; i++) {
            hpDisplayActive[i] = false;
            if (targetIndex == -1) {
                while (true) {
                    if (enemyUnits[unit].alive) {
                        hpDisplayActive[i] = true;
                        hpDisplayValue[i] = damageArray[unit];
                        hpDisplayX[i] = enemyUnits[unit].posX;
                        hpDisplayY[i] = enemyUnits[unit].posY - 10;
                        unit++;
                        break;
                    }
                    unit++;
                }
            } else {
                hpDisplayValue[i] = damageArray[targetIndex] / hpDisplayCount;
                if (onPlayers) {
                    hpDisplayX[i] = playerUnits[targetIndex].posX;
                    hpDisplayY[i] = playerUnits[targetIndex].posY - 10;
                } else {
                    hpDisplayX[i] = enemyUnits[targetIndex].posX;
                    hpDisplayY[i] = enemyUnits[targetIndex].posY - 10;
                }
            }
        }
    }

    /**
     * Null check for hit frames that arrive when no popups have been built.
     */
    private void activateDamagePopup(int index) {
        if (hpDisplayActive != null) {
            hpDisplayActive[index] = true;
        }
    }

    /**
     * On the enemy swing's hit frame, a dodging member slides 20 px right; otherwise a slash plays
     * over the member with one popup and a hit reaction.
     */
    private void enemyMeleeHit(Graphics graphics, int hitFrame) {
        if (enemyUnits[currentEnemy].frame == hitFrame) {
            if (playerDodged) {
                playerUnits[targetIndex].moveBy(knockbackSmall, 0);
                return;
            }
            swordEffect.action = 3;
            swordEffect.frame = 0;
            swordEffect.advance(graphics, playerUnits[targetIndex].posX, playerUnits[targetIndex].posY - 10);
            hpDisplayCount = 1;
            setupDamagePopups(true);
            activateDamagePopup(0);
            playerUnits[targetIndex].setAction((byte) 1);
            playerUnits[targetIndex].status = 1;
        }
    }

    /**
     * Spawns the current enemy's hit effects during state 12, grouped by kind. Each group lands
     * its hit on its own animation frame, and the skill kinds add bomb or four-hit slash
     * sequences.
     */
    private void drawLevelUp(Graphics graphics) {
        switch (enemyUnits[currentEnemy].kind) {
            case 3:
            case 4:
            case 5:
            case 6:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 42:
            case 44:
            case 49:
            case 55:
            case 60:
                if (enemyUnits[currentEnemy].action == 6) {
                    enemyMeleeHit(graphics, 2);
                }
                return;
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 33:
            case 34:
            case 38:
            case 39:
            case 40:
                if (enemyUnits[currentEnemy].action == 6) {
                    enemyMeleeHit(graphics, 3);
                }
                return;
            case 29:
            case 30:
            case 31:
            case 32:
                if (enemyUnits[currentEnemy].action == 6) {
                    enemyMeleeHit(graphics, 1);
                }
                return;
            case 54:
            case 57:
            case 61:
                if (enemyUnits[currentEnemy].action == 6) {
                    enemyMeleeHit(graphics, 4);
                }
                return;
            case 35:
            case 36:
            case 37:
                switch (enemyUnits[currentEnemy].action) {
                    case 6:
                        enemyMeleeHit(graphics, 3);
                        break;
                    case 7:
                        // Kinds 35 to 37: the bomb starts on frame 10 and runs through frame 19,
                        // and the damage appears on bomb frame 17.
                        if (enemyUnits[currentEnemy].frame == 10) {
                            bombEffect.action = 1;
                            bombEffect.frame = 0;
                            bombEffect.advance(graphics, playerUnits[targetIndex].posX, playerUnits[targetIndex].posY - 10);
                            break;
                        }
                        if (enemyUnits[currentEnemy].frame > 10 && enemyUnits[currentEnemy].frame < 20) {
                            bombEffect.advance(graphics, playerUnits[targetIndex].posX, playerUnits[targetIndex].posY - 10);
                            if (bombEffect.frame == 17) {
                                hpDisplayCount = 1;
                                setupDamagePopups(true);
                                activateDamagePopup(0);
                                playerUnits[targetIndex].setAction((byte) 1);
                                playerUnits[targetIndex].status = 1;
                            }
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 43:
            case 45:
            case 46:
            case 47:
            case 48:
            case 52:
            case 53:
                switch (enemyUnits[currentEnemy].action) {
                    case 6:
                        enemyMeleeHit(graphics, 2);
                        break;
                    case 7:
                        // Four hits on frames 6, 8, 10 and 12, each showing a quarter of the
                        // damage from the four popups.
                        if (enemyUnits[currentEnemy].frame == 6) {
                            swordEffect.action = 3;
                            swordEffect.frame = 0;
                            swordEffect.advance(graphics, playerUnits[targetIndex].posX - 5, playerUnits[targetIndex].posY - 15);
                            hpDisplayCount = 4;
                            setupDamagePopups(true);
                            activateDamagePopup(0);
                            playerUnits[targetIndex].setAction((byte) 1);
                            playerUnits[targetIndex].status = 1;
                            break;
                        }
                        if (enemyUnits[currentEnemy].frame == 8) {
                            swordEffect.action = 1;
                            swordEffect.frame = 0;
                            activateDamagePopup(1);
                            swordEffect.advance(graphics, playerUnits[targetIndex].posX - 5, playerUnits[targetIndex].posY - 15);
                            break;
                        }
                        if (enemyUnits[currentEnemy].frame == 10) {
                            swordEffect.action = 2;
                            swordEffect.frame = 0;
                            swordEffect.advance(graphics, playerUnits[targetIndex].posX - 5, playerUnits[targetIndex].posY - 15);
                            activateDamagePopup(2);
                            playerUnits[targetIndex].setAction((byte) 1);
                            playerUnits[targetIndex].status = 1;
                            break;
                        }
                        if (enemyUnits[currentEnemy].frame == 12) {
                            swordEffect.action = 4;
                            swordEffect.frame = 0;
                            swordEffect.advance(graphics, playerUnits[targetIndex].posX - 5, playerUnits[targetIndex].posY - 15);
                            activateDamagePopup(3);
                            playerUnits[targetIndex].setAction((byte) 1);
                            playerUnits[targetIndex].status = 1;
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 50:
            case 51:
                switch (enemyUnits[currentEnemy].action) {
                    case 6:
                        enemyMeleeHit(graphics, 2);
                        break;
                    case 7:
                        // Kinds 50 and 51: the bomb starts on frame 2 and runs to frame 10, and
                        // the damage appears on bomb frame 7.
                        if (enemyUnits[currentEnemy].frame == 2) {
                            bombEffect.action = 1;
                            bombEffect.frame = 0;
                            bombEffect.advance(graphics, playerUnits[targetIndex].posX, playerUnits[targetIndex].posY - 10);
                            break;
                        }
                        if (enemyUnits[currentEnemy].frame > 2 && enemyUnits[currentEnemy].frame < 11) {
                            bombEffect.advance(graphics, playerUnits[targetIndex].posX, playerUnits[targetIndex].posY - 10);
                            if (bombEffect.frame == 7) {
                                hpDisplayCount = 1;
                                setupDamagePopups(true);
                                activateDamagePopup(0);
                                playerUnits[targetIndex].setAction((byte) 1);
                                playerUnits[targetIndex].status = 1;
                            }
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 58:
            case 59:
                if (enemyUnits[currentEnemy].action == 7) {
                    System.currentTimeMillis();
                    // Kinds 58 and 59 have no basic swing case; their four hits land on frames 3,
                    // 5, 7 and 9.
                    if (enemyUnits[currentEnemy].frame == 3) {
                        swordEffect.action = 3;
                        swordEffect.frame = 0;
                        swordEffect.advance(graphics, playerUnits[targetIndex].posX - 5, playerUnits[targetIndex].posY - 15);
                        hpDisplayCount = 4;
                        setupDamagePopups(true);
                        activateDamagePopup(0);
                        playerUnits[targetIndex].setAction((byte) 1);
                        playerUnits[targetIndex].status = 1;
                        return;
                    }
                    if (enemyUnits[currentEnemy].frame == 5) {
                        swordEffect.action = 1;
                        swordEffect.frame = 0;
                        activateDamagePopup(1);
                        swordEffect.advance(graphics, playerUnits[targetIndex].posX - 5, playerUnits[targetIndex].posY - 15);
                        return;
                    }
                    if (enemyUnits[currentEnemy].frame == 7) {
                        swordEffect.action = 2;
                        swordEffect.frame = 0;
                        swordEffect.advance(graphics, playerUnits[targetIndex].posX - 5, playerUnits[targetIndex].posY - 15);
                        activateDamagePopup(2);
                        playerUnits[targetIndex].setAction((byte) 1);
                        playerUnits[targetIndex].status = 1;
                        return;
                    }
                    if (enemyUnits[currentEnemy].frame == 9) {
                        swordEffect.action = 4;
                        swordEffect.frame = 0;
                        swordEffect.advance(graphics, playerUnits[targetIndex].posX - 5, playerUnits[targetIndex].posY - 15);
                        activateDamagePopup(3);
                        playerUnits[targetIndex].setAction((byte) 1);
                        playerUnits[targetIndex].status = 1;
                    }
                }
                return;
            default:
                break;
        }
    }

    /**
     * Hit timing for kind 2. The basic swing 6 hits on frames 3, 5 and 9 with three popups; a
     * dodge slides the enemy 30 px left on frame 3 and skips the later hits. The critical swing 7
     * hits on 6, 8 and 12, actions 10 and 12 hit every living enemy once, and action 11 is a
     * four-hit combo from frame 18 to 25.
     */
    private void drawKind2Effects(Graphics graphics) {
        switch (playerUnits[currentPlayer].action) {
            case 6:
                if (playerUnits[currentPlayer].frame == 3) {
                    if (enemyDodged) {
                        enemyUnits[targetIndex].moveBy(-knockbackDistance, 0);
                        return;
                    }
                    swordEffect.action = 3;
                    swordEffect.frame = 0;
                    swordEffect.advance(graphics, enemyUnits[targetIndex].posX - 5, enemyUnits[targetIndex].posY - 15);
                    hpDisplayCount = 3;
                    setupDamagePopups(false);
                    activateDamagePopup(0);
                    enemyUnits[targetIndex].setAction((byte) 1);
                    enemyUnits[targetIndex].status = 1;
                    return;
                }
                if (playerUnits[currentPlayer].frame == 5) {
                    if (!enemyDodged) {
                        swordEffect.action = 2;
                        swordEffect.frame = 0;
                        swordEffect.advance(graphics, enemyUnits[targetIndex].posX - 5, enemyUnits[targetIndex].posY - 15);
                        activateDamagePopup(1);
                        enemyUnits[targetIndex].setAction((byte) 1);
                        enemyUnits[targetIndex].status = 1;
                        return;
                    }
                    break;
                }
                if (playerUnits[currentPlayer].frame == 9 && !enemyDodged) {
                    swordEffect.action = 1;
                    swordEffect.frame = 0;
                    swordEffect.advance(graphics, enemyUnits[targetIndex].posX - 5, enemyUnits[targetIndex].posY - 15);
                    activateDamagePopup(2);
                    enemyUnits[targetIndex].setAction((byte) 1);
                    enemyUnits[targetIndex].status = 1;
                    return;
                }
                break;
            case 7:
                if (!enemyDodged) {
                    if (playerUnits[currentPlayer].frame == 6) {
                        swordEffect.action = 3;
                        swordEffect.frame = 0;
                        swordEffect.advance(graphics, enemyUnits[targetIndex].posX - 5, enemyUnits[targetIndex].posY - 15);
                        hpDisplayCount = 3;
                        setupDamagePopups(false);
                        activateDamagePopup(0);
                        enemyUnits[targetIndex].setAction((byte) 1);
                        enemyUnits[targetIndex].status = 1;
                        return;
                    }
                    if (playerUnits[currentPlayer].frame == 8) {
                        swordEffect.action = 2;
                        swordEffect.frame = 0;
                        swordEffect.advance(graphics, enemyUnits[targetIndex].posX - 5, enemyUnits[targetIndex].posY - 15);
                        activateDamagePopup(1);
                        enemyUnits[targetIndex].setAction((byte) 1);
                        enemyUnits[targetIndex].status = 1;
                        return;
                    }
                    if (playerUnits[currentPlayer].frame == 12) {
                        swordEffect.action = 1;
                        swordEffect.frame = 0;
                        swordEffect.advance(graphics, enemyUnits[targetIndex].posX - 5, enemyUnits[targetIndex].posY - 15);
                        activateDamagePopup(2);
                        enemyUnits[targetIndex].setAction((byte) 1);
                        enemyUnits[targetIndex].status = 1;
                        return;
                    }
                }
                break;
            case 10:
                if (playerUnits[currentPlayer].frame == 10) {
                    hpDisplayCount = countAliveEnemies();
                    setupDamagePopups(false);
                    activateDamagePopup(0);
                    for (int i = 0; i < enemyCount; i++) {
                        if (enemyUnits[i].alive) {
                            enemyUnits[i].setAction((byte) 1);
                            enemyUnits[i].status = 1;
                        }
                    }
                    return;
                }
                break;
            case 11:
                if (playerUnits[currentPlayer].frame == 18) {
                    swordEffect.action = 3;
                    swordEffect.frame = 0;
                    swordEffect.advance(graphics, enemyUnits[targetIndex].posX - 5, enemyUnits[targetIndex].posY - 15);
                    hpDisplayCount = 4;
                    setupDamagePopups(false);
                    activateDamagePopup(0);
                    enemyUnits[targetIndex].setAction((byte) 1);
                    enemyUnits[targetIndex].status = 1;
                }
                if (playerUnits[currentPlayer].frame == 21) {
                    swordEffect.action = 1;
                    swordEffect.frame = 0;
                    activateDamagePopup(1);
                    swordEffect.advance(graphics, enemyUnits[targetIndex].posX - 5, enemyUnits[targetIndex].posY - 15);
                }
                if (playerUnits[currentPlayer].frame == 23) {
                    swordEffect.action = 2;
                    swordEffect.frame = 0;
                    swordEffect.advance(graphics, enemyUnits[targetIndex].posX - 5, enemyUnits[targetIndex].posY - 15);
                    activateDamagePopup(2);
                    enemyUnits[targetIndex].setAction((byte) 1);
                    enemyUnits[targetIndex].status = 1;
                }
                if (playerUnits[currentPlayer].frame == 25) {
                    swordEffect.action = 4;
                    swordEffect.frame = 0;
                    activateDamagePopup(3);
                    swordEffect.advance(graphics, enemyUnits[targetIndex].posX - 5, enemyUnits[targetIndex].posY - 15);
                    return;
                }
                break;
            case 12:
                if (playerUnits[currentPlayer].frame == 16) {
                    hpDisplayCount = countAliveEnemies();
                    setupDamagePopups(false);
                    activateDamagePopup(0);
                    for (int i = 0; i < enemyCount; i++) {
                        if (enemyUnits[i].alive) {
                            enemyUnits[i].setAction((byte) 1);
                            enemyUnits[i].status = 1;
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Hit timing for kinds 0 and 1, handing kind 2 to drawKind2Effects. For each action it builds
     * popups with setupDamagePopups on the first hit frame and switches the rest on later. Kind
     * 1's actions 8, 9 and 13 spawn heal popups instead.
     */
    private void drawPlayerEffects(Graphics graphics) {
        switch (playerUnits[currentPlayer].kind) {
            case 0:
                switch (playerUnits[currentPlayer].action) {
                    case 6:
                        // Kind 0's swings split the damage into two popups, the second appearing 6
                        // or 7 frames after the first and only when the enemy did not dodge.
                        if (playerUnits[currentPlayer].frame == 5) {
                            if (enemyDodged) {
                                enemyUnits[targetIndex].moveBy(-knockbackDistance, 0);
                            } else {
                                swordEffect.action = 3;
                                swordEffect.frame = 0;
                                swordEffect.advance(graphics, enemyUnits[targetIndex].posX, enemyUnits[targetIndex].posY - 10);
                                hpDisplayCount = 2;
                                setupDamagePopups(false);
                                activateDamagePopup(0);
                                enemyUnits[targetIndex].setAction((byte) 1);
                                enemyUnits[targetIndex].status = 1;
                            }
                        }
                        if (playerUnits[currentPlayer].frame == 11 && !enemyDodged) {
                            swordEffect.action = 1;
                            swordEffect.frame = 0;
                            swordEffect.advance(graphics, enemyUnits[targetIndex].posX, enemyUnits[targetIndex].posY - 20);
                            activateDamagePopup(1);
                            enemyUnits[targetIndex].setAction((byte) 1);
                            enemyUnits[targetIndex].status = 1;
                        }
                        break;
                    case 7:
                        if (playerUnits[currentPlayer].frame == 7) {
                            if (enemyDodged) {
                                enemyUnits[targetIndex].moveBy(-knockbackDistance, 0);
                            } else {
                                swordEffect.action = 3;
                                swordEffect.frame = 0;
                                swordEffect.advance(graphics, enemyUnits[targetIndex].posX, enemyUnits[targetIndex].posY - 10);
                                hpDisplayCount = 2;
                                setupDamagePopups(false);
                                activateDamagePopup(0);
                                enemyUnits[targetIndex].setAction((byte) 1);
                                enemyUnits[targetIndex].status = 1;
                            }
                        }
                        if (playerUnits[currentPlayer].frame == 14 && !enemyDodged) {
                            swordEffect.action = 1;
                            swordEffect.frame = 0;
                            swordEffect.advance(graphics, enemyUnits[targetIndex].posX, enemyUnits[targetIndex].posY - 20);
                            activateDamagePopup(1);
                            enemyUnits[targetIndex].setAction((byte) 1);
                            enemyUnits[targetIndex].status = 1;
                        }
                        break;
                    case 8:
                        if (playerUnits[currentPlayer].frame == 3) {
                            hpDisplayCount = 2;
                            setupDamagePopups(false);
                            activateDamagePopup(0);
                            enemyUnits[targetIndex].setAction((byte) 1);
                            enemyUnits[targetIndex].status = 1;
                        }
                        if (playerUnits[currentPlayer].frame == 11) {
                            activateDamagePopup(1);
                            enemyUnits[targetIndex].setAction((byte) 1);
                            enemyUnits[targetIndex].status = 1;
                        }
                        break;
                    case 9:
                        if (playerUnits[currentPlayer].frame == 3) {
                            hpDisplayCount = 3;
                            setupDamagePopups(false);
                            activateDamagePopup(0);
                            enemyUnits[targetIndex].setAction((byte) 1);
                            enemyUnits[targetIndex].status = 1;
                        }
                        if (playerUnits[currentPlayer].frame == 5) {
                            activateDamagePopup(1);
                            enemyUnits[targetIndex].setAction((byte) 1);
                            enemyUnits[targetIndex].status = 1;
                        }
                        if (playerUnits[currentPlayer].frame == 14) {
                            activateDamagePopup(2);
                            enemyUnits[targetIndex].setAction((byte) 1);
                            enemyUnits[targetIndex].status = 1;
                        }
                        break;
                    case 10:
                        // The area ultimate hits every living enemy on frame 31.
                        if (playerUnits[0].frame == 31) {
                            hpDisplayCount = countAliveEnemies();
                            setupDamagePopups(false);
                            activateDamagePopup(0);
                            for (int i = 0; i < enemyUnits.length; i++) {
                                if (enemyUnits[i].alive) {
                                    enemyUnits[i].setAction((byte) 1);
                                    enemyUnits[i].status = 1;
                                }
                            }
                        }
                        break;
                    case 11:
                        if (playerUnits[currentPlayer].frame == 4) {
                            hpDisplayCount = countAliveEnemies();
                            setupDamagePopups(false);
                            activateDamagePopup(0);
                            for (int i = 0; i < enemyCount; i++) {
                                if (enemyUnits[i].alive) {
                                    enemyUnits[i].setAction((byte) 1);
                                    enemyUnits[i].status = 1;
                                }
                            }
                        }
                        break;
                    case 12:
                        if (playerUnits[currentPlayer].frame == 19) {
                            hpDisplayCount = 1;
                            setupDamagePopups(false);
                            activateDamagePopup(0);
                            enemyUnits[targetIndex].setAction((byte) 1);
                            enemyUnits[targetIndex].status = 1;
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 1:
                switch (playerUnits[currentPlayer].action) {
                    case 6:
                        if (playerUnits[currentPlayer].frame == 5) {
                            if (enemyDodged) {
                                enemyUnits[targetIndex].moveBy(-knockbackDistance, 0);
                                return;
                            }
                            hpDisplayCount = 1;
                            setupDamagePopups(false);
                            activateDamagePopup(0);
                            enemyUnits[targetIndex].setAction((byte) 1);
                            enemyUnits[targetIndex].status = 1;
                            swordEffect.action = 3;
                            swordEffect.frame = 0;
                            swordEffect.advance(graphics, enemyUnits[targetIndex].posX - 5, enemyUnits[targetIndex].posY - 15);
                        }
                        break;
                    case 7:
                        if (playerUnits[currentPlayer].frame == 7) {
                            if (enemyDodged) {
                                enemyUnits[targetIndex].moveBy(-knockbackDistance, 0);
                                return;
                            }
                            hpDisplayCount = 1;
                            setupDamagePopups(false);
                            activateDamagePopup(0);
                            enemyUnits[targetIndex].setAction((byte) 1);
                            enemyUnits[targetIndex].status = 1;
                            swordEffect.action = 3;
                            swordEffect.frame = 0;
                            swordEffect.advance(graphics, enemyUnits[targetIndex].posX - 5, enemyUnits[targetIndex].posY - 15);
                        }
                        break;
                    case 8:
                        if (playerUnits[currentPlayer].frame == 14) {
                            healCount = 1;
                            setupHealPopups();
                            activateHealPopup(0);
                        }
                        break;
                    case 9:
                        if (playerUnits[currentPlayer].frame == 14) {
                            healCount = countAlivePlayers();
                            setupHealPopups();
                            activateHealPopup(0);
                        }
                        break;
                    case 10:
                        if (playerUnits[currentPlayer].frame == 8) {
                            hpDisplayCount = 1;
                            setupDamagePopups(false);
                            activateDamagePopup(0);
                            enemyUnits[targetIndex].setAction((byte) 1);
                            enemyUnits[targetIndex].status = 1;
                        }
                        break;
                    case 11:
                        // Action 11 hits every living enemy twice, on frames 7 and 12, rebuilding
                        // the popups each time.
                        if (playerUnits[currentPlayer].frame != 7 && playerUnits[currentPlayer].frame != 12) {
                            break;
                        }
                        hpDisplayCount = countAliveEnemies();
                        setupDamagePopups(false);
                        activateDamagePopup(0);
                        for (int i = 0; i < enemyCount; i++) {
                            if (enemyUnits[i].alive) {
                                enemyUnits[i].setAction((byte) 1);
                                enemyUnits[i].status = 1;
                            }
                        }
                        break;
                    case 13:
                        // Action 13 also marks every member alive when its heal numbers appear.
                        if (playerUnits[currentPlayer].frame == 14) {
                            healCount = countAlivePlayers();
                            setupHealPopups();
                            activateHealPopup(0);
                            for (int i = 0; i < playerCount; i++) {
                                playerUnits[i].alive = true;
                            }
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 2:
                drawKind2Effects(graphics);
                break;
            default:
                break;
        }
    }

    /**
     * Starts kind 1's action. Each skill sets the caster's action and status 8, or status 10 for
     * skill 6, which drawEnemyStatus converts, and rewinds its effect sprite. A basic attack
     * starts the wind-up (action 2, status 2). Skill 5 and unknown skills change nothing.
     */
    private void startKind1Skill() {
        if (actionType == 3) {
            switch (selectedSkill) {
                case 0:
                    playerUnits[currentPlayer].setAction((byte) 9);
                    playerUnits[currentPlayer].status = 8;
                    cureEffect.action = 1;
                    cureEffect.frame = 0;
                    return;
                case 1:
                    playerUnits[currentPlayer].setAction((byte) 8);
                    playerUnits[currentPlayer].status = 8;
                    cureEffect.action = 0;
                    cureEffect.frame = 0;
                    playerUnits[currentPlayer].status = 8;
                    return;
                case 2:
                    playerUnits[currentPlayer].setAction((byte) 10);
                    playerUnits[currentPlayer].status = 8;
                    lightningEffect.action = 1;
                    lightningEffect.frame = 0;
                    lightningActive = true;
                    return;
                case 3:
                    playerUnits[currentPlayer].setAction((byte) 11);
                    playerUnits[currentPlayer].status = 8;
                    bombEffect.action = 1;
                    bombEffect.frame = 0;
                    return;
                case 4:
                    playerUnits[currentPlayer].setAction((byte) 12);
                    playerUnits[currentPlayer].status = 8;
                    defenceEffect.action = 0;
                    defenceEffect.frame = 0;
                    return;
                case 6:
                    playerUnits[currentPlayer].setAction((byte) 13);
                    playerUnits[currentPlayer].status = 10;
                    cureEffect.action = 2;
                    cureEffect.frame = 0;
                    break;
                default:
                    break;
            }
            return;
        }
        if (actionType == 0) {
            playerUnits[currentPlayer].setAction((byte) 2);
            playerUnits[currentPlayer].status = 2;
        }
    }

    /**
     * Kind 2 counterpart: skills 0 to 4 play in place with status 8 and rewind their sprite, and
     * skill 6 uses status 10 for the ice dragon sequence.
     */
    private void startKind2Skill() {
        if (actionType == 3) {
            switch (selectedSkill) {
                case 0:
                    playerUnits[currentPlayer].setAction((byte) 11);
                    playerUnits[currentPlayer].status = 8;
                    mirrorEffect.action = 1;
                    mirrorEffect.frame = 0;
                    return;
                case 1:
                    playerUnits[currentPlayer].setAction((byte) 9);
                    playerUnits[currentPlayer].status = 8;
                    bloodEffect.action = 0;
                    bloodEffect.frame = 0;
                    return;
                case 2:
                    playerUnits[currentPlayer].setAction((byte) 12);
                    playerUnits[currentPlayer].status = 8;
                    waterEffect.action = 0;
                    waterEffect.frame = 0;
                    return;
                case 3:
                    playerUnits[currentPlayer].setAction((byte) 9);
                    playerUnits[currentPlayer].status = 8;
                    powerEffect.action = 0;
                    powerEffect.frame = 0;
                    return;
                case 4:
                    playerUnits[currentPlayer].setAction((byte) 13);
                    playerUnits[currentPlayer].status = 8;
                    tauntEffect.action = 0;
                    tauntEffect.frame = 0;
                    return;
                case 6:
                    playerUnits[currentPlayer].setAction((byte) 10);
                    playerUnits[currentPlayer].status = 10;
                    break;
                default:
                    break;
            }
            return;
        }
        if (actionType == 0) {
            playerUnits[currentPlayer].setAction((byte) 2);
            playerUnits[currentPlayer].status = 2;
        }
    }

    /**
     * Kind 0 skills 1 to 3 reuse the basic wind-up, and updateBattle picks their real swing when
     * it ends; skills 0 and 5 play in place.
     */
    private void startKind0Skill() {
        if (actionType == 3) {
            switch (selectedSkill) {
                case 0:
                    playerUnits[currentPlayer].setAction((byte) 11);
                    playerUnits[currentPlayer].status = 8;
                    return;
                case 1:
                    playerUnits[currentPlayer].setAction((byte) 2);
                    playerUnits[currentPlayer].status = 2;
                    return;
                case 2:
                    playerUnits[currentPlayer].status = 2;
                    playerUnits[currentPlayer].setAction((byte) 2);
                    return;
                case 3:
                    playerUnits[currentPlayer].status = 2;
                    playerUnits[currentPlayer].setAction((byte) 2);
                    return;
                case 5:
                    playerUnits[currentPlayer].setAction((byte) 13);
                    playerUnits[currentPlayer].status = 8;
                    return;
                case 6:
                    playerUnits[currentPlayer].setAction((byte) 10);
                    playerUnits[currentPlayer].status = 10;
                    break;
                default:
                    break;
            }
            return;
        }
        if (actionType == 0) {
            playerUnits[currentPlayer].setAction((byte) 2);
            playerUnits[currentPlayer].status = 2;
        }
    }

    /**
     * Advances every enemy's animation, and finished hit reactions return to idle. For the current
     * enemy, a finished walk-in (2) starts the swing beside the target slot and a finished swing
     * (6) walks back and returns a dodging member. A finished skill (8) or walk-back (3) applies
     * the effect and checks the enemy's DOT, which continues the enemy phase.
     */
    private void updateEnemies() {
        for (int i = 0; i < enemyCount; i++) {
            enemyUnits[i].updateAnimation();
            if (enemyUnits[i].animFinished && enemyUnits[i].status == 1) {
                enemyUnits[i].setAction((byte) 0);
                enemyUnits[i].status = 0;
            }
            if (i == currentEnemy && enemyUnits[i].animFinished) {
                if (enemyUnits[i].status == 2) {
                    enemyUnits[i].setAction((byte) 6);
                    enemyUnits[i].status = 6;
                    // The enemy stands to the left of the member's home slot, offset by its own
                    // width.
                    enemyUnits[i].moveTo(playerPositions[targetIndex][0] - enemyUnits[i].getWidth(), playerPositions[targetIndex][1] + 2);
                } else if (enemyUnits[i].status == 6) {
                    enemyUnits[i].setAction((byte) 3);
                    enemyUnits[i].status = 3;
                    enemyUnits[i].moveTo(enemyPositions[currentEnemy][0], enemyPositions[currentEnemy][1]);
                    if (playerDodged) {
                        playerDodged = false;
                        playerUnits[targetIndex].moveTo(playerPositions[targetIndex][0], playerPositions[targetIndex][1]);
                    }
                } else if (enemyUnits[i].status == 8) {
                    enemyUnits[i].setAction((byte) 0);
                    enemyUnits[i].status = 0;
                    applyEnemySkillEffect(actionType, selectedSkill);
                    applyEnemyDot(currentEnemy);
                } else if (enemyUnits[i].status == 3) {
                    enemyUnits[i].setAction((byte) 0);
                    enemyUnits[i].status = 0;
                    applyEnemySkillEffect(actionType, selectedSkill);
                    applyEnemyDot(currentEnemy);
                }
            }
        }
    }

    /**
     * For random battles, picks the background and one kind per enemy slot from the level's pool
     * using randomIndex. An unlisted level leaves the background untouched and every kind 0.
     */
    private void chooseEnemyLayout() {
        enemyTypes = new int[enemyCount];
        if ("/lingyinxi.m".equals(game.levelName) || "/lingyindong.m".equals(game.levelName) || "/nvwayiji.m".equals(game.levelName)) {
            background = GameCanvas.loadImage("fightbg", 0);
            for (int i = 0; i < enemyTypes.length; i++) {
                switch (GfxUtil.randomIndex(3, true)) {
                    case 0:
                        enemyTypes[i] = 3;
                        break;
                    case 1:
                        enemyTypes[i] = 7;
                        break;
                    case 2:
                        enemyTypes[i] = 10;
                        break;
                    default:
                        break;
                }
            }
        } else if ("/youzhoubei.m".equals(game.levelName)) {
            background = GameCanvas.loadImage("fightbg", 0);
            for (int i = 0; i < enemyTypes.length; i++) {
                switch (GfxUtil.randomIndex(4, true)) {
                    case 0:
                        enemyTypes[i] = 4;
                        break;
                    case 1:
                        enemyTypes[i] = 11;
                        break;
                    case 2:
                        enemyTypes[i] = 8;
                        break;
                    case 3:
                        enemyTypes[i] = 17;
                        break;
                    default:
                        break;
                }
            }
        } else if ("/chengzhuzhai.m".equals(game.levelName)) {
            background = GameCanvas.loadImage("fightbg", 0);
            // This level always fields kind 11 in every slot.
            for (int i = 0; i < enemyTypes.length; i++) {
                enemyTypes[i] = 11;
            }
        } else if ("/suidao.m".equals(game.levelName)) {
            background = GameCanvas.loadImage("fightbgcave", 0);
            for (int i = 0; i < enemyTypes.length; i++) {
                switch (GfxUtil.randomIndex(2, true)) {
                    case 0:
                        enemyTypes[i] = 4;
                        break;
                    case 1:
                        enemyTypes[i] = 17;
                        break;
                    default:
                        break;
                }
            }
        } else if ("/changbaishanxi.m".equals(game.levelName)) {
            background = GameCanvas.loadImage("fightbgsnow", 0);
            for (int i = 0; i < enemyTypes.length; i++) {
                switch (GfxUtil.randomIndex(4, true)) {
                    case 0:
                        enemyTypes[i] = 18;
                        break;
                    case 1:
                        enemyTypes[i] = 26;
                        break;
                    case 2:
                        enemyTypes[i] = 8;
                        break;
                    case 3:
                        enemyTypes[i] = 12;
                        break;
                    default:
                        break;
                }
            }
        } else if ("/changbaishannan.m".equals(game.levelName)) {
            background = GameCanvas.loadImage("fightbgsnow", 0);
            for (int i = 0; i < enemyTypes.length; i++) {
                switch (GfxUtil.randomIndex(4, true)) {
                    case 0:
                        enemyTypes[i] = 18;
                        break;
                    case 1:
                        enemyTypes[i] = 26;
                        break;
                    case 2:
                        enemyTypes[i] = 9;
                        break;
                    case 3:
                        enemyTypes[i] = 12;
                        break;
                    default:
                        break;
                }
            }
        } else if ("/dongtingxi.m".equals(game.levelName) || "/dongtingdong.m".equals(game.levelName)) {
            background = GameCanvas.loadImage("fightbg", 0);
            for (int i = 0; i < enemyTypes.length; i++) {
                switch (GfxUtil.randomIndex(4, true)) {
                    case 0:
                        enemyTypes[i] = 19;
                        break;
                    case 1:
                        enemyTypes[i] = 13;
                        break;
                    case 2:
                        enemyTypes[i] = 5;
                        break;
                    case 3:
                        enemyTypes[i] = 22;
                        break;
                    default:
                        break;
                }
            }
        } else if ("/tiankongxi.m".equals(game.levelName) || "/hundungu.m".equals(game.levelName)) {
            background = GameCanvas.loadImage("fightbg", 0);
            for (int i = 0; i < enemyTypes.length; i++) {
                switch (GfxUtil.randomIndex(4, true)) {
                    case 0:
                        enemyTypes[i] = 29;
                        break;
                    case 1:
                        enemyTypes[i] = 20;
                        break;
                    case 2:
                        enemyTypes[i] = 14;
                        break;
                    case 3:
                        enemyTypes[i] = 33;
                        break;
                    default:
                        break;
                }
            }
        } else if ("/huangchengbei.m".equals(game.levelName)) {
            background = GameCanvas.loadImage("fightbg", 0);
            for (int i = 0; i < enemyTypes.length; i++) {
                switch (GfxUtil.randomIndex(4, true)) {
                    case 0:
                        enemyTypes[i] = 15;
                        break;
                    case 1:
                        enemyTypes[i] = 21;
                        break;
                    case 2:
                        enemyTypes[i] = 35;
                        break;
                    case 3:
                        enemyTypes[i] = 38;
                        break;
                    default:
                        break;
                }
            }
        } else if ("/yinxinglin.m".equals(game.levelName)) {
            background = GameCanvas.loadImage("fightbg", 0);
            for (int i = 0; i < enemyTypes.length; i++) {
                switch (GfxUtil.randomIndex(4, true)) {
                    case 0:
                        enemyTypes[i] = 27;
                        break;
                    case 1:
                        enemyTypes[i] = 16;
                        break;
                    case 2:
                        enemyTypes[i] = 6;
                        break;
                    case 3:
                        enemyTypes[i] = 23;
                        break;
                    default:
                        break;
                }
            }
        } else if ("/gumuwai.m".equals(game.levelName) || "/yiceng.m".equals(game.levelName) || "/erceng.m".equals(game.levelName)) {
            // The three levels share one pool, but only the first uses the plain background.
            if ("/gumuwai.m".equals(game.levelName)) {
                background = GameCanvas.loadImage("fightbg", 0);
            } else {
                background = GameCanvas.loadImage("fightbgcave", 0);
            }
            for (int i = 0; i < enemyTypes.length; i++) {
                switch (GfxUtil.randomIndex(4, true)) {
                    case 0:
                        enemyTypes[i] = 39;
                        break;
                    case 1:
                        enemyTypes[i] = 34;
                        break;
                    case 2:
                        enemyTypes[i] = 30;
                        break;
                    case 3:
                        enemyTypes[i] = 24;
                        break;
                    default:
                        break;
                }
            }
        } else if ("/jinzhouxi.m".equals(game.levelName)) {
            background = GameCanvas.loadImage("fightbg", 0);
            for (int i = 0; i < enemyTypes.length; i++) {
                switch (GfxUtil.randomIndex(4, true)) {
                    case 0:
                        enemyTypes[i] = 36;
                        break;
                    case 1:
                        enemyTypes[i] = 31;
                        break;
                    case 2:
                        enemyTypes[i] = 40;
                        break;
                    case 3:
                        enemyTypes[i] = 25;
                        break;
                    default:
                        break;
                }
            }
        } else if ("/yanmodongnan.m".equals(game.levelName) || "/jinzhouer.m".equals(game.levelName)) {
            background = GameCanvas.loadImage("fightbgcave", 0);
            for (int i = 0; i < enemyTypes.length; i++) {
                switch (GfxUtil.randomIndex(4, true)) {
                    case 0:
                        enemyTypes[i] = 28;
                        break;
                    case 1:
                        enemyTypes[i] = 31;
                        break;
                    case 2:
                        enemyTypes[i] = 32;
                        break;
                    case 3:
                        enemyTypes[i] = 37;
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Builds the 23-entry shop list in the fixed order of ids, each with quantity 1.
     */
    private void initShopItems() {
        short[] ids = {85, 86, 87, 88, 89, 90, 91, 92, 93, 94, 95, 96, 97, 98, 99, 100, 101, 102, 103, 104, 105, 82, 83};
        shopItems = new short[ids.length][2];
        for (int i = 0; i < ids.length; i++) {
            shopItems[i][0] = ids[i];
            shopItems[i][1] = 1;
        }
    }

    /**
     * Four rows are visible: selectedIndex moves within the first min(4, itemCount) rows, and
     * scrollOffset scrolls past them. With 23 items the last entry is reached at selectedIndex 3
     * and scrollOffset 19. A left or right press makes the frame ignore confirm and back.
     */
    private void handleShopInput(int itemCount) {
        if (GameCanvas.isUpPressed()) {
            if (selectedIndex > 0) {
                selectedIndex--;
            } else if (DialogRenderer.scrollOffset > 0) {
                DialogRenderer.scrollOffset--;
            }
            DialogRenderer.resetTicker();
            return;
        }
        if (GameCanvas.isDownPressed()) {
            if (selectedIndex < (4 > itemCount ? itemCount - 1 : 3)) {
                selectedIndex++;
            } else if (selectedIndex + DialogRenderer.scrollOffset < itemCount - 1) {
                DialogRenderer.scrollOffset++;
            }
            DialogRenderer.resetTicker();
            return;
        }
        if (!GameCanvas.isLeftPressed() && !GameCanvas.isRightPressed()) {
            if (GameCanvas.isSelectPressed() || GameCanvas.isFirePressed()) {
                DialogRenderer.resetTicker();
                // prepareBuy receives the visible row index, and state 40 then asks for the
                // quantity.
                game.uiController.prepareBuy(shopItems, selectedIndex);
                state = 40;
                return;
            }
            if (GameCanvas.isBackPressed()) {
                DialogRenderer.resetTicker();
                state = 1;
                selectedIndex = 0;
                DialogRenderer.scrollOffset = 0;
            }
        }
    }

    /**
     * Poses every member from HP: fallen members use action 4, members below a third of max HP the
     * low pose, and the rest idle. The comparison is strict, so a member at exactly a third idles
     * here while updateHpPose shows the low pose.
     */
    private void resetUnitStates() {
        for (int i = 0; i < playerCount; i++) {
            if (playerUnits[i].alive) {
                if (playerUnits[i].stats[1] < playerUnits[i].maxHp() / 3) {
                    playerUnits[i].setAction((byte) 5);
                    playerUnits[i].status = 5;
                } else {
                    playerUnits[i].setAction((byte) 0);
                    playerUnits[i].status = 0;
                }
            } else {
                playerUnits[i].setAction((byte) 4);
                playerUnits[i].status = 4;
            }
        }
    }

    /**
     * State 23 handler: subtracts the DOT in damageArray from the party, then runs nextTurn, which
     * also sets the next state.
     */
    private void finishRetreat() {
        applyDamageToPlayers();
        nextTurn();
    }

    /**
     * Restores every member through restoreAll, refreshes action points, reposes them and returns
     * to member selection.
     */
    public final void reviveParty() {
        for (int i = 0; i < playerCount; i++) {
            playerUnits[i].restoreAll();
            playerUnits[i].resetActionPoints();
            updateHpPose(playerUnits[i]);
        }
        state = 0;
    }

    /**
     * Arms the ending sequence; render kills the remaining enemies when motorEffect's action 9
     * finishes.
     */
    public final void startEnding() {
        endingBattle = true;
        motorEffect.action = 9;
        motorEffect.frame = 0;
        state = 5;
    }

    /**
     * Adds each living member's pendingExp, recomputes statsAfter and moves to the first level-up
     * screen, or ends the battle. levelUpFlags is created by the reward step in updateBattle, so
     * this must run after that step.
     */
    public final void applyPendingExp() {
        for (int i = 0; i < playerCount; i++) {
            if (playerUnits[i].alive && playerUnits[i].addExp(playerUnits[i].pendingExp)) {
                levelUpFlags[playerUnits[i].kind] = true;
            }
        }
        statsAfter = collectStats();
        if (levelUpFlags[0]) {
            state = 30;
            return;
        }
        if (levelUpFlags[1]) {
            state = 31;
            return;
        }
        if (levelUpFlags[2]) {
            state = 32;
            return;
        }
        endBattle();
    }
}
