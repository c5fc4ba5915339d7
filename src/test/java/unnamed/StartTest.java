package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void startsAtMusicPromptThenTitleMenuThenNewGameReachesMapAndHeroWalks() throws Exception {
        Harness.start();
        Harness.key(Harness.RSK);
        Harness.waitState(4, 5000);
        assertEquals(100, ((Number) Harness.stat("DialogRenderer", "state")).intValue());
        Harness.key(Harness.FIRE);
        Harness.waitState(18, 15000);
        Object map = Harness.field(Harness.canvas(), "actionMap");
        assertNotNull(map);
        assertEquals("/action/lingyinxi.m", Harness.stat("GameCanvas", "mapName"));
        Object hero = Harness.stat("GameCanvas", "hero");
        int x = ((Number) Harness.field(hero, "posX")).intValue();
        Harness.press(Harness.RIGHT);
        Thread.sleep(1000);
        Harness.release(Harness.RIGHT);
        assertTrue(((Number) Harness.field(hero, "posX")).intValue() > x);
    }
}
