import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The MIDlet's life: start up to the title menu, and the menu's exit entry (run last). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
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

    /** Exit (entry 7, menu 4): Back returns to the menu, Confirm ends the loop and the MIDlet. */
    @Test
    public void exitAsksThenDestroysTheMidlet() throws Exception {
        MicroEmuHarness.bootGame();
        GameMenu.selectedIndex = 7;
        MicroEmuHarness.press(MainMenuTest.FIRE);
        assertEquals(4, GameMenu.menuState);
        MicroEmuHarness.press(MainMenuTest.FIRE);
        assertEquals("back", 2, GameMenu.menuState);
        GameMenu.selectedIndex = 7;
        MicroEmuHarness.press(MainMenuTest.FIRE);
        MicroEmuHarness.press(MainMenuTest.DOWN);
        GameCanvas.instance.keyPressed(MainMenuTest.FIRE);
        MicroEmuHarness.waitFor("notifyDestroyed", 5000, new MicroEmuHarness.Condition() {
            public boolean holds() {
                return MIDletBridge.getCurrentMIDlet() != HappyFeet.instance;
            }
        });
        assertEquals(-1, GameMenu.menuState);
        assertNotSame(HappyFeet.instance, MIDletBridge.getCurrentMIDlet());
    }
}
