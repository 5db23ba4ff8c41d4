import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Boots MicroEmulator headless in the test JVM with the real MIDlet on a 240x320 screen (memory
 * RMS), and drives the running game with keys. Each test class runs in its own JVM (pom).
 */
public final class MicroEmuHarness {
    public static final NoUiDisplayComponent DISPLAY = new NoUiDisplayComponent();
    public static final List<String> platformRequests = new ArrayList<String>();
    private static Common common;

    private MicroEmuHarness() {
    }

    /** Starts the game once and waits for the title with its main menu (state 7, menu 2). */
    public static synchronized void bootGame() throws InterruptedException {
        if (common == null) {
            boot("--resizableDevice", "240", "320", "--propertiesjad", "target/game.jad", "HappyFeet");
        }
        waitFor("title menu", 30000, new Condition() {
            public boolean holds() {
                return GameLoop.currentState == 7 && GameMenu.menuOpen && GameMenu.menuState == 2
                        && Transition.phase == 0 && LevelRenderer.mapReady;
            }
        });
    }

    public static synchronized boolean booted() {
        return common != null;
    }

    static void boot(String... args) {
        System.setProperty("java.awt.headless", "true");
        EmulatorContext context = new EmulatorContext() {
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public org.microemu.DisplayComponent getDisplayComponent() {
                return DISPLAY;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            public InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                platformRequests.add(url);
                return false;
            }
        };
        common = new Common(context);
        List<String> params = new ArrayList<String>(Arrays.asList("--rms", "memory", "--appclassloader", "system"));
        params.addAll(Arrays.asList(args));
        DeviceEntry device = new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false);
        common.initParams(params, device, J2SEDevice.class);
        common.initMIDlet(true);
    }

    public static DisplayAccess displayAccess() {
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        return access == null ? null : access.getDisplayAccess();
    }

    public interface Condition {
        boolean holds();
    }

    public static void waitFor(String what, long timeoutMs, Condition condition) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (state " + GameLoop.currentState
                        + ", menu " + GameMenu.menuOpen + "/" + GameMenu.menuState + ")");
            }
            Thread.sleep(10);
        }
    }

    /** Lets the game loop run n frames (GameLoop.run counts them in GameCanvas.keyRepeat). */
    public static void frames(int n) throws InterruptedException {
        int last = GameCanvas.keyRepeat;
        long end = System.currentTimeMillis() + 2000L * n;
        for (int seen = 0; seen < n && System.currentTimeMillis() < end; Thread.sleep(2)) {
            int now = GameCanvas.keyRepeat;
            if (now != last) {
                seen++;
                last = now;
            }
        }
    }

    /** Presses a device key code (e.g. -5 fire, -7 right soft key, 48..57) until the game takes it. */
    public static void press(int keyCode) throws InterruptedException {
        hold(keyCode, 3);
    }

    /** Holds a key for frameCount frames, or until the game clears it, then releases it. */
    public static void hold(int keyCode, int frameCount) throws InterruptedException {
        GameCanvas.instance.keyPressed(keyCode);
        int held = GameCanvas.lastKey;
        long end = System.currentTimeMillis() + 2000L * frameCount;
        while (GameCanvas.keyRepeat < frameCount && GameCanvas.lastKey == held && System.currentTimeMillis() < end) {
            Thread.sleep(2);
        }
        GameCanvas.instance.keyReleased(keyCode);
        frames(2);
    }

    /** Waits until no transition runs and a queued state has been entered. */
    public static void settle() throws InterruptedException {
        waitFor("transition end", 10000, new Condition() {
            public boolean holds() {
                return Transition.phase == 0 && GameLoop.pendingState == 127;
            }
        });
        frames(2);
    }

    /** Waits until the game has put its Save form (a pay prompt) on the display. */
    public static void waitForSaveForm() throws InterruptedException {
        waitFor("the Save form", 5000, new Condition() {
            public boolean holds() {
                return Display.getDisplay(HappyFeet.instance).getCurrent() == GameLoop.save;
            }
        });
    }

    /** A call: another screen comes to the front until whileAway holds, then the canvas is shown again. */
    public static void call(String what, Condition whileAway) throws InterruptedException {
        Display display = Display.getDisplay(HappyFeet.instance);
        display.setCurrent(new Form("call"));
        waitFor(what, 5000, whileAway);
        display.setCurrent(GameCanvas.instance);
        waitFor("canvas back", 5000, new Condition() {
            public boolean holds() {
                return GameCanvas.instance.isShown();
            }
        });
    }

    /** Fires a command of the Save form as the device would and waits for the game screen back. */
    public static void answer(final Command command) throws InterruptedException {
        displayAccess().getDisplay().callSerially(new Runnable() {
            public void run() {
                displayAccess().commandAction(command, GameLoop.save);
            }
        });
        waitFor("the game screen back", 5000, new Condition() {
            public boolean holds() {
                return Display.getDisplay(HappyFeet.instance).getCurrent() == GameCanvas.instance
                        && GameCanvas.instance.isShown();
            }
        });
        frames(3);
    }
}
