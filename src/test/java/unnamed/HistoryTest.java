/*
 * Drives the history menu, reached from the main menu, and checks where each of its rows leads and
 * which chapters it lets the player start. Before opening the menu, each test writes record 3 of
 * the "mapInfor" store with one byte per chapter. The tests then step with down, up and fire, and
 * read the screen shown, SelectScreen.singleStage and the help screen's chapter.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HistoryTest {

    /** A new game on fresh records, record 3 set to cleared, then "history" in the main menu. */
    private static GameMain history(byte[] cleared) throws Exception {
        GameMain game = TestHost.newGame();
        // Written after newGame has loaded the menu, so these bytes replace the fresh records
        // before the history menu is opened.
        RecordWriter.write("mapInfor", 3, cleared);
        TestHost.press(game, -2);
        TestHost.press(game, -5);
        assertTrue(TestHost.screen(game) instanceof InfoScreen);
        return game;
    }

    private static void pressAll(GameMain game, int[] keys) {
        for (int i = 0; i < keys.length; ++i) {
            TestHost.press(game, keys[i]);
        }
    }

    @Test
    public void historyMenuLeadsToCampaignReplayShopAndMainMenu() throws Exception {
        GameMain game = history(new byte[]{0, -1, -1, -1, -1, -1, -1, -1, -1});
        TestHost.press(game, -5);
        assertTrue(TestHost.screen(game) instanceof SelectScreen);
        TestHost.press(game, -7);
        pressAll(game, new int[]{-2, -5});
        assertTrue(TestHost.screen(game) instanceof MapScreen);
        TestHost.press(game, -7);
        // Back from MapScreen, one press of 56 and fire reach the shop; right soft from the shop
        // and one down step then reach the row that returns to the main menu.
        pressAll(game, new int[]{56, -5});
        assertTrue(TestHost.screen(game) instanceof ShopScreen);
        pressAll(game, new int[]{-7, -2, -5});
        assertTrue(TestHost.screen(game) instanceof MainMenuScreen);
    }

    @Test
    public void campaignOpensAChapterOnceTheOneBeforeIsCleared() throws Exception {
        GameMain game = history(new byte[]{1, -1, -1, -1, -1, -1, -1, -1, -1});
        // Set true first, so the check below shows that starting a chapter from the campaign
        // resets it.
        SelectScreen.singleStage = true;
        pressAll(game, new int[]{-5, -2, -5});
        assertTrue(TestHost.screen(game) instanceof SelectScreen);
        // Down and fire on the next chapter (byte -1) leave SelectScreen showing; up and fire
        // start chapter 1, open because chapter 0's byte is 1.
        pressAll(game, new int[]{-1, -5});
        assertTrue(TestHost.screen(game) instanceof HelpScreen);
        assertFalse(SelectScreen.singleStage);
        assertEquals(1, TestHost.intField(game.helpScreen, "chapter"));
    }

    @Test
    public void mapReplaysOnlyClearedChaptersAsSingleStage() throws Exception {
        GameMain game = history(new byte[]{1, 0, 1, -1, -1, -1, -1, -1, -1});
        // One down step on the map lands on chapter 2: chapter 1's byte is 0 rather than 1, so
        // only chapters 0 and 2 count as cleared.
        pressAll(game, new int[]{-2, -5, -2, -5});
        assertTrue(TestHost.screen(game) instanceof HelpScreen);
        assertTrue(SelectScreen.singleStage);
        assertEquals(2, TestHost.intField(game.helpScreen, "chapter"));
    }
}
