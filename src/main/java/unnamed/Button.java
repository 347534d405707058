/*
 * Draws a button as a rectangle, filled for style 1 and outlined otherwise, orange when focused
 * and blue when not, with its text centred both ways inside its bounds.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A push button; style 1 is filled, others outlined. Key 8 fires it (Widget.handleInput).
 */
public class Button extends Label {
    public int style;
    public boolean focused;

    public Button(String text, Font font, int width) {
        super(0xFFFFFF, text, font);
        this.width = width;
    }

    public void paint(Graphics g) {
        g.setColor(focused ? 0xE07000 : 0x3070C0);
        if (style == 1) {
            g.fillRect(x, y, width, height);
        } else {
            // drawRect covers w+1 by h+1 pixels, so subtracting 1 keeps the outline within width
            // by height.
            g.drawRect(x, y, width - 1, height - 1);
        }
        g.setFont(font);
        g.setColor(color);
        // The text's top goes at y plus half the spare height: height 20 with a 14-pixel font puts
        // it 3 pixels down.
        g.drawString(text, x + width / 2, y + (height - font.getHeight()) / 2, Graphics.HCENTER | Graphics.TOP);
    }
}
