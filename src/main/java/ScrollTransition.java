/*
 * Shows a text message on a panel that slides in, lets the player page through the text, and then
 * closes. open stores the target rectangle in fixed point (shifted left by 8), sets state 1 and
 * switches the game to state 8. update moves through states 1 to 3 each frame, and paint draws
 * according to kind and state. Paging state lives in GameLoop's textResumeIndex, pageStarts and
 * textPageFull, which drawWrappedText, update and paint share. A call to open is ignored while a
 * panel is active.
 */
import javax.microedition.lcdui.Graphics;

public final class ScrollTransition {
    /**
     * 0 means inactive. 1, 2 and 3 are the states that update handles.
     */
    public static byte state = 0;
    /**
     * Kind 1 uses the wider text area with page arrows. Every other value uses the narrower
     * layout.
     */
    public static byte kind = 0;
    /**
     * targetX, targetY and targetHeight are the final panel rectangle. panelX, panelY and
     * panelHeight are its current animated values. All are in fixed point with 8 fraction bits.
     */
    public static int targetX = 0;
    public static int targetY = 0;
    public static int targetHeight = 0;
    public static int panelX = 0;
    public static int panelY = 0;
    public static int panelHeight = 0;
    public static String message;

    // Replaces each '$' in the message with the MIDlet version.
    public static final void substituteVersion() {
        // The scan continues over the rebuilt string, so any later '$' is replaced in the same
        // pass.
        for (int i = 0; i < message.length(); i++) {
            if ((byte) message.charAt(i) == 36) {
                message = new StringBuffer(String.valueOf(message.substring(0, i))).append(HappyFeet.instance.getAppProperty("MIDlet-Version")).append(message.substring(i + 1)).toString();
            }
        }
        // Clearing the flag stops open from substituting again for later messages.
        GameMenu.versionPending = false;
    }

    /**
     * Takes pixel coordinates and a height in pixels. Does nothing if a panel is already showing.
     */
    public static final void open(String text, int x, int y, int height, int panelKind) {
        if (state != 0) {
            return;
        }
        // Shifting by 8 converts to fixed point, so a y of 12 becomes 3072.
        targetX = x << 8;
        targetY = y << 8;
        targetHeight = height << 8;
        kind = (byte) panelKind;
        state = 1;
        message = text;
        if (GameMenu.versionPending) {
            substituteVersion();
        }
        // The panel starts at the camera's x, at the bottom of the target area and with zero
        // height, so it grows upward and sideways toward its target.
        panelX = GameCanvas.cameraXFixed;
        panelY = targetY + targetHeight;
        panelHeight = 0;
        GameMenu.menuOpen = false;
        GameLoop.changeState((byte) 8, false);
    }

    // State 1 slides the panel in, 2 waits for keys and pages the text, 3 slides it out.
    public static final void update() {
        if (state == 0) {
            return;
        }
        // Horizontal speed is twice the x distance over the target height. Halved in use, it moves
        // x in proportion to the 6144-per-frame height growth, so x nears targetX about when the
        // height is complete.
        int speed = GameLoop.fixedDivide((GameCanvas.cameraXFixed - targetX) * 2, targetHeight);
        switch (state) {
            case 1:
                panelX -= GameLoop.scale(6144, speed >> 1);
                panelY -= 6144;
                panelHeight += 6144;
                // Arrival is judged by x alone. On arrival the rectangle snaps to its exact
                // target.
                if (panelX <= targetX) {
                    panelX = targetX;
                    panelY = targetY;
                    panelHeight = targetHeight;
                    state = 2;
                    return;
                }
                return;
            case 2:
                // If a full page is waiting, these keys just clear the flag to show the next page.
                // Otherwise 53 and -1001 close the panel and clear all particles, and 56 only
                // pages.
                if (GameCanvas.lastKey == 53 || GameCanvas.lastKey == -1001 || GameCanvas.lastKey == 56) {
                    if (GameLoop.textPageFull == 1) {
                        GameLoop.textPageFull = 0;
                    } else if (GameCanvas.lastKey != 56) {
                        GameLoop.textResumeIndex = 0;
                        state = 3;
                        state = 0;
                        for (int index = ParticleSystem.count - 1; index >= 0; index--) {
                            ParticleSystem.removeAt(index);
                        }
                    }
                    GameCanvas.clearKey();
                }
                // Key -1002 closes the panel at once from any page.
                if (GameCanvas.lastKey == -1002) {
                    GameLoop.textResumeIndex = 0;
                    state = 3;
                    state = 0;
                    for (int index = ParticleSystem.count - 1; index >= 0; index--) {
                        ParticleSystem.removeAt(index);
                    }
                    GameCanvas.clearKey();
                }
                if (GameCanvas.lastKey == 50) {
                    // Step back to the start of the previous text page
                    int page = GameLoop.pageStarts.length - 1;
                    // Finds the highest nonzero page start below textResumeIndex and moves to the
                    // one before it. With pageStarts {0, 40, 85, 0} and textResumeIndex 85, index
                    // 1 matches and textResumeIndex becomes 0.
                    while (true) {
                        if (page >= 0) {
                            if (GameLoop.pageStarts[page] < GameLoop.textResumeIndex && (GameLoop.pageStarts[page] != 0 || page == 0)) {
                                if (page != 0) {
                                    GameLoop.textResumeIndex = GameLoop.pageStarts[page - 1];
                                    break;
                                } else {
                                    GameLoop.textResumeIndex = GameLoop.pageStarts[page];
                                    break;
                                }
                            } else {
                                page--;
                            }
                        } else {
                            break;
                        }
                    }
                    if (GameLoop.textPageFull == 1) {
                        GameLoop.textPageFull = 0;
                    }
                    GameCanvas.clearKey();
                    return;
                }
                return;
            case 3:
                // When the previous state is 7, x restarts from the camera and particles are
                // cleared before sliding out.
                if (GameLoop.previousState == 7) {
                    panelX = GameCanvas.cameraXFixed;
                    ParticleSystem.clear();
                }
                panelX += GameLoop.scale(6144, speed >> 1);
                panelY += 6144;
                panelHeight -= 6144;
                // Slide-out ends when x is back at the camera's x. A trial-mode panel opened from
                // state 5 for a level above 4 then returns to the menu through state 7.
                if (panelX >= GameCanvas.cameraXFixed) {
                    state = 0;
                    if (HappyFeet.trialMode && LevelMapScreen.selectedLevel > 4 && GameLoop.previousState == 5) {
                        GameMenu.menuState = 2;
                        GameLoop.changeState((byte) 7, false);
                        return;
                    }
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Draws nothing while inactive. States 1 and 3 draw only the panel frame, and state 2 draws
     * the text or a more-text indicator.
     */
    public static final void paint(Graphics graphics) {
        if (state == 0) {
            return;
        }
        System.out.println(kind);
        switch (kind) {
            case 1:
                System.out.println(state);
                switch (state) {
                    case 1:
                        GameLoop.drawPanel(graphics, 0, panelX >> 8, panelY >> 8, panelHeight >> 8);
                        break;
                    case 2:
                        // When textPageFull is 0, the panel and the current page are drawn.
                        // Otherwise only a small indicator from images[3] is shown until a key
                        // clears it.
                        if (GameLoop.textPageFull == 0) {
                            GameLoop.drawPanel(graphics, 0, panelX >> 8, panelY >> 8, panelHeight >> 8);
                            GameLoop.drawWrappedText(message, 12, 12, graphics, 16, 20, (GameCanvas.screenWidth * 160) / 176, (panelHeight >> 8) - 16, 9999, GameLoop.textResumeIndex);
                            // Set when a page start above index 0 lies before textResumeIndex,
                            // using the same test as the page-back key.
                            int hasPrevious = 0;
                            for (int index = GameLoop.pageStarts.length - 1; index >= 0; index--) {
                                if (GameLoop.pageStarts[index] < GameLoop.textResumeIndex && (GameLoop.pageStarts[index] != 0 || index == 0)) {
                                    if (index != 0) {
                                        hasPrevious = 1;
                                    }
                                }
                            }
                            if (hasPrevious != 0) {
                                graphics.setClip(GameCanvas.screenWidth - 14, 5, 9, 8);
                                graphics.drawImage(GameResources.images[3], (GameCanvas.screenWidth - 14) - 103, 5, 0);
                            }
                            // Down indicator shown while drawWrappedText reports more text
                            // remaining.
                            if (!GameLoop.textComplete) {
                                graphics.setClip(GameCanvas.screenWidth - 14, GameCanvas.screenHeight - 40, 9, 8);
                                graphics.drawImage(GameResources.images[3], ((GameCanvas.screenWidth - 14) - 103) - 9, GameCanvas.screenHeight - 40, 0);
                            }
                        } else {
                            graphics.setClip(155, 145, 8, 5);
                            graphics.drawImage(GameResources.images[3], 124, 126, 0);
                        }
                        GameMenu.drawLeftButton(graphics);
                        break;
                    case 3:
                        GameLoop.drawPanel(graphics, 0, panelX >> 8, panelY >> 8, panelHeight >> 8);
                        break;
                    default:
                        break;
                }
                break;
            default:
                System.out.println(state);
                switch (state) {
                    case 1:
                        GameLoop.drawPanel(graphics, 0, panelX >> 8, panelY >> 8, panelHeight >> 8);
                        break;
                    case 2:
                        if (GameLoop.textPageFull == 0) {
                            GameLoop.drawPanel(graphics, 0, panelX >> 8, panelY >> 8, panelHeight >> 8);
                            GameLoop.drawWrappedText(message, 10, 14, graphics, 16, 20, (GameCanvas.screenWidth * 144) / 176, (panelHeight >> 8) - 16, 9999, GameLoop.textResumeIndex);
                        } else {
                            graphics.setClip(150, 78, 8, 5);
                            graphics.drawImage(GameResources.images[3], 119, 59, 0);
                        }
                        GameMenu.drawLeftButton(graphics);
                        break;
                    case 3:
                        GameLoop.drawPanel(graphics, 0, panelX >> 8, panelY >> 8, panelHeight >> 8);
                        break;
                    default:
                        break;
                }
                break;
        }
        // Coming from state 7, a small filled square is drawn near the bottom centre, its height
        // scaled by screenHeight/208.
        if (GameLoop.previousState == 7) {
            graphics.setColor(2454992);
            graphics.setClip(GameCanvas.halfWidth - 3, (GameCanvas.screenHeight - ((GameCanvas.screenHeight / 208) * 16)) - 8, 9, 8);
            graphics.fillRect(GameCanvas.halfWidth - 3, (GameCanvas.screenHeight - ((GameCanvas.screenHeight / 208) * 16)) - 8, 9, 8);
        }
    }
}
