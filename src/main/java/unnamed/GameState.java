package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * Client of the community server ("game circle"). Requests are HTTP GETs to the address in the
 * system property community.server (default http://localhost:8080), parameters URL-encoded;
 * answers are UTF-8 text lines. A list answers "pages page" and then one challenge a line:
 * id|kind|levelId|challengerUid|name|info.
 */
public final class GameState {
    public static User user;
    public static CommunityScreen screen;
    public static String challengeId;
    public static String levelId;
    // Number of pages and the page served by the last list request.
    public static int pageCount;
    public static int servedPage;
    // Set by Launcher; nothing in the client reads it.
    public static boolean startupFlag;
    public static int leftSoftKey;
    public static int rightSoftKey;
    static boolean loading;
    // The game's screen and handler, kept while the community screen shows.
    static Displayable gameScreen;
    static Handler handler;
    private static Display display;
    private static CommunityCanvas canvas;
    private static int gameId;
    private static String appId;
    private static String appSecret;

    public static final class User {
        public String uid;
    }

    public static void configure(int id, String app, String secret) {
        gameId = id;
        appId = app;
        appSecret = secret;
    }

    public static void setSoftKeys(int left, int right) {
        leftSoftKey = left;
        rightSoftKey = right;
    }

    /**
     * Logs in as the player named by the system property community.user (default "player").
     */
    public static void start() {
        String name = System.getProperty("community.user");
        String[] lines = request("/login", "game=" + gameId + param("app", appId) + param("key", appSecret)
                + param("name", name == null ? "player" : name));
        if (lines.length > 0) {
            User u = new User();
            u.uid = lines[0];
            user = u;
        }
    }

    public static void init(MIDlet midlet) {
        init(midlet, null);
    }

    /**
     * Shows the community screen in its loading state, keeping the game's screen and handler;
     * the challenge page opens once logged in.
     */
    public static void init(MIDlet midlet, Handler h) {
        handler = h;
        display = Display.getDisplay(midlet);
        if (canvas == null) {
            canvas = new CommunityCanvas();
        }
        if (display.getCurrent() != canvas) {
            gameScreen = display.getCurrent();
        }
        screen = new CommunityScreen();
        showLoading();
        display.setCurrent(canvas);
        openMenu();
    }

    /**
     * Builds the challenge page when the screen waits for it and the player is logged in; init
     * and Downloader both call it, whichever comes last builds.
     */
    static synchronized void openMenu() {
        if (user != null && screen != null && screen.menu == null) {
            screen.menu = new ChallengeMenu();
            endLoading();
        }
    }

    /**
     * Back to the game's screen.
     */
    static void leave() {
        display.setCurrent(gameScreen);
    }

    public static void showLoading() {
        loading = true;
    }

    public static void endLoading() {
        loading = false;
    }

    /**
     * Asks the screen to have the game play levelId; it does so after this frame's events, so
     * levelId may still be set after this call.
     */
    public static void startLevel() {
        screen.pendingState = 2;
    }

    /**
     * Labels of the player: name, uid, win rate, honor points.
     */
    public static String[] loadLabels() {
        String[] labels = {"", "", "", ""};
        String[] lines = request("/labels", uid());
        for (int i = 0; i < lines.length && i < labels.length; i++) {
            labels[i] = lines[i];
        }
        return labels;
    }

    /**
     * Page `page` of `size` of the challenges open to the player.
     */
    public static Vector loadChallenges(int page, int size) {
        return list("/challenges", page, size);
    }

    /**
     * Page `page` of `size` of the player's results.
     */
    public static Vector loadOtherChallenges(int page, int size) {
        return list("/results", page, size);
    }

    public static void removeChallenge(String id) {
        request("/remove", uid() + param("id", id));
    }

    /**
     * Sends the score code of a won battle, for the challenge being played if any; the challenge
     * is done with then.
     */
    public static void sendCode(String code) {
        if (user == null) {
            Launcher.start();
        }
        request("/score", uid() + param("code", code)
                + param("challenge", challengeId) + param("level", levelId));
        challengeId = null;
        levelId = null;
    }

    private static Vector list(String path, int page, int size) {
        Vector list = new Vector();
        String[] lines = request(path, uid() + "&page=" + page + "&size=" + size);
        if (lines.length == 0) {
            return list;
        }
        String[] pages = split(lines[0], ' ');
        pageCount = Integer.parseInt(pages[0]);
        servedPage = Integer.parseInt(pages[1]);
        for (int i = 1; i < lines.length; i++) {
            String[] f = split(lines[i], '|');
            ChallengeInfo c = new ChallengeInfo();
            c.id = f[0];
            c.kind = Integer.parseInt(f[1]);
            c.levelId = f[2];
            c.challengerUid = f[3];
            c.name = f[4];
            c.info = f[5];
            list.addElement(c);
        }
        return list;
    }

    private static String uid() {
        return "uid=" + UrlEncoder.encode(user.uid, "UTF-8");
    }

    private static String param(String name, String value) {
        return "&" + name + "=" + (value == null ? "" : UrlEncoder.encode(value, "UTF-8"));
    }

    /**
     * GET path?query; the answer's lines, none when the server cannot be reached.
     */
    private static String[] request(String path, String query) {
        String server = System.getProperty("community.server");
        String url = (server == null ? "http://localhost:8080" : server) + path + "?" + query;
        HttpConnection c = null;
        InputStream in = null;
        try {
            c = (HttpConnection) Connector.open(url);
            in = c.openInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int b = in.read(); b != -1; b = in.read()) {
                out.write(b);
            }
            String text = new String(out.toByteArray(), "UTF-8");
            return text.length() == 0 ? new String[0] : split(text, '\n');
        } catch (Exception e) {
            DrawUtil.log("community: " + url + " " + e);
            return new String[0];
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (c != null) {
                    c.close();
                }
            } catch (Exception ignored) {
            }
        }
    }

    private static String[] split(String s, char sep) {
        Vector parts = new Vector();
        int start = 0;
        for (int i = s.indexOf(sep); i >= 0; i = s.indexOf(sep, start)) {
            parts.addElement(s.substring(start, i));
            start = i + 1;
        }
        if (start < s.length()) {
            parts.addElement(s.substring(start));
        }
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }
}
