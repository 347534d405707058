package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The modal yes/no prompt that GameMain paints, and feeds keys to, while it is active. Left soft
 * key answers 8 (yes), right soft key 16 (no), through the handler's onResult(0, choice).
 */
public final class TaskRunner {
    public static boolean active;
    private static String[] lines;
    // Bit 1 shows the yes label, bit 2 the no label.
    private static int buttons;
    private static Tickable handler;

    public static void show(String[] text, int buttonBits, Tickable listener) {
        lines = text;
        buttons = buttonBits;
        handler = listener;
        active = true;
    }

    public static void paint(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.setColor(0xFFFFFF);
        int top = 160 - lines.length * (DrawUtil.fontHeight + 4) / 2;
        for (int i = 0; i < lines.length; ++i) {
            g.drawString(lines[i], 120, top + i * (DrawUtil.fontHeight + 4), Graphics.HCENTER | Graphics.TOP);
        }
        if ((buttons & 1) == 1) {
            g.drawString("\u662F", 0, 316, Graphics.LEFT | Graphics.BOTTOM);
        }
        if ((buttons & 2) == 2) {
            g.drawString("\u5426", 240, 316, Graphics.RIGHT | Graphics.BOTTOM);
        }
    }

    public static void keyPressed(int key) {
        if (key != -6 && key != -7) {
            return;
        }
        // The prompt closes before the handler runs, so the handler may open the next one.
        active = false;
        handler.onResult(0, key == -6 ? 8 : 16);
    }
}
