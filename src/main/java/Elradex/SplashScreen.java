package Elradex;

import java.io.IOException;

import javax.microedition.lcdui.Image;

/** The logo and title screens' state; GameCanvas.paint draws them. */
final class SplashScreen {

    GameCanvas canvas;
    Image logo;
    int tick;
    int blink;

    SplashScreen(GameCanvas canvas) {
        this.canvas = canvas;
        try {
            logo = Image.createImage("/logo.png");
        } catch (IOException ex) {
        }
    }
}
