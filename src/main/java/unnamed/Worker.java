package unnamed;

/**
 * Sends a won battle's score to the community server off the game thread.
 */
final class Worker extends Thread {
    private int score;

    Worker(int score) {
        this.score = score;
    }

    public final void run() {
        Launcher.sendLevelCode(score);
    }
}
