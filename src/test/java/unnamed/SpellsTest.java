/*
 * Checks spells and upgrades end to end: buying them in the shop with PlayerData.honor, saving the
 * profile, then casting in a battle. Honor is set directly before the shop is shown. The battle
 * helper loads a chapter on the same game and forces the playing state. The tests then press key
 * 48 to cast and read the canvas's spells, cooldowns and enemies. Shop rows are reached with
 * choose, which steps down from the row left highlighted.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import main.MainMidlet;
import org.junit.Test;

public class SpellsTest {

    /** A new game with `honor` to spend, in the shop (screen 6). */
    private static GameMain shop(int honor) throws Exception {
        GameMain game = TestHost.newGame();
        PlayerData.honor = honor;
        game.switchScreen(6);
        TestHost.frame(game);
        return game;
    }

    /** Loads chapter `chapter` as HelpScreen does (switchScreen 7) and stands in the battle. */
    private static GameCanvas battle(GameMain game, int chapter) {
        game.gameCanvas.chapter = chapter;
        game.switchScreen(7);
        // State 100 is loading; frames stop after 60, so a load that never ends fails the test
        // instead of hanging, and state 1 is then forced.
        for (int i = 0; i < 60 && TestHost.intField(game.gameCanvas, "state") == 100; i++) {
            TestHost.frame(game);
        }
        game.gameCanvas.setState(1);
        return game.gameCanvas;
    }

    private static InfoPage[] spells(GameCanvas canvas) {
        return (InfoPage[]) TestHost.field(canvas, "spells");
    }

    @Test
    public void shopSpendsHonorOnLevelsAndSpellsThenBackToHistory() throws Exception {
        GameMain game = shop(100);
        // Fire on row 0 buys a power level for 15: 100 - 15 = 85. Row 3 then buys a spell for 20:
        // 85 - 20 = 65.
        TestHost.press(game, -5);
        assertEquals(1, PlayerData.powerLevel);
        assertEquals(85, PlayerData.honor);
        TestHost.choose(game, 3);
        assertEquals(1, game.shopScreen.spells.length);
        assertEquals("飞机轰炸", game.shopScreen.spells[0].getName());
        assertEquals(65, PlayerData.honor);
        TestHost.press(game, -7);
        assertTrue(TestHost.screen(game) instanceof InfoScreen);
    }

    @Test
    public void shopRefusesWhatHonorCannotPay() throws Exception {
        GameMain game = shop(15);
        // Row 10's spell costs more than 15, so nothing is bought and no honor is taken.
        TestHost.choose(game, 10);
        assertEquals(0, game.shopScreen.spells.length);
        assertEquals(15, PlayerData.honor);
    }

    @Test
    public void profileIsSavedAndLoadedAtStart() throws Exception {
        GameMain game = shop(100);
        // Row 1 buys a rate level for 15, and row 4, three steps on, a spell for 30. Zeroing the
        // fields and building a new GameMain shows both were saved: 100 - 15 - 30 = 55.
        TestHost.choose(game, 1);
        TestHost.choose(game, 3);
        PlayerData.honor = 0;
        PlayerData.rateLevel = 0;
        GameMain restarted = new GameMain(MainMidlet.instance);
        assertEquals(1, PlayerData.rateLevel);
        assertEquals(100 - 15 - 30, PlayerData.honor);
        assertEquals("严寒", restarted.shopScreen.spells[0].getName());
    }

    @Test
    public void castAppliesEffectThenCoolsDownAndRestartGivesFreshSpells() throws Exception {
        GameMain game = shop(40);
        TestHost.choose(game, 9);
        GameCanvas canvas = battle(game, 2);
        // Base hp is lowered so that casting row 9's spell is seen to refill it; the cast also
        // starts a cooldown of 60.
        TestHost.set(GameCanvas.class, canvas, "baseHp", Integer.valueOf(3));
        TestHost.press(game, 48);
        assertEquals(PlayerData.baseHp, TestHost.intField(canvas, "baseHp"));
        assertEquals(60, spells(canvas)[0].getCooldown());
        // Pause menu item 5, restart, answered yes.
        TestHost.press(game, -6);
        for (int i = 0; i < 5; i++) {
            TestHost.press(game, -2);
        }
        TestHost.press(game, -5);
        TestHost.press(game, -6);
        // The same canvas is reused, but after the restart its spells field holds spells with no
        // cooldown.
        battle(game, 2);
        assertEquals(0, spells(canvas)[0].getCooldown());
    }

    @Test
    public void singleTargetStrikeWaitsForAnEnemy() throws Exception {
        GameMain game = shop(100);
        TestHost.choose(game, 10);
        GameCanvas canvas = battle(game, 2);
        // With no enemy the strike is not spent and the cooldown stays 0. Once a 10-hp enemy
        // exists, the same key hits it and starts a cooldown of 45.
        TestHost.press(game, 48);
        assertEquals(0, spells(canvas)[0].getCooldown());
        Enemy enemy = new Enemy(canvas, new Rect(0, 0, 20, 20), 10, 1, 1, 0);
        canvas.enemies.add(enemy);
        TestHost.press(game, 48);
        assertTrue(enemy.hp < 10);
        assertEquals(45, spells(canvas)[0].getCooldown());
    }

    @Test
    public void timedSpellEndsAfterItsDuration() throws Exception {
        GameMain game = shop(30);
        TestHost.choose(game, 4);
        battle(game, 2);
        GameCanvas canvas = BattleTest.start(game);
        Enemy enemy = new Enemy(canvas, new Rect(0, 0, 20, 20), 10, 1, 1, 0);
        canvas.enemies.add(enemy);
        TestHost.press(game, 48);
        assertEquals(true, enemy.frozen);
        // Twenty ticks of 250 ms are 5 s on the battle clock; by then the freeze has ended and the
        // cooldown reads 35.
        TestHost.ticks(game, 20);
        assertEquals(false, enemy.frozen);
        assertEquals(35, spells(canvas)[0].getCooldown());
    }

    @Test
    public void spellInfoPageBrowsesSpellsAndGoesBack() throws Exception {
        GameMain game = shop(100);
        // Rows 3 and 4 buy two spells for 20 and 30, so the info page has two to browse.
        TestHost.choose(game, 3);
        TestHost.choose(game, 1);
        GameCanvas canvas = battle(game, 2);
        // Left soft opens the pause menu, and two downs and fire open the spell page (state 13).
        // There, down moves to the second spell and right soft goes to state 4.
        TestHost.press(game, -6);
        TestHost.press(game, -2);
        TestHost.press(game, -2);
        TestHost.press(game, -5);
        assertEquals(13, TestHost.intField(canvas, "state"));
        TestHost.press(game, -2);
        assertEquals(1, TestHost.intField(canvas, "spellsIndex"));
        TestHost.press(game, -7);
        assertEquals(4, TestHost.intField(canvas, "state"));
    }
}
