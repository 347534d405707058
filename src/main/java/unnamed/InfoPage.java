package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One spell ("战术"). Its type, 0 to 7, is the effect GameCanvas.castSpell applies. After a cast
 * the spell cools down for its type's seconds, and a timed effect lasts its duration, after which
 * endSpell lifts it. Icons (20 x 20) and pictures (24 x 24) sit side by side in type order.
 */
public final class InfoPage {
    static final String[] names = {"飞机轰炸", "严寒", "紧急修补", "侦察", "燃烧弹", "迟滞", "加固工事", "精确打击"};
    private static final String[] descriptions = {"呼叫轰炸机轰炸全场，每个敌人损失三分之一的生命。",
            "严寒冻住全场敌人，持续5秒。", "基地生命加1，不超过上限。", "让隐蔽的敌人现形，持续10秒。",
            "点燃全场敌人，立即损失5%的生命，燃烧中每秒再损失5%，持续5秒。", "全场敌人速度减半，持续8秒。",
            "基地生命加10，不超过上限。", "随机打击一个敌人将其消灭；首领只损失四分之一的生命。"};
    /**
     * Per type: cooldown and duration in seconds, category (0 every enemy, 1 one target, 2 the
     * base) and effect, how drawEffect shows it (0 a blast on every enemy, 1 frames the screen while
     * it lasts, 2 flashes round the base HP bar, 3 a blast at GameCanvas.targetXY).
     */
    private static final int[][] table = {{30, 0, 0, 0}, {40, 5, 0, 1}, {20, 0, 2, 2}, {30, 10, 0, 1},
            {40, 5, 0, 1}, {30, 8, 0, 1}, {60, 0, 2, 2}, {45, 0, 1, 3}};
    private static final int[] colors = {0xFF8000, 0x80C0FF, 0x00FF00, 0xFFFF00, 0xFF4000, 0x8080FF, 0x00FF00,
            0xFF0000};
    private static Image icons;
    private static Image pictures;
    private GameCanvas game;
    private int type;
    private int cooldown;
    private int duration;
    private int category;
    private int effect;
    // Frames left of the flash or blast drawn after a cast.
    private int flashFrames;

    public InfoPage(int cooldown, int duration, int category, int effect, GameCanvas game) {
        this.cooldown = cooldown;
        this.duration = duration;
        this.category = category;
        this.effect = effect;
        this.game = game;
    }

    public final void setup(int type) {
        this.type = type;
        category = table[type][2];
        effect = table[type][3];
        try {
            icons = DrawUtil.loadImage(icons, "/spell/icons.png");
            pictures = DrawUtil.loadImage(pictures, "/spell/pictures.png");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void cast() {
        game.castSpell(type);
        cooldown = table[type][0];
        duration = table[type][1];
        flashFrames = 10;
    }

    /** Runs once a second while the battle runs. */
    public final void update() {
        if (cooldown > 0) {
            cooldown--;
        }
        if (duration > 0 && --duration == 0) {
            game.endSpell(type);
        }
    }

    public final int getCooldown() {
        return cooldown;
    }

    public final int getCategory() {
        return category;
    }

    public final int getEffect() {
        return effect;
    }

    public final String getName() {
        return names[type];
    }

    public final void drawIcon(Graphics g, int x, int y) {
        DrawUtil.drawRegion(g, x, y, icons, type * 20, 0, 20, 20, 20);
    }

    public final void drawPicture(Graphics g, int x, int y) {
        DrawUtil.drawRegion(g, x, y, pictures, type * 24, 0, 24, 24, 20);
    }

    public final void drawDescription(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
        DrawUtil.drawLines(g, DrawUtil.wrapText(descriptions[type] + "$冷却时间：" + table[type][0] + "秒",
                DrawUtil.font, w), DrawUtil.font, 0xFFFFFF, x, y);
        g.setClip(0, 0, 240, 320);
    }

    /** Blasts grow over 10 frames; the map, and so each enemy, is drawn 25 px down. */
    public final void drawEffect(Graphics g) {
        g.setColor(colors[type]);
        if (effect == 1 && duration > 0) {
            g.drawRect(0, 0, 239, 319);
            g.drawRect(1, 1, 237, 317);
        }
        if (flashFrames == 0) {
            return;
        }
        flashFrames--;
        int r = (10 - flashFrames) * 2;
        if (effect == 0) {
            for (int i = 0; i < game.enemies.size(); i++) {
                Sprite enemy = game.enemies.get(i);
                g.fillArc(enemy.getX() - r, enemy.getY() + 25 - r, r * 2, r * 2, 0, 360);
            }
        } else if (effect == 2 && flashFrames % 2 == 1) {
            g.drawRect(161, 0, 78, 25);
        } else if (effect == 3) {
            g.fillArc(game.targetXY[0] - r, game.targetXY[1] + 25 - r, r * 2, r * 2, 0, 360);
        }
    }
}
