/*
 * Drives whole battles through GameMain and checks them by reading GameCanvas fields by
 * reflection: the state number, money, towers, enemies, goals and the tutorial's event index. Each
 * test builds a fresh game, reaches the battle with battle (story screen, then loading), usually
 * goes on with start (the opening talk), then acts with raw key codes, frames and quarter-second
 * ticks. The helpers chain in that order, and shop, moveTo and build assume the battle state with
 * no dialog open. Several tests skip play by writing private fields such as baseHp, running,
 * stageIndex or spawnedCount just before the next tick.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The battle (GameCanvas) driven through GameMain: keys, frames, and quarter-second game ticks.
 * Chapter 2's map: entrance at row 1 left of column 0, path down column 4 and along rows 4, 7
 * and 9 to the exit at (9, 9); the cursor starts on ground at (5, 5), path at (5, 4), rock at (1, 5).
 * Chapter 2 offers towers 0-4 and 6.
 */
public class BattleTest {

    /**
     * States as the tests rely on them: 100 loading, 1 battle, 2 conversation, 3 shop, 4 pause
     * menu, 5 placing a tower, 6 tower menu, 9 shop loading, 10 mission panel, 11 lost, 12 rewards
     * after a win, 14 credits.
     */
    private static int state(GameCanvas c) {
        return TestHost.intField(c, "state");
    }

    /**
     * Tests check isVisible on it to choose between closing the dialog with -7 and moving on with
     * -5.
     */
    private static Dialog dialog(GameCanvas c) {
        return (Dialog) TestHost.field(c, "dialog");
    }

    /**
     * Only meaningful in state 5: true when the cursor's tile would accept the tower being placed.
     */
    private static boolean canPlace(GameCanvas c) {
        return ((Boolean) TestHost.field(c, "canPlace")).booleanValue();
    }

    /**
     * Writes a private field declared on GameCanvas; int and boolean values go in boxed.
     */
    private static void set(GameCanvas c, String name, Object value) {
        TestHost.set(GameCanvas.class, c, name, value);
    }

    /** Opens chapter's story as the select screen does, leaves it with a key and loads the level. */
    private static GameMain battle(int chapter) throws Exception {
        GameMain game = TestHost.newGame();
        // The story text is set first because screen 9 is the help screen showing this chapter's
        // story.
        game.helpScreen.setStory(chapter, TextMetrics.storyTexts[chapter]);
        game.switchScreen(9);
        // One fire key leaves the story; six frames are enough for the loading steps to reach
        // state 1.
        TestHost.press(game, -5);
        TestHost.frames(game, 6);
        assertEquals(1, state(game.gameCanvas));
        return game;
    }

    /** Starts the battle, reads the opening conversation and closes the mission panel after it. */
    static GameCanvas start(GameMain game) {
        GameCanvas c = game.gameCanvas;
        // Fire in state 1 starts the battle, and one game tick moves it into the opening
        // conversation, state 2.
        TestHost.press(game, -5);
        TestHost.ticks(game, 1);
        assertEquals(2, state(c));
        talk(game);
        return c;
    }

    /** Reads the conversation, closing any dialog and the mission panel, until the battle state. */
    private static void talk(GameMain game) {
        GameCanvas c = game.gameCanvas;
        // -7 closes a visible dialog or the mission panel (state 10), -5 advances a line; the
        // bound of 40 presses stops a stuck talk from looping forever, and the assertion then
        // fails.
        for (int i = 0; i < 40 && (state(c) == 2 || state(c) == 10); ++i) {
            TestHost.press(game, dialog(c).isVisible() || state(c) == 10 ? -7 : -5);
        }
        assertEquals(1, state(c));
    }

    /** Runs the loading frames until the battle state. */
    private static void load(GameMain game) {
        // At most seven frames, stopping as soon as state 1 is reached, so callers need not know
        // how many loading steps are left.
        for (int i = 0; i < 7 && state(game.gameCanvas) != 1; ++i) {
            TestHost.frame(game);
        }
        assertEquals(1, state(game.gameCanvas));
    }

    /** The newest enemy of the running wave reaches the exit at (9, 9) with one base HP left. */
    private static void escapeWithLastHp(GameMain game) {
        GameCanvas c = game.gameCanvas;
        // One tick first so the running wave has at least one enemy for the lookup below.
        TestHost.ticks(game, 1);
        set(c, "baseHp", Integer.valueOf(1));
        Enemy enemy = (Enemy) c.enemies.get(c.enemies.size() - 1);
        // On the exit tile the enemy escapes within the following frames; with one base HP left
        // that escape ends the battle in state 11.
        enemy.col = 9;
        enemy.row = 9;
        TestHost.frames(game, 16);
        assertEquals(11, state(c));
    }

    private static void moveTo(GameMain game, int col, int row) {
        GameCanvas c = game.gameCanvas;
        // Each loop compares the cursor's tile, its pixel position divided by tileSize, with the
        // target and presses one way until they match: -4 raises the column, -3 lowers it, -2
        // raises the row, -1 lowers it. Every press must move the cursor a tile, so the target has
        // to lie on the map.
        while (c.frameX / GameCanvas.tileSize < col) {
            TestHost.press(game, -4);
        }
        while (c.frameX / GameCanvas.tileSize > col) {
            TestHost.press(game, -3);
        }
        while (c.frameY / GameCanvas.tileSize < row) {
            TestHost.press(game, -2);
        }
        while (c.frameY / GameCanvas.tileSize > row) {
            TestHost.press(game, -1);
        }
    }

    /** Right soft key, the shop's loading steps, then the highlight moved to tower type. */
    private static void shop(GameMain game, int type) {
        // The right soft key opens the shop in state 9; five frames finish its loading and leave
        // state 3.
        TestHost.press(game, -7);
        assertEquals(9, state(game.gameCanvas));
        TestHost.frames(game, 5);
        assertEquals(3, state(game.gameCanvas));
        // Each right press moves the highlight to the next offered tower, so type must be offered
        // in this chapter or the loop never ends.
        while (TestHost.intField(game.gameCanvas, "selectedTower") != type) {
            TestHost.press(game, -4);
        }
    }

    private static Tower build(GameMain game, int type, int col, int row) {
        shop(game, type);
        // Fire buys the highlighted tower and enters placing; a second fire after moving places
        // it.
        TestHost.press(game, -5);
        moveTo(game, col, row);
        TestHost.press(game, -5);
        // Looked up by the tile's top-left pixel; null means the placement was refused.
        return game.gameCanvas.towerAt(col * GameCanvas.tileSize, row * GameCanvas.tileSize);
    }

    @Test
    public void tutorialFromMainMenuRunsItsFirstSteps() throws Exception {
        GameMain game = TestHost.newGame();
        // On the main menu, fire opens the help screen and a second fire starts chapter 0 in
        // loading state 100.
        TestHost.press(game, -5);
        assertTrue(TestHost.screen(game) instanceof HelpScreen);
        TestHost.press(game, -5);
        GameCanvas c = game.gameCanvas;
        assertSame(c, TestHost.screen(game));
        assertEquals(0, c.chapter);
        assertEquals(100, state(c));
        TestHost.frames(game, 6);
        assertTrue(c.tutorialMode);
        start(game);
        // When the tutorial's opening talk ends, its event index is already 8.
        assertEquals(8, c.eventIndex);
        shop(game, 1);
        TestHost.press(game, -5);
        // Buying tower 1 here only brings a dialog; after it is closed, one left press moves the
        // highlight to tower 0 and fire enters placing on a tile that is refused.
        assertTrue(dialog(c).isVisible());
        TestHost.press(game, -7);
        TestHost.press(game, -3);
        TestHost.press(game, -5);
        assertEquals(5, state(c));
        assertFalse(canPlace(c));
        moveTo(game, 7, 6);
        assertTrue(canPlace(c));
        int money = c.money;
        int[] cost = c.towerTypes[0].stats[TowerType.COST];
        // Placing charges the level-0 cost, and the tutorial then waits for the first upgrade
        // while needsM1891Upgrade is set.
        TestHost.press(game, -5);
        assertEquals(money - cost[0], c.money);
        assertTrue(c.needsM1891Upgrade);
        // Fire on the new tower opens its menu, state 6; the next fire pays the level-1 cost.
        TestHost.press(game, -5);
        assertEquals(6, state(c));
        TestHost.press(game, -5);
        assertEquals(money - cost[0] - cost[1], c.money);
        // Twelve ticks let the upgrade finish, which clears the flag and opens the next
        // conversation.
        TestHost.ticks(game, 12);
        assertEquals(2, state(c));
        assertFalse(c.needsM1891Upgrade);
        // One more fire ends the tutorial, and the next tick spawns the first enemy.
        TestHost.press(game, -5);
        assertFalse(c.tutorialMode);
        TestHost.ticks(game, 1);
        assertEquals(1, c.enemies.size());
    }

    /** Chapter 1's radar and sniper steps, then wave 1 and the bombing step: key 0 hits every enemy on the map. */
    @Test
    public void chapterOneTutorialBombingHitsEveryEnemyOnTheMap() throws Exception {
        GameMain game = battle(1);
        GameCanvas c = start(game);
        assertEquals(6, c.eventIndex);
        // A radar (tower 4) at (4, 4), then tower 0 at (3, 4), each followed by the talk that step
        // opens.
        build(game, 4, 4, 4);
        talk(game);
        build(game, 0, 3, 4);
        talk(game);
        assertFalse(c.tutorialMode);
        // Up to 2000 ticks let wave 1 play out; the canvas leaves state 1 for the next
        // conversation with stageIndex at 1.
        for (int i = 0; i < 2000 && state(c) == 1; ++i) {
            TestHost.ticks(game, 1);
        }
        assertEquals(1, c.stageIndex);
        talk(game);
        assertEquals(10, c.eventIndex);
        int[] hp = new int[c.enemies.size()];
        for (int i = 0; i < hp.length; ++i) {
            hp[i] = ((Enemy) c.enemies.get(i)).hp;
        }
        // Key code 48 is the 0 key; each enemy loses a third of its maxHp, rounded down, so maxHp
        // 100 costs 33.
        TestHost.press(game, 48);
        for (int i = 0; i < hp.length; ++i) {
            Enemy enemy = (Enemy) c.enemies.get(i);
            assertEquals(hp[i] - enemy.maxHp / 3, enemy.hp);
        }
        // The battle keeps running after the spell, and spell 0 reports a cooldown of 30.
        assertTrue(((Boolean) TestHost.field(c, "running")).booleanValue());
        assertEquals(30, ((InfoPage[]) TestHost.field(c, "spells"))[0].getCooldown());
    }

    @Test
    public void shopBuysWithEnoughMoneyAndRefusesWithout() throws Exception {
        GameMain game = battle(2);
        GameCanvas c = start(game);
        // Chapter 2 opens with 100 money.
        assertEquals(100, c.money);
        Tower tower = build(game, 0, 6, 5);
        assertNotNull(tower);
        assertEquals(100 - c.towerTypes[0].stats[TowerType.COST][0], c.money);
        // With only 20 money, buying tower 2 brings a dialog and the canvas stays in the shop.
        c.money = 20;
        shop(game, 2);
        TestHost.press(game, -5);
        assertTrue(dialog(c).isVisible());
        assertEquals(3, state(c));
        // From tower 2, three right presses pass 3 and 4 and land on 6, as chapter 2 offers no
        // tower 5.
        TestHost.press(game, -7);
        for (int i = 0; i < 3; ++i) {
            TestHost.press(game, -4);
        }
        assertEquals(6, TestHost.intField(c, "selectedTower"));
    }

    @Test
    public void placementOnlyOnFreeGround() throws Exception {
        GameMain game = battle(2);
        GameCanvas c = start(game);
        shop(game, 0);
        TestHost.press(game, -5);
        // (5, 4) is path: refused, and fire there keeps state 5 and builds nothing.
        moveTo(game, 5, 4);
        assertFalse(canPlace(c));
        TestHost.press(game, -5);
        assertEquals(5, state(c));
        assertEquals(0, c.towers.size());
        moveTo(game, 1, 5);
        assertFalse(canPlace(c));
        moveTo(game, 5, 5);
        TestHost.press(game, -5);
        assertEquals(1, c.towers.size());
        // The cursor is still on the tile just built on, so placing again starts refused.
        shop(game, 0);
        TestHost.press(game, -5);
        assertFalse(canPlace(c));
    }

    @Test
    public void upgradeChargesWaitsThenRaisesStats() throws Exception {
        GameMain game = battle(2);
        GameCanvas c = start(game);
        Tower tower = build(game, 0, 5, 5);
        int money = c.money;
        // Fire on the tower opens its menu; a second fire starts the upgrade and charges cost[1]
        // at once.
        TestHost.press(game, -5);
        assertEquals(6, state(c));
        TestHost.press(game, -5);
        assertTrue(tower.upgrading);
        assertEquals(money - c.towerTypes[0].stats[TowerType.COST][1], c.money);
        TestHost.press(game, -5);
        // Fire while the upgrade runs only brings a dialog; -7 closes it and a second -7 leaves
        // the menu.
        TestHost.press(game, -5);
        assertTrue(dialog(c).isVisible());
        TestHost.press(game, -7);
        TestHost.press(game, -7);
        // Twelve ticks finish the upgrade: level 1, with range taken from the RANGE row at column
        // 1.
        TestHost.ticks(game, 12);
        assertFalse(tower.upgrading);
        assertEquals(1, tower.level);
        assertEquals(c.towerTypes[0].stats[TowerType.RANGE][1], tower.range);
        // With no money the next upgrade attempt shows a dialog and does not start.
        c.money = 0;
        TestHost.press(game, -5);
        TestHost.press(game, -5);
        assertTrue(dialog(c).isVisible());
        assertFalse(tower.upgrading);
    }

    @Test
    public void sellRefundsHalfOfAllPaidAfterConfirm() throws Exception {
        GameMain game = battle(2);
        GameCanvas c = start(game);
        Tower tower = build(game, 0, 5, 5);
        // Level forced to 1 so two costs count as paid: the refund is (cost[0] + cost[1]) / 2,
        // e.g. costs 30 and 20 give 25.
        tower.level = 1;
        int money = c.money;
        TestHost.press(game, -5);
        // Left soft key in the tower menu asks to sell; a second left soft key confirms, removes
        // the tower and returns to state 1.
        TestHost.press(game, -6);
        assertTrue(dialog(c).isVisible());
        TestHost.press(game, -6);
        int[] cost = c.towerTypes[0].stats[TowerType.COST];
        assertEquals(money + (cost[0] + cost[1]) / 2, c.money);
        assertEquals(0, c.towers.size());
        assertEquals(1, state(c));
    }

    @Test
    public void wavesSpawnAtTheEntranceKillsPayAndEscapesCostBaseHp() throws Exception {
        GameMain game = battle(2);
        GameCanvas c = start(game);
        build(game, 0, 1, 2);
        // The first tick spawns an enemy left of column 0 heading direction 1 and centred on row
        // 1: y = tileSize + tileSize / 2.
        TestHost.ticks(game, 1);
        Enemy enemy = (Enemy) c.enemies.get(0);
        assertEquals(1, enemy.direction);
        assertEquals(GameCanvas.tileSize + GameCanvas.tileSize / 2, enemy.getY());
        assertTrue(enemy.getX() < 0);
        // At hp 1 the next shot kills it: dying is set and its bounty paid at once, and six more
        // frames take it off the list.
        enemy.hp = 1;
        int money = c.money;
        TestHost.ticks(game, 1);
        TestHost.frames(game, 4);
        assertTrue(enemy.dying);
        assertEquals(money + enemy.bounty, c.money);
        TestHost.frames(game, 6);
        assertFalse(c.enemies.contains(enemy));
        // Three ticks spawn more; the newest is put on the exit and one frame marks it escaped,
        // costing 1 of the 10 base HP.
        TestHost.ticks(game, 3);
        Enemy next = (Enemy) c.enemies.get(c.enemies.size() - 1);
        next.col = 9;
        next.row = 9;
        TestHost.frame(game);
        assertTrue(next.escaped);
        assertEquals(9, TestHost.intField(c, "baseHp"));
    }

    @Test
    public void losingOpensTheLoseMenuWhoseItemsRestartOrLeave() throws Exception {
        GameMain game = battle(2);
        GameCanvas c = start(game);
        escapeWithLastHp(game);
        // Fire on the first lose item restarts: state 100, then loading leaves no enemies and 10
        // base HP.
        TestHost.press(game, -5);
        assertEquals(100, state(c));
        load(game);
        assertEquals(0, c.enemies.size());
        assertEquals(10, TestHost.intField(c, "baseHp"));
        start(game);
        escapeWithLastHp(game);
        // Two downs reach the leaving item; fire asks and the left soft key confirms, ending on
        // the main menu.
        TestHost.press(game, -2);
        TestHost.press(game, -2);
        TestHost.press(game, -5);
        TestHost.press(game, -6);
        assertTrue(TestHost.screen(game) instanceof MainMenuScreen);
    }

    @Test
    public void checkpointAfterWaveFiveIsWhereTheLoseMenuResumes() throws Exception {
        GameMain game = battle(2);
        GameCanvas c = start(game);
        // Lost in wave 5, before the first checkpoint: resume restarts the level.
        c.stageIndex = 5;
        escapeWithLastHp(game);
        TestHost.press(game, -5);
        load(game);
        assertEquals(0, c.stageIndex);
        start(game);
        // Wave 5 with no enemies left and all 8 spawned: one tick moves to wave 6 and saves a
        // checkpoint holding the money of that moment, 77.
        c.stageIndex = 5;
        c.enemies.clear();
        set(c, "spawnedCount", Integer.valueOf(8));
        c.money = 77;
        TestHost.ticks(game, 1);
        assertEquals(6, c.stageIndex);
        // Money and goalFlag1 change after the checkpoint, so the resumed values 77 and true can
        // only come from it.
        c.money = 5;
        set(c, "goalFlag1", Boolean.FALSE);
        escapeWithLastHp(game);
        TestHost.press(game, -5);
        load(game);
        assertEquals(5, c.stageIndex);
        assertEquals(77, c.money);
        assertTrue(((Boolean) TestHost.field(c, "goalFlag1")).booleanValue());
    }

    /** Chapter 1 cleared with no scout through: the mission panel, then the rewards and the win menu. */
    @Test
    public void winningTicksGoalsWritesRecordsAndOffersTheScore() throws Exception {
        // Cleared so the win runs as a chapter of the campaign, not as a single challenge battle.
        SelectScreen.singleStage = false;
        GameMain game = battle(1);
        GameCanvas c = game.gameCanvas;
        // With the tutorial off, running on and stageIndex 11, one tick ends chapter 1 in the
        // mission panel, state 10, with both goals met.
        c.tutorialMode = false;
        set(c, "running", Boolean.TRUE);
        c.stageIndex = 11;
        TestHost.ticks(game, 1);
        assertEquals(10, state(c));
        assertTrue(c.goalMet[0]);
        assertTrue(c.goalMet[1]);
        // Closing the panel, the next tick reaches the rewards, state 12, after the mapInfor
        // records are written.
        TestHost.press(game, -7);
        TestHost.ticks(game, 1);
        assertEquals(12, state(c));
        assertEquals(1, RecordWriter.read("mapInfor", 3, 0, 0)[1]);
        assertEquals(1, RecordWriter.read("mapInfor", 4, 0, 0)[21]);
        assertEquals(1, RecordWriter.read("mapInfor", 6, 0, 0)[3]);
        // Four ticks open the score prompt; the no answer (-7) closes it and zeroes the score.
        TestHost.ticks(game, 4);
        assertTrue(TaskRunner.active);
        assertTrue(GameCanvas.scoreOf(c) > 0);
        TestHost.press(game, -7);
        assertFalse(TaskRunner.active);
        assertEquals(0, GameCanvas.scoreOf(c));
        // Eight frames, then fire, lead from the win menu to the select screen.
        TestHost.frames(game, 8);
        TestHost.press(game, -5);
        assertTrue(TestHost.screen(game) instanceof SelectScreen);
    }

    /** Winning the tutorial ticks its side mission, and a replay starts with it ticked. */
    @Test
    public void tutorialSideMissionIsTickedAndKeptForAReplay() throws Exception {
        GameMain game = battle(0);
        GameCanvas c = game.gameCanvas;
        // Money at the first start, to compare with the replay below.
        int money = c.money;
        c.tutorialMode = false;
        set(c, "running", Boolean.TRUE);
        c.stageIndex = 11;
        TestHost.ticks(game, 1);
        assertTrue(c.goalMet[1]);
        TestHost.press(game, -7);
        TestHost.ticks(game, 1);
        // The win writes 1 at slot 0 of mapInfor record 6.
        assertEquals(1, RecordWriter.read("mapInfor", 6, 0, 0)[0]);
        // Replaying chapter 0 reads that record back: the side mission starts ticked and money
        // opens 5 higher.
        game.switchScreen(9);
        TestHost.press(game, -5);
        TestHost.frames(game, 6);
        assertTrue(c.goalMet[1]);
        assertEquals(money + 5, c.money);
    }

    @Test
    public void pauseMenuItemsAndTheirConfirmDialogs() throws Exception {
        GameMain game = battle(2);
        GameCanvas c = start(game);
        build(game, 0, 5, 5);
        // Left soft key opens the pause menu, state 4; five frames finish its loading.
        TestHost.press(game, -6);
        assertEquals(4, state(c));
        TestHost.frames(game, 5);
        // Three downs reach the sound item; each fire flips soundOn in the shared GameSettings.
        for (int i = 0; i < 3; ++i) {
            TestHost.press(game, -2);
        }
        TestHost.press(game, -5);
        assertFalse(GameSettings.getInstance().soundOn);
        TestHost.press(game, -5);
        assertTrue(GameSettings.getInstance().soundOn);
        // One item up, fire gives state 13, which -7 leaves.
        TestHost.press(game, -1);
        TestHost.press(game, -5);
        assertEquals(13, state(c));
        TestHost.press(game, -7);
        // One more up and fire shows the mission panel, state 10; -7 there returns straight to the
        // battle, state 1.
        TestHost.press(game, -1);
        TestHost.press(game, -5);
        assertEquals(10, state(c));
        TestHost.press(game, -7);
        assertEquals(1, state(c));
        TestHost.press(game, -6);
        for (int i = 0; i < 3; ++i) {
            TestHost.press(game, -2);
        }
        TestHost.press(game, -5);
        // This item asks first; -7 declines and nothing happens.
        assertTrue(dialog(c).isVisible());
        TestHost.press(game, -7);
        // Down, fire and -7 on the next item leave the pause menu open in state 4.
        TestHost.press(game, -2);
        TestHost.press(game, -5);
        TestHost.press(game, -7);
        assertEquals(4, state(c));
        // Fire and the left soft key confirm a restart: loading rebuilds the level with no towers
        // and 100 money.
        TestHost.press(game, -5);
        TestHost.press(game, -6);
        assertEquals(100, state(c));
        load(game);
        assertEquals(0, c.towers.size());
        assertEquals(100, c.money);
        // Reopened, one up, fire and the left soft key leave for the main menu.
        TestHost.press(game, -6);
        TestHost.press(game, -1);
        TestHost.press(game, -5);
        TestHost.press(game, -6);
        assertTrue(TestHost.screen(game) instanceof MainMenuScreen);
    }

    @Test
    public void afterChapterEightTheCreditsScrollBackToTheMainMenu() throws Exception {
        GameMain game = battle(8);
        GameCanvas c = game.gameCanvas;
        set(c, "running", Boolean.TRUE);
        // stageIndex 14 ends chapter 8 on the next tick; closing the panel, the next tick gives
        // state 14, the credits.
        c.stageIndex = 14;
        TestHost.ticks(game, 1);
        TestHost.press(game, -7);
        TestHost.ticks(game, 1);
        assertEquals(14, state(c));
        // Up to 1000 frames until the canvas is no longer shown; then the main menu is current and
        // record 3 holds 1 at slot 8.
        for (int i = 0; i < 1000 && TestHost.screen(game) == c; ++i) {
            TestHost.frame(game);
        }
        assertTrue(TestHost.screen(game) instanceof MainMenuScreen);
        assertEquals(1, RecordWriter.read("mapInfor", 3, 0, 0)[8]);
    }

    @Test
    public void splashHurtsOthersWithinItsRadiusOnly() throws Exception {
        GameCanvas c = battle(2).gameCanvas;
        // Tower type 2 is built directly, without the shop, to call splashDamage by hand.
        Tower tower = new Tower(c, new Rect(100, 100, 20, 20), c.towerTypes[2]);
        Enemy centre = new Enemy(c, new Rect(50, 50), 500, 40, 5, 0);
        Enemy near = new Enemy(c, new Rect(70, 70), 500, 40, 5, 0);
        Enemy far = new Enemy(c, new Rect(80, 80), 500, 40, 5, 0);
        c.enemies.add(centre);
        c.enemies.add(near);
        c.enemies.add(far);
        // The enemy hit directly is spared; others within 30 px lose the type-2 power times
        // damageFactors[0] / 100. (70, 70) lies about 28.3 px from (50, 50) and is hurt; (80, 80),
        // about 42.4 px away, is not.
        tower.splashDamage(centre, 30);
        assertEquals(500, centre.hp);
        assertEquals(500 - c.towerTypes[2].stats[0][0] * c.towerTypes[2].damageFactors[0] / 100, near.hp);
        assertEquals(500, far.hp);
    }

    @Test
    public void shieldedScoutsAreOnlyTargetedWhileARadarHoldsThem() throws Exception {
        GameCanvas c = battle(2).gameCanvas;
        Tower rifle = new Tower(c, new Rect(100, 100, 20, 20), c.towerTypes[0]);
        // Built with last argument 7, the enemy starts marked, so the rifle's first target slot
        // stays null.
        Enemy scout = new Enemy(c, new Rect(110, 110), 500, 40, 5, 7);
        c.enemies.add(scout);
        assertTrue(scout.marked);
        rifle.selectTargets();
        assertNull(((Layer) TestHost.field(rifle, "targets")).get(0));
        // A radar (tower 4) beside it picks the scout, and its update clears marked; only then
        // does the rifle take it.
        Tower radar = new Tower(c, new Rect(120, 100, 20, 20), c.towerTypes[4]);
        radar.selectTargets();
        radar.update();
        assertFalse(scout.marked);
        rifle.selectTargets();
        assertSame(scout, ((Layer) TestHost.field(rifle, "targets")).get(0));
    }

    /** A two-target tower fills its list from every enemy in range, passing the marked scout by. */
    @Test
    public void multiTargetTowerTakesEnemiesInRangeButNotMarkedOnes() throws Exception {
        GameCanvas c = battle(2).gameCanvas;
        Tower rockets = new Tower(c, new Rect(100, 100, 20, 20), c.towerTypes[6]);
        Enemy near = new Enemy(c, new Rect(110, 110), 500, 40, 5, 0);
        Enemy second = new Enemy(c, new Rect(120, 120), 500, 40, 5, 0);
        // The enemy at (300, 300) is out of range and the one at (115, 115) is marked, so the two
        // slots get near and second in list order.
        c.enemies.add(new Enemy(c, new Rect(300, 300), 500, 40, 5, 0));
        c.enemies.add(near);
        c.enemies.add(new Enemy(c, new Rect(115, 115), 500, 40, 5, 7));
        c.enemies.add(second);
        rockets.selectTargets();
        Layer targets = (Layer) TestHost.field(rockets, "targets");
        assertSame(near, targets.get(0));
        assertSame(second, targets.get(1));
    }

    @Test
    public void boughtPowerRaisesEveryLevelOfEveryTower() throws Exception {
        GameMain game = battle(2);
        // Cloned so the reload below cannot change the baseline.
        int[] base = (int[]) game.gameCanvas.towerTypes[8].stats[0].clone();
        // powerLevel is static and read while loading; finally resets it so later tests load base
        // stats.
        PlayerData.powerLevel = 1;
        try {
            game.switchScreen(9);
            TestHost.press(game, -5);
            TestHost.frames(game, 6);
        } finally {
            PlayerData.powerLevel = 0;
        }
        int[] raised = game.gameCanvas.towerTypes[8].stats[0];
        for (int j = 0; j < base.length; ++j) {
            // Each level gains upgradeTable[0][1] percent, rounded down: base 40 at 10 percent
            // gives 44.
            assertEquals(base[j] + base[j] * PlayerData.upgradeTable[0][1] / 100, raised[j]);
        }
    }

    @Test
    public void waveGoesOnWhenItsEnemiesDiedBeforeTheNextSpawn() throws Exception {
        GameMain game = battle(2);
        GameCanvas c = start(game);
        TestHost.ticks(game, 1);
        // Clearing the list with waveSize forced to 8 mimics a wave whose enemies died before the
        // rest spawned; the next tick still spawns, leaving one enemy and spawnedCount 2.
        c.enemies.clear();
        set(c, "waveSize", Integer.valueOf(8));
        TestHost.ticks(game, 1);
        assertEquals(1, c.enemies.size());
        assertEquals(2, TestHost.intField(c, "spawnedCount"));
    }
}
