package Elradex;

/** The ring of stars where a coin was picked up; GameLevel.drawSprites expands and draws it. */
final class Burst {

    GameCanvas canvas;
    int centerX, centerY, rings = 1, steps = 18, radius, ring, step, posX, posY;
    double angleX, angleY;

    Burst(GameCanvas canvas, int x, int y, int w, int h) {
        this.canvas = canvas;
        centerX = x;
        centerY = y;
    }
}
