package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Modal text box centred on a 240x320 screen. The buttons bitmask selects its labels and accepted
 * keys.
 */
public final class Dialog {
    private static int screenHeight = 320;
    private static int screenWidth = 240;
    private static Font font;
    private static int lineHeight;
    public static int scrollOffset;
    private int buttons;
    private int dialogId;
    private int height;
    private int width;
    private String message;
    private Tickable listener;
    private boolean visible;

    static {
        Dialog.lineHeight = (Dialog.font = DrawUtil.font).getHeight();
    }

    /**
     * Draws the text at the eight surrounding offsets in the outline colour, then once on top in
     * the main colour.
     */
    private static void drawOutlinedText(Graphics w, int n, int n2, String s, int n3, int n4, int n5) {
        w.setColor(n);
        w.drawString(s, n3 + 1, n4, n5);
        w.drawString(s, n3 - 1, n4, n5);
        w.drawString(s, n3, n4 + 1, n5);
        w.drawString(s, n3, n4 - 1, n5);
        w.drawString(s, n3 - 1, n4 - 1, n5);
        w.drawString(s, n3 + 1, n4 - 1, n5);
        w.drawString(s, n3 - 1, n4 + 1, n5);
        w.drawString(s, n3 + 1, n4 + 1, n5);
        w.setColor(n2);
        w.drawString(s, n3, n4, n5);
    }

    /**
     * Button bits: 0x8 is the left yes, 0x10 the right no, 0x4 the right back. 0x2 is accepted by
     * the right key but never drawn.
     */
    public final void show(int id, String message, int n, Tickable listener, int width, int height) {
        this.dialogId = id;
        this.message = message;
        this.buttons = n;
        this.listener = listener;
        this.width = width;
        this.height = height;
        this.visible = true;
    }

    public final void showConfirm(String message, int style, Tickable listener) {
        // style is ignored. It always shows a full-screen dialog with only the back button.
        this.show(-1, message, 4, listener, screenWidth, 320);
    }

    public final boolean paint(Graphics w) {
        if (!this.visible) {
            return false;
        }
        Graphics w2 = w;
        int n = (screenWidth - this.width) / 2;
        int n2 = (screenHeight - this.height) / 2;
        w2.setColor(3677738);
        w2.fillRect(n, n2, this.width, this.height);
        w2.setColor(24, 23, 23);
        w2.fillRect(n + 2, n2 + 2, this.width - 4, 2);
        w2.setColor(102, 96, 97);
        w2.fillRect(n + 2, n2 + 4, this.width - 4, 2);
        w2.setColor(54, 54, 54);
        w2.fillRect(n + 2, n2 + 8, this.width - 4, this.height - 16);
        w2.setColor(24, 23, 23);
        w2.fillRect(n + 2, n2 + this.height - 4, this.width - 4, 2);
        w2.setColor(102, 96, 97);
        w2.fillRect(n + 2, n2 + this.height - 6, this.width - 4, 2);
        Graphics w3 = w;
        // Reserves one text line plus 10 px at the bottom for button labels. The text area is
        // height - 16 minus that.
        int n3 = 10 + Dialog.lineHeight;
        int n4 = (screenWidth - this.width) / 2 + 2;
        int n5 = (screenHeight - this.height) / 2 + 8;
        int n6 = this.width - 4;
        int n7 = this.height - 16;
        w3.setColor(16777215);
        // A message that fits on one line and has no '$' is centred. Others are wrapped and
        // scrolled inside a clip.
        if (font.stringWidth(this.message) >= n6 || this.message.indexOf('$') >= 0) {
            w3.setClip(n4, n5, n6, n7 - n3);
            int n8 = scrollOffset + (n7 - n3);
            w3.setFont(font);
            int i = 0;
            int j = 0;
            int n9 = 0;
            int n10 = 0;
            // Wraps by measuring the growing prefix. When it gets too wide, it steps back one
            // character and breaks. A '$' breaks the line and is skipped.
            for (; j < this.message.length(); ++j) {
                int stringWidth;
                i = stringWidth = font.stringWidth(this.message.substring(n9, j));
                if (stringWidth > n6) {
                    --j;
                }
                // '$' forces a line break
                final boolean b = this.message.substring(j, j + 1).equals("$");
                if (i >= n6 || b) {
                    w3.drawString(this.message.substring(n9, j), n4, n5 + n10 * (Dialog.lineHeight + 1) + n8, 20);
                    n9 = j;
                    ++n10;
                }
                if (b) {
                    ++n9;
                }
            }
            if (i < n6 || n9 < j) {
                w3.drawString(this.message.substring(n9, j), n4, n5 + n10 * (Dialog.lineHeight + 1) + n8, 20);
                ++n10;
            }
            // Text taller than the area scrolls up 3 px per paint and restarts at 0 once it has
            // passed the top. scrollOffset is static, so it is shared by all dialogs.
            if (n10 * (Dialog.lineHeight + 1) > n7 - n3) {
                Dialog.scrollOffset -= 3;
                if (n10 * (Dialog.lineHeight + 1) + n8 < 0) {
                    Dialog.scrollOffset = 0;
                }
            } else {
                // Centres short wrapped text from the next paint on. With an area of 100 px and
                // text 40 px high, scrollOffset = 30 - 100, so n8 = 30.
                Dialog.scrollOffset = (n7 - n3 - n10 * (Dialog.lineHeight + 1)) / 2 - (n7 - n3);
            }
            w3.setClip(0, 0, screenWidth, screenHeight);
        } else {
            w3.drawString(this.message, n4 + n6 / 2, n5 + (n7 - n3) / 2, 17);
            font.getHeight();
        }
        Graphics w4 = w;
        int n11 = (screenWidth - this.width) / 2;
        int n12 = (screenHeight - this.height) / 2;
        if ((this.buttons & 0x8) == 0x8) {
            drawOutlinedText(w4, 3677738, 16566551, "\u662F", n11 + 10, n12 + this.height - 10, 36);
        }
        if ((this.buttons & 0x10) == 0x10) {
            drawOutlinedText(w4, 3677738, 16566551, "\u5426", n11 + this.width - 10, n12 + this.height - 10, 40);
        }
        if ((this.buttons & 0x4) == 0x4) {
            drawOutlinedText(w4, 3677738, 16566551, "\u8FD4\u56DE", n11 + this.width - 10, n12 + this.height - 10, 40);
        }
        return true;
    }

    /**
     * Consumes every key while visible. The dialog closes only when a matching button bit reported
     * a result.
     */
    public final boolean handleKey(int key) {
        if (!this.visible) {
            return false;
        }
        boolean b = false;
        switch (key) {
            // Right key priority is no (16), then back (4), then 2. This key also clears
            // GameCanvas.introShown.
            case -7: {
                if ((this.buttons & 0x10) == 0x10) {
                    this.listener.onResult(this.dialogId, 16);
                    b = true;
                } else if ((this.buttons & 0x4) == 0x4) {
                    this.listener.onResult(this.dialogId, 4);
                    b = true;
                } else if ((this.buttons & 0x2) == 0x2) {
                    this.listener.onResult(this.dialogId, 2);
                    b = true;
                }
                this.visible = !b;
                if (GameCanvas.introShown) {
                    GameCanvas.introShown = false;
                    break;
                }
                break;
            }
            case -6: {
                if ((this.buttons & 0x8) == 0x8) {
                    this.listener.onResult(this.dialogId, 8);
                    b = true;
                }
                this.visible = !b;
                break;
            }
        }
        return true;
    }

    public final boolean isVisible() {
        return this.visible;
    }
}
