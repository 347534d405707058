package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 基于元素默认布局排列方式
 */
public class Panel extends Widget {

    /**
     * 基类的子项列表
     */
    public Vector children;
    /**
     * 布局宽度，长度，起点x，y,
     */
    public int width, height, x, y;
    /**
     * 内部x，y和内部宽度，高度
     */
    public int innerX, innerY, innerWidth, innerHeight;

    private String title;

    /**
     * Creates a new instance of Panel
     */
    public Panel() {
        children = new Vector();

        // New panels start full screen.
        setLayout((byte) 0);
    }

    /**
     * 设置布局
     *
     * @param layout 布局样式：
     *               0 全屏
     *               1 屏幕居中
     *               4 对话框，水平居中，靠上
     *               5 全宽，上下各留 25 像素
     *               6 全宽，高 150 像素
     */
    public final void setLayout(byte layout) {
        // Layout codes other than 0, 1, 4, 5 and 6 keep the previous geometry; the inner area is
        // still recomputed.
        final int w = Input.screenWidth;
        final int h = Input.screenHeight;

        if (layout == 0) {
            x = 0;
            y = 0;
            width = w;
            height = h;
        } else if (layout == 1) {
            // On 240x320: width 480/3 = 160 and height 106. On 176 px: width 704/5 = 140.
            width = w > 220 ? ((w << 1) / 3) : ((w << 2) / 5);
            height = h > 300 ? (h / 3) : (h / 2);
            x = (w - width) >> 1;
            y = (h - height) >> 1;
        } else if (layout == 4) {
            width = (w << 3) / 9;
            height = (h * 3) / 5;
            x = (w - width) >> 1;
            // Places the panel a third of the way down the spare height, so it sits high.
            y = (h - height) / 3;
        } else if (layout == 5) {
            width = w;
            height = h - 50;
            x = 0;
            y = 25;
        } else if (layout == 6) {
            width = w;
            height = 150;
            x = (w - width) >> 1;
            y = (h - height) / 3;
        }

        title = null;

        // The inner area is inset by 1 px on each side, plus the border width vertically.
        innerX = x + 1;
        innerWidth = width - 2;

        innerY = y + 1 + Fonts.borderWidth;
        innerHeight = height - 1 - 1 - Fonts.borderWidth - Fonts.borderWidth;// 上下各留出边框
    }


    public void paintBackground(Graphics g) {
    }

    public void paint(Graphics g) {
        paintBackground(g);

        // The clip is set to the panel before the children paint and is not restored afterward.
        g.setClip(x, y, width, height);
        for (int i = 0; i < children.size(); i++) {
            ((Widget) children.elementAt(i)).paint(g);
        }
        if (scrollable && children.size() > 0) {
            Label last = (Label) children.lastElement();
            int total = last.y + last.height - ((Label) children.firstElement()).y;
            if (total > height) {
                g.setColor(0x808080);
                g.fillRect(x + width - 3, y + scrollOffset * height / total, 3, height * height / total);
            }
        }
    }

    /**
     * List members: the children are rows (ListRow) stacked from the top, one of them selected.
     */
    public boolean scrollable;
    public boolean active;
    public int contentWidth;
    public int selectedIndex = -1;
    private int scrollOffset;

    public void add(Widget w) {
        children.addElement(w);
    }

    public final void setWidth(int w) {
        width = w;
        // Room for the scroll bar.
        contentWidth = w - 4;
    }

    public final void setBounds(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        width = w;
        height = h;
        refresh();
    }

    public final Label currentRow() {
        return selectedIndex < 0 || selectedIndex >= children.size() ? null : (Label) children.elementAt(selectedIndex);
    }

    /**
     * Selects row i (-1 for none), scrolling it into view.
     */
    public final void select(int i) {
        ListRow row = (ListRow) currentRow();
        if (row != null) {
            row.view.selected = false;
        }
        selectedIndex = i < children.size() ? i : children.size() - 1;
        row = (ListRow) currentRow();
        if (row != null) {
            row.view.selected = true;
        }
        refresh();
    }

    public final void focus() {
        if (selectedIndex < 0) {
            select(0);
        }
    }

    /**
     * Removes the selected row; the row after it, or else the new last one, is selected.
     */
    public final void dropRow() {
        int i = selectedIndex;
        children.removeElementAt(i);
        selectedIndex = -1;
        select(i);
    }

    /**
     * Stacks the rows of a scrollable panel from its top, scrolled so the selected row shows.
     */
    public final void refresh() {
        if (!scrollable) {
            return;
        }
        int top = 0;
        for (int i = 0; i < children.size(); i++) {
            Label row = (Label) children.elementAt(i);
            if (i == selectedIndex) {
                if (top < scrollOffset) {
                    scrollOffset = top;
                } else if (top + row.height > scrollOffset + height) {
                    scrollOffset = top + row.height - height;
                }
            }
            top += row.height;
        }
        // No blank space under the last row once the rows fill the panel.
        scrollOffset = Math.max(0, Math.min(scrollOffset, top - height));
        top = y - scrollOffset;
        for (int i = 0; i < children.size(); i++) {
            Label row = (Label) children.elementAt(i);
            row.x = x;
            row.y = top;
            top += row.height;
        }
    }

    /**
     * A list moves between rows on up/down and between the row's action labels on left/right; a
     * two-choice panel moves between its choices on left/right and reports each change. The fire
     * and soft keys go to the listener.
     */
    public void handleInput() {
        int h = Input.action == 2 ? -1 : (Input.action == 5 ? 1 : 0);
        int v = Input.action == 1 ? -1 : (Input.action == 6 ? 1 : 0);
        ListRow row = (ListRow) currentRow();
        if (!scrollable && h != 0) {
            if (selectedIndex + h >= 0 && selectedIndex + h < children.size()) {
                select(selectedIndex + h);
                fireEvent(false, primaryKey);
            }
        } else if (scrollable && v != 0) {
            if (selectedIndex + v >= 0 && selectedIndex + v < children.size()) {
                select(selectedIndex + v);
            }
        } else if (scrollable && h != 0) {
            int n = row == null ? 0 : row.view.labels.size();
            if (n > 0) {
                row.view.index = (row.view.index + h + n) % n;
            }
        } else if (row != null) {
            dispatchKey();
        }
    }

    public final boolean isPointerOver() {
        // Hit testing uses the inner area, so the border does not count.
        return Layout.contains(Input.pointerX, Input.pointerY, innerX, innerY, innerWidth, innerHeight);
    }

}
