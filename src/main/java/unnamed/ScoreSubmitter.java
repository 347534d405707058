package unnamed;

/**
 * Answers the win-score prompt: yes sends the score to the community server. The score is
 * cleared either way.
 */
public final class ScoreSubmitter implements Tickable {
    private GameCanvas game;

    public ScoreSubmitter(GameCanvas game) {
        this.game = game;
    }

    public final void onResult(int id, int choice) {
        if (choice == 8) {
            Launcher.startWorker(GameCanvas.scoreOf(this.game));
        }
        GameCanvas.clearScore(this.game, 0);
    }
}
