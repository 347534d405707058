/*
 * Static entry points. A static block configures GameState and its soft keys once when the class
 * loads. The other methods start the game, a worker, the downloader or the MIDlet setup on demand.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

public final class Launcher {
    private static boolean initialized = false;
    public static boolean started = false;
    
    static {
        GameState.configure(10554, "YOUR_APP_ID", "YOUR_APP_SECRET");
        GameState.setSoftKeys(-6, -7);
        GameState.startupFlag = false;
    }
    
    public static void start() {
        // The started flag is set before GameState.start runs.
        Launcher.started = true;
        GameState.start();
    }
    
    public static void startWorker(final int n) {
        new Worker(n).start();
    }
    
    public static void initMidlet(final MIDlet midlet) {
        GameState.init(midlet);
    }
    
    public static void initMidletWithHandler(final MIDlet midlet, final Handler handler) {
        GameState.init(midlet, handler);
    }
    
    public static void startDownloader() {
        final Downloader downloader = new Downloader();
        new Thread(downloader).start();
    }
    
    static void sendLevelCode(final int n) {
        // Maps n to a code string in bands 5000 wide. Below 5000, negatives included, gives the
        // first code, each later band the next code, and 55000 or more the last. For example,
        // 12000 falls in 10000 to 14999 and sends "2166".
        GameState.sendCode(((n < 5000) ? "2164" : ((n >= 5000 && n < 10000) ? "2165" : ((n >= 10000 && n < 15000) ? "2166" : ((n >= 15000 && n < 20000) ? "2167" : ((n >= 20000 && n < 25000) ? "2168" : ((n >= 25000 && n < 30000) ? "2169" : ((n >= 30000 && n < 35000) ? "2170" : ((n >= 35000 && n < 40000) ? "2171" : ((n >= 40000 && n < 45000) ? "2172" : ((n >= 45000 && n < 50000) ? "2173" : ((n >= 50000 && n < 55000) ? "2174" : "2175"))))))))))));
    }
}
