package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A screen that GameMain runs: handleInput while a key is held, update and paint every frame,
 * release when GameMain switches away from it.
 */
public interface GameScreen {
    void handleInput();

    void update();

    void paint(Graphics g);

    void release();
}
