/*
 * Drives the game from boot to exit. loadGame shows a timed loading screen, builds the resources
 * and the player, requests state 7 and starts a thread whose run loop does one frame about every
 * 62 ms. Each frame, a state requested through changeState is applied by advanceState, then update
 * advances the current state, and paint draws it, both switching on currentState. currentState is
 * only assigned in advanceState, so a switch always happens between frames and never in the middle
 * of update or paint. The rest is shared helpers: 8-bit fixed-point math, a sine table, a bordered
 * panel, outlined and paged text, and image loading.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Main game thread: screen state machine, frame timing and shared drawing/math helpers.
public final class GameLoop implements Runnable
{

    /**
     * The state that advanceState last left. It is 127 until the first switch, and state 8 returns
     * to it.
     */
    public static byte previousState = 127;
    // 127 means no state change is pending
    public static byte pendingState = 127;
    /**
     * Starts at 0, the loading-bar screen drawn by paint. It changes only in advanceState.
     */
    public static byte currentState = 0;
    /**
     * While true, run still repaints and updates the menu, but skips state switches and update.
     * The pause-key path in update sets it.
     */
    public static boolean gamePaused;
    /**
     * Counts the ready/go intro frames in states 1 and 2. advanceState resets it on most switches.
     */
    public static int introFrames = 0;
    /**
     * Taken when the class initialises. loadGame keeps the loading screen up until five seconds
     * after this moment.
     */
    public static long launchTime = System.currentTimeMillis();
    public static GameLoop instance = null;
    public static int loadTicks = 0;
    /**
     * A value of N makes paint skip the next N + 1 calls. At -1 nothing is skipped.
     */
    public static int skipPaintFrames = -1;
    /**
     * Set to 2 by every state switch and counted down to -1 by update, one step per frame.
     */
    public static int stateCooldown = -1;
    public static final Random random = new Random();
    // sine of 0..90 degrees, scaled by 256
    public static short[] sinTable = new short[91];
    public static final Font font = Font.getFont(0, 0, 8);
    public static final int fontHeight = font.getHeight();
    /**
     * Three times the width of one wide glyph, computed as 2w + w.
     */
    public static final int tripleCharWidth = (font.charWidth('\u6797') << 1) + font.charWidth('\u6797');
    /**
     * Shared with drawWrappedText across calls. It is decremented for every glyph handled, and -1
     * means no countdown is armed.
     */
    public static int lineCharCountdown = -1;
    public static int textResumeIndex = 0;
    /**
     * Start indices of text pages, filled from slot 1 by drawWrappedText. Zero marks a free slot.
     */
    public static int[] pageStarts = new int[20];
    /**
     * Set to 1 by drawWrappedText when a page overflows, and cleared to 0 on every state switch.
     */
    public static int textPageFull = 0;
    public static boolean textComplete = false;
    public static String moreGamesUrl = "http://games.example";
    public static Image moreImage;
    /**
     * Base names for loadMoreImage. Valid indices are 0 to 8.
     */
    public static String[] moreImageNames = {"320", "imgps1", "imgps2", "imgps3", "more", "imgbar", "imgdown", "arrow", "hot"};
    public static Save save = new Save();
    public static String[] payPrompts = {
        "\u6c38\u4e0d\u8a00\u5f03\uff01\u60a8\u53ea\u9700\u4ed8\u8d391\u5143\u5373\u53ef\u65e0\u9650\u6b21\u6570\u590d\u6d3b\uff0c\u5c3d\u4eab\u6b22\u4e50\u4e4b\u65c5\uff01",
        "\u540e\u9762\u66f4\u7cbe\u5f69\uff01\u60a8\u53ea\u9700\u4ed8\u8d391\u5143\u5373\u53ef\u5f00\u542f\u5173\u5361\uff01",
        "\u540e\u9762\u66f4\u7cbe\u5f69\uff01\u60a8\u53ea\u9700\u4ed8\u8d391\u5143\u5373\u53ef\u5f00\u542f\u4e09\u5927\u5173\u5361\uff01",
        "\u540e\u9762\u66f4\u7cbe\u5f69\uff01\u60a8\u53ea\u9700\u4ed8\u8d391\u5143\u5373\u53ef\u5f00\u542f\u540e\u7eed\u4e09\u5927\u5173\u5361\uff01",
        "\u540e\u9762\u66f4\u7cbe\u5f69\uff01\u60a8\u53ea\u9700\u4ed8\u8d391\u5143\u5373\u53ef\u5f00\u542f\u540e\u7eed\u4e09\u5927\u5173\u5361\uff01",
        "\u53cb\u60c5\u63d0\u793a\uff1a\u6e38\u620f\u6536\u8d39\u4e0d\u8d85\u8fc76\u5143\u3002\u60a8\u53ea\u9700\u518d\u4ed8\u8d391\u5143\u5373\u53ef\u5f00\u542f\u6240\u6709\u5173\u5361\u3002"
    };

    public static final void loadGame()
    {
        // Cleared before loading starts. State 6 sets it to -1 again on every frame.
        Save.pendingPrompt = 0;
        int i = 0;
        do
        {
            // Passes 0 to 16 each bump loadTicks, repaint and sleep 250 ms, which is about 4.25 s
            // of animation. The eighteenth pass does the real loading.
            if(i > 16)
            {
                // Images and the menu are loaded before the object pool, and the player is spawned
                // only after the pool exists.
                GameResources.loadGameResources();
                GameMenu.initMenu();
                // The loading bar is driven by loadProgress against a full value of 74. These
                // steps add 10, 10 and 5 before the wait loop below pins it to 74, which is 100%.
                GameResources.loadProgress += 10;
                GameCanvas.instance.repaint();
                GameObject.initPool();
                GameResources.loadProgress += 10;
                GameCanvas.instance.repaint();
                // The sine table must be filled here, before the first frame, because sin, cos and
                // camera code would otherwise read zeros.
                initSinTable();
                // The player is object type 100 at the origin. Other code reaches it through
                // Player.player.
                Player.player = GameObject.spawn((byte)100, 0, 0, 0, 0, 0, 0);
                System.gc();
                GameState.loadData();
                GameResources.loadProgress += 5;
                GameCanvas.instance.repaint();
                // keep the loading screen up for at least five seconds
                for(; System.currentTimeMillis() - launchTime < 5000L; GameCanvas.instance.repaint())
                    GameResources.loadProgress = 74;

                // With a single language the language choice is skipped: the menu goes straight to
                // state 2 and text set 0 is loaded.
                if(HappyFeet.singleLanguage)
                {
                    GameMenu.menuState = 2;
                    GameResources.loadTexts(0);
                }
                // This only records state 7 as pending. The new thread's first frame applies it
                // through advanceState, and paint keeps drawing the loading screen until then.
                changeState((byte)7, false);
                instance = new GameLoop();
                (new Thread(instance)).start();
                // Ends the endless do loop. It is the only exit from it.
                break;
            }
            // Each tick repaints so the loading animation can use loadTicks.
            loadTicks++;
            GameCanvas.instance.repaint();
            try
            {
                Thread.sleep(250L);
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
            i++;
        } while(true);
    }

    /**
     * Runs frames until the menu sets menuState to -1, then tells the platform to destroy the
     * application.
     */
    public final void run()
    {
        while(GameMenu.menuState != -1)
        {
            // The menu is updated even while the game is paused, so the pause menu can still
            // unpause.
            if(GameMenu.menuOpen)
                GameMenu.update();
            long frameStart = System.currentTimeMillis();
            try
            {
                if(!gamePaused)
                {
                    // A requested switch is applied before update, so the new state gets its first
                    // update in the same frame.
                    if(pendingState != 127)
                        advanceState();
                    update();
                }
                GameCanvas.instance.repaint();
                // Waits for the paint to finish, so the drawing time counts toward the frame
                // budget.
                GameCanvas.instance.serviceRepaints();
                // Counts frames toward the keyRepeat == 1 test in update, which acts only on the
                // first frame of a press.
                GameCanvas.keyRepeat++;
            }
            catch(Exception exception)
            {
                // A failing frame is logged and the loop goes on, so one bad frame never stops the
                // thread.
                exception.printStackTrace();
            }
            // wait out the rest of the 62 ms frame
            long now = System.currentTimeMillis();
            int i = 0;
            // Busy-waits until 62 ms have passed since frameStart. On frames slower than 62 ms
            // there is no wait.
            while(now - frameStart < 62L)
            {
                // Yields on every sixteenth pass (i = 0, 16, 32, …) so other threads can run
                // during the wait.
                if(wrapPow2(i, 16) == 0)
                    Thread.yield();
                now = System.currentTimeMillis();
                i++;
            }
        }
        HappyFeet.instance.notifyDestroyed();
    }

    /**
     * Only requests a switch; advanceState performs it. withTransition also starts the screen
     * transition.
     */
    public static final void changeState(byte state, boolean withTransition)
    {
        // The player setup for state 5 runs before the guards below, so it happens even when the
        // request is ignored.
        if(state == 5)
        {
            Player.slowStep = false;
            GameResources.entityVisible[Player.player.type] = 1;
        }
        // Repeating the pending state, or asking for the current one, does nothing. This keeps
        // each transition from restarting on every frame while a key is held.
        if(state == pendingState)
            return;
        if(state == currentState)
            return;
        // A pending switch to the map state 5 can't be replaced by state 6.
        if(state == 6 && pendingState == 5)
            return;
        // Leaving state 8 for the map resets the scroll effect and puts the player back to type
        // 100 and its first animation frame and duration.
        if(currentState == 8 && state == 5)
        {
            ScrollTransition.state = 0;
            Player.player.type = 100;
            Player.player.imageIndex = 0;
            Player.player.frame = GameResources.animFrameStart[GameResources.entityAnimStart[Player.player.type] + 0];
            Player.player.frameTimer = GameResources.frameDuration[Player.player.frame];
        }
        if(withTransition)
            Transition.startTransition((byte)1, (byte)1, (byte)1, (byte)0);
        // Replaces any other pending request. advanceState won't apply it while the transition is
        // in phase 1.
        pendingState = state;
    }

    public static final void paint(Graphics graphics)
    {
        // Skipped paints return before any drawing, so the screen keeps its previous contents.
        if(skipPaintFrames >= 0)
        {
            skipPaintFrames--;
            return;
        }
        switch(currentState)
        {
        case 0:
            // Nothing is drawn while the canvas reports it is still starting.
            if(GameCanvas.starting)
                return;
            // For example, a loadProgress of 20 gives 27%, a bar of 96 * 27 / 100 = 25 px. The
            // three offset rectangles draw shadow, highlight and face.
            int progress = clamp(100 * GameResources.loadProgress / 74, 0, 100);
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            graphics.setColor(16752980);
            graphics.fillRect(MenuLayout.titleX - 1, MenuLayout.bottomY - 1, (96 * progress) / 100, 4);
            graphics.setColor(10428672);
            graphics.fillRect(MenuLayout.titleX + 1, MenuLayout.bottomY + 1, (96 * progress) / 100, 4);
            graphics.setColor(14639380);
            graphics.fillRect(MenuLayout.titleX, MenuLayout.bottomY, (96 * progress) / 100, 4);
            graphics.setClip(MenuLayout.itemX, MenuLayout.topY, 130, 81);
            // The clip window of 130 by 81 limits drawing to that part of image 22.
            graphics.drawImage(GameResources.images[22], MenuLayout.itemX, MenuLayout.topY, 0);
            return;

        case 1:
            if(LevelRenderer.mapReady)
            {
                LevelRenderer.renderMap(graphics);
                GameObject.render(graphics);
            }
            // The HUD appears once the first transition counter passes 16.
            if(Transition.counters[0] > 16)
                GameState.paintHud(graphics);
            // Particles are drawn above the map and objects but below the intro labels.
            ParticleSystem.draw(graphics);
            // Frames 0..29 blink the ready label (hidden on every 4th frame). Frame 30 starts the
            // level timer, and frames 30..53 show the go label. After 54 nothing is drawn.
            if(introFrames < 30)
            {
                if(introFrames % 4 != 0)
                    GameState.paintReadyLabel(graphics);
                introFrames++;
            } else
            if(introFrames < 54)
            {
                if(introFrames == 30)
                    GameState.startTime = System.currentTimeMillis();
                GameState.paintGoLabel(graphics);
                introFrames++;
            }
            break;

        case 2:
            LevelController.paint(graphics);
            if(introFrames < 30)
            {
                if(introFrames % 4 != 0)
                    GameState.paintReadyLabel(graphics);
                introFrames++;
            } else
            if(introFrames < 54)
            {
                // The level timer starts on intro frame 30 as the go label first appears, so the
                // ready countdown isn't timed.
                if(introFrames == 30)
                    GameState.startTime = System.currentTimeMillis();
                GameState.paintGoLabel(graphics);
                introFrames++;
            }
            break;

        case 3:
            ArchiveStore.paint(graphics);
            break;

        case 4:
            ScriptRunner.render(graphics);
            GameMenu.drawLeftButton(graphics);
            break;

        case 5:
            LevelMapScreen.paint(graphics);
            break;

        case 6:
            graphics.setColor(0, 0, 0);
            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            GameObject.render(graphics);
            ParticleSystem.draw(graphics);
            GameState.paintMenuLabels(graphics);
            break;

        case 7:
            // Waits for the map to load, then draws it behind the title image.
            if(!LevelRenderer.mapReady)
                return;
            LevelRenderer.renderMap(graphics);
            GameObject.render(graphics);
            ParticleSystem.draw(graphics);
            // Image 22 is reloaded here when it has been released, because advanceState clears its
            // use count when state 7 is left.
            if(GameResources.images[22] == null)
                GameResources.loadImage(22);
            graphics.setClip(MenuLayout.itemX, MenuLayout.topY, 130, 81);
            graphics.drawImage(GameResources.images[22], MenuLayout.itemX, MenuLayout.topY, 0);
            break;

        case 8:
            // While the scroll effect is in states 1 or 2, or the transition is in phase 1, only
            // the transition layers below are drawn over the last frame.
            if(Transition.phase != 1 && (ScrollTransition.state == 3 || ScrollTransition.state == 0))
            {
                LevelRenderer.renderMap(graphics);
                GameState.paintHud(graphics);
                GameObject.render(graphics);
                ParticleSystem.draw(graphics);
            }
            break;

        case 9:
            graphics.setColor(0, 0, 0);
            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            graphics.setColor(255, 255, 255);
            // For example, the level title text followed by " 3" on level 3.
            String title = (new StringBuffer(String.valueOf(GameResources.texts[17]))).append(" ").append(GameState.currentLevel).toString();
            int titleWidth = 0;
            int titleLength = title.length();
            // The width is summed glyph by glyph, then halved to centre the title on halfWidth.
            for(int c = 0; c < titleLength; c++)
                titleWidth += font.charWidth(title.charAt(c));

            graphics.drawString(title, GameCanvas.halfWidth - (titleWidth >> 1), 40, 0);
            String hint = "- OK/5 -";
            int hintWidth = 0;
            int hintLength = hint.length();
            for(int c = 0; c < hintLength; c++)
                hintWidth += font.charWidth(hint.charAt(c));

            graphics.drawString(hint, GameCanvas.halfWidth - (hintWidth >> 1), 60, 0);
            GameMenu.drawLeftButton(graphics);
            break;

        case 10:
            if(GameState.currentLevel <= 21)
                GameState.paintGame(graphics);
            if(GameState.resultsConfirmed)
            {
                // After results are confirmed, a 19 by 19 px icon is drawn one pixel in from the
                // bottom-right corner. It is taken from x offset 102 of image 14.
                graphics.setClip(GameCanvas.screenWidth - 19 - 1, GameCanvas.screenHeight - 19 - 1, 19, 19);
                graphics.drawImage(GameResources.images[14], (GameCanvas.screenWidth - 19 - 1) - 102, (GameCanvas.screenHeight - 19 - 1) - 0, 0);
            } else
            {
                GameMenu.drawLeftButton(graphics);
            }
            break;

        default:
            break;
        }
        // In state 7 the menu is drawn under the transition layers. In every other state it is
        // drawn on top of them.
        if(currentState == 7)
            GameMenu.drawMenu(graphics);
        Transition.paint(graphics);
        ScrollTransition.paint(graphics);
        if(currentState != 7)
            GameMenu.drawMenu(graphics);
        // The finish label covers any state once a level is done, until advanceState clears the
        // flag.
        if(GameState.levelFinished)
        {
            GameState.paintFinishLabel(graphics);
            GameMenu.drawLeftButton(graphics);
        }
    }

    public static final void update()
    {
        // Key 48 forces garbage collection.
        if(GameCanvas.lastKey == 48)
            System.gc();
        if(stateCooldown >= 0)
            stateCooldown--;
        // The pause key (-1002) acts only on the first frame of a press, after the opening
        // transition and with no menu open. It is ignored in states 4, 6 and 10, and in state 2
        // once lives are zero. It also needs the scroll effect idle, unless the previous state was
        // 7.
        if(GameCanvas.lastKey == -1002 && Transition.counters[0] > 16 && GameCanvas.keyRepeat == 1 && !gamePaused && !GameMenu.menuOpen && currentState != 4 && currentState != 6 && currentState != 10 && (currentState != 2 || currentState == 2 && GameState.getLives() > 0) && (ScrollTransition.state == 0 || previousState == 7))
            if(currentState != 8)
            {
                GameCanvas.clearKey();
                GameMenu.menuState = 5;
                GameMenu.menuOpen = true;
                gamePaused = true;
                // The level timer is held while paused, so pause time doesn't count toward the
                // level time.
                GameState.pauseTimer();
                if(currentState == 3)
                    ArchiveStore.reset();
                // Stops the state-2 level controller while the menu is open.
                LevelController.running = false;
            } else
            {
                ScrollTransition.state = 3;
            }
        switch(currentState)
        {
        case 1:
            // During transition phase 1 the level is frozen, and paint just shows the last frame.
            if(Transition.phase != 1)
            {
                // Mode 19 ignores keys, but physics and the camera still run.
                if(Player.mode != 19)
                    handleKey(GameCanvas.lastKey);
                GameObject.updateAll();
                GameState.update();
                ParticleSystem.update();
                // Positions carry 8 fractional bits, so 4096 is 16 px and 8192 is 32 px. Facing
                // right (direction 1), the camera aims 48 px ahead of the player; facing left, it
                // aims 16 px behind.
                Camera.setTarget(Player.player.x + 4096 + 8192 * Player.player.direction, Player.player.y);
                LevelRenderer.scrollBackgrounds();
                Camera.follow();
                Player.updatePlayer();
            }
            break;

        case 2:
            LevelController.updateFrame();
            GameState.update();
            break;

        case 3:
            if(Transition.phase != 1)
            {
                ArchiveStore.update();
                GameState.update();
            }
            break;

        case 4:
            ScriptRunner.runScript();
            ScriptRunner.updateTextBox();
            break;

        case 5:
            LevelMapScreen.update();
            break;

        case 6:
            // Kept at -1 on every frame this state is shown.
            Save.pendingPrompt = -1;
            GameObject.updateAll();
            GameState.update();
            ParticleSystem.update();
            // On a confirm key, if unlocked[0] is set, play resumes in the previous state.
            // Otherwise the save form is rebuilt with OK and Cancel commands and the first
            // payPrompts entry, and shown in place of the canvas.
            if(GameCanvas.lastKey == -1001 || GameCanvas.lastKey == 53)
            {
                save.showPrompt();
                if(Save.unlocked[0])
                    changeState(previousState, true);
                else
                {
                    Save.promptIndex = 0;
                    // Old items and commands are removed first, so repeated presses don't stack
                    // prompts on the form.
                    save.deleteAll();
                    save.addCommand(Save.okCommand);
                    save.addCommand(Save.cancelCommand);
                    save.setCommandListener(save);
                    save.append(payPrompts[Save.promptIndex]);
                    Display.getDisplay(HappyFeet.instance).setCurrent(save);
                }
            }
            // The pause key here resets the level and the player mode, then returns to the map
            // state 5 with a transition.
            if(GameCanvas.lastKey == -1002)
            {
                GameState.resetLevel();
                Player.setMode(0);
                changeState((byte)5, true);
            }
            break;

        case 7:
            // Each frame has about a 2 in 100 chance of spawning sparkles.
            if(randomInt(100) < 2)
                ParticleSystem.spawnSparkles();
            ParticleSystem.update();
            // The target moves 2 px per frame (512 in fixed point) so the backgrounds scroll
            // before the camera is snapped back to the origin.
            Camera.setTarget(Camera.x + 512, Camera.y);
            LevelRenderer.scrollBackgrounds();
            Camera.snapTo(0, 0);
            break;

        case 8:
            if(Transition.phase != 1 && ScrollTransition.state == 0)
                changeState(previousState, false);
            break;

        case 9:
            // Key 53 or -1001 starts the level state 1. The key is cleared so the level doesn't
            // see the same press.
            if(GameCanvas.lastKey == 53 || GameCanvas.lastKey == -1001)
            {
                GameCanvas.clearKey();
                changeState((byte)1, true);
            }
            break;

        case 10:
            // The confirm flag set by a confirm key below is acted on at the start of the next
            // frame. Level 16 then leads to state 7 and every other level to state 5.
            if(GameState.resultsConfirmed)
            {
                GameCanvas.clearKey();
                GameState.updateBestRecords();
                if(GameState.currentLevel == 16)
                    changeState((byte)7, false);
                else
                    changeState((byte)5, false);
                GameState.resultsConfirmed = false;
            }
            // The confirm key only counts after the first transition counter reaches 16, so a
            // press left over from the level can't skip the results.
            if((GameCanvas.lastKey == 53 || GameCanvas.lastKey == -1001) && Transition.counters[0] >= 16)
                GameState.resultsConfirmed = true;
            break;

        default:
            break;
        }
        // Transitions advance after the state logic on every frame, in every state.
        Transition.update();
        ScrollTransition.update();
    }

    public static final void advanceState()
    {
        // Returns with pendingState unchanged, so run tries again on each frame until phase 1
        // ends.
        if(Transition.phase == 1)
            return;
        // States 3, 6 and 8 are interludes: entering or leaving them keeps introFrames, so the
        // ready/go intro isn't replayed when play resumes.
        if(pendingState != 3 && currentState != 3 && pendingState != 8 && currentState != 8 && pendingState != 6 && currentState != 6)
            introFrames = 0;
        previousState = currentState;
        currentState = pendingState;
        // Cleared only after currentState is set, so a changeState call made during the switch
        // lands as a new request.
        pendingState = 127;
        textPageFull = 0;
        // Leaving state 2 (except into 8), state 4 or state 10 turns the player back into type 100
        // with animation 0.
        if(previousState == 2 && currentState != 8 || previousState == 4 || previousState == 10)
        {
            Player.player.type = 100;
            Player.player.imageIndex = 0;
            Player.setAnimation(0);
        }
        if(previousState == 7 && currentState != 8)
        {
            GameResources.imageUseCount[22] = 0;
            GameResources.imageUseCount[4] = 0;
        }
        if(previousState == 4)
        {
            GameResources.imageUseCount[22] = 0;
            GameResources.imageUseCount[4] = 0;
        }
        GameResources.imageUseCount[4] = 0;
        // Starts the short cooldown that update counts down.
        stateCooldown = 2;
        switch(currentState)
        {
        case 1:
            // Coming from state 6, the player is reset. Coming from the map state 5, the level map
            // named by the level number is loaded and the timer starts. Coming from state 4, only
            // levels 2 and 6 reload their map.
            if(previousState == 6)
                Player.resetState();
            if(previousState == 5)
            {
                GameResources.loadMap(String.valueOf(GameState.currentLevel));
                GameState.startTime = System.currentTimeMillis();
            }
            if(previousState == 4)
                if(GameState.currentLevel == 2)
                    GameResources.loadMap("2");
                else
                if(GameState.currentLevel == 6)
                    GameResources.loadMap("6");
            break;

        case 2:
            // A fresh entry clears every object except the player and types 1, 35 and 36, then
            // loads the level. The index is stepped back after each removal so slot i is checked
            // again. Returning from state 8 only restarts the controller and its timer.
            if(previousState != 8)
            {
                for(int i = 0; i < GameObject.count; i++)
                    if(GameObject.pool[i] != Player.player && GameObject.pool[i].type != 1 && GameObject.pool[i].type != 35 && GameObject.pool[i].type != 36)
                    {
                        GameObject.removeAt(i);
                        i--;
                    }

                LevelController.loadLevel(GameState.currentLevel);
                GameState.resumeTimer();
            } else
            {
                LevelController.transitionPending = false;
                LevelController.running = true;
                LevelController.resumeTimer();
            }
            // State 2 always shows the player as type 123 with image 10, whichever path was taken.
            Player.player.type = 123;
            Player.player.imageIndex = 10;
            break;

        case 3:
            GameResources.loadImage(4);
            break;

        case 4:
            // Only bonus levels clear the pool here, with the same exceptions as state 2.
            if(GameState.isBonusLevel(GameState.currentLevel))
            {
                for(int i = 0; i < GameObject.count; i++)
                    if(GameObject.pool[i] != Player.player && GameObject.pool[i].type != 1 && GameObject.pool[i].type != 35 && GameObject.pool[i].type != 36)
                    {
                        GameObject.removeAt(i);
                        i--;
                    }

            }
            break;

        case 5:
            ArchiveStore.loadIndex = 0;
            GameState.reset();
            // The map screen uses the map named "w". The menu is closed so map input isn't taken
            // by it.
            GameResources.loadMap("w");
            LevelMapScreen.enter();
            GameMenu.menuOpen = false;
            break;

        case 6:
            // Keeps only the player and the partner. The same step-back keeps removal from
            // skipping a slot.
            for(int i = 0; i < GameObject.count; i++)
                if(GameObject.pool[i] != Player.partner && GameObject.pool[i] != Player.player)
                {
                    GameObject.removeAt(i);
                    i--;
                }

            break;

        case 7:
            GameMenu.menuOpen = true;
            GameResources.loadImage(3);
            GameResources.loadImage(22);
            GameResources.loadImage(4);
            GameResources.loadMap("t");
            Camera.snapTo(0, 0);
            // On the first entry from the loading state 0 the menu keeps its state. Later entries
            // reopen it at menuState 2.
            if(previousState != 0)
            {
                GameMenu.menuState = 2;
                GameMenu.menuOpen = true;
            }
            break;

        default:
            break;
        }
        // The finish label from finishLevel stays until this switch.
        GameState.levelFinished = false;
        // Leaving state 4 resumes the level timer, unless the player goes back to the map.
        if(previousState == 4 && currentState != 5)
            GameState.resumeTimer();
    }

    // fixed-point multiply, 8 fractional bits
    public static final int scale(int value, int factor)
    {
        // For example, scale(512, 128) = 65536 >> 8 = 256, which is 2.0 × 0.5 = 1.0. The product
        // must fit in an int.
        return value * factor >> 8;
    }

    // fixed-point divide, 8 fractional bits
    public static final int fixedDivide(int value, int divisor)
    {
        // For example, fixedDivide(3, 2) = 768 / 2 = 384, which is 1.5 with 8 fractional bits. A
        // zero divisor throws ArithmeticException.
        return (value << 8) / divisor;
    }

    public static final int clamp(int value, int min, int max)
    {
        // max is tested first, so if min > max the result is max.
        if(value > max)
            return max;
        if(value < min)
            return min;
        else
            return value;
    }

    public static final int randomInt(int bound)
    {
        // bound must be positive; zero throws ArithmeticException. The result lies in 0..bound-1,
        // so randomInt(100) < 2 is about a 2% chance.
        return Math.abs(random.nextInt()) % bound;
    }

    // approximate length of (dx, dy) without a square root
    public static final int approxHypot(int dx, int dy)
    {
        dx = Math.abs(dx);
        dy = Math.abs(dy);
        int minor;
        int major;
        if(dx < dy)
        {
            minor = dx;
            major = dy;
        } else
        {
            minor = dy;
            major = dx;
        }
        // This works out to (246·major + 102·minor) >> 8. For (3, 4): major = 4 and minor = 3, so
        // (984 + 306) >> 8 = 5.
        major = (major << 8) + (major << 3) - (major << 4) - (major << 1) + (minor << 7) - (minor << 5) + (minor << 3) - (minor << 1) >> 8;
        return major;
    }

    public static final int wrapPow2(int value, int powerOfTwo)
    {
        // The subtraction binds tighter than &, so this masks with powerOfTwo - 1. For example,
        // (37, 16) gives 5. It matches a remainder only for a power-of-two second argument and a
        // non-negative value.
        return value & powerOfTwo - 1;
    }

    public static final int abs(int value)
    {
        return value >= 0 ? value : -value;
    }

    public static final int scaleSum(int a, int b, int factorA, int factorB)
    {
        return scale(a, factorA) + scale(b, factorB);
    }

    public static final boolean rectsIntersect(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2)
    {
        // Edges are inclusive, so rectangles that only touch count as intersecting. For example,
        // x1 = 0 with w1 = 10 meets x2 = 10.
        return x1 + w1 >= x2 && x1 <= x2 + w2 && y1 + h1 >= y2 && y1 <= y2 + h2;
    }

    public static final int sin(int angle)
    {
        // Folds the angle into one quadrant of the 0..90 table. For example, 200 lands in the
        // third quadrant and returns -sinTable[20] = -87, and 120 returns sinTable[60] = 221. The
        // result is scaled by 256.
        int folded = abs(angle % 360);
        if(folded > 270 && folded <= 360)
            return -sinTable[360 - folded];
        if(folded > 180 && folded <= 270)
            return -sinTable[folded - 180];
        if(folded > 90 && folded <= 180)
            return sinTable[180 - folded];
        else
            return sinTable[folded];
    }

    public static final int cos(int angle)
    {
        // Shifts by 90 degrees. For example, cos(0) = sin(90) = 256.
        return sin(angle + 90);
    }

    public static final void initSinTable()
    {
        // Entries are round(256·sin(d)) for d = 0..90. Entry 90 is exactly 256, so scale(x,
        // sin(90)) returns x.
        sinTable[0] = 0;
        sinTable[1] = 4;
        sinTable[2] = 8;
        sinTable[3] = 13;
        sinTable[4] = 17;
        sinTable[5] = 22;
        sinTable[6] = 26;
        sinTable[7] = 31;
        sinTable[8] = 35;
        sinTable[9] = 40;
        sinTable[10] = 44;
        sinTable[11] = 48;
        sinTable[12] = 53;
        sinTable[13] = 57;
        sinTable[14] = 61;
        sinTable[15] = 66;
        sinTable[16] = 70;
        sinTable[17] = 74;
        sinTable[18] = 79;
        sinTable[19] = 83;
        sinTable[20] = 87;
        sinTable[21] = 91;
        sinTable[22] = 95;
        sinTable[23] = 100;
        sinTable[24] = 104;
        sinTable[25] = 108;
        sinTable[26] = 112;
        sinTable[27] = 116;
        sinTable[28] = 120;
        sinTable[29] = 124;
        sinTable[30] = 127;
        sinTable[31] = 131;
        sinTable[32] = 135;
        sinTable[33] = 139;
        sinTable[34] = 143;
        sinTable[35] = 146;
        sinTable[36] = 150;
        sinTable[37] = 154;
        sinTable[38] = 157;
        sinTable[39] = 161;
        sinTable[40] = 164;
        sinTable[41] = 167;
        sinTable[42] = 171;
        sinTable[43] = 174;
        sinTable[44] = 177;
        sinTable[45] = 181;
        sinTable[46] = 184;
        sinTable[47] = 187;
        sinTable[48] = 190;
        sinTable[49] = 193;
        sinTable[50] = 196;
        sinTable[51] = 198;
        sinTable[52] = 201;
        sinTable[53] = 204;
        sinTable[54] = 207;
        sinTable[55] = 209;
        sinTable[56] = 212;
        sinTable[57] = 214;
        sinTable[58] = 217;
        sinTable[59] = 219;
        sinTable[60] = 221;
        sinTable[61] = 223;
        sinTable[62] = 226;
        sinTable[63] = 228;
        sinTable[64] = 230;
        sinTable[65] = 232;
        sinTable[66] = 233;
        sinTable[67] = 235;
        sinTable[68] = 237;
        sinTable[69] = 238;
        sinTable[70] = 240;
        sinTable[71] = 242;
        sinTable[72] = 243;
        sinTable[73] = 244;
        sinTable[74] = 246;
        sinTable[75] = 247;
        sinTable[76] = 248;
        sinTable[77] = 249;
        sinTable[78] = 250;
        sinTable[79] = 251;
        sinTable[80] = 252;
        sinTable[81] = 252;
        sinTable[82] = 253;
        sinTable[83] = 254;
        sinTable[84] = 254;
        sinTable[85] = 255;
        sinTable[86] = 255;
        sinTable[87] = 255;
        sinTable[88] = 255;
        sinTable[89] = 255;
        sinTable[90] = 256;
    }

    public static final void drawPanel(Graphics graphics, int style, int margin, int top, int height)
    {
        // On screens shorter than 208 px the arguments are replaced with a fixed panel (margin 12,
        // top 12, height 64), except while a kind-1 scroll effect is running.
        if((ScrollTransition.kind != 1 || ScrollTransition.state == 0) && GameCanvas.screenHeight < 208)
        {
            margin = 12;
            top = 12;
            height = 64;
        }
        int left = margin;
        int width = GameCanvas.screenWidth - 2 * left;
        int panelHeight = height;
        int panelTop = top;
        // A top at or below the screen edge moves the panel up so it ends 20 px above the bottom.
        if(top >= GameCanvas.screenHeight)
            panelTop = GameCanvas.screenHeight - panelHeight - 20;
        graphics.setColor(2312840);
        graphics.setClip(left, panelTop, width, panelHeight);
        graphics.fillRect(left, panelTop, width, panelHeight);
        // left and right border tiles
        for(int rowY = panelTop; rowY <= panelHeight + panelTop; rowY += 12)
        {
            // The last tile is pulled back to end flush with the panel bottom, and the += 100 then
            // ends the loop. For a panel with top 12 and height 64, rows fall at 12, 24, 36, 48
            // and 60, and the last one is clamped to 64.
            if(rowY + 12 > panelHeight + panelTop)
                rowY = (panelHeight + panelTop) - 12;
            graphics.setClip(left - 12, rowY, 12, 12);
            // Each clip exposes one 12 px cell of image 3, and the shifted draw position selects
            // which cell: sides, top and bottom, or corners.
            graphics.drawImage(GameResources.images[3], ((left - 12) - 0) + 12 - 51, (rowY - 0) + 12 - 12, 0);
            graphics.setClip(left + width - 4, rowY, 12, 12);
            graphics.drawImage(GameResources.images[3], (((left + width) - 4) - 0) + 12 - 63, (rowY - 0) + 12 - 12, 0);
            if(rowY == (panelHeight + panelTop) - 12)
                rowY += 100;
        }

        // top and bottom border tiles
        for(int columnX = left; columnX <= width + left - 6; columnX += 12)
        {
            // As with the rows, the last column is clamped to end at the right edge and the += 100
            // stops the loop.
            if(columnX + 12 > width + left)
                columnX = (width + left) - 12;
            graphics.setClip(columnX, panelTop - 12, 12, 12);
            graphics.drawImage(GameResources.images[3], ((columnX - 0) + 12) - 51, panelTop - 12 - 12, 0);
            graphics.setClip(columnX, panelTop + panelHeight, 12, 12);
            graphics.drawImage(GameResources.images[3], ((columnX - 0) + 12) - 63, ((panelTop + panelHeight) - 12) - 0, 0);
            if(columnX == (width + left) - 12)
                columnX += 100;
        }

        // corners
        graphics.setClip(left - 12, panelTop - 12, 12, 12);
        graphics.drawImage(GameResources.images[3], ((left - 12) - 0) + 12 - 75, (panelTop - 12 - 0) + 12 - 12, 0);
        graphics.setClip((left + width) - 4, panelTop - 12, 12, 12);
        graphics.drawImage(GameResources.images[3], (((left + width) - 4) - 0) + 12 - 87, (panelTop - 12 - 0) + 12 - 12, 0);
        graphics.setClip(left - 12, panelTop + panelHeight, 12, 12);
        graphics.drawImage(GameResources.images[3], ((left - 12) - 0) + 12 - 75, ((panelTop + panelHeight) - 12) - 0, 0);
        graphics.setClip((left + width) - 4, panelTop + panelHeight, 12, 12);
        graphics.drawImage(GameResources.images[3], (((left + width) - 4) - 0) + 12 - 87, ((panelTop + panelHeight) - 12) - 0, 0);
    }

    public static final void drawOutlinedText(String text, int x, int y, int anchor, Graphics graphics)
    {
        // The clip is reset first, because callers often leave a narrow clip from drawing images.
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        graphics.setFont(font);
        graphics.setColor(0);
        // Four one-pixel offset copies in black make an outline, and the coloured copy is drawn on
        // top of them.
        graphics.drawString(text, x + 1, y, anchor);
        graphics.drawString(text, x, y + 1, anchor);
        graphics.drawString(text, x, y - 1, anchor);
        graphics.drawString(text, x - 1, y, anchor);
        graphics.setColor(16751417);
        graphics.drawString(text, x, y, anchor);
    }

    public static final void drawWrappedText(String text, int x, int y, Graphics graphics, int areaX, int areaY, int areaWidth, int areaHeight, int style, int start)
    {
        // Keeps a 10 px margin inside the right edge of the area.
        areaWidth -= 10;
        int penX = x;
        int penY = y;
        int length = text.length();
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        graphics.setFont(font);
        // Drawing starts at start, which lets a caller resume from textResumeIndex on the next
        // page.
        for(int index = start; index < length; index++)
        {
            // Handles one char at a time, so each glyph can wrap on its own, which suits text
            // without spaces.
            String glyph = text.substring(index, index + 1);
            lineCharCountdown--;
            if(lineCharCountdown == 0)
            {
                penX = x;
                penY += fontHeight;
            }
            // '*' forces a line break
            if(glyph.equals("*"))
            {
                penX = x;
                penY += fontHeight;
                continue;
            }
            int glyphWidth = font.stringWidth(glyph);
            if(penX + glyphWidth > areaX + areaWidth)
            {
                // A glyph that won't fit even at line start sets a countdown of screenWidth /
                // glyphWidth glyphs. Reaching zero at the top of the loop then forces a break.
                // Otherwise the pen moves to the next line.
                if(penX == x && lineCharCountdown < 0)
                    lineCharCountdown = GameCanvas.screenWidth / glyphWidth;
                else
                {
                    penX = x;
                    penY += fontHeight;
                }
                // The index is stepped back because the loop's index++ would otherwise skip the
                // glyph that didn't fit. It is retried on the new line.
                index--;
                continue;
            }
            // Triggers when the next line would extend below the area's bottom.
            if(penY > areaY + (areaHeight - font.getHeight()))
            {
                // page is full: remember where to continue and record this page's start
                textResumeIndex = index;
                int page = 1;
                do
                {
                    // Walks from slot 1 to the first free slot and stores start there. If start is
                    // already recorded, it stops instead, so redrawing the same page on each frame
                    // doesn't add duplicates.
                    if(page >= pageStarts.length || pageStarts[page] == start)
                        break;
                    if(pageStarts[page] == 0)
                    {
                        pageStarts[page] = start;
                        break;
                    }
                    page++;
                } while(true);
                textPageFull = 1;
                return;
            }
            // Set only while drawing the last char. An overflow return leaves the previous value.
            if(index + 1 >= length)
                textComplete = true;
            else
                textComplete = false;
            graphics.setColor(0);
            graphics.drawString(glyph, penX + 1, penY, 0);
            graphics.drawString(glyph, penX - 1, penY, 0);
            graphics.drawString(glyph, penX, penY + 1, 0);
            graphics.drawString(glyph, penX, penY - 1, 0);
            graphics.setColor(255, 255, 255);
            graphics.drawString(glyph, penX, penY, 0);
            penX += font.stringWidth(glyph);
        }

    }

    /**
     * The level-complete sequence: the player spins, the time is taken and the closing transition
     * leads through the results screen (hasNewRecord) to the map.
     */
    public static final void finishLevel()
    {
        // Inactive objects are removed first, so only live objects take part in the finish
        // sequence.
        GameObject.removeInactive();
        Player.setMode(9);
        GameState.levelFinished = true;
        // The map is only requested here. Until the switch, paint shows the finish label over the
        // current state.
        changeState((byte)5, true);
        // The time is formatted from elapsedTime only while levelTimeMs is still zero.
        if(GameState.levelTimeMs == 0)
            GameState.formatTime(GameState.elapsedTime, true);
        GameState.hasNewRecord = true;
    }

    public static final void handleKey(int key)
    {
        // Input is ignored entirely while locked or once the level is finished.
        if(Player.inputLocked)
            return;
        // After finishLevel, no further keys reach the player.
        if(GameState.levelFinished)
            return;
        if(HappyFeet.debugKeys)
        {
            // With the debug flag set, key 55 resets the player and key 57 finishes the level at
            // once.
            if(key == 55)
                Player.resetState();
            if(GameCanvas.lastKey == 57)
                finishLevel();
        }
        int step = Player.player.speed;
        // While moving, the step is speed / 16 when pressing against the current velocity and
        // speed / 8 otherwise. For a speed of 256 moving right, key 4 gives 16 and key 6 gives 32.
        if(Player.isMoving())
            if(GameCanvas.lastKey == 52 && Player.player.velocityX > 0 || GameCanvas.lastKey == 54 && Player.player.velocityX < 0)
                step /= 16;
            else
                step /= 8;
        // slowStep halves the step for one key press only, then clears itself.
        if(Player.slowStep)
        {
            step /= 2;
            Player.slowStep = false;
        }
        switch(Player.mode)
        {
        case 0:
            switch(key)
            {
            case 50: // '2'
                if(Player.player.direction == -1)
                    ParticleSystem.spawnDustRight();
                else
                    ParticleSystem.spawnDustLeft();
                Player.setMode(3);
                return;

            case 52: // '4'
                ParticleSystem.spawnSplashLeft();
                // From standing (mode 0), a move key adds the full speed rather than step.
                Player.player.accelerationX -= Player.player.speed;
                Player.player.direction = -1;
                Player.setMode(1);
                return;

            case 53: // '5'
                Player.setMode(9);
                return;

            case 54: // '6'
                ParticleSystem.spawnSplashRight();
                Player.player.accelerationX += Player.player.speed;
                Player.player.direction = 1;
                Player.setMode(1);
                return;

            case 56: // '8'
                // Keeps the player from dropping while a blocker is set.
                if(Player.blocker != null)
                    return;
                // Map height in 8-bit fixed point, the same units as Player.player.y.
                int mapBottom = LevelRenderer.mapRows * LevelRenderer.tileSize << 8;
                // probe downwards tile by tile for ground to drop onto
                for(int offset = LevelRenderer.tileSize << 8; offset + Player.player.y < mapBottom - (LevelRenderer.tileSize << 8);)
                {
                    // offset grows before the first test, so probing begins two tiles below the
                    // player and stops one tile short of the map bottom. Tile ids 35 and 23 cancel
                    // the drop.
                    offset += LevelRenderer.tileSize << 8;
                    if(GameObject.tileIdAt(Player.player, 0, offset) == 35)
                        return;
                    if(GameObject.tileIdAt(Player.player, 0, offset) == 23)
                        return;
                    if(GameObject.collidesAt(Player.player, 0, offset))
                    {
                        GameCanvas.clearKey();
                        // Moves the player down 1 px (256 in fixed point), past the surface it
                        // stands on, before switching to mode 4.
                        Player.player.y += 256;
                        Player.setMode(4);
                        Player.stepRequested = true;
                        return;
                    }
                }
                return;
            }
            return;

        case 1:
            switch(key)
            {
            case 50: // '2'
                if(Player.player.direction == -1)
                    ParticleSystem.spawnDustRight();
                else
                    ParticleSystem.spawnDustLeft();
                Player.setMode(3);
                return;

            case 52: // '4'
                Player.player.accelerationX -= step;
                if(Player.player.direction == 1)
                {
                    ParticleSystem.spawnSplashLeft();
                    Player.setAnimation(6);
                }
                Player.player.direction = -1;
                return;

            case 53: // '5'
                Player.setMode(9);
                return;

            case 54: // '6'
                Player.player.accelerationX += step;
                if(Player.player.direction == -1)
                {
                    ParticleSystem.spawnSplashRight();
                    Player.setAnimation(1);
                }
                Player.player.direction = 1;
                return;
            }
            return;

        case 2:
            switch(key)
            {
            case 50: // '2'
                Player.setMode(12);
                return;

            case 53: // '5'
                // Key 5 sets mode 9 only while tileKindAt reports 0 one pixel below the player.
                if(GameObject.tileKindAt(Player.player, 0, 256) == 0)
                    Player.setMode(9);
                return;
            }
            break;

        case 3:
        case 5:
            // In modes 3 and 5, any key other than 50 switches to mode 4.
            if(key != 50)
                Player.setMode(4);
            return;

        case 4:
            switch(key)
            {
            case 50: // '2'
                // Key 2 enters mode 5 only while airJumps is above zero.
                if(Player.airJumps > 0)
                    Player.setMode(5);
                return;

            case 54: // '6'
                // Turning flips the facing and mirrors the horizontal velocity, so speed is kept
                // in the new direction.
                if(Player.player.direction == -1)
                {
                    Player.setAnimation(3);
                    Player.player.direction = 1;
                    Player.player.velocityX = -Player.player.velocityX;
                }
                return;

            case 52: // '4'
                if(Player.player.direction == 1)
                {
                    Player.setAnimation(8);
                    Player.player.direction = -1;
                    Player.player.velocityX = -Player.player.velocityX;
                }
                return;
            }
            break;

        case 10:
            // Mode 10 takes keys only while the player is moving.
            if(Player.isMoving())
                switch(key)
                {
                case 50: // '2'
                    Player.setMode(3);
                    return;

                case 54: // '6'
                case 52: // '4'
                    Player.setMode(1);
                    return;

                case 53: // '5'
                    Player.setMode(9);
                    return;
                }
            break;
        }
    }

    public static final int scaleUnit(int value)
    {
        // Multiplying by 256 and shifting back by 8 returns value unchanged, whenever value × 256
        // fits in an int.
        return scale(value, 256);
    }

    public static final Image loadMoreImage(int index)
    {
        Image image = null;
        try
        {
            // Loads /more/<name>.png, with the name taken from moreImageNames. An index outside
            // 0..8 throws ArrayIndexOutOfBoundsException.
            image = Image.createImage((new StringBuffer("/more/")).append(moreImageNames[index]).append(".png").toString());
        }
        catch(IOException ioexception)
        {
            // A missing image is logged and null is returned, so callers must handle null.
            System.out.println((new StringBuffer("can not find /more/")).append(moreImageNames[index]).append(".png").toString());
            ioexception.printStackTrace();
        }
        return image;
    }

    public static final void drawClippedImage(Graphics graphics, Image image, int x, int y, int srcX, int srcY, int width, int height)
    {
        graphics.setClip(x, y, width, height);
        // Anchor 20 is TOP | LEFT. Shifting the image by (srcX, srcY) puts that source rectangle
        // at (x, y), and the clip hides the rest.
        graphics.drawImage(image, x - srcX, y - srcY, 20);
        // Resets the clip to the full screen so later drawing isn't cut off.
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

}
