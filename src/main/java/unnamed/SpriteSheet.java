package unnamed;

import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frames cut from dir/name.png, listed by dir/name.jt as actions of frames. Each frame is a
 * region of the image and the offset of its top-left corner from the point it is drawn at.
 */
public final class SpriteSheet {
    private Image image;
    // [action][frame] = {x, y, w, h, ox, oy}
    private short[][][] frames;

    public SpriteSheet(String dir, String name, boolean flag) {
        String base = dir.endsWith("/") ? dir + name : dir + "/" + name;
        try {
            this.image = Image.createImage(base + ".png");
            this.frames = DrawUtil.readData(new DataInputStream(this.getClass().getResourceAsStream(base + ".jt")), (byte) -1, (byte) -1, (byte) -1);
        } catch (Exception e) {
            DrawUtil.log("sprite sheet error " + base);
        }
    }

    public final void drawAnimation(Graphics g, int action, int frame, int x, int y) {
        short[] f = this.frames[action][frame];
        DrawUtil.drawRegion(g, x + f[4], y + f[5], this.image, f[0], f[1], f[2], f[3], 20);
    }

    public final int getFrameCount(int action) {
        return this.frames[action].length;
    }

    public final int[] frameInfo(int action, int frame) {
        short[] f = this.frames[action][frame];
        return new int[]{f[0], f[1], f[2], f[3], f[4], f[5]};
    }

    public final int[] frameSize(int action, int frame) {
        short[] f = this.frames[action][frame];
        return new int[]{f[2], f[3]};
    }

    public final void release() {
        this.image = null;
        this.frames = null;
    }
}
