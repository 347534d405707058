/*
 * A full-screen canvas drives the community screen from its own thread. Every 100 ms while shown,
 * it turns the last pressed key into Input, updates GameState.screen and paints it before the next
 * frame. keyPressed only stores the key, and the loop uses it once. A second key pressed within
 * the same frame replaces the first.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Shows GameState.screen: one frame every 100 ms while shown, the last key pressed mapped into
 * Input for that frame.
 */
final class CommunityCanvas extends Canvas implements Runnable {
    private boolean shown;
    private int key;

    CommunityCanvas() {
        setFullScreenMode(true);
        new Thread(this).start();
    }

    protected final void showNotify() {
        shown = true;
    }

    protected final void hideNotify() {
        shown = false;
    }

    protected final void keyPressed(int keyCode) {
        key = keyCode;
    }

    protected final void paint(Graphics g) {
        GameState.screen.paintSafe(g);
    }

    /**
     * Maps a raw key into Input: soft keys to 98/99, else its game action (1-8) as keyCode.
     */
    final void setInput(int raw) {
        int action = 0;
        try {
            // getGameAction throws IllegalArgumentException for an invalid key code; the action
            // then stays 0.
            action = raw == 0 ? 0 : getGameAction(raw);
        } catch (IllegalArgumentException e) {
        }
        Input.altKeyCode = raw;
        Input.action = action;
        // Soft keys are checked before game actions, so a soft key that also maps to an action
        // still gives 98 or 99.
        if (raw != 0 && raw == GameState.rightSoftKey) {
            Input.keyCode = 98;
        } else if (raw != 0 && raw == GameState.leftSoftKey) {
            Input.keyCode = 99;
        } else {
            Input.keyCode = action >= 1 && action <= 8 ? action : 0;
        }
    }

    public final void run() {
        while (true) {
            long start = System.currentTimeMillis();
            if (shown) {
                setInput(key);
                // Clearing the key makes one press count for exactly one frame.
                key = 0;
                GameState.screen.update();
                repaint();
                // Blocks until paint has run, so painting never overlaps the next update.
                serviceRepaints();
            }
            // Sleeps for the rest of the 100 ms frame; a frame that overruns still sleeps 1 ms.
            long left = 100 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(left > 0 ? left : 1);
            } catch (InterruptedException e) {
            }
        }
    }
}
