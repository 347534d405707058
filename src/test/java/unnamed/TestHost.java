package unnamed;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import main.MainMidlet;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Test harness: boots MicroEmulator headless with the 240x320 device and the MIDlet, as the
 * README's run command does, and drives a GameMain frame by frame the way its run loop does.
 */
public final class TestHost {
    private static Common emulator;
    private static GameMain booted;
    private static Image screen;

    /**
     * Starts the emulator and the MIDlet, again after a test quit it; returns the GameMain that
     * startApp shows.
     */
    public static synchronized GameMain boot() throws Exception {
        if (emulator == null) {
            emulator = (Common) field(new Headless(), "emulator");
            List params = new ArrayList(Arrays.asList(new String[]{"--rms", "memory", "--usesystemclassloader",
                    "--device", "org/microemu/device/large/device.xml", "main.MainMidlet"}));
            emulator.initParams(params, null, J2SEDevice.class);
        }
        if (booted == null || MIDletBridge.getMIDletContext(MainMidlet.instance) == null) {
            MainMidlet.instance = null;
            emulator.initMIDlet(true);
            for (int i = 0; i < 100 && MainMidlet.instance == null; ++i) {
                Thread.sleep(50);
            }
            for (int i = 0; i < 100 && !(Display.getDisplay(MainMidlet.instance).getCurrent() instanceof GameMain); ++i) {
                Thread.sleep(50);
            }
            booted = (GameMain) Display.getDisplay(MainMidlet.instance).getCurrent();
            screen = Image.createImage(240, 320);
        }
        return booted;
    }

    /**
     * A new GameMain of the running MIDlet on fresh record stores, past the network prompt
     * ("no"), with the main menu loaded. It is never shown, so its own loop stays idle and only
     * frame() runs it.
     */
    public static GameMain newGame() throws Exception {
        boot();
        String[] stores = RecordStore.listRecordStores();
        for (int i = 0; stores != null && i < stores.length; ++i) {
            RecordStore.deleteRecordStore(stores[i]);
        }
        set(GameSettings.class, null, "instance", null);
        GameMain game = new GameMain(MainMidlet.instance);
        game.keyPressed(-7);
        frames(game, 12);
        return game;
    }

    /** One pass of GameMain.run's loop body: the held key, update, then paint. */
    public static void frame(GameMain game) {
        if (game.keyCode != 0) {
            screen(game).handleInput();
        }
        screen(game).update();
        Graphics g = screen.getGraphics();
        game.paint(g);
    }

    public static void frames(GameMain game, int n) {
        for (int i = 0; i < n; ++i) {
            frame(game);
        }
    }

    /** n battle ticks (250 ms each), one a frame: the battle clock is set half a tick past the next. */
    public static void ticks(GameMain game, int n) {
        for (int i = 0; i < n; ++i) {
            long next = intField(game.gameCanvas, "tick") + 1;
            set(GameCanvas.class, game.gameCanvas, "startTime", Long.valueOf(System.currentTimeMillis() - next * 250 - 125));
            frame(game);
        }
    }

    /** Presses a key and runs one frame, so the current screen acts on it. */
    public static void press(GameMain game, int key) {
        game.keyPressed(key);
        frame(game);
    }

    /** Moves the highlight down `steps` rows, then presses fire. */
    public static void choose(GameMain game, int steps) {
        for (int i = 0; i < steps; ++i) {
            press(game, -2);
        }
        press(game, -5);
    }

    public static GameScreen screen(GameMain game) {
        return (GameScreen) field(game, "currentScreen");
    }

    public static Object field(Object owner, String name) {
        try {
            Field f = find(owner.getClass(), name);
            return f.get(owner);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static int intField(Object owner, String name) {
        return ((Integer) field(owner, name)).intValue();
    }

    public static void set(Class type, Object owner, String name, Object value) {
        try {
            find(type, name).set(owner, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static Field find(Class type, String name) throws NoSuchFieldException {
        for (Class c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new NoSuchFieldException(name);
    }
}
