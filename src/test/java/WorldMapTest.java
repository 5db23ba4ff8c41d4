import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.StringItem;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.ui.CommandUI;

/**
 * World map (state 5), the pay prompts on the Save form and the continue screen (state 6), driven
 * through the running MIDlet. Records are written through GameState's own save/load code.
 */
public class WorldMapTest {
    private static final int UP = 50, LEFT = 52, FIRE = 53, RIGHT = 54, DOWN = 56, RIGHT_SOFT = -7;
    private static Billing unpaid;

    @BeforeClass
    public static void boot() throws Exception {
        MicroEmuHarness.bootGame();
        unpaid = Save.billing;
    }

    @After
    public void forgetPurchases() {
        // what a fresh run of the MIDlet starts with: nothing stored
        Save.billing = unpaid;
        Arrays.fill(Save.unlocked, false);
    }

    /** Saved records 1-4 timed: 6/4 stay within levels 1-5, 2/8 reach bonus 17 and come back. */
    @Test
    public void mapMovesBetweenUnlockedNodesAndShowsTheRecords() throws Exception {
        // totalCounts 9 leaves bonus 17 (needs 10) closed; avgPercent (80 + 90 + 100) / 18 = 15
        openMap(3, new int[] {61000, 75000, 83000, 95000}, new int[] {0, 3, 4, 2}, new int[] {0, 80, 90, 100});
        assertEquals(5, GameState.getUnlockedLevel());
        assertEquals(9, GameState.totalCounts);
        assertEquals(15, GameState.avgPercent);
        assertMarkerOn(3);

        List<String> panel = paintMap().texts;
        assertTrue(panel.toString(), panel.containsAll(Arrays.asList(GameResources.texts[20], "4", "90%", "1:23", "9", "15%")));

        move(RIGHT, 4);
        move(RIGHT, 5);
        move(RIGHT, 5); // level 6 is not unlocked
        move(LEFT, 4);
        MicroEmuHarness.frames(12); // the camera catches up with the marker
        Recorder map = paintMap();
        assertTrue(map.texts.containsAll(Arrays.asList(GameResources.texts[21], "2", "100%", "1:35")));
        assertPathsJoinUnlockedNodes(map);
        move(LEFT, 3);

        move(UP, 17);
        assertTrue(node(17).y < node(3).y);
        assertTrue(paintMap().texts.containsAll(Arrays.asList(GameResources.texts[34], "10")));
        MicroEmuHarness.press(FIRE); // below its threshold: stays closed
        MicroEmuHarness.frames(5);
        assertEquals(5, GameLoop.currentState);
        assertEquals(127, GameLoop.pendingState);
        assertSame(GameCanvas.instance, current());
        move(DOWN, 3);
    }

    /** An open dance level goes on to state 2; an open bonus level (threshold met) starts in state 1. */
    @Test
    public void openLevelsStart() throws Exception {
        openMap(1, new int[] {61000, 75000, 83000}, new int[] {0, 6, 4}, new int[] {0, 0, 0});
        assertMarkerOn(1);
        MicroEmuHarness.press(FIRE);
        MicroEmuHarness.settle();
        assertEquals(2, GameLoop.currentState);
        assertEquals(1, GameState.currentLevel);
        assertEquals("1", GameResources.currentMapName);

        openMap(2, new int[] {61000, 75000, 83000}, new int[] {0, 6, 4}, new int[] {0, 0, 0});
        move(RIGHT, 3);
        move(UP, 17);
        MicroEmuHarness.press(FIRE);
        MicroEmuHarness.settle();
        assertEquals(1, GameLoop.currentState);
        assertEquals(17, GameState.currentLevel);
        assertEquals("17", GameResources.currentMapName);
    }

    /** Each pack's first level shows its own prompt; OK (unpaid) and Cancel leave it closed. */
    @Test
    public void gatedLevelsShowTheirPromptAndStayClosed() throws Exception {
        int[] times = new int[15];
        Arrays.fill(times, 60000);
        openMap(3, times, new int[0], new int[0]);

        confirmAndExpectPrompt(1);
        answer(Save.okCommand);
        assertFalse(Save.unlocked[1]);
        move(RIGHT, 4); // the map answers keys again
        move(LEFT, 3);
        confirmAndExpectPrompt(1);
        answer(Save.cancelCommand);
        assertFalse(Save.unlocked[1]);

        int[] gates = {3, 5, 8, 11, 14};
        for (int k = 2; k <= 5; k++) {
            for (int level = gates[k - 2] + 1; level <= gates[k - 1]; level++) {
                move(RIGHT, level);
            }
            confirmAndExpectPrompt(k);
            answer(Save.cancelCommand);
        }
        assertEquals("[false, false, false, false, false, false]", Arrays.toString(Save.unlocked));
    }

    /** With the stand-in set to paid (test code only), OK unlocks the pack and the level starts. */
    @Test
    public void gatedLevelStartsOncePaid() throws Exception {
        openMap(3, new int[] {61000, 75000}, new int[0], new int[0]);
        Save.billing = new Billing() {
            public boolean charge(int item) {
                return true;
            }
        };
        confirmAndExpectPrompt(1);
        answer(Save.okCommand);
        assertTrue(Save.unlocked[1]);
        assertEquals(5, GameLoop.currentState);
        MicroEmuHarness.press(FIRE);
        MicroEmuHarness.settle();
        assertEquals(1, GameLoop.currentState);
        assertEquals("3", GameResources.currentMapName);
    }

    /** After a declined prompt, a call during the fade into a level opens the pause menu on return. */
    @Test
    public void callDuringTheFadeAfterAPromptOpensThePauseMenu() throws Exception {
        openMap(3, new int[] {61000, 75000}, new int[0], new int[0]);
        confirmAndExpectPrompt(1);
        answer(Save.cancelCommand);
        move(LEFT, 2);
        MicroEmuHarness.press(FIRE);
        MicroEmuHarness.waitFor("the fade", 5000, new MicroEmuHarness.Condition() {
            public boolean holds() {
                return Transition.phase != 0;
            }
        });
        MicroEmuHarness.call("canvas hidden", new MicroEmuHarness.Condition() {
            public boolean holds() {
                return GameLoop.gamePaused && !GameCanvas.instance.isShown();
            }
        });
        MicroEmuHarness.frames(3);
        assertTrue(GameMenu.menuOpen);
        assertEquals(5, GameMenu.menuState);
        MicroEmuHarness.press(FIRE);
        MicroEmuHarness.settle();
        assertEquals(1, GameLoop.currentState);
        assertEquals("2", GameResources.currentMapName);
    }

    /**
     * A real game over leads to state 6. Back to the map without the revive offer, a confirmed level
     * leads to state 6 again; once 5 has shown the offer and it was declined, the level starts.
     */
    @Test
    public void continueScreenAfterGameOver() throws Exception {
        openMap(2, new int[] {61000}, new int[0], new int[0]);
        MicroEmuHarness.press(FIRE);
        MicroEmuHarness.settle();
        assertEquals("2", GameResources.currentMapName);
        loseAllLives();
        MicroEmuHarness.settle();
        assertEquals(6, GameLoop.currentState);

        MicroEmuHarness.press(RIGHT_SOFT); // no offer shown yet
        waitForRestingMap();
        assertEquals("w", GameResources.currentMapName);
        assertMarkerOn(2);
        MicroEmuHarness.press(FIRE);
        MicroEmuHarness.settle();
        assertEquals(6, GameLoop.currentState);
        assertEquals(5, GameLoop.previousState);
        assertEquals("w", GameResources.currentMapName);

        MicroEmuHarness.press(FIRE);
        MicroEmuHarness.waitForSaveForm();
        assertPrompt(0);
        answer(Save.okCommand); // unpaid
        assertEquals(6, GameLoop.currentState);
        assertFalse(Save.unlocked[0]);

        MicroEmuHarness.press(RIGHT_SOFT);
        waitForRestingMap();
        assertMarkerOn(2);
        MicroEmuHarness.press(FIRE);
        MicroEmuHarness.settle();
        assertEquals(1, GameLoop.currentState);
        assertEquals(2, GameState.currentLevel);
        assertEquals("2", GameResources.currentMapName);
    }

    // ---------------------------------------------------------------------------------------------

    /** From wherever the game is, back to the title (as the pause menu's quit does), then Start. */
    private static void openMap(int level, int[] times, int[] counts, int[] pages) throws Exception {
        if (GameLoop.currentState != 7) {
            GameMenu.menuOpen = false;
            GameMenu.menuState = 2;
            GameLoop.gamePaused = false;
            GameMenu.selectedIndex = 0;
            GameLoop.changeState((byte) 7, true);
        }
        MicroEmuHarness.bootGame(); // waits for the title menu
        for (int i = 0; i < 21; i++) {
            GameState.bestTimes[i] = i < times.length ? times[i] : 0;
            GameState.bestCounts[i] = i < counts.length ? counts[i] : 0;
            GameState.bestPercents[i] = i < pages.length ? pages[i] : 0;
            GameState.bestScores[i] = 0;
        }
        GameState.currentLevel = level;
        GameState.saveData();
        GameState.loadData(); // also sums totalCounts and avgPercent
        MicroEmuHarness.press(FIRE); // main menu entry 0: Start
        waitForRestingMap();
        assertEquals(level, LevelMapScreen.selectedLevel);
    }

    private static void waitForRestingMap() throws InterruptedException {
        MicroEmuHarness.waitFor("the map taking keys", 10000, new MicroEmuHarness.Condition() {
            public boolean holds() {
                return GameLoop.currentState == 5 && GameLoop.pendingState == 127 && Transition.counters[0] > 15
                        && LevelMapScreen.moveStep == 11 && !GameLoop.gamePaused && !GameMenu.menuOpen;
            }
        });
        MicroEmuHarness.frames(2);
    }

    private static void move(int key, final int expectedLevel) throws InterruptedException {
        MicroEmuHarness.press(key);
        MicroEmuHarness.waitFor("marker resting", 5000, new MicroEmuHarness.Condition() {
            public boolean holds() {
                return LevelMapScreen.moveStep == 11;
            }
        });
        MicroEmuHarness.frames(2);
        assertMarkerOn(expectedLevel);
    }

    private static GameObject node(int level) {
        for (int i = 0; i < GameObject.count; i++) {
            GameObject node = GameObject.pool[i];
            if ((node.type == 27 || node.type == 28 || node.type == 29) && node.bounds[0] == level) {
                return node;
            }
        }
        throw new AssertionError("no node for level " + level);
    }

    private static void assertMarkerOn(int level) {
        assertEquals(level, LevelMapScreen.selectedLevel);
        GameObject marker = GameObject.pool[LevelMapScreen.markerIndex];
        assertEquals(122, marker.type);
        assertEquals(node(level).x, LevelMapScreen.toX);
        assertEquals(node(level).y, LevelMapScreen.toY);
        // the last step scales by 255/256, so the marker rests up to a pixel short of the node
        assertEquals(node(level).x, marker.x, 255);
        assertEquals(node(level).y, marker.y, 255);
    }

    private static Displayable current() {
        return Display.getDisplay(HappyFeet.instance).getCurrent();
    }

    private static void confirmAndExpectPrompt(int promptIndex) throws InterruptedException {
        MicroEmuHarness.press(FIRE);
        MicroEmuHarness.waitForSaveForm();
        assertPrompt(promptIndex);
        assertEquals(5, GameLoop.currentState);
        assertEquals(127, GameLoop.pendingState);
        // hideNotify paused the map and opened its pause menu; answer() checks that both are gone
        MicroEmuHarness.waitFor("hideNotify", 5000, new MicroEmuHarness.Condition() {
            public boolean holds() {
                return GameLoop.gamePaused && GameMenu.menuOpen;
            }
        });
    }

    private static void assertPrompt(int promptIndex) {
        assertEquals(promptIndex, Save.promptIndex);
        assertEquals(1, GameLoop.save.size());
        assertEquals(GameLoop.payPrompts[promptIndex], ((StringItem) GameLoop.save.get(0)).getText());
        List<Command> commands = new ArrayList<Command>();
        for (Object ui : (Vector<?>) MicroEmuHarness.displayAccess().getCurrentUI().getCommandsUI()) {
            commands.add(((CommandUI) ui).getCommand());
        }
        assertEquals(Arrays.asList(Save.okCommand, Save.cancelCommand), commands);
    }

    /** Answers the Save form and checks the game screen it returns to. */
    private static void answer(Command command) throws InterruptedException {
        int state = GameLoop.currentState;
        MicroEmuHarness.answer(command);
        // back on the same screen, unpaused, no pause menu reopened by showNotify
        assertEquals(state, GameLoop.currentState);
        assertFalse(GameLoop.gamePaused);
        assertFalse(GameMenu.menuOpen);
    }

    /** Runs right through level 2, jumping when blocked, until the last life is gone. */
    private static void loseAllLives() throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        int lastX = Integer.MIN_VALUE;
        while (GameLoop.currentState == 1 && System.currentTimeMillis() < end) {
            int x = Player.player.x;
            if (x == lastX && Player.mode != 4) {
                MicroEmuHarness.hold(UP, 3);
            } else {
                GameCanvas.instance.keyPressed(RIGHT);
                MicroEmuHarness.frames(1);
            }
            lastX = x;
        }
        GameCanvas.instance.keyReleased(RIGHT);
    }

    // ---------------------------------------------------------------------------------------------

    static final class Recorder extends Graphics {
        final List<String> texts = new ArrayList<String>();
        final List<int[]> lines = new ArrayList<int[]>();
        final List<int[]> nodes = new ArrayList<int[]>();

        public void drawString(String text, int x, int y, int anchor) {
            texts.add(text);
        }

        public void drawLine(int x1, int y1, int x2, int y2) {
            lines.add(new int[] {x1, y1, x2, y2});
        }

        // the rest draws nothing (the base class only throws)
        public void setClip(int x, int y, int width, int height) {
        }

        public void clipRect(int x, int y, int width, int height) {
        }

        public void setColor(int rgb) {
        }

        public void setColor(int red, int green, int blue) {
        }

        public void setFont(javax.microedition.lcdui.Font font) {
        }

        public void drawImage(javax.microedition.lcdui.Image image, int x, int y, int anchor) {
        }

        public void drawRegion(javax.microedition.lcdui.Image image, int sx, int sy, int w, int h, int transform, int x,
                int y, int anchor) {
        }

        public void fillRect(int x, int y, int width, int height) {
        }

        public void drawRect(int x, int y, int width, int height) {
        }

        public void fillArc(int x, int y, int width, int height, int start, int arc) {
        }

        public void drawRGB(int[] rgb, int offset, int scanlength, int x, int y, int width, int height, boolean alpha) {
        }
    }

    /** Paints the map on the event thread into a recorder, like a repaint of state 5. */
    private static Recorder paintMap() throws InterruptedException {
        final Recorder recorder = new Recorder();
        final CountDownLatch done = new CountDownLatch(1);
        MicroEmuHarness.displayAccess().getDisplay().callSerially(new Runnable() {
            public void run() {
                LevelMapScreen.paint(recorder);
                for (int level = 1; level <= 21; level++) {
                    GameObject node = node(level);
                    recorder.nodes.add(new int[] {Camera.toScreenX(node.x + 2048), Camera.toScreenY(node.y + 2048)});
                }
                done.countDown();
            }
        });
        assertTrue(done.await(5, TimeUnit.SECONDS));
        return recorder;
    }

    /** With levels 1-5 unlocked and the marker on 4: dashes lie on 1-2 .. 4-5 and 3-17 only. */
    private static void assertPathsJoinUnlockedNodes(Recorder map) {
        List<int[]> nodes = map.nodes;
        int[][] joins = {{1, 2}, {2, 3}, {3, 4}, {4, 5}, {3, 17}};
        int[] dashesOn = new int[joins.length];
        for (int[] dash : map.lines) {
            boolean onPath = false;
            for (int j = 0; j < joins.length; j++) {
                int[] a = nodes.get(joins[j][0] - 1);
                int[] b = nodes.get(joins[j][1] - 1);
                if (near(dash[0], dash[1], a, b) && near(dash[2], dash[3], a, b)) {
                    dashesOn[j]++;
                    onPath = true;
                    break;
                }
            }
            assertTrue("dash off the unlocked paths: " + Arrays.toString(dash), onPath);
        }
        assertTrue(Arrays.toString(dashesOn), dashesOn[3] > 5 && dashesOn[4] > 5);
    }

    /** Within 3 pixels of the segment a-b. */
    private static boolean near(int x, int y, int[] a, int[] b) {
        double dx = b[0] - a[0], dy = b[1] - a[1];
        double t = Math.max(0, Math.min(1, ((x - a[0]) * dx + (y - a[1]) * dy) / (dx * dx + dy * dy)));
        return Math.hypot(a[0] + t * dx - x, a[1] + t * dy - y) <= 3;
    }
}
