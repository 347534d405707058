package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Layout helpers of the community widgets.
 */
public final class Layout {

    /**
     * Makes text the row's first line, x pixels in, and sets the row's width.
     */
    public static void layoutRow(Row row, String text, int width, int x) {
        row.width = width;
        row.labelHeight = row.font.getHeight();
        Label label = new Label(0, text, row.font);
        label.x = row.paddingX + x;
        label.y = row.paddingY;
        row.items.addElement(label);
        row.height = row.paddingY + row.labelHeight + row.paddingY;
    }

    /**
     * The blank row of an empty list.
     */
    public static ListRow placeholder(int width, byte height) {
        ListRow row = new ListRow();
        row.kind = 2;
        row.width = width;
        Row view = new Row();
        view.height = height;
        row.setView(view);
        return row;
    }

    /**
     * Adds the paging row under a list of page `page` of `pages`: "page/pages", then the previous
     * page label from page 2 on and the next page label before the last page.
     */
    public static void arrange(Panel panel, int width, int pages, int page) {
        if (pages <= 1) {
            return;
        }
        ListRow row = new ListRow();
        row.kind = 1;
        row.width = panel.contentWidth;
        Row view = new Row();
        view.paddingX = 2;
        view.paddingY = 2;
        row.setView(view);
        layoutRow(view, page + "/" + pages, width, 0);
        if (page > 1) {
            Label prev = new Label(5876190, "\u4e0a\u4e00\u9875", view.font);
            view.add(prev);
            view.labels.addElement(prev);
        }
        if (page < pages) {
            Label next = new Label(5876190, "\u4e0b\u4e00\u9875", view.font);
            if (view.labels.size() > 0) {
                view.addRight(next);
            } else {
                view.add(next);
            }
            view.labels.addElement(next);
        }
        row.setView(view);
        panel.add(row);
    }

    public static void drawBox(Graphics g, int color, int x, int y, int w, int h) {
        g.setColor(color);
        g.fillRect(x, y, w, h);
    }

    public static boolean contains(int px, int py, int x, int y, int w, int h) {
        return px >= x && py >= y && px < x + w && py < y + h;
    }
}
