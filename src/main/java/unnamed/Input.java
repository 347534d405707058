package unnamed;

/**
 * The key of the current frame of the community screen. keyCode: game actions 1-8, 98 right soft
 * key, 99 left soft key, else 0; altKeyCode: the raw key code; action: the raw key's game action.
 */
public final class Input {
    public static int keyCode;
    public static int altKeyCode;
    public static int action;
    public static int pointerX;
    public static int pointerY;
    public static int screenWidth = 240;
    public static int screenHeight = 320;
    public static int defaultState;
    public static int defaultCount;
}
