/*
 * Creates the game canvas on the first startApp and makes it current on every start, so a resumed
 * MIDlet shows the same GameMain again.
 */
package main;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameMain;

/**
 * The MIDlet: shows the game's canvas when it first starts.
 */
public final class MainMidlet extends MIDlet {
    /**
     * Set by the constructor, so code without a MIDlet reference, such as the network prompt
     * callbacks, can reach the running MIDlet.
     */
    public static MainMidlet instance;
    private GameMain game;

    public MainMidlet() {
        instance = this;
    }

    protected void startApp() {
        if (this.game == null) {
            this.game = new GameMain(this);
        }
        Display.getDisplay(this).setCurrent(this.game);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
