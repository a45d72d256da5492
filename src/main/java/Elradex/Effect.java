package Elradex;

import javax.microedition.lcdui.Graphics;

/** A short animation where a frog died (type 0) or an enemy of that type was caught. */
final class Effect {

    private final GameCanvas canvas;
    private final int type, x, y, width, height;
    private int tick;

    Effect(GameCanvas canvas, int type, int x, int y, int width, int height, int frame, int mode) {
        this.canvas = canvas;
        this.type = type;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        // A caught fly starts the fly-grab boost.
        if (type == 15 || type == 16) {
            canvas.gameWorld.boostOn = true;
            canvas.player.flying = true;
            canvas.gameWorld.keyTimers[3] = 0;
        }
    }

    /** x and y are map coordinates; the caught enemy rises, the death ring spreads, for 12 frames. */
    void draw(Graphics g, int cameraX, int y) {
        if (tick >= 12) {
            return;
        }
        tick++;
        GameLevel level = canvas.gameWorld;
        int sx = x + cameraX + level.scrollOffset;
        int sy = this.y + y + level.cameraY;
        if (type != 0) {
            canvas.drawClippedImage(g, level.images[type], width, height, sx, sy - 3 * tick, 0, 0);
        } else {
            g.setColor(254, 0, 0);
            g.drawArc(sx - 3 * tick, sy - 3 * tick, width + 6 * tick, height + 6 * tick, 0, 360);
        }
    }
}
