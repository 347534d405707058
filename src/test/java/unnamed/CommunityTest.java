/*
 * Runs the community screens end to end: each test starts a server process on a free port, points
 * the game at it through system properties, drives the community canvas with raw keys and checks
 * the server's data with plain HTTP GETs. Since that canvas advances on its own, every step polls
 * with waitFor instead of counting frames. loggedIn, open and key chain in that order: a logged-in
 * main menu, a challenge page, then keys. After each test the server is killed and the game is put
 * back on the display.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Scanner;

import javax.microedition.lcdui.Display;

import main.MainMidlet;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The game circle against the stand-in server (stubs/CommunityServer.java, started here on a free
 * port, fresh for each test). The community canvas runs its own frames.
 */
public class CommunityTest {
    private static Process server;
    private static String address;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port; the socket is closed at once so the server can
        // bind it.
        ServerSocket free = new ServerSocket(0);
        int port = free.getLocalPort();
        free.close();
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // The java launcher runs the server's source file directly, with the port as its argument;
        // inheritIO sends its output to the test log.
        server = new ProcessBuilder(java, "stubs/CommunityServer.java", String.valueOf(port)).inheritIO().start();
        address = "http://localhost:" + port;
        System.setProperty("community.server", address);
        // A successful connect means the server listens; 200 tries 100 ms apart allow about 20 s.
        for (int i = 0; i < 200; ++i) {
            try {
                new Socket("localhost", port).close();
                return;
            } catch (Exception notYet) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("stand-in server did not start");
    }

    @After
    public void backToGame() throws Exception {
        server.destroy();
        // Shows the game again, then waits until the community canvas is gone so the next test
        // starts from the game.
        GameMain game = TestHost.boot();
        Display.getDisplay(MainMidlet.instance).setCurrent(game);
        waitFor(() -> !isShown());
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    /**
     * Up to 100 polls 50 ms apart, about 5 s, stopping once the condition holds; the final assert
     * checks once more, so a condition that never holds fails the test instead of hanging it.
     */
    private static void waitFor(Condition c) throws Exception {
        for (int i = 0; i < 100 && !c.holds(); ++i) {
            Thread.sleep(50);
        }
        assertTrue(c.holds());
    }

    private static boolean isShown() {
        return Display.getDisplay(MainMidlet.instance).getCurrent() instanceof CommunityCanvas;
    }

    private static String get(String path) throws Exception {
        InputStream in = new URL(address + path).openStream();
        // The \A delimiter makes the whole body one token; an empty body gives the empty string.
        Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A");
        String text = s.hasNext() ? s.next() : "";
        in.close();
        return text;
    }

    /** A main menu whose network prompt got "yes" (PromptHandler logs in) as player name. */
    private static GameMain loggedIn(String name) throws Exception {
        TestHost.boot();
        System.setProperty("community.user", name);
        GameMain game = new GameMain(MainMidlet.instance);
        // Left soft key answers yes to the network prompt; twelve frames let the login finish.
        game.keyPressed(-6);
        TestHost.frames(game, 12);
        return game;
    }

    /** Opens the game circle (2) or featured (3) and waits for the challenge page. */
    private static ChallengeMenu open(GameMain game, int entry) throws Exception {
        TestHost.choose(game, entry);
        // The canvas may show before its menu exists, so all three conditions are awaited.
        waitFor(() -> isShown() && GameState.screen.menu != null && !GameState.loading);
        return GameState.screen.menu;
    }

    /** A key on the community canvas, then the frame that uses it. */
    private static void key(int raw) throws Exception {
        CommunityCanvas canvas = (CommunityCanvas) Display.getDisplay(MainMidlet.instance).getCurrent();
        canvas.keyPressed(raw);
        // The canvas's key field drops back to 0 once a frame has taken the press.
        waitFor(() -> TestHost.intField(canvas, "key") == 0);
        // The next frame clears Input, so this one has run; then any background load.
        waitFor(() -> Input.altKeyCode == 0 || !isShown());
        waitFor(() -> !GameState.loading);
    }

    private static String rowText(Panel panel, int i) {
        // The row's text is the first item of its view, a Label.
        return ((Label) ((ListRow) panel.children.elementAt(i)).view.items.elementAt(0)).text;
    }

    @Test
    public void gameCircleJoinPlaysTheChallengeLevelInTheGame() throws Exception {
        GameMain game = loggedIn("joiner");
        String uid = GameState.user.uid;
        ChallengeMenu menu = open(game, 2);
        assertTrue(GameState.handler instanceof UpgradeCallback);
        // Two open cups and the rival's duel; the rival's duel offers accept/refuse.
        assertEquals(3, menu.ownedPanel.children.size());
        assertEquals("rival: chapter 1", rowText(menu.ownedPanel, 2));
        assertEquals("\u5e94\u6218", ((Label) ((ListRow) menu.ownedPanel.children.elementAt(2)).view.labels.elementAt(0)).text);
        // The first down leaves the arena choice for row 0, the second reaches row 1.
        key(-2);
        key(-2);
        assertTrue(menu.ownedPanel.active);
        assertEquals(1, menu.ownedPanel.selectedIndex);
        // Fire joins that challenge: the game returns on chapter 1 as a single stage and keeps
        // challenge id 2 for the result.
        key(-5);
        GameMain shown = TestHost.boot();
        assertSame(shown, Display.getDisplay(MainMidlet.instance).getCurrent());
        assertSame(shown.gameCanvas, TestHost.screen(shown));
        assertEquals(1, shown.gameCanvas.chapter);
        assertTrue(SelectScreen.singleStage);
        assertEquals("2", GameState.challengeId);
        // The won battle's score prompt: "yes" sends 12000 as code 2166, the cup keeps it.
        TestHost.set(GameCanvas.class, shown.gameCanvas, "score", Integer.valueOf(12000));
        TaskRunner.show(new String[]{"score"}, 3, new ScoreSubmitter(shown.gameCanvas));
        // Yes sends the score off the game thread, so the server is polled until the result shows;
        // the challenge id is cleared afterwards.
        game.keyPressed(-6);
        waitFor(() -> get("/results?uid=" + uid + "&page=1&size=10").contains("joiner: 2"));
        assertNull(GameState.challengeId);
    }

    @Test
    public void aLaterTutorialScoreGoesToNoChallenge() throws Exception {
        GameMain game = loggedIn("stale");
        String uid = GameState.user.uid;
        open(game, 2);
        key(-2);
        key(-2);
        key(-5);
        assertEquals("2", GameState.challengeId);
        // Without playing the challenge, the player goes back to the menu and starts the tutorial
        // from entry 0.
        game.switchScreen(3);
        TestHost.frames(game, 12);
        TestHost.choose(game, 0);
        TestHost.press(game, -5);
        assertSame(game.gameCanvas, TestHost.screen(game));
        TestHost.set(GameCanvas.class, game.gameCanvas, "score", Integer.valueOf(12000));
        TaskRunner.show(new String[]{"score"}, 3, new ScoreSubmitter(game.gameCanvas));
        // That score goes to no challenge: the labels end in 3, own results stay 1 1, and u1's
        // list gets no entry for this player.
        game.keyPressed(-6);
        waitFor(() -> get("/labels?uid=" + uid).endsWith("\n3"));
        assertEquals("1 1", get("/results?uid=" + uid + "&page=1&size=10"));
        assertFalse(get("/challenges?uid=u1&page=1&size=10").contains("stale"));
    }

    @Test
    public void startButtonOpensANewDuelOnTheLevelPlayed() throws Exception {
        GameMain game = loggedIn("starter");
        String uid = GameState.user.uid;
        open(game, 2);
        // Up from the list reaches the start button; fire plays a new duel with no challenge id
        // and levelId set to the current chapter.
        key(-1);
        key(-5);
        GameMain shown = TestHost.boot();
        assertSame(shown.gameCanvas, TestHost.screen(shown));
        assertNull(GameState.challengeId);
        assertEquals(String.valueOf(shown.gameCanvas.chapter), GameState.levelId);
        // The server is then polled until u1's list shows the new duel by this player.
        Launcher.startWorker(4000);
        waitFor(() -> get("/challenges?uid=u1&page=1&size=10").contains("|" + uid + "|starter: chapter "));
    }

    @Test
    public void ownListPages() throws Exception {
        GameMain game = loggedIn("pager");
        // Code 2164 at level 0 opens one duel per call, eleven in all.
        for (int i = 0; i < 11; ++i) {
            get("/score?uid=" + GameState.user.uid + "&code=2164&level=0");
        }
        ChallengeMenu menu = open(game, 2);
        // 14 open challenges: page 1 of 2 holds 10 and the paging row.
        assertEquals(11, menu.ownedPanel.children.size());
        assertEquals(1, ((ListRow) menu.ownedPanel.children.elementAt(10)).kind);
        assertEquals("1/2", rowText(menu.ownedPanel, 10));
        // One down enters the list and ten more reach the paging row at index 10; fire loads page
        // 2, four rows plus the paging row.
        for (int i = 0; i < 11; ++i) {
            key(-2);
        }
        key(-5);
        assertTrue(menu.ownedPanel.active);
        assertEquals(5, menu.ownedPanel.children.size());
        assertEquals("2/2", rowText(menu.ownedPanel, 4));
        assertEquals("\u4e0a\u4e00\u9875", ((Label) ((ListRow) menu.ownedPanel.children.elementAt(4)).view.labels.elementAt(0)).text);
    }

    @Test
    public void resultsLoadInTheBackgroundAndPage() throws Exception {
        GameMain game = loggedIn("winner");
        // 11 duels of the rival (ids 4 to 14), each won by this player.
        for (int i = 0; i < 11; ++i) {
            get("/score?uid=u1&code=2164&level=0");
            get("/score?uid=" + GameState.user.uid + "&code=2165&challenge=" + (4 + i));
        }
        ChallengeMenu menu = open(game, 2);
        // Right shows the other list in place of the owned one and gives it the focus.
        key(-4);
        assertTrue(menu.children.contains(menu.otherPanel));
        assertFalse(menu.children.contains(menu.ownedPanel));
        assertTrue(menu.otherPanel.active);
        assertEquals(11, menu.otherPanel.children.size());
        assertEquals("rival vs winner: winner won, 0 to 1", rowText(menu.otherPanel, 0));
        // The arena choice keeps the focus: the first down enters the list.
        for (int i = 0; i < 11; ++i) {
            key(-2);
        }
        key(-5);
        assertTrue(menu.otherPanel.active);
        assertFalse(menu.children.contains(menu.ownedPanel));
        // Page 2 holds the eleventh result and the paging row.
        assertEquals(2, menu.otherPanel.children.size());
        assertEquals("2/2", rowText(menu.otherPanel, 1));
    }

    @Test
    public void deleteRemovesAnOwnDuel() throws Exception {
        GameMain game = loggedIn("deleter");
        String uid = GameState.user.uid;
        get("/score?uid=" + uid + "&code=2170&level=3");
        ChallengeMenu menu = open(game, 2);
        assertEquals(4, menu.ownedPanel.children.size());
        for (int i = 0; i < 4; ++i) {
            key(-2);
        }
        assertEquals("deleter: chapter 4", rowText(menu.ownedPanel, 3));
        // Right on that row, then fire, deletes the duel on the server and in the list.
        key(-4);
        key(-5);
        assertEquals(3, menu.ownedPanel.children.size());
        assertFalse(get("/challenges?uid=" + uid + "&page=1&size=10").contains("deleter"));
    }

    @Test
    public void featuredShowsDetailsAndLeavesBackToTheGame() throws Exception {
        GameMain game = loggedIn("viewer");
        open(game, 3);
        // The featured page installs no level handler, so its challenges cannot be started from
        // here.
        assertNull(GameState.handler);
        // Down, right and fire open a challenge's details; up closes them and the right soft key
        // leaves for the game.
        key(-2);
        key(-4);
        key(-5);
        assertEquals("Open cup: chapter 1", Selection.selectedChallenge.name);
        assertTrue((Boolean) TestHost.field(GameState.screen, "details"));
        key(-1);
        assertFalse((Boolean) TestHost.field(GameState.screen, "details"));
        key(-7);
        assertSame(TestHost.boot(), Display.getDisplay(MainMidlet.instance).getCurrent());
    }

    @Test
    public void formValuesEscapeEqualsSignsAndFallBackToTheDefaultEncoding() {
        // An equals sign becomes %3D; an unknown encoding falls back to the default, giving + for
        // the space and %C3%A9 for the accented letter.
        assertEquals("a%3Db", UrlEncoder.encode("a=b", "UTF-8"));
        assertEquals("a+%C3%A9", UrlEncoder.encode("a \u00e9", "no-such-encoding"));
    }

    @Test
    public void notLoggedInPromptYesLogsInAndOpensTheGameCircle() throws Exception {
        GameMain game = TestHost.newGame();
        // With no user and no started flag, the game circle entry first brings the network prompt.
        Launcher.started = false;
        GameState.user = null;
        System.setProperty("community.user", "newcomer");
        TestHost.choose(game, 2);
        assertTrue(TaskRunner.active);
        // Yes logs in under the name set above and opens the page; the server's labels then begin
        // with that name.
        game.keyPressed(-6);
        waitFor(() -> GameState.screen.menu != null && !GameState.loading);
        assertTrue(Launcher.started);
        assertTrue(GameState.handler instanceof UpgradeCallback);
        assertTrue(get("/labels?uid=" + GameState.user.uid).startsWith("newcomer\n"));
    }
}
