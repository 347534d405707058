package unnamed;

/**
 * Logs in off the event thread, then opens the challenge page of the community screen.
 */
final class Downloader implements Runnable {
    public final void run() {
        Launcher.start();
        GameState.openMenu();
    }
}
