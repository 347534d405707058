package unnamed;

import main.MainMidlet;

/**
 * Answers the network prompt of the main menu's "featured" item: yes connects, and the community
 * screen opens once logged in.
 */
public final class ConnectCallback implements Tickable {
    private MainMenuScreen menu;

    public ConnectCallback(MainMenuScreen menu) {
        this.menu = menu;
    }

    public final void onResult(int id, int choice) {
        if (choice == 8) {
            Launcher.startDownloader();
            Launcher.initMidlet(MainMidlet.instance);
        }
    }
}
