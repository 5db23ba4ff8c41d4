/*
 * Runs a scripted sequence. runScript steps scriptPc through the parallel GameResources arrays
 * scriptGroups, scriptCommands and scriptArgs, moving the player, spawned sprites, the camera and
 * a text box until a wait command runs. Moves and text boxes the script starts raise pendingMoves.
 * updateSprite lowers it when a mover passes its target x, and updateTextBox lowers it when the
 * box closes, so a wait only counts down while nothing is in flight. render draws the map,
 * objects, particles, an optional highlight effect, the text box and a corner image. All state is
 * static, and a Transition phase of 1 suspends all three entry points.
 */
import javax.microedition.lcdui.Graphics;

public final class ScriptRunner {

    /**
     * offsetsSeven has 7 entries and offsetsFive has 5, matching randomInt(7) and randomInt(5) in
     * render. The highlight grid there uses 10 columns from columnXPositions and 5 slots from
     * rowOffsets.
     */
    public static final int[] offsetsSeven = { 57, 39, 75, 0, 0, 75, -10, }, offsetsFive = { 69, 51, 33, 1, -10, }, columnXPositions = { 10, 30, 57, 70, 104, 101, 126, 144, 155, 171, }, rowOffsets = { 10, 14, 26, 34, 41, };

    /**
     * Slots filled so far by the spawn command (group 0, command 3); each spawn takes the next
     * slot, so the 22-entry array bounds how many spawns one script can make.
     */
    public static int spriteCount = 0;

    /**
     * Group 6 commands address these by the slot number given as their first argument, so scripts
     * refer to sprites in spawn order.
     */
    public static final GameObject[] sprites = new GameObject[22];

    /**
     * textBoxIndex -1 means no box, otherwise it is an offset from scriptTextBase; waitTicks -1
     * means not waiting; textStart is the start position passed to drawWrappedText.
     */
    public static int textBoxIndex = -1, cameraMode, pendingMoves = 0, scriptPc = 0, waitTicks = -1, highlightY, textStart = 0;

    /**
     * Modes 1 and 2 enable the highlight grid in render; mode 1 also draws image 22 on the
     * firstIndex screen.
     */
    public static short highlightMode = -1;

    
    /**
     * Each call updates objects and particles, handles the skip key, moves the camera, then either
     * counts down a wait or runs commands until one waits.
     */
    public static final void runScript() {
        if (Transition.phase == 1) {
            return;
        }

        GameObject.updateAll();
        ParticleSystem.update();

        // Skip ahead to the next state-change command of the script
        if (GameCanvas.lastKey == -1002) {
            // Commands are passed over without being executed until a group 0 command 2 is found;
            // scriptPc stays on it, so it is the next command the main loop runs.
            boolean found = false;
            while (!found) {
                // On levels 2 and 6, changeState to state 1 is requested on every pass of this
                // loop, including the pass that finds the target.
                if (GameState.currentLevel == 2 || GameState.currentLevel == 6) {
                    GameLoop.changeState((byte) 1, true);
                }
                if (GameResources.scriptGroups[scriptPc] != 0) {
                    scriptPc++;
                } else {
                    if (GameResources.scriptCommands[scriptPc] != 2) {
                        scriptPc++;
                    } else {
                        found = true;
                        GameCanvas.clearKey();
                        if (GameLoop.textPageFull == 1) {
                            GameLoop.textPageFull = 0;
                            // textStart is overwritten with 0 just below, so the resumed text page
                            // does not survive a skip.
                            textStart = GameLoop.textResumeIndex;
                        }
                        GameLoop.textResumeIndex = 0;
                        textBoxIndex = -1;
                        textStart = 0;
                        // A skip releases only one pending action, so if more were in flight
                        // pendingMoves stays above zero and waits stay paused.
                        if (pendingMoves > 0) {
                            pendingMoves--;
                        }
                    }
                }
            }
            return;
        }

        if (cameraMode == 1) {
            // Positions carry 8 fractional bits, so 8192 is 32 pixels: facing 1 puts the target 48
            // pixels ahead, while facing -1 puts it 16 pixels behind the player's x.
            Camera.setTarget((Player.player.x + 4096) + 8192 * Player.player.direction, Player.player.y);
        }
        if (cameraMode == 2) {
            Camera.setTarget(Player.player.x, Player.player.y);
        }

        // follow runs whatever the mode, so in mode 0 the camera still moves toward targets set by
        // group 4 commands.
        Camera.follow();

        // On levels 2 and 7 a count of -1, 3 or below -1 is forced back to 0, which lets a wait
        // resume.
        if ((GameState.currentLevel == 2 || GameState.currentLevel == 7) && (pendingMoves == -1 || pendingMoves == 3 || pendingMoves < -1)) {
            pendingMoves = 0;
        }

        // Example: a wait of 3 ticks is counted down over the next four calls, 2, 1, 0 and -1, and
        // commands run again on the fourth.
        if (pendingMoves == 0 && waitTicks >= 0) {
            waitTicks--;
        }
        if (waitTicks >= 0) {
            return;
        }

        // Execute script commands until one of them waits
        boolean done = false;
        // Only a wait sets done, so every other command runs in the same call, and unknown group
        // or command codes fall through as no-ops.
        while (!done) {
            switch (GameResources.scriptGroups[scriptPc]) {
                case 0:
                    switch (GameResources.scriptCommands[scriptPc]) {
                        case 0:
                            waitTicks = GameResources.scriptArgs[scriptPc][0];
                            done = true;
                            break;
                        case 1:
                            // Returning without advancing leaves scriptPc on this command, so if
                            // the 32000 ticks ever run out it re-executes and holds the script
                            // here again.
                            waitTicks = 32000;
                            return;
                        case 2:
                            byte state;
                            // The argument is the game state passed to changeState.
                            switch (state = (byte) GameResources.scriptArgs[scriptPc][0]) {
                                case 2:
                                    GameLoop.changeState((byte) 2, true);
                                    break;
                                default:
                                    if (GameState.score == 0 && (GameState.currentLevel == 2 || GameState.currentLevel == 7)) {
                                        GameLoop.changeState(state, true);
                                        break;
                                    }
                                    GameLoop.changeState(state, true);
                                    break;
                            }
                            break;
                        case 3:
                            // Spawned at the origin; group 6 command 3 can then place the sprite
                            // relative to the player.
                            sprites[spriteCount] = GameObject.spawn((byte) GameResources.scriptArgs[scriptPc][0], 0, 0, 0, 0, 0, 0);
                            spriteCount++;
                            break;
                    }
                    break;
                case 1:
                    switch (GameResources.scriptCommands[scriptPc]) {
                        default:
                            break;
                    }
                    break;
                case 2:
                    switch (GameResources.scriptCommands[scriptPc]) {
                        case 0:
                            // bounds[0]=1 marks a move in progress, bounds[1] is the target x and
                            // bounds[2] a speed factor; for example direction -1 with an argument
                            // of 4 puts the target 4*8*256 = 8192 units (32 pixels) left of x.
                            Player.player.bounds[0] = 1;
                            Player.player.direction = (byte) GameResources.scriptArgs[scriptPc][0];
                            Player.player.bounds[1] = Player.player.x + (GameResources.scriptArgs[scriptPc][1] * 8 * Player.player.direction << 8);
                            Player.player.bounds[2] = GameResources.scriptArgs[scriptPc][2];
                            // The walking frame sits at offset 6 in the type's animation list when
                            // facing -1, and at offset 1 otherwise.
                            Player.player.frame = GameResources.animFrameStart[GameResources.entityAnimStart[Player.player.type] + ((Player.player.direction == -1) ? 6 : 1)];
                            Player.player.frameTimer = GameResources.frameDuration[Player.player.frame];
                            // Balanced by updateSprite when the target is passed; updateTextBox
                            // does the same for a text box (command 1).
                            pendingMoves++;
                            break;
                        case 1:
                            textBoxIndex = GameResources.scriptArgs[scriptPc][0];
                            pendingMoves++;
                            break;
                        case 2:
                            Player.setAnimation(GameResources.scriptArgs[scriptPc][0]);
                            break;
                        case 3:
                            // Offsets are in half tiles relative to the camera; with a tile size
                            // of 16, an argument of 2 adds 2*8<<8 = 4096, or 16 pixels.
                            Player.player.x = Camera.x + (GameResources.scriptArgs[scriptPc][0] * (LevelRenderer.tileSize / 2) << 8);
                            Player.player.y = Camera.y + (GameResources.scriptArgs[scriptPc][1] * (LevelRenderer.tileSize / 2) << 8);
                            break;
                        case 4:
                            Player.player.direction = (byte) GameResources.scriptArgs[scriptPc][0];
                            Player.setAnimation(0);
                            break;
                        case 5:
                            Player.setMode(GameResources.scriptArgs[scriptPc][0]);
                            break;
                    }
                    break;
                case 4:
                    switch (GameResources.scriptCommands[scriptPc]) {
                        case 0:
                            // The target is relative to the current camera x in half tiles; follow
                            // then moves toward it.
                            Camera.targetX = Camera.x + (GameResources.scriptArgs[scriptPc][0] * (LevelRenderer.tileSize / 2) << 8);
                            break;
                        case 1:
                            cameraMode = GameResources.scriptArgs[scriptPc][0];
                            break;
                        case 2:
                            // Setting the target along with x snaps the camera, so follow does not
                            // pull it back to an old target; the offset is in pixels.
                            Camera.x = Player.player.x + (GameResources.scriptArgs[scriptPc][0] << 8);
                            Camera.targetX = Camera.x;
                            break;
                        case 3:
                            Camera.y = Player.player.y + (GameResources.scriptArgs[scriptPc][0] << 8);
                            Camera.targetY = Camera.y;
                            break;
                        case 4:
                            // The argument is in pixels, shifted into the 8-bit fractional
                            // position units.
                            Camera.smoothDistance = GameResources.scriptArgs[scriptPc][0] << 8;
                            break;
                        case 5:
                            Camera.targetY = Camera.y + (GameResources.scriptArgs[scriptPc][0] * (LevelRenderer.tileSize / 2) << 8);
                            break;
                        case 6:
                            // highlightY comes from the last object of type 124 in the pool; if
                            // there is none, it keeps its previous value.
                            highlightMode = GameResources.scriptArgs[scriptPc][0];
                            for (int idx = 0; idx < GameObject.count; idx++) {
                                if (GameObject.pool[idx].type == 124) {
                                    highlightY = GameObject.pool[idx].y;
                                }
                            }
                            break;
                    }
                    break;
                case 6:
                    // In group 6 the first argument selects the sprite slot, so the remaining
                    // arguments start at index 1.
                    short index = GameResources.scriptArgs[scriptPc][0];
                    switch (GameResources.scriptCommands[scriptPc]) {
                        case 0:
                            sprites[index].bounds[0] = 1;
                            sprites[index].direction = (byte) GameResources.scriptArgs[scriptPc][1];
                            // The target is computed as in group 2 command 0, but these sprites
                            // are moved by scale(speed, bounds[2]) in updateSprite rather than by
                            // key input.
                            sprites[index].bounds[1] = sprites[index].x + (GameResources.scriptArgs[scriptPc][2] * 8 * sprites[index].direction << 8);
                            sprites[index].bounds[2] = GameResources.scriptArgs[scriptPc][3];
                            pendingMoves++;
                            break;
                        case 1:
                            textBoxIndex = GameResources.scriptArgs[scriptPc][1];
                            pendingMoves++;
                            break;
                        case 2:
                            GameObject.setFrame(sprites[index], GameResources.scriptArgs[scriptPc][1]);
                            GameObject.setFrameForType(GameResources.scriptArgs[scriptPc][1], sprites[index].type);
                            break;
                        case 3:
                            // Offsets are in half tiles relative to the player, not the camera as
                            // in group 2 command 3.
                            sprites[index].x = Player.player.x + (GameResources.scriptArgs[scriptPc][1] * (LevelRenderer.tileSize >> 1) << 8);
                            sprites[index].y = Player.player.y + (GameResources.scriptArgs[scriptPc][2] * (LevelRenderer.tileSize >> 1) << 8);
                            break;
                        case 4:
                            sprites[index].direction = (byte) GameResources.scriptArgs[scriptPc][1];
                            GameObject.setFrame(sprites[index], 0);
                            break;
                    }
                    break;
            }
            // Advancing after every command, the wait included, means the command after a wait
            // runs once the wait expires.
            scriptPc++;
        }
    }

    
    /**
     * Only acts while a box is shown and no transition is in phase 1 or 3; key code 53 is the MIDP
     * code for the 5 key.
     */
    public static final void updateTextBox() {
        if (textBoxIndex == -1) {
            return;
        }

        if (Transition.phase == 1) {
            return;
        }
        
        if (Transition.phase == 3) {
            return;
        }

        // Either key closes the text box, but when the text overflowed it first shows the next
        // page from textResumeIndex.
        if (GameCanvas.lastKey == 53 || GameCanvas.lastKey == -1001) {
            GameCanvas.clearKey();
            if (GameLoop.textPageFull == 1) {
                GameLoop.textPageFull = 0;
                textStart = GameLoop.textResumeIndex;
            } else {
                textBoxIndex = -1;
                textStart = 0;
                // Releases the pending action that group 2 or group 6 command 1 took when it
                // opened this box.
                pendingMoves--;
            }
        }
    }

    
    public static final void render(Graphics g) {
        if (Transition.phase == 1) {
            return;
        }

        // && binds tighter than ||: the fill happens for firstIndex always, and for
        // thirdIndex only when score is non-zero.
        if (GameResources.currentIndex == GameResources.firstIndex || GameResources.currentIndex == GameResources.thirdIndex && GameState.score != 0) {
            // Clears a full-width band 176 pixels high before anything else is drawn.
            g.setColor(0);
            g.setClip(0, 0, GameCanvas.screenWidth, 176);
            g.fillRect(0, 0, GameCanvas.screenWidth, 176);
        }

        // The map is never drawn on the firstIndex screen, even when it is ready.
        if (LevelRenderer.mapReady && GameResources.currentIndex != GameResources.firstIndex) {
            LevelRenderer.renderMap(g);
        }

        GameObject.render(g);
        ParticleSystem.draw(g);
        
        if (GameResources.currentIndex == GameResources.firstIndex || GameResources.currentIndex == GameResources.thirdIndex) {
            if (highlightMode == 2 || highlightMode == 1) {
                // The grid is 10 columns by 3 rows by 5 slots; cells where (col+slot)%3 is 0 show
                // a 3x3 window, 1 shows a 1x1 window, and 2 shows nothing. Shifting image 11 by a
                // random offset shows a different part of it in each window on every frame.
                // Example: col 0, row 0, slot 0 draws at x 10, y 15 pixels below highlightY.
                for (int col = 0; col < columnXPositions.length; col++) {
                    for (int row = 0; row < 3; row++) {
                        for (int slot = 0; slot < rowOffsets.length; slot++) {
                            if ((col + slot) % 3 == 0) {
                                g.setClip(columnXPositions[col] + col + slot + row * 3, Camera.toScreenY(highlightY + (-row * 33 + rowOffsets[slot] + 5 + slot + row << 8)), 3, 3);
                                g.drawImage(GameResources.images[11], columnXPositions[col] + col + slot + row * 3 - offsetsSeven[GameLoop.randomInt(7)], Camera.toScreenY(highlightY + (-row * 33 + rowOffsets[slot] + 5 + slot + row << 8)), 0);
                            } else if ((col + slot) % 3 == 1) {
                                g.setClip(columnXPositions[col] - col - slot - row * 4, Camera.toScreenY(highlightY + (-row * 44 + rowOffsets[slot] + 5 - slot + row << 8)), 1, 1);
                                g.drawImage(GameResources.images[11], columnXPositions[col] - col - slot - row * 4 - offsetsFive[GameLoop.randomInt(5)], Camera.toScreenY(highlightY + (-row * 44 + rowOffsets[slot] + 5 - slot + row << 8)), 0);
                            }
                        }
                    }
                }
            }
            
            if (highlightMode == 1 && GameResources.currentIndex == GameResources.firstIndex) {
                // Image 22 is loaded lazily on first use.
                if (GameResources.images[22] == null) {
                    GameResources.loadImage(22);
                }
                g.setClip(MenuLayout.itemX, MenuLayout.topY, 130, 81);
                g.drawImage(GameResources.images[22], MenuLayout.itemX, MenuLayout.topY, 0);
            }
        }

        if (GameState.currentLevel == -4) {
            g.setClip(83, 0, 93, 171);
            g.drawImage(GameResources.images[-1], 83, 0, 20);
            g.setClip(0, 0, 83, 208);
            g.drawImage(GameResources.images[-1], 0, 0, 20);
        }

        if (textBoxIndex >= 0) {
            if (GameResources.currentIndex != GameResources.firstIndex) {
                // The panel is drawn only off the firstIndex screen, while the text itself is
                // drawn on any screen.
                GameLoop.drawPanel(g, 0, 12, 12, 64);
            }
            // The text area scales with the screen: on a 176x208 screen it is 164 by 52 pixels,
            // starting from textStart.
            GameLoop.drawWrappedText(GameResources.texts[textBoxIndex + GameResources.scriptTextBase], 6, 6, g, 12, 12, GameCanvas.screenWidth * 164 / 176, GameCanvas.screenHeight * 52 / 208, 9999, textStart);
        }
        // A 23x10 window in the bottom-right corner with a 1-pixel margin; drawing image 3 shifted
        // by 87 and 13 makes that part of the image show through.
        g.setClip(GameCanvas.screenWidth - 23 - 1, GameCanvas.screenHeight - 10 - 1, 23, 10);
        g.drawImage(GameResources.images[3], GameCanvas.screenWidth - 23 - 1 - 87, GameCanvas.screenHeight - 10 - 1 - 13, 0);
    }

    
    /**
     * bounds[0] is 0 when idle and 1 while moving toward bounds[1].
     */
    public static final void updateSprite(GameObject sprite) {
        switch (sprite.bounds[0]) {
            case 0:
                return;
            case 1:
                if (sprite == Player.player) {
                    if (sprite.direction == 1) {
                        // The player is driven by simulated key presses, 54 and 52 being the MIDP
                        // codes for the 6 and 4 keys, so its normal movement code applies.
                        GameLoop.handleKey(54);
                    }
                    if (sprite.direction == -1) {
                        GameLoop.handleKey(52);
                    }
                } else {
                    if (sprite.direction == 1) {
                        sprite.x += GameLoop.scale(sprite.speed, sprite.bounds[2]);
                    }
                    if (sprite.direction == -1) {
                        sprite.x -= GameLoop.scale(sprite.speed, sprite.bounds[2]);
                    }
                }

                // A move finishes only once x is strictly past the target; it then stops and
                // releases its pending action, which lets waits in runScript count down again.
                if (sprite.direction == 1 && sprite.x > sprite.bounds[1]) {
                    sprite.bounds[0] = 0;
                    pendingMoves--;
                }

                if (sprite.direction == -1 && sprite.x < sprite.bounds[1]) {
                    sprite.bounds[0] = 0;
                    pendingMoves--;
                }
        }
    }
}
