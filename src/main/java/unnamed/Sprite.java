package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Something placed on the battle map: its bounds and the direction it faces. Subclasses paint it.
 */
public class Sprite {
    public Rect bounds;
    public int direction;

    public Sprite(Rect bounds) {
        this.bounds = bounds;
    }

    public final int getX() {
        return this.bounds.x;
    }

    public final int getY() {
        return this.bounds.y;
    }

    public final void setX(int x) {
        this.bounds.x = x;
    }

    public final void setY(int y) {
        this.bounds.y = y;
    }

    public final int getWidth() {
        return this.bounds.width;
    }

    public final int getHeight() {
        return this.bounds.height;
    }

    public void paint(Graphics g) {
    }
}
