import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    /** Splash, loading screen, then the title map with the main menu open. */
    @Test
    public void bootsToTheTitleMenu() throws Exception {
        MicroEmuHarness.bootGame();
        assertEquals(7, GameLoop.currentState);
        assertTrue(GameMenu.menuOpen);
        assertEquals(2, GameMenu.menuState);
        assertEquals("t", GameResources.currentMapName);
        assertTrue(LevelRenderer.mapReady);
        assertTrue(GameCanvas.instance.isShown());
    }
}
