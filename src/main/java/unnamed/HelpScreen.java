package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The story panel (screen 9): the chapter's story scrolls up like the main menu's help page, and
 * any key starts that chapter's battle.
 */
public final class HelpScreen implements GameScreen {
    public boolean showing;
    private GameMain game;
    private int chapter;
    private String[] lines;
    private int scrollY;

    public HelpScreen(GameMain game) {
        this.game = game;
    }

    public final void setStory(int chapter, String text) {
        this.chapter = chapter;
        lines = DrawUtil.wrapText(text, DrawUtil.font, 220);
        scrollY = 320 - DrawUtil.lineHeight;
    }

    public final void handleInput() {
        game.keyCode = 0;
        showing = false;
        // A battle started here, not by the game circle, plays for no challenge.
        GameState.challengeId = null;
        GameState.levelId = null;
        game.gameCanvas.chapter = chapter;
        game.switchScreen(7);
    }

    public final void update() {
    }

    public final void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.setClip(0, 0, 240, 320 - DrawUtil.lineHeight - 5);
        DrawUtil.drawLines(g, lines, DrawUtil.font, 0xFFFFFF, 10, scrollY);
        g.setClip(0, 0, 240, 320);
        // 2 px per frame; the text starts again from the bottom once it has left the top.
        scrollY -= 2;
        if (scrollY + lines.length * DrawUtil.lineHeight < 30) {
            scrollY = 320 - DrawUtil.lineHeight;
        }
        g.setColor(0xFF0000);
        g.drawString("\u6309\u4efb\u610f\u952e\u5f00\u59cb", 120, 316, Graphics.HCENTER | Graphics.BOTTOM);
    }

    public final void release() {
    }
}
