package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A row of a list Panel, drawn by its view.
 */
public class ListRow extends Label {
    public Row view;

    public void setView(Row view) {
        this.view = view;
        view.width = width;
        height = view.height;
    }

    public void paint(Graphics g) {
        view.x = x;
        view.rowY = y;
        view.paint(g);
    }
}
