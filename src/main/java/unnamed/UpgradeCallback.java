package unnamed;

import javax.microedition.lcdui.Display;

import main.MainMidlet;

/**
 * The game circle's Handler: plays a challenge's level as a single battle of the game, whose
 * canvas is the screen the community screen was opened from.
 */
public final class UpgradeCallback implements Handler {
    private MainMenuScreen menu;

    public UpgradeCallback(MainMenuScreen menu) {
        this.menu = menu;
    }

    /**
     * A new challenge (levelId null) is played on the chapter last played.
     */
    public final void startLevel(String levelId) {
        GameMain game = (GameMain) GameState.gameScreen;
        if (levelId != null) {
            game.gameCanvas.chapter = Integer.parseInt(levelId);
        }
        GameState.levelId = String.valueOf(game.gameCanvas.chapter);
        SelectScreen.singleStage = true;
        game.switchScreen(7);
        Display.getDisplay(MainMidlet.instance).setCurrent(game);
    }
}
