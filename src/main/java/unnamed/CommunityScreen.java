/*
 * Each frame, tick advances the shared animation counter. It then does nothing while loading or
 * before the challenge page exists, lets any key close the details box, or otherwise hands control
 * to the page. handleKey carries out the numbered states. paint draws the page, or a plain
 * background when there is none, and then the details box and the loading banner over it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The community screen (GameState.screen): the challenge page, the details of a challenge, and
 * the loading state over them. States: 0 leave, 1 start a new challenge, 2 play GameState.levelId
 * through the game's Handler, 112 details of Selection.selectedChallenge.
 */
public final class CommunityScreen extends Screen {
    public ChallengeMenu menu;
    private boolean details;

    public final void tick() {
        // Wraps at Screen.maxCount; the loading dots are derived from this counter.
        Screen.counter = (Screen.counter + 1) % Screen.maxCount;
        if (GameState.loading || menu == null) {
            return;
        }
        if (details) {
            // Any key closes the details.
            if (Input.altKeyCode != 0) {
                details = false;
            }
            return;
        }
        menu.update();
    }

    public final void handleKey(int key) {
        switch (key) {
            case 0:
                GameState.leave();
                break;
            case 1:
                // Both ids are cleared so a later sendCode reports no challenge or level. State 2
                // then passes a null levelId to the handler.
                GameState.challengeId = null;
                GameState.levelId = null;
                GameState.startLevel();
                break;
            case 2:
                // handler is null when GameState.init was called without one.
                if (GameState.handler != null) {
                    GameState.handler.startLevel(GameState.levelId);
                }
                break;
            case 112:
                details = true;
                break;
        }
    }

    public final void paint(Graphics g) {
        g.setClip(0, 0, Input.screenWidth, Input.screenHeight);
        // The challenge page paints its own background.
        if (menu != null) {
            menu.paint(g);
            // Resets the clip, which the page may have narrowed while painting.
            g.setClip(0, 0, Input.screenWidth, Input.screenHeight);
        } else {
            g.setColor(0xF4F4F4);
            g.fillRect(0, 0, Input.screenWidth, Input.screenHeight);
        }
        g.setFont(Fonts.normal);
        if (details) {
            ChallengeInfo c = Selection.selectedChallenge;
            g.setColor(0xFFFFFF);
            g.fillRect(10, 40, Input.screenWidth - 20, Input.screenHeight - 80);
            g.setColor(0x2050A0);
            g.drawRect(10, 40, Input.screenWidth - 21, Input.screenHeight - 81);
            // The '$' makes wrapText break after the name, so the info starts on its own line
            // inside the box that begins at 10, 40.
            DrawUtil.drawLines(g, DrawUtil.wrapText(c.name + "$" + c.info, Fonts.normal, Input.screenWidth - 40),
                    Fonts.normal, 0, 20, 50);
        }
        if (GameState.loading) {
            String text = "\u52a0\u8f7d\u4e2d";
            // One dot per 3 counter ticks: a counter of 7 gives 2 dots.
            for (int i = 0; i < Screen.counter / 3; i++) {
                text += ".";
            }
            g.setColor(0x000000);
            g.fillRect(0, Input.screenHeight / 2 - 20, Input.screenWidth, 40);
            g.setColor(0xFFFFFF);
            // Centred on the width of the text without dots, so the word stays in place as dots
            // are added.
            g.drawString(text, Input.screenWidth / 2 - Fonts.normal.stringWidth("\u52a0\u8f7d\u4e2d") / 2,
                    Input.screenHeight / 2 - Fonts.normal.getHeight() / 2, Graphics.LEFT | Graphics.TOP);
        }
    }
}
