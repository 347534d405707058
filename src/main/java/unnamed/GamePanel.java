package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A community page: caption bar on top, soft key bar at the bottom (mode bit 1 shows the left
 * "OK", bit 2 the right "back"), widgets in between. The right soft key leaves the page.
 */
public class GamePanel extends Panel implements Listener {
    public String caption;
    public int mode;

    public GamePanel() {
        setLayout((byte) 5);
    }

    /**
     * The widget's events come to this page.
     */
    public void add(Widget w) {
        super.add(w);
        w.listener = this;
    }

    /**
     * Adds a two-choice Panel at x, y, w, h; each choice takes half the width less gap on both
     * sides. Choice 0 is selected; moving left or right reports the new choice.
     */
    public final Panel addChoice(String first, String second, int x, int y, int w, int h, int gap) {
        Panel panel = new Panel();
        panel.setBounds(x, y, w, h);
        panel.add(choice(first, x + gap, y, (w >> 1) - gap - gap, h));
        panel.add(choice(second, x + (w >> 1) + gap, y, (w >> 1) - gap - gap, h));
        panel.select(0);
        add(panel);
        return panel;
    }

    private ListRow choice(String text, int x, int y, int w, int h) {
        ListRow row = new ListRow();
        row.x = x;
        row.y = y;
        row.width = w;
        Row view = new Row();
        view.font = font;
        view.opaque = true;
        view.paddingY = (h - font.getHeight()) / 2;
        Layout.layoutRow(view, text, w, (w - font.stringWidth(text)) / 2);
        row.setView(view);
        return row;
    }

    /**
     * The right soft key leaves the page; the key is used up so no widget acts on it.
     */
    public void update() {
        if (Fonts.isRightSoftKey()) {
            Input.keyCode = 0;
            leaveScreen();
        }
    }

    public void onItemEvent(Object o, int n) {
    }

    public void leaveScreen() {
    }

    public void paintBackground(Graphics g) {
        g.setClip(0, 0, Input.screenWidth, Input.screenHeight);
        g.setColor(0xF4F4F4);
        g.fillRect(0, 0, Input.screenWidth, Input.screenHeight);
        g.setColor(0x2050A0);
        g.fillRect(0, 0, Input.screenWidth, y);
        g.fillRect(0, y + height, Input.screenWidth, Input.screenHeight - y - height);
        g.setColor(0xFFFFFF);
        g.setFont(Fonts.normal);
        g.drawString(caption, Input.screenWidth / 2, (y - Fonts.normal.getHeight()) / 2, Graphics.HCENTER | Graphics.TOP);
        int bottom = Input.screenHeight - 2;
        if ((mode & 1) != 0) {
            g.drawString("\u786e\u5b9a", 4, bottom, Graphics.LEFT | Graphics.BOTTOM);
        }
        if ((mode & 2) != 0) {
            g.drawString("\u8fd4\u56de", Input.screenWidth - 4, bottom, Graphics.RIGHT | Graphics.BOTTOM);
        }
    }
}
