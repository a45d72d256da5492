package Elradex;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** Draws text in the MIDP system font. */
final class TextRenderer {

    private static Font font;

    /** Colours picked by the last argument of drawText: 1 red, 2 dark blue, 3 white, 5 black. */
    private static final int[] COLOURS = {0x000000, 0xFF0000, 0x000080, 0xFFFFFF, 0x000000, 0x000000};

    static void init() {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    }

    /** Anchor 2 centres the text vertically on y; any other anchor puts its top at y. The colour of g is kept. */
    static void drawText(Graphics g, String text, int x, int y, int anchor, int height, int colour) {
        if (text == null) {
            return;
        }
        if (anchor == 2) {
            y -= height / 2;
        }
        int previous = g.getColor();
        g.setFont(font);
        g.setColor(COLOURS[colour]);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
        g.setColor(previous);
    }

    static int getStringWidth(String text, int height) {
        return text == null ? 0 : font.stringWidth(text);
    }

    static int charWidth(char c, int height) {
        return font.charWidth(c);
    }
}
