import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The dance levels 1, 11 and 16 (game state 2, LevelController), played with keys on the running
 * MIDlet from the world map: the player watches the current lane (LevelController.playerLane)
 * and presses the key of its letter, or a wrong one. The methods share one booted game and run in
 * name order, so the records of earlier wins are known.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DanceLevelTest {

    private static final int RIGHT_SOFT = -7;

    /** Texts of the tutorial panels in the order they opened, and the stage each opened at. */
    private static final List<String> panels = new ArrayList<String>();
    private static final List<Integer> panelStages = new ArrayList<Integer>();
    /** Global lives lost on wrong keys pressed on a flashing lane. */
    private static int livesLostOnFlashingLanes;

    @BeforeClass
    public static void boot() throws Exception {
        MicroEmuHarness.bootGame();
    }

    /**
     * Level 1: the tutorial panels show texts 41, 44, 47, 50 and 48 as stages 0 to 4 begin, the
     * lanes stand still under each panel, and the level ends after the fifth stage; the results
     * record it and unlock level 2. The three type-17 actors sit in sprite slots 8, 9 and 10.
     */
    @Test
    public void danceLevel1TutorialShowsItsPanelsAtTheirStagesAndEndsAfterTheFifth() throws Exception {
        enterLevel(1);
        int[] babies = {LevelController.spriteIndex[8], LevelController.spriteIndex[9], LevelController.spriteIndex[10]};
        for (int i = 0; i < 3; i++) {
            assertEquals("slot " + (8 + i), 17, GameObject.pool[babies[i]].type);
        }
        assertTrue(babies[0] != babies[1] && babies[1] != babies[2] && babies[0] != babies[2]);
        assertEquals(116, GameObject.pool[LevelController.spriteIndex[7]].type);

        panels.clear();
        panelStages.clear();
        playUntil("level 1 won", 90000, true, new MicroEmuHarness.Condition() {
            public boolean holds() {
                return LevelController.livesLeft == 0 && !LevelController.running;
            }
        });
        assertEquals(panels.toString(), 5, panels.size());
        assertSame(GameResources.texts[41], panels.get(0));
        assertSame(GameResources.texts[44], panels.get(1));
        assertSame(GameResources.texts[47], panels.get(2));
        assertSame(GameResources.texts[50], panels.get(3));
        assertSame(GameResources.texts[48], panels.get(4));
        for (int stage = 0; stage < 5; stage++) {
            assertEquals(Integer.valueOf(stage), panelStages.get(stage));
        }
        assertEquals(5, LevelController.stepIndex);
        assertEquals(3, GameState.getLives());
        finishAndConfirm(1, 5);
        assertTrue(GameState.bestTimes[0] > 0);
        assertEquals(2, GameState.getUnlockedLevel());
    }

    /**
     * Levels 11 and 16 are won with the right keys. A pause with the right soft key in the middle
     * of level 11 holds the lanes, and resuming continues them from the same lane. Level 11's
     * results unlock level 12 and lead to the map; level 16's lead to the title menu, which keeps
     * the records.
     */
    @Test
    public void danceLevels11And16AreWonWithTheRightKeys() throws Exception {
        enterLevel(11);
        playUntil("the empty lane 5 of level 11", 20000, true, new MicroEmuHarness.Condition() {
            public boolean holds() {
                return LevelController.playerLane == 5;
            }
        });
        MicroEmuHarness.press(RIGHT_SOFT);
        assertTrue(GameLoop.gamePaused);
        assertTrue(GameMenu.menuOpen);
        assertEquals(5, GameMenu.menuState);
        assertFalse(LevelController.running);
        int lane = LevelController.playerLane;
        int[] states = LevelController.laneState.clone();
        int[] flags = LevelController.laneFlag.clone();
        int[] xs = LevelController.laneX.clone();
        MicroEmuHarness.frames(32);
        assertEquals(lane, LevelController.playerLane);
        assertEquals(xs[lane], LevelController.laneX[lane]);
        MicroEmuHarness.press(RIGHT_SOFT);
        assertFalse(GameLoop.gamePaused);
        assertFalse(GameMenu.menuOpen);
        assertTrue(LevelController.running);
        // The tick overdue from the pause comes at once, and only one.
        assertEquals(lane + 1, LevelController.playerLane);
        assertEquals(xs[lane] - 34, LevelController.laneX[lane]);
        for (int i = lane + 1; i < states.length; i++) {
            assertEquals("lane " + i, states[i], LevelController.laneState[i]);
            assertEquals("lane " + i, flags[i], LevelController.laneFlag[i]);
        }
        playUntil("level 11 won", 40000, true, new MicroEmuHarness.Condition() {
            public boolean holds() {
                return LevelController.livesLeft == 0 && !LevelController.running;
            }
        });
        assertEquals(3, GameState.getLives());
        finishAndConfirm(11, 5);
        assertTrue(GameState.bestTimes[10] > 0);
        assertEquals(12, GameState.getUnlockedLevel());

        enterLevel(16);
        playUntil("level 16 won", 40000, true, new MicroEmuHarness.Condition() {
            public boolean holds() {
                return LevelController.livesLeft == 0 && !LevelController.running;
            }
        });
        assertEquals(3, GameState.getLives());
        finishAndConfirm(16, 7);
        MicroEmuHarness.frames(5);
        assertTrue(GameMenu.menuOpen);
        assertEquals(2, GameMenu.menuState);
        assertTrue(GameState.bestTimes[15] > 0);
        assertTrue(GameState.bestTimes[10] > 0);
        assertEquals(16, GameState.getUnlockedLevel());
    }

    /**
     * Wrong keys on every lane: every third miss adds a flashing block, and each flashing lane
     * missed costs a global life. With all three gone, 5 restarts the level from its file, and
     * the right soft key goes back to the map.
     */
    @Test
    public void losingAllLivesThenFiveRestartsAndTheRightSoftKeyGoesToTheMap() throws Exception {
        enterLevel(16);
        livesLostOnFlashingLanes = 0;
        loseAllLives();
        assertTrue(livesLostOnFlashingLanes > 0);
        assertEquals(1, countOfType(123));
        assertEquals(1, GameObject.count);
        MicroEmuHarness.press(53);
        assertEquals(2, GameLoop.currentState);
        assertTrue(LevelController.running);
        assertEquals(3, GameState.getLives());
        assertEquals(LevelController.maxLives, LevelController.livesLeft);
        assertTrue(LevelController.playerLane <= 1);
        assertEquals(1, countOfType(120));
        assertEquals(1, countOfType(108));

        loseAllLives();
        MicroEmuHarness.press(RIGHT_SOFT);
        MicroEmuHarness.settle();
        assertEquals(5, GameLoop.currentState);
        assertEquals(100, Player.player.type);
        assertEquals(3, GameState.getLives());
    }

    // ---------------------------------------------------------------------------------------

    /** From the title menu or the world map, starts a level the way LevelMapScreen does. */
    private static void enterLevel(int level) throws Exception {
        MicroEmuHarness.waitFor("title or map", 20000, new MicroEmuHarness.Condition() {
            public boolean holds() {
                return (GameLoop.currentState == 5 || GameLoop.currentState == 7) && Transition.phase == 0
                        && GameLoop.pendingState == 127;
            }
        });
        if (GameLoop.currentState == 7) {
            MicroEmuHarness.waitFor("main menu", 5000, new MicroEmuHarness.Condition() {
                public boolean holds() {
                    return GameMenu.menuOpen && GameMenu.menuState == 2 && GameMenu.selectedIndex == 0;
                }
            });
            MicroEmuHarness.press(53);
            MicroEmuHarness.settle();
        }
        assertEquals(5, GameLoop.currentState);
        GameState.currentLevel = level;
        GameLoop.changeState((byte) 1, true);
        MicroEmuHarness.waitFor("dance state", 10000, new MicroEmuHarness.Condition() {
            public boolean holds() {
                return GameLoop.currentState == 2 && GameLoop.pendingState == 127;
            }
        });
        MicroEmuHarness.frames(1);
        assertEquals(123, Player.player.type);
        assertTrue(LevelController.running);
    }

    /**
     * Waits for the "press 5" overlay of a won level, then 5 shows the results (state 10), whose
     * confirm records them and leads to state next.
     */
    private static void finishAndConfirm(int level, final int next) throws Exception {
        MicroEmuHarness.waitFor("end overlay", 5000, new MicroEmuHarness.Condition() {
            public boolean holds() {
                return LevelController.endTimer > 31;
            }
        });
        assertEquals(0, GameState.bestTimes[level - 1]);
        MicroEmuHarness.press(53);
        MicroEmuHarness.settle();
        assertEquals(10, GameLoop.currentState);
        assertTrue(GameState.hasNewRecord);
        assertTrue(GameState.levelTimeMs > 0);
        int time = GameState.levelTimeMs;
        int score = GameState.score;
        MicroEmuHarness.press(53);
        MicroEmuHarness.waitFor("state " + next, 10000, new MicroEmuHarness.Condition() {
            public boolean holds() {
                return GameLoop.currentState == next && GameLoop.pendingState == 127;
            }
        });
        assertFalse(GameState.hasNewRecord);
        assertEquals(time, GameState.bestTimes[level - 1]);
        assertEquals(score, GameState.bestScores[level - 1]);
    }

    /** Wrong keys until the global lives are gone and the end keys are taken (30 frames). */
    private static void loseAllLives() throws Exception {
        playUntil("global lives gone", 120000, false, new MicroEmuHarness.Condition() {
            public boolean holds() {
                return GameState.getLives() == 0;
            }
        });
        assertFalse(LevelController.running);
        assertTrue(LevelController.livesLeft > 0);
        MicroEmuHarness.waitFor("end keys", 5000, new MicroEmuHarness.Condition() {
            public boolean holds() {
                return LevelController.endTimer > 31;
            }
        });
        assertEquals(2, GameLoop.currentState);
    }

    /**
     * Plays like a player watching the screen: once per lane, while the lanes run and the HUD is
     * up, presses the key of the current lane's letter (or, with right false, a key that does not
     * match it), early in the lane's tick. Tutorial panels are read and closed with 5.
     */
    private static void playUntil(String what, long timeoutMs, boolean right, MicroEmuHarness.Condition done) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + ": state " + GameLoop.currentState + ", lane "
                        + LevelController.playerLane + ", livesLeft " + LevelController.livesLeft + ", lives " + GameState.getLives()
                        + ", stage " + LevelController.stepIndex);
            }
            if (GameLoop.currentState == 8 && ScrollTransition.state == 2) {
                int lane = LevelController.playerLane;
                String text = ScrollTransition.message;
                assertTrue(LevelController.transitionPending);
                assertFalse(LevelController.running);
                panels.add(text);
                panelStages.add(Integer.valueOf(LevelController.stepIndex));
                MicroEmuHarness.frames(8);
                assertEquals("lanes stand still under a panel", lane, LevelController.playerLane);
                // 5 turns a full page, and closes the panel on the last one.
                while (ScrollTransition.state == 2 && ScrollTransition.message == text) {
                    MicroEmuHarness.press(53);
                }
                continue;
            }
            int lane = LevelController.playerLane;
            long sinceTick = System.currentTimeMillis() - LevelController.lastTickTime;
            if (GameLoop.currentState == 2 && !GameLoop.gamePaused && LevelController.running && !LevelController.transitionPending
                    && LevelController.fadeLevel == 0 && LevelController.laneFlag[lane] == 0 && sinceTick < LevelController.msPerTick - 200) {
                int state = LevelController.laneState[lane];
                int livesBefore = GameState.getLives();
                int key = keyFor(state);
                if (!right) {
                    key = key == 52 ? 50 : 52;
                } else if (key == 0) {
                    Thread.sleep(5);
                    continue;
                }
                GameCanvas.instance.keyPressed(key);
                long until = System.currentTimeMillis() + 300;
                while (GameCanvas.lastKey == key && System.currentTimeMillis() < until) {
                    Thread.sleep(2);
                }
                GameCanvas.instance.keyReleased(key);
                // A hit marks the lane 1, or 3 when it completes a block and the near lanes hide.
                // Only a miss on a flashing lane (6 to 9) costs a global life.
                if (right) {
                    int flag = LevelController.laneFlag[lane];
                    assertTrue("hit on lane " + lane + ", flag " + flag, flag == 1 || flag == 3);
                } else if (GameState.getLives() < livesBefore) {
                    assertTrue("life lost on lane state " + state, state >= 6 && state <= 9);
                    livesLostOnFlashingLanes++;
                }
                continue;
            }
            Thread.sleep(5);
        }
    }

    /** The key handleKeyInput takes for a lane state, 0 for none. */
    private static int keyFor(int laneState) {
        switch (laneState) {
            case 0: case 6: case 11: case 15:
                return 52;
            case 1: case 7: case 12: case 16:
                return 50;
            case 2: case 8: case 13: case 17:
                return 54;
            case 3: case 9: case 14: case 18:
                return 56;
            default:
                return 0;
        }
    }

    private static int countOfType(int type) {
        int n = 0;
        for (int i = 0; i < GameObject.count; i++) {
            if (GameObject.pool[i].type == type) {
                n++;
            }
        }
        return n;
    }
}
