package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The content of a list row: labels placed relative to the row's x and rowY, the first line from
 * Layout.layoutRow, then one line per add() with addRight() beside it. labels holds the action
 * labels; index is the chosen one, boxed while the row is selected.
 */
public class Row extends Label {
    public int paddingX;
    public int paddingY;
    public int labelHeight;
    public int rowY;
    public int index;
    public boolean opaque;
    public boolean selected;
    public Vector labels = new Vector();
    Vector items = new Vector();

    public Row() {
        font = Fonts.normal;
    }

    public void add(Label label) {
        label.x = paddingX;
        label.y = height - paddingY;
        height += label.height;
        items.addElement(label);
    }

    public void addRight(Label label) {
        label.x = width / 2;
        label.y = height - paddingY - label.height;
        items.addElement(label);
    }

    public void select(int i) {
        index = i;
    }

    public void fit(int maxHeight) {
        if (height > maxHeight) {
            height = maxHeight;
        }
    }

    public void setBounds(int x, int y, int w, int h) {
        this.x = x;
        rowY = y;
        width = w;
        height = h;
    }

    public void reset() {
        index = 0;
        selected = false;
    }

    public void paint(Graphics g) {
        if (opaque || selected) {
            g.setColor(selected ? 0xFFE8A0 : 0xE8E8E8);
            g.fillRect(x, rowY, width, height);
        }
        g.translate(x, rowY);
        for (int i = 0; i < items.size(); i++) {
            ((Label) items.elementAt(i)).paint(g);
        }
        if (selected && index < labels.size()) {
            Label l = (Label) labels.elementAt(index);
            g.setColor(0x2050A0);
            g.drawRect(l.x - 2, l.y - 1, l.width + 3, l.height + 1);
        }
        g.translate(-x, -rowY);
    }
}
