import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. startApp hands the start sequence to its own thread: the splash until its thread
 * ends, then the image paths, the game canvas and GameLoop.loadGame, which starts the game thread.
 */
public class HappyFeet extends MIDlet implements Runnable {
    public static HappyFeet instance;
    public static boolean singleLanguage = true;
    public static boolean simpleMenu = false;
    public static boolean trialMode = false;
    public static boolean unlockAll = false;
    public static boolean debugKeys = false;
    private Display display;

    public HappyFeet() {
        instance = this;
    }

    protected void startApp() {
        if (display != null) {
            return;
        }
        display = Display.getDisplay(this);
        new Thread(this).start();
    }

    public void run() {
        SplashCanvas splash = new SplashCanvas();
        display.setCurrent(splash);
        try {
            splash.thread.join();
        } catch (InterruptedException e) {
        }
        splash.releaseLogo();
        GameResources.initImagePaths();
        GameCanvas.start(display);
        GameLoop.loadGame();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        GameMenu.menuState = -1;
    }

    public void openMoreGames() {
        try {
            if (platformRequest(GameLoop.moreGamesUrl)) {
                GameMenu.menuState = -1;
            }
        } catch (ConnectionNotFoundException e) {
        }
    }
}
