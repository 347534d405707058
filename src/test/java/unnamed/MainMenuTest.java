/*
 * Checks the main menu: start-up and loading, scrolling, settings, help and about text, and the
 * exit and more-games questions. Each test builds a menu through TestHost, presses keys one frame
 * at a time and reads private fields by reflection. The menu's page is its state field, with 2 for
 * the list. Rows are reached with TestHost.choose, which steps down from wherever the highlight
 * was left, so later choices are relative to earlier ones.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import main.MainMidlet;
import org.junit.Test;

public class MainMenuTest {

    private static GameMain menu() throws Exception {
        GameMain game = TestHost.newGame();
        assertTrue(TestHost.screen(game) instanceof MainMenuScreen);
        return game;
    }

    /**
     * The state values are 2 for the list, 3 for settings, 4 for help, 5 for about, 6 and 7 for
     * the exit questions and 8 for more games, as the tests below reach them.
     */
    private static int menuState(GameMain game) {
        return TestHost.intField(TestHost.screen(game), "state");
    }

    @Test
    public void startShowsPromptThenLoadsMainMenu() throws Exception {
        GameMain shown = TestHost.boot();
        assertSame(shown, Display.getDisplay(MainMidlet.instance).getCurrent());
        // A second GameMain writes six records and starts the network prompt's task; right soft
        // answers no and stops it.
        GameMain game = new GameMain(MainMidlet.instance);
        assertEquals(6, RecordWriter.getRecordCount("mapInfor"));
        assertTrue(TaskRunner.active);
        game.keyPressed(-7);
        assertFalse(TaskRunner.active);
        MainMenuScreen screen = (MainMenuScreen) TestHost.screen(game);
        // Five frames take the loading progress to 10. Six more finish loading and show the list
        // (state 2) on the same screen object.
        TestHost.frames(game, 5);
        assertEquals(10, TestHost.intField(Renderer.getInstance(), "progress"));
        TestHost.frames(game, 6);
        assertEquals(2, menuState(game));
        assertSame(screen, TestHost.screen(game));
    }

    @Test
    public void upAndDownScrollTheSixRowWindow() throws Exception {
        GameMain game = menu();
        MainMenuScreen screen = (MainMenuScreen) TestHost.screen(game);
        // Nine rows, six visible: six downs put index 6 just below the window, so the offset
        // becomes 6 - 5 = 1.
        for (int i = 0; i < 6; ++i) {
            TestHost.press(game, -2);
        }
        assertEquals(6, TestHost.intField(screen, "selectedIndex"));
        assertEquals(1, TestHost.intField(screen, "scrollOffset"));
        // 56 moves down like -2: index 8, offset 8 - 5 = 3, the last window.
        TestHost.press(game, 56);
        TestHost.press(game, 56);
        assertEquals(3, TestHost.intField(screen, "scrollOffset"));
        // Down on the last row wraps to row 0 and the window back to the top; 50 moves up and
        // wraps from row 0 to row 8, offset 3.
        TestHost.press(game, -2);
        assertEquals(0, TestHost.intField(screen, "selectedIndex"));
        assertEquals(0, TestHost.intField(screen, "scrollOffset"));
        TestHost.press(game, 50);
        assertEquals(8, TestHost.intField(screen, "selectedIndex"));
        assertEquals(3, TestHost.intField(screen, "scrollOffset"));
    }

    @Test
    public void initialiseRewritesRecordsAndConfirms() throws Exception {
        GameMain game = menu();
        // Both records are changed first, so the reset below is seen to rewrite them.
        RecordWriter.write("mapInfor", 3, new byte[]{0, 1, 1, 1, -1, -1, -1, -1, -1});
        RecordWriter.write("mapInfor", 6, new byte[]{1, 1});
        // Row 5 opens settings (state 3). Fire on its first row resets records 3, 4 and 6 and
        // shows a dialog, which right soft closes without leaving settings.
        TestHost.choose(game, 5);
        assertEquals(3, menuState(game));
        TestHost.press(game, -5);
        assertArrayEquals(new byte[]{0, -1, -1, -1, -1, -1, -1, -1, -1}, RecordWriter.read("mapInfor", 3, 0, 0));
        assertEquals(15, RecordWriter.read("mapInfor", 4, 0, 0)[7]);
        assertArrayEquals(new byte[33], RecordWriter.read("mapInfor", 6, 0, 0));
        Dialog dialog = (Dialog) TestHost.field(TestHost.screen(game), "dialog");
        assertTrue(dialog.isVisible());
        TestHost.press(game, -7);
        assertFalse(dialog.isVisible());
        assertEquals(3, menuState(game));
    }

    @Test
    public void soundSettingIsSavedAndReadBackAtNextStart() throws Exception {
        GameMain game = menu();
        assertTrue(GameSettings.getInstance().soundOn);
        TestHost.choose(game, 5);
        // Settings' second row toggles sound on each fire. Clearing the GameSettings singleton
        // forces a reload, which still reads off.
        TestHost.press(game, -2);
        TestHost.press(game, -5);
        assertFalse(GameSettings.getInstance().soundOn);
        TestHost.set(GameSettings.class, null, "instance", null);
        assertFalse(GameSettings.getInstance().soundOn);
        TestHost.press(game, -5);
        assertTrue(GameSettings.getInstance().soundOn);
    }

    @Test
    public void helpAndAboutScrollTheirTextAndRightSoftKeyReturns() throws Exception {
        GameMain game = menu();
        MainMenuScreen screen = (MainMenuScreen) TestHost.screen(game);
        String[] scrolls = {"introScroll", "infoScroll"};
        String[] lines = {"introLines", "infoLines"};
        for (int p = 0; p < 2; ++p) {
            // Row 6 opens help (state 4). After right soft the highlight is still on row 6, so one
            // more step reaches about on row 7 (state 5).
            TestHost.choose(game, p == 0 ? 6 : 1);
            assertEquals(4 + p, menuState(game));
            assertTrue(((String[]) TestHost.field(screen, lines[p])).length > 2);
            int y = ((int[]) TestHost.field(screen, scrolls[p]))[1];
            // The second scroll value drops by 6 over three frames, 2 a frame.
            TestHost.frames(game, 3);
            assertEquals(y - 6, ((int[]) TestHost.field(screen, scrolls[p]))[1]);
            TestHost.press(game, -7);
            assertEquals(2, menuState(game));
        }
    }

    @Test
    public void exitAsksAndRightSoftKeyCancels() throws Exception {
        GameMain game = menu();
        TestHost.choose(game, 8);
        assertEquals(6, menuState(game));
        TestHost.press(game, -7);
        assertEquals(2, menuState(game));
        // After right soft cancels, fire on the same row asks again. Left soft moves on to state
        // 7, where right soft sets quitting.
        TestHost.press(game, -5);
        TestHost.press(game, -6);
        assertEquals(7, menuState(game));
        TestHost.press(game, -7);
        assertTrue(((Boolean) TestHost.field(game, "quitting")).booleanValue());
    }

    @Test
    public void moreGamesAsksThenConfirmQuits() throws Exception {
        GameMain game = menu();
        // Row 4 asks about more games; once asked again, left soft quits at once.
        TestHost.choose(game, 4);
        assertEquals(8, menuState(game));
        TestHost.press(game, -7);
        assertEquals(2, menuState(game));
        TestHost.press(game, -5);
        TestHost.press(game, -6);
        assertTrue(((Boolean) TestHost.field(game, "quitting")).booleanValue());
    }

    @Test
    public void hideNotifyPausesUntilLeftSoftKeyOrTouch() throws Exception {
        GameMain game = menu();
        // While paused, fire is dropped (keyCode stays 0); only left soft or a touch resumes.
        game.hideNotify();
        game.keyPressed(-5);
        assertTrue(((Boolean) TestHost.field(game, "paused")).booleanValue());
        assertEquals(0, game.keyCode);
        game.keyPressed(-6);
        assertFalse(((Boolean) TestHost.field(game, "paused")).booleanValue());
        game.hideNotify();
        game.pointerPressed(10, 10);
        assertFalse(((Boolean) TestHost.field(game, "paused")).booleanValue());
    }
}
