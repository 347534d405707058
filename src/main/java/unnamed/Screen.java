/*
 * Adapts StateMachine for the game screens: a pending state is entered by passing it to
 * handleKey(), and update() runs the StateMachine tick and state change.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Screen
        extends StateMachine {
    public static int counter;
    public static int maxCount;
    public int startState;
    public int startCount;

    public Screen() {
        this.startState = Input.defaultState;
        this.startCount = Input.defaultCount;
    }

    public abstract void handleKey(int key);

    public abstract void paint(Graphics g);

    public final void update() {
        super.update();
    }

    public final void enterState(int n) {
        this.handleKey(n);
    }

    /**
     * While state is -1 the screen logs a console message instead of drawing.
     */
    public final void paintSafe(Graphics g) {
        if (this.state == -1) {
            System.out.println("  myscreen  \u5c1a\u672a\u521d\u59cb\u5316  !!!!");
            return;
        }
        this.paint(g);
    }

    static {
        Screen.maxCount = 10;
    }
}
