import org.junit.Test;
import javax.microedition.lcdui.Display;

public class WorldMapScratchTest {
    static void dump(String s) {
        System.out.println("## " + s + " state=" + GameLoop.currentState + " pend=" + GameLoop.pendingState + " prev=" + GameLoop.previousState
            + " menu=" + GameMenu.menuOpen + "/" + GameMenu.menuState + " paused=" + GameLoop.gamePaused
            + " sel=" + LevelMapScreen.selectedLevel + " step=" + LevelMapScreen.moveStep + " map=" + GameResources.currentMapName
            + " ready=" + LevelRenderer.mapReady + " cur=" + Display.getDisplay(HappyFeet.instance).getCurrent()
            + " pp=" + Save.pendingPrompt + " lvl=" + GameState.currentLevel + " lives=" + GameState.lives + " phase=" + Transition.phase + " cnt=" + Transition.counters[0]);
    }
    @Test
    public void explore() throws Exception {
        MicroEmuHarness.bootGame();
        dump("title");
        MicroEmuHarness.frames(5);
        dump("title+5");
        MicroEmuHarness.press(-5);
        MicroEmuHarness.settle();
        dump("after start");
        MicroEmuHarness.frames(20);
        dump("map");
        int n=0; for (int i=0;i<GameObject.count;i++){GameObject o=GameObject.pool[i]; System.out.println(" obj "+i+" t="+o.type+" x="+o.x+" y="+o.y+" b0="+o.bounds[0]+" b1="+o.bounds[1]);}
        MicroEmuHarness.press(-4);
        MicroEmuHarness.frames(15);
        dump("after right");
        MicroEmuHarness.press(-5);
        MicroEmuHarness.frames(5);
        dump("after ok+5");
        MicroEmuHarness.settle();
        dump("after ok settle");
        MicroEmuHarness.frames(30);
        dump("level");
    }
}
