import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Plays action level 2 (game state 1) with keys. Map 2: floor top at y 240 (the standing player
 * has y 215), a one-tile block at column 23 (x 368), a pit over columns 36-38 (x 576..624), a
 * two-tile ledge, five type-7, two type-8 and one type-9 item between x 80 and 320, a type-10 enemy
 * at x 480, a type-1 platform moving right from x 912 (y 200) and a type-14 enemy at x 1200;
 * 100 columns. Some tests place the player somewhere first; the rest is keys.
 */
public class ActionLevelTest {

    private static final int LEFT = 52, RIGHT = 54, JUMP = 50, SPIN = 53, DOWN = 56, SOFT_RIGHT = -7;

    @BeforeClass
    public static void boot() throws Exception {
        MicroEmuHarness.bootGame();
    }

    @Test
    public void walksStopsAtAWallAndJumpsHigherWhenHeld() throws Exception {
        startLevel2();
        final GameObject p = Player.player;
        GameCanvas.instance.keyPressed(RIGHT);
        waitFor("the block at column 23", new MicroEmuHarness.Condition() {
            public boolean holds() {
                // walking never goes below speed 1152 (4.5 px a frame) while nothing is in the way
                return px(p.x) > 300 && p.velocityX < 1152;
            }
        });
        MicroEmuHarness.frames(4);
        // the feet (x + 8) stay short of the block at x 368
        assertTrue("at " + px(p.x), px(p.x) + 8 < 368);
        GameCanvas.instance.keyReleased(RIGHT);
        waitFor("stop", new MicroEmuHarness.Condition() {
            public boolean holds() {
                return Player.mode == 0;
            }
        });
        assertEquals(0, p.velocityX);

        int tap = jumpHeight(false);
        int held = jumpHeight(true);
        assertTrue("tap " + tap + " held " + held, tap > 24 && held > tap);

        // in the air 2 gives one air jump; held on, its glide caps the fall at 2 px a frame
        // and ends by itself
        place(200, 100);
        waitFor("falling", new MicroEmuHarness.Condition() {
            public boolean holds() {
                return Player.mode == 4;
            }
        });
        GameCanvas.instance.keyPressed(JUMP);
        waitFor("air jump", new MicroEmuHarness.Condition() {
            public boolean holds() {
                return Player.mode == 5;
            }
        });
        int fastest = 0;
        long end = System.currentTimeMillis() + 10000;
        while (Player.mode == 5 && System.currentTimeMillis() < end) {
            fastest = Math.max(fastest, p.velocityY);
            Thread.sleep(2);
        }
        assertEquals("glide over while 2 is still held", 4, Player.mode);
        assertEquals(512, fastest);
        GameCanvas.instance.keyReleased(JUMP);
        GameCanvas.instance.keyPressed(JUMP);
        while (Player.mode == 4) {
            assertTrue("a second air jump", p.velocityY >= 0);
            Thread.sleep(2);
        }
        GameCanvas.instance.keyReleased(JUMP);
        assertStandsAt(215);
    }

    @Test
    public void jumpsOverThePitAndLosesALifeFallingIn() throws Exception {
        startLevel2();
        GameObject p = Player.player;
        removeAll(10);
        place(480, 215);
        GameCanvas.instance.keyPressed(RIGHT);
        waitFor("run-up", new MicroEmuHarness.Condition() {
            public boolean holds() {
                return px(Player.player.x) >= 540;
            }
        });
        MicroEmuHarness.press(JUMP);
        waitFor("landing", new MicroEmuHarness.Condition() {
            public boolean holds() {
                return Player.mode == 0 || Player.mode == 10;
            }
        });
        assertTrue("landed at " + px(p.x), px(p.x) > 624);
        assertStandsAt(215);
        assertEquals(3, GameState.getLives());

        GameCanvas.instance.keyPressed(LEFT);
        waitFor("respawn", new MicroEmuHarness.Condition() {
            public boolean holds() {
                return GameState.getLives() == 2;
            }
        });
        GameCanvas.instance.keyReleased(LEFT);
        assertEquals(Player.spawnX, p.x);
        assertTrue(Player.hurtTimer > 0);
        assertEquals(1, GameLoop.currentState);
    }

    @Test
    public void ridesThePlatformAndDropsThroughIt() throws Exception {
        startLevel2();
        GameObject p = Player.player;
        MicroEmuHarness.press(DOWN);
        // the floor is five tiles thick: no drop
        MicroEmuHarness.frames(5);
        assertStandsAt(215);
        assertEquals(0, Player.mode);

        GameObject platform = first(1);
        place(px(platform.x) + 8, 170);
        waitFor("landing on the platform", new MicroEmuHarness.Condition() {
            public boolean holds() {
                return Player.mode == 0 && px(Player.player.y) > 175;
            }
        });
        assertStandsAt(182);
        int offset = p.x - platform.x;
        MicroEmuHarness.frames(20);
        assertTrue(GameLoop.abs(p.x - platform.x - offset) <= 1024);
        assertStandsAt(182);

        MicroEmuHarness.press(DOWN);
        waitFor("the floor below", new MicroEmuHarness.Condition() {
            public boolean holds() {
                return px(Player.player.y) > 200 && Player.mode == 0;
            }
        });
        assertStandsAt(215);
    }

    @Test
    public void collectsEachItemKind() throws Exception {
        startLevel2();
        GameState.lives = 2;
        GameCanvas.instance.keyPressed(RIGHT);
        waitFor("all items", new MicroEmuHarness.Condition() {
            public boolean holds() {
                return count(7) + count(8) + count(9) == 0;
            }
        });
        GameCanvas.instance.keyReleased(RIGHT);
        assertEquals(5, GameState.percent);
        assertEquals(2, GameState.count);
        assertEquals(3, GameState.getLives());
    }

    @Test
    public void enemiesHurtUntilTheContinueScreen() throws Exception {
        startLevel2();
        GameObject p = Player.player;
        final GameObject enemy = first(10);
        place(px(enemy.x) - 40, 215);
        GameCanvas.instance.keyPressed(RIGHT);
        waitFor("first hit", new MicroEmuHarness.Condition() {
            public boolean holds() {
                return GameState.getLives() < 3 && Player.player.velocityY < 0;
            }
        });
        assertEquals(2, GameState.getLives());
        assertTrue(Player.hurtTimer > 0);
        assertEquals(4, Player.mode);
        assertTrue("knocked back", p.velocityX < 0);
        // blinking: touching again costs nothing until hurtTimer runs out
        MicroEmuHarness.frames(20);
        assertEquals(2, GameState.getLives());

        GameState.lives = 1;
        waitFor("continue screen", new MicroEmuHarness.Condition() {
            public boolean holds() {
                return GameLoop.currentState == 6;
            }
        });
        GameCanvas.instance.keyReleased(RIGHT);
        assertTrue(GameState.getLives() <= 0);
    }

    @Test
    public void defeatsEnemiesBySpinningAndLandingOnThem() throws Exception {
        startLevel2();
        GameObject p = Player.player;
        final GameObject walker = first(10);
        place(px(walker.x), 150);
        waitFor("stomp", new MicroEmuHarness.Condition() {
            public boolean holds() {
                return walker.state == 5 && Player.player.velocityY < 0;
            }
        });
        waitFor("the walker gone", new MicroEmuHarness.Condition() {
            public boolean holds() {
                return count(10) == 0;
            }
        });

        final GameObject goon = first(14);
        place(px(goon.x) - 100, 215);
        waitFor("the walker coming", new MicroEmuHarness.Condition() {
            public boolean holds() {
                return GameLoop.abs(goon.x - Player.player.x) < (40 << 8);
            }
        });
        MicroEmuHarness.press(SPIN);
        waitFor("the walker gone", new MicroEmuHarness.Condition() {
            public boolean holds() {
                return count(14) == 0;
            }
        });
        assertEquals(3, GameState.getLives());
        assertEquals(0, Player.hurtTimer);
    }

    @Test
    public void finishingRecordsTheTimeAndUnlocksTheNextLevel() throws Exception {
        startLevel2();
        GameObject p = Player.player;
        // one count item: the results screen then shows pose 6, which handleKey has no case for
        GameState.count = 1;
        place(1540, 215);
        GameCanvas.instance.keyPressed(RIGHT);
        waitFor("results", new MicroEmuHarness.Condition() {
            public boolean holds() {
                return GameLoop.currentState == 10;
            }
        });
        GameCanvas.instance.keyReleased(RIGHT);
        MicroEmuHarness.settle();
        // without a level time the results show -:-- and keep their percent from frame to frame
        int levelTime = GameState.levelTimeMs, percent = GameState.percent;
        GameState.percent = 40;
        GameState.levelTimeMs = 0;
        MicroEmuHarness.frames(3);
        assertEquals("-:--", GameState.timeText);
        assertEquals(40, GameState.percent);
        GameState.levelTimeMs = levelTime;
        GameState.percent = percent;
        MicroEmuHarness.press(SPIN);
        MicroEmuHarness.settle();
        assertEquals(5, GameLoop.currentState);
        int time = GameState.bestTimes[1];
        assertTrue(time > 0);
        assertFalse(GameState.hasNewRecord);
        assertEquals(3, GameState.getUnlockedLevel());
        GameState.bestTimes[1] = 0;
        GameState.loadData();
        assertEquals(time, GameState.bestTimes[1]);
        MicroEmuHarness.press(RIGHT);
        waitFor("marker on level 3", new MicroEmuHarness.Condition() {
            public boolean holds() {
                return LevelMapScreen.selectedLevel == 3;
            }
        });

        // back in the level, the results pose is gone and the keys work again
        startLevel2();
        int x = p.x;
        MicroEmuHarness.hold(RIGHT, 6);
        assertTrue(p.x > x);
    }

    @Test
    public void smokeStaysWhereAShotLeavesIt() throws Exception {
        // on the map nothing else updates or draws particles
        leaveLevel2ForTheMap();
        GameObject shot = new GameObject();
        shot.x = Camera.x;
        shot.y = Camera.y;
        // a shot that hits a wall bursts; once the burst has fallen away, the next shot's smoke
        // takes the same slot
        ParticleSystem.spawnBurst(4, shot.x, shot.y, 20, 16777215);
        while (ParticleSystem.count > 0) {
            ParticleSystem.update();
        }
        ParticleSystem.spawnSmoke(shot);
        int y = smokeY();
        ParticleSystem.update();
        ParticleSystem.update();
        assertEquals(y, smokeY());
    }

    /** Screen y of the first particle, from the clip its drawing sets. */
    private static int smokeY() {
        final int[] clipY = new int[1];
        ParticleSystem.draw(new Graphics() {
            public void setClip(int x, int y, int width, int height) {
                clipY[0] = y;
            }

            public void drawImage(Image image, int x, int y, int anchor) {
            }
        });
        return clipY[0];
    }

    @Test
    public void pausesResumesAndLeavesThroughThePauseMenu() throws Exception {
        startLevel2();
        GameObject p = Player.player;
        MicroEmuHarness.hold(SOFT_RIGHT, 5);
        assertTrue(GameMenu.menuOpen);
        assertEquals(5, GameMenu.menuState);
        assertTrue(GameLoop.gamePaused);
        long elapsed = GameState.elapsedTime;
        int x = p.x;
        MicroEmuHarness.hold(RIGHT, 6);
        Thread.sleep(1000);
        assertEquals(x, p.x);

        MicroEmuHarness.hold(SOFT_RIGHT, 5);
        assertFalse(GameMenu.menuOpen);
        assertFalse(GameLoop.gamePaused);
        MicroEmuHarness.hold(RIGHT, 6);
        assertTrue(p.x > x);
        assertTrue("the timer skips the pause", GameState.elapsedTime < elapsed + 1000);

        // a call: the canvas is hidden and shown again, the pause menu stays open
        MicroEmuHarness.call("pause on hide", new MicroEmuHarness.Condition() {
            public boolean holds() {
                return GameLoop.gamePaused && GameMenu.menuOpen && GameMenu.menuState == 5;
            }
        });
        MicroEmuHarness.frames(3);
        assertTrue(GameMenu.menuOpen);
        assertTrue(GameLoop.gamePaused);

        // quit asks first (menu 6): back, then confirm, which goes to the title
        MicroEmuHarness.press(DOWN);
        MicroEmuHarness.press(DOWN);
        MicroEmuHarness.press(SPIN);
        assertEquals(6, GameMenu.menuState);
        MicroEmuHarness.press(SPIN);
        assertEquals(5, GameMenu.menuState);
        MicroEmuHarness.press(DOWN);
        MicroEmuHarness.press(DOWN);
        MicroEmuHarness.press(SPIN);
        MicroEmuHarness.press(DOWN);
        MicroEmuHarness.press(SPIN);
        MicroEmuHarness.settle();
        assertEquals(7, GameLoop.currentState);
        assertEquals(2, GameMenu.menuState);

        leaveLevel2ForTheMap();
        assertFalse(GameMenu.menuOpen);
    }

    /** Starts level 2, then takes the pause menu's map entry back to the world map. */
    private static void leaveLevel2ForTheMap() throws InterruptedException {
        startLevel2();
        MicroEmuHarness.hold(SOFT_RIGHT, 5);
        MicroEmuHarness.press(DOWN);
        MicroEmuHarness.press(SPIN);
        MicroEmuHarness.settle();
        assertEquals(5, GameLoop.currentState);
    }

    /** From wherever the game is, with keys, to the start of level 2 (3 lives, spawn point). */
    private static void startLevel2() throws InterruptedException {
        for (int i = 0; i < 12; i++) {
            MicroEmuHarness.settle();
            switch (GameLoop.currentState) {
                case 7:
                    GameState.currentLevel = 2;
                    MicroEmuHarness.press(SPIN);
                    break;
                case 5:
                    if (LevelMapScreen.selectedLevel != 2) {
                        MicroEmuHarness.press(LevelMapScreen.selectedLevel > 2 ? LEFT : RIGHT);
                        MicroEmuHarness.frames(12);
                        break;
                    }
                    MicroEmuHarness.press(SPIN);
                    MicroEmuHarness.settle();
                    assertEquals(1, GameLoop.currentState);
                    assertEquals("2", GameResources.currentMapName);
                    assertEquals(3, GameState.getLives());
                    assertEquals(0, Player.mode);
                    return;
                case 1:
                    // pause menu, "restart": back to the map
                    MicroEmuHarness.hold(SOFT_RIGHT, 5);
                    MicroEmuHarness.press(DOWN);
                    MicroEmuHarness.press(SPIN);
                    break;
                case 6:
                    // a game lost in an earlier test: the revive offer, declined, then the map
                    MicroEmuHarness.press(SPIN);
                    MicroEmuHarness.waitForSaveForm();
                    MicroEmuHarness.answer(Save.cancelCommand);
                    MicroEmuHarness.hold(SOFT_RIGHT, 5);
                    break;
                default:
                    MicroEmuHarness.press(SPIN);
            }
        }
        throw new AssertionError("level 2 not reached, state " + GameLoop.currentState);
    }

    /** Peak height in pixels of a standing jump: 2 tapped, or held until the top. */
    private static int jumpHeight(boolean hold) throws InterruptedException {
        GameObject p = Player.player;
        int ground = p.y;
        int top = ground;
        GameCanvas.instance.keyPressed(JUMP);
        boolean pressed = true;
        long end = System.currentTimeMillis() + 10000;
        while (Player.mode != 0 || pressed) {
            if (pressed && Player.mode == 3 && (!hold || p.velocityY >= 0)) {
                GameCanvas.instance.keyReleased(JUMP);
                pressed = false;
            }
            top = Math.min(top, p.y);
            assertTrue("jump did not end", System.currentTimeMillis() < end);
            Thread.sleep(2);
        }
        return px(ground - top);
    }

    /** Puts the player, at rest, with its top left at (x, y) pixels. */
    private static void place(int x, int y) {
        GameObject p = Player.player;
        p.velocityX = p.velocityY = 0;
        p.y = y << 8;
        p.x = x << 8;
    }

    /** y in pixels, give or take the 2 pixels gravity moves a standing player in mid-frame. */
    private static void assertStandsAt(int y) {
        int actual = px(Player.player.y);
        assertTrue("y " + actual + ", expected " + y, actual >= y - 2 && actual <= y + 2);
    }

    private static int px(int fixed) {
        return fixed >> 8;
    }

    private static GameObject first(int type) {
        for (int i = 0; i < GameObject.count; i++) {
            if (GameObject.pool[i].type == type) {
                return GameObject.pool[i];
            }
        }
        throw new AssertionError("no object of type " + type);
    }

    private static int count(int type) {
        int n = 0;
        for (int i = 0; i < GameObject.count; i++) {
            if (GameObject.pool[i].type == type && GameObject.pool[i].alive) {
                n++;
            }
        }
        return n;
    }

    private static void removeAll(int type) {
        for (int i = 0; i < GameObject.count; i++) {
            if (GameObject.pool[i].type == type) {
                GameObject.pool[i].alive = false;
            }
        }
    }

    private static void waitFor(String what, MicroEmuHarness.Condition condition) throws InterruptedException {
        MicroEmuHarness.waitFor(what, 10000, condition);
    }
}
