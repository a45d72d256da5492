package Elradex;

/** Keeps its canvas; GameLevel.drawHud draws the HUD. */
final class Hud {

    GameCanvas canvas;

    Hud(GameCanvas canvas) {
        this.canvas = canvas;
    }
}
