package Elradex;

import javax.microedition.lcdui.Canvas;

/** Turns a device's arrow and fire codes into -1 up, -2 down, -3 left, -4 right and -5 fire. */
final class KeyMapper {

    private static KeyMapper instance;

    private final GameCanvas canvas;

    private KeyMapper(GameCanvas canvas) {
        this.canvas = canvas;
    }

    static KeyMapper getInstance(GameCanvas canvas) {
        if (instance == null) {
            instance = new KeyMapper(canvas);
        }
        return instance;
    }

    /** Soft keys -6/-7 and the digits keep their codes. */
    int map(int keyCode) {
        if (keyCode == -6 || keyCode == -7 || (keyCode >= 48 && keyCode <= 57)) {
            return keyCode;
        }
        switch (canvas.getGameAction(keyCode)) {
            case Canvas.UP:
                return -1;
            case Canvas.DOWN:
                return -2;
            case Canvas.LEFT:
                return -3;
            case Canvas.RIGHT:
                return -4;
            case Canvas.FIRE:
                return -5;
            default:
                return keyCode;
        }
    }
}
