package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * One line of text at x, y. kind tells list rows apart: 0 a challenge, 1 the paging row, 2 the
 * placeholder of an empty list.
 */
public class Label extends Widget {
    public int x;
    public int y;
    public int width;
    public int height;
    public int color;
    public int kind;
    public String text;

    public Label() {
    }

    public Label(int color, String text, Font font) {
        this.color = color;
        this.text = text;
        this.font = font;
        width = font.stringWidth(text);
        height = font.getHeight();
    }

    public void paint(Graphics g) {
        super.paint(g);
        if (text != null) {
            g.setColor(color);
            g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    public void resetState() {
    }

    public void tick() {
    }
}
