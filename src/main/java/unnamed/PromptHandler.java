package unnamed;

/**
 * Answers GameMain's network prompt: yes starts the community session. Either answer starts
 * the game.
 */
public final class PromptHandler implements Tickable {
    private GameMain game;

    public PromptHandler(GameMain game) {
        this.game = game;
    }

    public final void onResult(int id, int choice) {
        if (choice == 8) {
            Launcher.start();
        }
        this.game.startGame();
    }
}
