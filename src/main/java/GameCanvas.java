/*
 * Shows a full-screen MIDP canvas and hands every repaint to GameLoop.paint. Raw key codes become
 * one shared lastKey value. When the canvas is hidden or shown again, it sets the pause flags and
 * opens the pause menu. start must run first, because clearKey calls through instance. keyPressed
 * doubles as the reset path, using the -1000 sentinel.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas {

    public static int screenWidth = 240;
    public static int screenHeight = 320;
    /**
     * Computed once at class initialisation from the 240×320 defaults, so later writes to
     * screenWidth or screenHeight leave these unchanged: halfWidth 120, worldWidthFixed 61440,
     * cameraXFixed 30720, cameraYFixed 40960. The fixed-point values use 8 fractional bits, so 256
     * is one pixel.
     */
    public static final int halfWidth = GameCanvas.screenWidth >> 1;
    public static final int halfHeight = GameCanvas.screenHeight >> 1;
    public static final int worldWidthFixed = GameCanvas.screenWidth << 8;
    public static final int cameraXFixed = GameCanvas.halfWidth << 8;
    public static final int cameraYFixed = GameCanvas.halfHeight << 8;
    public static GameCanvas instance = null;
    /**
     * -1000 means no key is held. -1001 and -1002 stand for raw codes -6 and -7, and every other
     * value is a Canvas numeric, star or pound code.
     */
    public static int lastKey = -1000;
    public static int keyRepeat = 0;
    public static boolean starting = true;

    /**
     * The canvas becomes current before images 2 and 22 load. starting turns false only after both
     * loads return.
     */
    public static final void start(Display display) {
        instance = new GameCanvas();
        instance.setFullScreenMode(true);
        display.setCurrent(instance);
        GameResources.loadImage(2);
        GameResources.loadImage(22);
        starting = false;
    }

    public final void paint(Graphics graphics) {
        GameLoop.paint(graphics);
    }

    public final void keyReleased(int keyCode) {
        clearKey();
    }

    /**
     * Goes through keyPressed with the -1000 sentinel so that keyRepeat is reset together with
     * lastKey.
     */
    public static final void clearKey() {
        instance.keyPressed(-1000);
    }

    /**
     * Raw codes -1 to -5 map to the numeric codes for 2, 8, 4, 6 and 5, so callers test one code
     * per action. An unlisted code keeps the previous lastKey but still zeroes keyRepeat.
     */
    public final void keyPressed(int keyCode) {
        switch (keyCode) {
            case -1000:
                GameCanvas.lastKey = -1000;
                break;
            case -7:
                GameCanvas.lastKey = -1002;
                break;
            case -6:
                GameCanvas.lastKey = -1001;
                break;
            case -5:
                GameCanvas.lastKey = Canvas.KEY_NUM5;
                break;
            case -4:
                GameCanvas.lastKey = Canvas.KEY_NUM6;
                break;
            case -3:
                GameCanvas.lastKey = Canvas.KEY_NUM4;
                break;
            case -2:
                GameCanvas.lastKey = Canvas.KEY_NUM8;
                break;
            case -1:
                GameCanvas.lastKey = Canvas.KEY_NUM2;
                break;
            case Canvas.KEY_POUND:
                GameCanvas.lastKey = Canvas.KEY_POUND;
                break;
            case Canvas.KEY_STAR:
                GameCanvas.lastKey = Canvas.KEY_STAR;
                break;
            case Canvas.KEY_NUM0:
                GameCanvas.lastKey = Canvas.KEY_NUM0;
                break;
            case Canvas.KEY_NUM1:
                GameCanvas.lastKey = Canvas.KEY_NUM1;
                break;
            case Canvas.KEY_NUM2:
                GameCanvas.lastKey = Canvas.KEY_NUM2;
                break;
            case Canvas.KEY_NUM3:
                GameCanvas.lastKey = Canvas.KEY_NUM3;
                break;
            case Canvas.KEY_NUM4:
                GameCanvas.lastKey = Canvas.KEY_NUM4;
                break;
            case Canvas.KEY_NUM5:
                GameCanvas.lastKey = Canvas.KEY_NUM5;
                break;
            case Canvas.KEY_NUM6:
                GameCanvas.lastKey = Canvas.KEY_NUM6;
                break;
            case Canvas.KEY_NUM7:
                GameCanvas.lastKey = Canvas.KEY_NUM7;
                break;
            case Canvas.KEY_NUM8:
                GameCanvas.lastKey = Canvas.KEY_NUM8;
                break;
            case Canvas.KEY_NUM9:
                GameCanvas.lastKey = Canvas.KEY_NUM9;
                break;
            default:
                break;
        }
        keyRepeat = 0;
    }

    public final void hideNotify() {
        GameCanvas.clearKey();
        // States 0 and 127 are never paused here. The block below also skips states 10, 7 and 6,
        // and does nothing if the menu is already open.
        if (GameLoop.currentState != 0 && GameLoop.currentState != 127) {
            GameLoop.gamePaused = true;
        }
        if (!GameMenu.menuOpen && GameLoop.currentState != 10 && GameLoop.currentState != 7 && GameLoop.currentState != 6 && GameLoop.currentState != 0 && GameLoop.currentState != 127) {
            // The pause menu (menuState 5) opens only when no transition is running. Stopping the
            // timer and clearing running happen either way.
            if (Transition.phase == 0) {
                GameMenu.menuState = 5;
                GameMenu.menuOpen = true;
            }
            GameState.pauseTimer();
            if (GameLoop.currentState == 3) {
                ArchiveStore.reset();
            }
            LevelController.running = false;
        }
        if (GameLoop.currentState == 8) {
            ScrollTransition.state = 0;
        }
        GameCanvas.lastKey = -1000;
    }

    public final void showNotify() {
        if (GameLoop.currentState != 10 && GameLoop.currentState != 7 && GameLoop.currentState != 6) {
            // A transition heading into state 7 (phase 1) or running out of it (phase 3) just
            // resumes, without opening a menu.
            if (Transition.phase != 0 && (GameLoop.pendingState == 7 && Transition.phase == 1 || GameLoop.currentState == 7 && Transition.phase == 3)) {
                GameLoop.gamePaused = false;
                return;
            }
            // Unless a pay prompt sent the canvas away, returning reopens the pause menu.
            if (Save.pendingPrompt >= 0 && GameLoop.currentState != 7 && GameLoop.currentState != 0) {
                GameLoop.gamePaused = true;
                GameMenu.menuOpen = true;
                GameMenu.menuState = 5;
            }
            return;
        }
        GameLoop.gamePaused = false;
    }

}
