/*
 * Owns the game screens and the main loop thread for a MIDlet canvas. The constructor builds every
 * screen, seeds the "mapInfor" record store with six default records when it is empty, switches to
 * full-screen mode and shows a TaskRunner prompt. startGame() selects the main menu and starts
 * run(), which about every 100 ms passes input to the current screen, updates it and repaints.
 * hideNotify() pauses the game, suspends the loop and stops the music; a press of key -6 or a tap
 * resumes. While the game is paused, paint() draws the pause text; while TaskRunner is active,
 * TaskRunner receives drawing and keys.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameMain
        extends Canvas
        implements TextMetrics, Runnable {
    public static String musicLog;
    /**
     * Lines of the start-up prompt that the constructor passes to TaskRunner.show together with a
     * PromptHandler.
     */
    public static String[] dialogTexts = {"\u672C\u6E38\u620F\u9700\u8981\u5F00\u542F", "\u7F51\u7EDC\u624D\u80FD\u8FDB\u884C", "\u6E38\u620F\u4E92\u52A8\u662F\u5426", "\u7ACB\u5373\u5F00\u542F\u7F51\u7EDC?"};
    private static final String[] pauseTexts;
    private GameScreen currentScreen;
    public GameCanvas gameCanvas;
    private MapScreen mapScreen;
    private MainMenuScreen mainMenuScreen;
    private SelectScreen selectScreen;
    public MIDlet midlet;
    public ShopScreen shopScreen;
    public HelpScreen helpScreen;
    private InfoScreen infoScreen;
    /**
     * Set only by quit(); it is checked by the outer loop of run().
     */
    private boolean quitting;
    private Thread gameThread;
    /**
     * Set by hideNotify() and cleared only by resume(). While it is set, run() skips input and
     * update but still repaints, and showNotify() leaves the loop suspended.
     */
    private boolean paused;
    private boolean started;
    // true while the game loop is idle (e.g. when the canvas is hidden)
    private boolean suspended;
    private boolean musicWasPlaying;
    /**
     * Last key pressed, kept for the screens; run() calls handleInput() only while it is nonzero,
     * and nothing in this class clears it.
     */
    public int keyCode;

    public GameMain(MIDlet midlet) {
        this.quitting = false;
        this.paused = false;
        this.started = false;
        // The loop starts suspended; showNotify() lets run() begin frames.
        this.suspended = true;
        this.midlet = midlet;
        this.gameCanvas = new GameCanvas(this);
        this.mapScreen = new MapScreen(this);
        this.mainMenuScreen = new MainMenuScreen(this);
        this.selectScreen = new SelectScreen(this);
        this.shopScreen = new ShopScreen(this);
        this.infoScreen = new InfoScreen(this);
        this.helpScreen = new HelpScreen(this);
        RecordWriter writer = TextMetrics.recordWriter;
        // Seeds six records in this order: 81 zero bytes, the bytes of "|$|", nine level bytes (0,
        // then -1), a 30-byte table with 15 at index 7, 26 zero bytes and 33 bytes for rewards.
        // Record ids follow this order, so any code that reads by id depends on it.
        if (RecordWriter.getRecordCount("mapInfor") == 0) {
            RecordStore rs = null;
            try {
                DrawUtil.log("init rms!");
                byte[] record1 = new byte[81];
                byte[] levels = new byte[]{0, -1, -1, -1, -1, -1, -1, -1, -1};
                byte[] mapUnlocked = {0, 0, 0, 0, 0, 0, 0, 15, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
                byte[] record5 = new byte[26];
                byte[] rewards = new byte[33];
                // RecordStore ids are never reused, so deleting the store first makes the new
                // records start again at id 1.
                writer.deleteStore("mapInfor");
                rs = RecordStore.openRecordStore("mapInfor", true);
                rs.addRecord(record1, 0, record1.length);
                byte[] record2 = "|$|".getBytes();
                rs.addRecord(record2, 0, record2.length);
                rs.addRecord(levels, 0, levels.length);
                rs.addRecord(mapUnlocked, 0, mapUnlocked.length);
                rs.addRecord(record5, 0, record5.length);
                rs.addRecord(rewards, 0, rewards.length);
                rs.closeRecordStore();
            } catch (Exception e) {
                e.printStackTrace();
                // A partly written store is closed and deleted, so the next launch seeds it again.
                try {
                    // If the store never opened, rs is null here and the inner catch swallows the
                    // resulting exception.
                    rs.closeRecordStore();
                } catch (Exception ignored) {
                }
                writer.deleteStore("mapInfor");
            }
        }
        this.setFullScreenMode(true);
        // Shows the start-up prompt before any screen has been chosen; PromptHandler is given this
        // instance.
        TaskRunner.show(dialogTexts, 3, new PromptHandler(this));
    }

    /**
     * Each call starts a new thread on run(), so a second call would run two loops over the same
     * state.
     */
    public final void startGame() {
        this.switchScreen(3);
        this.gameThread = new Thread(this);
        this.gameThread.start();
    }

    /**
     * Priority order is the pause screen, then TaskRunner, then the current screen; currentScreen
     * stays null until switchScreen() sets it.
     */
    protected final void paint(Graphics g) {
        g.setFont(DrawUtil.font);
        if (this.paused) {
            g.setClip(0, 0, 240, 320);
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            g.setColor(0xFFFFFF);
            for (int i = 0; i < pauseTexts.length; ++i) {
                // Anchor 33 is BOTTOM | HCENTER, so the lines are centred on x = 120; with a
                // 16-pixel font their bottoms sit at 110, 146, 182 and 218.
                g.drawString(pauseTexts[i], 120, 110 + i * (DrawUtil.fontHeight + 20), 33);
            }
            g.setColor(0xFF0000);
            // Anchor 36 is BOTTOM | LEFT, which puts this label in the lower-left corner, where
            // key -6 resumes the game.
            g.drawString("\u8FD4\u56DE", 0, 316, 36);
        } else if (TaskRunner.active) {
            TaskRunner.paint(g);
        } else {
            this.currentScreen.paint(g);
        }
    }

    protected final void pointerPressed(int x, int y) {
        if (this.paused) {
            this.resume();
        }
    }

    /**
     * While the game is paused, only -6 counts: it resumes and then falls through to the default
     * return, so the key is never stored. Otherwise TaskRunner takes keys while it is active, and
     * only the remaining keys reach keyCode.
     */
    protected final void keyPressed(int key) {
        if (this.paused) {
            switch (key) {
                case -6: {
                    this.resume();
                }
                default: {
                    return;
                }
            }
        }
        if (TaskRunner.active) {
            TaskRunner.keyPressed(key);
            return;
        }
        this.keyCode = key;
    }

    protected final void keyReleased(int key) {
    }

    /**
     * The outer loop idles in 100 ms sleeps while suspended; the inner loop runs frames and pads
     * each one to at least 100 ms, so a 30 ms frame sleeps 70 ms. serviceRepaints() returns only
     * after paint() has finished, so update and paint do not overlap.
     */
    public final void run() {
        while (!this.quitting) {
            while (!this.suspended) {
                // Truncating to int is harmless because both truncated values wrap in the same
                // way, so the difference is still correct.
                int startTime = (int) System.currentTimeMillis();
                if (!this.paused) {
                    if (this.keyCode != 0) {
                        this.currentScreen.handleInput();
                    }
                    this.currentScreen.update();
                }
                this.repaint();
                this.serviceRepaints();
                int elapsed = (int) System.currentTimeMillis() - startTime;
                if (elapsed < 100) {
                    GameMain.sleep(100 - elapsed);
                }
            }
            GameMain.sleep(100);
        }
    }

    /**
     * The second block runs only when pause() left wasPlaying set, either because there was no
     * player or because stop threw. It then clears the flag and closes any player.
     */
    public final void hideNotify() {
        this.paused = true;
        if (GameSettings.getInstance().wasPlaying) {
            this.musicWasPlaying = true;
            GameSettings.getInstance().pause();
        } else {
            this.musicWasPlaying = false;
        }
        this.suspended = true;
        if (GameSettings.getInstance().wasPlaying) {
            GameSettings.getInstance().wasPlaying = false;
            GameSettings.stopAndClose();
        }
    }

    /**
     * Does not undo a pause; only a press of key -6 or a tap calls resume().
     */
    public final void showNotify() {
        if (!this.paused) {
            this.startLoop();
        }
    }

    /**
     * Starts the music again only if hideNotify() saw it playing.
     */
    private void resume() {
        this.paused = false;
        if (this.musicWasPlaying) {
            GameSettings.getInstance().start();
        }
        this.startLoop();
    }

    /**
     * Clearing suspended lets the inner loop of run() resume frames within about 100 ms.
     */
    private void startLoop() {
        if (this.suspended) {
            this.suspended = false;
        }
    }

    /**
     * release() runs on the old screen and the loader progress is reset for every id. Ids 1, 4, 8
     * and unknown ids keep the current screen.
     */
    public final void switchScreen(int next) {
        if (this.currentScreen != null) {
            this.currentScreen.release();
        }
        // Renderer.getInstance() builds the loader and loads its images on first use.
        Renderer.getInstance().reset();
        switch (next) {
            case 0: {
                this.currentScreen = this.mapScreen;
                break;
            }
            case 1: {
                break;
            }
            case 2: {
                this.currentScreen = this.infoScreen;
                break;
            }
            case 3: {
                // getInstance() creates GameSettings on first use, which reads the sound setting
                // and builds a player; stopAndClose() then closes the player, so the main menu
                // starts silent.
                GameSettings.getInstance();
                GameSettings.stopAndClose();
                this.currentScreen = this.mainMenuScreen;
                break;
            }
            case 4: {
                break;
            }
            case 5: {
                this.currentScreen = this.selectScreen;
                break;
            }
            case 6: {
                this.currentScreen = this.shopScreen;
                break;
            }
            case 7: {
                this.currentScreen = this.gameCanvas;
                break;
            }
            case 8: {
                break;
            }
            case 9: {
                this.currentScreen = this.helpScreen;
                break;
            }
        }
    }

    /**
     * An interrupt is ignored, so a frame may end its wait early.
     */
    private static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (Exception ignored) {
        }
    }

    /**
     * notifyDestroyed() ends the MIDlet without calling destroyApp(); the flag only stops the
     * outer loop of run().
     */
    public final void quit() {
        this.quitting = true;
        this.midlet.notifyDestroyed();
    }

    static {
        pauseTexts = new String[]{"     \u6E38\u620F\u6682\u505C  ", "   \u6309\u5DE6\u8F6F\u952E\u8FD4\u56DE", "  \u5982\u679C\u60A8\u5728\u6253\u7535\u8BDD", "   \u8BF7\u6302\u65AD\u540E\u8FD4\u56DE\u6E38\u620F\uFF01 "};
        musicLog = "";
    }
}
