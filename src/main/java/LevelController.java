/*
 * Runs a dance level in which a row of step lanes scrolls left one lane per beat and the player
 * presses the key that matches the lane under them. loadLevel reads the header and step pattern
 * from a text resource into the shared lane arrays, finds the playable window and spawns the
 * actors for GameState.currentLevel. updateFrame is then called each frame to read keys, move the
 * actors and fire beat ticks; paint draws the lanes, HUD and popups from the same static fields
 * and also advances several frame counters. On each beat advanceTimeline moves the lanes, judges
 * the lane being left and rolls placed block markers into random steps, while onSuccessStep and
 * onFailStep update combo, score and both life counts and call per-level hooks that each switch on
 * the current level. All state is static, so only one level is active at a time.
 */
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Graphics;

public final class LevelController {
    /**
     * True while the beat timeline advances; cleared when a life count runs out or a level-1 text
     * pauses play, and updateFrame only ticks while it is set.
     */
    public static boolean running;
    /**
     * Read once by loadLevel: when true the player is put back relative to the saved home instead
     * of a new home being recorded; loadLevel clears it afterwards.
     */
    public static boolean keepPosition;
    /**
     * Distance from laneStart to the lane holding the -1 end marker; laneStart + laneSpan is the
     * last index of every lane loop and the point where lane searches wrap.
     */
    public static int laneSpan;
    /**
     * First lane whose state is not -2 after loading; wrapped lane indexes restart from here.
     */
    public static int laneStart;
    /**
     * Lane under the player; advances one per beat and returns to laneStart when it lands on the
     * -1 marker, so it never rests on the marker.
     */
    public static int playerLane;
    /**
     * Milliseconds per pixel of scroll within one 34-pixel beat (msPerTick / 34).
     */
    public static int tickDivisor;
    /**
     * Pixels subtracted from every laneX when drawing, growing from about 0 to 34 across a beat so
     * the lanes slide smoothly between their 34-pixel jumps.
     */
    public static int scrollOffset;
    /**
     * Restarted at 0 on each beat; paint counts it up to 3 and holds it there.
     */
    public static int danceFrame;
    /**
     * Fade offset in pixels, 0 to 99; pushes the bottom strip and footer down, and while nonzero
     * key input is ignored and some actor logic waits.
     */
    public static int fadeLevel;
    /**
     * Set when a 6-9 step is missed or a block is completed; paint raises fadeLevel while it is
     * set and clears it once an unhidden lane is in view.
     */
    public static boolean fading;
    /**
     * Step code per lane: -2, -1 end marker, 0-3 plain steps, 4 empty, 5 and 10 block markers, 6-9
     * and 11-14 rolled from those markers, and 15-18.
     */
    public static int[] laneState;
    /**
     * Per-lane judgement: 0 pending, 1 hit, 2 missed, 3 hidden (not drawn, not failed when passed,
     * and any key on it is a miss).
     */
    public static int[] laneFlag;
    /**
     * Left edge in pixels of each lane before scrollOffset; lanes sit 34 pixels apart and all move
     * 34 left per beat.
     */
    public static int[] laneX;
    /**
     * popupNone, popupHit and popupMiss are fixed codes set once in the static block and compared
     * with popupKind.
     */
    public static int popupNone;
    public static int popupHit;
    public static int popupMiss;
    /**
     * Which popup paint draws; the popup rises from laneRowY and is parked at y -100 when done.
     */
    public static int popupKind;
    public static int popupX;
    public static int popupY;
    /**
     * First header number; msPerTick is derived from it.
     */
    public static long songLength;
    /**
     * Length of one beat in milliseconds, songLength / 240.
     */
    public static long msPerTick;
    /**
     * Due time of the last beat, advanced by exactly msPerTick so the rhythm does not drift with
     * frame timing.
     */
    public static long lastTickTime;
    /**
     * Player presentation state read by paint and the level hooks: hits step it through 8 to 13,
     * misses set 2 or 19, and stateTimer returns 4 to 1.
     */
    public static int screenState;
    /**
     * Hits counted toward the next block trigger; onSuccessStep compares it with maxHits and, on
     * levels -3 and -4, with targetCount + maxHits.
     */
    public static int hitCount;
    /**
     * Misses since the last reset; onFailStep adds a 5 block at every multiple of targetCount.
     */
    public static int failCount;
    /**
     * Third header number: hits that trigger a new block.
     */
    public static int maxHits;
    /**
     * Fifth header number: misses between blocks of 5; used as a divisor, so it must not be 0.
     */
    public static int targetCount;
    /**
     * Combo count shown in the hit popup; grows by 1 or 10 per hit and returns to 0 on any miss.
     */
    public static int comboCount;
    /**
     * Score multiplier 1 to 4, raised from comboCount thresholds.
     */
    public static int comboMultiplier;
    /**
     * Fourth header number: length of the 10 block scrambleLanes writes, and the run of 11-14 hits
     * needed to take one livesLeft.
     */
    public static int stepLength;
    /**
     * Consecutive hits on 11-14 lanes; any other hit or any miss resets it.
     */
    public static int holdTicks;
    /**
     * Frames left in screen state 4; -1 when inactive.
     */
    public static int stateTimer;
    /**
     * Whether the previous beat's lane was empty or -2, so two empty beats in a row are needed for
     * screen state 20.
     */
    public static boolean wasIdle;
    /**
     * Frames counted after play stops; end keys are accepted only past 30.
     */
    public static int endTimer;
    /**
     * Successful hits counted toward the periodic 10 block; reset when it fires.
     */
    public static int tickCounter;
    /**
     * Frames of hit flash left, 5 down to 0.
     */
    public static int flashTimer;
    /**
     * Whether the player is in a walking move on level -3; also holds back the hit pose cycle.
     */
    public static boolean playerWalking;
    /**
     * Blocks still to complete, from the second header number: each full run of stepLength hits on
     * 11-14 lanes takes one, and 0 ends the level. Separate from GameState's global lives, which
     * 6-9 misses take.
     */
    public static int livesLeft;
    /**
     * Sixth header number: length of the 5 block placeObstacles writes; level -3 also compares
     * spawnTicks with it.
     */
    public static int blockLength;
    /**
     * State code of the current level's actors; each level's hooks give the values their own use.
     */
    public static int animState;
    /**
     * Per-level actor speed; moves are speedFactor-based amounts shifted left by 8.
     */
    public static int speedFactor;
    /**
     * Level -1 movement budget of the current phase, spent each frame in updateGameplay;
     * pressureRate accumulates what was spent.
     */
    public static int pressureTarget;
    public static int pressureRate;
    /**
     * Per-level countdown: updateGameplay or paint decrement it per frame on most levels,
     * updateStepLogic per beat on level -1, and updateFrame every frame on level 1.
     */
    public static int delayTimer;
    /**
     * Level -1 actor mode: 0 idle or lunging, 1 and 3 quick approach, 2 blocking, 10 and 11 pushed
     * back.
     */
    public static int phase;
    /**
     * Level -2 countdown started by tickWait; -1 once it has fired.
     */
    public static int waitTimer;
    /**
     * Level 11 paired-move counter: -1 none, 1 to 18 frames in progress, 0 finished and waiting
     * for the next beat to choose a pose.
     */
    public static int pendingTrigger;
    /**
     * Level -2 counter started by updateBounceState and counted up by paint, setting how fast the
     * slot-2 actor's y grows.
     */
    public static int idleTimer;
    /**
     * Pool indexes of the level's actors by slot, filled by assignSprite and read by the hooks and
     * updateGameplay.
     */
    public static int[] spriteIndex;
    /**
     * Hits on 6-9 lanes since the last placeObstacles.
     */
    public static int spawnTicks;
    /**
     * Frames left of the level -4 overlay in paint.
     */
    public static int celebrateTimer;
    /**
     * Number of life icons drawn; set from the same header number as livesLeft.
     */
    public static int maxLives;
    /**
     * Home point the camera aims at and the player returns to, recorded by loadLevel.
     */
    public static int homeX;
    public static int homeY;
    /**
     * Cycles 0 to 9 in paint to blink the screen-state banner.
     */
    public static int animFrame;
    /**
     * Level 1 script stage, -1 up to 5; 5 lets updateFrame's end handling run.
     */
    public static int stepIndex;
    /**
     * Level 1 hits counted for the current stage, cleared whenever the stage rewrites its lanes.
     */
    public static int stepCount;
    /**
     * Set when a level-1 text opens; updateFrame then waits for key 53 or -1001 before resuming.
     */
    public static boolean transitionPending;
    /**
     * Set when a stage's intro text opens so the stage's repeat hint is skipped on the next visit
     * to lane 6.
     */
    public static boolean bonusPending;

    /**
     * Resets the lane arrays, parses the level file, then derives the window, timing and actors.
     * The level argument only picks the file; the actor setup below switches on
     * GameState.currentLevel. Afterwards play is running with the player on lane 0 and the beat
     * clock started at the current time.
     */
    public static final void loadLevel(int level) {
        // Every lane starts empty (4) and pending, so lanes beyond the end of a shorter file hold
        // no steps from the previous level.
        for (int lane = 0; lane < laneX.length; lane++) {
            laneState[lane] = 4;
            laneFlag[lane] = 0;
        }
        loadLevelFile(level);
        boolean startFound = false;
        boolean endFound = false;
        // laneStart is the first lane that is not -2 and laneSpan the distance from it to the
        // first -1; setting lane to the array length ends the loop. Example: states -2, -2, 0, 4,
        // 1, -1 give laneStart 2 and laneSpan 3, so the window is lanes 2 to 5 with the marker
        // included. Without a -1 in the file laneSpan keeps its previous value.
        for (int lane = 0; lane < laneState.length; lane++) {
            if (!startFound && laneState[lane] != -2) {
                laneStart = lane;
                startFound = true;
            }
            if (!endFound && laneState[lane] == -1) {
                laneSpan = lane - laneStart;
                endFound = true;
                lane = laneState.length;
            }
        }
        tickDivisor = 0;
        hitCount = 0;
        failCount = 0;
        playerLane = 0;
        // tickDivisor is still 0 here, so laneX[lane] = 12 + (lane + 1) * 34: lane 0 at 46, lane 1
        // at 80, each 34 pixels right of the last.
        for (int lane = 0; lane < laneX.length; lane++) {
            laneX[lane] = 12 + (lane + 1) * 34 + tickDivisor;
            laneFlag[lane] = 0;
        }
        scrollOffset = 0;
        popupKind = popupNone;
        popupX = -100;
        popupY = -100;
        // For msPerTick 250 this gives 7. advanceTimeline divides by this value, so msPerTick must
        // be at least 34.
        tickDivisor = (int) msPerTick / 34;
        // The global life count is refilled (addLives caps it at 3) only once it has run out;
        // otherwise it carries over between loads.
        if (GameState.getLives() == 0) {
            GameState.addLives(5);
        }
        comboCount = 0;
        comboMultiplier = 1;
        holdTicks = 0;
        fadeLevel = 0;
        fading = false;
        stateTimer = -1;
        playerWalking = false;
        // Starting the clock now makes the first beat fire one full msPerTick later.
        lastTickTime = System.currentTimeMillis();
        // Spawns and poses the level's actors and records their pool indexes in spriteIndex slots
        // through assignSprite; later hooks reach the actors only through those slots, so a slot
        // number used here must match the one read there. Offsets are added to the player position
        // in the same 256-scaled units as the speedFactor << 8 moves.
        switch (GameState.currentLevel) {
            case -4: {
                GameObject.spawn((byte) 109, Player.player.x + 20480, Player.player.y + 5888, 0, 0, 0, 0);
                animState = 6;
                GameObject.setFrameForType(1, 109);
                delayTimer = 0;
                assignSprite(109, 1);
                break;
            }
            case -3: {
                GameObject.spawn((byte) 110, Player.player.x + 6400, Player.player.y + 2304, 0, 0, 0, 0);
                GameObject.setFrameForType(3, 110);
                GameObject.spawn((byte) 111, Player.player.x + 9728, Player.player.y + 2304, 0, 0, 0, 0);
                GameObject.setFrameForType(3, 111);
                GameObject.spawn((byte) 112, Player.player.x + 13056, Player.player.y + 2304, 0, 0, 0, 0);
                GameObject.setFrameForType(3, 112);
                GameObject.spawn((byte) 113, Player.player.x + 16384, Player.player.y + 2304, 0, 0, 0, 0);
                GameObject.setFrameForType(3, 113);
                GameObject.spawn((byte) 114, Player.player.x + 19712, Player.player.y + 2304, 0, 0, 0, 0);
                GameObject.setFrameForType(3, 114);
                GameObject.spawn((byte) 115, Player.player.x + 32768, Player.player.y, 0, 0, 0, 0);
                GameObject.setFrameForType(0, 115);
                animState = 6;
                delayTimer = -1;
                speedFactor = 2;
                assignSprite(110, 2);
                assignSprite(111, 3);
                assignSprite(112, 4);
                assignSprite(113, 5);
                assignSprite(114, 6);
                assignSprite(115, 7);
                break;
            }
            case -2: {
                // Level -2 reposes every type-1 object in the whole pool array, not only the first
                // count entries.
                for (int index = 0; index < GameObject.pool.length; index++) {
                    if (GameObject.pool[index].type == 1) {
                        GameObject.setFrame(GameObject.pool[index], 2);
                    }
                }
                GameObject.spawn((byte) 102, Player.player.x + 12288 + 4096, Player.player.y, 0, 0, 0, 0);
                animState = 5;
                GameObject.setFrameForType(0, 102);
                delayTimer = 3;
                speedFactor = 1;
                assignSprite(102, 2);
                break;
            }
            case -1: {
                GameObject.spawn((byte) 10, Player.player.x + 32768, Player.player.y - 1536, 0, 0, 0, 0);
                GameObject.setFrameForType(0, 10);
                GameObject.spawn((byte) 10, Player.player.x + 28672, Player.player.y - 1536, 0, 0, 0, 0);
                GameObject.setFrameForType(0, 10);
                GameObject.spawn((byte) 106, Player.player.x + 24576, Player.player.y + 1280, 0, 0, 0, 0);
                GameObject.setFrameForType(0, 106);
                animState = 5;
                delayTimer = 5;
                speedFactor = 1;
                GameObject.setFrame(GameObject.pool[spriteIndex[2]], 0);
                GameObject.setFrame(GameObject.pool[spriteIndex[3]], 0);
                assignSprite(106, 1);
                // On levels other than 1 assignSprite keeps the last matching index, so slots 2
                // and 3 both end up holding the same type-10 object.
                assignSprite(10, 2);
                assignSprite(10, 3);
                // setFrameForType inside the loop reposes every type-10 object again each time one
                // matches.
                for (int index = 0; index < GameObject.pool.length; index++) {
                    if (GameObject.pool[index].type == 10) {
                        GameObject.pool[index].direction = -1;
                        GameObject.setFrameForType(0, 10);
                    }
                }
                break;
            }
            case 1: {
                System.out.println("create viola");
                GameObject.spawn((byte) 116, Player.player.x + 20480, Player.player.y, 0, 0, 0, 0);
                animState = 6;
                System.out.println("created viola - change anim");
                GameObject.setFrameForType(0, 116);
                delayTimer = -1;
                System.out.println("created viola - track her");
                assignSprite(116, 7);
                System.out.println("created viola - tracked at: 7");
                System.out.println("create baby1");
                // Each type-17 object gets its own slot (8, 9, 10) because on level 1 assignSprite
                // skips, for slots 9 and 10, the indexes already stored in the two slots below.
                GameObject.spawn((byte) 17, Player.player.x + 16384, Player.player.y + 2816, 4, 0, 0, 0);
                assignSprite(17, 8);
                GameObject.pool[spriteIndex[8]].state = 4;
                System.out.println("created baby1 - set anim");
                System.out.println("create baby2");
                GameObject.spawn((byte) 17, Player.player.x + 24576, Player.player.y + 2816, 4, 0, 0, 0);
                assignSprite(17, 9);
                GameObject.pool[spriteIndex[9]].state = 4;
                System.out.println("created baby2 - set anim");
                System.out.println("create baby3");
                GameObject.spawn((byte) 17, Player.player.x + 28672, Player.player.y + 2816, 4, 0, 0, 0);
                assignSprite(17, 10);
                GameObject.pool[spriteIndex[10]].state = 4;
                System.out.println("created baby3 - set anim");
                System.out.println("track them");
                System.out.println("created baby1 - tracked at: 8");
                System.out.println("created baby2 - tracked at: 9");
                System.out.println("created baby3 - tracked at: 10");
                System.out.println("set anim baby1");
                System.out.println("set anim baby2");
                System.out.println("set anim baby3");
                for (int index = 0; index < GameObject.count; index++) {
                    if (GameObject.pool[index].type == 17) {
                        GameObject.pool[index].state = 4;
                        GameObject.setFrame(GameObject.pool[index], 16);
                    }
                }
                // Level 1 begins with no text waiting; its script in updateStepLogic sets this
                // when it opens one.
                transitionPending = false;
                break;
            }
            case 11: {
                GameObject.spawn((byte) 108, Player.player.x + 24576, Player.player.y, 0, 0, 0, 0);
                animState = 6;
                GameObject.setFrameForType(0, 108);
                delayTimer = -1;
                speedFactor = 4;
                assignSprite(108, 1);
                break;
            }
            case 16: {
                GameObject.spawn((byte) 110, Player.player.x + 12288 + 1280, Player.player.y + 2304, 0, 0, 0, 0);
                GameObject.setFrameForType(0, 110);
                GameObject.spawn((byte) 111, Player.player.x + 16384 - 0, Player.player.y + 2304, 0, 0, 0, 0);
                GameObject.setFrameForType(0, 111);
                GameObject.spawn((byte) 112, Player.player.x + 20480 - 1280, Player.player.y + 2304, 0, 0, 0, 0);
                GameObject.setFrameForType(0, 112);
                GameObject.spawn((byte) 113, Player.player.x + 24576 - 2560, Player.player.y + 2304, 0, 0, 0, 0);
                GameObject.setFrameForType(0, 113);
                GameObject.spawn((byte) 114, Player.player.x + 28672 - 3840, Player.player.y + 2304, 0, 0, 0, 0);
                GameObject.setFrameForType(0, 114);
                GameObject.spawn((byte) 108, Player.player.x + 4096 + 1024, Player.player.y, 0, 0, 0, 0);
                GameObject.setFrameForType(0, 108);
                GameObject.spawn((byte) 118, Player.player.x + 28672 - 1280, Player.player.y, 0, 0, 0, 0);
                GameObject.setFrameForType(0, 118);
                GameObject.spawn((byte) 119, Player.player.x + 8192 + 512, Player.player.y, 0, 0, 0, 0);
                GameObject.setFrameForType(0, 119);
                GameObject.spawn((byte) 120, Player.player.x + 32768, Player.player.y, 0, 0, 0, 0);
                GameObject.setFrameForType(4, 120);
                animState = 6;
                delayTimer = -1;
                speedFactor = 4;
                assignSprite(110, 2);
                assignSprite(111, 3);
                assignSprite(112, 4);
                assignSprite(113, 5);
                assignSprite(114, 6);
                assignSprite(108, 1);
                assignSprite(118, 11);
                assignSprite(119, 12);
                assignSprite(120, 13);
                break;
            }
            default:
                break;
        }
        // Common reset after the level-specific setup: screen state 20, player facing +1, timers
        // and level -1 pressure cleared, and stepIndex -1 so level 1's script starts at its first
        // stage.
        waitTimer = 0;
        screenState = 20;
        Player.player.direction = 1;
        Player.setMode(0);
        Player.setAnimation(6);
        Player.setAnimation(0);
        Player.setAnimation(6);
        idleTimer = 0;
        pressureTarget = 0;
        pressureRate = 0;
        pendingTrigger = -1;
        spawnTicks = 0;
        celebrateTimer = 0;
        stepIndex = -1;
        stepCount = 0;
        Player.player.velocityX = 0;
        Player.player.velocityY = 0;
        flashTimer = 0;
        // Without keepPosition the home is recorded 16384 - 1280 ahead of the player at the
        // camera's y; with it the player is placed at homeX - 16384, which is 1280 left of where
        // the home was recorded from.
        if (!keepPosition) {
            homeX = Player.player.x + 16384 - 1280;
            homeY = Camera.y;
        } else {
            Player.player.x = homeX - 16384;
        }
        keepPosition = false;
        running = true;
        endTimer = 0;
        // Reference time for the completion time formatted when livesLeft reaches 0.
        GameState.startTime = System.currentTimeMillis();
    }

    /**
     * Stores in spriteIndex[slot] the index of the last object among the first GameObject.count
     * with the given type; with no match the slot keeps its old value. On level 1, slots 9 and 10
     * skip the indexes in the two slots below. Example: type-17 objects at 4, 5 and 6, assigned to
     * slots 8, 9 and 10 after each spawn, give 4, 5 and 6.
     */
    public static final void assignSprite(int type, int slot) {
        for (int index = 0; index < GameObject.count; index++) {
            if (GameObject.pool[index].type == type && (GameState.currentLevel != 1 || GameState.currentLevel == 1 && slot != 9 && slot != 10
                    || GameState.currentLevel == 1 && (slot == 9 || slot == 10) && index != spriteIndex[slot - 1] && index != spriteIndex[slot - 2])) {
                spriteIndex[slot] = index;
            }
        }
    }

    /**
     * Per-level reaction called first by scrambleLanes. On level -3 the player enters screen state
     * 28 with playerWalking set, and the lane actors take frame 7 (type 115 frame 4);
     * updateGameplay then walks the player right while animState is 28. On level -1 the actor
     * enters phase 2 with a 512000 budget, the blocking phase in updateGameplay. Other levels do
     * nothing.
     */
    public static final void triggerRetreat() {
        switch (GameState.currentLevel) {
            case -3:
                screenState = 28;
                Player.setAnimation(30);
                playerWalking = true;
                GameObject.setFrameForType(7, 110);
                GameObject.setFrameForType(7, 111);
                GameObject.setFrameForType(7, 112);
                GameObject.setFrameForType(7, 113);
                GameObject.setFrameForType(7, 114);
                GameObject.setFrameForType(4, 115);
                animState = 28;
                break;
            case -2:
                return;
            case -1:
                pressureTarget = 512000;
                phase = 2;
                pressureRate = 0;
                return;
            case 1:
                return;
            default:
                break;
        }
    }

    /**
     * Called from onSuccessStep after livesLeft has already been lowered for a completed 11-14
     * run, so the livesLeft tests here see the new count. It sets the level's screen state and
     * poses; level 16 chooses which actors change by the remaining count, 4 down to 0. The tail
     * then sets animState 7 whenever livesLeft is 0, and otherwise for levels -4, -2, -1, 11 and
     * 16.
     */
    public static final void handleStepEnd() {
        switch (GameState.currentLevel) {
            case -4:
                screenState = 3;
                Player.setAnimation(12);
                GameLoop.textResumeIndex = 0;
                ScrollTransition.open(GameResources.texts[247], 16, 20, 64, 0);
                break;
            case -3:
                screenState = 29;
                Player.setAnimation(8);
                GameObject.setFrameForType(8, 110);
                GameObject.setFrameForType(8, 111);
                GameObject.setFrameForType(8, 112);
                GameObject.setFrameForType(8, 113);
                GameObject.setFrameForType(8, 114);
                GameObject.setFrameForType(6, 115);
                animState = 29;
                break;
            case -2:
                screenState = 14;
                Player.setMode(9);
                break;
            case -1:
                screenState = 14;
                Player.setMode(9);
                break;
            case 1:
                screenState = 3;
                Player.setAnimation(1);
                animState = 7;
                GameObject.setFrameForType(5, 116);
                delayTimer = 0;
                for (int index = 0; index < GameObject.count; index++) {
                    if (GameObject.pool[index].type == 17) {
                        GameObject.pool[index].state = 4;
                        GameObject.setFrame(GameObject.pool[index], 4);
                    }
                }
                break;
            case 11:
                screenState = 3;
                Player.setAnimation(1);
                animState = 23;
                GameObject.setFrameForType(4, 108);
                delayTimer = 20;
                break;
            case 16:
                screenState = 3;
                Player.setAnimation(1);
                if (livesLeft == 4) {
                    GameObject.setFrameForType(5, 108);
                }
                if (livesLeft == 3) {
                    GameObject.setFrameForType(6, 110);
                    GameObject.setFrameForType(6, 111);
                    GameObject.setFrameForType(6, 112);
                    GameObject.setFrameForType(6, 113);
                    GameObject.setFrameForType(6, 114);
                }
                if (livesLeft == 2) {
                    GameObject.setFrameForType(4, 119);
                    GameObject.setFrameForType(6, 108);
                }
                if (livesLeft == 1) {
                    GameObject.setFrameForType(4, 118);
                }
                if (livesLeft == 0) {
                    GameObject.setFrameForType(2, 120);
                }
                break;
            default:
                break;
        }
        // Every case below returns, so with livesLeft at 0 the method always ends with animState
        // 7.
        if (livesLeft == 0) {
            animState = 7;
            switch (GameState.currentLevel) {
                case -4:
                    return;
                case -3:
                    return;
                case -2:
                    return;
                case -1:
                    return;
                case 1:
                    return;
                case 11:
                    return;
                default:
                    return;
            }
        }
        switch (GameState.currentLevel) {
            case -4:
                animState = 7;
                return;
            case -3:
                return;
            case -2:
                animState = 7;
                return;
            case -1:
                animState = 7;
                return;
            case 1:
                return;
            case 11:
                animState = 7;
                return;
            case 16:
                animState = 7;
                break;
            default:
                break;
        }
    }

    /**
     * Runs after each hit on a 6-9 lane, once spawnTicks has been counted. On level -3, when hits
     * reach blockLength the counter restarts and scrambleLanes adds a 10 block. On level -2 it
     * starts a 60-frame wait in animState 15 and screen state 18, which updateGameplay counts down
     * and in which movePlayerTowardHome moves the player.
     */
    public static final void tickWait() {
        switch (GameState.currentLevel) {
            case -3:
                if (spawnTicks == blockLength) {
                    spawnTicks = 0;
                    scrambleLanes();
                }
                break;
            case -2:
                waitTimer = 60;
                animState = 15;
                GameObject.setFrameForType(7, 102);
                screenState = 18;
                Player.setAnimation(11);
                return;
            case -1:
                return;
            case 1:
                return;
            default:
                break;
        }
    }

    /**
     * Per-level reaction called by placeObstacles before it writes a 5 block. On level -3 the hit
     * and fail counters restart and screen and anim state become 27, in which updateGameplay moves
     * the five lane actors right until slot 2 is 6400 past the player. On level -1 it sets the
     * same phase 2 budget as triggerRetreat.
     */
    public static final void startRush() {
        switch (GameState.currentLevel) {
            case -3:
                screenState = 27;
                Player.setAnimation(7);
                failCount = 0;
                hitCount = 0;
                GameObject.setFrameForType(7, 110);
                GameObject.setFrameForType(7, 111);
                GameObject.setFrameForType(7, 112);
                GameObject.setFrameForType(7, 113);
                GameObject.setFrameForType(7, 114);
                GameObject.setFrameForType(4, 115);
                animState = 27;
                break;
            case -2:
                return;
            case -1:
                pressureTarget = 512000;
                phase = 2;
                pressureRate = 0;
                return;
            case 1:
                return;
            default:
                break;
        }
    }

    /**
     * Called from onFailStep for a missed 6-9 lane, after the global life has already been taken.
     * Level -4 opens text 248 only while global lives remain; level -1 sends the actor into phase
     * 11, which updateGameplay turns into a move to the right; levels -3, -2, 1 and 11 change
     * poses, and 11 also sets a 20-frame delayTimer before updateStepLogic poses its actor again.
     */
    public static final void handleMissStep() {
        switch (GameState.currentLevel) {
            case -4:
                GameLoop.textResumeIndex = 0;
                if (GameState.getLives() > 0) {
                    ScrollTransition.open(GameResources.texts[248], 16, 20, 64, 0);
                    return;
                }
                break;
            case -3:
                GameObject.setFrameForType(5, 110);
                GameObject.setFrameForType(5, 111);
                GameObject.setFrameForType(5, 112);
                GameObject.setFrameForType(5, 113);
                GameObject.setFrameForType(5, 114);
                GameObject.setFrameForType(5, 115);
                animState = 24;
                return;
            case -2:
                animState = 5;
                GameObject.setFrameForType(6, 102);
                return;
            case -1:
                pressureRate = 0;
                pressureTarget = 6291456;
                phase = 11;
                return;
            case 1:
                animState = 24;
                GameObject.setFrameForType(4, 116);
                for (int index = 0; index < GameObject.count; index++) {
                    if (GameObject.pool[index].type == 17) {
                        GameObject.pool[index].state = 4;
                        GameObject.setFrame(GameObject.pool[index], 14);
                    }
                }
                return;
            case 11:
                animState = 24;
                GameObject.setFrameForType(0, 108);
                delayTimer = 20;
                return;
            case 16:
                GameLoop.textResumeIndex = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Called from onFailStep for misses on lanes other than 6-9. On level -3 the actors take
     * animState 5 with a 14-frame delay unless state 24, 27 or 28 is active; updateStepLogic
     * returns them to 6 once the delay is spent. Level -2 toggles its actor between 5 and 6. On
     * level -1 in phases 0 to 2 the actor hops with velocityY -1536 and enters phase 1, or 3 when
     * it was in phase 2, with a 6144 budget. Level 1 returns its actor from 7 or 24 to 6.
     */
    public static final void updateLaneAnim() {
        switch (GameState.currentLevel) {
            case -3:
                if (animState != 24 && animState != 27 && animState != 28) {
                    GameObject.setFrameForType(4, 110);
                    GameObject.setFrameForType(4, 111);
                    GameObject.setFrameForType(4, 112);
                    GameObject.setFrameForType(4, 113);
                    GameObject.setFrameForType(4, 114);
                    GameObject.setFrameForType(5, 115);
                    animState = 5;
                    delayTimer = 14;
                }
                break;
            case -2:
                if (animState == 5) {
                    animState = 6;
                    GameObject.setFrameForType(4, 102);
                    return;
                }
                if (animState == 6) {
                    animState = 5;
                    GameObject.setFrameForType(0, 102);
                    return;
                }
                break;
            case -1:
                if (phase <= 2) {
                    if (phase == 2) {
                        phase = 3;
                    } else {
                        phase = 1;
                    }
                    pressureTarget = 6144;
                    pressureRate = 0;
                    animState = 17;
                    GameObject.setFrameForType(4, 106);
                    for (int index = 0; index < GameObject.pool.length; index++) {
                        if (GameObject.pool[index].type == 10) {
                            GameObject.setFrame(GameObject.pool[index], 0);
                        }
                    }
                    GameObject.pool[spriteIndex[1]].velocityY = -1536;
                    return;
                }
                break;
            case 1:
                if (animState != 7 && animState != 24) {
                    break;
                }
                animState = 6;
                GameObject.setFrameForType(6, 116);
                return;
            default:
                break;
        }
    }

    /**
     * Called from onSuccessStep for hits on lanes that are neither 6-9 nor 11-14. Level -3 returns
     * its actors to animState 6 from 29 or 6 while livesLeft remains; level -1 resets the type-10
     * objects to frame 0; level 1 reposes its actor and every type-17 object.
     */
    public static final void refreshAnimals() {
        switch (GameState.currentLevel) {
            case -3:
                if (animState != 29 && animState != 6 || livesLeft <= 0) {
                    break;
                }
                GameObject.setFrameForType(6, 110);
                GameObject.setFrameForType(6, 111);
                GameObject.setFrameForType(6, 112);
                GameObject.setFrameForType(6, 113);
                GameObject.setFrameForType(6, 114);
                GameObject.setFrameForType(4, 115);
                animState = 6;
                break;
            case -2:
                return;
            case -1:
                for (int index = 0; index < GameObject.pool.length; index++) {
                    if (GameObject.pool[index].type == 10) {
                        GameObject.setFrame(GameObject.pool[index], 0);
                    }
                }
                return;
            case 1:
                if (animState == 7 || animState == 24) {
                    animState = 6;
                    GameObject.setFrameForType(6, 116);
                }
                for (int index = 0; index < GameObject.count; index++) {
                    if (GameObject.pool[index].type == 17) {
                        GameObject.pool[index].state = 4;
                        GameObject.setFrame(GameObject.pool[index], 16);
                    }
                }
                return;
            default:
                break;
        }
    }

    /**
     * Per-beat level logic, called by advanceTimeline before the lanes move, so playerLane is the
     * lane being left and playerLane + 1 the one arriving. Level 1 runs its scripted stages
     * through stepIndex; levels -4, -3, -1 and 11 pose their actors from the next lane and their
     * timers.
     */
    public static final void updateStepLogic() {
        levelSwitch:
        switch (GameState.currentLevel) {
            case -4:
                // Level -4: an empty next lane with no fade starts the 20-frame overlay paint
                // draws from celebrateTimer; any other lane returns the actor to animState 6.
                if (laneState[playerLane + 1] == 4 && fadeLevel == 0) {
                    animState = 5;
                    GameObject.setFrameForType(4, 109);
                    celebrateTimer = 20;
                    return;
                }
                animState = 6;
                GameObject.setFrameForType(1, 109);
                break;
            case -3:
                // Fires once animState is 5 and the delay set by updateLaneAnim has run out, while
                // livesLeft remains; the 27 and 28 tests add nothing once animState is 5.
                if (animState == 5 && animState != 27 && animState != 28 && delayTimer <= 0 && livesLeft > 0) {
                    GameObject.setFrameForType(1, 110);
                    GameObject.setFrameForType(1, 111);
                    GameObject.setFrameForType(1, 112);
                    GameObject.setFrameForType(1, 113);
                    GameObject.setFrameForType(1, 114);
                    GameObject.setFrameForType(0, 115);
                    animState = 6;
                    return;
                }
                break;
            case -2:
                return;
            case -1:
                // Level -1 counts delayTimer in beats. When it reaches 0 in animState 5 and phase
                // 0 or 1, the actor lunges with a 1280 budget; updateGameplay spends (speedFactor
                // * 4) << 8 a frame, so with speedFactor 1 it runs out after two frames (1280,
                // 256, -768) and phase 0 returns with a 5-beat delay.
                if (delayTimer > 0) {
                    delayTimer--;
                }
                if (delayTimer == 0 && animState == 5 && phase <= 1) {
                    animState = 16;
                    GameObject.setFrameForType(2, 106);
                    phase = 0;
                    pressureTarget = 1280;
                    pressureRate = 0;
                    return;
                }
                break;
            case 1:
                // lanes that have scrolled off the left edge become empty
                for (int lane = 0; lane < laneState.length; lane++) {
                    // Hidden lanes at 4 and the -2 lanes are left as they are.
                    if (laneX[lane] < 0 && laneState[lane] != 4 && laneState[lane] != -2) {
                        laneState[lane] = 4;
                    }
                }
                // Scripted stages. Stage -1 waits until the player is beyond lane 4 on a lane
                // whose state four lanes back is not -2, then opens text 41 and pauses. Stages 0
                // to 3 advance when their goal is met (three hits, one hit, livesLeft down to 1,
                // three hits) by opening the next text and pausing through transitionPending. Each
                // visit to lane 6 rewrites the stage's lanes and clears stepCount, so a goal
                // counts only hits made between two visits.
                switch (stepIndex) {
                    case -1:
                        if (playerLane > 4 && laneState[playerLane - 4] != -2) {
                            GameLoop.textResumeIndex = 0;
                            stepIndex = 0;
                            transitionPending = true;
                            running = false;
                            delayTimer = 0;
                            ScrollTransition.open(GameResources.texts[41], 16, 20, 64, 0);
                            bonusPending = true;
                            return;
                        }
                        break levelSwitch;
                    case 0:
                        if (stepCount == 3) {
                            stepIndex++;
                            stepCount = 0;
                            transitionPending = true;
                            running = false;
                            delayTimer = 0;
                            ScrollTransition.open(GameResources.texts[44], 16, 20, 64, 0);
                            bonusPending = true;
                            GameObject.setFrameForType(4, 116);
                            for (int index = 0; index < GameObject.count; index++) {
                                if (GameObject.pool[index].type == 17) {
                                    GameObject.pool[index].state = 4;
                                    GameObject.setFrame(GameObject.pool[index], 14);
                                }
                            }
                            return;
                        }
                        // bonusPending is set when a stage's intro text opens, so the first visit
                        // to lane 6 after it skips the repeat hint and later visits show it.
                        if (playerLane == 6) {
                            if (!bonusPending) {
                                ScrollTransition.open(GameResources.texts[43], 16, 20, 64, 0);
                            } else {
                                bonusPending = false;
                            }
                            // Lanes 11, 13 and 15 become the plain steps 0, 1 and 2 and are set
                            // pending so they are judged again on this pass.
                            laneState[11] = 0;
                            laneState[13] = 1;
                            laneState[15] = 2;
                            laneFlag[11] = 0;
                            laneFlag[13] = 0;
                            laneFlag[15] = 0;
                            stepCount = 0;
                            return;
                        }
                        break levelSwitch;
                    case 1:
                        if (stepCount == 1) {
                            stepIndex++;
                            stepCount = 0;
                            transitionPending = true;
                            running = false;
                            delayTimer = 0;
                            ScrollTransition.open(GameResources.texts[47], 16, 20, 64, 0);
                            bonusPending = true;
                            return;
                        }
                        if (playerLane == 6) {
                            if (!bonusPending) {
                                ScrollTransition.open(GameResources.texts[46], 16, 20, 64, 0);
                            } else {
                                bonusPending = false;
                            }
                            // Stage 1 adds a 5 block and hides every plain 0-3 lane, so the block,
                            // rolled into 6-9 steps by advanceTimeline, is what remains to play.
                            placeObstacles();
                            for (int lane = 0; lane < laneState.length; lane++) {
                                if (laneState[lane] == 1 || laneState[lane] == 0 || laneState[lane] == 3 || laneState[lane] == 2) {
                                    laneFlag[lane] = 3;
                                }
                            }
                            stepCount = 0;
                            return;
                        }
                        break levelSwitch;
                    case 2:
                        if (livesLeft == 1) {
                            stepIndex++;
                            stepCount = 0;
                            transitionPending = true;
                            running = false;
                            ScrollTransition.open(GameResources.texts[50], 16, 20, 64, 0);
                            bonusPending = true;
                            return;
                        }
                        if (playerLane == 6) {
                            if (!bonusPending) {
                                ScrollTransition.open(GameResources.texts[49], 16, 20, 64, 0);
                            } else {
                                bonusPending = false;
                            }
                            // Stage 2 empties every plain lane and adds a 10 block; completing
                            // that block lowers livesLeft, which is the stage's goal.
                            for (int lane = 0; lane < laneState.length; lane++) {
                                if (laneState[lane] == 1 || laneState[lane] == 0 || laneState[lane] == 3 || laneState[lane] == 2) {
                                    laneFlag[lane] = 0;
                                    laneState[lane] = 4;
                                }
                            }
                            scrambleLanes();
                            stepCount = 0;
                            return;
                        }
                        break levelSwitch;
                    case 3:
                        if (stepCount == 3) {
                            stepIndex++;
                            stepCount = 0;
                            transitionPending = true;
                            running = false;
                            delayTimer = 0;
                            ScrollTransition.open(GameResources.texts[48], 16, 20, 64, 0);
                            bonusPending = true;
                            return;
                        }
                        if (playerLane == 6) {
                            if (!bonusPending) {
                                ScrollTransition.open(GameResources.texts[51], 16, 20, 64, 0);
                            } else {
                                bonusPending = false;
                            }
                            // Stage 3 hides and empties the 0-3, 10-14 and 15-18 lanes (5 to 9 are
                            // kept), then puts 15, 16 and 17 on lanes 11, 13 and 15.
                            for (int lane = 0; lane < laneState.length; lane++) {
                                if (laneState[lane] == 16 || laneState[lane] == 15 || laneState[lane] == 18 || laneState[lane] == 17 || laneState[lane] == 11
                                        || laneState[lane] == 12 || laneState[lane] == 13 || laneState[lane] == 14 || laneState[lane] == 10
                                        || laneState[lane] == 1 || laneState[lane] == 0 || laneState[lane] == 3 || laneState[lane] == 2) {
                                    laneFlag[lane] = 3;
                                    laneState[lane] = 4;
                                }
                            }
                            laneState[11] = 15;
                            laneState[13] = 16;
                            laneState[15] = 17;
                            laneFlag[11] = 0;
                            laneFlag[13] = 0;
                            laneFlag[15] = 0;
                            stepCount = 0;
                            return;
                        }
                        break levelSwitch;
                    case 4:
                        if (playerLane == 6) {
                            if (!bonusPending) {
                                ScrollTransition.open(GameResources.texts[49], 16, 20, 64, 0);
                            } else {
                                bonusPending = false;
                            }
                            for (int lane = 0; lane < laneState.length; lane++) {
                                // Stage 4 clears the same lanes and writes one of each plain step
                                // on lanes 11 to 14 with a 10 marker on lane 15, which
                                // advanceTimeline rolls into an 11-14 step.
                                if (laneState[lane] == 1 || laneState[lane] == 0 || laneState[lane] == 3 || laneState[lane] == 2 || laneState[lane] == 16
                                        || laneState[lane] == 15 || laneState[lane] == 18 || laneState[lane] == 17 || laneState[lane] == 11
                                        || laneState[lane] == 12 || laneState[lane] == 13 || laneState[lane] == 14 || laneState[lane] == 10) {
                                    laneFlag[lane] = 3;
                                    laneState[lane] = 4;
                                }
                            }
                            laneState[11] = 3;
                            laneState[12] = 1;
                            laneState[13] = 2;
                            laneState[14] = 0;
                            laneState[15] = 10;
                            laneFlag[11] = 0;
                            laneFlag[12] = 0;
                            laneFlag[13] = 0;
                            laneFlag[14] = 0;
                            laneFlag[15] = 0;
                            stepCount = 0;
                            // This break only leaves the inner switch; the return after it ends
                            // the method either way.
                            break;
                        }
                        break levelSwitch;
                    default:
                        break;
                }
                return;
            // Level 11: while none of states 22 to 26 is active, a 15-18 step arriving next, not
            // hidden, with the slot-1 actor at least 24576 ahead of the player starts the paired
            // move 25 that updateGameplay plays over 18 frames. Otherwise, once delayTimer and
            // fade are clear, the actor takes 22 when it is closer than 24576 on an active lane, 6
            // when farther, and 21 when the current lane is empty.
            case 11:
                if (animState != 23 && animState != 24 && animState != 25 && animState != 22 && animState != 26) {
                    if ((laneState[playerLane + 1] == 15 || laneState[playerLane + 1] == 16 || laneState[playerLane + 1] == 17 || laneState[playerLane + 1] == 18)
                            && laneFlag[playerLane + 1] != 3 && GameObject.pool[spriteIndex[1]].x >= Player.player.x + 24576) {
                        pendingTrigger = 1;
                        Player.setAnimation(30);
                        animState = 25;
                        GameObject.setFrameForType(2, 108);
                        if (screenState == 2) {
                            screenState = 1;
                            Player.setAnimation(3);
                        }
                    }
                    if (animState != 25 && delayTimer <= 0 && fadeLevel == 0) {
                        if (laneState[playerLane] != 4 && laneState[playerLane] != -2) {
                            if (GameObject.pool[spriteIndex[1]].x < Player.player.x + 24576 && laneState[playerLane + 1] != -2) {
                                if (animState != 22) {
                                    animState = 22;
                                    GameObject.setFrameForType(6, 108);
                                    return;
                                }
                                break;
                            }
                            animState = 6;
                            GameObject.setFrameForType(0, 108);
                            return;
                        }
                        if (animState != 21) {
                            animState = 21;
                            GameObject.setFrameForType(5, 108);
                            return;
                        }
                    }
                    break;
                }
                // Here animState is 22, 25 or 26. A finished move 25 (pendingTrigger back to 0)
                // leads to 22; in 22, while playerLane is below 20, the reverse move 26 starts; a
                // finished 26 returns to 21 or 6 depending on whether the next lane is empty.
                if (animState != 23 && animState != 24) {
                    if (animState == 25) {
                        if (pendingTrigger == 0) {
                            pendingTrigger = -1;
                            if (animState != 22) {
                                animState = 22;
                                GameObject.setFrameForType(6, 108);
                                return;
                            }
                        }
                        break;
                    }
                    if (animState == 22) {
                        if (playerLane < 20) {
                            pendingTrigger = 1;
                            Player.setAnimation(31);
                            animState = 26;
                            GameObject.setFrameForType(3, 108);
                            if (screenState == 2) {
                                screenState = 1;
                                Player.setAnimation(3);
                                return;
                            }
                        }
                        break;
                    }
                    if (pendingTrigger == 0) {
                        pendingTrigger = -1;
                        if (laneState[playerLane + 1] == 4) {
                            if (animState != 21) {
                                animState = 21;
                                GameObject.setFrameForType(5, 108);
                                return;
                            }
                            break;
                        }
                        animState = 6;
                        GameObject.setFrameForType(0, 108);
                        return;
                    }
                    break;
                }
                // animState 23 or 24, set with a 20-frame delayTimer by handleStepEnd and
                // handleMissStep: once the delay and any fade are over, the actor resumes 21 or 6
                // when at least 24576 ahead of the player, else 22.
                if (delayTimer <= 0 && fadeLevel == 0) {
                    if (GameObject.pool[spriteIndex[1]].x >= Player.player.x + 24576) {
                        if (laneState[playerLane + 1] == 4) {
                            if (animState != 21) {
                                animState = 21;
                                GameObject.setFrameForType(5, 108);
                                return;
                            }
                            break;
                        }
                        animState = 6;
                        GameObject.setFrameForType(0, 108);
                        return;
                    }
                    if (animState != 22) {
                        animState = 22;
                        GameObject.setFrameForType(6, 108);
                        return;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Called by advanceTimeline when the player arrives on a 6-9 lane outside screen state 2.
     * Every level except -3 enters screen state 4 for 5 frames, and updateFrame counts stateTimer
     * down and returns state 4 to 1; levels -2, -1, 1 and 16 also change the player animation.
     */
    public static final void enterPauseState() {
        switch (GameState.currentLevel) {
            case -4:
                screenState = 4;
                stateTimer = 5;
                return;
            case -3:
                return;
            case -2:
                screenState = 4;
                stateTimer = 5;
                Player.setAnimation(4);
                return;
            case -1:
                screenState = 4;
                stateTimer = 5;
                Player.setAnimation(30);
                return;
            case 1:
                screenState = 4;
                stateTimer = 5;
                Player.setAnimation(4);
                return;
            case 11:
                screenState = 4;
                stateTimer = 5;
                return;
            case 16:
                screenState = 4;
                stateTimer = 5;
                Player.setAnimation(4);
                break;
            default:
                break;
        }
    }

    /**
     * Called alongside enterPauseState when arriving on a 6-9 lane, even in screen state 2. Levels
     * -4, -2, -1, 11 and 16 set animState 3 with their own poses, and -4 also starts the 20-frame
     * celebrateTimer overlay.
     */
    public static final void enterCelebrate() {
        switch (GameState.currentLevel) {
            case -4:
                animState = 3;
                GameObject.setFrameForType(4, 109);
                celebrateTimer = 20;
                return;
            case -3:
                return;
            case -2:
                animState = 3;
                GameObject.setFrameForType(5, 102);
                return;
            case -1:
                animState = 3;
                GameObject.setFrameForType(8, 106);
                for (int index = 0; index < GameObject.pool.length; index++) {
                    if (GameObject.pool[index].type == 10) {
                        GameObject.setFrame(GameObject.pool[index], 8);
                    }
                }
                return;
            case 1:
                return;
            case 11:
                animState = 3;
                return;
            case 16:
                animState = 3;
                break;
            default:
                break;
        }
    }

    /**
     * Level -2 poses its actor by livesLeft: above 0 it takes animState 6 with a 30-frame delay,
     * at 0 frame 7 and idleTimer 8, which paint counts up and updateGameplay turns into a growing
     * y. Type-1 objects take frame 6 at livesLeft 2 and frame 8 at 1; at 0 their timer is zeroed,
     * which updateFrame reads when endTimer is 20. On level -1 the actor enters phase 10 with
     * velocityY -4096, the push-back handled in updateGameplay.
     */
    public static final void updateBounceState() {
        switch (GameState.currentLevel) {
            case -2:
                if (livesLeft > 0) {
                    animState = 6;
                    delayTimer = 30;
                    GameObject.setFrameForType(4, 102);
                } else {
                    GameObject.setFrameForType(7, 102);
                    idleTimer = 8;
                }
                for (int index = 0; index < GameObject.pool.length; index++) {
                    if (GameObject.pool[index].type == 1) {
                        if (livesLeft == 2) {
                            GameObject.setFrame(GameObject.pool[index], 6);
                        }
                        if (livesLeft == 1) {
                            GameObject.setFrame(GameObject.pool[index], 8);
                        }
                        if (livesLeft == 0) {
                            GameObject.pool[index].timer = 0;
                        }
                    }
                }
                break;
            case -1:
                animState = 15;
                GameObject.setFrameForType(7, 106);
                for (int index = 0; index < GameObject.pool.length; index++) {
                    if (GameObject.pool[index].type == 10) {
                        GameObject.setFrame(GameObject.pool[index], 10);
                    }
                }
                pressureRate = 0;
                pressureTarget = GameCanvas.screenWidth - 100 << 8;
                phase = 10;
                GameObject.pool[spriteIndex[1]].velocityY = -4096;
                return;
            case 1:
                return;
            default:
                break;
        }
    }

    /**
     * Moves the player by a fixed 1280 per frame toward spots relative to home on levels -2 and
     * -1, so a target can be passed by up to 1279. In screen state 14 the player animation steps;
     * in 3 the player backs up to homeX - 16384; on -2, state 18 moves it toward homeX - 9472 and
     * up to homeY - 5632; other states return it to homeX - 16384 and homeY + 4096.
     */
    public static final void movePlayerTowardHome() {
        switch (GameState.currentLevel) {
            case -2:
                if (screenState == 14) {
                    Player.stepAnimation();
                }
                if (screenState == 3 && Player.player.x > homeX - 16384) {
                    Player.player.x -= 1280;
                }
                if (screenState == 18) {
                    if (Player.player.x < homeX - 8192 - 1280) {
                        Player.player.x += 1280;
                    }
                    if (Player.player.y > homeY - 8192 + 2560) {
                        Player.player.y -= 1280;
                        return;
                    }
                    break;
                }
                if (screenState != 14 && screenState != 3) {
                    if (Player.player.x > homeX - 16384) {
                        Player.player.x -= 1280;
                    }
                    if (Player.player.y < homeY + 4096) {
                        Player.player.y += 1280;
                    }
                }
                break;
            case -1:
                if (screenState == 14) {
                    Player.stepAnimation();
                }
                if (screenState == 3 && Player.player.x > homeX - 16384) {
                    Player.player.x -= 1280;
                }
                if (screenState != 14 && screenState != 3) {
                    if (Player.player.x > homeX - 16384) {
                        Player.player.x -= 1280;
                    }
                    if (Player.player.y < homeY + 4096) {
                        Player.player.y += 1280;
                        return;
                    }
                }
                break;
            case 1:
                return;
            default:
                break;
        }
    }

    /**
     * Per-frame actor motion, called by updateFrame whenever no level-1 text is waiting, running
     * or not. When either life count is gone the timeline stops, and with global lives gone every
     * object except the player is removed; then the player moves toward home and the level's actor
     * logic runs.
     */
    public static final void updateGameplay() {
        if (GameState.getLives() == 0 || livesLeft == 0) {
            running = false;
            if (GameState.getLives() == 0) {
                removeOtherSprites();
            }
        }
        movePlayerTowardHome();
        switch (GameState.currentLevel) {
            case -3:
                // Level -3: in animState 27 the five lane actors move right together by
                // speedFactor << 8 a frame until slot 2 is 6400 past the player; in 28 the player
                // walks right until 512 past slot 6. Otherwise, while livesLeft remains, the
                // player walks back to its home offset and each actor drifts left to its spawn
                // offset (6400, 9728, 13056, 16384, 19712 past the player).
                if (animState == 27) {
                    if (GameObject.pool[spriteIndex[2]].x < Player.player.x + 6400) {
                        GameObject.pool[spriteIndex[2]].x += speedFactor << 8;
                        GameObject.pool[spriteIndex[3]].x += speedFactor << 8;
                        GameObject.pool[spriteIndex[4]].x += speedFactor << 8;
                        GameObject.pool[spriteIndex[5]].x += speedFactor << 8;
                        GameObject.pool[spriteIndex[6]].x += speedFactor << 8;
                    }
                } else if (animState == 28) {
                    if (Player.player.x < GameObject.pool[spriteIndex[6]].x + 512) {
                        Player.player.x += speedFactor * 2 << 8;
                    } else if (playerWalking) {
                        Player.setAnimation(7);
                        playerWalking = false;
                    }
                } else if (animState != 24 && animState != 29 && livesLeft > 0) {
                    if (Player.player.x + 16384 - 1280 > homeX) {
                        Player.player.x -= speedFactor * 2 << 8;
                        if (!playerWalking) {
                            Player.setAnimation(31);
                            playerWalking = true;
                        }
                    } else if (playerWalking) {
                        playerWalking = false;
                        screenState = 1;
                        Player.setAnimation(0);
                    }
                    if (GameObject.pool[spriteIndex[2]].x > Player.player.x + 6400) {
                        GameObject.pool[spriteIndex[2]].x -= speedFactor << 8;
                    }
                    if (GameObject.pool[spriteIndex[3]].x > Player.player.x + 9728) {
                        GameObject.pool[spriteIndex[3]].x -= speedFactor << 8;
                    }
                    if (GameObject.pool[spriteIndex[4]].x > Player.player.x + 13056) {
                        GameObject.pool[spriteIndex[4]].x -= speedFactor << 8;
                    }
                    if (GameObject.pool[spriteIndex[5]].x > Player.player.x + 16384) {
                        GameObject.pool[spriteIndex[5]].x -= speedFactor << 8;
                    }
                    if (GameObject.pool[spriteIndex[6]].x > Player.player.x + 19712) {
                        GameObject.pool[spriteIndex[6]].x -= speedFactor << 8;
                    }
                }
                // delayTimer counts frames here; it holds the 14 set by updateLaneAnim until
                // updateStepLogic may pose the actors again.
                if (delayTimer > 0) {
                    delayTimer--;
                    return;
                }
                break;
            case -2: {
                // Slot 2's vertical motion is zeroed each frame; saving and restoring the player's
                // values keeps the player's own motion even when slot 2 refers to the player
                // object.
                int savedAccelerationY = Player.player.accelerationY;
                int savedVelocityY = Player.player.velocityY;
                GameObject.pool[spriteIndex[2]].accelerationY = 0;
                GameObject.pool[spriteIndex[2]].velocityY = 0;
                Player.player.accelerationY = savedAccelerationY;
                Player.player.velocityY = savedVelocityY;
                // After livesLeft reaches 0 and idleTimer passes 10, the slot-2 actor's y grows
                // faster each frame: idleTimer 12 adds (1 + 12 - 10) << 8 = 768.
                if (livesLeft == 0 && idleTimer > 10) {
                    GameObject.pool[spriteIndex[2]].y += 1 + idleTimer - 10 << 8;
                }
                // The 60-frame wait from tickWait counts down, and a wrong key (screen state 19)
                // ends it at once; when it ends in animState 15 the actor is posed once and
                // waitTimer parks at -1.
                if (waitTimer > 0) {
                    waitTimer--;
                }
                if (screenState == 19) {
                    waitTimer = 0;
                }
                if (waitTimer == 0 && animState == 15) {
                    if (screenState == 18) {
                        screenState = 1;
                        Player.setAnimation(0);
                    }
                    waitTimer = -1;
                    animState = 6;
                    GameObject.setFrameForType(9, 102);
                }
                // delayTimer reaching 0 in animState 6 switches to 5 once; -1 stops it firing
                // again.
                if (delayTimer > 0) {
                    delayTimer--;
                }
                if (delayTimer == 0 && animState == 6) {
                    delayTimer = -1;
                    animState = 5;
                    GameObject.setFrameForType(0, 102);
                    return;
                }
                break;
            }
            case -1:
                // Level -1: the actor's y is capped at player.y + 1280.
                if (GameObject.pool[spriteIndex[1]].y >= Player.player.y + 1280) {
                    GameObject.pool[spriteIndex[1]].y = Player.player.y + 1280;
                }
                // Phases 0 to 3 spend pressureTarget each frame while the actor closes in: phase 0
                // moves speedFactor << 8 and spends (speedFactor * 4) << 8, phases 1 and 3 move
                // and spend (speedFactor * 2) << 8, phase 2 spends (speedFactor + 2) << 8. The
                // actor moves only while more than 9472 ahead of the player.
                if (phase != 10 && phase != 11) {
                    if (pressureTarget > 0) {
                        if (GameObject.pool[spriteIndex[1]].x > Player.player.x + 8192 + 1280) {
                            if (phase == 0) {
                                GameObject.pool[spriteIndex[1]].x -= speedFactor << 8;
                            } else if (phase != 1 && phase != 3) {
                                if (phase == 2 || phase == 3) {
                                    // Phase 2 moves the actor left by (speedFactor + 2) << 8 for
                                    // each pending lane in states 5 to 14 left of the actor's
                                    // screen x, so several such lanes move it several steps in one
                                    // frame.
                                    boolean blocked = false;
                                    for (int lane = 0; lane <= laneSpan + laneStart; lane++) {
                                        if (laneFlag[lane] == 0 && (laneState[lane] == 6 || laneState[lane] == 7 || laneState[lane] == 8
                                                || laneState[lane] == 9 || laneState[lane] == 5 || laneState[lane] == 11 || laneState[lane] == 12
                                                || laneState[lane] == 13 || laneState[lane] == 14 || laneState[lane] == 10)
                                                && laneX[lane] < Camera.toScreenX(GameObject.pool[spriteIndex[1]].x)) {
                                            blocked = true;
                                            GameObject.pool[spriteIndex[1]].x -= speedFactor + 2 << 8;
                                        }
                                    }
                                    // While blocked, the actor keeps animState 17, keeps only
                                    // upward (negative) velocityY, and is held no more than 6144
                                    // above the player.
                                    if (blocked) {
                                        if (animState != 17) {
                                            animState = 17;
                                            GameObject.setFrameForType(4, 106);
                                        }
                                        if (GameObject.pool[spriteIndex[1]].velocityY >= 0) {
                                            GameObject.pool[spriteIndex[1]].velocityY = 0;
                                        }
                                        if (GameObject.pool[spriteIndex[1]].y < Player.player.y - 6144) {
                                            GameObject.pool[spriteIndex[1]].y = Player.player.y - 6144;
                                        }
                                    }
                                }
                            } else {
                                GameObject.pool[spriteIndex[1]].x -= speedFactor * 2 << 8;
                            }
                        }
                        if (phase == 0) {
                            pressureTarget -= speedFactor * 4 << 8;
                            pressureRate += speedFactor * 4 << 8;
                        } else if (phase != 1 && phase != 3) {
                            if (phase == 2) {
                                pressureTarget -= speedFactor + 2 << 8;
                                pressureRate += speedFactor + 2 << 8;
                            }
                        } else {
                            pressureTarget -= speedFactor * 2 << 8;
                            pressureRate += speedFactor * 2 << 8;
                        }
                    }
                    // When a budget runs out, phase 3 becomes phase 2 with 512000, and phases 0
                    // and 1 return to phase 0 in animState 5 with a 5-beat delay; phase 2's own
                    // budget is not checked here. Example with speedFactor 1: the 6144 of phase 1
                    // lasts 6144 / 512 = 12 frames.
                    if (pressureTarget <= 0 && phase != 2) {
                        if (phase != 3) {
                            pressureRate = 0;
                            if (animState == 16) {
                                animState = 5;
                                GameObject.setFrameForType(0, 106);
                            } else if (animState == 17) {
                                animState = 5;
                                GameObject.setFrameForType(5, 106);
                            }
                            animState = 5;
                            phase = 0;
                            if (delayTimer <= 0) {
                                delayTimer = 5;
                            }
                        } else {
                            phase = 2;
                            pressureTarget = 512000;
                            pressureRate = 0;
                        }
                    }
                } else if (phase == 10 || phase == 11) {
                    if (GameObject.pool[spriteIndex[1]].x < Player.player.x + 24576) {
                        if (phase == 10) {
                            GameObject.pool[spriteIndex[1]].x += speedFactor * 5 << 8;
                            if (Player.player.velocityX > 0) {
                                Player.player.velocityX *= -1;
                                Player.player.velocityY -= 1024;
                            }
                        } else if (phase == 11) {
                            GameObject.pool[spriteIndex[1]].x += speedFactor * 3 << 8;
                        }
                    } else if (GameState.getLives() != 0 && livesLeft != 0) {
                        phase = 0;
                        pressureRate = 0;
                        pressureTarget = 0;
                        delayTimer = 5;
                    }
                    if ((phase == 10 || phase == 11) && GameObject.pool[spriteIndex[1]].x > Player.player.x + 24576) {
                        pressureTarget = 0;
                        pressureRate = 0;
                        delayTimer = 5;
                        animState = 5;
                        if (phase == 10) {
                            GameObject.setFrameForType(0, 106);
                        }
                        if (phase == 11) {
                            GameObject.setFrameForType(0, 106);
                        }
                        phase = 0;
                    }
                }
                // Unless a fade is running, the actor is never left closer than 11264 ahead of the
                // player.
                if (GameObject.pool[spriteIndex[1]].x < Player.player.x + 8192 + 3072 && fadeLevel == 0) {
                    GameObject.pool[spriteIndex[1]].x = Player.player.x + 8192 + 3072;
                    return;
                }
                break;
            case 1:
                return;
            case 11:
                // Level 11's paired move lasts 18 frames: in 25 the actor moves left and the
                // player right by (speedFactor / 2) << 8 a frame, in 26 the reverse; with
                // speedFactor 4 that is 512 a frame, 9216 in all. When pendingTrigger passes 18 it
                // drops to 0, which updateStepLogic reads on the next beat.
                if ((animState == 25 || animState == 26) && pendingTrigger > 0) {
                    if (animState == 25) {
                        GameObject.pool[spriteIndex[1]].x -= speedFactor / 2 << 8;
                        Player.player.x += speedFactor / 2 << 8;
                    } else {
                        GameObject.pool[spriteIndex[1]].x += speedFactor / 2 << 8;
                        Player.player.x -= speedFactor / 2 << 8;
                    }
                    pendingTrigger++;
                    if (pendingTrigger > 18) {
                        pendingTrigger = 0;
                        screenState = 1;
                        Player.setAnimation(0);
                    }
                }
                if (delayTimer > 0) {
                    delayTimer--;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Called from onSuccessStep when a hit ends screen state 2; only level -3 reposes, returning
     * its actors to animState 6.
     */
    public static final void resetActorPoses() {
        switch (GameState.currentLevel) {
            case -3:
                GameObject.setFrameForType(1, 110);
                GameObject.setFrameForType(1, 111);
                GameObject.setFrameForType(1, 112);
                GameObject.setFrameForType(1, 113);
                GameObject.setFrameForType(1, 114);
                GameObject.setFrameForType(0, 115);
                animState = 6;
                break;
            case -2:
                return;
            case -1:
                return;
            case 1:
                return;
            default:
                break;
        }
    }

    /**
     * Removes every object except the player. The index steps back after each removal so the same
     * slot is examined again, and the bound rereads GameObject.count on every pass.
     */
    public static final void removeOtherSprites() {
        for (int index = 0; index < GameObject.count; index++) {
            if (GameObject.pool[index] != Player.player) {
                GameObject.removeAt(index);
                index--;
            }
        }
    }

    /**
     * Draws one frame and also advances frame counters (fadeLevel, celebrateTimer, idleTimer,
     * delayTimer on -4 and 16, danceFrame, flashTimer, popupY, animFrame), so those run at the
     * paint rate. Order: map, level overlays, objects, HUD and bottom strip, life icons, lanes,
     * danceFrame sprite, flash, popup, blinking banner, end overlays, particles.
     */
    public static final void paint(Graphics graphics) {
        LevelRenderer.renderMap(graphics);
        // While fading, fadeLevel climbs 11 a frame and stops at 99 (0, 11, ..., 88, 99). Fading
        // back subtracts 11 plus a step that shrinks with the value: 99, 78, 57, 36, 15, 6, then
        // -2 clamped to 0.
        if (fading) {
            if (fadeLevel < 95) {
                fadeLevel += 11;
            }
        } else if (fadeLevel > 0) {
            if (fadeLevel > 20) {
                fadeLevel -= 11;
            }
            if (fadeLevel > 15) {
                fadeLevel -= 10;
            } else if (fadeLevel > 10) {
                fadeLevel -= 9;
            } else if (fadeLevel > 5) {
                fadeLevel -= 8;
            } else {
                fadeLevel -= 7;
            }
            if (fadeLevel < 0) {
                fadeLevel = 0;
            }
        }
        // On level -4 the type-109 objects' y follows player.y + 5888 plus fadeLevel << 8, so they
        // move with the fade.
        if (GameState.currentLevel == -4) {
            for (int index = 0; index < GameObject.count; index++) {
                if (GameObject.pool[index].type == 109) {
                    GameObject.pool[index].y = Player.player.y + 5888 + (fadeLevel << 8);
                }
            }
            graphics.setClip(GameResources.images[-1].getWidth(), 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            graphics.drawImage(GameResources.images[-1], GameResources.images[-1].getWidth(), 0, 20);
            // The overlay is drawn for celebrateTimer 17 down to 1, so the first three of its 20
            // frames are blank.
            if (celebrateTimer > 0) {
                if (celebrateTimer < 18) {
                    for (int index = 0; index < GameObject.count; index++) {
                        if (GameObject.pool[index].type == 109) {
                            graphics.setClip(Camera.toScreenX(GameObject.pool[index].x + 256), Camera.toScreenY(GameObject.pool[index].y - 4352) - fadeLevel, 8, 11);
                            graphics.drawImage(GameResources.images[11], Camera.toScreenX(GameObject.pool[index].x + 256) - 94, Camera.toScreenY(GameObject.pool[index].y - 4352) - fadeLevel, 20);
                        }
                    }
                }
                celebrateTimer--;
            }
        }
        GameObject.render(graphics);
        switch (GameState.currentLevel) {
            case -4:
                graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                graphics.drawImage(GameResources.images[-1], 0, 0, 20);
                // Levels -4 and 16 count delayTimer down once per painted frame.
                if (delayTimer > 0) {
                    delayTimer--;
                }
                assignSprite(109, 1);
                break;
            case -2:
                // Once updateBounceState has set idleTimer, paint counts it up to 200, which sets
                // the rate of the y growth in updateGameplay.
                if (idleTimer >= 1) {
                    if (idleTimer < 200) {
                        idleTimer++;
                    }
                    assignSprite(102, 2);
                }
                for (int offset = 0; offset < 70; offset += 30) {
                    if (endTimer == 35) {
                        graphics.setClip(MenuLayout.iconX + 18 + offset, GameCanvas.screenHeight - 15, 23, 15);
                        graphics.drawImage(GameResources.images[-1], MenuLayout.iconX + 18 + offset - 90, GameCanvas.screenHeight - 15 - 34, 0);
                    } else if (endTimer == 36) {
                        graphics.setClip(MenuLayout.iconX + 11 + offset, GameCanvas.screenHeight - 36, 38, 36);
                        graphics.drawImage(GameResources.images[-1], MenuLayout.iconX + 11 + offset - 0, GameCanvas.screenHeight - 36 - 0, 0);
                    } else if (endTimer == 37) {
                        graphics.setClip(MenuLayout.iconX + offset, GameCanvas.screenHeight - 49, 52, 49);
                        graphics.drawImage(GameResources.images[-1], MenuLayout.iconX + offset - 38, GameCanvas.screenHeight - 49 - 0, 0);
                    } else if (endTimer == 38) {
                        graphics.setClip(MenuLayout.iconX + offset, GameCanvas.screenHeight - 34, 60, 34);
                        graphics.drawImage(GameResources.images[-1], MenuLayout.iconX + offset - 90, GameCanvas.screenHeight - 34 - 0, 0);
                    }
                }
                break;
            case 16:
                // Level 16's delayTimer counts down here, the 20-frame delays of its actor
                // included.
                if (delayTimer > 0) {
                    delayTimer--;
                }
                break;
            default:
                break;
        }
        GameState.paintHud(graphics);
        // The bottom strip is a 90-pixel piece of images[9] followed by 33-pixel tiles to the
        // screen edge, all pushed down by fadeLevel so a fade slides the strip out of view.
        graphics.setClip(0, GameCanvas.screenHeight - 55 + fadeLevel, 90, 55);
        graphics.drawImage(GameResources.images[9], 0, GameCanvas.screenHeight - 55 + fadeLevel - 51, 20);
        for (int tileX = 90; tileX < GameCanvas.screenWidth; tileX += 33) {
            graphics.setClip(tileX, GameCanvas.screenHeight - 55 + fadeLevel, 33, 55);
            graphics.drawImage(GameResources.images[9], tileX - 57, GameCanvas.screenHeight - 55 + fadeLevel - 51, 20);
        }
        // One icon per maxLives, placed right to left 16 pixels apart; icons below livesLeft come
        // from images[9], the rest from images[14]. Example: maxLives 4 and livesLeft 1 give one
        // full icon at rightX and three others at rightX - 16, - 32 and - 48.
        for (int icon = 0; icon < maxLives; icon++) {
            graphics.setClip(MenuLayout.rightX - icon * 16, MenuLayout.lineY, 15, 13);
            if (icon < livesLeft) {
                graphics.drawImage(GameResources.images[9], MenuLayout.rightX - icon * 16 - 140, MenuLayout.lineY - 51, 20);
            } else {
                graphics.drawImage(GameResources.images[14], MenuLayout.rightX - icon * 16 - 52, MenuLayout.lineY - 13, 20);
            }
        }
        // Window lanes within screenWidth + 34 and not hidden are drawn at laneX - scrollOffset.
        // Reaching any such lane, even an empty one, clears fading, so a fade started with
        // clearVisibleLanes keeps growing until an unhidden lane scrolls into range.
        for (int lane = laneStart; lane <= laneSpan + laneStart; lane++) {
            if (laneX[lane] <= GameCanvas.screenWidth + 34 && laneFlag[lane] != 3) {
                fading = false;
                int srcX = 0;
                int clipHeight = 51;
                int arrowWidth = 0;
                int arrowHeight = 0;
                int arrowSrcX = -100;
                // The arrow piece follows the step family: 3, 9, 14 and 18 share one, as do
                // 0/6/11/15, 1/7/12/16 and 2/8/13/17. States 5 and 10 keep a zero-size clip, so
                // they show no arrow until rolled.
                if (laneState[lane] == 3 || laneState[lane] == 14 || laneState[lane] == 9 || laneState[lane] == 18) {
                    arrowWidth = 12;
                    arrowHeight = 13;
                    arrowSrcX = 90;
                }
                if (laneState[lane] == 0 || laneState[lane] == 11 || laneState[lane] == 6 || laneState[lane] == 15) {
                    arrowWidth = 13;
                    arrowHeight = 12;
                    arrowSrcX = 102;
                }
                if (laneState[lane] == 1 || laneState[lane] == 12 || laneState[lane] == 7 || laneState[lane] == 16) {
                    arrowWidth = 12;
                    arrowHeight = 13;
                    arrowSrcX = 115;
                }
                if (laneState[lane] == 2 || laneState[lane] == 13 || laneState[lane] == 8 || laneState[lane] == 17) {
                    arrowWidth = 13;
                    arrowHeight = 12;
                    arrowSrcX = 127;
                }
                // Tile column by kind: 0 for plain 0-3, 34 for 11-14, 68 for 6-9, 136 for 10, 170
                // for 5 and 238 for 15-18, which also get three extra rows.
                if (laneState[lane] == 0 || laneState[lane] == 1 || laneState[lane] == 2 || laneState[lane] == 3) {
                    srcX = 0;
                }
                if (laneState[lane] == 11 || laneState[lane] == 12 || laneState[lane] == 13 || laneState[lane] == 14) {
                    srcX = 34;
                }
                if (laneState[lane] == 6 || laneState[lane] == 7 || laneState[lane] == 8 || laneState[lane] == 9) {
                    srcX = 68;
                }
                if (laneState[lane] == 10) {
                    srcX = 136;
                }
                if (laneState[lane] == 5) {
                    srcX = 170;
                }
                if (laneState[lane] == 15 || laneState[lane] == 16 || laneState[lane] == 17 || laneState[lane] == 18) {
                    srcX = 238;
                    clipHeight += 3;
                }
                // Empty and -2 lanes draw nothing. A pending lane draws its tile and arrow; a
                // missed lane draws column 204; a hit lane draws column 102 only at x 30 or more
                // while the hit popup is still rising, since popupY is then within 8 pixels above
                // laneRowY.
                if (laneState[lane] != -2 && laneState[lane] != 4) {
                    if (laneFlag[lane] != 1 && laneFlag[lane] != 2) {
                        graphics.setClip(laneX[lane] - scrollOffset + 1, MenuLayout.laneRowY + 1, 34, clipHeight);
                        graphics.drawImage(GameResources.images[9], laneX[lane] - scrollOffset + 1 - srcX, MenuLayout.laneRowY + 1, 20);
                        graphics.setClip(laneX[lane] - scrollOffset + 1 + 6, MenuLayout.laneRowY + 1 + 34, arrowWidth, arrowHeight);
                        graphics.drawImage(GameResources.images[9], laneX[lane] - scrollOffset + 1 + 6 - arrowSrcX, MenuLayout.laneRowY + 1 + 34 - 51, 20);
                    } else {
                        if (laneFlag[lane] == 1) {
                            srcX = 102;
                            clipHeight = 51;
                        } else if (laneFlag[lane] == 2) {
                            srcX = 204;
                            clipHeight = 51;
                        }
                        if (laneFlag[lane] == 2) {
                            graphics.setClip(laneX[lane] - scrollOffset + 1, MenuLayout.laneRowY + 1, 34, clipHeight);
                            graphics.drawImage(GameResources.images[9], laneX[lane] - scrollOffset + 1 - srcX, MenuLayout.laneRowY + 1, 20);
                        }
                        if (laneFlag[lane] == 1 && laneX[lane] >= 30 && popupY >= MenuLayout.laneRowY - 12 - 1 && popupY >= MenuLayout.laneRowY - 12 - 1 - 8) {
                            graphics.setClip(laneX[lane] - scrollOffset + 1, MenuLayout.laneRowY + 1, 34, clipHeight);
                            graphics.drawImage(GameResources.images[9], laneX[lane] - scrollOffset + 1 - srcX, MenuLayout.laneRowY + 1, 20);
                        }
                    }
                }
            }
        }
        graphics.setClip(30, MenuLayout.footerY + fadeLevel, 25, 40);
        // danceFrame restarts at 0 every beat; here it shows frames 1, 2 and 3 on successive
        // paints and then holds 3 until the next beat.
        danceFrame++;
        if (danceFrame > 3) {
            danceFrame = 3;
        }
        if (danceFrame == 1) {
            graphics.drawImage(GameResources.images[9], -110, MenuLayout.footerY + fadeLevel - 64, 20);
        }
        if (danceFrame == 2) {
            graphics.drawImage(GameResources.images[9], -85, MenuLayout.footerY + fadeLevel - 64, 20);
        }
        if (danceFrame == 3) {
            graphics.drawImage(GameResources.images[9], -60, MenuLayout.footerY + fadeLevel - 64, 20);
        }
        // flashTimer runs 5 to 1 after a hit, drawing pieces 8, 16, 21, 16 and 8 pixels wide, so
        // the flash grows and shrinks over five frames.
        switch (flashTimer) {
            case 1:
            case 5:
                graphics.setClip(25, MenuLayout.footerY + fadeLevel, 8, 40);
                graphics.drawImage(GameResources.images[9], -248, MenuLayout.footerY + fadeLevel - 0, 0);
                graphics.setClip(52, MenuLayout.footerY + fadeLevel, 8, 40);
                graphics.drawImage(GameResources.images[9], -229, MenuLayout.footerY + fadeLevel - 0, 0);
                break;
            case 2:
            case 4:
                graphics.setClip(17, MenuLayout.footerY + fadeLevel, 16, 40);
                graphics.drawImage(GameResources.images[9], -260, MenuLayout.footerY + fadeLevel - 54, 0);
                graphics.setClip(52, MenuLayout.footerY + fadeLevel, 16, 40);
                graphics.drawImage(GameResources.images[9], -241, MenuLayout.footerY + fadeLevel - 54, 0);
                break;
            case 3:
                graphics.setClip(12, MenuLayout.footerY + fadeLevel, 21, 40);
                graphics.drawImage(GameResources.images[9], -223, MenuLayout.footerY + fadeLevel - 54, 0);
                graphics.setClip(52, MenuLayout.footerY + fadeLevel, 21, 40);
                graphics.drawImage(GameResources.images[9], -204, MenuLayout.footerY + fadeLevel - 54, 0);
                break;
            default:
                break;
        }
        if (flashTimer > 0) {
            flashTimer--;
        }
        // The popup rises one pixel per frame from laneRowY and is parked at -100 after 8 pixels.
        popupY--;
        if (popupY <= MenuLayout.laneRowY - 8) {
            popupY = -100;
        }
        // The hit popup shows comboCount after its image; GameMenu.savedIndex 0 selects one set of
        // clips and image offsets, any other value another.
        if (popupKind == popupHit) {
            if (GameMenu.savedIndex == 0) {
                graphics.setClip(popupX, popupY, 27, 16);
                graphics.drawImage(GameResources.images[9], popupX - 165, popupY - 74, 20);
                graphics.setClip(popupX + 27, popupY + 3, 9, 10);
                graphics.drawImage(GameResources.images[9], popupX + 27 - 224, popupY + 3 - 74, 20);
                GameLoop.drawOutlinedText(String.valueOf(comboCount), popupX + 27 + 9, popupY, 0, graphics);
            } else {
                graphics.setClip(popupX, popupY, 19, 17);
                graphics.drawImage(GameResources.images[9], popupX - 215, popupY - 89, 20);
                graphics.setClip(popupX + 19, popupY + 3, 9, 10);
                graphics.drawImage(GameResources.images[9], popupX + 19 - 224, popupY + 3 - 74, 20);
                GameLoop.drawOutlinedText(String.valueOf(comboCount), popupX + 19 + 9, popupY, 0, graphics);
            }
        }
        if (popupKind == popupMiss) {
            if (GameMenu.savedIndex == 0) {
                graphics.setClip(popupX - 5, popupY, 32, 14);
                graphics.drawImage(GameResources.images[9], popupX - 5 - 192, popupY - 74, 20);
            } else {
                graphics.setClip(popupX - 5, popupY, 14, 15);
                graphics.drawImage(GameResources.images[9], popupX - 5 - 200, popupY - 90, 20);
            }
        }
        // animFrame cycles 0 to 9, and animFrame % 3 <= 1 holds for 7 of those 10 values (all but
        // 2, 5 and 8), which makes the banner blink.
        animFrame++;
        if (animFrame == 10) {
            animFrame = 0;
        }
        // The banner shows in screen states 3, 14 and 29; on level 1 only while delayTimer runs
        // (50 frames after a completed block) or once livesLeft is 0.
        if ((GameState.currentLevel != 1 || GameState.currentLevel == 1 && (delayTimer > 0 || livesLeft == 0)) && (screenState == 3 || screenState == 14 || screenState == 29) && animFrame % 3 <= 1) {
            if (GameMenu.savedIndex == 0) {
                graphics.setClip(GameCanvas.screenWidth / 2 - 35, 60, 70, 23);
                graphics.drawImage(GameResources.images[9], GameCanvas.screenWidth / 2 - 35 - 165, 9, 20);
            } else {
                GameLoop.drawOutlinedText(GameResources.texts[72], GameCanvas.halfWidth, 60, 17, graphics);
            }
        }
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // With global lives gone the screen is blacked out and the objects drawn again on top,
        // only the player remaining after removeOtherSprites; with livesLeft 0 the finish label
        // and left button appear. && binds tighter than ||, so the 30-frame endTimer wait applies
        // only to the livesLeft case.
        if (!running && (GameState.getLives() == 0 || livesLeft == 0 && endTimer >= 30)) {
            if (GameState.getLives() == 0) {
                graphics.setColor(0, 0, 0);
                graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                GameState.paintMenuLabels(graphics);
                GameObject.render(graphics);
            }
            if (livesLeft == 0) {
                GameState.paintFinishLabel(graphics);
                GameMenu.drawLeftButton(graphics);
            }
        }
        ParticleSystem.draw(graphics);
    }

    /**
     * Handles a correct key on playerLane: marks the lane hit, starts the flash and a hit popup at
     * x 30, advances the player's pose cycle, adds combo and score, and runs the block triggers.
     * Hits on 11-14 lanes count into holdTicks; stepLength of them without a break take one
     * livesLeft, and reaching 0 ends the level with a 1000 bonus.
     */
    private static void onSuccessStep() {
        stepCount++;
        flashTimer = 5;
        laneFlag[playerLane] = 1;
        popupKind = popupHit;
        popupX = 30;
        popupY = MenuLayout.laneRowY;
        tickCounter++;
        // Hits step screenState 8, 9, 10, 11, 12, 13, then back to 1, changing the player
        // animation on some steps. Shoves (animState 25, 26) and playerWalking hold it in place.
        if (screenState != 18 && screenState != 27 && screenState != 28) {
            switch (screenState) {
                case 1:
                    if (animState != 25 && animState != 26 && !playerWalking) {
                        screenState = 8;
                        Player.setAnimation(0);
                    }
                    break;
                case 2:
                    screenState = 1;
                    Player.setAnimation(3);
                    resetActorPoses();
                    break;
                case 3:
                case 20:
                case 27:
                case 28:
                case 29:
                    if (animState != 25 && animState != 26 && !playerWalking) {
                        screenState = 1;
                        Player.setAnimation(0);
                    }
                    break;
                case 8:
                    if (animState != 25 && animState != 26 && !playerWalking) {
                        screenState = 9;
                    }
                    break;
                case 9:
                    if (animState != 25 && animState != 26 && !playerWalking) {
                        screenState = 10;
                        Player.setAnimation(10);
                    }
                    break;
                case 10:
                    if (animState != 25 && animState != 26 && !playerWalking) {
                        screenState = 11;
                    }
                    break;
                case 11:
                    if (animState != 25 && animState != 26 && !playerWalking) {
                        screenState = 12;
                        Player.setAnimation(0);
                    }
                    break;
                case 12:
                    if (animState != 25 && animState != 26 && !playerWalking) {
                        screenState = 13;
                        Player.setAnimation(10);
                    }
                    break;
                case 13:
                    if (animState != 25 && animState != 26 && !playerWalking) {
                        screenState = 1;
                        Player.setAnimation(0);
                    }
                    break;
                case 19:
                    screenState = 1;
                    Player.setAnimation(0);
                    break;
                default:
                    break;
            }
        }
        // 15-18 steps are worth 10 combo and 10 hits, every other hit 1. hitCount only grows while
        // no unrolled 10 lane remains in the window, so a pending 10 block pauses the count that
        // triggers the next block.
        if (laneState[playerLane] != 15 && laneState[playerLane] != 16 && laneState[playerLane] != 17 && laneState[playerLane] != 18) {
            comboCount++;
            boolean noType10Lane = true;
            for (int lane = laneStart; lane <= laneSpan + laneStart; lane++) {
                if (laneState[lane] == 10) {
                    noType10Lane = false;
                    lane = laneSpan + laneStart;
                }
            }
            if (noType10Lane) {
                hitCount++;
            }
        } else {
            comboCount += 10;
            boolean noType10Lane = true;
            for (int lane = laneStart; lane <= laneSpan + laneStart; lane++) {
                if (laneState[lane] == 10) {
                    noType10Lane = false;
                    lane = laneSpan + laneStart;
                }
            }
            if (noType10Lane) {
                hitCount += 10;
            }
        }
        // The multiplier only rises with the combo (2 at 10, 3 at 20, 4 at 30) and falls back to 1
        // only in onFailStep. Points per hit are 10 for 0-3, 50 for 15-18, 100 for 11-14 and 1 for
        // 6-9, times the multiplier. Example: combo 25 on an 11-14 lane scores 100 * 3 = 300.
        if (comboCount >= 30) {
            comboMultiplier = 4;
        } else if (comboCount >= 20) {
            comboMultiplier = 3;
        } else if (comboCount >= 10) {
            comboMultiplier = 2;
        }
        if (laneState[playerLane] == 0 || laneState[playerLane] == 1 || laneState[playerLane] == 2 || laneState[playerLane] == 3) {
            GameState.addScore(10 * comboMultiplier);
        }
        if (laneState[playerLane] == 15 || laneState[playerLane] == 16 || laneState[playerLane] == 17 || laneState[playerLane] == 18) {
            GameState.addScore(50 * comboMultiplier);
        }
        if (laneState[playerLane] == 11 || laneState[playerLane] == 12 || laneState[playerLane] == 13 || laneState[playerLane] == 14) {
            GameState.addScore(100 * comboMultiplier);
        }
        if (laneState[playerLane] == 6 || laneState[playerLane] == 7 || laneState[playerLane] == 8 || laneState[playerLane] == 9) {
            GameState.addScore(1 * comboMultiplier);
        }
        // On levels -3 and -4, once hits plus misses reach targetCount + maxHits, both counters
        // restart and -3 adds a 5 block, -4 a 10 block. Separately, tickCounter 40 is the first
        // multiple of 10 above 35, so every 40th hit adds a 10 block and restarts the count.
        if (failCount + hitCount >= targetCount + maxHits && (GameState.currentLevel == -3 || GameState.currentLevel == -4)) {
            if (GameState.currentLevel == -3) {
                failCount = 0;
                hitCount = 0;
                placeObstacles();
            }
            if (GameState.currentLevel == -4) {
                hitCount = 0;
                failCount = 0;
                scrambleLanes();
            }
        }
        if (tickCounter % 10 == 0 && tickCounter > 35) {
            tickCounter = 0;
            scrambleLanes();
        }
        // On level -2, hitCount equal to maxHits / 2 (integer division: 7 for 15) adds a 5 block.
        // Reaching maxHits on levels other than -3 restarts hitCount and adds a 10 block when the
        // player's x exceeds GameCanvas.halfWidth, a 5 block otherwise.
        if (GameState.currentLevel == -2 && hitCount == maxHits / 2) {
            placeObstacles();
        }
        if (hitCount >= maxHits && GameState.currentLevel != -3) {
            hitCount = 0;
            if (Player.player.x > GameCanvas.halfWidth) {
                scrambleLanes();
            } else {
                placeObstacles();
            }
        }
        // Any hit off an 11-14 lane breaks the hold run; a 6-9 hit also counts into spawnTicks for
        // tickWait, and the remaining hits go to refreshAnimals.
        if (laneState[playerLane] != 11 && laneState[playerLane] != 12 && laneState[playerLane] != 13 && laneState[playerLane] != 14) {
            holdTicks = 0;
            if (laneState[playerLane] != 6 && laneState[playerLane] != 7 && laneState[playerLane] != 8 && laneState[playerLane] != 9) {
                refreshAnimals();
                return;
            }
            spawnTicks++;
            tickWait();
            return;
        }
        holdTicks++;
        // holdTicks equal to stepLength means a whole run as long as a scrambleLanes block was hit
        // without a break.
        if (holdTicks == stepLength) {
            livesLeft--;
            fading = true;
            if (livesLeft == 0) {
                GameState.addScore(1000);
                // The completion time is measured from the startTime recorded in loadLevel.
                if (GameState.levelTimeMs == 0) {
                    GameState.formatTime(System.currentTimeMillis() - GameState.startTime, true);
                }
            }
            handleStepEnd();
            // On level 1 this starts the 50-frame banner, and the last block moves the script to
            // stage 5, which lets updateFrame's end handling run.
            if (GameState.currentLevel == 1) {
                delayTimer = 50;
                if (livesLeft == 0) {
                    stepIndex = 5;
                }
            }
            // Hides the lanes near the screen and turns unplayed rolled steps back into plain
            // ones, so play continues with a fresh stretch; paint ends the fade when unhidden
            // lanes arrive.
            clearVisibleLanes();
            for (int lane = 0; lane <= laneSpan + laneStart; lane++) {
                if (laneX[lane] <= GameCanvas.screenWidth / 2 && laneFlag[lane] == 0 && (laneState[lane] == 5 || laneState[lane] == 10)) {
                    laneState[lane] += 1 + Math.abs(GameLoop.random.nextInt() % 4);
                }
            }
            holdTicks = 0;
            return;
        }
    }

    // hides the lanes within reach of the screen and turns the special step types back into plain ones
    private static void clearVisibleLanes() {
        // Lanes up to three screen widths out get flag 3. Up to six widths, a lane is also hidden
        // when it belongs to the 5-9 or 10-14 group of a lane already hidden, so a block crossing
        // the three-width line is hidden whole. Example with screenWidth 176: a 6-9 lane at 520 is
        // hidden, later 6-9 lanes up to 1056 too, a plain lane at 600 not. The reverts below apply
        // to every window lane; 5 and 10 markers stay.
        boolean firstKindFound = false;
        boolean secondKindFound = false;
        for (int lane = laneStart; lane <= laneSpan + laneStart; lane++) {
            if (laneX[lane] <= GameCanvas.screenWidth * 3 || laneX[lane] <= GameCanvas.screenWidth * 6 && (firstKindFound
                    && (laneState[lane] == 6 || laneState[lane] == 7 || laneState[lane] == 8 || laneState[lane] == 9 || laneState[lane] == 5) || secondKindFound
                    && (laneState[lane] == 11 || laneState[lane] == 12 || laneState[lane] == 13 || laneState[lane] == 14 || laneState[lane] == 10))) {
                if (laneState[lane] == 6 || laneState[lane] == 7 || laneState[lane] == 8 || laneState[lane] == 9 || laneState[lane] == 5) {
                    firstKindFound = true;
                }
                if (laneState[lane] == 11 || laneState[lane] == 12 || laneState[lane] == 13 || laneState[lane] == 14 || laneState[lane] == 10) {
                    secondKindFound = true;
                }
                laneFlag[lane] = 3;
            }
            if (laneState[lane] == 6 || laneState[lane] == 7 || laneState[lane] == 8 || laneState[lane] == 9) {
                laneState[lane] -= 6;
            }
            if (laneState[lane] == 11 || laneState[lane] == 12 || laneState[lane] == 13 || laneState[lane] == 14) {
                laneState[lane] -= 11;
            }
        }
    }

    /**
     * Calls triggerRetreat, clears hitCount and writes a block of stepLength 10 markers. The
     * search starts seven lanes past the player and looks for stepLength consecutive lanes that
     * are not the -1 marker, 15-18, 5 or 10; any such lane restarts the run, and the search
     * continues until a run is found.
     */
    public static final void scrambleLanes() {
        triggerRetreat();
        hitCount = 0;
        int lane;
        // Lane laneStart + laneSpan + k wraps to laneStart + k: with laneStart 0, laneSpan 40 and
        // playerLane 38 the search starts at lane 5.
        if ((lane = playerLane + 7) > laneSpan + laneStart) {
            lane = laneStart + (lane - (laneSpan + laneStart));
        }
        int blockStart = 0;
        boolean placed = false;
        int run = 0;
        while (!placed) {
            if (laneState[lane] != -1 && laneState[lane] != 15 && laneState[lane] != 16 && laneState[lane] != 17 && laneState[lane] != 18 && laneState[lane] != 10
                    && laneState[lane] != 5) {
                if (blockStart == 0) {
                    blockStart = lane;
                }
                run++;
                lane++;
                if (lane > laneSpan + laneStart) {
                    lane = laneStart + (lane - (laneSpan + laneStart));
                }
                if (run == stepLength) {
                    placed = true;
                }
                continue;
            }
            blockStart = 0;
            run = 0;
            lane++;
            if (lane > laneSpan + laneStart) {
                lane = laneStart + (lane - (laneSpan + laneStart));
            }
        }
        // Markers are written from the run's first lane with the same wrap; advanceTimeline later
        // rolls each into a random 11-14 step as it nears the player.
        for (int step = 0; step < stepLength; step++) {
            laneState[blockStart] = 10;
            blockStart++;
            if (blockStart > laneSpan + laneStart) {
                blockStart = laneStart + (blockStart - (laneSpan + laneStart));
            }
        }
    }

    /**
     * Handles a wrong key, or a pending step left unanswered when a beat passes. It marks the lane
     * missed unless hidden, clears combo, multiplier and the hold run, and shows the miss popup
     * over the lane. Missing a 6-9 lane costs a global life, starts the fade and hides nearby
     * lanes; other misses only change poses.
     */
    private static void onFailStep() {
        if (laneFlag[playerLane] != 3) {
            laneFlag[playerLane] = 2;
        }
        failCount++;
        popupKind = popupMiss;
        popupX = laneX[playerLane] - scrollOffset;
        popupY = MenuLayout.laneRowY;
        comboCount = 0;
        comboMultiplier = 1;
        holdTicks = 0;
        // && binds tighter than ||: every targetCount-th miss off level -3, or on level -3 hits
        // plus misses reaching targetCount + maxHits, adds a 5 block. targetCount must be nonzero
        // for the modulo.
        if (failCount % targetCount == 0 && GameState.currentLevel != -3 || failCount + hitCount >= targetCount + maxHits && GameState.currentLevel == -3) {
            placeObstacles();
        }
        // On level -3 an 11-14 miss sets screen state 2 and poses; other non-6-9 misses set screen
        // state 19 unless state 2, 27, 28 or the level 11 move is showing.
        if (laneState[playerLane] != 6 && laneState[playerLane] != 7 && laneState[playerLane] != 8 && laneState[playerLane] != 9) {
            if (GameState.currentLevel == -3 && (laneState[playerLane] == 11 || laneState[playerLane] == 12 || laneState[playerLane] == 13 || laneState[playerLane] == 14)) {
                screenState = 2;
                Player.setAnimation(2);
                GameObject.setFrameForType(5, 110);
                GameObject.setFrameForType(5, 111);
                GameObject.setFrameForType(5, 112);
                GameObject.setFrameForType(5, 113);
                GameObject.setFrameForType(5, 114);
                GameObject.setFrameForType(5, 115);
                animState = 6;
            }
            if (screenState != 2 && screenState != 27 && screenState != 28 && animState != 25 && animState != 26) {
                screenState = 19;
                Player.setAnimation(5);
            }
            updateLaneAnim();
            return;
        }
        GameState.addLives(-1);
        handleMissStep();
        fading = true;
        screenState = 2;
        if (GameState.currentLevel == -3) {
            Player.setAnimation(2);
        } else {
            Player.setAnimation(2);
        }
        clearVisibleLanes();
    }

    /**
     * Resets spawnTicks, calls startRush and writes a block of blockLength 5 markers using the
     * same search and wrap as scrambleLanes. The search loops until such a run exists.
     */
    public static final void placeObstacles() {
        spawnTicks = 0;
        startRush();
        int lane;
        if ((lane = playerLane + 7) > laneSpan + laneStart) {
            lane = laneStart + (lane - (laneSpan + laneStart));
        }
        int blockStart = 0;
        boolean placed = false;
        int run = 0;
        while (!placed) {
            if (laneState[lane] != -1 && laneState[lane] != 15 && laneState[lane] != 16 && laneState[lane] != 17 && laneState[lane] != 18 && laneState[lane] != 10
                    && laneState[lane] != 5) {
                if (blockStart == 0) {
                    blockStart = lane;
                }
                run++;
                lane++;
                if (lane > laneSpan + laneStart) {
                    lane = laneStart + (lane - (laneSpan + laneStart));
                }
                if (run == blockLength) {
                    placed = true;
                }
                continue;
            }
            blockStart = 0;
            lane++;
            run = 0;
            if (lane > laneSpan + laneStart) {
                lane = laneStart + (lane - (laneSpan + laneStart));
            }
        }
        for (int step = 0; step < blockLength; step++) {
            laneState[blockStart] = 5;
            blockStart++;
            if (blockStart > laneSpan + laneStart) {
                blockStart = laneStart + (blockStart - (laneSpan + laneStart));
            }
            // When the last marker is written blockStart already points one lane past it, so the
            // second, third and fourth lanes after the block are hidden, without wrapping.
            // Example: a block on lanes 10 to 12 hides lanes 14, 15 and 16.
            if (step == blockLength - 1) {
                laneFlag[blockStart + 1] = 3;
                laneFlag[blockStart + 2] = 3;
                laneFlag[blockStart + 3] = 3;
            }
        }
    }

    /**
     * Per-frame entry point: updates particles, camera and objects; unless a level-1 text is
     * waiting it reads keys, runs updateGameplay and, while running, the beat timeline. After play
     * stops it counts endTimer and handles the keys that reload or leave the level.
     */
    public static final void updateFrame() {
        ParticleSystem.update();
        // While livesLeft remains the camera aims at home: screens under 208 pixels tall snap to a
        // point 6400 lower, taller ones set a target that Camera.follow then uses.
        if (livesLeft > 0) {
            if (GameCanvas.screenHeight < 208) {
                Camera.snapTo(homeX, homeY + 6400);
            } else {
                Camera.setTarget(homeX, homeY);
            }
        }
        LevelRenderer.scrollBackgrounds();
        if (livesLeft > 0) {
            Camera.follow();
        }
        GameObject.updateAll();
        // On level -2, on the one frame where endTimer is 20, each type-1 object is shifted one
        // scaled pixel in x and y by its timer's parity and modulo, and those with a timer of 0 or
        // less get flags 18, state 6 and frame 4.
        if (GameState.currentLevel == -2 && endTimer == 20) {
            for (int index = 0; index < GameObject.pool.length; index++) {
                if (GameObject.pool[index].type == 1) {
                    GameObject.pool[index].x += ((GameObject.pool[index].timer & 1) == 0 ? 1 : -1) << 8;
                    GameObject.pool[index].y += (GameObject.pool[index].timer % 4 == 0 ? -1 : 1) << 8;
                    if (GameObject.pool[index].timer <= 0) {
                        GameObject.pool[index].flags = 18;
                        GameObject.pool[index].state = 6;
                        GameObject.setFrame(GameObject.pool[index], 4);
                    }
                }
            }
        }
        // Level 1 counts delayTimer down every frame, past zero too; paint's banner shows only
        // while it is positive.
        if (GameState.currentLevel == 1) {
            delayTimer--;
        }
        int key = GameCanvas.lastKey;
        if (!transitionPending) {
            // The flag test reduces to laneFlag != 2: after a miss on the current lane no input is
            // read until the next beat, and none while a fade is showing.
            if (running && (laneFlag[playerLane] == 0 || laneFlag[playerLane] != 2)) {
                if (stateTimer > 0) {
                    stateTimer--;
                }
                if (stateTimer == 0) {
                    stateTimer = -1;
                    if (screenState == 4) {
                        screenState = 1;
                    }
                }
                if (fadeLevel == 0) {
                    handleKeyInput();
                }
            }
            updateGameplay();
            // A negative hitCount is raised to 1 before the timeline runs.
            if (hitCount < 0) {
                hitCount = 1;
            }
            if (running) {
                advanceTimeline();
            }
        } else if (key == 53 || key == -1001) {
            transitionPending = false;
            resumeTimer();
        }
        // On level 1 the end handling waits for stage 5 or for global lives to run out, since its
        // text pauses also clear running.
        if (!running && (GameState.currentLevel == 1 && (stepIndex >= 5 || GameState.getLives() == 0) || GameState.currentLevel != 1)) {
            endTimer++;
            // endTimer counts frames, and keys are ignored for the first 30. With global lives
            // out, -1002 returns to the world map and other keys reload the level. livesLeft 0
            // finishes the level and flags a new record.
            if (endTimer > 30 && (key == 53 || key == -1001 || key == -1002)) {
                if (GameState.getLives() == 0) {
                    if (GameCanvas.lastKey == -1002) {
                        GameMenu.selectedIndex = 0;
                        GameState.resetLevel();
                        GameLoop.changeState((byte) 5, true);
                        GameMenu.menuOpen = false;
                        GameLoop.gamePaused = false;
                    } else {
                        GameLoop.skipPaintFrames = 3;
                        loadLevel(GameState.currentLevel);
                    }
                }
                if (livesLeft == 0 && GameCanvas.lastKey != -1002) {
                    GameLoop.changeState((byte) 4, true);
                    GameState.hasNewRecord = true;
                    if (GameCanvas.screenHeight < 208) {
                        Camera.snapTo(homeX, homeY);
                    }
                }
                GameCanvas.clearKey();
            }
        }
    }

    /**
     * Beat clock: a tick fires once lastTickTime + msPerTick has passed. lastTickTime moves by
     * exactly msPerTick, not to now, so the rhythm stays fixed and a late frame catches up at one
     * tick per frame.
     */
    private static void advanceTimeline() {
        long nextTick = lastTickTime + msPerTick;
        long now = System.currentTimeMillis();
        if (nextTick <= now) {
            updateStepLogic();
            lastTickTime = nextTick;
            int recycledLane;
            // The lane two behind the player is recycled: moved 34 * laneSpan pixels ahead so the
            // window forms a loop, set pending and, if it still held an unplayed 6-9 or 11-14
            // step, turned back into plain 0-3. From laneStart or laneStart + 1 the recycled lane
            // is the last window lane.
            if ((recycledLane = playerLane - 2) < laneStart) {
                recycledLane = laneSpan + laneStart;
            }
            if (recycledLane >= laneStart) {
                laneX[recycledLane] += 34 * laneSpan;
            }
            laneFlag[recycledLane] = 0;
            if (laneState[recycledLane] == 6 || laneState[recycledLane] == 7 || laneState[recycledLane] == 8 || laneState[recycledLane] == 9) {
                laneState[recycledLane] -= 6;
            }
            if (laneState[recycledLane] == 11 || laneState[recycledLane] == 12 || laneState[recycledLane] == 13 || laneState[recycledLane] == 14) {
                laneState[recycledLane] -= 11;
            }
            // A pending step that passes without a key press counts as a miss.
            if (laneFlag[playerLane] == 0 && laneState[playerLane] != -2 && laneState[playerLane] != 4) {
                onFailStep();
            }
            // Two empty beats in a row (wasIdle from the previous beat) move the player to screen
            // state 20 unless one of the listed states is showing.
            if ((laneState[playerLane] == 4 || laneState[playerLane] == -2) && screenState != 20 && screenState != 2 && screenState != 3 && screenState != 14
                    && screenState != 18 && wasIdle && screenState != 27 && screenState != 28 && screenState != 29) {
                screenState = 20;
                Player.setAnimation(6);
            }
            if (laneState[playerLane] != 4 && laneState[playerLane] != -2) {
                wasIdle = false;
            } else {
                wasIdle = true;
            }
            // Every lane moves 34 pixels left and the player moves on one lane, going from the -1
            // marker back to laneStart.
            for (int lane = 0; lane <= laneSpan + laneStart; lane++) {
                laneX[lane] -= 34;
            }
            playerLane++;
            if (laneState[playerLane] == -1) {
                playerLane = laneStart;
            }
            // Arriving on a 6-9 lane runs the level's pause and celebrate hooks.
            if (laneState[playerLane] == 6 || laneState[playerLane] == 7 || laneState[playerLane] == 8 || laneState[playerLane] == 9) {
                if (screenState != 2) {
                    enterPauseState();
                }
                enterCelebrate();
            }
            danceFrame = 0;
        }
        // scrollOffset slides the lanes between beats. Before a tick it is 34 minus the remaining
        // milliseconds over tickDivisor: with msPerTick 250 and tickDivisor 7, 125 ms left gives
        // 34 - 17 = 17. Right after a tick nextTick still holds the old due time, so 14 ms late
        // gives 0 - (-14 / 7) = 2.
        if (nextTick > now) {
            scrollOffset = (int) (34L - (nextTick - now) / tickDivisor);
        } else {
            scrollOffset = (int) (0L - (nextTick - now) / tickDivisor);
        }
        // Pending 5 and 10 markers within three quarters of the screen width are rolled by adding
        // 1 + |random % 4|: 5 becomes 6-9 and 10 becomes 11-14. Example: random % 4 of -3 turns a
        // 10 into 14.
        for (int lane = 0; lane <= laneSpan + laneStart; lane++) {
            if (laneX[lane] <= GameCanvas.screenWidth / 4 * 3 && laneFlag[lane] == 0 && (laneState[lane] == 5 || laneState[lane] == 10)) {
                laneState[lane] += 1 + Math.abs(GameLoop.random.nextInt() % 4);
            }
        }
    }

    /**
     * Judges GameCanvas.lastKey against playerLane. Codes 52, 50, 54 and 56 are the MIDP keypad
     * numbers 4, 2, 6 and 8; each accepts one step family: 52 takes 0, 6, 11, 15; 50 takes 1, 7,
     * 12, 16; 54 takes 2, 8, 13, 17; 56 takes 3, 9, 14, 18. Any other lane, empty ones included,
     * or a hidden lane makes the key a miss.
     */
    public static final void handleKeyInput() {
        int key;
        if ((key = GameCanvas.lastKey) == 52) {
            if (laneState[playerLane] != 0 && laneState[playerLane] != 6 && laneState[playerLane] != 11 && laneState[playerLane] != 15 || laneFlag[playerLane] == 3) {
                onFailStep();
            } else {
                onSuccessStep();
            }
        }
        if (key == 50) {
            if (laneState[playerLane] != 1 && laneState[playerLane] != 7 && laneState[playerLane] != 12 && laneState[playerLane] != 16 || laneFlag[playerLane] == 3) {
                onFailStep();
            } else {
                onSuccessStep();
            }
        }
        if (key == 54) {
            if (laneState[playerLane] != 2 && laneState[playerLane] != 8 && laneState[playerLane] != 13 && laneState[playerLane] != 17 || laneFlag[playerLane] == 3) {
                onFailStep();
            } else {
                onSuccessStep();
            }
        }
        if (key == 56) {
            if (laneState[playerLane] != 3 && laneState[playerLane] != 9 && laneState[playerLane] != 14 && laneState[playerLane] != 18 || laneFlag[playerLane] == 3) {
                onFailStep();
            } else {
                onSuccessStep();
            }
        }
        // Only these four codes are cleared here; other keys stay in lastKey for updateFrame's
        // transition and end checks.
        if (key == 50 || key == 52 || key == 54 || key == 56) {
            GameCanvas.clearKey();
        }
    }

    /**
     * Reads "/danceba" plus the level number plus ".txt" through the class of the application
     * instance. Layout: one leading character taken by the loop condition, a header of seven
     * numbers each ended by exactly one space, CR or LF, then one separator and one letter per
     * lane. Letters: a -2, l 0, u 1, r 2, d 3, w 4, f to i 15 to 18, z the -1 end marker; any
     * other letter gives 4. Any exception, a missing resource included, returns silently with the
     * lanes stored so far.
     */
    public static final void loadLevelFile(int level) {
        try {
            InputStream stream = HappyFeet.instance.getClass()
                    .getResourceAsStream(new StringBuffer("/danceba").append(Integer.toString(level)).append(".txt")
                    .toString());
            InputStreamReader reader = new InputStreamReader(stream);
            int lane = -1;
            boolean headerRead = false;
            boolean finished = false;
            int read;
            while ((read = reader.read()) != -1) {
                if (finished) {
                    break;
                }
                if (!headerRead) {
                    // header: seven whitespace separated numbers
                    for (int fieldIndex = 0; fieldIndex < 7; fieldIndex++) {
                        StringBuffer buffer = new StringBuffer();
                        while ((read = reader.read()) != -1 && (char) read != '\n' && (char) read != '\r'
                                && (char) read != ' ') {
                            buffer.append((char) read);
                        }
                        if (fieldIndex == 0) {
                            songLength = Long.parseLong(buffer.toString());
                            // Example: a first number of 60000 gives msPerTick 60000 / 60 / 4 =
                            // 250.
                            msPerTick = songLength / 60L / 4L;
                        }
                        if (fieldIndex == 1) {
                            // The second number sets both livesLeft and the icon count; numbers
                            // three to six fill maxHits, stepLength, targetCount and blockLength,
                            // and the seventh is read but not used.
                            livesLeft = (int) Long.parseLong(buffer.toString());
                            maxLives = livesLeft;
                        }
                        if (fieldIndex == 2) {
                            maxHits = (int) Long.parseLong(buffer.toString());
                        }
                        if (fieldIndex == 3) {
                            stepLength = (int) Long.parseLong(buffer.toString());
                        }
                        if (fieldIndex == 4) {
                            targetCount = (int) Long.parseLong(buffer.toString());
                        }
                        if (fieldIndex == 5) {
                            blockLength = (int) Long.parseLong(buffer.toString());
                        }
                    }
                    headerRead = true;
                }
                StringBuffer buffer = new StringBuffer();
                // The character read here is the separator and is dropped; read still holds the
                // character taken by the loop condition, which becomes this lane's letter. If the
                // file ends here the buffer stays empty and charAt throws, ending the load through
                // the catch.
                if (reader.read() != -1 && !finished) {
                    buffer.append((char) read);
                }
                // lane starts at -1, so the first pass, which holds the header's final separator,
                // stores nothing.
                if (lane >= 0) {
                    switch (buffer.charAt(0)) {
                        case 'a':
                            laneState[lane] = -2;
                            break;
                        case 'd':
                            laneState[lane] = 3;
                            break;
                        case 'f':
                            laneState[lane] = 15;
                            break;
                        case 'g':
                            laneState[lane] = 16;
                            break;
                        case 'h':
                            laneState[lane] = 17;
                            break;
                        case 'i':
                            laneState[lane] = 18;
                            break;
                        case 'l':
                            laneState[lane] = 0;
                            break;
                        case 'r':
                            laneState[lane] = 2;
                            break;
                        case 'u':
                            laneState[lane] = 1;
                            break;
                        case 'w':
                            laneState[lane] = 4;
                            break;
                        case 'z':
                            laneState[lane] = -1;
                            // finished stops the loop on its next pass; loadLevel needs this -1
                            // marker to find laneSpan.
                            finished = true;
                            break;
                        default:
                            laneState[lane] = 4;
                            break;
                    }
                }
                lane++;
            }
            reader.close();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Restarts the beat after a pause. If the next tick is already overdue, lastTickTime is moved
     * so that tick is due exactly now; otherwise advanceTimeline would fire one overdue tick per
     * frame until it caught up, about 12 of them after a 3-second pause with msPerTick 250.
     */
    public static final void resumeTimer() {
        long nextTick = lastTickTime + msPerTick;
        long now = System.currentTimeMillis();
        if (nextTick <= now) {
            lastTickTime = now - msPerTick;
        }
        running = true;
    }

    /**
     * Sets screen state 20 and animation 6, the same pair advanceTimeline applies after two empty
     * beats.
     */
    public static final void setIdleState() {
        screenState = 20;
        Player.setAnimation(6);
    }

    static {
        // Defaults before any level is loaded; loadLevel overwrites the lane window, counters and
        // timers.
        running = false;
        keepPosition = false;
        laneSpan = 0;
        laneStart = 0;
        playerLane = 0;
        tickDivisor = 0;
        scrollOffset = 0;
        danceFrame = 0;
        fadeLevel = 0;
        fading = false;
        // At most 128 lanes are stored; a longer file ends loading with an index exception caught
        // in loadLevelFile.
        laneState = new int[128];
        laneFlag = new int[128];
        laneX = new int[128];
        // The three popup codes must stay distinct, since paint picks the popup by comparing
        // popupKind with each.
        popupNone = 0;
        popupHit = 1;
        popupMiss = 2;
        popupKind = popupNone;
        popupX = 0;
        popupY = 0;
        songLength = 0L;
        msPerTick = 0L;
        lastTickTime = 0L;
        screenState = 1;
        hitCount = 0;
        failCount = 0;
        maxHits = 0;
        targetCount = 0;
        comboCount = 0;
        comboMultiplier = 1;
        stepLength = 0;
        holdTicks = 0;
        stateTimer = 0;
        wasIdle = false;
        endTimer = 0;
        tickCounter = 0;
        flashTimer = 0;
        playerWalking = false;
        livesLeft = 0;
        blockLength = 0;
        animState = 5;
        speedFactor = 1;
        pressureTarget = 0;
        pressureRate = 0;
        delayTimer = 0;
        phase = 0;
        waitTimer = 0;
        pendingTrigger = -1;
        idleTimer = 0;
        // 14 slots, indexes 0 to 13; level 16 uses the highest, slot 13.
        spriteIndex = new int[14];
        spawnTicks = 0;
        celebrateTimer = 0;
        maxLives = 0;
        homeX = 0;
        homeY = 0;
        animFrame = 0;
        stepIndex = 0;
        stepCount = 0;
        transitionPending = false;
        bonusPending = false;
    }
}
