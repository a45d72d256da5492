package Elradex;

import javax.microedition.midlet.MIDlet;

/** The start: shows one GameCanvas and starts its loop. */
public final class Midlet extends MIDlet {

    GameCanvas canvas;

    protected void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas(this);
            canvas.display.setCurrent(canvas);
            canvas.thread = new Thread(canvas);
            canvas.thread.start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        canvas.gameData.save();
    }

    /** Saves and ends the MIDlet. */
    final void exit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
