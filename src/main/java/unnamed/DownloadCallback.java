package unnamed;

import main.MainMidlet;

/**
 * Answers the network prompt of the main menu's "game circle" item: yes connects, and the community
 * screen opens once logged in.
 */
public final class DownloadCallback implements Tickable {
    private MainMenuScreen menu;

    public DownloadCallback(MainMenuScreen menu) {
        this.menu = menu;
    }

    public final void onResult(int id, int choice) {
        if (choice == 8) {
            Launcher.startDownloader();
            Launcher.initMidletWithHandler(MainMidlet.instance, new UpgradeCallback(this.menu));
        }
    }
}
