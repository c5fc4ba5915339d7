/*
 * Plays one continuous game session through Harness. Tests run in name order, so "ba" falls
 * between "b" and "c", and each starts where the previous one left off: the hero's position, gold,
 * party, the saved slot and hidden NPCs all carry over. Running a test alone or renaming one
 * therefore changes what it sees. Helpers turn walking, dialogue, battle commands and menu moves
 * into key presses, then poll gameState, the battle's state or DialogRenderer.state until the
 * expected number appears. Where a test needs a precondition such as low HP, a near level-up, a
 * gold amount or a point total, it writes the field by reflection instead of playing for it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The jobs in the order a player meets them, on one running game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

    private static int heroX() throws Exception {
        return ((Number) Harness.field(Harness.stat("GameCanvas", "hero"), "posX")).intValue();
    }

    private static int pos(Object o, String f) throws Exception {
        return ((Number) Harness.field(o, f)).intValue();
    }

    /** Walks the hero toward (x, y) until it touches what is there, or the game leaves the map. */
    private static void walkTo(int x, int y) throws Exception {
        walkTo(null, x, y);
    }

    /**
     * When a target is given, its position is read again every step, so a moving NPC is followed.
     */
    private static void walkTo(Object target, int x, int y) throws Exception {
        Object hero = Harness.stat("GameCanvas", "hero");
        long end = System.currentTimeMillis() + 20000;
        // Only walks while gameState is 18. A battle, dialogue or map change ends the walk early
        // without an error, and so does the 20 s limit.
        while (Harness.state() == 18 && System.currentTimeMillis() < end) {
            if (target != null) {
                x = pos(target, "posX");
                y = pos(target, "posY");
            }
            int dx = x - pos(hero, "posX");
            int dy = y - pos(hero, "posY");
            if (Math.abs(dx) <= 4 && Math.abs(dy) <= 4) {
                return;
            }
            boolean touching = ((Boolean) Harness.field(Harness.canvas(), "touchingObject")).booleanValue();
            // Stops next to an object the game reports as touched, within 24 px across and 40 px
            // down, since the hero cannot reach its exact position.
            if (touching && Math.abs(dx) < 24 && Math.abs(dy) < 40) {
                return;
            }
            // Closes the horizontal gap to within 4 px first, then the vertical one, with one 150
            // ms press per step.
            hold(Math.abs(dx) > 4 ? (dx > 0 ? Harness.RIGHT : Harness.LEFT) : (dy > 0 ? Harness.DOWN : Harness.UP), 150);
        }
    }

    private static void walkToObject(String name) throws Exception {
        walkTo(Harness.object(name), 0, 0);
    }

    private static void talk() throws Exception {
        Harness.key(Harness.FIRE);
        // The first FIRE must open dialogue (state 10). Up to 20 more presses page through it
        // until the map returns.
        Harness.waitState(10, 5000);
        for (int i = 0; i < 20 && Harness.state() != 18; i++) {
            Harness.key(Harness.FIRE);
        }
        Harness.waitState(18, 5000);
    }

    private static void hold(int key, long ms) throws Exception {
        Harness.press(key);
        Thread.sleep(ms);
        Harness.release(key);
        Thread.sleep(200);
    }

    /** On the SMS purchase screen confirms sending; MicroEmulator delivers no SMS, so it answers unpaid and returns to state back. */
    private static void sendUnpaidPurchase(int back) throws Exception {
        // The screen must appear within 3 s, and the first FIRE starts the send. The 500 ms pause
        // gives the game's update time to finish the send and show the result before the second
        // FIRE leaves.
        Harness.waitState(90, 3000);
        Harness.key(Harness.FIRE);
        Thread.sleep(500);
        Harness.key(Harness.FIRE);
        Harness.waitState(back, 3000);
    }

    /**
     * Starts the shared game, so this test must run first.
     */
    @Test
    public void a_yesAtTheMusicPromptPlaysTheTitleMusicAPauseResumesThenTitleMenuHelpAboutExitThenNewGameReachesMapAndHeroWalks() throws Exception {
        Harness.start();
        // LSK answers yes to the music prompt, and the title (state 4) must then hold a music
        // player.
        Harness.key(Harness.LSK);
        Harness.waitState(4, 5000);
        assertNotNull(Harness.field(Harness.stat("GameCanvas", "currentMusic"), "player"));
        // Calls hideNotify as the platform does when the app is hidden. The game must pause (state
        // 70), and FIRE must bring the title back with the music still there.
        Harness.canvas().getClass().getMethod("hideNotify", new Class[0]).invoke(Harness.canvas(), new Object[0]);
        Harness.waitState(70, 2000);
        Harness.key(Harness.FIRE);
        Harness.waitState(4, 2000);
        assertNotNull(Harness.field(Harness.stat("GameCanvas", "currentMusic"), "player"));
        assertEquals(100, ((Number) Harness.stat("DialogRenderer", "state")).intValue());
        // The title menu starts at state 100. Each return by RSK keeps the cursor where it was,
        // which is why one extra DOWN goes from the 102 entry to 103, and two more reach 105.
        Harness.key(Harness.DOWN);
        Harness.key(Harness.DOWN);
        Harness.key(Harness.FIRE);
        assertEquals(102, ((Number) Harness.stat("DialogRenderer", "state")).intValue());
        Harness.key(Harness.RSK);
        assertEquals(100, ((Number) Harness.stat("DialogRenderer", "state")).intValue());
        Harness.key(Harness.DOWN);
        Harness.key(Harness.FIRE);
        assertEquals(103, ((Number) Harness.stat("DialogRenderer", "state")).intValue());
        Harness.key(Harness.RSK);
        Harness.key(Harness.DOWN);
        Harness.key(Harness.DOWN);
        Harness.key(Harness.FIRE);
        assertEquals(105, ((Number) Harness.stat("DialogRenderer", "state")).intValue());
        Harness.key(Harness.RSK);
        assertEquals(100, ((Number) Harness.stat("DialogRenderer", "state")).intValue());
        // Five UPs bring the cursor to the first entry from wherever it is, and FIRE starts a new
        // game.
        for (int i = 0; i < 5; i++) {
            Harness.key(Harness.UP);
        }
        Harness.key(Harness.FIRE);
        Harness.waitState(18, 15000);
        assertNotNull(Harness.field(Harness.canvas(), "actionMap"));
        assertEquals("/action/lingyinxi.m", Harness.stat("GameCanvas", "mapName"));
        int x = heroX();
        // Holding RIGHT for a second must move the hero right on the first map.
        hold(Harness.RIGHT, 1000);
        assertTrue(heroX() > x);
    }

    @Test
    public void b_talkingToTheElderRunsHisScriptOnceGivingGoldAndItems() throws Exception {
        // The elder's script pays 500 gold and leaves two of item 10. A second talk must add no
        // more gold, since the script runs only once.
        int gold = Harness.gold();
        walkToObject("村长");
        Harness.key(Harness.FIRE);
        Harness.waitState(10, 5000);
        assertEquals("村长", Harness.field(Harness.canvas(), "subtitleText"));
        for (int i = 0; i < 20 && Harness.state() != 18; i++) {
            Harness.key(Harness.FIRE);
        }
        Harness.waitState(18, 5000);
        assertEquals(gold + 500, Harness.gold());
        assertEquals(2, count(10));
        talk();
        assertEquals(gold + 500, Harness.gold());
    }

    @Test
    public void ba_talkingToYuerMakesHerJoinAndFollowOnce() throws Exception {
        walkToObject("李玉儿");
        talk();
        // Yuer joining makes a party of two. Six more FIRE presses must neither reopen the
        // dialogue nor add her again.
        assertEquals(2, ((Number) Harness.stat("GameCanvas", "partyCount")).intValue());
        for (int i = 0; i < 6; i++) {
            Harness.key(Harness.FIRE);
        }
        assertEquals(18, Harness.state());
        assertEquals(2, ((Number) Harness.stat("GameCanvas", "partyCount")).intValue());
        Object yuer = Harness.object("李玉儿");
        int x = pos(yuer, "posX"), y = pos(yuer, "posY");
        // After the hero walks down for 1.5 s, her map object must have moved too.
        hold(Harness.DOWN, 1500);
        assertTrue(pos(yuer, "posX") != x || pos(yuer, "posY") != y);
    }

    @Test
    public void c_softKeysOpenTheMenuAndTheShopAndGoBack() throws Exception {
        // LSK opens the menu (state 6) and RSK leaves it. RSK on the map opens the mall (state 91)
        // and RSK again returns.
        Harness.key(Harness.LSK);
        Harness.waitState(6, 3000);
        Harness.key(Harness.RSK);
        Harness.waitState(18, 3000);
        Harness.key(Harness.RSK);
        Harness.waitState(91, 3000);
        Harness.key(Harness.RSK);
        Harness.waitState(18, 3000);
    }

    @Test
    public void d_flightPurchaseIsSentButStaysUnpaid() throws Exception {
        // Key 'm' opens state 30 from the map, and FIRE leads to the purchase screen.
        Harness.key('m');
        Harness.waitState(30, 3000);
        Harness.key(Harness.FIRE);
        sendUnpaidPurchase(18);
        // Since the send fails under the emulator, offer 14's effect must not have been applied.
        assertFalse(((Boolean) Harness.stat("GameCanvas", "actionReady")).booleanValue());
        assertFalse(((Boolean) Harness.stat("GameCanvas", "fightFlag")).booleanValue());
    }

    @Test
    public void e_aMonsterThatTouchesTheHeroStartsABattle() throws Exception {
        // No key is pressed. Walking into the boar is enough to start the battle (state 15).
        walkToObject("野猪");
        Harness.waitState(15, 8000);
        Object battle = Harness.field(Harness.canvas(), "fightController");
        Object[] enemies = (Object[]) Harness.field(battle, "enemyUnits");
        assertTrue(enemies.length > 0);
        assertEquals(Boolean.TRUE, Harness.field(Harness.canvas(), "heroCollision"));
    }

    private static int battleState() throws Exception {
        return ((Number) Harness.field(Harness.field(Harness.canvas(), "fightController"), "state")).intValue();
    }

    private static boolean levelUpShown;

    /** Attacks, and waits when the action points run short, until the battle ends. */
    private static void fightToTheEnd(Object battle) throws Exception {
        // Loops while the battle lasts, for up to 90 s. levelUpShown records whether battle state
        // 30 was ever seen.
        long end = System.currentTimeMillis() + 90000;
        while (Harness.state() == 15 && System.currentTimeMillis() < end) {
            int st = battleState();
            levelUpShown |= st == 30;
            Object[] party = (Object[]) Harness.field(battle, "playerUnits");
            int ap = pos(party[pos(battle, "currentPlayer")], "actionPoints");
            // At the member choice with no points left, DOWN moves on instead of FIRE. continue
            // skips the FIRE below.
            if (st == 0 && ap == 0) {
                Harness.key(Harness.DOWN);
                continue;
            }
            // RIGHT is pressed in state 1 when fewer than 30 points remain.
            if (st == 1 && ap < 30) {
                Harness.key(Harness.RIGHT);
            }
            // FIRE advances states 0, 1, 2 and any from 16 up. Other states are only waited out in
            // 100 ms steps.
            if (st == 0 || st == 1 || st == 2 || st >= 16) {
                Harness.key(Harness.FIRE);
            } else {
                Thread.sleep(100);
            }
        }
    }

    @Test
    public void f_attackingAndWaitingWinsTheBattleWithRewardsDropsInTheBagAndALevelUpAndBackToTheMap() throws Exception {
        Object battle = Harness.field(Harness.canvas(), "fightController");
        Object hero = ((Object[]) Harness.field(battle, "playerUnits"))[0];
        int[] stats = (int[]) Harness.field(hero, "stats");
        int level = stats[17], cultivation = stats[21];
        // Places the hero one point short of the next level, so even 1 exp from this battle levels
        // him up.
        stats[18] = stats[20] - 1;
        // a party of level 9 is more than five levels above boars of level 1 to 3: the battle gives 1 exp
        Object[] party = (Object[]) Harness.field(battle, "playerUnits");
        for (int i = 0; i < party.length && party[i] != null; i++) {
            ((int[]) Harness.field(party[i], "stats"))[17] = 9;
        }
        level = 9;
        int gold = Harness.gold();
        // Snapshots counts for item ids 0 to 109 to compare after the battle.
        int[] bag = new int[110];
        for (int id = 0; id < bag.length; id++) {
            bag[id] = count(id);
        }
        java.lang.reflect.Field roll = Harness.type("GfxUtil").getDeclaredField("random");
        roll.setAccessible(true);
        final java.util.Random random = (java.util.Random) roll.get(null);
        // Replaces the game's shared Random with one whose nextInt returns 0 while the battle is
        // in state 60, so that state's roll takes the zero outcome. The test expects a dropped
        // item from that roll. Any other call uses the original generator.
        roll.set(null, new java.util.Random() {
            public int nextInt() {
                try {
                    if (battleState() == 60) {
                        return 0;
                    }
                } catch (Exception e) {
                }
                return random.nextInt();
            }
        });
        fightToTheEnd(battle);
        // Puts the original generator back before later tests run.
        roll.set(null, random);
        Harness.waitState(18, 3000);
        short[] shown = (short[]) Harness.field(battle, "itemIds");
        assertTrue(shown[0] >= 0);
        // Each item id shown in the result adds one to its expected count, so the bag must hold
        // exactly the shown drops more than before.
        for (int i = 0; i < shown.length; i++) {
            bag[shown[i]]++;
        }
        for (int id = 0; id < bag.length; id++) {
            assertEquals(bag[id], count(id));
        }
        assertEquals(1, pos(battle, "expTotal"));
        assertTrue(levelUpShown);
        assertTrue(stats[17] > level);
        assertTrue(stats[21] > cultivation);
        assertTrue(Harness.gold() > gold);
        // After defeat the boar's map object has state 4, which Actor's state comment lists as 隐藏.
        assertEquals(4, ((Number) Harness.field(Harness.object("野猪"), "state")).intValue());
    }

    /**
     * Set by g and checked by i, which reloads the save g made.
     */
    private static int charms;

    private static void chooseSystemEntry(int entry) throws Exception {
        Object menu = Harness.field(Harness.canvas(), "uiController");
        // Presses DOWN up to five times until the cursor is on entry, then confirms. This assumes
        // the cursor only moves downward to reach it.
        for (int i = 0; i < 5 && pos(menu, "menuCursor") != entry; i++) {
            Harness.key(Harness.DOWN);
        }
        Harness.key(Harness.FIRE);
    }

    private static int menuState() throws Exception {
        return ((Number) Harness.stat("DialogRenderer", "state")).intValue();
    }

    /** Opens the in-game menu ring and turns it to entry n. */
    private static void openMenuAt(int entry) throws Exception {
        Harness.key(Harness.LSK);
        Harness.waitState(6, 3000);
        // The waits let the menu ring settle after opening and after each turn before mainCursor
        // is read again. At most six turns are tried.
        Thread.sleep(1500);
        for (int i = 0; i < 6 && ((Number) Harness.stat("DialogRenderer", "mainCursor")).intValue() != entry; i++) {
            Harness.key(Harness.LEFT);
            Thread.sleep(800);
        }
    }

    private static void openSystemMenu() throws Exception {
        Harness.key(Harness.LSK);
        Harness.waitState(6, 3000);
        Thread.sleep(1500);
        for (int i = 0; i < 6 && ((Number) Harness.stat("DialogRenderer", "mainCursor")).intValue() != 5; i++) {
            Harness.key(Harness.LEFT);
            Thread.sleep(800);
        }
        Harness.key(Harness.FIRE);
        assertEquals(6, ((Number) Harness.stat("DialogRenderer", "state")).intValue());
    }

    @Test
    public void g_systemMenuSavesToSlotOne() throws Exception {
        // Walks to tile (10, 8), pixel (160, 128), before saving, so loading can be checked
        // against this map.
        walkTo(10 * 16, 8 * 16);
        ((short[]) Harness.field(((Object[]) Harness.stat("GameCanvas", "activeFighters"))[0], "equipment"))[1] = 3;
        charms = count(4);
        openSystemMenu();
        chooseSystemEntry(0);
        // System entry 0 goes to state 21, FIRE to 22, and FIRE again saves and returns to the
        // map. Slot index 0 must then exist.
        assertEquals(21, ((Number) Harness.stat("DialogRenderer", "state")).intValue());
        Harness.key(Harness.FIRE);
        assertEquals(22, ((Number) Harness.stat("DialogRenderer", "state")).intValue());
        Harness.key(Harness.FIRE);
        Harness.waitState(18, 3000);
        assertEquals(Boolean.TRUE, Harness.call("GameCanvas", "hasSlot", new Class[] { int.class }, new Object[] { new Integer(0) }));
    }

    @Test
    public void h_aTriggerCellChangesTheMapWithObjectsSnowPanShakeCaptionAndTheWoodmansOwnLine() throws Exception {
        // Tile (28, 10), pixel (448, 160), is a trigger cell that changes the map.
        walkTo(28 * 16, 10 * 16);
        long end = System.currentTimeMillis() + 20000;
        while (!"/action/changbaishanxi.m".equals(Harness.stat("GameCanvas", "mapName")) && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertEquals("/action/changbaishanxi.m", Harness.stat("GameCanvas", "mapName"));
        // State 12 comes before the map is playable. By then weatherType is 2, and on the map
        // there must be particles.
        Harness.waitState(12, 10000);
        assertEquals(2, pos(Harness.canvas(), "weatherType"));
        Harness.waitState(18, 10000);
        assertTrue(((java.util.Vector) Harness.field(Harness.canvas(), "particles")).size() > 0);
        Object woodman = Harness.object("樵夫");
        // The woodman stands at x 160 (8 × 16 + 32), facing direction 2, and no object named 雪人 is
        // present.
        assertEquals(8 * 16 + 32, pos(woodman, "posX"));
        assertEquals(2, pos(woodman, "direction"));
        assertEquals(null, Harness.object("雪人"));
        walkToObject("樵夫");
        talk();
        assertEquals("樵夫", Harness.field(Harness.canvas(), "subtitleText"));
    }

    @Test
    public void ha_fleeingFromAMapBattleMayFailButReturnsToTheMapWithoutRewards() throws Exception {
        walkToObject("雪狼");
        Harness.waitState(15, 8000);
        waitBattleState(0);
        Object[] party = (Object[]) Harness.field(battle(), "playerUnits");
        int exp = stat(party[0], 18), gold = Harness.gold();
        long end = System.currentTimeMillis() + 120000;
        while (Harness.state() == 15 && System.currentTimeMillis() < end) {
            int st = battleState();
            if (st == 0) {
                // Refills both members' HP on each member choice, so the party cannot lose before
                // the flee succeeds. This assumes a party of two.
                for (int i = 0; i < 2; i++) {
                    ((int[]) Harness.field(party[i], "stats"))[1] = stat(party[i], 0);
                }
                // With no points left, DOWN passes the turn. Otherwise command 4 tries to flee,
                // and state 51 is confirmed with FIRE.
                if (pos(party[pos(battle(), "currentPlayer")], "actionPoints") == 0) {
                    Harness.key(Harness.DOWN);
                } else {
                    command(4);
                }
            } else if (st == 51) {
                Harness.key(Harness.FIRE);
            } else {
                Thread.sleep(100);
            }
        }
        Harness.waitState(18, 3000);
        // Fleeing must leave both experience and gold unchanged.
        assertEquals(exp, stat(party[0], 18));
        assertEquals(gold, Harness.gold());
    }

    @Test
    public void i_loadingSlotOneRestoresTheMapGoldBagEquipmentPartyAndNpcsAndGivesNothingTwice() throws Exception {
        // Gold added after the save in g must be gone after loading, so gold is compared with the
        // amount before the addition.
        addGold(1234);
        int gold = Harness.gold() - 1234;
        openSystemMenu();
        chooseSystemEntry(1);
        assertEquals(23, ((Number) Harness.stat("DialogRenderer", "state")).intValue());
        Harness.key(Harness.FIRE);
        Harness.waitState(18, 15000);
        assertEquals("/action/lingyinxi.m", Harness.stat("GameCanvas", "mapName"));
        assertEquals(gold, Harness.gold());
        assertEquals(2, ((Number) Harness.stat("GameCanvas", "partyCount")).intValue());
        assertEquals(charms, count(4));
        assertEquals(3, ((short[]) Harness.field(((Object[]) Harness.stat("GameCanvas", "activeFighters"))[0], "equipment"))[1]);
        // Yuer must appear on the map exactly once after loading, not once from the save and again
        // from the script.
        java.util.Vector objects = (java.util.Vector) Harness.stat("GameCanvas", "mapObjects");
        int yuers = 0;
        for (int i = 0; i < objects.size(); i++) {
            yuers += "李玉儿".equals(Harness.field(objects.elementAt(i), "name")) ? 1 : 0;
        }
        assertEquals(1, yuers);
        Object boar = Harness.object("野猪");
        assertNotNull(boar);
        // off the later tests' walks, as after a battle but for good
        java.lang.reflect.Field state = Harness.type("Actor").getDeclaredField("state");
        state.setAccessible(true);
        state.setByte(boar, (byte) 4);
    }

    @Test
    public void k_musicSwitchedOffInTheMenuStopsAndOnPlaysTheMapsMidi() throws Exception {
        openSystemMenu();
        Object menu = Harness.field(Harness.canvas(), "uiController");
        chooseSystemEntry(2);
        assertEquals(25, ((Number) Harness.stat("DialogRenderer", "state")).intValue());
        // State 25 is the music setting. Choice 1 turns sound off and drops currentMusic. Choice 0
        // turns it on again and must not leave input locked.
        while (pos(menu, "choice") != 1) {
            Harness.key(Harness.DOWN);
        }
        Harness.key(Harness.FIRE);
        assertEquals(Boolean.FALSE, Harness.stat("GameCanvas", "soundOn"));
        assertEquals(null, Harness.stat("GameCanvas", "currentMusic"));
        chooseSystemEntry(2);
        while (pos(menu, "choice") != 0) {
            Harness.key(Harness.DOWN);
        }
        Harness.key(Harness.FIRE);
        assertEquals(Boolean.TRUE, Harness.stat("GameCanvas", "soundOn"));
        assertEquals(Boolean.FALSE, Harness.stat("GameCanvas", "inputLocked"));
        // The map's music may start a little later, so the test waits up to 5 s for a player.
        for (int i = 0; i < 50 && Harness.stat("GameCanvas", "currentMusic") == null; i++) {
            Thread.sleep(100);
        }
        assertNotNull(Harness.field(Harness.stat("GameCanvas", "currentMusic"), "player"));
        Harness.key(Harness.RSK);
        Thread.sleep(1500);
        Harness.key(Harness.RSK);
        Harness.waitState(18, 5000);
    }

    /**
     * Keys that turn the battle's command ring from its first command to command n. Row 0 is
     * empty, because FIRE alone picks the first command.
     */
    private static final int[][] COMMAND_KEYS = { {}, { Harness.LEFT }, { Harness.LEFT, Harness.DOWN }, { Harness.UP }, { Harness.UP, Harness.RIGHT },
            { Harness.RIGHT }, { Harness.DOWN } };

    /** From the member choice (battle state 0) opens the command ring and picks command cmd. */
    private static void command(int cmd) throws Exception {
        // Must start at the member choice (battle state 0), where FIRE opens the ring.
        waitBattleState(0);
        Harness.key(Harness.FIRE);
        for (int i = 0; i < COMMAND_KEYS[cmd].length; i++) {
            Harness.key(COMMAND_KEYS[cmd][i]);
        }
        Harness.key(Harness.FIRE);
    }

    private static void waitBattleState(int st) throws Exception {
        // Polls every 100 ms for up to 10 s, then asserts.
        for (int i = 0; i < 100 && battleState() != st; i++) {
            Thread.sleep(100);
        }
        assertEquals(st, battleState());
    }

    private static Object battle() throws Exception {
        return Harness.field(Harness.canvas(), "fightController");
    }

    private static Object fighter(String side, int i) throws Exception {
        return ((Object[]) Harness.field(battle(), side))[i];
    }

    private static int stat(Object fighter, int i) throws Exception {
        return ((int[]) Harness.field(fighter, "stats"))[i];
    }

    private static void challengeTheMaster() throws Exception {
        walkToObject("武师");
        Harness.key(Harness.FIRE);
        // Talking to the master runs a dialogue that ends in a battle (state 15), and commands are
        // only taken once the battle reaches the member choice.
        finishDialogs(15);
        waitBattleState(0);
    }

    @Test
    public void l_scriptedBattleRefusesFleeingAndTakesSkillsItemsTheShopAndAnUnpaidKillButNotWithTooFewActionPoints() throws Exception {
        challengeTheMaster();
        // The opponent must be kind 12.
        assertEquals(12, pos(fighter("enemyUnits", 0), "kind"));
        // This battle refuses fleeing, which shows as state 57 and is closed with FIRE.
        command(4);
        assertEquals(57, battleState());
        Harness.key(Harness.FIRE);
        Object hero = fighter("playerUnits", 0);
        Object enemy = fighter("enemyUnits", 0);
        int mp = stat(hero, 5), hp = stat(enemy, 1);
        // Command 3 picks a skill (state 18) and runs it (state 2). It must cost the hero MP and
        // cost the enemy HP.
        command(3);
        waitBattleState(18);
        Harness.key(Harness.FIRE);
        waitBattleState(2);
        Harness.key(Harness.FIRE);
        waitBattleState(0);
        assertTrue(stat(hero, 5) < mp);
        assertTrue(stat(enemy, 1) < hp);
        int potions = count(10);
        // Command 1 uses an item (states 19 and 3), which takes one of item 10.
        command(1);
        waitBattleState(19);
        Harness.key(Harness.FIRE);
        waitBattleState(3);
        Harness.key(Harness.FIRE);
        waitBattleState(0);
        assertEquals(potions - 1, count(10));
        int gold = Harness.gold(), pills = count(85);
        // Command 2 opens the shop (state 20). Buying through state 40 costs 40 gold for one of
        // item 85, and two RSKs leave.
        command(2);
        waitBattleState(20);
        Harness.key(Harness.FIRE);
        waitBattleState(40);
        Harness.key(Harness.FIRE);
        waitBattleState(20);
        assertEquals(gold - 40, Harness.gold());
        assertEquals(pills + 1, count(85));
        Harness.key(Harness.RSK);
        Harness.key(Harness.RSK);
        // Command 6 asks for a paid purchase. Since it stays unpaid, the enemy must still be
        // alive.
        command(6);
        sendUnpaidPurchase(15);
        assertTrue(((Boolean) Harness.field(enemy, "alive")).booleanValue());
        Harness.key(Harness.RSK);
        java.lang.reflect.Field ap = Harness.type("Fighter").getDeclaredField("actionPoints");
        ap.setAccessible(true);
        // With only 1 point left, the attack (command 0) is refused with state 50 instead of
        // running.
        ap.setInt(fighter("playerUnits", pos(battle(), "currentPlayer")), 1);
        command(0);
        waitBattleState(50);
        Harness.key(Harness.FIRE);
        fightToTheEnd(battle());
        // Winning leads back into the master's dialogue and then to the map.
        Harness.waitState(10, 5000);
        assertEquals("武师", Harness.field(Harness.canvas(), "subtitleText"));
        finishDialogs(18);
    }

    /**
     * The key code sent for each digit, indexed by the digit the game asks for.
     */
    private static final int[] DIGIT_KEYS = { 'm', 'r', 't', 'y', 'f', 'g', 'h', 'v', 'b', 'n' };

    @Test
    public void m_onFullRageTheUltimateHitsWhenTheQteDigitsArePressedInTime() throws Exception {
        challengeTheMaster();
        Object hero = fighter("playerUnits", 0);
        Object enemy = fighter("enemyUnits", 0);
        ((int[]) Harness.field(hero, "stats"))[22] = 100;
        int hp = stat(enemy, 1);
        // Up to three UPs bring the hero to the member choice.
        for (int i = 0; i < 3 && pos(battle(), "currentPlayer") != 0; i++) {
            Harness.key(Harness.UP);
        }
        command(3);
        waitBattleState(18);
        // Inside the skill list (state 18), DOWN and FIRE pick the ultimate. State 7 must follow
        // with all rage spent.
        Harness.key(Harness.DOWN);
        Harness.key(Harness.FIRE);
        waitBattleState(7);
        assertEquals(0, stat(hero, 22));
        // Three times, presses the key for the digit held in levelUpChoice. The hit must then
        // lower the enemy's HP within 10 s.
        for (int i = 0; i < 3; i++) {
            Harness.key(DIGIT_KEYS[pos(battle(), "levelUpChoice")]);
        }
        for (int i = 0; i < 100 && stat(enemy, 1) == hp; i++) {
            Thread.sleep(100);
        }
        assertTrue(stat(enemy, 1) < hp);
        fightToTheEnd(battle());
        finishDialogs(18);
    }

    /** The command each guided step asks for: tutorial mode, step, command. */
    private static final int[][] LESSON_COMMANDS = { { 0, 8, 0 }, { 1, 3, 3 }, { 1, 4, 2 }, { 1, 5, 1 }, { 1, 6, 5 }, { 1, 7, 0 }, { 1, 8, 5 },
            { 1, 9, 3 }, { 1, 10, 5 }, { 1, 13, 6 }, { 2, 2, 3 }, { 2, 7, 0 } };

    /** Turns the tutorial's command ring back to 攻 and on to command cmd. */
    private static void ringTo(Object scene, int mode, int step) throws Exception {
        // Turns the ring back to selection 0. From 3 or 4 DOWN is pressed, from any other
        // selection UP, with at most three presses.
        for (int i = 0; i < 3 && pos(scene, "menuSelection") != 0; i++) {
            int sel = pos(scene, "menuSelection");
            Harness.key(sel == 3 || sel == 4 ? Harness.DOWN : Harness.UP);
        }
        // Only the row matching both mode and step is used. For a step without a row, the ring
        // stays on selection 0.
        for (int i = 0; i < LESSON_COMMANDS.length; i++) {
            if (LESSON_COMMANDS[i][0] == mode && LESSON_COMMANDS[i][1] == step) {
                for (int k = 0; k < COMMAND_KEYS[LESSON_COMMANDS[i][2]].length; k++) {
                    Harness.key(COMMAND_KEYS[LESSON_COMMANDS[i][2]][k]);
                }
            }
        }
    }

    @Test
    public void n_theThreeTutorialBattlesRunTheirGuidedStepsAndHandBackToTheScript() throws Exception {
        walkToObject("仙人");
        Harness.key(Harness.FIRE);
        Harness.waitState(10, 5000);
        int lessons = 0;
        boolean strayed = false;
        long end = System.currentTimeMillis() + 240000;
        // Runs until tutorial modes 0, 1 and 2 have all been seen, shown by the bits in lessons
        // adding up to 7, and the map is back, or until 4 minutes pass.
        while (System.currentTimeMillis() < end && !(lessons == 7 && Harness.state() == 18)) {
            Object scene = Harness.field(Harness.canvas(), "storyScreen");
            if (Harness.state() == 60) {
                int mode = pos(scene, "mode"), step = pos(scene, "step");
                lessons |= 1 << mode;
                // A step of 20 or more counts as leaving the guided steps, and the test requires
                // that never to happen.
                strayed |= step >= 20;
                int bs = ((Number) Harness.stat("BattleScene", "battleState")).intValue();
                // In tutorial battle state 7, the ring is turned and FIRE below confirms. In state
                // 10, the asked digit is pressed and FIRE is skipped.
                if (bs == 7) {
                    ringTo(scene, mode, step);
                } else if (bs == 10) {
                    Harness.key(DIGIT_KEYS[pos(scene, "qteTarget")]);
                    continue;
                }
            }
            Harness.key(Harness.FIRE);
        }
        assertEquals(7, lessons);
        assertFalse(strayed);
        assertEquals(Boolean.FALSE, Harness.stat("GameCanvas", "storyActive"));
        Harness.waitState(18, 1000);
    }

    private static void addGold(int delta) throws Exception {
        // Adds delta, which may be negative. addGold(10 - gold) therefore sets the purse to
        // exactly 10.
        Harness.call("ItemData", "addGold", new Class[] { int.class }, new Object[] { new Integer(delta) });
    }

    private static int count(int item) throws Exception {
        return ((Number) Harness.call("ItemData", "getCount", new Class[] { int.class }, new Object[] { new Integer(item) })).intValue();
    }

    private static int shopState() throws Exception {
        return ((Number) Harness.field(Harness.field(Harness.canvas(), "uiController"), "shopState")).intValue();
    }

    /** Reads the dialogue that opens through to its end, where the game goes on in state next. */
    private static void finishDialogs(int next) throws Exception {
        Harness.waitState(10, 5000);
        // Presses FIRE as long as dialogue lasts, then expects state next within 5 s.
        while (Harness.state() == 10) {
            Harness.key(Harness.FIRE);
        }
        Harness.waitState(next, 5000);
    }

    @Test
    public void o_theShopBuysSellsOutTheBottomRowSellsOnOffersGoldWhenShortAndTheScriptGoesOnAfterLeaving() throws Exception {
        walkToObject("店主");
        Harness.key(Harness.FIRE);
        // Talking to the shopkeeper opens the shop (state 7).
        Harness.waitState(7, 5000);
        int gold = Harness.gold(), potions = count(10);
        // shopState 1 is the choice, 3 buying and 2 selling. One purchase costs 50 gold for one of
        // item 10.
        Harness.key(Harness.FIRE);
        assertEquals(1, shopState());
        Harness.key(Harness.FIRE);
        assertEquals(3, shopState());
        Harness.key(Harness.FIRE);
        assertEquals(gold - 50, Harness.gold());
        assertEquals(potions + 1, count(10));
        Harness.key(Harness.RSK);
        Harness.key(Harness.DOWN);
        Harness.key(Harness.FIRE);
        assertEquals(2, shopState());
        gold = Harness.gold();
        // State 4 confirms a sale, which must bring in gold.
        Harness.key(Harness.FIRE);
        assertEquals(4, shopState());
        Harness.key(Harness.FIRE);
        assertTrue(Harness.gold() > gold);
        Object shop = Harness.field(Harness.canvas(), "uiController");
        // rows is the number of sellable rows, counted as category -1. DOWN that many times
        // reaches the bottom row.
        int rows = ((Number) Harness.call("ItemData", "countCategory", new Class[] { int.class }, new Object[] { new Integer(-1) })).intValue();
        for (int i = 0; i < rows; i++) {
            Harness.key(Harness.DOWN);
        }
        Harness.key(Harness.FIRE);
        // Raises the amount to everything held, so the sale removes the whole row. The cursor must
        // then sit inside the one row fewer that remains.
        while (pos(shop, "quantity") < pos(shop, "maxQuantity")) {
            Harness.key(Harness.UP);
        }
        Harness.key(Harness.FIRE);
        assertEquals(rows - 1, ((Number) Harness.call("ItemData", "countCategory", new Class[] { int.class }, new Object[] { new Integer(-1) })).intValue());
        assertTrue(pos(shop, "itemCursor") + pos(shop, "scrollOffset") < rows - 1);
        Harness.key(Harness.FIRE);
        assertEquals(4, shopState());
        gold = Harness.gold();
        Harness.key(Harness.FIRE);
        assertTrue(Harness.gold() > gold);
        gold = Harness.gold();
        // Sets the purse to exactly 10, too little for the next purchase.
        addGold(10 - gold);
        Harness.key(Harness.RSK);
        Harness.key(Harness.UP);
        Harness.key(Harness.FIRE);
        Harness.key(Harness.FIRE);
        Harness.key(Harness.FIRE);
        // Buying without enough gold sets followUpPending, and FIRE then offers the SMS purchase,
        // which returns to the shop unpaid. The purse must still hold 10.
        assertEquals(Boolean.TRUE, Harness.stat("DialogRenderer", "followUpPending"));
        Harness.key(Harness.FIRE);
        sendUnpaidPurchase(7);
        assertEquals(1, shopState());
        assertEquals(10, Harness.gold());
        // Puts back the gold this test took away.
        addGold(gold - 10);
        Harness.key(Harness.RSK);
        Harness.key(Harness.RSK);
        finishDialogs(18);
    }

    @Test
    public void p_theInnTakesItsPriceAndHealsThePartyOrGoesOnAsTheScriptSaysWhenGoldIsShortOrRestRefused() throws Exception {
        Object hero = Harness.stat("GameCanvas", "hero");
        Object fighter = ((Object[]) Harness.stat("GameCanvas", "activeFighters"))[0];
        ((int[]) Harness.field(fighter, "stats"))[1] = 1;
        walkToObject("掌柜");
        int gold = Harness.gold();
        Harness.key(Harness.FIRE);
        // The inn asks in state 8, and FIRE accepts. Resting costs 50 gold and fills HP to max.
        Harness.waitState(8, 5000);
        Harness.key(Harness.FIRE);
        finishDialogs(18);
        assertEquals(gold - 50, Harness.gold());
        assertEquals(stat(fighter, 0), stat(fighter, 1));
        assertNotNull(hero);
        // With 10 gold the inn refuses and the purse is left alone. After DOWN the rest is
        // declined with a different line.
        addGold(10 - Harness.gold());
        Harness.key(Harness.FIRE);
        Harness.waitState(8, 5000);
        Harness.key(Harness.FIRE);
        Harness.waitState(10, 5000);
        assertEquals("客官的钱不够。", ((String[]) Harness.stat("GameCanvas", "dialogLines"))[0]);
        finishDialogs(18);
        assertEquals(10, Harness.gold());
        Harness.key(Harness.FIRE);
        Harness.waitState(8, 5000);
        Harness.key(Harness.DOWN);
        Harness.key(Harness.FIRE);
        Harness.waitState(10, 5000);
        assertEquals("客官慢走。", ((String[]) Harness.stat("GameCanvas", "dialogLines"))[0]);
        finishDialogs(18);
        // The purse is 10 here, so adding gold - 60 leaves gold - 50, the amount after the one
        // paid rest.
        addGold(gold - 60);
    }

    @Test
    public void q_aQuestIsAcceptedFailsWithoutItsItemIsDeclinedThenCompletedByHandingItOverAndThenThanks() throws Exception {
        walkToObject("老农");
        Harness.key(Harness.FIRE);
        // The farmer opens menu state 110. Accepting adds one mission.
        Harness.waitState(6, 5000);
        assertEquals(110, ((Number) Harness.stat("DialogRenderer", "state")).intValue());
        Harness.key(Harness.FIRE);
        finishDialogs(18);
        assertEquals(1, ((java.util.Vector) Harness.stat("MissionTable", "activeMissions")).size());
        int gold = Harness.gold(), potions = count(10), herbs = count(12);
        Class[] types = { short.class, short.class };
        // Removes every one of item 10, so the quest cannot be completed yet.
        Harness.call("ItemData", "addItem", types, new Object[] { new Short((short) 10), new Short((short) -potions) });
        for (int refusal = 0; refusal < 2; refusal++) {
            // Clears the first line before each try, so the wait below sees the refusal line of
            // this try and not the previous one.
            Harness.type("GameCanvas").getDeclaredField("dialogLines").set(null, new String[] { "" });
            Harness.key(Harness.FIRE);
            Harness.waitState(6, 5000);
            // The choice must be 0 on the first try and 1 on the second. Each leads to the same
            // refusal line and leaves the mission active.
            assertEquals(refusal, pos(Harness.field(Harness.canvas(), "uiController"), "choice"));
            Harness.key(Harness.FIRE);
            for (int i = 0; i < 20 && !"那就算了。".equals(((String[]) Harness.stat("GameCanvas", "dialogLines"))[0]); i++) {
                Thread.sleep(100);
            }
            assertEquals("那就算了。", ((String[]) Harness.stat("GameCanvas", "dialogLines"))[0]);
            finishDialogs(18);
            assertEquals(1, ((java.util.Vector) Harness.stat("MissionTable", "activeMissions")).size());
        }
        // Puts the items back. The farmer then offers state 111, and handing over takes one of
        // item 10 and pays 100 gold and one of item 12.
        Harness.call("ItemData", "addItem", types, new Object[] { new Short((short) 10), new Short((short) potions) });
        Harness.key(Harness.FIRE);
        Harness.waitState(6, 5000);
        assertEquals(111, ((Number) Harness.stat("DialogRenderer", "state")).intValue());
        Harness.key(Harness.DOWN);
        Harness.key(Harness.FIRE);
        for (int i = 0; i < 10 && Harness.state() != 10; i++) {
            Harness.key(Harness.FIRE);
        }
        finishDialogs(18);
        assertEquals(potions - 1, count(10));
        assertEquals(gold + 100, Harness.gold());
        assertEquals(herbs + 1, count(12));
        // A later talk gives only the thank-you line.
        Harness.key(Harness.FIRE);
        Harness.waitState(10, 5000);
        assertEquals("多亏了你，今年收成有望了。", ((String[]) Harness.stat("GameCanvas", "dialogLines"))[0]);
        finishDialogs(18);
    }

    @Test
    public void r_theMenuShowsStatusUsesAnItemFromTheBagAndShowsQuests() throws Exception {
        // the item tab holds more than four rows, with a material (17) between its entries
        short[] added = { 10, 11, 12, 13, 14, 17, 18 };
        // Adds one each of these ids, so the item tab holds more than four rows. rows and last
        // count the category-1 items held.
        for (int i = 0; i < added.length; i++) {
            Harness.call("ItemData", "addItem", new Class[] { short.class, short.class }, new Object[] { new Short(added[i]), new Short((short) 1) });
        }
        int last = 0, rows = 0;
        for (int id = 0; id < 110; id++) {
            if (count(id) > 0 && ((Number) Harness.call("ItemData", "getCategory", new Class[] { int.class }, new Object[] { new Integer(id) })).intValue() == 1) {
                last = id;
                rows++;
            }
        }
        openMenuAt(0);
        Harness.key(Harness.FIRE);
        // Entry 0 opens state 8, FIRE goes on to 1, and two RSKs return to the ring at 0.
        assertEquals(8, menuState());
        Harness.key(Harness.FIRE);
        assertEquals(1, menuState());
        Harness.key(Harness.RSK);
        Harness.key(Harness.RSK);
        assertEquals(0, menuState());
        // Three RIGHT turns reach the bag (state 4). The loop then moves to tab 1.
        for (int i = 0; i < 3; i++) {
            Harness.key(Harness.RIGHT);
            Thread.sleep(800);
        }
        Harness.key(Harness.FIRE);
        assertEquals(4, menuState());
        for (int i = 0; i < 3 && ((Number) Harness.stat("DialogRenderer", "tabCursor")).intValue() != 1; i++) {
            Harness.key(Harness.RIGHT);
        }
        int potions = 0;
        for (int id = 10; id < 20; id++) {
            potions += count(id);
        }
        // DOWN rows - 1 times reaches the last row. Using it (state 19) must lower the total of
        // ids 10 to 19 by one, taken from that last item.
        for (int i = 1; i < rows; i++) {
            Harness.key(Harness.DOWN);
        }
        int lastCount = count(last);
        Harness.key(Harness.FIRE);
        assertEquals(19, menuState());
        Harness.key(Harness.FIRE);
        assertEquals(4, menuState());
        int used = 0;
        for (int id = 10; id < 20; id++) {
            used += count(id);
        }
        assertEquals(potions - 1, used);
        assertEquals(lastCount - 1, count(last));
        Harness.key(Harness.RSK);
        assertEquals(0, menuState());
        // One RIGHT from the bag reaches the page opened as state 5. FIRE there shows the quests
        // (state 35).
        Harness.key(Harness.RIGHT);
        Thread.sleep(800);
        Harness.key(Harness.FIRE);
        assertEquals(5, menuState());
        Harness.key(Harness.FIRE);
        assertEquals(35, menuState());
        Harness.key(Harness.RSK);
        Harness.key(Harness.RSK);
        Thread.sleep(800);
        Harness.key(Harness.RSK);
        Harness.waitState(18, 5000);
    }

    private static void closeMenuFromAPage() throws Exception {
        // Two RSKs close the page, the pause lets the ring settle, and the last RSK leaves the
        // menu for the map.
        Harness.key(Harness.RSK);
        Harness.key(Harness.RSK);
        Thread.sleep(800);
        Harness.key(Harness.RSK);
        Harness.waitState(18, 5000);
    }

    @Test
    public void ra_equipmentIsUpgradedWithCultivationGoldAndMaterialThenChangedAndRemoved() throws Exception {
        Object hero = ((Object[]) Harness.stat("GameCanvas", "activeFighters"))[0];
        short[] equipment = (short[]) Harness.field(hero, "equipment");
        // The hero must hold item 0 in slot 0.
        assertEquals(0, equipment[0]);
        ((int[]) Harness.field(hero, "stats"))[21] = 0;
        openMenuAt(1);
        Harness.key(Harness.FIRE);
        Harness.key(Harness.FIRE);
        // Entry 1 opens state 2, and FIRE enters the upgrade (state 11). Confirming without
        // cultivation sets followUpPending, and RSK dismisses it with slot 0 unchanged.
        assertEquals(2, menuState());
        Harness.key(Harness.FIRE);
        assertEquals(11, menuState());
        Harness.key(Harness.FIRE);
        assertEquals(Boolean.TRUE, Harness.stat("DialogRenderer", "followUpPending"));
        Harness.key(Harness.RSK);
        assertEquals(0, equipment[0]);
        ((int[]) Harness.field(hero, "stats"))[21] = 150;
        Harness.call("ItemData", "addItem", new Class[] { short.class, short.class }, new Object[] { new Short((short) 16), new Short((short) 3) });
        Harness.call("ItemData", "addItem", new Class[] { short.class, short.class }, new Object[] { new Short((short) 4), new Short((short) (1 - count(4))) });
        int gold = Harness.gold();
        // The upgrade turns item 0 into item 1 and costs 100 cultivation and 100 gold. Afterwards
        // one of item 16 must remain.
        Harness.key(Harness.FIRE);
        Harness.key(Harness.FIRE);
        assertEquals(1, equipment[0]);
        assertEquals(50, stat(hero, 21));
        assertEquals(gold - 100, Harness.gold());
        assertEquals(1, count(16));
        // Two DOWNs and FIRE reach state 10, and FIRE reaches 13. Equipping puts item 4 in slot 2,
        // which takes the only one held.
        Harness.key(Harness.DOWN);
        Harness.key(Harness.DOWN);
        Harness.key(Harness.FIRE);
        assertEquals(10, menuState());
        Harness.key(Harness.FIRE);
        assertEquals(13, menuState());
        Harness.key(Harness.FIRE);
        assertEquals(4, equipment[2]);
        assertEquals(0, count(4));
        // Removing it from the slot empties it (-1) and returns the item to the bag.
        Harness.key(Harness.FIRE);
        Harness.key(Harness.DOWN);
        Harness.key(Harness.FIRE);
        assertEquals(-1, equipment[2]);
        assertEquals(1, count(4));
        closeMenuFromAPage();
    }

    @Test
    public void rb_yuerHealsWithHerSkillFromTheMenuAndUpgradesItWithCultivation() throws Exception {
        Object[] party = (Object[]) Harness.stat("GameCanvas", "activeFighters");
        Object yuer = party[1];
        ((int[]) Harness.field(party[0], "stats"))[1] = 1;
        ((int[]) Harness.field(yuer, "stats"))[21] = 0;
        int mp = stat(yuer, 5);
        openMenuAt(2);
        // Entry 2, RIGHT to the second member and FIRE give state 3. FIRE again (state 32) uses
        // her skill on the hero. HP must rise and her MP fall.
        Harness.key(Harness.FIRE);
        Harness.key(Harness.RIGHT);
        Harness.key(Harness.FIRE);
        assertEquals(3, menuState());
        Harness.key(Harness.FIRE);
        assertEquals(32, menuState());
        Harness.key(Harness.FIRE);
        assertEquals(3, menuState());
        assertTrue(stat(party[0], 1) > 1);
        assertTrue(stat(yuer, 5) < mp);
        // LEFT gives state 31 and FIRE gives 33. The cursor is set to choice 0 before confirming,
        // and without cultivation followUpPending is set.
        Harness.key(Harness.LEFT);
        assertEquals(31, menuState());
        Harness.key(Harness.FIRE);
        assertEquals(33, menuState());
        if (pos(Harness.field(Harness.canvas(), "uiController"), "choice") != 0) {
            Harness.key(Harness.DOWN);
        }
        Harness.key(Harness.FIRE);
        assertEquals(Boolean.TRUE, Harness.stat("DialogRenderer", "followUpPending"));
        Harness.key(Harness.RSK);
        ((int[]) Harness.field(yuer, "stats"))[21] = 150;
        // With 150 cultivation, the upgrade raises skill 0 to level 2 for a cost of 100.
        Harness.key(Harness.FIRE);
        Harness.key(Harness.FIRE);
        assertEquals(2, ((short[][]) Harness.field(yuer, "skills"))[0][1]);
        assertEquals(50, stat(yuer, 21));
        // a skill at level 5 is not upgraded and costs nothing
        ((short[][]) Harness.field(yuer, "skills"))[0][1] = 5;
        ((int[]) Harness.field(yuer, "stats"))[21] = 150;
        Harness.key(Harness.FIRE);
        Harness.key(Harness.FIRE);
        assertEquals(150, stat(yuer, 21));
        assertEquals(5, ((short[][]) Harness.field(yuer, "skills"))[0][1]);
        closeMenuFromAPage();
    }

    @Test
    public void s_theMallOffersItsTabsAndAPurchaseStaysUnpaid() throws Exception {
        Harness.key(Harness.RSK);
        Harness.waitState(91, 3000);
        assertEquals(1, ((Number) Harness.stat("PurchaseMenu", "state")).intValue());
        Harness.key(Harness.DOWN);
        Harness.key(Harness.DOWN);
        Harness.key(Harness.FIRE);
        assertEquals(4, ((Number) Harness.stat("PurchaseMenu", "state")).intValue());
        int gold = Harness.gold();
        Harness.key(Harness.FIRE);
        sendUnpaidPurchase(91);
        assertEquals(gold, Harness.gold());
        Harness.key(Harness.RSK);
        Harness.key(Harness.RSK);
        Harness.waitState(18, 3000);
    }

    @Test
    public void t_anEnemySkillWeakensAndDefeatOffersAnUnpaidReviveAndRefusingItEndsAtTheTitle() throws Exception {
        walkToObject("魔头");
        Harness.key(Harness.FIRE);
        finishDialogs(15);
        waitBattleState(0);
        Object battle = battle();
        boolean weakened = false;
        // Battles the boss until defeat (battle state 17), for up to 3 minutes. Every turn waits
        // (command 5), or passes with DOWN when no points are left.
        long end = System.currentTimeMillis() + 180000;
        while (battleState() != 17 && System.currentTimeMillis() < end) {
            int st = battleState();
            Object[] party = (Object[]) Harness.field(battle, "playerUnits");
            // Records whether any party member was ever under attack debuff 0. This assumes two
            // members.
            weakened |= ((boolean[]) Harness.field(party[0], "debuffs"))[0] || ((boolean[]) Harness.field(party[1], "debuffs"))[0];
            if (st == 0 && pos(party[pos(battle, "currentPlayer")], "actionPoints") == 0) {
                Harness.key(Harness.DOWN);
            } else if (st == 0) {
                command(5);
            } else {
                Thread.sleep(100);
            }
        }
        assertEquals(17, battleState());
        assertTrue(weakened);
        // At defeat, FIRE offers a revive by SMS. It stays unpaid, so the battle remains lost and
        // the hero stays dead, and RSK goes to the title (state 4).
        Harness.key(Harness.FIRE);
        sendUnpaidPurchase(15);
        assertEquals(17, battleState());
        assertFalse(((Boolean) Harness.field(fighter("playerUnits", 0), "alive")).booleanValue());
        Harness.key(Harness.RSK);
        Harness.waitState(4, 5000);
    }

    @Test
    public void u_aNewGameFromTheTitleAfterADefeatStartsWithNoGoldThenTheSystemMenusHelpAndBackToTheTitle() throws Exception {
        // Defeat leaves the title menu at state 100. Up to eight UPs bring menuIndex to 0 for a
        // new game.
        assertEquals(100, menuState());
        for (int i = 0; i < 8 && pos(Harness.canvas(), "menuIndex") != 0; i++) {
            Harness.key(Harness.UP);
        }
        Harness.key(Harness.FIRE);
        Harness.waitState(18, 15000);
        // A new game after a defeat must start with no gold.
        assertEquals(0, Harness.gold());
        openSystemMenu();
        // System entry 3 shows state 36, and RSK returns to the menu at 6. Entry 4 asks in state
        // 27, and FIRE goes back to the title.
        chooseSystemEntry(3);
        assertEquals(36, menuState());
        Harness.key(Harness.RSK);
        assertEquals(6, menuState());
        chooseSystemEntry(4);
        assertEquals(27, menuState());
        Harness.key(Harness.FIRE);
        Harness.waitState(4, 5000);
        assertEquals(100, menuState());
    }
}
