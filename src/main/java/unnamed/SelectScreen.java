package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The campaign (screen 5): chapters 0-8 by title. Chapter 0 is always open, chapter N once
 * chapter N-1 holds 1 in record 3 of "mapInfor". Picking an open chapter shows its story on the
 * HelpScreen, which starts the battle.
 */
public class SelectScreen implements GameScreen {
    // True when a cleared chapter is replayed from MapScreen: its win menu drops "next battle".
    public static boolean singleStage;
    // Set by MapScreen: list only the cleared chapters and replay them.
    boolean replay;
    private GameMain game;
    // Record 3 of "mapInfor" and the chapters listed, read again on the first frame of each visit.
    private byte[] cleared;
    private int[] chapters;
    private int index;

    public SelectScreen(GameMain game) {
        this.game = game;
    }

    private boolean isOpen(int chapter) {
        return replay || chapter == 0 || cleared[chapter - 1] == 1;
    }

    public final void handleInput() {
        int key = game.keyCode;
        game.keyCode = 0;
        // A key may come before the first update of a visit.
        update();
        if (key == -7) {
            game.switchScreen(2);
        } else if (chapters.length == 0) {
            return;
        } else if (key == -1 || key == 50) {
            index = (index + chapters.length - 1) % chapters.length;
        } else if (key == -2 || key == 56) {
            index = (index + 1) % chapters.length;
        } else if ((key == -5 || key == 53) && isOpen(chapters[index])) {
            int chapter = chapters[index];
            singleStage = replay;
            game.helpScreen.setStory(chapter, TextMetrics.storyTexts[chapter]);
            game.helpScreen.showing = true;
            game.switchScreen(9);
        }
    }

    public final void update() {
        if (chapters != null) {
            return;
        }
        cleared = RecordWriter.read("mapInfor", 3, 0, 0);
        int[] list = new int[9];
        int n = 0;
        for (int i = 0; i < 9; i++) {
            if (!replay || cleared[i] == 1) {
                list[n++] = i;
            }
        }
        chapters = new int[n];
        System.arraycopy(list, 0, chapters, 0, n);
        // The campaign opens on the first chapter not yet cleared, the one "next battle" means.
        while (!replay && index < 8 && cleared[index] == 1) {
            index++;
        }
    }

    public final void paint(Graphics g) {
        InfoScreen.drawPage(g, replay ? "地图重玩" : "战役");
        if (chapters == null) {
            return;
        }
        if (chapters.length == 0) {
            g.drawString("还没有通过的战役", 120, 150, Graphics.HCENTER | Graphics.TOP);
        }
        for (int i = 0; i < chapters.length; i++) {
            boolean open = isOpen(chapters[i]);
            g.setColor(index == i ? 0xFF0000 : open ? 0xFFFFFF : 0x808080);
            g.drawString(TextMetrics.chapterTitles[chapters[i]] + (open ? "" : " (未开启)"), 120, 40 + i * 28,
                    Graphics.HCENTER | Graphics.TOP);
        }
    }

    public final void release() {
        cleared = null;
        chapters = null;
        index = 0;
    }
}
