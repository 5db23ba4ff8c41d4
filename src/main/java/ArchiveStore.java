import javax.microedition.lcdui.Graphics;

/** Hooks of game state 3, which no code path reaches. */
public final class ArchiveStore {
    public static int loadIndex;

    public static void paint(Graphics graphics) {
    }

    public static void update() {
    }

    public static void reset() {
    }

    public static void resume() {
    }
}
