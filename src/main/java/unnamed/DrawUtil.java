package unnamed;

import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drawing, text and number helpers shared by every screen.
 */
public final class DrawUtil {
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static int fontHeight = font.getHeight();
    // Row spacing of scrolled text pages.
    public static int lineHeight = fontHeight + 2;
    // Set to -1 by a key while drawText's text overflows its box: the next drawText scrolls it one
    // box height and sets it back to 0.
    public static int flag;
    // How far drawText has scrolled its text up, 0 or negative.
    public static int lineOffset;
    // Scroll position of drawTextLine's text, restarted by callers when its text changes.
    public static int animFrame;
    private static Random random = new Random();

    public static void log(Object message) {
        System.out.println(message);
    }

    public static Image loadImage(String path) throws java.io.IOException {
        return Image.createImage(path);
    }

    /** Keeps an image already loaded, so a screen can call this on every visit. */
    public static Image loadImage(Image image, String path) throws java.io.IOException {
        return image != null ? image : Image.createImage(path);
    }

    /**
     * Opens the clip to the whole screen first, so a clip left over from translated map drawing
     * does not hide the region (GameCanvas.drawCheckbox saves and restores its clip around this).
     */
    public static void drawRegion(Graphics g, int x, int y, Image image, int sx, int sy, int w, int h, int anchor) {
        g.setClip(0, 0, 240, 320);
        g.drawRegion(image, sx, sy, w, h, 0, x, y, anchor);
    }

    public static void drawTransformed(Graphics g, Image image, int sx, int sy, int w, int h, int transform, int x, int y) {
        g.drawRegion(image, sx, sy, w, h, transform, x, y, 20);
    }

    /** Draws the digits of text from a strip of ten digit rows, each w x h. */
    public static void drawNumber(Graphics g, Image digits, String text, int x, int y, int w, int h) {
        for (int i = 0; i < text.length(); ++i) {
            int digit = text.charAt(i) - '0';
            if (digit >= 0 && digit <= 9) {
                drawRegion(g, x + i * w, y, digits, 0, digit * h, w, h, 20);
            }
        }
    }

    /** A frame of three nested outlines; what lies inside it stays visible. */
    public static void drawButton(int x, int y, int w, int h, Graphics g, int outer, int middle, int inner) {
        g.setColor(outer);
        g.drawRect(x, y, w, h);
        g.setColor(middle);
        g.drawRect(x + 1, y + 1, w - 2, h - 2);
        g.setColor(inner);
        g.drawRect(x + 2, y + 2, w - 4, h - 4);
    }

    /** Draws one line in a box of width w, scrolling it sideways while it is wider. */
    public static void drawTextLine(Graphics g, int x, int y, int w, String text) {
        int width = font.stringWidth(text);
        if (width <= w) {
            g.drawString(text, x + w / 2, y, Graphics.HCENTER | Graphics.TOP);
            return;
        }
        g.setClip(x, y, w, fontHeight);
        g.drawString(text, x + w - animFrame, y, 20);
        g.setClip(0, 0, 240, 320);
        animFrame += 3;
        if (animFrame > width + w) {
            animFrame = 0;
        }
    }

    /**
     * Draws wrapped text inside a box, shifted up by lineOffset, and returns the height of all
     * its lines.
     */
    public static int drawText(Graphics g, int x, int y, int w, int h, String text) {
        String[] lines = wrapText(text, font, w);
        if (flag == -1) {
            lineOffset -= h;
            flag = 0;
        }
        g.setClip(x, y, w, h);
        for (int i = 0; i < lines.length; ++i) {
            g.drawString(lines[i], x, y + lineOffset + i * (fontHeight + 1), 20);
        }
        g.setClip(0, 0, 240, 320);
        return lines.length * (fontHeight + 1);
    }

    public static void drawLines(Graphics g, String[] lines, Font f, int color, int x, int y) {
        g.setFont(f);
        g.setColor(color);
        for (int i = 0; i < lines.length; ++i) {
            g.drawString(lines[i], x, y + i * lineHeight, 20);
        }
    }

    /** Breaks text into lines no wider than width; a '$' also breaks a line and is dropped. */
    public static String[] wrapText(String text, Font f, int width) {
        Vector lines = new Vector();
        int start = 0;
        for (int i = 0; i < text.length(); ++i) {
            if (text.charAt(i) == '$' || text.charAt(i) == '\n') {
                lines.addElement(text.substring(start, i));
                start = i + 1;
            } else if (f.substringWidth(text, start, i + 1 - start) > width) {
                lines.addElement(text.substring(start, i));
                start = i;
            }
        }
        if (start < text.length()) {
            lines.addElement(text.substring(start));
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    public static int divide(int a, int b) {
        return a / b;
    }

    public static int addPercent(int value, int percent) {
        return value + value * percent / 100;
    }

    /** A random int from min to max, both included. */
    public static int randomInt(int min, int max) {
        return min + Math.abs(random.nextInt()) % (max - min + 1);
    }

    /**
     * Reads .jt frame data: an action count, then per action a frame count and per frame the
     * shorts x, y, w, h of its image region and the offset ox, oy it is drawn at. The three flags
     * are passed as -1 by every caller.
     */
    public static short[][][] readData(DataInputStream in, byte action, byte frame, byte part) throws java.io.IOException {
        short[][][] data = new short[in.readByte()][][];
        for (int a = 0; a < data.length; ++a) {
            data[a] = new short[in.readByte()][6];
            for (int f = 0; f < data[a].length; ++f) {
                for (int k = 0; k < 6; ++k) {
                    data[a][f][k] = in.readShort();
                }
            }
        }
        in.close();
        return data;
    }
}
