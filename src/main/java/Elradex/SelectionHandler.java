package Elradex;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/** The message text of the help screen and the panels, with its scroll, and the exit prompt's keys. */
final class SelectionHandler {

    private final GameCanvas canvas;
    private String message;
    /** message wrapped to linesWidth; wrapped again when either changes. */
    private Vector lines;
    private int linesWidth;
    /** First line shown, and the last first line that still fills the area. */
    private int scroll;
    private int maxScroll;

    SelectionHandler(GameCanvas canvas) {
        this.canvas = canvas;
    }

    void setMessage(String text) {
        message = text;
        lines = null;
        scroll = 0;
        maxScroll = 0;
    }

    /** The text wrapped to the area: the whole screen for help (state 7), otherwise inside the panel. */
    void draw(Graphics g) {
        int x = 10;
        int y = 10;
        int width = canvas.screenWidth - 20;
        int height = canvas.screenHeight - canvas.images[4].getHeight() - 20;
        if (GameCanvas.state != 7) {
            x = (canvas.screenWidth - 220) / 2 + 10;
            y = 55;
            width = 200;
            height = 180;
        }
        int lineHeight = canvas.fontHeight + 4;
        if (lines == null || linesWidth != width) {
            lines = wrap(message, width);
            linesWidth = width;
        }
        maxScroll = Math.max(0, lines.size() - height / lineHeight);
        for (int i = scroll; i < lines.size() && (i - scroll + 1) * lineHeight <= height; i++) {
            TextRenderer.drawText(g, (String) lines.elementAt(i), x, y + (i - scroll) * lineHeight, 0, canvas.fontHeight, 5);
        }
        canvas.drawSoftKeys(g, null, "BACK");
    }

    private Vector wrap(String text, int width) {
        Vector lines = new Vector();
        String line = "";
        int start = 0;
        while (text != null && start < text.length()) {
            int end = text.indexOf(' ', start);
            if (end < 0) {
                end = text.length();
            }
            String word = text.substring(start, end);
            String joined = line.length() == 0 ? word : line + " " + word;
            if (line.length() > 0 && TextRenderer.getStringWidth(joined, canvas.fontHeight) > width) {
                lines.addElement(line);
                joined = word;
            }
            line = joined;
            start = end + 1;
        }
        if (line.length() > 0) {
            lines.addElement(line);
        }
        return lines;
    }

    void handleKey(int key) {
        if (GameCanvas.state == 6 && (key == -6 || key == -5)) {
            canvas.midlet.exit();
        } else if (GameCanvas.state == 6 && key == -7) {
            GameCanvas.state = 11;
        } else if (key == -1) {
            if (scroll > 0) {
                scroll--;
            }
        } else if (key == -2) {
            if (scroll < maxScroll) {
                scroll++;
            }
        } else {
            canvas.menuScreen.handleKey(key);
        }
    }
}
