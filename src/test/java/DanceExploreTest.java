import org.junit.Test;

public class DanceExploreTest {

    static void log(String s) {
        System.out.println("[T " + System.currentTimeMillis() % 100000 + "] " + s);
    }

    static String lanes() {
        StringBuilder b = new StringBuilder();
        int end = LevelController.laneSpan + LevelController.laneStart;
        for (int i = 0; i <= end; i++) {
            if (i == LevelController.playerLane) b.append('[');
            b.append(LevelController.laneState[i]).append('/').append(LevelController.laneFlag[i]);
            if (i == LevelController.playerLane) b.append(']');
            b.append(' ');
        }
        return b.toString();
    }

    @Test
    public void explore() throws Exception {
        MicroEmuHarness.bootGame();
        MicroEmuHarness.press(53); // Start -> map
        MicroEmuHarness.settle();
        log("state " + GameLoop.currentState);
        GameState.currentLevel = Integer.getInteger("lvl", 11);
        GameLoop.changeState((byte) 1, true);
        MicroEmuHarness.waitFor("dance", 10000, new MicroEmuHarness.Condition() {
            public boolean holds() {
                return GameLoop.currentState == 2;
            }
        });
        long end = System.currentTimeMillis() + 60000;
        int lastLane = -1;
        while (System.currentTimeMillis() < end) {
            int st = GameLoop.currentState;
            if (st == 2 && LevelController.playerLane != lastLane) {
                lastLane = LevelController.playerLane;
                log("st2 lane " + lastLane + " running " + LevelController.running + " tp " + LevelController.transitionPending + " fade " + LevelController.fadeLevel
                        + " livesLeft " + LevelController.livesLeft + " lives " + GameState.getLives() + " hit " + LevelController.hitCount + " step " + LevelController.stepIndex
                        + " scr " + LevelController.screenState + " :: " + lanes());
            }
            if (st == 8 && ScrollTransition.state == 2) {
                log("panel: " + ScrollTransition.message);
                MicroEmuHarness.press(53);
                continue;
            }
            if (st == 2 && LevelController.running && !LevelController.transitionPending && LevelController.fadeLevel == 0) {
                int lane = LevelController.playerLane;
                int s = LevelController.laneState[lane];
                int f = LevelController.laneFlag[lane];
                int key = 0;
                if (f == 0) {
                    if (s == 0 || s == 6 || s == 11 || s == 15) key = 52;
                    if (s == 1 || s == 7 || s == 12 || s == 16) key = 50;
                    if (s == 2 || s == 8 || s == 13 || s == 17) key = 54;
                    if (s == 3 || s == 9 || s == 14 || s == 18) key = 56;
                }
                if (key != 0) {
                    log("press " + key + " at lane " + lane + " state " + s);
                    GameCanvas.instance.keyPressed(key);
                    long t = System.currentTimeMillis() + 300;
                    while (GameCanvas.lastKey == key && System.currentTimeMillis() < t) Thread.sleep(5);
                    GameCanvas.instance.keyReleased(key);
                    log("  -> flag " + LevelController.laneFlag[lane] + " hit " + LevelController.hitCount + " hold " + LevelController.holdTicks + " livesLeft " + LevelController.livesLeft);
                }
            }
            if (st == 2 && !LevelController.running && LevelController.livesLeft == 0 && LevelController.endTimer > 31) {
                log("won; press 5");
                MicroEmuHarness.press(53);
            }
            if (st == 10) {
                log("results; press 5, score " + GameState.score + " time " + GameState.levelTimeMs);
                MicroEmuHarness.frames(20);
                MicroEmuHarness.press(53);
                MicroEmuHarness.settle();
                log("after results state " + GameLoop.currentState + " unlocked " + GameState.getUnlockedLevel());
                break;
            }
            Thread.sleep(10);
        }
    }
}
