/*
 * Drives the title's main menu of the one booted game with device keys and checks what each entry
 * leads to: the world map, the help and about text panels, the clear-progress question, the
 * more-games request and the stored records. Before each test the game is brought back to the
 * title (state 7, menu 2) with the cursor on entry 0, so tests do not depend on one another's end
 * state. Records go through GameState.saveData and loadData into the emulator's memory record
 * store, so each check reads them back from the store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** The title's main menu (GameMenu menu 2) and what each entry does, played with keys. */
public class MainMenuTest {
    /**
     * Negative device key codes that press hands to the canvas: up, down, fire and right soft key.
     */
    static final int UP = -1, DOWN = -2, FIRE = -5, RIGHT_SOFT = -7;

    @Before
    public void atTheTitleMenu() throws Exception {
        // A test that ended on the map or a panel queues the title here; settle waits until the
        // transition finishes and the queued state is entered.
        if (MicroEmuHarness.booted() && GameLoop.currentState != 7) {
            GameLoop.changeState((byte) 7, true);
            MicroEmuHarness.settle();
        }
        // bootGame starts the emulator only on the first call; on every call it waits until the
        // title menu is open and idle.
        MicroEmuHarness.bootGame();
        MicroEmuHarness.frames(2);
        GameMenu.selectedIndex = 0;
    }

    /**
     * Presses down at most seven times; the cycle has six entries, so seven presses reach any
     * entry that is in it, and the cap stops the loop at an entry that is not, leaving the assert
     * to fail.
     */
    private static void select(int entry) throws Exception {
        for (int i = 0; i < 7 && GameMenu.selectedIndex != entry; i++) {
            MicroEmuHarness.press(DOWN);
        }
        assertEquals(entry, GameMenu.selectedIndex);
    }

    /**
     * Panel state 2 in game state 8 means the text is on screen; two more frames let the menu
     * close before the text and the menu flag are checked.
     */
    private static void waitForPanel(final String text) throws Exception {
        MicroEmuHarness.waitFor("text panel", 5000, new MicroEmuHarness.Condition() {
            public boolean holds() {
                return ScrollTransition.state == 2 && GameLoop.currentState == 8;
            }
        });
        MicroEmuHarness.frames(2);
        assertEquals(text, ScrollTransition.message);
        assertFalse(GameMenu.menuOpen);
    }

    /**
     * A down press that moves the cursor shows that the menu takes keys again after the panel has
     * closed.
     */
    private static void waitForMenuBack() throws Exception {
        MicroEmuHarness.bootGame();
        int before = GameMenu.selectedIndex;
        MicroEmuHarness.press(DOWN);
        assertTrue("the menu answers keys again", GameMenu.selectedIndex != before);
    }

    @Test
    public void navigationRunsTheCodedCycleAndTheSoftKeyShortcuts() throws Exception {
        // Starting from entry 0, down visits 8, 3, 5, 6 and 7, then wraps back to 0; up walks the
        // same cycle in reverse.
        int[] down = {8, 3, 5, 6, 7, 0};
        for (int i = 0; i < down.length; i++) {
            MicroEmuHarness.press(DOWN);
            assertEquals(down[i], GameMenu.selectedIndex);
        }
        int[] up = {7, 6, 5, 3, 8, 0};
        for (int i = 0; i < up.length; i++) {
            MicroEmuHarness.press(UP);
            assertEquals(up[i], GameMenu.selectedIndex);
        }
        MicroEmuHarness.press(RIGHT_SOFT);
        assertEquals("right soft key: exit question", 4, GameMenu.menuState);
        MicroEmuHarness.press(RIGHT_SOFT);
        assertEquals(2, GameMenu.menuState);
    }

    @Test
    public void startOpensTheWorldMap() throws Exception {
        MicroEmuHarness.press(FIRE);
        assertEquals("stripe transition", 1, Transition.phase);
        MicroEmuHarness.settle();
        assertEquals(5, GameLoop.currentState);
        assertEquals("w", GameResources.currentMapName);
        assertFalse(GameMenu.menuOpen);
    }

    @Test
    public void helpPagesForwardAndBackAndCloses() throws Exception {
        select(3);
        MicroEmuHarness.press(FIRE);
        waitForPanel(GameResources.texts[40]);
        assertEquals(GameResources.builtinTexts[0], GameResources.texts[40]);
        // textResumeIndex holds where the next page starts, so down must raise it, and up must
        // bring it back to the second page's start or below.
        assertEquals("the first page is full", 1, GameLoop.textPageFull);
        int secondPage = GameLoop.textResumeIndex;
        MicroEmuHarness.press(DOWN);
        assertTrue("8 shows the next page", GameLoop.textResumeIndex > secondPage);
        MicroEmuHarness.press(FIRE);
        MicroEmuHarness.press(UP);
        MicroEmuHarness.frames(2);
        assertTrue("2 steps back", GameLoop.textResumeIndex <= secondPage);
        MicroEmuHarness.press(RIGHT_SOFT);
        waitForMenuBack();
    }

    @Test
    public void aboutShowsItsTextAndClosesOnTheLastPage() throws Exception {
        select(5);
        MicroEmuHarness.press(FIRE);
        waitForPanel(GameResources.builtinTexts[1]);
        MicroEmuHarness.press(FIRE);
        assertEquals(0, ScrollTransition.state);
        waitForMenuBack();
    }

    @Test
    public void clearProgressCancelsOrWipesTheStore() throws Exception {
        // Non-zero records are saved first so that a wipe shows up as zeros.
        GameState.currentLevel = 4;
        GameState.bestTimes[2] = 60000;
        GameState.bestCounts[2] = 7;
        GameState.saveData();
        select(6);
        MicroEmuHarness.press(FIRE);
        assertEquals(8, GameMenu.menuState);
        // Fire on the question's default entry cancels; a down press before fire picks the wiping
        // entry.
        MicroEmuHarness.press(FIRE);
        assertEquals("cancel", 2, GameMenu.menuState);
        assertEquals(60000, GameState.bestTimes[2]);

        select(6);
        MicroEmuHarness.press(FIRE);
        MicroEmuHarness.press(DOWN);
        MicroEmuHarness.press(FIRE);
        assertEquals(2, GameMenu.menuState);
        assertFalse(GameState.hasNewRecord);
        // A memory value of 1 set before loading proves the 0 read afterwards came from the wiped
        // store.
        GameState.bestTimes[2] = 1;
        GameState.loadData();
        assertEquals("a restart shows no records", 0, GameState.bestTimes[2]);
        assertEquals(0, GameState.bestCounts[2]);
        assertEquals(0, GameState.currentLevel);
        assertEquals(1, GameState.getUnlockedLevel());
    }

    @Test
    public void moreGamesHandsTheUrlOnAndStaysWhenDeclined() throws Exception {
        select(8);
        MicroEmuHarness.press(FIRE);
        // The harness records each platform request and answers false, so the game stays on the
        // title menu.
        assertTrue(MicroEmuHarness.platformRequests.contains(GameLoop.moreGamesUrl));
        MicroEmuHarness.frames(3);
        assertEquals(7, GameLoop.currentState);
        assertEquals(2, GameMenu.menuState);
        assertTrue(GameMenu.menuOpen);
    }

    @Test
    public void recordsSurviveASaveAndReload() throws Exception {
        GameState.currentLevel = 3;
        GameState.bestTimes[1] = 45000;
        GameState.bestPercents[1] = 80;
        GameState.bestScores[20] = 1200;
        GameState.saveData();
        RecordStore store = RecordStore.openRecordStore("HF", false);
        // The "HF" store holds 86 records after a save.
        assertEquals(86, store.getNumRecords());
        store.closeRecordStore();
        GameState.currentLevel = 0;
        GameState.bestTimes[1] = 0;
        GameState.bestPercents[1] = 0;
        GameState.bestScores[20] = 0;
        GameState.loadData();
        assertEquals(3, GameState.currentLevel);
        assertEquals(45000, GameState.bestTimes[1]);
        assertEquals(80, GameState.bestPercents[1]);
        assertEquals(1200, GameState.bestScores[20]);
        assertEquals(3, GameState.getUnlockedLevel());
    }
}
