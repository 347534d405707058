/*
 * A list entry that draws an icon at a fixed left offset with a Row of text beside it, sized to
 * fit whichever of the two is taller. setIcon and attachTo both recompute the height. attachTo
 * then positions the row right of the icon and reads the icon's width, so setIcon must come first.
 * paint centres both parts vertically and draws a box around the icon when highlighted, and tick
 * and resetState forward to the row.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class IconItem extends Label {
    public Image icon;
    public Row row;
    public int iconX;
    public int textGap;
    public int iconMargin;
    public int padding;
    public boolean highlighted;
    
    public IconItem() {
        this.iconX = 9;
        this.textGap = 9;
        this.iconMargin = 4;
        this.padding = 3;
    }
    
    public IconItem(final int y, final int width) {
        this.iconX = 9;
        this.textGap = 9;
        this.iconMargin = 4;
        this.padding = 3;
        this.y = y;
        this.width = width;
    }
    
    public final void setIcon(final Image icon) {
        this.icon = icon;
        this.updateHeight();
    }
    
    public final void attachTo(final Row row) {
        this.row = row;
        this.updateHeight();
        // The row starts after the icon and a gap. With iconX 9, a 24-pixel icon and textGap 9, it
        // starts at x 42; with width 200 and iconMargin 4, it gets 154 pixels.
        final int rowX = this.iconX + this.icon.getWidth() + this.textGap;
        row.fit(this.height);
        // (height - row.height) >> 1 splits the spare height evenly, which centres the row
        // vertically.
        row.setBounds(rowX, this.y + (this.height - row.height >> 1), this.width - rowX - this.iconMargin, this.height);
    }
    
    // height is the taller of the row text and the icon, plus padding on both sides
    private void updateHeight() {
        int labelHeight;
        if (this.row != null) {
            labelHeight = this.row.labelHeight;
        }
        else {
            labelHeight = 0;
        }
        int height;
        if (this.icon != null) {
            height = this.icon.getHeight();
        }
        else {
            height = 0;
        }
        if (labelHeight > height) {
            this.height = labelHeight + this.padding + this.padding;
            return;
        }
        this.height = height + this.padding + this.padding;
    }
    
    @Override
    public final void paint(final Graphics graphics) {
        if (this.highlighted) {
            // The box reaches 2 pixels beyond the icon on every side. paint needs both icon and
            // row to be non-null.
            Layout.drawBox(graphics, 10000536, this.iconX - 2, this.y + (this.height - this.icon.getHeight() >> 1) - 2, this.icon.getWidth() + 4, this.icon.getHeight() + 4);
        }
        super.paint(graphics);
        graphics.drawImage(this.icon, this.iconX, this.y + (this.height - this.icon.getHeight() >> 1), 0);
        this.row.rowY = this.y + (this.height - this.row.height >> 1);
        this.row.paint(graphics);
    }
    
    @Override
    public final void resetState() {
        this.row.reset();
    }
    
    @Override
    public final void tick() {
        if (this.row != null) {
            this.row.tick();
        }
    }
}
