/*
 * Runs a tower-defence battle as a state machine held in the state field, which setState changes
 * after loading that state's images. The host calls update repeatedly (a quarter-second tick for
 * spawning and targeting, a per-second slowTick for upgrades, burning, tactics and score, and step
 * for movement), handleInput for host.keyCode, and paint. State 100 loads the chapter's .stage
 * file in phases into the map, the tower and unit tables and the wave list. Battle state 1 spawns
 * each wave, walks enemies along road tiles to the exits and lets tower bullets hit them, ending
 * in the win, lose or ending screen. Dialog answers return through onResult.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Passed as `this` to Dialog.show and showConfirm, so the dialog reports each answer back through
 * onResult with the id given to show. TextMetrics supplies the missionTexts used for the goal
 * lists.
 */
public final class GameCanvas implements GameScreen, TextMetrics, Tickable {
    /**
     * Unit definitions read by loadUnits from the unit file the stage names. drawWaveIcons maps
     * each wave's unitType to a category: 0, 1 and 2 choose manImage, tankImage or flyImage, or
     * their boss variants for waves of three or fewer units.
     */
    public UnitType[] unitTypes;
    /**
     * Tower definitions read by loadTowers, with the PlayerData bonuses already added to every
     * level's power, rate and range. stats[row][level] holds the per-level values, and column 0
     * belongs to a newly built tower. Indexes 4 to 8 unlock by chapter in nextTowerIndex.
     */
    public TowerType[] towerTypes;
    /**
     * One StageInfo per wave, in file order. stageIndex walks through it, and clearing the last
     * entry finishes the chapter in finishStage.
     */
    private StageInfo[] stages;
    /**
     * Raised once per step call. Blinking highlights use its parity or its value modulo 3 or 6,
     * and the cursor image switches frames every four counts.
     */
    private int frameCounter;
    /**
     * Loading phase 0 to 5 of loadLevelStep while in state 100. paint turns it into a progress bar
     * of maxProgress / 5 per phase, so phase 3 shows three fifths.
     */
    private int animPhase;
    /**
     * Counts the frames of the tower-shop loading sequence in state 9. paint uses it for the width
     * of the loading bar.
     */
    private int shopLoadStep;
    /**
     * Quarter seconds since startTime, computed in update as elapsed milliseconds / 250. It is
     * also the clock that enemies' frozenUntil, slowUntil and burnUntil are compared with, so
     * castSpell's value of 100000 is reached only about 25000 seconds after startTime.
     */
    public int tick;
    /**
     * Tick value seen on the previous update. Per-tick work runs only when tick has moved on,
     * however often update is called.
     */
    private int lastTick;
    /**
     * Zero until the first update stamps the current time. No code here resets it, so tick keeps
     * counting across levels.
     */
    private long startTime;
    /**
     * Current screen: 1 battle, 2 conversation, 3 tower shop, 4 pause menu, 5 tower placement, 6
     * upgrade and sell panel, 7 map only, 9 shop loading, 10 mission goals, 11 lose, 12 win, 13
     * tactic info, 14 ending, 100 level loading. Any other value paints a plain fill. Change it
     * only through setState, so that each state's images get loaded.
     */
    private int state;
    /**
     * Highlighted row in the win and lose menus of states 11 and 12, set to 0 by setState on
     * entry. The pause menu keeps its row in menuIndex instead.
     */
    private int pauseMenuIndex;
    /**
     * Modal message box. While it is visible it receives keys before any state handler and is
     * painted over every state.
     */
    private Dialog dialog;
    public Random rng = new Random();
    /**
     * Holds the towers layer and then the enemies layer, so drawWorld paints both with one call.
     * effects is kept outside it and drawn after the cursor, which is why moveCamera translates
     * the two separately.
     */
    private Layer rootLayer;
    /**
     * Enemy sprites of the current wave, appended by spawnEnemy in spawn order. The last entry is
     * therefore the newest enemy, and spawnEnemy uses it for its spacing check at the entrance.
     */
    public Layer enemies;
    /**
     * Bullet sprites, each tied to the tower that fired it. moveBullets moves them, and drawWorld
     * casts each one to Bullet to paint it.
     */
    public Layer effects;
    /**
     * Placed Tower sprites. Its selection marks the tower under the cursor, which towerAt and the
     * arrow keys keep up to date.
     */
    public Layer towers;
    /**
     * Owner that supplies keyCode, the shop screen with its tactics and honor icon type, and
     * switchScreen for leaving this screen.
     */
    public GameMain host;
    /**
     * Row-major map of mapRows × mapCols cells. Bits 10 to 15 pick the ground tile, bits 4 to 9
     * the overlay tile and bits 0 to 3 the terrain: 4 marks an entrance, 5 an exit, 1 a road for
     * turning enemies, and 0 or 3 a buildable cell. Null means no stage is loaded, which makes
     * loadLevelStep read one.
     */
    private short[] mapTiles;
    /**
     * Camera offset in pixels, added to map coordinates to get screen coordinates. moveCamera
     * accepts only values at or below zero, so the map only scrolls left or up from its origin.
     */
    public int camX;
    public int camY;
    /**
     * Map size in tiles, from the stage file. Together with tileSize it bounds the cursor and the
     * camera.
     */
    public int mapCols;
    public int mapRows;
    /**
     * Cursor cell in map pixels; the key handlers move it in whole tiles. loadStage centres it, so
     * with tileSize 24 it starts at 240 / 24 / 2 * 24 = 120 and 270 / 24 / 2 * 24 = 120.
     */
    public int frameX;
    public int frameY;
    /**
     * Tile positions of up to five entrances, filled from index 0 by loadStage and moved one tile
     * outside the map edge. drawWorld stops at the first pair that is still 0, 0.
     */
    private int[] spawnRows = new int[5];
    private int[] spawnCols = new int[5];
    /**
     * Tile positions of up to five exits, the cells with terrain 5. An enemy whose tile matches
     * one of these pairs has escaped.
     */
    private int[] exitRows = new int[5];
    private int[] exitCols = new int[5];
    /**
     * Frame of the win or lose screen animation, 0 to 15. setState zeroes it on entering state 11
     * or 12, and step raises it.
     */
    private int transitionFrame;
    /**
     * Opening frame of the pause menu, 0 to 5. setState zeroes it on entering state 4, and only
     * frame 5 draws the items.
     */
    private int menuAnim;
    private Image tileImage;
    private Image overlayTileImage;
    private Image numberImage;        // 金钱数字
    private Image hpNumberImage;
    private Image cursorImage;        // 构建界面光标
    private Image entranceArrowImage;
    private Image menuWordImage;
    private Image arrowImage;
    private Image mjPortrait;
    private Image sjPortrait;
    private Image djPortrait;
    private Image blPortrait;
    private Image xmPortrait;
    private Image towerLevelImage;
    private Image towerSellImage;
    private Image iconMImage;
    private Image iconSImage;
    private Image selectTowerImage;   // 塔选择界面选择框
    private Image moneyImage;
    private Image winImage;           // 胜利
    private Image loseImage;          // 失败
    private Image endingImage;
    /**
     * Credits text wrapped to 230 pixels when state 14 loads. It is null until then, and
     * drawEnding draws nothing while it or endingImage is null.
     */
    private String[] endingLines;
    /**
     * True once the player starts the waves. Battle movement, spawning, tactic timers and upgrade
     * timers run only while it is set, and the soft key labels depend on it.
     */
    private boolean running;
    /**
     * Set to -1 when a new wave starts. update counts it down once per tick and zeroes it after it
     * passes -32, so it stays negative for about eight seconds. Checkpoints save and restore it.
     */
    private int bannerTimer;
    private int savedBannerTimer;
    /**
     * Campaign chapter. It names the stage file /<chapter>.stage and selects the music, the
     * tutorial scripts (chapters 0 and 1), the unlocked towers and the goals. Values above 20 skip
     * the goal arrays in loadStage and the goal panel in the pause menu.
     */
    public int chapter = 0;
    public int stageIndex;
    /**
     * Enemies of the current wave spawned so far. The wave counts as cleared when no enemy is left
     * and this count has reached waveSize.
     */
    private int spawnedCount;
    private int savedSpawnedCount;
    /**
     * Player funds. Set from the stage file, paid out for towers, passed through
     * DrawUtil.addPercent with 5 for each cleared wave, and part of the win score.
     */
    public int money;
    /**
     * Base hit points. Each escaped enemy removes its wave's damage, and at 0 the lose screen
     * opens. maxBaseHp caps the healing tactics.
     */
    private int baseHp;
    private int maxBaseHp;
    /**
     * Set on the first battle tick outside tutorialMode. Wave 0 only counts as cleared once it is
     * true.
     */
    private boolean stageStarted;
    private Image towerArrowImage;
    private Image addMoneyImage;      // +（金钱增加）
    /**
     * Sprite sheets indexed like towerTypes. loadTowerSprites fills them for unlocked towers only,
     * so locked indexes stay null.
     */
    private SpriteSheet[] towerSprites;
    /**
     * Packed frame data for each tower, built in loadTowerSprites as first value << 16 plus second
     * value. In state 3, update uses its length minus one as the cycle length of selectFrame.
     */
    private int[][] towerFrameCounts;
    /**
     * Index into towerTypes of the tower highlighted in the shop and built in placement. It only
     * moves through nextTowerIndex, so it stays on an unlocked tower.
     */
    private int selectedTower;
    /**
     * Slot 0 to 4 of the shop strip that holds selectedTower. Towers after it fill the slots to
     * its right, and towers before it the slots to its left.
     */
    private int towerScroll;
    /**
     * Animation frame of the highlighted tower in the shop: tick modulo the cycle length.
     */
    private int selectFrame;
    /**
     * Recomputed by canBuildHere after every cursor move in placement. The fire key builds only
     * while it is true.
     */
    private boolean canPlace;         // 是否可建造
    /**
     * Tower shown in the upgrade panel, taken from the selection when the fire key is pressed on a
     * tower. Selling it completes in onResult.
     */
    private Tower selectedUnit;
    /**
     * Row of the pause menu. It wraps from the last of the seven items to the first and back.
     */
    private int menuIndex;            // 菜单索引
    private Image checkboxImage;      // 勾选框
    private Image bottomBarImage;
    private Image panelImage;         // 面板
    private Image flyImage;           // 战机
    private Image manImage;           // 步兵
    private Image tankImage;          // 坦克
    private Image bossTankImage;
    private Image bossPlaneImage;
    private Image bossSoldierImage;
    /**
     * Tactics available in this battle: none in chapter 0, one fixed entry in chapter 1, and the
     * array of host.shopScreen.spells in later chapters. In those chapters the reference is shared
     * with the shop rather than copied.
     */
    private InfoPage[] spells;
    /**
     * Conversation file shown in state 2, reset to -1 by resetLevel. startConversation ignores a
     * request for the id already set, so checkConversation can ask for it on every tick.
     */
    private int conversationId = -1;
    /**
     * Step within the current conversation script; conversationKey advances it. In chapters 0 and
     * 1 it also selects which tutorial restriction, highlighted cell and hint text apply.
     */
    public int eventIndex;
    /**
     * Current tactic in spells. In battle, * and # move it with wraparound; on the info page the
     * up and down keys move it without wraparound.
     */
    private int spellsIndex;
    private String conversationText;  // 对话文本
    private String currentLine;       // 当前对话条目
    /**
     * Text before the first colon of the current conversation line. drawPortrait and the text
     * position depend on how it ends.
     */
    private String speakerName;
    /**
     * True when the current line, as last drawn, runs past the two-row box. While it is set, a key
     * press does not fetch the next line.
     */
    private boolean lineFinished;
    /**
     * Stage index whose goal panel was last opened by showStageIntro. resetLevel sets it to -1, so
     * each index opens the panel once.
     */
    private int introStage = -1;
    /**
     * Graphics of the paint in progress. drawWorld hands it to each tactic's drawEffect.
     */
    private Graphics currentGraphics;
    /**
     * Direction of the running scroll in the goal panel: -1 moves the text up, 1 moves it down, 0
     * is idle. drawHintPanel clears it after two lines.
     */
    private int scrollDir;
    /**
     * Vertical shift of the goal text in pixels: 0 at the top and negative after scrolling down.
     */
    private int scrollOffset;
    private int saveMsgX = 240;
    /**
     * Pixels scrolled in the current scroll step. When it reaches two line heights, the step ends.
     */
    private int scrollTimer;
    /**
     * Set by drawHintPanel when the last text row ends inside the 228-pixel clip. hintKey refuses
     * to scroll further down while it is true.
     */
    private boolean textFits;
    /**
     * Set by saveCheckpoint. drawWorld then scrolls a saved-message text across the bottom and
     * clears the flag once the text has left the screen.
     */
    private boolean savedMsgShown;
    private boolean[] hintDone;       // 提示完成标志
    public boolean[] goalMet;
    /**
     * Goal whose tick mark is being animated. drawCheckbox points it at the first goal that is met
     * but not yet marked.
     */
    private int hintIndex;
    private int hintAnim;             // 动画计数器（0-10）
    /**
     * Scripted tutorial step in progress. updateBattle neither clears nor spawns waves while it is
     * set, and in chapters 0 and 1 drawWorld shows hint texts and highlighted cells based on it.
     */
    public boolean tutorialMode;
    /**
     * Panel sprite sheets for the upgrade panel and the shop. They load on entering state 6 and
     * during shop loading, and release frees them.
     */
    private SpriteSheet upgradeSprite;
    private SpriteSheet buySprite;
    /**
     * Tactic names, built when state 13 opens. The array is sized by host.shopScreen.spellSlots.
     */
    private String[] spellNames;
    /**
     * Win menu rows. When SelectScreen.singleStage is set the first row is hidden, and winMenuKey
     * shifts the index by one to skip it.
     */
    private static final String[] winMenuItems = {"\u4e0b\u4e00\u6218\u5f79", "\u91cd\u65b0\u5f00\u59cb",
            "\u8fd4\u56de\u83dc\u5355"};
    /**
     * Lose menu rows. The width of the first item also sets the width of the pause menu box.
     */
    private static final String[] loseMenuItems = {"\u4ece\u5b58\u50a8\u70b9\u5f00\u59cb", "\u91cd\u65b0\u5f00\u59cb",
            "\u8fd4\u56de\u83dc\u5355"};
    /**
     * Pause menu rows, in the order selectPauseItem handles them. Row 3 is drawn from the sound
     * setting instead of its own text.
     */
    private static final String[] pauseMenuItems = {"\u7ee7\u7eed\u6e38\u620f", "\u4efb\u52a1\u63d0\u793a",
            "\u6218\u672f\u4ecb\u7ecd", "\u8bbe\u7f6e", "\u5e2e\u52a9", "\u91cd\u65b0\u5f00\u59cb",
            "\u8fd4\u56de\u4e3b\u83dc\u5355"};
    /**
     * Static flag that updateBattle clears each time a wave is finished.
     */
    public static boolean waveFlag;
    /**
     * Screen position of the enemy picked for the single-target tactic, copied when the tactic is
     * cast. It starts at the screen centre.
     */
    public int[] targetXY = {120, 160};
    private int targetIndex;          // 目标索引
    /**
     * Static flag that lets the next upgrade start without the money check. upgradeKey clears it
     * after use.
     */
    public static boolean upgradeConfirmed;
    /**
     * Raised once per slowTick, about once a second, and reset by resetLevel. The win score
     * rewards its distance from 600.
     */
    private int elapsedTicks;         // 经过的滴答数
    /**
     * goalFlag1 to goalFlag5 start true on each resetLevel. moveEnemies clears one when the
     * chapter's watched kind of enemy escapes, and checkGoals turns those still true into met
     * goals.
     */
    private boolean goalFlag1;
    private boolean goalFlag2;
    private boolean goalFlag3;
    private boolean goalFlag4;
    private boolean goalFlag5 = true;
    /**
     * Enemy count of the current wave. It is set to 0 while a tutorial step holds the wave back.
     */
    private int waveSize;
    /**
     * Checkpoint copy of the towers, one entry per tower: type data, level, position without the
     * camera offset, and size. restoreCheckpoint rebuilds the towers from these arrays.
     */
    private TowerType[] savedTowerTypes;
    private int[] savedTowerLevels;
    private int[][] savedTowerOffsets;
    private int[][] savedTowerSizes;
    /**
     * First wave shown in the wave strip. It trails stageIndex while the strip slides, and
     * checkpoints save it.
     */
    private int bottomScroll;
    private int savedBottomScroll;
    /**
     * Its x slides from 106 down to 88, one icon width of 18 pixels, before bottomScroll catches
     * up and x jumps back.
     */
    private int[] iconPos = {106, 7};      // 底部滚动图标坐标
    /**
     * Radius of the range circle being drawn. The arrow keys reset it to 0, so the circle grows
     * again for the next tower.
     */
    private int rangeRadius = 0;
    /**
     * Set when the lose menu resumes from a checkpoint. loadLevelStep resets the level in phase 0,
     * restores the checkpoint in phase 5, and then clears the flag.
     */
    private boolean resumePending;
    /**
     * While either flag is set, the shop soft key and the fire key on empty ground show a message
     * instead of opening the shop. placeTower sets the flags and resetLevel clears them.
     */
    public boolean needsM1891Upgrade = false; // 需要升级M1891-30
    public boolean needsA19Upgrade = false;   // 需要升级A-19
    /**
     * Top of the first credits row. It starts one font height above the bottom edge and moves up 2
     * pixels per drawEnding call.
     */
    private int creditsY = 320 - DrawUtil.fontHeight;
    /**
     * Static flag set when the help text is opened from the pause menu.
     */
    public static boolean introShown = false;
    /**
     * Seconds spent in the battle state, counted in slowTick and reset with the level.
     */
    private int battleTicks;
    /**
     * Makes slowTick compute and show the win score only once per level.
     */
    private boolean scoreShown = false;
    /**
     * Win score, read and cleared through scoreOf and clearScore.
     */
    private int score = 0;
    /**
     * Checkpoint copies of the battle counters, written by saveCheckpoint and read back by
     * restoreCheckpoint.
     */
    private int savedEventIndex;
    private int savedMoney;
    private int savedStageIndex;
    private int savedChapter;
    private int savedBaseHp;
    /**
     * Tile sheet widths in tiles and the tile size in pixels, set by loadStage. tileSize is the
     * ground sheet width divided by its column count, for example 192 / 8 = 24. They are static so
     * that the static movement helpers can use them.
     */
    private static int tileCols;
    private static int overlayTileCols;
    public static int tileSize;

    /**
     * Builds the layers before calling resetLevel, because resetLevel clears them. It then enters
     * state 100, so the first update starts loading the chapter held in chapter.
     */
    public GameCanvas(GameMain host) {
        this.host = host;
        dialog = new Dialog();
        rootLayer = new Layer(2);
        towers = new Layer();
        rootLayer.add(towers);
        enemies = new Layer();
        rootLayer.add(enemies);
        effects = new Layer();
        resetLevel();
        setState(100);
    }

    /**
     * Draws the current state. Most states first draw the map and HUD through drawWorld and then
     * their own panel; the dialog is drawn last so it covers everything.
     */
    public final void paint(Graphics graphics) {
        this.currentGraphics = graphics;
        graphics.setFont(DrawUtil.font);
        switch (state) {
            case 1:
                drawWorld(currentGraphics);
                break;
            case 2:
                drawWorld(currentGraphics);
                drawConversation(currentGraphics, conversationId, eventIndex);
                break;
            case 3:
                drawWorld(currentGraphics);
                drawTowerSelectPanel(currentGraphics);
                break;
            case 4:
                drawWorld(currentGraphics);
                drawPauseMenu(graphics);
                break;
            case 5:
                drawWorld(currentGraphics);
                drawPlacementPanel(currentGraphics);
                drawStatusBar(currentGraphics);
                drawWaveIcons(currentGraphics);
                break;
            case 6:
                drawWorld(currentGraphics);
                drawUpgradePanel(currentGraphics);
                break;
            case 7:
                drawWorld(currentGraphics);
                break;
            case 9:
                // The shop loading bar grows 10 pixels on each side per step from the screen
                // centre: step 2 spans x 100 to 140.
                graphics.setColor(0);
                graphics.fillRect(120 - shopLoadStep * 10, 160, shopLoadStep * 20, 1);
                break;
            case 10:
                drawWorld(currentGraphics);
                drawHintPanel(graphics);
                break;
            case 11:
                drawWorld(currentGraphics);
                drawResult(graphics, 0);
                break;
            case 12:
                drawWorld(currentGraphics);
                drawResult(graphics, 1);
                break;
            case 13:
                drawSpellInfo(currentGraphics);
                break;
            case 14:
                drawEnding(currentGraphics);
                break;
            case 100:
                // Loading screen progress: phase 2 shows two fifths of Renderer.maxProgress.
                Renderer.getInstance().setProgress(Renderer.maxProgress / 5 * animPhase);
                Renderer.getInstance().paint(currentGraphics);
                break;
            default:
                currentGraphics.setColor(6724095);
                currentGraphics.fillRect(0, 0, 240, 320);
                DrawUtil.log("draw nothing");
                break;
        }
        if (dialog != null && dialog.isVisible()) {
            dialog.paint(currentGraphics);
        }
    }

    /**
     * Shows line `line` of conversation file `id` with its speaker's portrait. The file is read
     * once, and a line is parsed only when currentLine is null, which conversationKey arranges
     * before each new line.
     */
    private void drawConversation(Graphics graphics, int id, int line) {
        if (conversationText == null) {
            conversationText = readText("/conversation/conversation" + id + ".txt");
        }
        if (currentLine == null) {
            int start = 0;
            int end = 0;
            int count = 0;
            for (; start < conversationText.length(); start = end + 2) {
                end = conversationText.indexOf("\r", start);
                if (count >= line) {
                    break;
                }
                count++;
            }
            // 对话已结束
            if (start >= end) {
                // Past the last line, or at a line without \r, indexOf yields -1, so start >= end.
                // Then wave 0 shows the goal panel, a stage whose first goal is met goes to the
                // win screen, and otherwise the battle resumes.
                if (stageIndex == 0) {
                    showStageIntro(stageIndex);
                    return;
                }
                if (goalMet[0]) {
                    setState(12);
                    return;
                }
                setState(1);
                return;
            }
            currentLine = conversationText.substring(start, end);
            // Splits at the first colon: the speaker is the text before it, the spoken text what
            // follows it.
            speakerName = currentLine.substring(0, currentLine.indexOf(":"));
            currentLine = currentLine.substring(currentLine.indexOf(":") + 1);
        }
        graphics.setColor(5526612);
        graphics.fillRect(0, 240, 240, 50);
        graphics.setColor(30, 28, 33);
        graphics.drawRect(0, 240, 240, 50);
        graphics.setColor(102, 98, 98);
        graphics.drawRect(1, 241, 238, 48);
        // Two text rows fit above the box bottom at 290, with 3 pixels to spare.
        int textY = 290 - (DrawUtil.fontHeight << 1) - 3;
        int textX = 40;
        // The speaker whose portrait drawPortrait places on the right at x 200 gets text starting
        // at x 4, so the text begins left of that portrait.
        if (speakerName.endsWith("\u5fb7\u519b\u6307\u6325\u5b98")) {
            textX = 4;
        }
        drawPortrait(graphics, speakerName);
        graphics.setColor(16777215);
        // drawText's return plus DrawUtil.lineOffset is compared with two rows of fontHeight + 1
        // to tell whether the text overflows the box. + binds tighter than << and >, so the right
        // side is (fontHeight + 1) * 2.
        lineFinished = DrawUtil.drawText(graphics, textX, textY, 196, DrawUtil.fontHeight << 1, currentLine)
                + DrawUtil.lineOffset > DrawUtil.fontHeight + 1 << 1;
        // Chapter 0 tutorial steps 2 to 5 show the soft key bar under the box, and step 6 blinks a
        // frame around it.
        if (chapter == 0 && eventIndex < 6 && eventIndex > 1) {
            drawSoftKeys(graphics, 30, 30, 11);
        }
        if (chapter == 0 && eventIndex == 6) {
            if (frameCounter % 2 == 0) {
                graphics.setColor(5548660);
            } else {
                graphics.setColor(16777215);
            }
            int[] rect = {0, 295, 240, 25};
            graphics.drawRect(rect[0], rect[1], rect[2], rect[3]);
        }
    }

    /**
     * Picks a portrait by the ending of the speaker name; the first match wins and blPortrait is
     * the fallback. Portraits are dropped when state 2 is left, hence the null check before
     * drawing top-left at y 232.
     */
    private void drawPortrait(Graphics graphics, String speaker) {
        int x = 4;
        Image portrait = blPortrait;
        if (speaker.endsWith("\u82cf\u519b\u6307\u6325\u5b98")) {
            portrait = sjPortrait;
        } else if (speaker.endsWith("\u5fb7\u519b\u6307\u6325\u5b98")) {
            portrait = djPortrait;
            x = 200;
        } else if (speaker.endsWith("\u76df\u519b\u6307\u6325\u5b98")) {
            portrait = mjPortrait;
        } else if (speaker.endsWith("\u6ce2\u519b\u6307\u6325\u5b98")) {
            portrait = blPortrait;
        } else if (speaker.endsWith("\u76df\u519b\u5973\u6307\u6325\u5b98")) {
            portrait = xmPortrait;
        }
        if (portrait != null) {
            graphics.drawImage(portrait, x, 232, 20);
        }
    }

    /**
     * Shop panel: the strip of unlocked towers, the highlighted tower's name centred at the top
     * (anchor 17 is top plus horizontal centre), and its level-one stats below.
     */
    private void drawTowerSelectPanel(Graphics graphics) {
        int[] spritePos = {5, 31};
        int[] stripRect = {8, 59, 223, 45};
        buySprite.drawAnimation(graphics, 0, 0, spritePos[0], spritePos[1]);
        graphics.setColor(24, 50, 36);
        graphics.fillRect(stripRect[0], stripRect[1], stripRect[2], stripRect[3]);
        graphics.setColor(0);
        graphics.drawRect(stripRect[0], stripRect[1], stripRect[2], stripRect[3]);
        drawTowerStrip(graphics, stripRect[1]);
        graphics.setColor(16777215);
        graphics.setFont(DrawUtil.font);
        graphics.drawString(towerTypes[selectedTower].name, 120, 37, 17);
        drawTowerStats(graphics, selectedTower);
        drawSoftKeys(graphics, 30, 3, 2);
    }

    /**
     * Shows column 0 of the stats table, the values of a newly built tower. Splash is a single
     * value per tower type.
     */
    private void drawTowerStats(Graphics graphics, int index) {
        int[] costPos = {95, 108};
        int[] powerPos = {33, 135};
        int[] ratePos = {131, 135};
        int[] rangePos = {33, 158};
        int[] splashPos = {131, 158};
        int[] descRect = {26, 187, 187, 75};
        graphics.drawImage(moneyImage, costPos[0], costPos[1], 20);
        graphics.setFont(DrawUtil.font);
        graphics.drawString("" + towerTypes[index].stats[TowerType.COST][0], costPos[0] + moneyImage.getWidth(),
                costPos[1], 20);
        graphics.drawString("\u5a01\u529b: " + towerTypes[index].stats[0][0], powerPos[0], powerPos[1], 20);
        graphics.drawString("\u5c04\u901f\uff1a" + towerTypes[index].stats[TowerType.RATE][0], ratePos[0],
                ratePos[1], 20);
        graphics.drawString("\u8303\u56f4\uff1a" + towerTypes[index].stats[TowerType.RANGE][0], rangePos[0],
                rangePos[1], 20);
        graphics.drawString("\u6e85\u5c04\uff1a" + towerTypes[index].splash, splashPos[0], splashPos[1], 20);
        DrawUtil.drawText(graphics, descRect[0], descRect[1], descRect[2], descRect[3],
                towerTypes[index].description);
    }

    /**
     * Places the ghost tower under the cursor with the same vertical shift drawWorld uses: 25
     * pixels for the top bar plus any space left below a short map. With 10 rows of 24 pixels and
     * camY 0, gap is 270 - 240 = 30, so the map starts at 55.
     */
    private void drawPlacementPanel(Graphics graphics) {
        int x = frameX + camX;
        int y = frameY + camY;
        int offsetY = 25;
        int gap = 270 - (camY + mapRows * tileSize);
        if (gap > 0) {
            offsetY = gap + 25;
        }
        graphics.translate(0, offsetY);
        // Green where canBuildHere allowed building, red elsewhere.
        if (canPlace) {
            graphics.setColor(5548660);
        } else {
            graphics.setColor(16746632);
        }
        graphics.fillRect(x, y, tileSize, tileSize);
        towerSprites[selectedTower].drawAnimation(graphics, 0, 0, x + tileSize / 2, y + tileSize / 2);
        drawCursor(graphics);
        graphics.translate(0, -offsetY);
        drawSoftKeys(graphics, 30, 3, 2);
    }

    /**
     * Applies tactic effect `spell` to the field; endSpell undoes the timed ones. Where a loop
     * meets an enemy with reachedBase set, it stops and leaves the later enemies in the layer
     * untouched.
     */
    public final void castSpell(int spell) {
        switch (spell) {
            // Calls damage with a third of each enemy's maximum, 30 for a 90-point enemy. The
            // tactic then sets running and returns to battle, unless the pause menu is open.
            case 0:
                {
                    Enemy enemy;
                    for (int i = 0; i < enemies.size() && !(enemy = (Enemy) enemies.get(i)).reachedBase; i++) {
                        enemy.damage(enemy.maxHp / 3, null);
                    }
                    if (state == 4) {
                        return;
                    }
                    setState(1);
                    running = true;
                    return;
                }
            case 1:
                // Freezes enemies until tick 100000, far beyond a level's length, so they stay
                // frozen until endSpell(1) clears the flag.
                for (int i = 0; i < enemies.size(); i++) {
                    Enemy enemy = (Enemy) enemies.get(i);
                    if (enemy.reachedBase) {
                        return;
                    }
                    enemy.frozenUntil = 100000;
                    enemy.frozen = true;
                }
                return;
            case 2:
                // Restores one hit point; at full health nothing happens.
                if (baseHp < maxBaseHp) {
                    baseHp++;
                    return;
                }
                break;
            case 3:
                // Clears reachedBase on every enemy.
                for (int i = 0; i < enemies.size(); i++) {
                    Enemy enemy = (Enemy) enemies.get(i);
                    if (enemy.reachedBase) {
                        enemy.reachedBase = false;
                    }
                }
                return;
            case 4:
                // Sets burning with no practical end. The cast itself deals a twentieth of each
                // maximum, 10 for 200, and slowTick deals the same again every second while
                // burning stays set.
                for (int i = 0; i < enemies.size(); i++) {
                    Enemy enemy = (Enemy) enemies.get(i);
                    if (enemy.reachedBase) {
                        return;
                    }
                    enemy.burning = true;
                    enemy.burnUntil = 100000;
                    enemy.damage(enemy.maxHp / 20, null);
                }
                return;
            case 5:
                DrawUtil.log("\u654c\u4eba\u89c1\u7d20");
                // Halves speed: advanceEnemy turns slowPercent 50 into moveInterval = baseInterval
                // * 100 / 50, twice as long between moves.
                for (int i = 0; i < enemies.size(); i++) {
                    Enemy enemy = (Enemy) enemies.get(i);
                    if (enemy.reachedBase) {
                        return;
                    }
                    enemy.slowed = true;
                    enemy.slowUntil = 100000;
                    enemy.slowPercent = 50;
                }
                return;
            case 6:
                // Heals ten hit points, capped at the maximum: with a maximum of 20 and 15 left,
                // the result is 20.
                if (baseHp <= maxBaseHp - 10) {
                    baseHp += 10;
                    return;
                }
                baseHp = maxBaseHp;
                return;
            case 7:
                {
                    // Hits the enemy chosen in battleKey. In a wave of three or fewer units, where
                    // battleKey always aims at the first enemy, it deals a quarter of the maximum;
                    // otherwise it deals the full maximum.
                    Enemy target = (Enemy) enemies.get(targetIndex);
                    if (stages[stageIndex].count <= 3) {
                        if (target != null) {
                            target.damage(target.maxHp * 25 / 100, null);
                            return;
                        }
                        break;
                    }
                    if (target != null) {
                        target.damage(target.maxHp, null);
                    }
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Reverses the timed tactics of castSpell. The freeze, burn and slow loops stop at the first
     * enemy with goalFlag set.
     */
    public final void endSpell(int spell) {
        switch (spell) {
            case 1:
                for (int i = 0; i < enemies.size(); i++) {
                    Enemy enemy = (Enemy) enemies.get(i);
                    if (enemy.goalFlag) {
                        return;
                    }
                    enemy.frozen = false;
                }
                return;
            // Sets reachedBase again on enemies with goalFlag, reversing tactic 3.
            case 3:
                for (int i = 0; i < enemies.size(); i++) {
                    Enemy enemy = (Enemy) enemies.get(i);
                    if (enemy.goalFlag) {
                        enemy.reachedBase = true;
                    }
                }
                return;
            case 4:
                for (int i = 0; i < enemies.size(); i++) {
                    Enemy enemy = (Enemy) enemies.get(i);
                    if (enemy.goalFlag) {
                        return;
                    }
                    enemy.burning = false;
                }
                return;
            case 5:
                {
                    Enemy enemy;
                    for (int i = 0; i < enemies.size() && !(enemy = (Enemy) enemies.get(i)).goalFlag; i++) {
                        enemy.slowed = false;
                        enemy.slowUntil = 0;
                        enemy.slowPercent = 0;
                        enemy.moveInterval = enemy.baseInterval;
                    }
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Draws the checkbox of goal `index` at the given y, with a tick for goals already animated.
     * It also advances the tick animation of the first goal that is met but not yet marked.
     */
    private void drawCheckbox(Graphics graphics, int x, int y, int index, int top, int bottom) {
        graphics.setColor(6505482);
        graphics.drawRect(201, y, 13, 13);
        graphics.drawRect(202, y + 1, 11, 11);
        graphics.setColor(15642407);
        graphics.drawRect(201, y, 12, 12);
        if (goalMet[index] && hintDone[index]) {
            graphics.drawImage(checkboxImage, 201, y, 20);
        }
        // Finds the first goal that is met but whose tick has not been drawn yet; later goals wait
        // until its animation ends.
        for (int i = 0; i < goalMet.length; i++) {
            if (!hintDone[i] && goalMet[i]) {
                hintIndex = i;
                break;
            }
        }
        // 新完成的目标播放打勾动画
        if (index == hintIndex && goalMet[index] && !hintDone[index]) {
            // The tick image holds ten frames side by side, and the drawn part widens by one frame
            // per call. With a 130-pixel image, each frame is 13 pixels and hintAnim 4 shows 52
            // pixels.
            int frameWidth = checkboxImage.getWidth() / 10;
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();
            // Draws only inside the panel band between y 30 and 302; the animation keeps counting
            // while scrolled out.
            if (y > 30 && y < 302) {
                DrawUtil.drawRegion(graphics, 201, y, checkboxImage, 0, 0, frameWidth * hintAnim,
                        checkboxImage.getHeight(), 20);
            }
            // Restores the clip read before drawing, so the caller's text clip holds afterwards.
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            // After ten calls the goal is marked done and the search moves on to the next goal.
            if (hintAnim < 10) {
                hintAnim++;
                return;
            }
            hintDone[index] = true;
            hintIndex++;
            hintAnim = 0;
        }
    }

    /**
     * The box width is the width of the first lose-menu item plus 2, centred by (240 - width - 2)
     * >> 1 since subtraction binds before the shift. Its height is 25 pixels per item, 175 for
     * seven items.
     */
    private void drawPauseMenu(Graphics graphics) {
        int[] rect = {240 - DrawUtil.font.stringWidth("\u4ece\u5b58\u50a8\u70b9\u5f00\u59cb") - 2 >> 1, 100,
                DrawUtil.font.stringWidth("\u4ece\u5b58\u50a8\u70b9\u5f00\u59cb") + 2, pauseMenuItems.length * 25};
        // menuAnim 1 draws a line, 2 to 4 grow the black box by thirds, and 5 draws the items; 0
        // draws nothing.
        switch (menuAnim) {
            case 1:
                graphics.setColor(0);
                graphics.fillRect(rect[0], rect[1], rect[2], 1);
                return;
            case 2:
            case 3:
            case 4:
                graphics.setColor(0);
                graphics.fillRect(rect[0], rect[1], rect[2], rect[3] * (menuAnim - 1) / 3);
                return;
            case 5:
                graphics.setColor(54, 54, 54);
                graphics.fillRect(rect[0], rect[1], rect[2], rect[3]);
                graphics.setColor(0);
                graphics.drawRect(rect[0], rect[1], rect[2], rect[3]);
                for (int i = 0; i < pauseMenuItems.length; i++) {
                    if (menuIndex == i) {
                        graphics.setColor(16777215);
                    } else {
                        graphics.setColor(255, 196, 0);
                    }
                    // Row 3 shows the current sound setting rather than its own label.
                    if (i == 3) {
                        if (GameSettings.getInstance().soundOn) {
                            graphics.drawString("\u97f3\u4e50\uff1a\u5f00", 120, rect[1] + 5 + i * 24, 17);
                        } else {
                            graphics.drawString("\u97f3\u4e50\uff1a\u5173", 120, rect[1] + 5 + i * 24, 17);
                        }
                    } else {
                        graphics.drawString(pauseMenuItems[i], 120, rect[1] + 5 + i * 24, 17);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Shows five tactic icons centred on spellsIndex at x 110, with two neighbours on each side at
     * 89 and 68 and at 131 and 152, wrapping round the list. With three tactics and index 0 the
     * left side shows tactics 2 and 1 and the right side 1 and 2; with a single tactic every slot
     * shows tactic 0.
     */
    private void drawSpellBar(Graphics graphics) {
        if (spells != null && spells.length != 0) {
            // Hidden in chapter 1 before its seventh event, and in other chapters until the battle
            // runs.
            if (chapter == 1 && eventIndex < 7) {
                return;
            }
            if (!running && chapter != 1) {
                return;
            }
            int[] leftArrow = {0, 0, 18, 17};
            int[] leftPos = {45, 298};
            int[] rightArrow = {19, 0, 18, 17};
            int[] rightPos = {175, 298};
            DrawUtil.drawRegion(graphics, leftPos[0], leftPos[1], panelImage, leftArrow[0], leftArrow[1], leftArrow[2],
                    leftArrow[3], 20);
            DrawUtil.drawRegion(graphics, rightPos[0], rightPos[1], panelImage, rightArrow[0], rightArrow[1],
                    rightArrow[2], rightArrow[3], 20);
            spells[spellsIndex].drawIcon(graphics, 110, leftPos[1]);
            if (spellsIndex - 1 < 0) {
                spells[spells.length - 1].drawIcon(graphics, 89, leftPos[1]);
            } else {
                spells[spellsIndex - 1].drawIcon(graphics, 89, leftPos[1]);
            }
            if (spellsIndex - 1 < 0) {
                if (spells.length - 2 >= 0) {
                    spells[spells.length - 2].drawIcon(graphics, 68, leftPos[1]);
                } else {
                    spells[spells.length - 1].drawIcon(graphics, 68, leftPos[1]);
                }
            } else if (spellsIndex - 2 < 0) {
                spells[spells.length - 1].drawIcon(graphics, 68, leftPos[1]);
            } else {
                spells[spellsIndex - 2].drawIcon(graphics, 68, leftPos[1]);
            }
            if (spellsIndex + 2 > spells.length) {
                spells[0].drawIcon(graphics, 131, leftPos[1]);
            } else {
                spells[spellsIndex + 1].drawIcon(graphics, 131, leftPos[1]);
            }
            if (spellsIndex + 2 > spells.length) {
                if (spells.length - 2 >= 0) {
                    spells[1].drawIcon(graphics, 152, leftPos[1]);
                } else {
                    spells[0].drawIcon(graphics, 152, leftPos[1]);
                }
            } else if (spellsIndex + 3 > spells.length) {
                spells[0].drawIcon(graphics, 152, leftPos[1]);
            } else {
                spells[spellsIndex + 2].drawIcon(graphics, 152, leftPos[1]);
            }
            // The button colours show whether the current tactic is ready (cooldown 0) or still
            // cooling down.
            if (spells[spellsIndex].getCooldown() == 0) {
                DrawUtil.drawButton(110, 299, 20, 20, graphics, 16777215, 5548660, 65280);
                return;
            }
            DrawUtil.drawButton(110, 299, 20, 20, graphics, 16777215, 11119017, 8421504);
        }
    }

    /**
     * Mission goal panel. It joins this chapter's goal texts with ##, wraps them to 180 pixels
     * inside a 194×228 clip, and draws a checkbox at the start of each goal.
     */
    private void drawHintPanel(Graphics graphics) {
        graphics.setColor(3677738);
        graphics.fillRect(10, 30, 220, 260);
        graphics.setColor(24, 23, 23);
        graphics.fillRect(12, 32, 216, 2);
        graphics.setColor(102, 96, 97);
        graphics.fillRect(12, 34, 216, 2);
        graphics.setColor(54, 54, 54);
        graphics.fillRect(12, 38, 216, 244);
        graphics.setColor(24, 23, 23);
        graphics.fillRect(12, 286, 216, 2);
        graphics.setColor(102, 96, 97);
        graphics.fillRect(12, 284, 216, 2);
        String text = "";
        for (int i = 0; i < TextMetrics.missionTexts[chapter].length; i++) {
            text = text + TextMetrics.missionTexts[chapter][i] + "##";
        }
        graphics.setClip(20, 50, 194, 228);
        int lineHeight = DrawUtil.fontHeight + 1;
        // A scroll step moves one line height per frame and stops after two, so each key press
        // scrolls two lines.
        if (scrollDir != 0) {
            scrollOffset += lineHeight * scrollDir;
            scrollTimer += lineHeight;
            if (scrollTimer >= lineHeight * 2) {
                scrollTimer = 0;
                scrollDir = 0;
            }
        }
        graphics.setFont(DrawUtil.font);
        int width = 0;
        int end = 1;
        int start = 0;
        int lines = 0;
        int checkboxIndex = 0;
        boolean newItem = true;
        // "##" 分隔各条任务，每条任务前画一个勾选框
        for (; end < text.length(); end++) {
            if (newItem) {
                drawCheckbox(graphics, 186, 50 + lines * (DrawUtil.fontHeight + 1) + scrollOffset + 3,
                        checkboxIndex++, 30, 272);
                newItem = false;
            }
            // A # forces a break. For ab##cd, the first # ends the row ab, and the second draws an
            // empty row and starts a new goal, so goals are separated by a blank row.
            boolean separator = text.substring(end - 1, end).equals("#");
            if (separator) {
                width = 180;
            } else {
                width = DrawUtil.font.stringWidth(text.substring(start, end));
            }
            // When the row grows past 180 pixels, the last character is left for the next row; the
            // loop raises end again, so that character is measured on the new row.
            if (width > 180) {
                end--;
            }
            graphics.setFont(DrawUtil.font);
            if (width >= 180) {
                graphics.setColor(16777215);
                graphics.drawString(text.substring(start, separator ? end - 1 : end), 20,
                        50 + lines * (DrawUtil.fontHeight + 1) + scrollOffset, 20);
                // Two # in a row end a goal, so the next row begins with a new checkbox.
                if (end - start == 1 && text.substring(start - 1, end).equals("##")) {
                    newItem = true;
                }
                start = end;
                lines++;
            }
        }
        // Draws whatever text is left after the loop when it fits on one row.
        if (width < 180) {
            graphics.setColor(16777215);
            graphics.drawString(text.substring(start, end), 20, 50 + lines * (DrawUtil.fontHeight + 1) + scrollOffset,
                    20);
            lines++;
        }
        graphics.setClip(0, 0, 240, 320);
        // The last row ends inside the 228-pixel clip when this is true. hintKey then stops
        // scrolling down, and the down arrow is drawn only while it is false.
        textFits = lines * (DrawUtil.fontHeight + 1) + scrollOffset <= 228;
        int arrowWidth = arrowImage.getWidth() / 2;
        int arrowHeight = arrowImage.getHeight();
        if (!textFits) {
            // The arrows bob one pixel with tick parity: the down arrow at 278 when more text is
            // below, the up arrow at 45 when scrolled.
            DrawUtil.drawTransformed(graphics, arrowImage, 0, 0, arrowWidth, arrowHeight, 6, 110, 278 + tick % 2);
        }
        if (scrollOffset < 0) {
            DrawUtil.drawTransformed(graphics, arrowImage, arrowWidth, 0, arrowWidth, arrowHeight, 6, 110,
                    45 + tick % 2);
        }
        DrawUtil.drawRegion(graphics, 230, 286, menuWordImage, 0, 30, 30, 15, 40);
        drawSoftKeys(graphics, 30, 30, 30);
    }

    /**
     * Top HUD: base hit points as hp/max digits with a coloured bar on the right, and money and
     * honor on the left.
     */
    private void drawStatusBar(Graphics graphics) {
        int[] panelPos = {161, 0};
        int[] panelRect = {128, 0, 79, 26};
        int[] barRect = {166, 13, 72, 7};
        int[] hpPos = {168, 2};
        int[] digitSize = {5, 9};
        DrawUtil.drawRegion(graphics, panelPos[0], panelPos[1], panelImage, panelRect[0], panelRect[1], panelRect[2],
                panelRect[3], 20);
        graphics.setColor(16777215);
        graphics.setFont(DrawUtil.font);
        DrawUtil.drawNumber(graphics, hpNumberImage, "" + baseHp, hpPos[0], hpPos[1] + 2, digitSize[0], digitSize[1]);
        graphics.setClip(0, 0, 240, 12);
        // The slash sits after three digit widths and the maximum after five, leaving room for
        // three-digit values. The clip keeps the slash inside the top 12 pixels.
        graphics.drawString("/", hpPos[0] + 3 * digitSize[0], hpPos[1], 20);
        graphics.setClip(0, 0, 240, 320);
        DrawUtil.drawNumber(graphics, hpNumberImage, "" + maxBaseHp, hpPos[0] + 5 * digitSize[0], hpPos[1] + 2,
                digitSize[0], digitSize[1]);
        // Scaling both values by 300 leaves the thirds unchanged. With 12 of 20 points, 3600 is
        // below 4000 but above 2000, so the bar is yellow.
        int hp = baseHp * 300;
        int maxHp = maxBaseHp * 300;
        if (hp >= (maxHp << 1) / 3) {
            graphics.setColor(130, 232, 18);
        } else if (hp < (maxHp << 1) / 3 && hp > maxHp / 3) {
            graphics.setColor(228, 201, 0);
        } else if (hp <= maxHp / 3) {
            graphics.setColor(251, 0, 0);
        }
        // The bar width is proportional, 72 * 12 / 20 = 43 pixels; at 0 points there is no fill.
        if (baseHp == maxBaseHp) {
            graphics.fillRoundRect(barRect[0], barRect[1], barRect[2], barRect[3], 3, 3);
        } else if (baseHp != 0) {
            graphics.fillRoundRect(barRect[0], barRect[1], barRect[2] * baseHp / maxBaseHp, barRect[3], 3, 3);
        }
        graphics.setColor(0);
        graphics.drawRoundRect(barRect[0], barRect[1], barRect[2], barRect[3], 3, 3);
        int digitWidth = numberImage.getWidth();
        int digitHeight = numberImage.getHeight() / 10;
        int[] moneyPos = {42, 3};
        int[] honorPos = {5, 3};
        int[] moneyPanel = {37, 0, 97, 25};
        DrawUtil.drawRegion(graphics, 0, 0, panelImage, moneyPanel[0], moneyPanel[1], moneyPanel[2], moneyPanel[3],
                20);
        graphics.drawImage(moneyImage, moneyPos[0], moneyPos[1], 20);
        DrawUtil.drawNumber(graphics, numberImage, String.valueOf(money), moneyPos[0] + 20, moneyPos[1] + 5,
                digitWidth, digitHeight);
        // The honor icon follows the shop's icon type, with the honor count drawn after it.
        if (host.shopScreen.getIconType() == 0) {
            DrawUtil.drawRegion(graphics, honorPos[0], honorPos[1], iconMImage, 0, 0, iconMImage.getHeight(),
                    iconMImage.getWidth(), 20);
            DrawUtil.drawNumber(graphics, numberImage, "" + PlayerData.honor, honorPos[0] + iconMImage.getWidth() + 2,
                    honorPos[1] + 5, digitWidth, digitHeight);
            return;
        }
        DrawUtil.drawRegion(graphics, honorPos[0], honorPos[1], iconSImage, 0, 0, iconSImage.getHeight(),
                iconSImage.getWidth(), 20);
        DrawUtil.drawNumber(graphics, numberImage, "" + PlayerData.honor, honorPos[0] + iconSImage.getWidth() + 2,
                honorPos[1] + 5, digitWidth, digitHeight);
    }

    /**
     * Shows up to four wave icons from bottomScroll, 18 pixels apart inside a 54-pixel clip. Waves
     * of three or fewer units use the boss icon of their category.
     */
    private void drawWaveIcons(Graphics graphics) {
        int[] panelPos = {90, 0};
        int[] panelRect = {208, 0, 69, 35};
        DrawUtil.drawRegion(graphics, panelPos[0], panelPos[1], panelImage, panelRect[0], panelRect[1], panelRect[2],
                panelRect[3], 20);
        graphics.setClip(100, 3, 54, 17);
        int visible = 4;
        // Near the end fewer waves remain: 10 waves with bottomScroll 8 show two icons.
        if (bottomScroll > stages.length - 4) {
            visible = stages.length - bottomScroll;
        }
        for (int i = 0; i < visible; i++) {
            switch (unitTypes[stages[bottomScroll + i].unitType].category) {
                case 0:
                    if (stages[bottomScroll + i].count <= 3) {
                        graphics.drawImage(bossSoldierImage, iconPos[0] + i * 18, iconPos[1], 17);
                        break;
                    }
                    graphics.drawImage(manImage, iconPos[0] + i * 18, iconPos[1], 17);
                    break;
                case 1:
                    if (stages[bottomScroll + i].count <= 3) {
                        graphics.drawImage(bossTankImage, iconPos[0] + i * 18, iconPos[1], 17);
                        break;
                    }
                    graphics.drawImage(tankImage, iconPos[0] + i * 18, iconPos[1], 17);
                    break;
                case 2:
                    if (stages[bottomScroll + i].count <= 3) {
                        graphics.drawImage(bossPlaneImage, iconPos[0] + i * 18, iconPos[1], 17);
                        break;
                    }
                    graphics.drawImage(flyImage, iconPos[0] + i * 18, iconPos[1], 17);
                    break;
                default:
                    break;
            }
        }
        graphics.setClip(0, 0, 240, 320);
        // When a new wave has started, the strip slides one pixel per frame. After 18 frames
        // bottomScroll jumps to stageIndex and x returns to 106, so the icons end one slot further
        // on.
        if (bottomScroll < stageIndex) {
            iconPos[0]--;
            if (iconPos[0] == 88) {
                bottomScroll = stageIndex;
                iconPos[0] = 106;
            }
        }
    }

    /**
     * Bottom bar from y 292: two white rules, bar pieces from bottomBarImage, and three 30×15
     * labels taken from rows leftIcon, centerIcon and rightIcon of menuWordImage. Anchors 36, 33
     * and 40 are bottom-left, bottom-centre and bottom-right, at x 0, 120 and 240.
     */
    private void drawSoftKeys(Graphics graphics, int leftIcon, int centerIcon, int rightIcon) {
        graphics.setColor(16777215);
        graphics.fillRect(0, 292, 240, 1);
        graphics.fillRect(0, 294, 240, 1);
        DrawUtil.drawRegion(graphics, 0, 295, bottomBarImage, 0, 0, 23, 25, 0);
        DrawUtil.drawRegion(graphics, 23, 295, bottomBarImage, 24, 0, 97, 25, 0);
        DrawUtil.drawRegion(graphics, 120, 295, bottomBarImage, 24, 0, 97, 25, 0);
        DrawUtil.drawTransformed(graphics, bottomBarImage, 0, 0, 23, 25, 2, 217, 295);
        DrawUtil.drawRegion(graphics, 0, 316, menuWordImage, 0, leftIcon * 15, 30, 15, 36);
        DrawUtil.drawRegion(graphics, 240, 316, menuWordImage, 0, rightIcon * 15, 30, 15, 40);
        DrawUtil.drawRegion(graphics, 120, 316, menuWordImage, 0, centerIcon * 15, 30, 15, 33);
    }

    /**
     * Without a tower to show, blinks the two-frame cursor image on the cursor cell, switching
     * every four frames. Otherwise it draws the range circle of the selected tower, or, during
     * placement, of the tower being built at level one.
     */
    private void drawCursor(Graphics graphics) {
        int x = frameX + camX + tileSize / 2;
        int y = frameY + camY + tileSize / 2;
        graphics.setColor(16777215);
        if (state != 5 && towers.getSelected() == null) {
            int size = cursorImage.getWidth() / 2;
            DrawUtil.drawRegion(graphics, x - tileSize / 2, y - tileSize / 2, cursorImage,
                    frameCounter / 4 % 2 * size, 0, size, size, 20);
            return;
        }
        int range;
        if (state != 5) {
            range = ((Tower) towers.getSelected()).range;
        } else {
            range = towerTypes[selectedTower].stats[TowerType.RANGE][0];
        }
        // 射程圈由小到大闪烁
        switch (frameCounter % 3) {
            case 0:
                graphics.setColor(65280);
                // A radius that has reached the range stays there. Starting from 0, the circle for
                // range 60 grows through 20 and 40 to 60 and then remains at 60 until an arrow key
                // resets rangeRadius.
                rangeRadius = rangeRadius == range ? range : range / 3;
                break;
            case 1:
                graphics.setColor(0);
                rangeRadius = rangeRadius == range ? range : range * 2 / 3;
                break;
            case 2:
                graphics.setColor(255);
                rangeRadius = range;
                break;
            default:
                break;
        }
        graphics.drawArc(x - rangeRadius, y - rangeRadius, rangeRadius << 1, rangeRadius << 1, 0, 360);
    }

    /**
     * Shop strip of 38-pixel slots between two arrows. The highlighted slot is towerScroll, and
     * the other slots show the neighbouring unlocked towers in order.
     */
    private void drawTowerStrip(Graphics graphics, int y) {
        int arrowWidth = towerArrowImage.getWidth() / 2;
        int arrowHeight = towerArrowImage.getHeight();
        DrawUtil.drawRegion(graphics, 11, y + (40 - arrowHeight) / 2, towerArrowImage, 0, 0, arrowWidth, arrowHeight,
                20);
        DrawUtil.drawRegion(graphics, 229 - arrowWidth, y + (40 - arrowHeight) / 2, towerArrowImage, arrowWidth, 0,
                arrowWidth, arrowHeight, 20);
        // The left margin centres as many whole slots as fit between the arrows. With arrows 10
        // pixels wide, (218 - 20) / 38 = 5 slots of 190 pixels fit, leaving (218 - 190) / 2 = 14.
        int left = (218 - (218 - arrowWidth * 2) / 38 * 38) / 2;
        int next = selectedTower;
        graphics.drawImage(selectTowerImage, left + 5 + towerScroll * 38, y, 20);
        // Slots right of the highlight show the next unlocked towers, up to slot 4.
        for (int i = 0; i < 4 - towerScroll; i++) {
            next = nextTowerIndex(next, 1);
            int centerX = left + (towerScroll + i + 1) * 38 + 5 + 19;
            towerSprites[next].drawAnimation(graphics, 2, 0, centerX, y + 19 + 5);
        }
        int previous = selectedTower;
        // Slots left of the highlight show the previous unlocked towers, nearest first.
        for (int i = 0; i < towerScroll; i++) {
            previous = nextTowerIndex(previous, -1);
            int centerX = left + (towerScroll - 1 - i) * 38 + 5 + 19;
            towerSprites[previous].drawAnimation(graphics, 2, 0, centerX, y + 19 + 5);
        }
        // The highlighted tower plays action 1, alternating frames with selectFrame.
        int frame = selectFrame + 1;
        int centerX = left + towerScroll * 38 + 5 + 19;
        towerSprites[selectedTower].drawAnimation(graphics, 1, frame % 2, centerX, y + 19 + 5);
    }

    /**
     * Upgrade and sell panel for selectedUnit. It shows the current and next level (counted from
     * 1), the next upgrade's price, and power, rate, range and splash at both levels.
     */
    private void drawUpgradePanel(Graphics graphics) {
        int[] spritePos = {57, 46};
        int[] namePos = {65, 53};
        int[] levelPos = {72, 100};
        int[] statPos = {65, 140};
        int[] sellPos = {70, 228};
        int[] arrowRect = {0, 13, 17, 4};
        int[] levelRect = {0, 0, 17, 12};
        String[] labels = {"\u5a01\u529b:", "\u5c04\u901f:", "\u8303\u56f4:", "\u6e85\u5c04:"};
        String name = towerTypes[selectedUnit.towerType].name;
        int level = selectedUnit.level + 1;
        int nextLevel = level + 1;
        int cost = 0;
        // At the top level both numbers show maxLevel and the price is 0. Below it, the price is
        // column level + 1 of the cost row.
        if (selectedUnit.level >= towerTypes[selectedUnit.towerType].maxLevel - 1) {
            level = nextLevel = towerTypes[selectedUnit.towerType].maxLevel;
        } else {
            cost = towerTypes[selectedUnit.towerType].stats[TowerType.COST][selectedUnit.level + 1];
        }
        upgradeSprite.drawAnimation(graphics, 0, 0, spritePos[0], spritePos[1]);
        graphics.drawImage(towerSellImage, sellPos[0], sellPos[1], 20);
        graphics.setColor(255, 197, 0);
        graphics.setFont(DrawUtil.font);
        if (DrawUtil.font.stringWidth(name) > 120) {
            // 名称过长时在第一个非ASCII字符处换行
            int split = 0;
            for (int i = 0; i < name.length(); i++) {
                if (name.charAt(i) > 'z') {
                    split = i;
                    break;
                }
            }
            // If the first character above 'z' is the very first character, or there is none, the
            // name is split in half instead: a 10-character name gives 5 and 5.
            if (split == 0) {
                graphics.drawString(name.substring(0, name.length() >> 1), 120, namePos[1], 17);
                graphics.drawString(name.substring(name.length() >> 1), 120, namePos[1] + 20, 17);
            } else {
                graphics.drawString(name.substring(0, split), 120, namePos[1], 17);
                graphics.drawString(name.substring(split), 120, namePos[1] + 20, 17);
            }
        } else {
            graphics.drawString(name, 120, namePos[1], 17);
        }
        DrawUtil.drawRegion(graphics, levelPos[0] + 45, levelPos[1] + (DrawUtil.fontHeight >> 1), towerLevelImage,
                arrowRect[0], arrowRect[1], arrowRect[2], arrowRect[3], 33);
        DrawUtil.drawRegion(graphics, levelPos[0], levelPos[1], towerLevelImage, levelRect[0], levelRect[1],
                levelRect[2], levelRect[3], 20);
        DrawUtil.drawRegion(graphics, levelPos[0] + 70, levelPos[1], towerLevelImage, levelRect[0], levelRect[1],
                levelRect[2], levelRect[3], 20);
        graphics.drawString("" + level, levelPos[0] + levelRect[2], levelPos[1] - 3, 20);
        graphics.drawString("" + nextLevel, levelPos[0] + levelRect[2] + 70, levelPos[1] - 3, 20);
        graphics.drawImage(moneyImage, levelPos[0], levelPos[1] + 20, 20);
        graphics.drawString("" + cost, statPos[0] + 40, levelPos[1] + 20, 20);
        int current = selectedUnit.level;
        int next = selectedUnit.level + 1;
        // The stat columns are clamped the same way, so at the top level both sides show the last
        // column.
        if (selectedUnit.level >= towerTypes[selectedUnit.towerType].maxLevel - 1) {
            current = next = towerTypes[selectedUnit.towerType].maxLevel - 1;
        }
        for (int i = 0; i < labels.length; i++) {
            int currentValue = 0;
            int nextValue = 0;
            switch (i) {
                case 0:
                    currentValue = towerTypes[selectedUnit.towerType].stats[0][current];
                    nextValue = towerTypes[selectedUnit.towerType].stats[0][next];
                    break;
                case 1:
                    currentValue = towerTypes[selectedUnit.towerType].stats[TowerType.RATE][current];
                    nextValue = towerTypes[selectedUnit.towerType].stats[TowerType.RATE][next];
                    break;
                case 2:
                    currentValue = towerTypes[selectedUnit.towerType].stats[TowerType.RANGE][current];
                    nextValue = towerTypes[selectedUnit.towerType].stats[TowerType.RANGE][next];
                    break;
                case 3:
                    // Splash does not change with level.
                    currentValue = nextValue = towerTypes[selectedUnit.towerType].splash;
                    break;
                default:
                    break;
            }
            graphics.drawString(labels[i], statPos[0], statPos[1] + i * 20, 20);
            DrawUtil.drawNumber(graphics, hpNumberImage, "" + currentValue, statPos[0] + 40, statPos[1] + i * 20 + 5,
                    hpNumberImage.getWidth(), hpNumberImage.getHeight() / 10);
            DrawUtil.drawRegion(graphics, statPos[0] + 50 + 3 * hpNumberImage.getWidth(),
                    statPos[1] + (DrawUtil.fontHeight >> 1) + i * 20 - 5, towerLevelImage, arrowRect[0], arrowRect[1],
                    arrowRect[2], arrowRect[3], 20);
            DrawUtil.drawNumber(graphics, hpNumberImage, "" + nextValue, statPos[0] + 85, statPos[1] + i * 20 + 5,
                    hpNumberImage.getWidth(), hpNumberImage.getHeight() / 10);
        }
    }

    // 跳过当前章节尚未解锁的塔
    private int nextTowerIndex(int index, int step) {
        // Steps from index by step, wrapping both ways (adding the length keeps -1 non-negative),
        // and skips locked towers: 4 opens in chapter 1, 6 in 2, 7 in 3, 5 in 5 and 8 in 7. In
        // chapter 0 with nine types, stepping forward from 3 passes 4 to 8 and returns 0. After
        // length tries it returns the last index tried.
        for (int i = 0; i < towerTypes.length; i++) {
            if (((index = (index + step + towerTypes.length) % towerTypes.length) != 4 || chapter >= 1)
                    && (index != 6 || chapter >= 2) && (index != 7 || chapter >= 3) && (index != 5 || chapter >= 5)
                    && (index != 8 || chapter >= 7)) {
                return index;
            }
        }
        return index;
    }

    /**
     * Draws the map, layers, cursor and bullets shifted down below the top bar, then the HUD and
     * soft keys. After those come tutorial frames and hint texts, then the saved message or the
     * tactic effects and tactic bar.
     */
    private void drawWorld(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        // Uses the same vertical shift as drawPlacementPanel, so both agree on where the cursor
        // cell is.
        int offsetY = 25;
        int gap = 270 - (camY + mapRows * tileSize);
        if (gap > 0) {
            offsetY = gap + 25;
        }
        graphics.translate(0, offsetY);
        drawMap(graphics, camX, camY, mapTiles, mapCols, mapRows);
        // The arrow helpers get the first visible column and row, -camX / tileSize and -camY /
        // tileSize.
        for (int i = 0; i < spawnRows.length && (spawnRows[i] != 0 || spawnCols[i] != 0); i++) {
            drawEntranceArrow(graphics, -camX / tileSize, -camY / tileSize, i);
        }
        for (int i = 0; i < exitRows.length && (exitRows[i] != 0 || exitCols[i] != 0); i++) {
            drawExitArrow(graphics, -camX / tileSize, -camY / tileSize, i);
        }
        // 教学模式中闪烁提示指定的建造格
        if (frameCounter % 6 > 3) {
            // Each highlighted cell is hatched with tileSize / 2 pairs of lines two pixels apart.
            // It is drawn only on frames where frameCounter % 6 is 4 or 5, so it blinks.
            graphics.setColor(125, 199, 53);
            if (eventIndex == 8 && chapter == 0 && tutorialMode) {
                int x = 7 * tileSize + camX;
                int y = 6 * tileSize + camY;
                for (int i = 0; i < tileSize >> 1; i++) {
                    graphics.drawLine(x + i * 2, y, x + i * 2, y + tileSize);
                    graphics.drawLine(x, y + i * 2, x + tileSize, y + i * 2);
                }
                graphics.drawRect(x, y, tileSize - 1, tileSize - 1);
            }
            if (eventIndex == 10 && chapter == 0 && tutorialMode) {
                int x = 8 * tileSize + camX;
                int y = 3 * tileSize + camY;
                for (int i = 0; i < tileSize >> 1; i++) {
                    graphics.drawLine(x + i * 2, y, x + i * 2, y + tileSize);
                    graphics.drawLine(x, y + i * 2, x + tileSize, y + i * 2);
                }
                graphics.drawRect(x, y, tileSize, tileSize);
            }
            if (eventIndex == 12 && chapter == 0 && tutorialMode) {
                int x = 4 * tileSize + camX;
                int y = 6 * tileSize + camY;
                for (int i = 0; i < tileSize >> 1; i++) {
                    graphics.drawLine(x + i * 2, y, x + i * 2, y + tileSize);
                    graphics.drawLine(x, y + i * 2, x + tileSize, y + i * 2);
                }
                graphics.drawRect(x, y, tileSize, tileSize);
            }
            if (eventIndex == 6 && chapter == 1 && tutorialMode) {
                int x = 4 * tileSize + camX;
                int y = 4 * tileSize + camY;
                for (int i = 0; i < tileSize >> 1; i++) {
                    graphics.drawLine(x + i * 2, y, x + i * 2, y + tileSize);
                    graphics.drawLine(x, y + i * 2, x + tileSize, y + i * 2);
                }
                graphics.drawRect(x, y, tileSize, tileSize);
            }
            if (eventIndex == 7 && chapter == 1 && tutorialMode) {
                int x = 3 * tileSize + camX;
                int y = 4 * tileSize + camY;
                for (int i = 0; i < tileSize >> 1; i++) {
                    graphics.drawLine(x + i * 2, y, x + i * 2, y + tileSize);
                    graphics.drawLine(x, y + i * 2, x + tileSize, y + i * 2);
                }
                graphics.drawRect(x, y, tileSize, tileSize);
            }
        }
        // A failure while painting the layers is written at the top left instead of ending the
        // paint.
        try {
            rootLayer.paint(graphics);
        } catch (Exception e) {
            graphics.drawString(e.toString(), 0, 0, 0);
        }
        drawCursor(graphics);
        for (int i = 0; i < effects.size(); i++) {
            Sprite sprite = effects.get(i);
            if (sprite != null) {
                ((Bullet) sprite).paint(graphics);
            }
        }
        graphics.translate(0, -offsetY);
        drawStatusBar(graphics);
        drawWaveIcons(graphics);
        // Soft key labels for three cases: a running battle, chapter 1 after its first events, and
        // before the start.
        if (running) {
            drawSoftKeys(graphics, 1, 30, 0);
        } else if (eventIndex > 1 && chapter == 1) {
            drawSoftKeys(graphics, 1, 30, 30);
        } else {
            drawSoftKeys(graphics, 1, 7, 30);
        }
        // Chapter 0 tutorial events 3 to 5 blink a frame around parts of the top bar; event 5
        // frames the wave-icon panel. On chapter 0's last wave the method returns here and skips
        // everything below.
        if (chapter == 0) {
            if (stageIndex >= stages.length - 1) {
                return;
            }
            if (frameCounter % 2 == 0) {
                graphics.setColor(5548660);
            } else {
                graphics.setColor(16777215);
            }
            switch (eventIndex) {
                case 3:
                    {
                        int[] rect = {0, 0, 90, 25};
                        graphics.drawRect(rect[0], rect[1], rect[2], rect[3]);
                        break;
                    }
                case 4:
                    {
                        int[] rect = {240, 0, 80, 25};
                        graphics.drawRect(rect[0], rect[1], rect[2], rect[3]);
                        break;
                    }
                case 5:
                    {
                        int[] rect = {91, 0, 67, 25};
                        graphics.drawRect(rect[0], rect[1], rect[2], rect[3]);
                        break;
                    }
                default:
                    break;
            }
        } else if (chapter == 1) {
            if (frameCounter % 2 == 0) {
                graphics.setColor(5548660);
            } else {
                graphics.setColor(16777215);
            }
            if (eventIndex == 9) {
                int[] rect = {44, 295, 150, 25};
                graphics.drawRect(rect[0], rect[1], rect[2], rect[3]);
            }
        }
        // The saved message moves 7 pixels left per frame from x 240. While it shows, the method
        // returns here, so hint texts, tactic effects and the tactic bar are not drawn.
        if (savedMsgShown) {
            graphics.setColor(16711680);
            graphics.drawString("\u8bb0\u5f55\u5df2\u5b58\u50a8\uff01", saveMsgX, 295 - DrawUtil.fontHeight - 4, 20);
            saveMsgX -= 7;
            if (saveMsgX + DrawUtil.font.stringWidth("\u8bb0\u5f55\u5df2\u5b58\u50a8\uff01") < 0) {
                saveMsgX = 240;
                savedMsgShown = false;
            }
            return;
        }
        // Blinking red and yellow hint text for the current tutorial event.
        if (chapter == 0 && tutorialMode) {
            if (frameCounter % 6 > 3) {
                graphics.setColor(16711680);
            } else {
                graphics.setColor(16776960);
            }
            int textY = 295 - DrawUtil.fontHeight - 4;
            switch (eventIndex) {
                case 8:
                    DrawUtil.drawTextLine(graphics, 0, textY, 240,
                            "\u5efa\u9020M1891-30 \u72d9\u51fb\u6b65\u67aa\u624b,\u653e\u7f6e\u5728\u7eff\u8272\u95ea\u70c1\u533a\u57df,\u5e76\u4e14\u5347\u5230\u4e8c\u7ea7\uff01");
                    break;
                case 10:
                    DrawUtil.drawTextLine(graphics, 0, textY, 240,
                            "\u5efa\u9020M1910\u91cd\u673a\u67aa\u624b,\u653e\u7f6e\u5728\u7eff\u8272\u95ea\u70c1\u533a\u57df\uff01");
                    break;
                case 11:
                    DrawUtil.drawTextLine(graphics, 0, textY, 240, "\u5347\u7ea7M1910\u91cd\u673a\u67aa\u624b\uff01");
                    break;
                case 12:
                    DrawUtil.drawTextLine(graphics, 0, textY, 240,
                            "\u5efa\u9020A-19\u52a0\u519c\u70ae,\u653e\u7f6e\u5728\u7eff\u8272\u95ea\u70c1\u533a\u57df,\u5e76\u5347\u5230\u4e8c\u7ea7\uff01");
                    break;
                case 13:
                    DrawUtil.drawTextLine(graphics, 0, textY, 240,
                            "\u5efa\u9020M19\u9632\u7a7a\u70ae,\u653e\u7f6e\u5728\u4efb\u4f55\u53ef\u5efa\u9020\u533a\u57df\uff01");
                    break;
                default:
                    break;
            }
        } else if (chapter == 1 && tutorialMode) {
            if (frameCounter % 6 > 3) {
                graphics.setColor(16711680);
            } else {
                graphics.setColor(16776960);
            }
            switch (eventIndex) {
                case 6:
                    DrawUtil.drawTextLine(graphics, 0, 295 - DrawUtil.fontHeight, 240,
                            "\u5efa\u9020\u96f7\u8fbe,\u653e\u7f6e\u5728\u7eff\u8272\u95ea\u70c1\u533a\u57df\uff01");
                    break;
                case 7:
                    DrawUtil.drawTextLine(graphics, 0, 295 - DrawUtil.fontHeight, 240,
                            "\u5efa\u9020M1891-30 \u72d9\u51fb\u6b65\u67aa\u624b,\u653e\u7f6e\u5728\u7eff\u8272\u95ea\u70c1\u533a\u57df\uff01");
                    break;
                default:
                    break;
            }
        }
        // Chapter 1 event 10 waits for the tactic key before the battle runs; battleKey blocks
        // both the start and the pause menu at that step.
        if (chapter == 1 && eventIndex == 10 && !running) {
            if (frameCounter % 6 > 3) {
                graphics.setColor(16711680);
            } else {
                graphics.setColor(16776960);
            }
            DrawUtil.drawTextLine(graphics, 0, 295 - DrawUtil.fontHeight, 240,
                    "\u8bf7\u6309\u201c0\u201d\u952e\u4f7f\u7528\u6218\u672f\u201c\u98de\u673a\u8f70\u70b8\u201d\uff01");
        }
        // Each tactic draws its own effect before the tactic bar is drawn.
        if (spells != null) {
            for (int i = 0; i < spells.length; i++) {
                spells[i].drawEffect(currentGraphics);
            }
        }
        drawSpellBar(graphics);
    }

    /**
     * Draws only the visible cells. It starts at the first visible row and column, draws one more
     * cell than fits in 240×270 so partly visible edge cells are covered, and shifts each cell by
     * the camera's sub-tile remainder.
     */
    private void drawMap(Graphics graphics, int offsetX, int offsetY, short[] tiles, int cols, int rows) {
        if (tiles == null) {
            return;
        }
        graphics.setColor(16777215);
        int firstCol = -offsetX / tileSize;
        int firstRow = -offsetY / tileSize;
        int shiftX = -offsetX % tileSize;
        int shiftY = -offsetY % tileSize;
        for (int row = firstRow; row < rows && row < 270 / tileSize + firstRow + 1; row++) {
            for (int col = firstCol; col < cols && col < 240 / tileSize + firstCol + 1; col++) {
                // 高6位为地面图块，中间6位为覆盖图块，低4位为地形类型
                int ground = tiles[row * cols + col] >> 10 & 0x3f;
                // For a cell value (3 << 10) | (5 << 4) | 1 = 3153, ground is 3 and overlay 5.
                // With 8 tiles per sheet row, tile 11 sits at column 3, row 1. The masks also drop
                // the sign bits of negative shorts.
                DrawUtil.drawRegion(graphics, (col - firstCol) * tileSize - shiftX, (row - firstRow) * tileSize - shiftY,
                        tileImage, ground % tileCols * tileSize, ground / tileCols * tileSize, tileSize, tileSize, 20);
                int overlay = tiles[row * cols + col] >> 4 & 0x3f;
                DrawUtil.drawRegion(graphics, (col - firstCol) * tileSize - shiftX, (row - firstRow) * tileSize - shiftY,
                        overlayTileImage, overlay % overlayTileCols * tileSize, overlay / overlayTileCols * tileSize,
                        tileSize, tileSize, 20);
            }
        }
    }

    /**
     * Animates two arrows sliding toward the map edge the exit lies on, a quarter tile per tick
     * over five ticks, clipped to the exit cell. The second arrow trails one tile behind. Uses the
     * right 13-pixel half of entranceArrowImage.
     */
    private void drawExitArrow(Graphics graphics, int firstCol, int firstRow, int index) {
        int col = exitCols[index];
        int row = exitRows[index];
        int transform = 0;
        int dx = 0;
        int dy = 0;
        // Edge tests in order: bottom row, top row, right column, left column; the first match
        // wins. An exit not on an edge gets no movement and transform 0.
        if (row >= mapRows - 1) {
            dy = 1;
            transform = 0;
        } else if (row <= 0) {
            dy = -1;
            transform = 1;
        } else if (col >= mapCols - 1) {
            dx = 1;
            transform = 6;
        } else if (col <= 0) {
            dx = -1;
            transform = 5;
        }
        int step = tileSize / 4;
        int shiftX = step * (tick % 5) * dx;
        int shiftY = step * (tick % 5) * dy;
        int x = (col - firstCol) * tileSize + tileSize / 2 + shiftX;
        int y = (row - firstRow) * tileSize + tileSize / 2 + shiftY;
        int trailX = x - dx * tileSize;
        int trailY = y - dy * tileSize;
        if (x >= 0 && x <= 240 + tileSize && y >= 0 && y <= 270 + tileSize) {
            graphics.setClip(x - shiftX - tileSize / 2, y - shiftY - tileSize / 2, tileSize, tileSize);
            DrawUtil.drawTransformed(graphics, entranceArrowImage, 13, 0, 13, 15, transform, x - 6, y - 7);
            DrawUtil.drawTransformed(graphics, entranceArrowImage, 13, 0, 13, 15, transform, trailX - 6, trailY - 7);
            graphics.setClip(0, 0, 240, 320);
        }
    }

    /**
     * Same animation as drawExitArrow, using the left half of entranceArrowImage and pointing into
     * the map. Entrances lie one tile outside the map, so row mapRows counts as the bottom edge
     * and row -1 as the top.
     */
    private void drawEntranceArrow(Graphics graphics, int firstCol, int firstRow, int index) {
        int col = spawnCols[index];
        int row = spawnRows[index];
        int transform = 0;
        int dx = 0;
        int dy = 0;
        if (row >= mapRows - 1) {
            dy = -1;
            transform = 1;
        } else if (row <= 0) {
            dy = 1;
            transform = 0;
        } else if (col >= mapCols - 1) {
            dx = -1;
            transform = 5;
        } else if (col <= 0) {
            dx = 1;
            transform = 6;
        }
        int step = tileSize / 4;
        int shiftX = step * (tick % 5) * dx;
        int shiftY = step * (tick % 5) * dy;
        int x = (col - firstCol) * tileSize + tileSize / 2 + shiftX;
        int y = (row - firstRow) * tileSize + tileSize / 2 + shiftY;
        int trailX = x - dx * tileSize;
        int trailY = y - dy * tileSize;
        // Skips arrows whose centre lies outside the 240×270 map area, with 13 pixels of slack on
        // the right.
        if (x >= 0 && x <= 253 && y >= 0 && y <= 270) {
            graphics.setClip(x - shiftX - tileSize / 2, y - shiftY - tileSize / 2, tileSize, tileSize);
            DrawUtil.drawTransformed(graphics, entranceArrowImage, 0, 0, 13, 15, transform, x - 6, y - 7);
            DrawUtil.drawTransformed(graphics, entranceArrowImage, 0, 0, 13, 15, transform, trailX - 6, trailY - 7);
            graphics.setClip(0, 0, 240, 320);
        }
    }

    /**
     * Routes host.keyCode to the handler of the current state. A visible dialog gets the key
     * first, and when it consumes the key no state handler runs. The code is zeroed afterwards so
     * each press is handled once.
     */
    public final void handleInput() {
        int keyCode = host.keyCode;
        if (dialog != null && dialog.isVisible() && dialog.handleKey(keyCode)) {
            host.keyCode = 0;
            return;
        }
        switch (state) {
            case 1:
                battleKey(keyCode);
                break;
            case 2:
                conversationKey(keyCode);
                break;
            case 3:
                towerSelectKey(keyCode);
                break;
            case 4:
                pauseKey(keyCode);
                break;
            case 5:
                placementKey(keyCode);
                break;
            case 6:
                upgradeKey(keyCode);
                break;
            case 10:
                hintKey(keyCode);
                break;
            case 11:
                loseMenuKey(keyCode);
                break;
            case 12:
                winMenuKey(keyCode);
                break;
            case 13:
                spellInfoKey(keyCode);
                break;
            default:
                break;
        }
        host.keyCode = 0;
    }

    /**
     * Battle keys. The soft keys open the shop and the pause menu; fire starts the waves or opens
     * the upgrade panel or the shop; 2, 4, 6, 8 and the arrows move the cursor; * and # pick a
     * tactic and 0 casts it. Tutorial steps turn many of these into a message.
     */
    private void battleKey(int keyCode) {
        switch (keyCode) {
            // -7, logged as the right soft key, opens the shop through state 9 unless a tutorial
            // step forbids it.
            case -7:
                if (running) {
                    DrawUtil.log("key_soft_right");
                    if (chapter == 0 && stageIndex < 9 && !tutorialMode) {
                        dialog.show(-1,
                                "\u60a8\u73b0\u5728\u53ef\u662f\u5728\u6559\u5b66\u6a21\u5f0f,\u5565\u90fd\u4e0d\u80fd\u9020\uff0c\u5c31\u770b\u7740\u5427\uff01",
                                4, this, 176, 150);
                    } else if (needsM1891Upgrade) {
                        dialog.show(-1,
                                "\u60a8\u73b0\u5728\u53ea\u80fd\u5347\u7ea7M1891-30\u72d9\u51fb\u6b65\u67aa\u624b\uff01",
                                4, this, 176, 150);
                    } else if (needsA19Upgrade) {
                        dialog.show(-1, "\u60a8\u73b0\u5728\u53ea\u80fd\u5347\u7ea7A-19\u52a0\u519c\u70ae\uff01", 4,
                                this, 176, 150);
                    } else if (eventIndex == 11 && chapter == 0 && selectedUnit.towerType != 1) {
                        dialog.show(-1,
                                "\u60a8\u73b0\u5728\u53ea\u80fd\u5347\u7ea7M1910\u91cd\u673a\u67aa\u624b\uff01",
                                4, this, 176, 150);
                    } else {
                        setState(9);
                    }
                }
                break;
            case -6:
                // Before the start, the pause menu is blocked only at chapter 1 event 10, where
                // the tactic must be cast first.
                if (!running) {
                    if (chapter == 1 && eventIndex == 10) {
                        break;
                    }
                    setState(4);
                    break;
                }
                setState(4);
                break;
            case -5:
            case 53:
                // The first fire press starts the waves; later presses act on the cell under the
                // cursor.
                if (!running) {
                    if (chapter == 1 && eventIndex == 10) {
                        break;
                    }
                    running = true;
                    break;
                }
                // On a tower, fire opens its upgrade panel unless the current tutorial step asks
                // for something else.
                if (towers.getSelected() != null) {
                    if (chapter == 0 && stageIndex < 9 && !tutorialMode) {
                        dialog.show(-1,
                                "\u60a8\u73b0\u5728\u53ef\u662f\u5728\u6559\u5b66\u6a21\u5f0f,\u5565\u90fd\u4e0d\u80fd\u9020\uff0c\u5c31\u770b\u7740\u5427\uff01",
                                4, this, 176, 150);
                        break;
                    }
                    selectedUnit = (Tower) towers.getSelected();
                    if (eventIndex == 11 && chapter == 0 && selectedUnit.towerType != 1) {
                        dialog.show(-1,
                                "\u60a8\u73b0\u5728\u53ea\u80fd\u5347\u7ea7M1910\u91cd\u673a\u67aa\u624b\uff01",
                                4, this, 176, 150);
                        break;
                    }
                    if (chapter == 0 && eventIndex == 13) {
                        dialog.show(-1, "\u60a8\u73b0\u5728\u53ea\u80fd\u9020M19\u9632\u7a7a\u70ae\uff01", 4, this,
                                176, 150);
                        break;
                    }
                    if (eventIndex == 12 && selectedUnit.towerType != 2 && chapter == 0) {
                        dialog.show(-1,
                                "\u60a8\u73b0\u5728\u53ea\u80fd\u9020A-19\u52a0\u519c\u70ae\uff0c\u5e76\u5347\u7ea7\u52302\u7ea7\uff01",
                                4, this, 176, 150);
                        break;
                    }
                    if (chapter == 1 && eventIndex == 7) {
                        dialog.show(-1,
                                "\u60a8\u73b0\u5728\u53ea\u80fd\u9020M1891-30\u72d9\u51fb\u6b65\u67aa\u624b\uff01",
                                4, this, 176, 150);
                        break;
                    }
                    setState(6);
                    break;
                }
                // On empty ground, fire opens the shop, with the same tutorial checks as the soft
                // key.
                if (chapter == 0 && stageIndex < 9 && !tutorialMode) {
                    dialog.show(-1,
                            "\u60a8\u73b0\u5728\u53ef\u662f\u5728\u6559\u5b66\u6a21\u5f0f,\u5565\u90fd\u4e0d\u80fd\u9020\uff0c\u5c31\u770b\u7740\u5427\uff01",
                            4, this, 176, 150);
                    break;
                }
                if (needsM1891Upgrade) {
                    dialog.show(-1,
                            "\u60a8\u73b0\u5728\u53ea\u80fd\u5347\u7ea7M1891-30\u72d9\u51fb\u6b65\u67aa\u624b\uff01",
                            4, this, 176, 150);
                    break;
                }
                if (needsA19Upgrade) {
                    dialog.show(-1, "\u60a8\u73b0\u5728\u53ea\u80fd\u5347\u7ea7A-19\u52a0\u519c\u70ae\uff01", 4,
                            this, 176, 150);
                    break;
                }
                if (eventIndex == 11 && chapter == 0 && selectedUnit.towerType != 1) {
                    System.out.println("\u60a8\u73b0\u5728\u53ea\u80fd\u5347\u7ea7M1910\u91cd\u673a\u67aa\u624b\uff01");
                    dialog.show(-1, "\u60a8\u73b0\u5728\u53ea\u80fd\u5347\u7ea7M1910\u91cd\u673a\u67aa\u624b\uff01",
                            4, this, 176, 150);
                    break;
                }
                setState(9);
                break;
            case -4:
            case 54:
                rangeRadius = 0;
                // Scrolls the camera when the cursor is within two tiles of the right edge and the
                // map extends past the screen. With 24-pixel tiles and 14 columns (336 pixels),
                // scrolling stops at camX -96, where 240 + 96 is no longer below 336.
                if (frameX + camX >= 240 - (tileSize << 1) && 240 - camX < mapCols * tileSize) {
                    moveCamera(camX - tileSize, camY);
                }
                // The cursor stops at the last column. The tower under the new cell, or none,
                // becomes the selection.
                if (frameX < (mapCols - 1) * tileSize) {
                    frameX += tileSize;
                    Tower tower = towerAt(frameX, frameY);
                    towers.select(tower);
                }
                break;
            case -3:
            case 52:
                rangeRadius = 0;
                if (frameX + camX <= tileSize && camX < 0) {
                    moveCamera(camX + tileSize, camY);
                }
                if (frameX >= tileSize) {
                    frameX -= tileSize;
                    Tower tower = towerAt(frameX, frameY);
                    towers.select(tower);
                }
                break;
            case -2:
            case 56:
                rangeRadius = 0;
                // Scrolling down starts three tiles above the bottom of the 270-pixel map area.
                if (frameY + camY >= 270 - tileSize * 3 && 270 - camY < mapRows * tileSize) {
                    moveCamera(camX, camY - tileSize);
                }
                if (frameY < (mapRows - 1) * tileSize) {
                    frameY += tileSize;
                    Tower tower = towerAt(frameX, frameY);
                    towers.select(tower);
                }
                break;
            case -1:
            case 50:
                rangeRadius = 0;
                if (frameY + camY <= tileSize && camY < 0) {
                    moveCamera(camX, camY + tileSize);
                }
                if (frameY >= tileSize) {
                    frameY -= tileSize;
                    Tower tower = towerAt(frameX, frameY);
                    towers.select(tower);
                }
                break;
            case 35:
                if (spells != null && spells.length != 0) {
                    if (spellsIndex > 0) {
                        spellsIndex--;
                    } else {
                        spellsIndex = spells.length - 1;
                    }
                }
                break;
            case 42:
                if (spells != null && spells.length != 0) {
                    if (spellsIndex < spells.length - 1) {
                        spellsIndex++;
                    } else {
                        spellsIndex = 0;
                    }
                }
                break;
            case 48:
                // Casting is refused in chapter 1 before event 9, in chapter 0 without tactics,
                // when the tactic list is empty, and while the current tactic cools down.
                if (chapter == 1 && eventIndex < 9 || (chapter == 0 && spells == null || spells.length == 0)
                        || spells[spellsIndex].getCooldown() != 0) {
                    break;
                }
                // 单体打击战术需要先随机选定目标
                if (spells[spellsIndex].getCategory() == 1 && spells[spellsIndex].getEffect() == 3) {
                    // With no enemy on the field there is no target, and the spell is not cast.
                    if (enemies.size() == 0) {
                        break;
                    }
                    // A random enemy becomes the target, but in waves of three or fewer units it
                    // is the first enemy. Its position goes to targetXY for the effect.
                    targetIndex = DrawUtil.randomInt(0, enemies.size() - 1);
                    if (stages[stageIndex].count <= 3) {
                        targetIndex = 0;
                    }
                    Sprite target = enemies.get(targetIndex);
                    targetXY[0] = target.getX();
                    targetXY[1] = target.getY();
                }
                spells[spellsIndex].cast();
                break;
            default:
                break;
        }
    }

    /**
     * Pause menu keys: up and down wrap through the seven items, fire and the left soft key run
     * the highlighted item, and -7 returns to battle.
     */
    private void pauseKey(int keyCode) {
        switch (keyCode) {
            case -7:
                setState(1);
                break;
            case -6:
            case -5:
            case 53:
                selectPauseItem(menuIndex);
                break;
            case -2:
            case 56:
                menuIndex++;
                if (menuIndex > pauseMenuItems.length - 1) {
                    menuIndex = 0;
                }
                break;
            case -1:
            case 50:
                menuIndex--;
                if (menuIndex < 0) {
                    menuIndex = pauseMenuItems.length - 1;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Loads a sprite sheet for each unlocked tower, walking nextTowerIndex from 0 until it wraps
     * back to 0. It records packed frame data: slot 0 from the first frame of firstAction, the
     * rest from every frame of action. Towers 4 and 6 take their data from actions 0 and 1 instead
     * of 2 and 3.
     */
    private void loadTowerSprites() {
        towerSprites = new SpriteSheet[towerTypes.length];
        towerFrameCounts = new int[towerTypes.length][];
        int index = 0;
        do {
            if (towerSprites[index] == null) {
                int firstAction = 2;
                int action = 3;
                if (index == 4) {
                    firstAction = 0;
                    action = 0;
                } else if (index == 6) {
                    firstAction = 0;
                    action = 1;
                }
                towerSprites[index] = new SpriteSheet("/tower", "tower" + index, true);
                int count = towerSprites[index].getFrameCount(action) + 1;
                towerFrameCounts[index] = new int[count];
                int[] info = towerSprites[index].frameInfo(firstAction, 0);
                // Packs two frameInfo values into one int: 12 and 30 become (12 << 16) + 30 =
                // 786462.
                towerFrameCounts[index][0] = (info[0] << 16) + info[1];
                for (int i = 1; i < towerFrameCounts[index].length; i++) {
                    int[] frame = towerSprites[index].frameInfo(action, i - 1);
                    towerFrameCounts[index][i] = (frame[0] << 16) + frame[1];
                }
            }
        } while ((index = nextTowerIndex(index, 1)) != 0);
    }

    /**
     * Lose menu; the settings are saved before any choice. Item 0 resumes from the checkpoint.
     * Checkpoints are first taken when wave 5 is cleared, so up to wave 5 this item restarts the
     * level. The menu index is clamped, not wrapped.
     */
    private void loseMenuKey(int keyCode) {
        switch (keyCode) {
            case -5:
            case 53:
                {
                    GameSettings.save();
                    switch (pauseMenuIndex) {
                        case 0:
                            if (stageIndex <= 5) {
                                resetLevel();
                            } else {
                                resumePending = true;
                            }
                            setState(100);
                            return;
                        case 1:
                            resetLevel();
                            setState(100);
                            return;
                        case 2:
                            // Dialog id 5 is answered in onResult, which on the confirming choice
                            // resets the level and sends the host event 3.
                            dialog.show(5, "\u60a8\u786e\u5b9a\u8981\u8fd4\u56de\u4e3b\u83dc\u5355\u5417\uff1f", 24, this,
                                    176, 150);
                            break;
                        default:
                            break;
                    }
                    return;
                }
            case -2:
            case 56:
                if (pauseMenuIndex < loseMenuItems.length - 1) {
                    pauseMenuIndex++;
                }
                break;
            case -1:
            case 50:
                if (pauseMenuIndex > 0) {
                    pauseMenuIndex--;
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Win menu: next chapter, restart or main menu. With SelectScreen.singleStage the next-chapter
     * row is hidden, so the index is shifted by one before the choice and the cursor stops one row
     * earlier.
     */
    private void winMenuKey(int keyCode) {
        switch (keyCode) {
            case -5:
            case 53:
                switch (SelectScreen.singleStage ? pauseMenuIndex + 1 : pauseMenuIndex) {
                    case 0:
                        {
                            GameSettings.save();
                            resetLevel();
                            // Chapters above 20 send the host event 4 instead of 5.
                            if (chapter > 20) {
                                notifyHost(4);
                                return;
                            }
                            notifyHost(5);
                            return;
                        }
                    case 1:
                        {
                            GameSettings.save();
                            resetLevel();
                            setState(100);
                            return;
                        }
                    case 2:
                        {
                            GameSettings.save();
                            dialog.show(5, "\u60a8\u786e\u5b9a\u8981\u8fd4\u56de\u4e3b\u83dc\u5355\u5417\uff1f", 24, this,
                                    176, 150);
                            break;
                        }
                    default:
                        break;
                }
                return;
            case -2:
            case 56:
                if (pauseMenuIndex < (SelectScreen.singleStage ? winMenuItems.length - 2 : winMenuItems.length - 1)) {
                    pauseMenuIndex++;
                }
                break;
            case -1:
            case 50:
                if (pauseMenuIndex > 0) {
                    pauseMenuIndex--;
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Advances the conversation on any key. When the current line fits, it clears currentLine so
     * drawConversation parses the next one, runs the script action of the event just finished, and
     * raises eventIndex.
     */
    private void conversationKey(int keyCode) {
        if (keyCode == 0) {
            return;
        }
        // In chapter 0, the right soft key during events 2 to 5 skips to event 6. The ints 1 and 0
        // stand for the two conditions, and & combines them.
        if (chapter == 0 && ((keyCode == -7 ? 1 : 0) & (eventIndex < 6 ? 1 : 0)) != 0 && eventIndex > 1) {
            lineFinished = false;
            eventIndex = 6;
        }
        if (lineFinished) {
            if (DrawUtil.flag == 0) {
                DrawUtil.flag = -1;
                return;
            }
        } else {
            currentLine = null;
            DrawUtil.lineOffset = 0;
            // Script actions run only before the last wave; on the last wave the index simply
            // counts on.
            if (stageIndex < stages.length - 1) {
                if (chapter == 0) {
                    // Chapter 0: event 1 shows the mission message, events 7 to 13 return to
                    // battle (8 and 13 also end tutorialMode), and event 14 ends tutorialMode and
                    // opens the goal panel.
                    switch (eventIndex) {
                        case 1:
                            dialog.show(-1, "\u4e3b\u7ebf\u4efb\u52a1:\u6309\u7167\u6559\u5b66\u63d0\u793a", 4, this,
                                    220, 280);
                            break;
                        case 7:
                        case 9:
                        case 10:
                        case 11:
                        case 12:
                            setState(1);
                            break;
                        case 8:
                        case 13:
                            setState(1);
                            tutorialMode = false;
                            break;
                        case 14:
                            {
                                tutorialMode = false;
                                showStageIntro(stageIndex);
                                break;
                            }
                        default:
                            break;
                    }
                } else if (chapter == 1) {
                    switch (eventIndex) {
                        case 5:
                        case 6:
                            setState(1);
                            break;
                        case 7:
                            setState(1);
                            tutorialMode = false;
                            break;
                        // Event 8 returns to the battle stopped and jumps to 9. The increment
                        // below turns that into 10, the step that waits for the tactic key.
                        case 8:
                            setState(1);
                            running = false;
                            eventIndex = 9;
                            break;
                        default:
                            break;
                    }
                }
            }
            eventIndex++;
        }
    }

    /**
     * Upgrade panel keys: -7 returns to battle, -6 offers to sell the tower, and fire upgrades it.
     */
    private void upgradeKey(int keyCode) {
        switch (keyCode) {
            case -7:
                setState(1);
                return;
            case -6:
                {
                    if (eventIndex < 14 && chapter == 0) {
                        dialog.show(-1, "\u6559\u5b66\u6a21\u5f0f\u4e0b\u4e0d\u80fd\u5356\u5854!", 4, this, 176, 150);
                        return;
                    }
                    // The refund is the sum of cost columns 0 to level, passed with 2 to
                    // DrawUtil.divide. The sale itself happens in onResult under id 1.
                    int refund = 0;
                    if (selectedUnit != null) {
                        for (int i = 0; i <= selectedUnit.level; i++) {
                            refund += towerTypes[selectedUnit.towerType].stats[TowerType.COST][i];
                        }
                        refund = DrawUtil.divide(refund, 2);
                    }
                    dialog.show(1, "\u60a8\u5c06\u83b7\u5f97\u91d1\u94b1\uff1a" + refund
                            + ",\u662f\u5426\u51fa\u552e", 24, this, 176, 150);
                    // For tower type 4, enemies with goalFlag get reachedBase set as soon as the
                    // sell dialog opens, whatever the answer.
                    if (selectedUnit.towerType == 4) {
                        for (int i = 0; i < enemies.size(); i++) {
                            Enemy enemy = (Enemy) enemies.get(i);
                            if (enemy.goalFlag) {
                                enemy.reachedBase = true;
                            }
                        }
                        return;
                    }
                    break;
                }
            case -5:
            case 53:
                {
                    // Upgrades are refused at the top level or while the previous upgrade runs.
                    // Otherwise upgradeConfirmed or enough money lets startUpgrade begin, and the
                    // battle resumes.
                    if (selectedUnit.level == towerTypes[selectedUnit.towerType].maxLevel - 1) {
                        dialog.show(-1, "\u5df2\u7ecf\u5347\u5230\u9876\u7ea7\u4e86\uff01", 4, this, 176, 150);
                        return;
                    }
                    if (selectedUnit.upgrading) {
                        dialog.show(-1, "\u4e0a\u6b21\u5347\u7ea7\u5c1a\u672a\u5b8c\u6210\u3002\u8bf7\u7a0d\u5019\u3002",
                                4, this, 176, 150);
                        return;
                    }
                    int cost = towerTypes[selectedUnit.towerType].stats[TowerType.COST][selectedUnit.level + 1];
                    if (upgradeConfirmed) {
                        setState(1);
                        selectedUnit.startUpgrade();
                        upgradeConfirmed = false;
                        return;
                    }
                    if (money >= cost) {
                        setState(1);
                        selectedUnit.startUpgrade();
                        return;
                    }
                    dialog.show(-1, "\u5347\u7ea7\u9632\u5fa1\u5854\u9700\u8981\u91d1\u94b1" + cost
                            + "\uff0c\u4f60\u76ee\u524d\u62e5\u6709\u91d1\u94b1" + money, 4, this, 176, 150);
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Placement keys: -7 cancels, fire builds when canPlace is set, and the arrows move the cursor
     * and re-run canBuildHere. The camera scrolls at the screen edge even when the cursor itself
     * cannot move further.
     */
    private void placementKey(int keyCode) {
        switch (keyCode) {
            case -7:
                setState(1);
                return;
            case -5:
            case 53:
                if (canPlace) {
                    placeTower(frameX, frameY, selectedTower);
                }
                break;
            case -4:
            case 54:
                // Scrolls one tile earlier than in battle, as soon as the cursor is in the last
                // visible column.
                if (frameX + camX >= 240 - tileSize && 240 - camX < mapCols * tileSize) {
                    moveCamera(camX - tileSize, camY);
                }
                if (frameX < (mapCols - 1) * tileSize) {
                    frameX += tileSize;
                    canPlace = canBuildHere();
                    return;
                }
                break;
            case -3:
            case 52:
                if (frameX + camX <= 0 && camX < 0) {
                    moveCamera(camX + tileSize, camY);
                }
                if (frameX >= tileSize) {
                    frameX -= tileSize;
                    canPlace = canBuildHere();
                    return;
                }
                break;
            case -2:
            case 56:
                if (frameY + camY >= 270 - tileSize && 270 - camY < mapRows * tileSize) {
                    moveCamera(camX, camY - tileSize);
                }
                // In placement the cursor stops one row above the last map row.
                if (frameY < (mapRows - 2) * tileSize) {
                    frameY += tileSize;
                    canPlace = canBuildHere();
                    return;
                }
                break;
            case -1:
            case 50:
                if (frameY + camY <= 0 && camY < 0) {
                    moveCamera(camX, camY + tileSize);
                }
                if (frameY >= tileSize) {
                    frameY -= tileSize;
                    canPlace = canBuildHere();
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Builds tower type `index` centred in the cursor cell and sized to the first frame of its
     * sprite, selects it and pays its level-one price. towerAt finds towers by this centre point,
     * so towers have to be placed this way.
     */
    private void placeTower(int x, int y, int index) {
        Rect bounds = new Rect(x + camX + tileSize / 2, y + camY + tileSize / 2, towerSprites[index].frameSize(0, 0)[0],
                towerSprites[index].frameSize(0, 0)[1]);
        Tower tower = new Tower(this, bounds, towerTypes[index]);
        towers.add(tower);
        towers.select(tower);
        int cost = towerTypes[index].stats[TowerType.COST][0];
        money -= cost;
        setState(1);
        // Tutorial bookkeeping. In chapter 0 the expected tower sets an upgrade requirement or
        // ends the tutorial step; in chapter 1 it returns to the conversation at the same event.
        if (chapter == 0) {
            if (eventIndex == 8 && tower.towerType == 0) {
                needsM1891Upgrade = true;
            }
            if (eventIndex == 12 && tower.towerType == 2) {
                needsA19Upgrade = true;
            }
            if (eventIndex == 10 && tower.towerType == 1) {
                setState(1);
                tutorialMode = false;
            }
            if (eventIndex == 13 && tower.towerType == 3) {
                setState(1);
                tutorialMode = false;
            }
        } else if (chapter == 1) {
            if (eventIndex == 6 && tower.towerType == 4) {
                setState(2);
                lineFinished = false;
                eventIndex = 6;
            }
            if (eventIndex == 7 && tower.towerType == 0) {
                setState(2);
                lineFinished = false;
                eventIndex = 7;
            }
        }
        DrawUtil.log("\u5efa\u9020\u5854\u6210\u529f\u3002\u82b1\u94b1\uff1a" + cost);
    }

    /**
     * Shop keys. Fire buys the highlighted tower and moves to placement when money covers it and
     * the tutorial step allows its kind; left and right move the highlight; -7 returns to battle.
     */
    private void towerSelectKey(int keyCode) {
        switch (keyCode) {
            case -7:
                setState(1);
                return;
            case -6:
                return;
            case -5:
            case 53:
                {
                    int cost = towerTypes[selectedTower].stats[TowerType.COST][0];
                    if (money >= cost) {
                        if (chapter == 0) {
                            if (stageIndex < 8 && !tutorialMode) {
                                dialog.show(-1,
                                        "\u60a8\u73b0\u5728\u53ef\u662f\u5728\u6559\u5b66\u6a21\u5f0f,\u5565\u90fd\u4e0d\u80fd\u9020\uff0c\u5c31\u770b\u7740\u5427\uff01",
                                        4, this, 176, 150);
                                return;
                            }
                            if ((eventIndex == 8 || eventIndex == 9) && towerTypes[selectedTower].kind != 0) {
                                dialog.show(-1,
                                        "\u60a8\u73b0\u5728\u53ea\u80fd\u5efa\u9020\u5e76\u5347\u7ea7M1891-30 \u72d9\u51fb\u6b65\u67aa\u624b\uff01",
                                        4, this, 176, 150);
                                return;
                            }
                            if ((eventIndex == 10 || eventIndex == 11) && towerTypes[selectedTower].kind != 1) {
                                dialog.show(-1, "\u60a8\u73b0\u5728\u53ea\u80fd\u8d2d\u4e70M1910\u91cd\u673a\u67aa\u624b",
                                        4, this, 176, 150);
                                return;
                            }
                            if (eventIndex == 12 && towerTypes[selectedTower].kind != 2) {
                                dialog.show(-1, "\u60a8\u73b0\u5728\u53ea\u80fd\u8d2d\u4e70A-19\u52a0\u519c\u70ae\uff01",
                                        4, this, 176, 150);
                                return;
                            }
                            if (eventIndex == 13 && towerTypes[selectedTower].kind != 3) {
                                dialog.show(-1, "\u60a8\u73b0\u5728\u53ea\u80fd\u8d2d\u4e70M19\u9632\u7a7a\u70ae\uff01",
                                        4, this, 176, 150);
                                return;
                            }
                        } else if (chapter == 1) {
                            if (eventIndex == 6 && towerTypes[selectedTower].kind != 4) {
                                dialog.show(-1,
                                        "\u60a8\u73b0\u5728\u53ea\u80fd\u8d2d\u4e70SCR-268\u9646\u519b\u63a2\u6d4b\u96f7\u8fbe\uff01",
                                        4, this, 176, 150);
                                return;
                            }
                            if (eventIndex == 7 && towerTypes[selectedTower].kind != 0) {
                                dialog.show(-1,
                                        "\u60a8\u73b0\u5728\u53ea\u80fd\u8d2d\u4e70M1891-30\u72d9\u51fb\u6b65\u67aa\u624b\uff01",
                                        4, this, 176, 150);
                                return;
                            }
                        }
                        // Clears the tower selection before placement starts.
                        towers.selectedIndex = -1;
                        setState(5);
                        canPlace = canBuildHere();
                        return;
                    }
                    dialog.show(-1,
                            "\u60a8\u7684\u91d1\u94b1\u4e0d\u8db3\u3002$\u8d2d\u4e70\u9632\u5fa1\u5854\u9700\u8981\u91d1\u94b1"
                            + cost + "\uff0c\u4f60\u76ee\u524d\u62e5\u6709\u91d1\u94b1" + money, 4, this, 176, 150);
                    break;
                }
            case -4:
            case 54:
                // Restarts the highlight animation and moves the highlight one slot, up to slot 4,
                // while selectedTower advances to the next unlocked tower.
                DrawUtil.animFrame = 0;
                selectFrame = 0;
                if (towerScroll < 4) {
                    towerScroll++;
                } else {
                    towerScroll = 4;
                }
                selectedTower = nextTowerIndex(selectedTower, 1);
                return;
            case -3:
            case 52:
                DrawUtil.animFrame = 0;
                selectFrame = 0;
                if (towerScroll > 0) {
                    towerScroll--;
                } else {
                    towerScroll = 0;
                }
                selectedTower = nextTowerIndex(selectedTower, -1);
                return;
            case 57:
                return;
            default:
                break;
        }
    }

    /**
     * Starts the opening conversation of chapter c, file 2 * c, on wave 0; in chapter 0 it also
     * starts file 1 on the last wave. It is called every tick and relies on startConversation
     * ignoring an id already shown.
     */
    private void checkConversation(int index) {
        switch (chapter) {
            case 0:
                if (index == 0) {
                    startConversation(0);
                    return;
                }
                if (index >= stages.length - 1) {
                    startConversation(1);
                    return;
                }
                break;
            case 1:
                if (index == 0) {
                    startConversation(2);
                    return;
                }
                if (index >= stages.length - 1) {
                    return;
                }
                break;
            case 2:
                if (index == 0) {
                    startConversation(4);
                    return;
                }
                if (index >= stages.length - 1) {
                    return;
                }
                break;
            case 3:
                if (index == 0) {
                    startConversation(6);
                    return;
                }
                if (index >= stages.length - 1) {
                    return;
                }
                break;
            case 4:
                if (index == 0) {
                    startConversation(8);
                    return;
                }
                if (index >= stages.length - 1) {
                    return;
                }
                break;
            case 5:
                if (index == 0) {
                    startConversation(10);
                    return;
                }
                if (index >= stages.length - 1) {
                    return;
                }
                break;
            case 6:
                if (index == 0) {
                    startConversation(12);
                    return;
                }
                if (index >= stages.length - 1) {
                    return;
                }
                break;
            case 7:
                if (index == 0) {
                    startConversation(14);
                    return;
                }
                if (index >= stages.length - 1) {
                    return;
                }
                break;
            case 8:
                if (index == 0) {
                    startConversation(16);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Tactic info keys: up and down move through the tactics without wrapping, and -7 returns to
     * the pause menu.
     */
    private void spellInfoKey(int keyCode) {
        switch (keyCode) {
            case -7:
                setState(4);
                break;
            case -5:
                return;
            case -2:
                if (spells != null && spellsIndex < spells.length - 1) {
                    spellsIndex++;
                    return;
                }
                break;
            case -1:
                if (spellsIndex > 0) {
                    spellsIndex--;
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Goal panel keys start a two-line scroll when none is running. Right or down moves the text
     * up while more is below; left or up moves it back while scrolled. -7 returns to battle.
     */
    private void hintKey(int keyCode) {
        switch (keyCode) {
            case -7:
                hintIndex = 0;
                setState(1);
                break;
            case -4:
            case -2:
            case 56:
                if (scrollDir == 0 && !textFits) {
                    scrollDir = -1;
                    return;
                }
                break;
            case -3:
            case -1:
            case 50:
                if (scrollDir == 0 && scrollOffset < 0) {
                    scrollDir = 1;
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Reads a UTF-8 text resource byte by byte into a 10000-byte buffer. Any exception, including
     * a longer resource running past the buffer, prints a trace and yields an empty string.
     */
    private String readText(String path) {
        try {
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(path));
            byte[] buffer = new byte[10000];
            int length = 0;
            int read;
            while ((read = stream.read()) != -1) {
                buffer[length] = (byte) read;
                length++;
            }
            String text = new String(buffer, 0, length, "UTF-8");
            stream.close();
            return text;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Animates the result screen by transitionFrame. Frames 1 to 3 draw a growing line and 4 a
     * bar; 5 to 10 slide the result image through imageX (its right edge, anchor 24); 11 to 14
     * grow the menu box; 15 shows the menu.
     */
    private void drawResult(Graphics graphics, int type) {
        int[] imageX = {56, 122, 188, 183, 184, 183};
        int[] menuRect = {58, 137, 120, 84};
        Image image = null;
        if (type == 0) {
            image = loseImage;
        } else if (type == 1) {
            image = winImage;
        }
        switch (transitionFrame) {
            case 1:
            case 2:
            case 3:
                graphics.setColor(0);
                graphics.fillRect(0, 109, 240 * transitionFrame / 3, 1);
                return;
            case 4:
                graphics.setColor(0);
                graphics.fillRect(0, 109, 240, 12);
                return;
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
                drawResultBanner(graphics);
                graphics.drawImage(image, imageX[transitionFrame - 5], 95, 24);
                return;
            case 11:
                drawResultBanner(graphics);
                graphics.drawImage(image, imageX[5], 95, 24);
                graphics.setColor(0);
                graphics.fillRect(menuRect[0], menuRect[1], menuRect[2], 1);
                return;
            case 12:
            case 13:
            case 14:
                drawResultBanner(graphics);
                graphics.drawImage(image, imageX[5], 95, 24);
                graphics.setColor(0);
                graphics.fillRect(menuRect[0], menuRect[1], menuRect[2], menuRect[3] * (transitionFrame - 11) / 3);
                return;
            case 15:
                drawResultBanner(graphics);
                graphics.drawImage(image, imageX[5], 95, 24);
                graphics.setColor(54, 54, 54);
                graphics.fillRect(menuRect[0], menuRect[1], menuRect[2], menuRect[3]);
                graphics.setColor(0);
                graphics.drawRect(menuRect[0], menuRect[1], menuRect[2], menuRect[3]);
                // Single-stage wins list rows 1 and 2 only, at y 157 and 192, highlighted for
                // pauseMenuIndex i - 1 to match winMenuKey's shift.
                if (SelectScreen.singleStage && type != 0) {
                    for (int i = 1; i < loseMenuItems.length; i++) {
                        if (pauseMenuIndex == i - 1) {
                            graphics.setColor(16777215);
                        } else {
                            graphics.setColor(255, 196, 0);
                        }
                        graphics.drawString(winMenuItems[i], 120, menuRect[1] + 5 + i * 35 - 20, 17);
                    }
                    return;
                }
                for (int i = 0; i < loseMenuItems.length; i++) {
                    if (pauseMenuIndex == i) {
                        graphics.setColor(16777215);
                    } else {
                        graphics.setColor(255, 196, 0);
                    }
                    if (type == 0) {
                        graphics.drawString(loseMenuItems[i], 120, menuRect[1] + 5 + i * 24, 17);
                    } else {
                        graphics.drawString(winMenuItems[i], 120, menuRect[1] + 5 + i * 24, 17);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Dark band behind the result image, rows 91 to 124, with a lighter top edge.
     */
    private static void drawResultBanner(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 91, 240, 34);
        graphics.setColor(54, 54, 54);
        graphics.fillRect(0, 92, 240, 32);
        graphics.setColor(92, 88, 87);
        graphics.fillRect(0, 92, 240, 1);
    }

    /**
     * Tactic info page for spellsIndex: picture, name, a rule under the name and the description,
     * or a notice when there are no tactics.
     */
    private void drawSpellInfo(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 320, 320);
        graphics.setColor(3677738);
        graphics.fillRect(10, 30, 220, 260);
        graphics.setColor(24, 23, 23);
        graphics.fillRect(12, 32, 216, 2);
        graphics.setColor(102, 96, 97);
        graphics.fillRect(12, 34, 216, 2);
        graphics.setColor(54, 54, 54);
        graphics.fillRect(12, 38, 216, 244);
        graphics.setColor(24, 23, 23);
        graphics.fillRect(12, 286, 216, 2);
        graphics.setColor(102, 96, 97);
        graphics.fillRect(12, 284, 216, 2);
        graphics.setColor(16776960);
        graphics.drawString("\u8fd4\u56de", 228, 282, 40);
        if (spells != null && spells.length != 0) {
            spells[spellsIndex].drawPicture(graphics, 50, 40);
            graphics.setColor(16777215);
            graphics.drawString(spells[spellsIndex].getName(), 120, 40, 17);
            graphics.drawLine(10, 51 + DrawUtil.fontHeight, 230, 51 + DrawUtil.fontHeight);
            spells[spellsIndex].drawDescription(graphics, 12, 70, 216, 220);
            return;
        }
        graphics.setColor(16777215);
        graphics.drawString("\u76ee\u524d\u65e0\u53ef\u7528\u6218\u672f", 120, 70, 17);
    }

    /**
     * Credits scroll up 2 px per frame, clipped to the area below the image. Once the last line
     * reaches the image's bottom edge, the level is reset and host event 3 is sent.
     */
    private void drawEnding(Graphics graphics) {
        if (endingImage != null && endingLines != null) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            graphics.drawImage(endingImage, 120, 0, 17);
            graphics.setColor(16777215);
            graphics.setClip(0, endingImage.getHeight(), 240, 320 - endingImage.getHeight());
            for (int i = 0; i < endingLines.length; i++) {
                graphics.drawString(endingLines[i], 120, creditsY + (DrawUtil.fontHeight + 2) * i, 17);
            }
            graphics.setClip(0, 0, 240, 320);
            creditsY -= 2;
            // With a 16-pixel font, ten lines and a 120-pixel image, creditsY runs from 304 down
            // to -40, which takes 172 calls.
            if (creditsY + endingLines.length * DrawUtil.fontHeight <= endingImage.getHeight()) {
                resetLevel();
                notifyHost(3);
            }
        }
    }

    /**
     * Opens conversation file `id` at its first line. A repeated id is ignored, so callers can ask
     * on every tick.
     */
    private void startConversation(int id) {
        if (conversationId == id) {
            return;
        }
        conversationText = null;
        conversationId = id;
        eventIndex = 0;
        setState(2);
    }

    /**
     * Opens the goal panel once per stage index and reports whether it did. finishStage treats
     * false as "panel already seen" and goes on to record the results.
     */
    public final boolean showStageIntro(int index) {
        if (index == introStage) {
            return false;
        }
        introStage = index;
        setState(10);
        return true;
    }

    /**
     * Runs pause item `index`: 0 resume, 1 mission panel, 2 spell info, 3 music toggle, 4 help
     * text. Items 5 and 6 open confirm dialogs whose answers come back to onResult as ids 4
     * and 3.
     */
    private void selectPauseItem(int index) {
        switch (index) {
            case 0:
                setState(1);
                return;
            case 1:
                // Chapter 0 before wave 9, and chapters above 20, show a message instead of the
                // goal panel.
                if (chapter == 0 && stageIndex < 9) {
                    dialog.show(-1, "\u4e3b\u7ebf\u4efb\u52a1:\u6309\u7167\u6559\u5b66\u63d0\u793a", 4, this, 220, 280);
                    return;
                }
                if (chapter > 20) {
                    dialog.show(-1, "\u4e0b\u8f7d\u5173\u5361\u6ca1\u6709\u4efb\u52a1", 4, this, 220, 280);
                    return;
                }
                scrollOffset = 0;
                setState(10);
                return;
            case 2:
                setState(13);
                return;
            case 3:
                if (GameSettings.getInstance().soundOn) {
                    GameSettings.getInstance().disableSound();
                    return;
                }
                GameSettings.getInstance().enableSound();
                return;
            case 4:
                introShown = true;
                Dialog.scrollOffset = 0;
                dialog.showConfirm("\u7b80\u4ecb\uff1a$\u519b\u9b42\u4e4b\u94c1\u8840\u8054\u76df\u662f\u4e00\u6b3e\u6b63\u7edf\u7684\u5854\u9632\u7c7b\u6e38\u620f\u3002\u5b83\u4ee5\u4e8c\u6218\u4e3a\u80cc\u666f\uff0c\u4ee5\u5199\u5b9e\u7684\u98ce\u683c\u518d\u73b0\u771f\u5b9e\u5386\u53f2\uff0c\u73a9\u5bb6\u626e\u6f14\u76df\u519b\u5404\u4e2a\u4f20\u5947\u7684\u6307\u6325\u5b98\uff0c\u8f6c\u6218\u6bcf\u4e2a\u7ecf\u5178\u6218\u5f79\u7684\u6218\u573a\uff0c\u4f53\u9a8c\u4e8c\u6218\u5386\u53f2\u7684\u9b45\u529b\u3002\u8fd8\u53ef\u4ee5\u901a\u8fc7\u4f7f\u7528\u5404\u79cd\u201c\u6218\u672f\u201d\u5f71\u54cd\u6218\u5c40\u3002\u64cd\u4f5c\u65b9\u6cd5\uff1a$\u83dc\u5355\u4e2d\u63092\u30018\u6216\u4e0a\u4e0b\u952e\u9009\u62e9\u83dc\u5355\u3002$5\u952e\u6216\u786e\u5b9a\u952e\u8fdb\u5165\u83dc\u5355\u3002$\u6218\u573a\u4e2d\u5de6\u8f6f\u952e\u8c03\u51fa\u529f\u80fd\u83dc\u5355\u3002$\u5728\u7a7a\u5730\u4e2d\u63095\u952e\u6216\u786e\u5b9a\u952e\u6765\u8d2d\u4e70\u9632\u5fa1\u5854\u4e5f\u53ef\u4ee5\u76f4\u63a5\u6309\u53f3\u8f6f\u952e\u6765\u8d2d\u4e70\u3002$\u63092\uff0c4\uff0c6\uff0c8\u952e\u4e0a\u5de6\u53f3\u4e0b\u79fb\u52a8\u5730\u56fe\u7684\u5149\u6807\u6216\u5728\u70ae\u5854\u4e2d\u9009\u62e9\u70ae\u5854\u3002$\u5728\u5efa\u597d\u7684\u9632\u5fa1\u5854\u4e2d\u63095\u952e\u6216\u786e\u5b9a\u952e\u6765\u5347\u7ea7\u9632\u5fa1\u5854\u3002$\u6309\u5de6\u8f6f\u952e\u5356\u6389\u9632\u5fa1\u5854\uff0c\u53f3\u8f6f\u952e\u8fd4\u56de\u3002$\u73a9\u5bb6\u53ef\u63090\u952e\u4f7f\u7528\u6218\u672f\uff0c\u6309*\u53f7\u53ca#\u53f7\u952e\u5207\u6362\u5bf9\u5e94\u7684\u6218\u672f\u3002",
                        4, this);
                return;
            case 5:
                dialog.show(4, "\u60a8\u786e\u5b9a\u8981\u91cd\u65b0\u5f00\u59cb\u6e38\u620f\u5417\uff1f", 24, this, 176, 150);
                return;
            case 6:
                dialog.show(3, "\u60a8\u786e\u5b9a\u8981\u8fd4\u56de\u4e3b\u83dc\u5355\u5417\uff1f", 24, this, 176, 150);
                break;
            default:
                break;
        }
    }

    /**
     * Puts the battle back to the last saved wave: counters, money and hit points, an empty enemy
     * layer, and the saved towers rebuilt at their saved positions plus the current camera offset.
     */
    private void restoreCheckpoint() {
        eventIndex = savedEventIndex;
        money = savedMoney;
        stageIndex = savedStageIndex;
        chapter = savedChapter;
        baseHp = savedBaseHp;
        running = true;
        stageStarted = true;
        // A wave is cleared, and a checkpoint taken, only outside tutorialMode.
        tutorialMode = false;
        spawnedCount = savedSpawnedCount;
        bannerTimer = savedBannerTimer;
        bottomScroll = savedBottomScroll;
        enemies.clear();
        towers.clear();
        // The wave restarts with its full count.
        waveSize = stages[stageIndex].count;
        for (int i = 0; i < savedTowerTypes.length; i++) {
            Rect bounds = new Rect(savedTowerOffsets[i][0] + camX, savedTowerOffsets[i][1] + camY,
                    savedTowerSizes[i][0], savedTowerSizes[i][1]);
            Tower tower = new Tower(this, bounds, savedTowerTypes[i]);
            // The level is set to one below the saved value before finishUpgrade is called on the
            // tower.
            tower.level = savedTowerLevels[i] - 1;
            tower.finishUpgrade();
            towers.add(tower);
        }
    }

    /**
     * Snapshots what restoreCheckpoint needs. It is called when a wave with index 5, 10 and so on
     * is cleared, and it stores tower positions without the camera offset.
     */
    private void saveCheckpoint() {
        DrawUtil.log("\u8fd9\u91cc\u5907\u4efd\u4ee5\u4e0b\u6570\u636e_______________________________________________");
        savedMsgShown = true;
        savedEventIndex = eventIndex;
        savedMoney = money;
        savedStageIndex = stageIndex;
        savedChapter = chapter;
        savedBaseHp = baseHp;
        savedSpawnedCount = spawnedCount;
        savedBannerTimer = bannerTimer;
        savedBottomScroll = bottomScroll;
        savedTowerTypes = new TowerType[towers.size()];
        savedTowerLevels = new int[towers.size()];
        savedTowerOffsets = new int[towers.size()][2];
        savedTowerSizes = new int[towers.size()][2];
        for (int i = 0; i < savedTowerTypes.length; i++) {
            Tower tower = (Tower) towers.get(i);
            savedTowerTypes[i] = tower.levelData;
            savedTowerLevels[i] = tower.level;
            savedTowerOffsets[i][0] = tower.getX() - camX;
            savedTowerOffsets[i][1] = tower.getY() - camY;
            savedTowerSizes[i][0] = tower.getWidth();
            savedTowerSizes[i][1] = tower.getHeight();
        }
    }

    /**
     * Pays one-off goal rewards at the end of a chapter. Rewards are either flags in bytes 0, 3
     * and 15 of record 6 in the mapInfor store, which loadStage turns into start money and pre-met
     * goals, or honor points saved through the shop screen.
     */
    private void grantRewards() {
        if (chapter == 0) {
            if (goalMet[1]) {
                byte[] data = RecordWriter.read("mapInfor", 6, 0, 0);
                data[0] = 1;
                RecordWriter.write("mapInfor", 6, data);
                return;
            }
        } else if (chapter == 1) {
            if (goalMet[1]) {
                byte[] data = RecordWriter.read("mapInfor", 6, 0, 0);
                data[3] = 1;
                RecordWriter.write("mapInfor", 6, data);
                return;
            }
        } else if (chapter == 2) {
            if (goalMet[1]) {
                PlayerData.honor += 20;
                host.shopScreen.save();
            }
            if (goalMet[2]) {
                PlayerData.honor += 25;
                host.shopScreen.save();
                return;
            }
        } else if (chapter == 4) {
            if (goalMet[1]) {
                PlayerData.honor += 25;
                host.shopScreen.save();
                return;
            }
        } else if (chapter == 5) {
            if (goalMet[1]) {
                PlayerData.honor += 60;
                host.shopScreen.save();
            }
            if (goalMet[2]) {
                byte[] data = RecordWriter.read("mapInfor", 6, 0, 0);
                data[15] = 1;
                RecordWriter.write("mapInfor", 6, data);
                return;
            }
        } else if (chapter == 6) {
            if (goalMet[1]) {
                PlayerData.honor += 50;
                host.shopScreen.save();
            }
            if (goalMet[2]) {
                PlayerData.honor += 30;
                host.shopScreen.save();
                return;
            }
        } else if (chapter == 7) {
            if (goalMet[1]) {
                PlayerData.honor += 90;
                host.shopScreen.save();
                return;
            }
        } else if (chapter == 8 && goalMet[1]) {
            PlayerData.honor += 100;
            host.shopScreen.save();
        }
    }

    /**
     * Advances every tactic once per second, only in a running battle.
     */
    private void updateSpells() {
        if (!running) {
            return;
        }
        if (spells == null) {
            return;
        }
        if (state != 1) {
            return;
        }
        for (int i = 0; i < spells.length; i++) {
            if (spells[i] != null) {
                spells[i].update();
            }
        }
    }

    /**
     * At chapter 0 tutorial points, steps stageIndex back, zeroes waveSize and hands over to the
     * conversation in tutorialMode. When the step ends, updateBattle sees 0 of 0 enemies spawned,
     * counts the wave as cleared and advances stageIndex again. The held wave then starts in full,
     * and money gets its 5 percent a second time.
     */
    private void checkTutorialWave() {
        if (stageIndex >= stages.length - 1) {
            return;
        }
        if (chapter == 0 && stageIndex == 1 && eventIndex == 9) {
            setState(2);
            tutorialMode = true;
            eventIndex = 9;
            stageIndex--;
            waveSize = 0;
        }
        if (chapter == 0 && stageIndex == 3 && eventIndex == 10) {
            setState(2);
            tutorialMode = true;
            eventIndex = 10;
            lineFinished = false;
            stageIndex--;
            waveSize = 0;
        }
        if (chapter == 0 && stageIndex == 5 && eventIndex == 11) {
            setState(2);
            tutorialMode = true;
            eventIndex = 11;
            lineFinished = false;
            stageIndex--;
            waveSize = 0;
        }
        if (chapter == 0 && stageIndex == 7 && eventIndex == 12) {
            setState(2);
            tutorialMode = true;
            eventIndex = 12;
            lineFinished = false;
            stageIndex--;
            waveSize = 0;
        }
        if (chapter == 0 && stageIndex == 8 && eventIndex == 13) {
            setState(2);
            tutorialMode = true;
            eventIndex = 13;
            lineFinished = false;
            stageIndex--;
            waveSize = 0;
        }
        if (chapter == 0 && stageIndex == 9 && eventIndex == 14) {
            setState(2);
            tutorialMode = true;
            eventIndex = 14;
            lineFinished = false;
            stageIndex--;
            waveSize = 0;
        }
    }

    /**
     * Tells whether the cursor cell can take a tower. A tutorial step allows only its highlighted
     * cell, whatever the terrain; otherwise the terrain must be 0 or 3 and no tower may stand
     * there. When towerAt finds a tower, it also moves the layer's selectedIndex.
     */
    private boolean canBuildHere() {
        int x = frameX;
        int y = frameY;
        short tile = mapTiles[y / tileSize * mapCols + x / tileSize];
        // 地形类型 0 和 3 可以建造
        boolean buildable = (tile & 0xf) == 0 || (tile & 0xf) == 3;
        if (chapter == 0 && eventIndex == 8) {
            if (frameX / tileSize == 7 && frameY / tileSize == 6) {
                return true;
            }
            return false;
        }
        if (chapter == 0 && eventIndex == 10) {
            if (frameX / tileSize == 8 && frameY / tileSize == 3) {
                return true;
            }
            return false;
        }
        if (chapter == 0 && eventIndex == 12) {
            if (frameX / tileSize == 4 && frameY / tileSize == 6) {
                return true;
            }
            return false;
        }
        if (chapter == 1 && eventIndex == 6) {
            if (frameX / tileSize == 4 && frameY / tileSize == 4) {
                return true;
            }
            return false;
        }
        if (chapter == 1 && eventIndex == 7) {
            if (frameX / tileSize == 3 && frameY / tileSize == 4) {
                return true;
            }
            return false;
        }
        if (!buildable) {
            return false;
        }
        if (null != towerAt(x, y)) {
            return false;
        }
        return true;
    }

    /**
     * Finds the tower whose bounds centre matches the on-screen centre of map cell x, y and makes
     * it the layer's selectedIndex. When none matches, it returns null and leaves the index
     * unchanged.
     */
    public final Tower towerAt(int x, int y) {
        int screenX = x + camX;
        int screenY = y + camY;
        int i;
        for (i = 0; i < towers.size(); i++) {
            Sprite sprite = towers.get(i);
            if (sprite.bounds.x == screenX + tileSize / 2 && sprite.bounds.y == screenY + tileSize / 2) {
                towers.selectedIndex = i;
                break;
            }
        }
        if (i >= towers.size()) {
            return null;
        }
        return (Tower) towers.get(i);
    }

    /**
     * Moves the camera to camX, camY when neither is positive, shifting both sprite layers by the
     * old value minus the new one, and reports whether it moved.
     */
    private boolean moveCamera(int camX, int camY) {
        if (camX <= 0 && camY <= 0) {
            rootLayer.translate(this.camX - camX, this.camY - camY);
            effects.translate(this.camX - camX, this.camY - camY);
            this.camX = camX;
            this.camY = camY;
            return true;
        }
        return false;
    }

    /**
     * Frame entry point. Work meant to run four times a second runs only when tick changes;
     * slowTick runs every fourth tick; step runs on every call.
     */
    public final void update() {
        if (startTime == 0L) {
            startTime = System.currentTimeMillis();
        }
        // The elapsed milliseconds are cast to int before the division: 1750 ms gives tick 7.
        tick = (int) (System.currentTimeMillis() - startTime) / 250;
        if (tick != lastTick) {
            switch (state) {
                case 1:
                    {
                        for (int i = 0; i < towers.size(); i++) {
                            ((Tower) towers.get(i)).selectTargets();
                        }
                        updateBattle();
                        // A negative bannerTimer counts down each tick and returns to 0 after
                        // passing -32.
                        if (bannerTimer < 0) {
                            bannerTimer--;
                        }
                        if (bannerTimer < -32) {
                            bannerTimer = 0;
                        }
                        break;
                    }
                case 3:
                    {
                        // The shop highlight cycles through length - 1 frames of the selected
                        // tower.
                        int length = towerFrameCounts[selectedTower].length;
                        selectFrame = tick % (length - 1);
                        break;
                    }
                default:
                    break;
            }
            lastTick = tick;
            if (tick % 4 == 0) {
                slowTick();
            }
        }
        step();
    }

    /**
     * Runs once per tick in battle. It detects a cleared wave, saves a checkpoint on waves 5, 10
     * and so on, and either finishes the chapter after the last wave or starts the next. Then it
     * spawns at most one enemy.
     */
    private void updateBattle() {
        if (!running) {
            return;
        }
        // 本波敌人全部消灭
        if (enemies.size() == 0 && !tutorialMode && spawnedCount >= waveSize) {
            enemies.clear();
            effects.clear();
            // Releases the static enemy sprite sheet and its frame data after each wave.
            if (Enemy.sprites != null) {
                Enemy.sprites.release();
                Enemy.sprites = null;
                Enemy.spriteFrames = null;
            }
            boolean nextWave = true;
            // Wave 0 only counts as cleared after stageStarted is set. A cleared checkpoint wave
            // is saved before stageIndex moves on.
            if (stageIndex == 0) {
                nextWave = stageStarted;
            } else {
                if (stageIndex % 5 == 0) {
                    saveCheckpoint();
                }
                if (stageIndex >= stages.length - 1) {
                    finishStage();
                    return;
                }
            }
            if (nextWave) {
                bannerTimer = -1;
                stageIndex++;
                waveSize = stages[stageIndex].count;
                spawnedCount = 0;
                // Each cleared wave passes money and 5 to DrawUtil.addPercent.
                money = DrawUtil.addPercent(money, 5);
            }
            waveFlag = false;
            checkTutorialWave();
        }
        // The conversation check and the spawn run on every tick; the spawn is skipped in
        // tutorialMode.
        checkConversation(stageIndex);
        if (!tutorialMode) {
            stageStarted = true;
            if (stageIndex < stages.length) {
                spawnEnemy(stages[stageIndex]);
            }
        }
    }

    /**
     * Ends a chapter after the last wave. It marks goal 0, checks the other goals and opens the
     * goal panel once. On the next call, with the panel seen, it pays rewards, marks the chapter
     * cleared in record 3, sets unlock bytes among 20 to 29 of record 4, and shows the ending
     * after chapter 8 or the win screen otherwise.
     */
    private void finishStage() {
        goalMet[0] = true;
        checkGoals();
        if (!showStageIntro(stageIndex)) {
            grantRewards();
            byte[] cleared = RecordWriter.read("mapInfor", 3, 0, 0);
            cleared[chapter] = 1;
            RecordWriter.write("mapInfor", 3, cleared);
            byte[] unlocked = RecordWriter.read("mapInfor", 4, 0, 0);
            switch (chapter) {
                case 0:
                    unlocked[20] = 1;
                    break;
                case 1:
                    unlocked[21] = 1;
                    break;
                case 2:
                    unlocked[24] = 1;
                    break;
                case 3:
                    unlocked[25] = 1;
                    break;
                case 4:
                    unlocked[22] = 1;
                    unlocked[26] = 1;
                    break;
                case 5:
                    unlocked[23] = 1;
                    break;
                case 6:
                    unlocked[27] = 1;
                    break;
                case 7:
                    unlocked[29] = 1;
                    break;
                case 8:
                    unlocked[28] = 1;
                    break;
                default:
                    break;
            }
            for (int i = 0; i < 10; i++) {
                int index = i + 20;
                DrawUtil.log("ab_buf[" + index + "]=" + unlocked[index]);
            }
            RecordWriter.write("mapInfor", 4, unlocked);
            if (chapter >= 8) {
                setState(14);
            } else {
                setState(12);
            }
        }
    }

    /**
     * Turns end-of-chapter conditions into met goals: flags kept true through the battle, base hit
     * points, money, or a given tower type upgraded to level index 2.
     */
    private void checkGoals() {
        if (chapter == 0) {
            // The last wave comes only after the tutorial's last step (event 14), and the closing
            // conversation has set eventIndex back to 0 by now.
            goalMet[1] = true;
        } else if (chapter == 1) {
            if (goalFlag1) {
                goalMet[1] = true;
            }
        } else if (chapter == 2) {
            if (baseHp >= 10) {
                goalMet[1] = true;
            }
            for (int i = 0; i < towers.size(); i++) {
                Tower tower = (Tower) towers.get(i);
                if (tower.towerType == 6 && tower.level >= 2) {
                    goalMet[2] = true;
                    break;
                }
            }
        } else if (chapter == 4) {
            if (money >= 200) {
                goalMet[1] = true;
            }
        } else if (chapter == 5) {
            if (goalFlag2) {
                goalMet[2] = true;
            }
            for (int i = 0; i < towers.size(); i++) {
                Tower tower = (Tower) towers.get(i);
                if (tower.towerType == 7 && tower.level >= 2) {
                    goalMet[1] = true;
                    break;
                }
            }
        } else if (chapter == 6) {
            if (goalFlag3) {
                goalMet[1] = true;
            }
            for (int i = 0; i < towers.size(); i++) {
                Tower tower = (Tower) towers.get(i);
                if (tower.towerType == 5 && tower.level >= 2) {
                    goalMet[2] = true;
                    break;
                }
            }
        } else if (chapter == 7) {
            if (goalFlag4) {
                goalMet[1] = true;
            }
        } else if (chapter == 8 && goalFlag5) {
            goalMet[1] = true;
        }
    }

    /**
     * Spawns the wave's next enemy at its entrance centre, unless the previous enemy is still
     * close to that point, and sets its direction into the map.
     */
    private void spawnEnemy(StageInfo wave) {
        if (spawnedCount >= wave.count) {
            // In chapter 1, once the second wave has fully spawned at event 8, the battle stops
            // and the conversation resumes.
            if (chapter == 1 && stageIndex == 1 && eventIndex == 8) {
                setState(2);
                eventIndex = 8;
                lineFinished = false;
                running = false;
            }
            return;
        }
        int entrance = 0;
        // Entrance mode 9 alternates entrances 0 and 1; every other mode uses entrance 0.
        if (wave.entranceMode == 9) {
            entrance = spawnedCount % 2;
        }
        Sprite last;
        // 上一个敌人还没离开入口时暂不出兵
        if (spawnedCount != 0 && (last = enemies.get(enemies.size() - 1)) != null) {
            int spawnX = spawnCols[entrance] * tileSize + camX + tileSize / 2;
            int spawnY = spawnRows[entrance] * tileSize + camY + tileSize / 2;
            int frameWidth = Enemy.sprites.frameSize(1, 0)[0];
            int frameHeight = Enemy.sprites.frameSize(0, 0)[1];
            boolean near = false;
            // Close means within the larger of the sprite frame size and the tile size on both
            // axes.
            if ((Math.abs(last.getX() - spawnX) < frameWidth || Math.abs(last.getX() - spawnX) < tileSize)
                    && (Math.abs(last.getY() - spawnY) < frameHeight || Math.abs(last.getY() - spawnY) < tileSize)) {
                near = true;
            }
            // Pattern 2 checks spacing only before every third enemy, so enemies come in groups of
            // three: with spawnedCount 3 the check runs, with 4 and 5 it does not.
            if ((wave.spawnPattern != 2 || spawnedCount % 3 == 0) && near) {
                return;
            }
        }
        // The count is raised before the offsets below are computed, so the first enemy sees 1.
        spawnedCount++;
        int type = wave.unitType;
        Rect bounds = new Rect(0, 0);
        bounds.set(spawnCols[entrance] * tileSize + camX + tileSize / 2,
                spawnRows[entrance] * tileSize + camY + tileSize / 2, 0, 0);
        Enemy enemy = new Enemy(this, bounds, wave.hp, wave.speed, wave.bounty, type);
        enemy.col = spawnCols[entrance];
        enemy.row = spawnRows[entrance];
        // Direction codes are 0 up, 1 right, 2 down, 3 left. Entrances at or above the top row
        // head down, those at or left of the left column head right, and all others head left.
        if (spawnRows[entrance] <= 0) {
            enemy.setDirection(2);
        } else if (spawnCols[entrance] <= 0) {
            enemy.setDirection(1);
        } else {
            enemy.setDirection(3);
        }
        // Pattern 3 alternates enemies 4 pixels to either side, across the direction of travel.
        // Pattern 2 moves the first and second of each group of three to the two sides and leaves
        // the third on the centre.
        if (wave.spawnPattern == 3) {
            int side = spawnedCount % 2 == 0 ? 1 : -1;
            if (enemy.direction != 2 && enemy.direction != 0) {
                enemy.setY(enemy.getY() + side * 4);
            } else {
                enemy.setX(enemy.getX() + side * 4);
            }
        } else if (wave.spawnPattern == 2 && (spawnedCount % 3 == 1 || spawnedCount % 3 == 2)) {
            int side = spawnedCount % 3 == 1 ? 1 : -1;
            if (enemy.direction != 2 && enemy.direction != 0) {
                enemy.setY(enemy.getY() + side * 4);
            } else {
                enemy.setX(enemy.getX() + side * 4);
            }
        }
        enemies.add(enemy);
    }

    /**
     * Drops the images, the map and the panel sprite sheets, and returns to state 100 with both
     * loaders at step 0, so the next show rereads the stage file.
     */
    public final void release() {
        mapTiles = null;
        tileImage = null;
        overlayTileImage = null;
        numberImage = null;
        hpNumberImage = null;
        cursorImage = null;
        entranceArrowImage = null;
        menuWordImage = null;
        arrowImage = null;
        mjPortrait = null;
        sjPortrait = null;
        djPortrait = null;
        blPortrait = null;
        xmPortrait = null;
        towerLevelImage = null;
        towerSellImage = null;
        iconMImage = null;
        iconSImage = null;
        selectTowerImage = null;
        moneyImage = null;
        winImage = null;
        loseImage = null;
        endingImage = null;
        towerArrowImage = null;
        addMoneyImage = null;
        towerSprites = null;
        checkboxImage = null;
        bottomBarImage = null;
        panelImage = null;
        flyImage = null;
        manImage = null;
        tankImage = null;
        bossTankImage = null;
        bossPlaneImage = null;
        bossSoldierImage = null;
        if (upgradeSprite != null) {
            upgradeSprite.release();
            upgradeSprite = null;
        }
        if (buySprite != null) {
            buySprite.release();
            buySprite = null;
        }
        state = 100;
        shopLoadStep = 0;
        animPhase = 0;
    }

    private void notifyHost(int event) {
        host.switchScreen(event);
    }

    /**
     * Frees the images tied to the state being left, loads those of the new state, and switches
     * only if loading succeeded; the old state's images are dropped before that test. Entering 4,
     * 11 or 12 restarts its opening animation.
     */
    public final void setState(int state) {
        switch (this.state) {
            case 2:
                blPortrait = null;
                sjPortrait = null;
                djPortrait = null;
                mjPortrait = null;
                xmPortrait = null;
                break;
            case 6:
                towerArrowImage = null;
                addMoneyImage = null;
                break;
            default:
                break;
        }
        if (loadStateResources(state)) {
            if (state == 4) {
                menuAnim = 0;
            }
            if (state == 12 || state == 11) {
                transitionFrame = 0;
                pauseMenuIndex = 0;
            }
            this.state = state;
        }
    }

    /**
     * Per-call work: battle movement while running, the pause and result animations, and the two
     * loaders.
     */
    private void step() {
        frameCounter++;
        switch (state) {
            case 1:
                if (running) {
                    moveEnemies();
                    updateTowers();
                    moveBullets();
                    return;
                }
                return;
            case 4:
                if (menuAnim < 5) {
                    menuAnim++;
                    return;
                }
                menuAnim = 5;
                return;
            case 9:
                loadTowerSelect();
                return;
            // State 11 falls through to the shared increment below. State 12 also increments
            // inside its case, so the win animation advances two frames per call (0, 2, 4 … 14,
            // 15) and the lose animation one.
            case 11:
                break;
            case 12:
                if (transitionFrame < 15) {
                    transitionFrame++;
                    break;
                }
                transitionFrame = 15;
                break;
            case 100:
                loadLevelStep();
                return;
            default:
                return;
        }
        if (transitionFrame < 15) {
            transitionFrame++;
            return;
        }
        transitionFrame = 15;
    }

    /**
     * Shop loading, one step per frame: step 2 loads the shop images and sprite, and step 4 opens
     * the shop. The increment after the switch leaves shopLoadStep at 1 after opening, so a later
     * visit starts one step in. A failed load skips the increment, so the same step is tried again
     * on the next frame.
     */
    private void loadTowerSelect() {
        try {
            switch (shopLoadStep) {
                case 2:
                    towerArrowImage = DrawUtil.loadImage(towerArrowImage, "/arrow.png");
                    addMoneyImage = DrawUtil.loadImage(addMoneyImage, "/add_money.png");
                    selectTowerImage = DrawUtil.loadImage(selectTowerImage, "/selecttowercurr.png");
                    moneyImage = DrawUtil.loadImage(moneyImage, "/money.png");
                    buySprite = new SpriteSheet("/", "goumai", false);
                    break;
                case 4:
                    shopLoadStep = 0;
                    setState(3);
                    break;
                default:
                    break;
            }
            shopLoadStep++;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One phase per frame: 0 reset and tutorial flag, 1 stage file, 2 music, 3 tower sprites, 4
     * images and spells, 5 checkpoint restore and start of the battle, leaving animPhase at 0 for
     * the next load. animPhase also drives the loading animation in paint.
     */
    private void loadLevelStep() {
        switch (animPhase) {
            case 0:
                // A resume starts from a clean level; restoreCheckpoint fills it in at phase 5.
                if (resumePending) {
                    resetLevel();
                }
                if (chapter == 0 || chapter == 1) {
                    tutorialMode = true;
                }
                try {
                    menuWordImage = DrawUtil.loadImage(menuWordImage, "/menu_word.png");
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }
            case 1:
                // The stage is read only when mapTiles is null, which resetLevel and release both
                // arrange.
                if (mapTiles == null) {
                    DrawUtil.log("\u8bfb\u53d6\u7b2c" + chapter + "\u4e2a\u5730\u56fe");
                    byte[] data = readResource("/" + chapter + ".stage");
                    if (data != null) {
                        loadStage(data);
                        // From chapter 1 on, the money loadStage set, bonuses included, is
                        // replaced with 100, and in chapter 8 with 300.
                        if (chapter >= 1) {
                            money = 100;
                        }
                        if (chapter == 8) {
                            money = 300;
                        }
                    }
                }
                break;
            case 2:
                // Music track by chapter, started only when sound is on.
                switch (chapter) {
                    case 0:
                    case 1:
                        GameSettings.getInstance().play("g1", -1);
                        if (GameSettings.getInstance().soundOn) {
                            GameSettings.getInstance().start();
                        }
                        break;
                    case 2:
                    case 8:
                        GameSettings.getInstance().play("g4", -1);
                        if (GameSettings.getInstance().soundOn) {
                            GameSettings.getInstance().start();
                        }
                        break;
                    case 3:
                    case 4:
                    case 5:
                        GameSettings.getInstance().play("g2", -1);
                        if (GameSettings.getInstance().soundOn) {
                            GameSettings.getInstance().start();
                        }
                        break;
                    case 6:
                    case 7:
                        GameSettings.getInstance().play("g3", -1);
                        if (GameSettings.getInstance().soundOn) {
                            GameSettings.getInstance().start();
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                loadTowerSprites();
                break;
            case 4:
                try {
                    numberImage = DrawUtil.loadImage(numberImage, "/num_money.png");
                    hpNumberImage = DrawUtil.loadImage(hpNumberImage, "/num_hp.png");
                    cursorImage = DrawUtil.loadImage(cursorImage, "/cursor.png");
                    entranceArrowImage = DrawUtil.loadImage(entranceArrowImage, "/entrance_arrow.png");
                    arrowImage = DrawUtil.loadImage(arrowImage, "/arrow.png");
                    bottomBarImage = DrawUtil.loadImage(bottomBarImage, "/p2.png");
                    panelImage = DrawUtil.loadImage(panelImage, "/p4.png");
                    flyImage = DrawUtil.loadImage(flyImage, "/fly.png");
                    manImage = DrawUtil.loadImage(manImage, "/man.png");
                    tankImage = DrawUtil.loadImage(tankImage, "/tk.png");
                    bossTankImage = DrawUtil.loadImage(bossTankImage, "/bosstk.png");
                    bossPlaneImage = DrawUtil.loadImage(bossPlaneImage, "/bossplane.png");
                    bossSoldierImage = DrawUtil.loadImage(bossSoldierImage, "/bosssoldier.png");
                    iconMImage = DrawUtil.loadImage(iconMImage, "/rongyuiconm.png");
                    iconSImage = DrawUtil.loadImage(iconSImage, "/rongyuicons.png");
                    moneyImage = DrawUtil.loadImage(moneyImage, "/money.png");
                    // Chapter 0 has no tactics, chapter 1 has one tactic set up as entry 0, and
                    // later chapters use the shop's list.
                    if (chapter == 0) {
                        spells = null;
                        break;
                    }
                    if (chapter == 1) {
                        if (spells == null) {
                            spells = new InfoPage[1];
                            spells[0] = new InfoPage(0, 0, 0, 0, this);
                            spells[0].setup(0);
                        }
                        break;
                    }
                    if (spells == null) {
                        spells = host.shopScreen.spells;
                    }
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }
            case 5:
                if (resumePending) {
                    restoreCheckpoint();
                    resumePending = false;
                }
                setState(1);
                animPhase = 0;
                return;
            default:
                break;
        }
        animPhase++;
    }

    /**
     * Runs about once a second: upgrade timers and burn damage in a running battle, the win score
     * once, and the tactic timers.
     */
    private void slowTick() {
        elapsedTicks++;
        switch (state) {
            case 1:
                battleTicks++;
                if (running) {
                    for (int i = 0; i < towers.size(); i++) {
                        Tower tower = (Tower) towers.get(i);
                        if (tower.upgrading) {
                            tower.updateUpgrade();
                        }
                    }
                    for (int i = 0; i < enemies.size(); i++) {
                        Enemy enemy = (Enemy) enemies.get(i);
                        if (enemy.burning) {
                            enemy.damage(enemy.maxHp / 20, null);
                        }
                    }
                }
                break;
            case 12:
                if (!scoreShown) {
                    scoreShown = true;
                    // Score = distance from 600 seconds times 10, plus 1000 per hit point, plus
                    // 100 per coin. With 300 seconds, 15 points and 250 money it is 3000 + 15000 +
                    // 25000 = 43000.
                    score = Math.abs(600 - elapsedTicks) * 10 + baseHp * 1000 + money * 100;
                    TaskRunner.show(new String[]{"\u5f53\u524d\u79ef\u5206:", score + "\u5206",
                            "\u662f\u5426\u63d0\u4ea4\u79ef\u5206?"}, 3, new ScoreSubmitter(this));
                }
                break;
            default:
                break;
        }
        updateSpells();
    }

    /**
     * Moves each enemy for one frame. Dying enemies play five death frames before removal. An
     * enemy at an exit clears the chapter's watched goal flag, costs the base its wave's damage
     * and is removed. Nothing moves once the base is at 0.
     */
    private void moveEnemies() {
        if (baseHp <= 0) {
            return;
        }
        for (int i = 0; i < enemies.size(); i++) {
            Enemy enemy = (Enemy) enemies.get(i);
            if (enemy.dying) {
                if (enemy.deathFrame < 5) {
                    enemy.deathFrame++;
                } else {
                    enemies.remove(enemy);
                }
            } else if (advanceEnemy(enemy, mapTiles, mapCols, mapRows, exitCols, exitRows)) {
                // 敌人到达出口，扣除基地生命
                switch (chapter) {
                    case 1:
                        if (enemy.goalFlag) {
                            goalFlag1 = false;
                        }
                        break;
                    case 5:
                        if (enemy.moveType == 2) {
                            goalFlag2 = false;
                        }
                        break;
                    case 6:
                        if (stages[stageIndex].count <= 3) {
                            goalFlag3 = false;
                        }
                        break;
                    case 7:
                        if (enemy.moveType == 1) {
                            goalFlag4 = false;
                        }
                        break;
                    case 8:
                        goalFlag5 = false;
                        break;
                    default:
                        break;
                }
                // Damage is clamped so hit points stop at 0, which opens the lose screen.
                if (baseHp >= stages[stageIndex].damage) {
                    DrawUtil.log("\u7279\u5b9a\u5355\u4f4d\u5bf9\u57fa\u5730\u7684\u4f24\u5bb3="
                            + stages[stageIndex].damage);
                    baseHp -= stages[stageIndex].damage;
                } else {
                    baseHp = 0;
                }
                enemies.remove(enemy);
                if (baseHp <= 0) {
                    setState(11);
                    return;
                }
            }
        }
    }

    // 返回 true 表示敌人已到达出口
    private boolean advanceEnemy(Enemy enemy, short[] tiles, int cols, int rows, int[] exitCols, int[] exitRows) {
        // Timers first. A freeze holds the enemy until tick reaches frozenUntil. A slow stretches
        // moveInterval by 100 / (100 - percent), twice at 50 and four times at 75, and 100 percent
        // freezes the enemy until tick 10000. Both expire at their tick.
        if (enemy.frozen) {
            if (enemy.frozenUntil > Enemy.game.tick) {
                return false;
            }
            enemy.frozen = false;
        }
        if (enemy.slowed) {
            if (enemy.slowPercent == 100) {
                enemy.moveInterval = enemy.baseInterval * 100;
                enemy.frozen = true;
                enemy.frozenUntil = 10000;
            } else if (enemy.slowPercent == 0) {
                enemy.moveInterval = enemy.baseInterval;
            } else {
                enemy.moveInterval = enemy.baseInterval * 100 / (100 - enemy.slowPercent);
            }
            if (enemy.slowUntil <= Enemy.game.tick) {
                enemy.slowed = false;
                enemy.moveInterval = enemy.baseInterval;
            }
        }
        if (enemy.burning && enemy.burnUntil <= Enemy.game.tick) {
            enemy.burning = false;
        }
        // Enemies on an exit cell have escaped and are not moved.
        if (isAtExit(enemy.col, enemy.row, exitCols, exitRows)) {
            enemy.escaped = true;
            return true;
        }
        long now = System.currentTimeMillis();
        // Pixels to move = milliseconds since the last move / moveInterval; remainders are saved
        // until they add up to one more, and the result is clamped to 2 to 6. With an interval of
        // 40 and 100 ms elapsed, that is 2 with 20 carried.
        long steps = (now - enemy.lastMoveTime) / enemy.moveInterval;
        enemy.moveRemainder += (now - enemy.lastMoveTime) % enemy.moveInterval;
        if (enemy.moveRemainder >= enemy.moveInterval) {
            steps += 1L;
            enemy.moveRemainder = 0L;
        }
        if (steps < 2L) {
            steps = 2L;
        }
        if (steps > 6L) {
            steps = 6L;
        }
        enemy.lastMoveTime = now;
        moveEnemy(enemy, (int) steps);
        int col = (enemy.getX() - Enemy.game.camX) / tileSize;
        int row = (enemy.getY() - Enemy.game.camY) / tileSize;
        // Direction choices are made only when the enemy enters a new cell.
        if (col != enemy.col) {
            enemy.col = col;
        } else {
            if (row == enemy.row) {
                return false;
            }
            enemy.row = row;
        }
        // 进入新格子后重新决定方向
        if (enemy.moveType == 2) {
            enemy.setDirection(chooseDirection(enemy, enemy.direction, exitCols[0], exitRows[0], rows, cols));
        } else if (enemy.pendingDirection == 4) {
            // Probes for road (terrain 1) straight ahead, then at direction + 1, then at direction
            // + 3. After three failures the sum is direction + 8, the start again, so the enemy
            // never reverses and keeps going straight if no road is found.
            int direction = enemy.direction;
            for (int attempt = 0; attempt < 3; attempt++) {
                if ((tileAhead(enemy, direction, rows, cols, tiles) & 0xf) == 1) {
                    break;
                }
                if (attempt == 0) {
                    direction = (direction + 1) % 4;
                } else if (attempt == 1) {
                    direction = (direction + 2) % 4;
                } else {
                    direction = (direction + 5) % 4;
                }
            }
            if (direction != enemy.direction) {
                // The turn waits between half a tile and one tile's worth of moves: with 24-pixel
                // tiles and interval 40, 12 to 23 times 40 = 480 to 920 ms. A zero delay becomes 1
                // because moveEnemy treats a positive delay as a pending turn.
                int delay = Math.abs(Enemy.game.rng.nextInt()) % tileSize / 2 + tileSize / 2;
                enemy.turnDelay = enemy.moveInterval * delay;
                if (enemy.turnDelay == 0) {
                    enemy.turnDelay = 1;
                }
                enemy.turnStart = System.currentTimeMillis();
                enemy.pendingDirection = direction;
            }
        }
        return false;
    }

    private static boolean isAtExit(int col, int row, int[] exitCols, int[] exitRows) {
        for (int i = 0; i < exitCols.length; i++) {
            if (col == exitCols[i] && row == exitRows[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Moves an enemy by steps pixels. An enemy outside a one-tile margin around the map starts
     * dying. A pending turn takes effect when its delay ends. While a turn is pending, the enemy
     * moves in both its current and its pending direction at two thirds of the speed.
     */
    private static void moveEnemy(Enemy enemy, int steps) {
        int step = steps;
        if (enemy.bounds.x < Enemy.game.camX - tileSize || enemy.bounds.x > tileSize * (Enemy.game.mapCols + 1)
                || enemy.bounds.y < Enemy.game.camY - tileSize
                || enemy.bounds.y > tileSize * (Enemy.game.mapRows + 1)) {
            enemy.dying = true;
        }
        if (enemy.turnDelay > 0 && enemy.turnStart + enemy.turnDelay <= System.currentTimeMillis()) {
            enemy.setDirection(enemy.pendingDirection);
            enemy.turnDelay = 0;
            enemy.pendingDirection = 4;
        }
        if (enemy.pendingDirection != 4) {
            step = (step << 1) / 3;
        }
        // stepCounter caps each run at 20 pixels: from 18 with 4 to move, the enemy moves 2 and
        // the counter restarts at 0.
        enemy.stepCounter += step;
        if (enemy.stepCounter >= 20) {
            step -= enemy.stepCounter - 20;
            enemy.stepCounter = 0;
        }
        // Movement and the frame advance both need the enemy sprite sheet to be loaded.
        if (Enemy.sprites != null) {
            int frames = Enemy.sprites.getFrameCount(enemy.animation);
            enemy.frame = (enemy.frame + 1) % frames;
            switch (enemy.direction) {
                case 0:
                    enemy.setY(enemy.bounds.y - step);
                    break;
                case 1:
                    enemy.setX(enemy.getX() + step);
                    break;
                case 2:
                    enemy.setY(enemy.getY() + step);
                    break;
                case 3:
                    enemy.setX(enemy.getX() - step);
                    break;
                default:
                    break;
            }
            switch (enemy.pendingDirection) {
                case 0:
                    enemy.setY(enemy.getY() - step);
                    break;
                case 1:
                    enemy.setX(enemy.getX() + step);
                    break;
                case 2:
                    enemy.setY(enemy.getY() + step);
                    break;
                case 3:
                    enemy.setX(enemy.getX() - step);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Steers enemies of move type 2 toward exit 0, deciding only on the middle row or column or
     * when in line with the exit. In line, a heading along that line is kept; otherwise the enemy
     * turns a quarter: up to right, right to down, down to right, left to down. On a middle line
     * it keeps a heading along that line or toward an exit at column 0 or cols; else it turns a
     * quarter by the exit's side.
     */
    private static int chooseDirection(Enemy enemy, int direction, int exitCol, int exitRow, int rows, int cols) {
        int result = direction;
        if (enemy.col == cols / 2 || enemy.row == rows / 2 || exitCol == enemy.col || exitRow == enemy.row) {
            if (exitCol == enemy.col && (result == 2 || result == 0)) {
                return result;
            } else if (exitRow == enemy.row && (result == 3 || result == 1)) {
                return result;
            } else if (exitCol == enemy.col || exitRow == enemy.row) {
                if (result != 3 && result != 2) {
                    return (result + 1) % 4;
                }
                return (result + 3) % 4;
            } else if (exitCol != enemy.col && exitRow != enemy.row) {
                if (rows / 2 == enemy.row && (result == 3 || result == 1)) {
                    return result;
                } else if (cols / 2 == enemy.col && (result == 0 || result == 2)) {
                    return result;
                } else if (exitCol == cols || exitCol == 0) {
                    return result;
                } else {
                    if (rows / 2 == enemy.row) {
                        if (exitCol > enemy.col) {
                            result = (result + 3) % 4;
                        } else {
                            result = (result + 1) % 4;
                        }
                    } else if (cols / 2 == enemy.col) {
                        if (exitRow > enemy.row) {
                            result = (result + 1) % 4;
                        } else {
                            result = (result + 3) % 4;
                        }
                    }
                    return result;
                }
            }
            return result;
        }
        return result;
    }

    /**
     * Returns the cell next to the enemy in the given direction. Indexes outside the map read as
     * 1, the road value, so the turning probe accepts leaving past the map edge.
     */
    private static short tileAhead(Enemy enemy, int direction, int rows, int cols, short[] tiles) {
        int col = enemy.col;
        int row = enemy.row;
        if (direction == 0) {
            row--;
        } else if (direction == 2) {
            row++;
        } else if (direction == 3) {
            col--;
        } else if (direction == 1) {
            col++;
        }
        if (row * cols + col >= tiles.length) {
            return 1;
        }
        if (row * cols + col < cols * rows && row * cols + col >= 0) {
            return tiles[row * cols + col];
        }
        return 1;
    }

    private void updateTowers() {
        // Each tower acts once per frame while the battle runs.
        for (int i = 0; i < towers.size(); i++) {
            ((Tower) towers.get(i)).update();
        }
    }

    /**
     * Moves each bullet once. Bullets from type 6 towers steer straight at the target and type 8
     * chase it with faster diagonals; others count age and hit when it reaches lifetime. Any
     * bullet within speed of its target on both axes also hits. A hit deals damage plus the
     * tower's splash once, because hit bullets are skipped afterwards. The loop stops at the first
     * null entry.
     */
    private void moveBullets() {
        Sprite sprite;
        for (int i = 0; i < effects.size() && (sprite = effects.get(i)) != null; i++) {
            Bullet bullet = (Bullet) sprite;
            if (bullet.removed) {
                effects.remove(bullet);
            } else if (!bullet.hit) {
                switch (bullet.tower.towerType) {
                    case 6:
                        steerBullet(bullet);
                        break;
                    case 8:
                        chaseBullet(bullet);
                        break;
                    default:
                        if (bullet.age >= bullet.lifetime) {
                            bullet.hit = true;
                        }
                        break;
                }
                bullet.age++;
                if (Math.abs(bullet.target.getX() - bullet.getX()) < bullet.speed
                        && Math.abs(bullet.target.getY() - bullet.getY()) < bullet.speed) {
                    bullet.hit = true;
                }
                if (bullet.hit) {
                    bullet.target.damage(bullet.damage, bullet.tower);
                    if (bullet.tower.levelData.splash > 0) {
                        bullet.tower.splashDamage(bullet.target, bullet.tower.levelData.splash);
                    }
                }
            }
        }
    }

    /**
     * Picks one of eight directions (0 left, 1 up-left, 2 up, 3 up-right, 4 right, 5 down-right, 6
     * down, 7 down-left). It moves speed pixels along the larger axis and speed * minor / major
     * along the other, clamped so the bullet never passes the target. With speed 6, dx 30 and dy
     * 10, the step is 6 across and 2 down.
     */
    private static void steerBullet(Bullet bullet) {
        boolean horizontal = Math.abs(bullet.target.getX() - bullet.getX())
                > Math.abs(bullet.target.getY() - bullet.getY());
        int cross = 0;
        if (horizontal) {
            if (bullet.target.getX() != bullet.getX()) {
                cross = bullet.speed * Math.abs(bullet.target.getY() - bullet.getY())
                        / Math.abs(bullet.target.getX() - bullet.getX());
            }
        } else if (bullet.target.getY() != bullet.getY()) {
            cross = bullet.speed * Math.abs(bullet.target.getX() - bullet.getX())
                    / Math.abs(bullet.target.getY() - bullet.getY());
        }
        if (bullet.target.getX() > bullet.getX()) {
            if (bullet.target.getY() > bullet.getY()) {
                bullet.direction = 5;
            } else if (bullet.target.getY() < bullet.getY()) {
                bullet.direction = 3;
            } else {
                bullet.direction = 4;
            }
        } else if (bullet.target.getX() < bullet.getX()) {
            if (bullet.target.getY() > bullet.getY()) {
                bullet.direction = 7;
            } else if (bullet.target.getY() < bullet.getY()) {
                bullet.direction = 1;
            } else {
                bullet.direction = 0;
            }
        } else if (bullet.target.getY() > bullet.getY()) {
            bullet.direction = 6;
        } else {
            bullet.direction = 2;
        }
        switch (bullet.direction) {
            case 0:
                bullet.setX(bullet.getX() - bullet.speed);
                if (bullet.getX() < bullet.target.getX()) {
                    bullet.setX(bullet.target.getX());
                }
                break;
            case 1:
                bullet.setX(bullet.getX() - (horizontal ? bullet.speed : cross));
                bullet.setY(bullet.getY() - (horizontal ? cross : bullet.speed));
                if (bullet.getX() < bullet.target.getX()) {
                    bullet.setX(bullet.target.getX());
                }
                if (bullet.getY() < bullet.target.getY()) {
                    bullet.setY(bullet.target.getY());
                }
                break;
            case 2:
                bullet.setY(bullet.getY() - bullet.speed);
                if (bullet.getY() < bullet.target.getY()) {
                    bullet.setY(bullet.target.getY());
                }
                break;
            case 3:
                bullet.setX(bullet.getX() + (horizontal ? bullet.speed : cross));
                bullet.setY(bullet.getY() - (horizontal ? cross : bullet.speed));
                if (bullet.getX() > bullet.target.getX()) {
                    bullet.setX(bullet.target.getX());
                }
                if (bullet.getY() < bullet.target.getY()) {
                    bullet.setY(bullet.target.getY());
                }
                break;
            case 4:
                bullet.setX(bullet.getX() + bullet.speed);
                if (bullet.getX() > bullet.target.getX()) {
                    bullet.setX(bullet.target.getX());
                }
                break;
            case 5:
                bullet.setX(bullet.getX() + (horizontal ? bullet.speed : cross));
                bullet.setY(bullet.getY() + (horizontal ? cross : bullet.speed));
                if (bullet.getX() > bullet.target.getX()) {
                    bullet.setX(bullet.target.getX());
                }
                if (bullet.getY() > bullet.target.getY()) {
                    bullet.setY(bullet.target.getY());
                }
                break;
            case 6:
                bullet.setY(bullet.getY() + bullet.speed);
                if (bullet.getY() > bullet.target.getY()) {
                    bullet.setY(bullet.target.getY());
                }
                break;
            case 7:
                bullet.setX(bullet.getX() - (horizontal ? bullet.speed : cross));
                bullet.setY(bullet.getY() + (horizontal ? cross : bullet.speed));
                if (bullet.getX() < bullet.target.getX()) {
                    bullet.setX(bullet.target.getX());
                }
                if (bullet.getY() > bullet.target.getY()) {
                    bullet.setY(bullet.target.getY());
                }
                break;
            default:
                break;
        }
    }

    /**
     * Same eight directions as steerBullet, but diagonal moves are 1.5 times speed on both axes (9
     * for speed 6) and straight moves are speed; each axis is clamped at the target.
     */
    private static void chaseBullet(Bullet bullet) {
        if (bullet.target.getX() > bullet.getX()) {
            if (bullet.target.getY() > bullet.getY()) {
                bullet.direction = 5;
            } else if (bullet.target.getY() < bullet.getY()) {
                bullet.direction = 3;
            } else {
                bullet.direction = 4;
            }
        } else if (bullet.target.getX() < bullet.getX()) {
            if (bullet.target.getY() > bullet.getY()) {
                bullet.direction = 7;
            } else if (bullet.target.getY() < bullet.getY()) {
                bullet.direction = 1;
            } else {
                bullet.direction = 0;
            }
        } else if (bullet.target.getY() > bullet.getY()) {
            bullet.direction = 6;
        } else {
            bullet.direction = 2;
        }
        int diagonal = bullet.speed * 3 / 2;
        switch (bullet.direction) {
            case 0:
                bullet.setX(bullet.getX() - bullet.speed);
                if (bullet.getX() < bullet.target.getX()) {
                    bullet.setX(bullet.target.getX());
                }
                break;
            case 1:
                bullet.setX(bullet.getX() - diagonal);
                bullet.setY(bullet.getY() - diagonal);
                if (bullet.getX() < bullet.target.getX()) {
                    bullet.setX(bullet.target.getX());
                }
                if (bullet.getY() < bullet.target.getY()) {
                    bullet.setY(bullet.target.getY());
                }
                break;
            case 2:
                bullet.setY(bullet.getY() - bullet.speed);
                if (bullet.getY() < bullet.target.getY()) {
                    bullet.setY(bullet.target.getY());
                }
                break;
            case 3:
                bullet.setX(bullet.getX() + diagonal);
                bullet.setY(bullet.getY() - diagonal);
                if (bullet.getX() > bullet.target.getX()) {
                    bullet.setX(bullet.target.getX());
                }
                if (bullet.getY() < bullet.target.getY()) {
                    bullet.setY(bullet.target.getY());
                }
                break;
            case 4:
                bullet.setX(bullet.getX() + bullet.speed);
                if (bullet.getX() > bullet.target.getX()) {
                    bullet.setX(bullet.target.getX());
                }
                break;
            case 5:
                bullet.setX(bullet.getX() + diagonal);
                bullet.setY(bullet.getY() + diagonal);
                if (bullet.getX() > bullet.target.getX()) {
                    bullet.setX(bullet.target.getX());
                }
                if (bullet.getY() > bullet.target.getY()) {
                    bullet.setY(bullet.target.getY());
                }
                break;
            case 6:
                bullet.setY(bullet.getY() + bullet.speed);
                if (bullet.getY() > bullet.target.getY()) {
                    bullet.setY(bullet.target.getY());
                }
                break;
            case 7:
                bullet.setX(bullet.getX() - diagonal);
                bullet.setY(bullet.getY() + diagonal);
                if (bullet.getX() < bullet.target.getX()) {
                    bullet.setX(bullet.target.getX());
                }
                if (bullet.getY() > bullet.target.getY()) {
                    bullet.setY(bullet.target.getY());
                }
                break;
            default:
                break;
        }
    }

    /**
     * Reads a resource into a 30720-byte buffer, read after read until its end, then closes it.
     * Returns null on any failure, including a missing resource.
     */
    private byte[] readResource(String path) {
        DataInputStream stream = null;
        try {
            stream = new DataInputStream(getClass().getResourceAsStream(path));
            byte[] buffer = new byte[30720];
            int read = stream.read(buffer);
            int n;
            // One read may return only part of the file.
            while (read > 0 && read < buffer.length && (n = stream.read(buffer, read, buffer.length - read)) > 0) {
                read += n;
            }
            // An empty resource makes the first read return -1, the array allocation then throws,
            // and null comes back. A resource longer than the buffer is cut at 30720 bytes.
            byte[] data = new byte[read];
            System.arraycopy(buffer, 0, data, 0, read);
            return data;
        } catch (Exception e) {
            DrawUtil.log("\u8bfb\u53d6\u6587\u4ef6\u9519\u8bef" + path);
            return null;
        } finally {
            try {
                stream.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Clears the per-level state so the next state 100 reloads the stage. mapTiles null forces the
     * stage file to be read again, which supplies money, hit points and waves. The chapter is
     * kept.
     */
    private void resetLevel() {
        scoreShown = false;
        battleTicks = 0;
        endingLines = null;
        creditsY = 320 - DrawUtil.fontHeight;
        spellsIndex = 0;
        elapsedTicks = 0;
        camX = 0;
        camY = 0;
        running = false;
        stageStarted = false;
        spawnedCount = 0;
        effects.clear();
        stageIndex = 0;
        enemies.clear();
        towers.clear();
        selectedTower = 0;
        selectFrame = 0;
        towerScroll = 0;
        menuIndex = 0;
        mapTiles = null;
        animPhase = 0;
        spells = null;
        eventIndex = 0;
        conversationId = -1;
        introStage = -1;
        tutorialMode = false;
        needsM1891Upgrade = false;
        needsA19Upgrade = false;
        bottomScroll = 0;
        saveMsgX = 240;
        savedMsgShown = false;
        goalFlag5 = true;
        goalFlag4 = true;
        goalFlag3 = true;
        goalFlag2 = true;
        goalFlag1 = true;
        waveSize = 0;
    }

    /**
     * Reads the unit file: a 4-byte value, a byte and a string are skipped, then a count byte is
     * followed by that many UnitType records.
     */
    private boolean loadUnits(String name) {
        byte[] data = readResource("/" + name);
        if (data == null) {
            return false;
        }
        ByteReader reader = new ByteReader(data);
        reader.readInt(4);
        reader.readByte();
        reader.readString();
        byte count = reader.readByte();
        this.unitTypes = new UnitType[count];
        for (int i = 0; i < count; i++) {
            this.unitTypes[i] = new UnitType();
            this.unitTypes[i].read(reader);
        }
        return true;
    }

    /**
     * Reads the tower file after skipping a 4-byte value and a byte, then applies the player's
     * bonuses to every level column. Power uses column 1, rate column 2 and range column 3 of
     * upgradeTable row level - 1; level 0 means no bonus.
     */
    private boolean loadTowers(String name) {
        byte[] data = readResource("/" + name);
        if (data == null) {
            return false;
        }
        ByteReader reader = new ByteReader(data);
        reader.readInt(4);
        reader.readByte();
        byte count = reader.readByte();
        towerTypes = new TowerType[count];
        for (int i = 0; i < count; i++) {
            towerTypes[i] = new TowerType();
            towerTypes[i].read(reader);
            // 按玩家购买的强化等级提升属性
            for (int j = 0; j < towerTypes[i].stats[0].length; j++) {
                if (PlayerData.powerLevel != 0) {
                    int bonus = PlayerData.upgradeTable[PlayerData.powerLevel - 1][1];
                    towerTypes[i].stats[0][j] = DrawUtil.addPercent(towerTypes[i].stats[0][j], bonus);
                }
                if (PlayerData.rateLevel != 0) {
                    int bonus = PlayerData.upgradeTable[PlayerData.rateLevel - 1][2];
                    towerTypes[i].stats[TowerType.RATE][j] = DrawUtil.addPercent(towerTypes[i].stats[TowerType.RATE][j],
                            bonus);
                }
                if (PlayerData.rangeLevel != 0) {
                    int bonus = PlayerData.upgradeTable[PlayerData.rangeLevel - 1][3];
                    towerTypes[i].stats[TowerType.RANGE][j] = DrawUtil.addPercent(
                            towerTypes[i].stats[TowerType.RANGE][j], bonus);
                }
            }
        }
        System.out.println("\u96f7\u8fbe\u7684\u653b\u51fb\u8303\u56f4:" + towerTypes[4].stats[TowerType.RANGE][0]);
        return true;
    }

    /**
     * Parses a .stage file in order: header skips, start money and hit points, the tower and unit
     * files (loaded at once), the ground and overlay tile sheets with their column counts, the map
     * size and cells, then one record per wave. Entrances and exits are collected from terrain 4
     * and 5 while the cells are read.
     */
    private boolean loadStage(byte[] data) {
        if (data == null) {
            return false;
        }
        ByteReader reader = new ByteReader(data);
        reader.readInt(4);
        reader.readByte();
        reader.readString();
        reader.readString();
        money = reader.readInt(2);
        maxBaseHp = baseHp = reader.readInt(2);
        String towerFile = reader.readString();
        DrawUtil.log("\u5854\u6587\u4ef6" + towerFile);
        loadTowers(towerFile);
        String unitFile = reader.readString();
        DrawUtil.log("\u5175\u6587\u4ef6" + unitFile);
        loadUnits(unitFile);
        reader.readInt(2);
        String tileFile = reader.readString();
        try {
            tileImage = DrawUtil.loadImage(tileImage, "/" + tileFile);
        } catch (Exception e) {
            e.printStackTrace();
        }
        reader.readByte();
        byte columns;
        tileCols = columns = reader.readByte();
        tileSize = tileImage.getWidth() / columns;
        String overlayFile = reader.readString();
        try {
            overlayTileImage = DrawUtil.loadImage(overlayTileImage, "/" + overlayFile);
        } catch (Exception e) {
            e.printStackTrace();
        }
        reader.readByte();
        overlayTileCols = reader.readByte();
        reader.readInt(2);
        mapRows = reader.readInt(2);
        mapCols = reader.readInt(2);
        reader.readByte();
        mapTiles = new short[mapRows * mapCols];
        int spawnCount = 0;
        int exitCount = 0;
        for (int i = 0; i < mapTiles.length; i++) {
            mapTiles[i] = (short) reader.readInt(2);
            if ((mapTiles[i] & 0xf) == 4) {
                spawnRows[spawnCount] = i / mapCols;
                spawnCols[spawnCount] = i % mapCols;
                int row = spawnRows[spawnCount];
                int col = spawnCols[spawnCount];
                // 入口移到地图边缘外一格
                switch (row == 0 ? 0 : col == 0 ? 1 : row == mapRows - 1 ? 2 : col == mapCols - 1 ? 3 : 4) {
                    case 0:
                        spawnRows[spawnCount]--;
                        break;
                    case 1:
                        spawnCols[spawnCount]--;
                        break;
                    case 2:
                        spawnRows[spawnCount]++;
                        break;
                    case 3:
                        spawnCols[spawnCount]++;
                        break;
                    default:
                        break;
                }
                spawnCount++;
            }
            if ((mapTiles[i] & 0xf) == 5) {
                exitRows[exitCount] = i / mapCols;
                exitCols[exitCount] = i % mapCols;
                exitCount++;
            }
        }
        byte waveCount = reader.readByte();
        stages = new StageInfo[waveCount];
        // Wave record: 2 bytes skipped, spawn pattern, count, 4-byte hp, 7 bytes skipped, unit
        // type, speed, bounty, entrance mode, 1 byte skipped, and the damage to the base.
        for (int i = 0; i < waveCount; i++) {
            stages[i] = new StageInfo();
            StageInfo wave = stages[i];
            reader.readInt(2);
            wave.spawnPattern = reader.readByte();
            wave.count = reader.readByte();
            wave.hp = reader.readInt(4);
            reader.readInt(2);
            reader.readInt(2);
            reader.readInt(2);
            reader.readByte();
            wave.unitType = reader.readByte();
            wave.speed = reader.readInt(1);
            wave.bounty = reader.readInt(1);
            wave.entranceMode = reader.readByte();
            reader.readByte();
            wave.damage = reader.readByte();
        }
        stageIndex = 0;
        spawnedCount = 0;
        if (towers != null) {
            towers.clear();
        }
        if (enemies != null) {
            enemies.clear();
        }
        frameX = 240 / tileSize / 2 * tileSize;
        frameY = 270 / tileSize / 2 * tileSize;
        // Goal flags saved by grantRewards add 5, 5 and 10 to the start money and mark the
        // matching goals met in chapters 0, 1 and 5.
        byte[] saved = RecordWriter.read("mapInfor", 6, 0, 0);
        if (saved[0] == 1) {
            money += 5;
        }
        if (saved[3] == 1) {
            money += 5;
        }
        if (saved[15] == 1) {
            money += 10;
        }
        // The stage's hit points are replaced by PlayerData.baseHp.
        maxBaseHp = baseHp = PlayerData.baseHp;
        // Goal arrays are rebuilt only below chapter 20; other chapters keep the previous ones.
        if (chapter < 20) {
            this.goalMet = new boolean[TextMetrics.missionTexts[chapter].length];
            hintDone = new boolean[TextMetrics.missionTexts[chapter].length];
        }
        if (saved[0] == 1 && chapter == 0) {
            hintDone[1] = true;
            goalMet[1] = true;
        }
        if (saved[3] == 1 && chapter == 1) {
            hintDone[1] = true;
            goalMet[1] = true;
        }
        if (saved[15] == 1 && chapter == 5) {
            hintDone[2] = true;
            goalMet[2] = true;
        }
        return true;
    }

    /**
     * Loads the images a state needs before setState switches to it. Any exception prints a trace
     * and returns false, which keeps the old state. State 13 builds spellNames only when there are
     * tactics.
     */
    private synchronized boolean loadStateResources(int state) {
        try {
            switch (state) {
                case 2:
                    blPortrait = DrawUtil.loadImage(blPortrait, "/conversation/bl.png");
                    sjPortrait = DrawUtil.loadImage(sjPortrait, "/conversation/sj.png");
                    djPortrait = DrawUtil.loadImage(djPortrait, "/conversation/dj.png");
                    mjPortrait = DrawUtil.loadImage(mjPortrait, "/conversation/mj.png");
                    xmPortrait = DrawUtil.loadImage(xmPortrait, "/conversation/xm.png");
                    break;
                case 6:
                    addMoneyImage = DrawUtil.loadImage(addMoneyImage, "/add_money.png");
                    towerLevelImage = DrawUtil.loadImage(towerLevelImage, "/towerlevel.png");
                    towerSellImage = DrawUtil.loadImage(towerSellImage, "/towersell.png");
                    upgradeSprite = new SpriteSheet("/", "tshengji", false);
                    break;
                case 10:
                    checkboxImage = DrawUtil.loadImage(checkboxImage, "/checkbox.png");
                    break;
                case 11:
                    loseImage = DrawUtil.loadImage(loseImage, "/result/lose.png");
                    break;
                case 12:
                    winImage = DrawUtil.loadImage(winImage, "/result/win.png");
                    break;
                case 13:
                    if (spells != null && spells.length != 0) {
                        spellNames = new String[host.shopScreen.spellSlots];
                        for (int i = 0; i < spells.length; i++) {
                            spellNames[i] = spells[i].getName();
                        }
                        break;
                    }
                    return true;
                case 14:
                    endingImage = DrawUtil.loadImage(endingImage, "/result/tg.png");
                    endingLines = DrawUtil.wrapText(readText("/result/tg.txt"), DrawUtil.font, 230);
                    break;
                default:
                    break;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Receives dialog answers by the id passed to show: 1 sell, 3 main menu from pause, 4 restart,
     * 5 main menu from the result screens. Choice 8 carries out the action; choice 16 goes back,
     * to battle for 1 and to the pause menu for 3 and 4.
     */
    public final void onResult(int id, int choice) {
        switch (id) {
            case 0:
                return;
            case 1:
                {
                    switch (choice) {
                        case 8:
                            if (selectedUnit != null) {
                                selectedUnit.sell();
                            }
                            towers.select(null);
                            // 出售后同样回到战斗
                        case 16:
                            setState(1);
                            break;
                        default:
                            break;
                    }
                    return;
                }
            case 2:
                if (choice != 8 && choice == 16) {
                    return;
                }
                break;
            case 3:
                if (choice == 8) {
                    resetLevel();
                    GameSettings.save();
                    notifyHost(3);
                    return;
                }
                if (choice == 16) {
                    setState(4);
                    return;
                }
                break;
            case 4:
                if (choice == 8) {
                    resetLevel();
                    GameSettings.save();
                    host.shopScreen.reset();
                    setState(100);
                    return;
                }
                if (choice == 16) {
                    setState(4);
                    return;
                }
                break;
            case 5:
                if (choice == 8) {
                    resetLevel();
                    GameSettings.save();
                    notifyHost(3);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Static accessor for the win score.
     */
    static int scoreOf(GameCanvas game) {
        return game.score;
    }

    /**
     * Zeroes the score and returns 0.
     */
    static int clearScore(GameCanvas game, int value) {
        game.score = 0;
        return 0;
    }
}
