package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * History mode menu (screen 2), drawn like the settings page of the main menu: the campaign, a
 * replay of cleared chapters, the shop and back to the main menu, with the player's honor above.
 */
public final class InfoScreen implements GameScreen {
    private final String[] items = {"战役", "地图重玩", "商店", "返回主菜单"};
    // The screen each entry switches to.
    private final int[] targets = {5, 0, 6, 3};
    private GameMain game;
    private int index;

    public InfoScreen(GameMain game) {
        this.game = game;
    }

    public final void handleInput() {
        int key = game.keyCode;
        if (key == -1 || key == 50) {
            index = (index + items.length - 1) % items.length;
        } else if (key == -2 || key == 56) {
            index = (index + 1) % items.length;
        } else if (key == -5 || key == 53) {
            game.switchScreen(targets[index]);
        } else if (key == -7) {
            game.switchScreen(3);
        }
        game.keyCode = 0;
    }

    public final void update() {
    }

    public final void paint(Graphics g) {
        drawPage(g, "历史再现");
        g.drawString("荣誉:" + PlayerData.honor, 120, 100, Graphics.HCENTER | Graphics.TOP);
        for (int i = 0; i < items.length; i++) {
            g.setColor(index == i ? 0xFF0000 : 0xFFFFFF);
            g.drawString(items[i], 120, 140 + i * 40, Graphics.HCENTER | Graphics.TOP);
        }
    }

    public final void release() {
    }

    /**
     * The settings page's frame with a title on top and "返回" in the lower-right corner; leaves
     * the colour yellow.
     */
    static void drawPage(Graphics g, String title) {
        g.setColor(0x381E2A);
        g.fillRect(0, 0, 240, 320);
        g.setColor(24, 23, 23);
        g.fillRect(2, 2, 236, 2);
        g.setColor(102, 96, 97);
        g.fillRect(2, 4, 236, 2);
        g.setColor(54, 54, 54);
        g.fillRect(2, 8, 236, 304);
        g.setColor(24, 23, 23);
        g.fillRect(2, 316, 236, 2);
        g.setColor(102, 96, 97);
        g.fillRect(2, 314, 236, 2);
        g.setColor(0xFFFF00);
        g.drawString(title, 120, 12, Graphics.HCENTER | Graphics.TOP);
        g.drawString("返回", 240, 317, Graphics.RIGHT | Graphics.BOTTOM);
    }
}
