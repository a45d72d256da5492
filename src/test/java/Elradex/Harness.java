package Elradex;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real Midlet in MicroEmulator's headless host at 240 x 320, stops the canvas's own repaints
 * (hideNotify) and draws its frames on an off-screen image, so a test steps the game frame by frame.
 */
public abstract class Harness {

    static Midlet midlet;
    static GameCanvas canvas;
    static Graphics g;

    @BeforeClass
    public static void startMidlet() throws Exception {
        Headless.main(new String[] {"--resizableDevice", "240", "320", "--appclassloader", "system", "Elradex.Midlet"});
        midlet = (Midlet) MIDletBridge.getCurrentMIDlet();
        while (Display.getDisplay(midlet).getCurrent() == null) {
            Thread.sleep(10);
        }
        canvas = (GameCanvas) Display.getDisplay(midlet).getCurrent();
        canvas.hideNotify();
        Thread.sleep(300);
        g = Image.createImage(240, 320).getGraphics();
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            canvas.paint(g);
        }
    }

    static void key(int code) {
        canvas.keyPressed(code);
    }

    static void tap(int x, int y) {
        canvas.pointerPressed(x, y);
        canvas.pointerReleased(x, y);
    }

    /** From the level select, as a player chooses world n (1 to 5), through the loading screen into play. */
    static GameLevel playWorld(int world) {
        canvas.gameData.maxLevel = Math.max(canvas.gameData.maxLevel, world - 1);
        GameCanvas.state = 13;
        frames(1);
        canvas.menuScreen.selected = world - 1;
        key(-5);
        frames(7);
        return canvas.gameWorld;
    }

    /** Moves the view so that map x mapX is at its left edge. */
    static void viewAt(int mapX) {
        canvas.gameWorld.cameraX = -mapX;
        canvas.gameWorld.scrollOffset = 0;
    }

    /** Puts the frog on the map at (mapX, mapY), not walking. */
    static Player2 frogAt(int mapX, int mapY) {
        Player2 frog = canvas.player;
        frog.posX = mapX + canvas.gameWorld.cameraX;
        frog.posY = mapY;
        frog.speedY = 0;
        frog.performAction(23);
        return frog;
    }
}
