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

    private static void hold(int key, long ms) throws Exception {
        Harness.press(key);
        Thread.sleep(ms);
        Harness.release(key);
        Thread.sleep(200);
    }

    @Test
    public void a_startsAtMusicPromptThenTitleMenuHelpAboutExitThenNewGameReachesMapAndHeroWalks() throws Exception {
        Harness.start();
        Harness.key(Harness.RSK);
        Harness.waitState(4, 5000);
        assertEquals(100, ((Number) Harness.stat("DialogRenderer", "state")).intValue());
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
        for (int i = 0; i < 5; i++) {
            Harness.key(Harness.UP);
        }
        Harness.key(Harness.FIRE);
        Harness.waitState(18, 15000);
        assertNotNull(Harness.field(Harness.canvas(), "actionMap"));
        assertEquals("/action/lingyinxi.m", Harness.stat("GameCanvas", "mapName"));
        int x = heroX();
        hold(Harness.RIGHT, 1000);
        assertTrue(heroX() > x);
    }

    @Test
    public void b_fireBesideAnNpcRunsItsDialogue() throws Exception {
        hold(Harness.UP, 400);
        hold(Harness.RIGHT, 2000);
        Harness.key(Harness.FIRE);
        Harness.waitState(10, 5000);
        assertEquals("村长", Harness.field(Harness.canvas(), "subtitleText"));
        for (int i = 0; i < 6 && Harness.state() != 18; i++) {
            Harness.key(Harness.FIRE);
        }
        Harness.waitState(18, 5000);
    }

    @Test
    public void c_softKeysOpenTheMenuAndTheShopAndGoBack() throws Exception {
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
        Harness.key('m');
        Harness.waitState(30, 3000);
        Harness.key(Harness.FIRE);
        Harness.waitState(90, 3000);
        Harness.key(Harness.FIRE);
        Thread.sleep(500);
        Harness.key(Harness.FIRE);
        Harness.waitState(18, 3000);
        assertFalse(((Boolean) Harness.stat("GameCanvas", "actionReady")).booleanValue());
        assertFalse(((Boolean) Harness.stat("GameCanvas", "fightFlag")).booleanValue());
    }

    @Test
    public void e_aMonsterThatTouchesTheHeroStartsABattle() throws Exception {
        long end = System.currentTimeMillis() + 20000;
        for (int i = 0; Harness.state() == 18 && System.currentTimeMillis() < end; i++) {
            hold(i % 3 == 2 ? Harness.DOWN : Harness.RIGHT, 600);
        }
        Harness.waitState(15, 8000);
        Object battle = Harness.field(Harness.canvas(), "fightController");
        Object[] enemies = (Object[]) Harness.field(battle, "enemyUnits");
        assertTrue(enemies.length > 0);
        assertEquals(Boolean.TRUE, Harness.field(Harness.canvas(), "heroCollision"));
    }

    private static int battleState() throws Exception {
        return ((Number) Harness.field(Harness.field(Harness.canvas(), "fightController"), "state")).intValue();
    }

    @Test
    public void f_attackingAndWaitingWinsTheBattleWithRewardsAndBackToTheMap() throws Exception {
        Object battle = Harness.field(Harness.canvas(), "fightController");
        Object hero = ((Object[]) Harness.field(battle, "playerUnits"))[0];
        int exp = ((int[]) Harness.field(hero, "stats"))[18];
        int gold = Harness.gold();
        long end = System.currentTimeMillis() + 90000;
        while (Harness.state() == 15 && System.currentTimeMillis() < end) {
            int st = battleState();
            if (st == 1 && ((Number) Harness.field(hero, "actionPoints")).intValue() < 30) {
                Harness.key(Harness.RIGHT);
            }
            if (st == 0 || st == 1 || st == 2 || st >= 16) {
                Harness.key(Harness.FIRE);
            } else {
                Thread.sleep(100);
            }
        }
        Harness.waitState(18, 3000);
        assertTrue(((int[]) Harness.field(hero, "stats"))[18] > exp);
        assertTrue(Harness.gold() > gold);
        assertEquals(4, ((Number) Harness.field(Harness.object("野猪"), "state")).intValue());
    }
}
