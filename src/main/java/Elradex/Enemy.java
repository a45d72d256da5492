package Elradex;

import javax.microedition.lcdui.Image;

/** A coin on a flagged map tile; hidden until drawBoard spawns it and again once picked up. */
final class Enemy {

    int type = 1;
    GameCanvas canvas;
    int x, y, dx, dy, state, frame;
    boolean hidden = true;
    int frameWidth, frameHeight, width, height, hitHeight, yOffset, tick, jitter;

    Enemy(GameCanvas canvas) {
        this.canvas = canvas;
        Image coin = canvas.gameWorld.images[30];
        frameWidth = width = coin.getWidth() / 8;
        frameHeight = height = hitHeight = coin.getHeight();
    }
}
