package unnamed;

import javax.microedition.lcdui.Font;

/**
 * Fonts and border of the community widgets, and the soft keys Launcher configures.
 */
public final class Fonts {
    public static final Font normal = DrawUtil.font;
    public static final Font small = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static int borderWidth = 2;

    public static boolean isLeftSoftKey() {
        return Input.altKeyCode == GameState.leftSoftKey;
    }

    public static boolean isRightSoftKey() {
        return Input.altKeyCode == GameState.rightSoftKey;
    }
}
