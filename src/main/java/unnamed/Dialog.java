/*
 * Draws a modal message box centred on a 240 by 320 screen and turns soft-key presses into answers
 * for a Tickable listener. show() stores the id, text, button flags, listener and box size and
 * makes the box visible; until then paint() and handleKey() do nothing and return false. paint()
 * either centres the text or wraps and scrolls it, then draws a label for each set button flag.
 * handleKey() reports the chosen flag through listener.onResult and hides the box once a flag
 * matched. scrollOffset is static, so every dialog shares one scroll position.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Dialog {
    /**
     * The fixed screen size centres the box and is also the full-screen box size that showConfirm
     * uses; nothing in this class changes it.
     */
    private static int screenHeight = 320;
    private static int screenWidth = 240;
    private static Font font;
    private static int lineHeight;
    /**
     * Vertical scroll of wrapped text. paint() lowers it by 3 per frame while the text overflows,
     * returns it to 0 once the last line has left the top, and otherwise sets it so the text is
     * centred.
     */
    public static int scrollOffset;
    /**
     * Bit flags for the answers: 0x8 is answered by key -6; 0x10, 0x4 and 0x2 are answered by key
     * -7, in that order of priority.
     */
    private int buttons;
    private int dialogId;
    private int height;
    private int width;
    private String message;
    private Tickable listener;
    private boolean visible;

    static {
        // Cached once when the class loads; paint() spaces wrapped lines lineHeight + 1 pixels
        // apart.
        Dialog.lineHeight = (Dialog.font = DrawUtil.font).getHeight();
    }

    /**
     * Draws the text eight times in outlineColor, offset by one pixel in each straight and
     * diagonal direction, then once in color on top, which leaves a one-pixel outline.
     */
    private static void drawOutlinedText(Graphics g, int outlineColor, int color, String text, int x, int y, int anchor) {
        g.setColor(outlineColor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x - 1, y - 1, anchor);
        g.drawString(text, x + 1, y - 1, anchor);
        g.drawString(text, x - 1, y + 1, anchor);
        g.drawString(text, x + 1, y + 1, anchor);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Overwrites all dialog state, so a second call replaces the open dialog rather than stacking
     * on it; scrollOffset is not reset here.
     */
    public final void show(int id, String message, int buttons, Tickable listener, int width, int height) {
        this.dialogId = id;
        this.message = message;
        this.buttons = buttons;
        this.listener = listener;
        this.width = width;
        this.height = height;
        this.visible = true;
    }

    public final void showConfirm(String message, int style, Tickable listener) {
        // Uses id -1, only flag 4 and a full-screen box; the style argument plays no part.
        this.show(-1, message, 4, listener, screenWidth, screenHeight);
    }

    public final boolean paint(Graphics g) {
        if (!this.visible) {
            return false;
        }
        // A box 200 pixels wide gives x = (240 - 200) / 2 = 20.
        int x = (screenWidth - this.width) / 2;
        int y = (screenHeight - this.height) / 2;
        // Fills the frame, then draws two 2-pixel stripes under the top edge, the body from y + 8
        // with height - 16, and two mirrored stripes above the bottom edge.
        g.setColor(3677738);
        g.fillRect(x, y, this.width, this.height);
        g.setColor(24, 23, 23);
        g.fillRect(x + 2, y + 2, this.width - 4, 2);
        g.setColor(102, 96, 97);
        g.fillRect(x + 2, y + 4, this.width - 4, 2);
        g.setColor(54, 54, 54);
        g.fillRect(x + 2, y + 8, this.width - 4, this.height - 16);
        g.setColor(24, 23, 23);
        g.fillRect(x + 2, y + this.height - 4, this.width - 4, 2);
        g.setColor(102, 96, 97);
        g.fillRect(x + 2, y + this.height - 6, this.width - 4, 2);
        // Height kept free under the text for the button labels, which sit 10 pixels above the
        // bottom edge; with a 16-pixel font it is 26.
        int buttonRow = 10 + Dialog.lineHeight;
        int textX = x + 2;
        int textY = y + 8;
        int textWidth = this.width - 4;
        int textHeight = this.height - 16;
        g.setColor(16777215);
        // A message that fits on one line and has no '$' is centred. Others are wrapped and
        // scrolled inside a clip.
        if (font.stringWidth(this.message) >= textWidth || this.message.indexOf('$') >= 0) {
            g.setClip(textX, textY, textWidth, textHeight - buttonRow);
            // When scrollOffset is 0, offsetY is one whole text area, so the first line starts
            // just below the clip and scrolls up into view.
            int offsetY = scrollOffset + (textHeight - buttonRow);
            g.setFont(font);
            int lineWidth = 0;
            int end = 0;
            int start = 0;
            int lines = 0;
            // Measures start..end one character at a time; when the width passes textWidth, end
            // steps back one character so the drawn line fits, and the next line starts there.
            for (; end < this.message.length(); ++end) {
                lineWidth = font.stringWidth(this.message.substring(start, end));
                if (lineWidth > textWidth) {
                    --end;
                }
                // '$' forces a line break
                final boolean lineBreak = this.message.substring(end, end + 1).equals("$");
                if (lineWidth >= textWidth || lineBreak) {
                    g.drawString(this.message.substring(start, end), textX, textY + lines * (Dialog.lineHeight + 1) + offsetY, 20);
                    start = end;
                    ++lines;
                }
                // Moving start past the '$' keeps it out of the next line.
                if (lineBreak) {
                    ++start;
                }
            }
            // Draws whatever is left after the loop, including a last line shorter than the width.
            if (lineWidth < textWidth || start < end) {
                g.drawString(this.message.substring(start, end), textX, textY + lines * (Dialog.lineHeight + 1) + offsetY, 20);
                ++lines;
            }
            // When the lines are taller than the area, the text moves up 3 pixels per paint; once
            // the bottom of the last line is above textY, the offset returns to 0 and the text
            // starts again from below.
            if (lines * (Dialog.lineHeight + 1) > textHeight - buttonRow) {
                Dialog.scrollOffset -= 3;
                if (lines * (Dialog.lineHeight + 1) + offsetY < 0) {
                    Dialog.scrollOffset = 0;
                }
            } else {
                // Centres short wrapped text from the next paint on. With an area of 100 px and
                // text 40 px high, scrollOffset = 30 - 100, so offsetY = 30.
                Dialog.scrollOffset = (textHeight - buttonRow - lines * (Dialog.lineHeight + 1)) / 2 - (textHeight - buttonRow);
            }
            // Restores a full-screen clip so later drawing is not confined to the text area.
            g.setClip(0, 0, screenWidth, screenHeight);
        } else {
            // Anchor 17 is Graphics.TOP | Graphics.HCENTER, so the text is centred across the area
            // and its top sits at the area's vertical middle.
            g.drawString(this.message, textX + textWidth / 2, textY + (textHeight - buttonRow) / 2, 17);
        }
        // The 0x8 label goes at the lower left with anchor 36 (BOTTOM | LEFT); the 0x10 and 0x4
        // labels share the lower-right spot with anchor 40 (BOTTOM | RIGHT).
        if ((this.buttons & 0x8) == 0x8) {
            drawOutlinedText(g, 3677738, 16566551, "\u662F", x + 10, y + this.height - 10, 36);
        }
        if ((this.buttons & 0x10) == 0x10) {
            drawOutlinedText(g, 3677738, 16566551, "\u5426", x + this.width - 10, y + this.height - 10, 40);
        }
        if ((this.buttons & 0x4) == 0x4) {
            drawOutlinedText(g, 3677738, 16566551, "\u8FD4\u56DE", x + this.width - 10, y + this.height - 10, 40);
        }
        return true;
    }

    /**
     * Returns true for every key while visible, so the caller treats each key as consumed whether
     * it matched or not. The listener is called before visible is cleared. A key that matches no
     * flag leaves the dialog open.
     */
    public final boolean handleKey(int key) {
        if (!this.visible) {
            return false;
        }
        boolean answered = false;
        switch (key) {
            case -7: {
                if ((this.buttons & 0x10) == 0x10) {
                    this.listener.onResult(this.dialogId, 16);
                    answered = true;
                } else if ((this.buttons & 0x4) == 0x4) {
                    this.listener.onResult(this.dialogId, 4);
                    answered = true;
                } else if ((this.buttons & 0x2) == 0x2) {
                    this.listener.onResult(this.dialogId, 2);
                    answered = true;
                }
                this.visible = !answered;
                // Key -7 clears GameCanvas.introShown whether or not a flag matched.
                if (GameCanvas.introShown) {
                    GameCanvas.introShown = false;
                    break;
                }
                break;
            }
            case -6: {
                if ((this.buttons & 0x8) == 0x8) {
                    this.listener.onResult(this.dialogId, 8);
                    answered = true;
                }
                this.visible = !answered;
                break;
            }
        }
        return true;
    }

    public final boolean isVisible() {
        return this.visible;
    }
}
