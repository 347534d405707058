/*
 * Draws a loading screen: a black fill, the "loading" sprite sheet animation, a region of p1.png,
 * one progress segment per step, and a line of text whose trailing dots cycle with the step count.
 * One lazily created instance holds the images and the step count; setProgress() sets the count
 * and reset() clears it. GameMain.switchScreen() calls reset() on each screen change.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Renderer
        implements TextMetrics {
    public static Image loadingImage;
    public static int anchor;
    // Segments of a full loading bar.
    public static int maxProgress = 20;
    private static Renderer instance;
    private Image progressImage;
    private int progress;
    private SpriteSheet background;

    static {
        // 20 is Graphics.TOP | Graphics.LEFT, the anchor of every paint call.
        anchor = 20;
    }

    private Renderer() {
        this.progress = 0;
        try {
            // A failed load is printed and leaves its field null; a failure in the first load also
            // skips the second.
            loadingImage = DrawUtil.loadImage("/p1.png");
            this.progressImage = DrawUtil.loadImage("/processyellow.png");
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.background = new SpriteSheet("/", "loading", false);
    }

    public static Renderer getInstance() {
        if (instance == null) {
            instance = new Renderer();
        }
        return instance;
    }

    public final void reset() {
        this.progress = 0;
    }

    public final void setProgress(int n) {
        this.progress = n;
    }

    public final void paint(Graphics g) {
        // Fixed positions for a 240 by 320 screen: the animation at (7, 170), the segments from
        // (37, 247), and the p1.png source region at (9, 0) of size 113 by 22.
        int[] loadingPos = {7, 170};
        int[] progressPos = {37, 247};
        int[] bgRect = {9, 0, 113, 22};

        g.setColor(0x000000);
        g.fillRect(0, 0, 240, 320);

        this.background.drawAnimation(g, 0, 0,
                loadingPos[0], loadingPos[1]);

        // The region is drawn 5 pixels below a 22-pixel band under the animation, at y = 170 + 22
        // + 5 = 197.
        DrawUtil.drawRegion(g, loadingPos[0],
                loadingPos[1] + bgRect[3] + 5, loadingImage,
                bgRect[0], bgRect[1], bgRect[2], bgRect[3], anchor);

        // Segments sit 8 pixels apart from x = 37: step 3 draws them at 37, 45 and 53, and 20
        // steps reach x = 189.
        for (int i = 0; i < this.progress; ++i) {
            g.drawImage(this.progressImage, progressPos[0] + (i << 3),
                    progressPos[1], anchor);
        }

        g.setColor(243, 248, 245);
        int textX = loadingPos[0] + 2;
        int textY = loadingPos[1] + bgRect[3] + 2 + 5;
        // progress % 4 picks 0 to 3 trailing dots; progress 6 gives two dots.
        if (this.progress % 4 == 0) {
            g.drawString("\u8f7d\u5165\u4e2d", textX, textY, anchor);
            return;
        }
        if (this.progress % 4 == 1) {
            g.drawString("\u8f7d\u5165\u4e2d.", textX, textY, anchor);
            return;
        }
        if (this.progress % 4 == 2) {
            g.drawString("\u8f7d\u5165\u4e2d..", textX, textY, anchor);
            return;
        }
        if (this.progress % 4 == 3) {
            g.drawString("\u8f7d\u5165\u4e2d...",
                    textX,
                    textY,
                    anchor);
        }
    }
}
