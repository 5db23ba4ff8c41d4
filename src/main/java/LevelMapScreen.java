/*
 * Drives the level-selection map. paint draws the map, dashed zigzag paths between connected level
 * nodes, the objects, and an info panel for the selected level. enter puts a type 122 marker on
 * the starting node and locks bonus nodes whose requirements are not met. update steers the
 * camera, updates objects, reads keys once the transition counter passes 15, and then animates the
 * marker. The methods share static fields: moveSelection sets fromX/fromY/toX/toY and resets
 * moveStep to 0, and animateMarker steps moveStep up to 11, the idle value that paint and
 * handleInput wait for before showing the panel or taking input.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;

public final class LevelMapScreen {
    /**
     * Level number of the node the marker is on or heading to. Values above 16 take the bonus-node
     * branches in paint and moveSelection.
     */
    public static int selectedLevel;
    /**
     * When set, enter starts on the level before GameState.currentLevel instead of on it.
     */
    public static boolean selectPrevious = false;
    /**
     * Hides the selected-level panel in paint. Each call to moveSelection clears it.
     */
    public static boolean infoHidden = false;
    /**
     * Pool index of the marker object that enter spawns. update and animateMarker read and move it
     * through this index.
     */
    public static int markerIndex;
    /**
     * Pool index of the node with level 14. Its y, minus 8704, fixes the camera's vertical target,
     * so the view does not follow the marker up or down.
     */
    public static int anchorIndex;
    /**
     * fromX/fromY and toX/toY are the start and end of the marker's current move. deltaX/deltaY
     * hold their difference for the interpolation in animateMarker.
     */
    public static int fromX;
    public static int fromY;
    public static int toX;
    public static int toY;
    public static int deltaX;
    public static int deltaY;
    /**
     * Marker animation step. It runs 0 to 11 during a move, and 11 means the marker is idle and
     * the panel and input are active.
     */
    public static int moveStep;
    /**
     * Level of the regular node that a bonus node hangs from. Up or down from a bonus node goes
     * back to this level.
     */
    public static int parentLevel = 0;

    /**
     * Draws the map background, the paths, all objects and, when the marker is idle, the level and
     * totals panels.
     */
    public static final void paint(Graphics graphics) {
        LevelRenderer.renderMap(graphics);
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        graphics.setColor(8421504);
        // Dotted paths from each unlocked level node to the nodes that follow it
        for (int i = 0; i < GameObject.count; i++) {
            GameObject node;
            // Nodes of type 27 or 28 carry their level in bounds[0]. Only nodes below the unlocked
            // level draw outgoing paths.
            if (((node = GameObject.pool[i]).type == 27 || node.type == 28) && node.bounds[0] < GameState.getUnlockedLevel()) {
                for (int j = 0; j < GameObject.count; j++) {
                    GameObject other;
                    // A path runs to the next regular level, or to a type 29 bonus node whose
                    // bounds[1] names this node's level as its parent.
                    if (((other = GameObject.pool[j]).type == 27 || other.type == 28) && other.bounds[0] == node.bounds[0] + 1
                            || other.type == 29 && other.bounds[1] == node.bounds[0]) {
                        int startX = node.x + 2048;
                        int startY = node.y + 2048;
                        int endX = other.x + 2048;
                        int endY = other.y + 2048;
                        int segment = 0;
                        // The path is drawn only if at least one endpoint's screen point passes
                        // the 1x1 visibility test.
                        if (Camera.intersects(Camera.toScreenX(startX), Camera.toScreenY(startY), 1, 1) || Camera.intersects(Camera.toScreenX(endX), Camera.toScreenY(endY), 1, 1)) {
                            int remaining = 0;
                            // Each pass moves the start 768 units toward the end along the
                            // direction from fixedDivide by the approxHypot distance. The test
                            // uses the distance measured before the move, so a distance of 2000
                            // gives dashes at about 2000, 1232 and 464 remaining, and then stops.
                            do {
                                segment++;
                                int dx = endX - startX;
                                int dy = endY - startY;
                                int distance = GameLoop.approxHypot(dx, dy);
                                int stepX = GameLoop.scale(GameLoop.fixedDivide(dx, distance), 768);
                                int stepY = GameLoop.scale(GameLoop.fixedDivide(dy, distance), 768);
                                // The step rotated a quarter turn and cut to a third. This is the
                                // sideways offset that alternates each dash to one side of the
                                // line.
                                int perpX = (-stepY) / 3;
                                int perpY = stepX / 3;
                                // Alternate the side of each dash to give a zigzag line
                                int offsetX = perpX * (segment % 2 == 0 ? -1 : 1);
                                int offsetY = perpY * (segment % 2 == 0 ? -1 : 1);
                                graphics.drawLine(Camera.toScreenX(startX + offsetX), Camera.toScreenY(startY + offsetY), Camera.toScreenX(startX + offsetX + (stepX / 3)), Camera.toScreenY(startY + offsetY + (stepY / 3)));
                                startX += stepX;
                                startY += stepY;
                                remaining = distance;
                            } while (remaining >= 768);
                        }
                    }
                }
            }
        }
        GameObject.render(graphics);
        // The panels appear only while the marker is idle. Otherwise levelTimeMs is reset at the
        // end of paint.
        if (moveStep == 11) {
            if (!infoHidden) {
                GameLoop.drawPanel(graphics, 0, 17, 13, 59);
                // Level titles are stored in the texts array starting at index 18, one per level.
                GameLoop.drawOutlinedText(GameResources.texts[17 + selectedLevel], 11, 7, 0, graphics);
                // Bonus levels with no recorded best time show their unlock requirement. All other
                // levels show their records.
                if (selectedLevel > 16 && (selectedLevel <= 16 || GameState.bestTimes[selectedLevel - 1] <= 0)) {
                    // Bonus level without a record: show its unlock requirement
                    if (selectedLevel == 17 || selectedLevel == 19 || selectedLevel == 21) {
                        String requirement;
                        if (selectedLevel == 17) {
                            // These thresholds must match those in enter, handleInput and the test
                            // below: levels 17, 19 and 21 need totalCounts of 10, 40 and 60;
                            // levels 18 and 20 need avgPercent of 30 and 50.
                            requirement = "10";
                        } else if (selectedLevel == 19) {
                            requirement = "40";
                        } else {
                            requirement = "60";
                        }
                        // Each clip window shows one region of the images[14] sheet, picked by
                        // shifting the draw position. For example, drawing at -66 into a clip at x
                        // 55 shows the sheet from column 121.
                        graphics.setClip(55, 11 + GameLoop.fontHeight, 26, 18);
                        graphics.drawImage(GameResources.images[14], 55, (11 + GameLoop.fontHeight) - 0, 0);
                        GameLoop.drawOutlinedText(requirement, 84, 12 + GameLoop.fontHeight, 0, graphics);
                    }
                    // Bonus levels 18 and 20 use a percentage requirement instead of a count.
                    if (selectedLevel == 18 || selectedLevel == 20) {
                        String requirement;
                        if (selectedLevel == 18) {
                            requirement = "030%";
                        } else {
                            requirement = "050%";
                        }
                        graphics.setClip(55, 19, 15, 21);
                        graphics.drawImage(GameResources.images[14], -66, 19, 0);
                        GameLoop.drawOutlinedText(requirement, 73, 22, 0, graphics);
                    }
                    // Requirement met but the level not yet played draws one frame of images[19].
                    // Otherwise a different frame is drawn.
                    if (((selectedLevel == 17 && GameState.totalCounts >= 10) || (selectedLevel == 18 && GameState.avgPercent >= 30) || (selectedLevel == 19 && GameState.totalCounts >= 40) || (selectedLevel == 20 && GameState.avgPercent >= 50) || (selectedLevel == 21 && GameState.totalCounts >= 60)) && GameState.bestTimes[selectedLevel - 1] == 0) {
                        // With halfWidth 88, the clip x is 44*3 + 6 - 100 = 38, and the image is
                        // shifted 107 further left to select its frame.
                        graphics.setClip((GameCanvas.halfWidth / 2) * 3 + 6 - 100, 25, 15, 14);
                        graphics.drawImage(GameResources.images[19], (GameCanvas.halfWidth / 2) * 3 + 6 - 100 - 107, 25, 20);
                    } else {
                        graphics.setClip((GameCanvas.halfWidth / 2) * 3 + 6 - 100, 22, 16, 18);
                        graphics.drawImage(GameResources.images[19], (GameCanvas.halfWidth / 2) * 3 + 6 - 100 - 122, 22, 20);
                    }
                } else {
                    // Regular levels show their best count and best percentage. Bonus levels with
                    // a record skip these and show only the time.
                    if (!GameState.isBonusLevel(selectedLevel)) {
                        graphics.setClip(11, 11 + GameLoop.fontHeight, 26, 18);
                        graphics.drawImage(GameResources.images[14], 11, (11 + GameLoop.fontHeight) - 0, 20);
                        GameLoop.drawOutlinedText(String.valueOf(GameState.bestCounts[selectedLevel - 1]), 40, 12 + GameLoop.fontHeight + 2, 0, graphics);
                        graphics.setClip(55, 9 + GameLoop.fontHeight, 15, 21);
                        graphics.drawImage(GameResources.images[14], -66, ((9 + GameLoop.fontHeight) + 0) - 0, 20);
                        GameLoop.drawOutlinedText(new StringBuffer(String.valueOf(GameState.bestPercents[selectedLevel - 1])).append("%").toString(), 71, 12 + GameLoop.fontHeight + 2, 0, graphics);
                    }
                    // The time icon and the time text are drawn only on screens at least 176
                    // pixels wide.
                    if (GameCanvas.screenWidth >= 176) {
                        graphics.setClip(118, 9 + GameLoop.fontHeight, 19, 19);
                        graphics.drawImage(GameResources.images[14], 16, ((12 + GameLoop.fontHeight) + 0 - 3) - 0, 20);
                    }
                    // Best time is formatted into GameState.timeText only while levelTimeMs is 0.
                    if (GameState.levelTimeMs == 0) {
                        GameState.formatTime(GameState.bestTimes[selectedLevel - 1], true);
                    }
                    if (GameCanvas.screenWidth >= 176) {
                        GameLoop.drawOutlinedText(GameState.timeText, 140, 25, 0, graphics);
                    }
                }
            }
            // The totals row scales its x by screen width over 176. For example, 30/176 of a
            // 240-wide screen is 40.
            graphics.setClip((GameCanvas.screenWidth * 30) / 176, 56, 26, 18);
            graphics.drawImage(GameResources.images[14], ((GameCanvas.screenWidth * 30) / 176) - 0, 56, 20);
            GameLoop.drawOutlinedText(String.valueOf(GameState.totalCounts), ((GameCanvas.screenWidth * 30) / 176) + 27, 58, 0, graphics);
            GameState.paintCount(graphics, GameState.totalCounts, false);
            graphics.setClip((GameCanvas.screenWidth * 89) / 176, 54, 15, 21);
            graphics.drawImage(GameResources.images[14], ((GameCanvas.screenWidth * 89) / 176) - 121, 54, 20);
            GameLoop.drawOutlinedText(new StringBuffer(String.valueOf(GameState.avgPercent)).append("%").toString(), ((GameCanvas.screenWidth * 89) / 176) + 16, 57, 0, graphics);
            GameMenu.drawLeftButton(graphics);
            return;
        }
        // Resetting while the marker moves makes sure the best time is formatted again when the
        // panel next appears.
        GameState.levelTimeMs = 0;
    }

    /**
     * Chooses the starting level (level 0 becomes 1), spawns the marker on its node with from
     * equal to to so nothing animates, and locks unmet bonus nodes.
     */
    public static final void enter() {
        int i;
        if (selectPrevious) {
            i = GameState.currentLevel - 1;
        } else {
            i = GameState.currentLevel;
        }
        if (i == 0) {
            i = 1;
        }
        selectedLevel = i;
        // The same pass also records the anchor node, the one with level 14.
        for (int index = 0; index < GameObject.count; index++) {
            if ((GameObject.pool[index].type == 27 || GameObject.pool[index].type == 28 || GameObject.pool[index].type == 29) && selectedLevel == GameObject.pool[index].bounds[0]) {
                GameObject.spawn((byte) 122, GameObject.pool[index].x, GameObject.pool[index].y, 0, 0, 0, 0);
                fromX = GameObject.pool[index].x;
                fromY = GameObject.pool[index].y;
                toX = GameObject.pool[index].x;
                toY = GameObject.pool[index].y;
                moveStep = 11;
                // A bonus node's bounds[1] is its parent level, so a start on a bonus node can
                // still move back up or down.
                parentLevel = GameObject.pool[index].bounds[1];
            }
            if ((GameObject.pool[index].type == 27 || GameObject.pool[index].type == 28 || GameObject.pool[index].type == 29) && 14 == GameObject.pool[index].bounds[0]) {
                anchorIndex = index;
            }
        }
        // The second pass runs after spawning, so the marker can be found by its type. If several
        // type 122 objects exist, the last one found wins.
        for (int index = 0; index < GameObject.count; index++) {
            if (GameObject.pool[index].type == 122) {
                markerIndex = index;
            }
            // Bonus nodes 17 to 21 whose count or percentage threshold is unmet get direction -1
            // and frame 0.
            if (GameObject.pool[index].type == 29 && ((GameObject.pool[index].bounds[0] == 17 && GameState.totalCounts < 10) || ((GameObject.pool[index].bounds[0] == 18 && GameState.avgPercent < 30) || ((GameObject.pool[index].bounds[0] == 19 && GameState.totalCounts < 40) || ((GameObject.pool[index].bounds[0] == 20 && GameState.avgPercent < 50) || (GameObject.pool[index].bounds[0] == 21 && GameState.totalCounts < 60)))))) {
                GameObject.pool[index].direction = -1;
                GameObject.setFrame(GameObject.pool[index], 0);
            }
        }
        // Camera snaps to the marker's x and the anchor's fixed height, so the map opens already
        // in place.
        Camera.smoothDistance = 3072;
        Camera.snapTo(GameObject.pool[markerIndex].x, GameObject.pool[anchorIndex].y - 8704);
    }

    /**
     * Called each frame: camera target and follow, background scroll, object updates, input once
     * Transition.counters[0] exceeds 15, then marker motion.
     */
    public static final void update() {
        Camera.setTarget(GameObject.pool[markerIndex].x, GameObject.pool[anchorIndex].y - 8704);
        LevelRenderer.scrollBackgrounds();
        Camera.follow();
        GameObject.updateAll();
        if (Transition.counters[0] > 15) {
            handleInput();
        }
        animateMarker();
    }

    /**
     * Keys are read only while the marker is idle and the menu is closed. Keys 53 and -1001
     * select, and 2, 4, 6 and 8 move.
     */
    public static final void handleInput() {
        int i = GameCanvas.lastKey;
        if (moveStep == 11 && !GameMenu.menuOpen) {
            switch (i) {
                case -1001:
                case 53:
                    GameCanvas.clearKey();
                    // In trial mode, levels above 4 open text 77 in a sliding panel instead of
                    // starting.
                    if (HappyFeet.trialMode && selectedLevel > 4) {
                        GameLoop.textResumeIndex = 0;
                        ScrollTransition.open(GameResources.texts[77], 12, 12, GameCanvas.screenHeight - 72, 1);
                        return;
                    } else if (HappyFeet.trialMode && selectedLevel > 4) {
                        infoHidden = true;
                        return;
                    } else if (selectedLevel <= 16 || ((selectedLevel == 17 && GameState.totalCounts >= 10) || ((selectedLevel == 18 && GameState.avgPercent >= 30) || ((selectedLevel == 19 && GameState.totalCounts >= 40) || ((selectedLevel == 20 && GameState.avgPercent >= 50) || (selectedLevel == 21 && GameState.totalCounts >= 60)))))) {
                        GameMenu.resumeGame();
                        // Levels 3, 5, 8, 11 and 14 are gated by Save.unlocked[1] to [5]. A locked
                        // one shows a form with OK and Cancel and the matching payPrompts entry.
                        if ((!Save.unlocked[1] && selectedLevel == 3) || ((!Save.unlocked[2] && selectedLevel == 5) || ((!Save.unlocked[3] && selectedLevel == 8) || ((!Save.unlocked[4] && selectedLevel == 11) || (!Save.unlocked[5] && selectedLevel == 14))))) {
                            Save.pendingPrompt = -2;
                            // Maps level 3 to 1, 5 to 2, 8 to 3, 11 to 4, and anything else (only
                            // 14 reaches here) to 5.
                            Save.promptIndex = selectedLevel == 3 ? 1 : selectedLevel == 5 ? 2 : selectedLevel == 8 ? 3 : selectedLevel == 11 ? 4 : 5;
                            ((Form) GameLoop.save).deleteAll();
                            ((Displayable) GameLoop.save).addCommand(Save.okCommand);
                            ((Displayable) GameLoop.save).addCommand(Save.cancelCommand);
                            ((Displayable) GameLoop.save).setCommandListener(GameLoop.save);
                            ((Form) GameLoop.save).append(GameLoop.payPrompts[Save.promptIndex]);
                            Display.getDisplay(HappyFeet.instance).setCurrent(GameLoop.save);
                            return;
                        } else if (Save.promptMode == 1 && !Save.unlocked[0]) {
                            Save.pendingPrompt = -1;
                            GameLoop.changeState((byte) 6, false);
                            return;
                        } else {
                            // Otherwise the chosen level becomes the current one and state 1
                            // begins, with the level timer reset.
                            Save.pendingPrompt = 0;
                            GameState.currentLevel = selectedLevel;
                            GameLoop.changeState((byte) 1, true);
                            GameState.levelTimeMs = 0;
                            return;
                        }
                    } else {
                        return;
                    }
                case 50:
                    moveSelection(2);
                    return;
                case 52:
                    moveSelection(4);
                    return;
                case 54:
                    moveSelection(6);
                    return;
                case 56:
                    moveSelection(8);
                    return;
                default:
                    return;
            }
        }
    }

    // Direction uses keypad digits: 2 up, 4 left, 6 right, 8 down.
    public static final void moveSelection(int direction) {
        infoHidden = false;
        for (int index = 0; index < GameObject.count; index++) {
            // Right moves to the next regular level up to 16 and no higher than the unlocked
            // level. Left moves to the previous unlocked regular level. Up or down from a regular
            // node moves to its bonus child, and from a bonus node to parentLevel. Vertical moves
            // must also go toward a smaller y for up and a larger y for down.
            if (((direction == 6 && (GameObject.pool[index].type == 27 || GameObject.pool[index].type == 28) && GameObject.pool[index].bounds[0] == selectedLevel + 1 && selectedLevel <= 16 && GameObject.pool[index].bounds[0] <= 16 && GameObject.pool[index].bounds[0] <= GameState.getUnlockedLevel())
                    || (direction == 4 && (GameObject.pool[index].type == 27 || GameObject.pool[index].type == 28) && GameObject.pool[index].bounds[0] == selectedLevel - 1 && selectedLevel <= 16 && GameObject.pool[index].bounds[0] <= GameState.getUnlockedLevel())
                    || ((direction == 2 || direction == 8) && GameObject.pool[index].type == 29 && GameObject.pool[index].bounds[1] == selectedLevel && GameObject.pool[index].bounds[0] != selectedLevel)
                    || ((direction == 2 || direction == 8) && (GameObject.pool[index].type == 27 || GameObject.pool[index].type == 28) && GameObject.pool[index].bounds[0] == parentLevel && selectedLevel > 16))
                    && (direction == 6 || direction == 4 || (direction == 2 && GameObject.pool[index].y < toY) || (direction == 8 && GameObject.pool[index].y > toY))) {
                // Entering a bonus node records the level it was entered from as its parent.
                if (GameObject.pool[index].bounds[0] > 16) {
                    parentLevel = selectedLevel;
                }
                // The new move starts from the previous target. This matches the marker's position
                // because moves happen only while it is idle.
                fromX = toX;
                fromY = toY;
                toX = GameObject.pool[index].x;
                toY = GameObject.pool[index].y;
                selectedLevel = GameObject.pool[index].bounds[0];
                // Ends the scan, so the first node in pool order that matches is chosen.
                index = GameObject.count;
                moveStep = 0;
            }
        }
        // With no match, to and from are unchanged and moveStep stays 11, so the recomputed delta
        // drives no motion.
        deltaX = toX - fromX;
        deltaY = toY - fromY;
    }

    /**
     * Advances a move by 2 steps when the Manhattan distance is under 12000 and by 1 otherwise. It
     * places the marker at from plus delta scaled by 2550*step/100, for example 102 at step 4 and
     * 255 at step 10.
     */
    public static final void animateMarker() {
        if (moveStep < 10) {
            if (GameLoop.abs(deltaX) + GameLoop.abs(deltaY) < 12000) {
                moveStep += 2;
            } else if (GameLoop.abs(deltaX) + GameLoop.abs(deltaY) < 8000) {
                moveStep += 3;
            } else {
                moveStep++;
            }
            // Caps the step at 11, which also marks the move as finished for paint and
            // handleInput.
            if (moveStep > 11) {
                moveStep = 11;
            }
            GameObject.pool[markerIndex].x = GameLoop.scale(deltaX, (2550 * moveStep) / 100) + fromX;
            GameObject.pool[markerIndex].y = GameLoop.scale(deltaY, (2550 * moveStep) / 100) + fromY;
            return;
        }
        // Once the step reaches 10 or more, the marker is left where it is and the step is set to
        // the idle value.
        moveStep = 11;
    }
}
