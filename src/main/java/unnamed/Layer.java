package unnamed;

import java.util.Vector;
import javax.microedition.lcdui.Graphics;

/**
 * A sprite that holds other sprites in order and paints them, with one of them selectable.
 */
public class Layer extends Sprite {
    private Vector items;
    // Index of the selected sprite, -1 for none; callers may set it directly.
    public int selectedIndex = -1;

    public Layer() {
        this(10);
    }

    public Layer(int capacity) {
        super(new Rect(0, 0));
        this.items = new Vector(capacity);
    }

    /** A null sprite or one already held is not added again. */
    public final void add(Sprite sprite) {
        if (sprite != null && !this.items.contains(sprite)) {
            this.items.addElement(sprite);
        }
    }

    /** Returns null past either end. */
    public final Sprite get(int i) {
        return i >= 0 && i < this.items.size() ? (Sprite) this.items.elementAt(i) : null;
    }

    public final void remove(Sprite sprite) {
        int i = this.items.indexOf(sprite);
        this.items.removeElement(sprite);
        if (i == this.selectedIndex) {
            this.selectedIndex = -1;
        } else if (i >= 0 && i < this.selectedIndex) {
            this.selectedIndex--;
        }
    }

    public final boolean contains(Sprite sprite) {
        return this.items.contains(sprite);
    }

    public final int size() {
        return this.items.size();
    }

    public final void clear() {
        this.items.removeAllElements();
        this.selectedIndex = -1;
    }

    public final void select(Sprite sprite) {
        this.selectedIndex = this.items.indexOf(sprite);
    }

    public final Sprite getSelected() {
        return this.get(this.selectedIndex);
    }

    /** Moves every held sprite, and the sprites of held layers, by (dx, dy). */
    public final void translate(int dx, int dy) {
        for (int i = 0; i < this.items.size(); ++i) {
            Sprite sprite = this.get(i);
            if (sprite instanceof Layer) {
                ((Layer) sprite).translate(dx, dy);
            } else {
                sprite.setX(sprite.getX() + dx);
                sprite.setY(sprite.getY() + dy);
            }
        }
    }

    public void paint(Graphics g) {
        for (int i = 0; i < this.items.size(); ++i) {
            this.get(i).paint(g);
        }
    }
}
