import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * The pay-prompt form (GameLoop.save). unlocked[0] is the revive, 1-5 the level packs that start
 * at levels 3, 5, 8, 11 and 14. OK asks billing; only a paid answer unlocks. Nothing is stored.
 */
public class Save extends Form implements CommandListener {
    public static boolean[] unlocked = new boolean[6];
    public static int promptIndex;
    /** 0 none, -1 revive prompt, -2 level prompt. */
    public static int pendingPrompt;
    /** 1 from a game over until the revive prompt is shown. */
    public static int promptMode;
    public static Command okCommand = new Command("\u786e\u8ba4", Command.OK, 1);
    public static Command cancelCommand = new Command("\u53d6\u6d88", Command.BACK, 1);
    static Billing billing = new Billing();

    public Save() {
        super("");
    }

    public void showPrompt() {
        pendingPrompt = 0;
        promptMode = 0;
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == okCommand && billing.charge(promptIndex)) {
            unlocked[promptIndex] = true;
        }
        GameMenu.menuOpen = false;
        GameLoop.gamePaused = false;
        Display.getDisplay(HappyFeet.instance).setCurrent(GameCanvas.instance);
    }
}
