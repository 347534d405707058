package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * One shot of a tower at one enemy. GameCanvas.moveBullets flies it (towers 6 and 8) or ages it
 * (the others) until it hits and deals its damage; it then flashes on the target and is removed.
 */
public final class Bullet extends Sprite {
    public Tower tower;
    public Enemy target;
    public int damage;
    public int speed = 8;
    // Frames until a shot of the other towers arrives.
    public int lifetime = 3;
    public int age;
    public boolean hit;
    public boolean removed;
    private int flashFrames;

    public Bullet(Tower tower, Enemy target, int damage) {
        super(new Rect(tower.getX(), tower.getY()));
        this.tower = tower;
        this.target = target;
        this.damage = damage;
    }

    public void paint(Graphics g) {
        if (hit) {
            g.setColor(0xFFFF00);
            g.fillArc(target.getX() - 3, target.getY() - 3, 6, 6, 0, 360);
            if (++flashFrames >= 2) {
                removed = true;
            }
            return;
        }
        g.setColor(0xFFFFFF);
        if (tower.towerType == 6 || tower.towerType == 8) {
            g.fillArc(getX() - 2, getY() - 2, 4, 4, 0, 360);
            return;
        }
        // A tracer from the tower that reaches the target when age reaches lifetime.
        int x = getX() + (target.getX() - getX()) * age / lifetime;
        int y = getY() + (target.getY() - getY()) * age / lifetime;
        g.drawLine(getX(), getY(), x, y);
    }
}
