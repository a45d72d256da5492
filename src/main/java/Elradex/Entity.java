package Elradex;

import javax.microedition.lcdui.Graphics;

/** Something drawn by GameLevel.drawEffects. */
interface Entity {

    void draw(Graphics g);
}
