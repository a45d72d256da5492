package Elradex;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** A map object: GameLevel.drawBoard sets it up from its Sprites record when its cell comes into view. */
final class Sprite implements Entity {

    GameCanvas canvas;
    int type, x, y, startX, startY, dx, speed, baseSpeed, range, mode, width, height;
    int baseWidth = 20, baseHeight = 20;
    boolean reversed, animated, attacking;
    Image image;
    /** How far the last update moved it along x; a frog riding it moves as far. */
    int moveX;
    private int frame;
    private boolean caught;

    Sprite(GameCanvas canvas) {
        this.canvas = canvas;
    }

    /** Moves along x (dx not 0) or y at speed, up to range either side of its start, and animates. */
    void update() {
        int step = reversed ? -speed : speed;
        moveX = dx != 0 ? step : 0;
        int away = dx != 0 ? (x += step) - startX : (y += step) - startY;
        if (away >= range) {
            reversed = true;
        } else if (-away >= range) {
            reversed = false;
        }
        frame++;
    }

    /**
     * Box overlap in map coordinates; kind 0 body, 1 tongue tip, 2 grab hand, which catches types 14 to 20.
     * The shield, or the blink after a death, lets the body pass every type but the lotus 1-2 and blocks 5-7.
     */
    boolean collides(int ex, int ey, int ew, int eh, int kind) {
        boolean safe = canvas.gameWorld.shieldOn || canvas.player.invulnerable;
        if (caught || kind == 0 && safe && type != 1 && type != 2 && (type < 5 || type > 7) || ex >= x + width || ex + ew <= x || ey > y + height || ey + eh < y) {
            return false;
        }
        if (kind == 2 && type >= 14 && type <= 20) {
            caught = true;
        }
        return true;
    }

    public void draw(Graphics g) {
        if (caught) {
            return;
        }
        GameLevel level = canvas.gameWorld;
        Image tiles = level.images[5];
        Image img = image;
        if (img == null) {
            img = type == 20 ? level.images[reversed ? 24 : 20] : type == 12 ? level.images[13] : tiles;
        }
        int sx = x - level.cameraOffsetX;
        int sy = y + level.cameraY;
        if (img == tiles) {
            for (int i = 0; i < width; i += baseWidth) {
                for (int j = 0; j < height; j += baseHeight) {
                    canvas.drawClippedImage(g, tiles, baseWidth, baseHeight, sx + i, sy + j, type - 1, 0);
                }
            }
        } else {
            canvas.drawClippedImage(g, img, width, height, sx, sy, frame / 2 % (img.getWidth() / width), 0);
        }
    }
}
