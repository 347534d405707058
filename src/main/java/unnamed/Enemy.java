package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * One enemy unit on the battle map. GameCanvas moves it along the path; towers, bullets and spells
 * hurt it through damage, which pays the bounty on a kill and marks it dying.
 */
public final class Enemy extends Sprite {
    public static GameCanvas game;
    /**
     * Sheet of the current wave's unit type, /enemy/enemyN, shared by all its enemies: actions 0
     * to 3 walk up, right, down and left, action 4 dies. GameCanvas releases it when a wave is
     * cleared.
     */
    public static SpriteSheet sprites;
    // Frame count of each action of sprites.
    public static int[] spriteFrames;
    public int typeIndex;
    public int hp;
    public int maxHp;
    public int bounty;
    public int moveType;
    public boolean shielded;
    public boolean goalFlag;
    // Towers skip marked enemies; a shielded one starts marked until a radar holds it.
    public boolean marked;
    public boolean reachedBase;
    public boolean dying;
    public int deathFrame;
    public boolean escaped;
    public int col;
    public int row;
    public int animation;
    public int frame;
    // Milliseconds per pixel moved.
    public int moveInterval;
    public int baseInterval;
    public long lastMoveTime;
    public long moveRemainder;
    public int stepCounter;
    // 4 while no turn is pending.
    public int pendingDirection = 4;
    public long turnDelay;
    public long turnStart;
    public boolean frozen;
    public int frozenUntil;
    public boolean slowed;
    public int slowUntil;
    public int slowPercent;
    public boolean burning;
    public int burnUntil;

    public Enemy(GameCanvas game, Rect bounds, int hp, int speed, int bounty, int type) {
        super(bounds);
        Enemy.game = game;
        this.hp = this.maxHp = hp;
        this.bounty = bounty;
        this.typeIndex = type;
        UnitType unit = game.unitTypes[type];
        this.moveType = unit.moveType;
        this.shielded = unit.shielded;
        this.goalFlag = unit.goalFlag;
        this.marked = this.shielded;
        // Goal units are the ones the spells leave alone (see GameCanvas.castSpell and endSpell(3)).
        this.reachedBase = this.goalFlag;
        this.moveInterval = this.baseInterval = speed;
        this.lastMoveTime = System.currentTimeMillis();
        if (sprites == null) {
            sprites = new SpriteSheet("/enemy", "enemy" + type, true);
            spriteFrames = new int[5];
            for (int i = 0; i < 5; i++) {
                spriteFrames[i] = sprites.getFrameCount(i);
            }
        }
    }

    public final void setDirection(int direction) {
        this.direction = direction;
        this.animation = direction;
    }

    /**
     * A kill pays the bounty once; hits on a dying enemy are ignored.
     */
    public final void damage(int d, Tower tower) {
        if (dying) {
            return;
        }
        hp -= d;
        if (hp <= 0) {
            hp = 0;
            dying = true;
            game.money += bounty;
        }
    }

    /**
     * The walking frame with a health bar above it; a dying enemy plays action 4.
     */
    public void paint(Graphics g) {
        if (sprites == null) {
            return;
        }
        if (dying) {
            sprites.drawAnimation(g, 4, deathFrame % spriteFrames[4], bounds.x, bounds.y);
            return;
        }
        int f = frame % spriteFrames[animation];
        sprites.drawAnimation(g, animation, f, bounds.x, bounds.y);
        int top = bounds.y - (sprites.frameSize(animation, f)[1] >> 1) - 4;
        g.setColor(0);
        g.fillRect(bounds.x - 9, top, 18, 3);
        g.setColor(0xFF0000);
        g.fillRect(bounds.x - 8, top + 1, 16 * hp / maxHp, 1);
    }
}
