/*
 * Runs the main menu as a state machine kept in one field, which the constructor sets to loading.
 * Each tick, update advances image loading one stage and then moves to the menu. handleInput takes
 * the key code stored on the owning game, lets a visible dialog consume it first, acts on it for
 * the current state, then clears it. paint draws the page for the current state and lays the
 * dialog over it. setState rebuilds the wrapped help or about text each time one of those pages is
 * entered, so their scrollers always start again from the bottom.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import main.MainMidlet;

// Main menu screen: renders the title, menu, settings, help and about pages,
// handles navigation key input and transitions into the battle scenes.
public final class MainMenuScreen implements GameScreen, TextMetrics, Tickable {

	// State machine identifiers
	private static final int STATE_LOADING = 0;
	private static final int STATE_FADE_IN = 1;   // title screen, waits for a key
	private static final int STATE_MENU    = 2;   // main menu
	private static final int STATE_SETTING = 3;   // system settings
	private static final int STATE_INTRO   = 4;   // help text
	private static final int STATE_INFO    = 5;   // about / info page
	private static final int STATE_EXIT    = 6;   // exit confirmation
	private static final int STATE_SPLASH  = 7;   // closing logo screen
	private static final int STATE_MORE    = 8;   // more games redirect

	/**
	 * Set through setState, except in the constructor and in release, which assign it directly.
	 */
	private int state;      // current state (STATE_*)

	private GameMain game;  // owning game controller
	private Graphics graphics;

	// Input
	private int keyAction;

	// Resources
	private int imageStage;                 // image loading stage counter
	private int fadeTimer;                  // title screen delay counter
	private Image backImage;                // main menu background
	private Image titleNumImage;            // title number image
	private Image frameImage;               // menu frame
	private Image word1Image;               // menu text (selected entry)
	private Image word2Image;               // menu text (unselected entries)
	private Image wordBackImage1;           // selected entry background
	private Image wordBackImage2;           // unselected entry background
	private Image fireImage1, fireImage2, fireImage3; // fire animation frames
	/**
	 * After the 20-tick delay, update subtracts 10 per tick and wraps to 255 once the value drops
	 * below -255, so it keeps cycling.
	 */
	private int fadeAlpha;                  // fade alpha (-255..255)

	// Main menu layout
	private final int[] framePos = {72, 138};     // [x, y] frame origin
	private final int[] iconPos = {85, 145};      // [x, y] entry background origin
	private final int[] textPos = {93, 150};      // [x, y] text origin
	private int selectedIndex = 0;                // current highlighted menu entry
	private int[] itemOrder = {0, 1, 2, 3, 4, 5, 6, 7, 8}; // display order of menu entries
	/**
	 * This is the same array object as the initial itemOrder, so resetSelection restores the order
	 * by reassigning that reference.
	 */
	private final int[] defaultOrder = itemOrder; // default menu order
	/**
	 * Recomputed after each menu key. For example, selectedIndex 7 gives 7 + 1 - 6 = 2, so rows
	 * show entries 2 to 7 and the highlight sits on the last visible row.
	 */
	private int scrollOffset;                     // first visible menu entry
	private final int visibleCount = 6;           // visible menu entries at once

	// Main menu entries
	private final String[] menuItems = {"战役教学", "历史再现", "游戏圈圈", "精品推荐", "更多游戏", "设置", "帮助", "关于", "退出"};
	// Setting entries
	private final String[] settingItems = {"初始化", "声音:"};

	// Closing logo resources
	private Image logoImage;

	// Promotional lines shown on the closing screen
	private static final String[] promoLines = {"更多精彩游戏", "尽在游戏频道", "wap.portal.example"};

	private Dialog dialog;      // modal dialog
	private int optionIndex;

	// Help scroller
	private String[] introLines;        // help text, wrapped to rows
	/**
	 * The y value starts one text line above the bottom of the 320-pixel screen, and paint moves
	 * it up from there.
	 */
	private int[] introScroll = {10, 320 - DrawUtil.lineHeight};  // [x, y] scroll origin

	// Info/about scroller
	private String[] infoLines;         // about text, wrapped to rows
	private int[] infoScroll = {10, 320 - DrawUtil.lineHeight};   // [x, y] scroll origin

	// True when the tutorial battle was started, false for the history mode
	public static boolean inGame = false;

	public MainMenuScreen(GameMain game) {
		state = STATE_LOADING;
		this.game = game;
		dialog = new Dialog();
	}

	/**
	 * Drops the menu images and returns to loading, so the next update calls reload them starting
	 * from stage 0.
	 */
	public final void release() {
		resetSelection();
		backImage = null;
		frameImage = null;
		word1Image = null;
		word2Image = null;
		wordBackImage1 = null;
		wordBackImage2 = null;
		imageStage = 0;
		fadeTimer = 0;
		fadeAlpha = 0;
		state = STATE_LOADING;
	}

	/**
	 * A visible dialog gets the key first; if it handles the key, the key is cleared and the
	 * screen state is left unchanged.
	 */
	public final void handleInput() {
		keyAction = game.keyCode;
		if (dialog != null && dialog.isVisible() && dialog.handleKey(keyAction)) {
			game.keyCode = 0;
			keyAction = 0;
			return;
		}
		switch (state) {
			case STATE_FADE_IN:
				// Any key at all leaves the title screen, opening the menu with the first entry
				// selected.
				if (keyAction != 0) {
					fadeTimer = 20;
					resetSelection();
					setState(STATE_MENU);
				}
				break;
			case STATE_MENU:
				// 56, 50 and 53 are the MIDP key codes for digits 8, 2 and 5, paired here with -2,
				// -1 and -5. Moving down past the last entry returns to the top, and moving up
				// from the top jumps to the last entry.
				if (keyAction == -2 || keyAction == 56) {
					selectedIndex++;
					if (selectedIndex > menuItems.length - 1) {
						resetSelection();
					}
				} else if (keyAction == -1 || keyAction == 50) {
					selectedIndex--;
					if (selectedIndex < 0) {
						selectedIndex = menuItems.length - 1;
					}
				} else if (keyAction == -5 || keyAction == 53) {
					// Maps the highlighted row position to an entry id; with the default order the
					// two are equal.
					switch (itemOrder[selectedIndex]) {
						case 0: // battle tutorial
							// The tutorial hands the help screen its story text and marks it
							// showing, resets the stage index, sets inGame, then switches to
							// screen 9.
							game.helpScreen.setStory(0,
									"1939年9月，德军成功地利用“闪电战”战术一举将战线推到了华沙城下，17日，合围华沙的德军限令华沙当局在12小时内投降，但遭到华沙守军和居民的坚决拒绝。在敌对双方力量极端悬殊的情况下，华沙军民同侵略者展开了一场殊死的搏斗。除守城部队外，英勇的华沙工人也纷纷走上街头，筑街垒，挖堑壕，送弹药，积极投入战斗。在敌人的炮火下，当时的华沙城几乎成了一片废墟。但华沙军民毫不畏惧，直到9月28日，进行了20天的艰苦卓绝的战斗，用自己的鲜血谱写了一曲反法西斯的壮歌。");
							game.helpScreen.showing = true;
							game.gameCanvas.stageIndex = 0;
							inGame = true;
							SelectScreen.singleStage = false;
							forwardToGame(9);
							break;
						case 1: // history mode
							inGame = false;
							forwardToGame(2);
							// Music is stopped after the switch to screen 2 has been requested.
							GameSettings.stopAndClose();
							break;
						case 2: // game circle
							// If Launcher.started is set, the launcher opens directly; otherwise a
							// TaskRunner dialog is shown first, with a callback that holds this
							// screen.
							if (Launcher.started) {
								Launcher.initMidletWithHandler(MainMidlet.instance, new UpgradeCallback(this));
							} else {
								TaskRunner.show(GameMain.dialogTexts, 3, new DownloadCallback(this));
							}
							break;
						case 3: // featured games
							if (Launcher.started) {
								Launcher.initMidlet(MainMidlet.instance);
							} else {
								TaskRunner.show(GameMain.dialogTexts, 3, new ConnectCallback(this));
							}
							break;
						case 4: // more games
							setState(STATE_MORE);
							break;
						case 5: // settings
							setState(STATE_SETTING);
							break;
						case 6: // help
							setState(STATE_INTRO);
							break;
						case 7: // about
							setState(STATE_INFO);
							break;
						case 8: // exit
							setState(STATE_EXIT);
							break;
					}
				}
				// Runs after every menu key, including the wrap-around cases, so the highlighted
				// row always falls among the six visible rows.
				if (selectedIndex >= visibleCount) {
					scrollOffset = selectedIndex + 1 - visibleCount;
				} else {
					scrollOffset = 0;
				}
				break;
			case STATE_SETTING:
				if (keyAction == -7) {
					setState(STATE_MENU);
				} else if (keyAction == -1 || keyAction == -2) {
					// With only two setting rows, both up and down simply flip the index between 0
					// and 1.
					optionIndex = 1 - optionIndex;
				} else if (keyAction == -5) {
					switch (optionIndex) {
						case 0:
					{
						// Resets progress by overwriting records 4, 3 and 6 of the "mapInfor"
						// store; record 6 receives 33 zero bytes.
						byte[] mapEnabled = new byte[]{0, -1, -1, -1, -1, -1, -1, -1, -1};
						byte[] mapUnlocked = new byte[]{0, 0, 0, 0, 0, 0, 0, 15, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
								0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
						byte[] emptyData = new byte[33];
						RecordWriter.write("mapInfor", 4, mapUnlocked);
						RecordWriter.write("mapInfor", 3, mapEnabled);
						RecordWriter.write("mapInfor", 6, emptyData);
						// Record 4 also holds the profile, so it is read again.
						game.shopScreen = new ShopScreen(game);
						// This screen is passed as the listener, and its onResult ignores the
						// answer.
						dialog.showConfirm("初始化完成！", 4, this);
							break;
						}
						case 1:
							// Toggles sound through the shared GameSettings instance; paint reads
							// the same flag to show the on or off label.
							if (GameSettings.getInstance().soundOn) {
								GameSettings.getInstance().disableSound();
							} else {
								GameSettings.getInstance().enableSound();
							}
							break;
					}
				}
				break;
			case STATE_INTRO:
				if (keyAction == -7) {
					setState(STATE_MENU);
				}
				break;
			case STATE_INFO:
				if (keyAction == -7) {
					setState(STATE_MENU);
				}
				break;
			case STATE_EXIT:
				switch (keyAction) {
					// Here -7 cancels back to the menu and -6 confirms; paint draws the confirm
					// label bottom-left and the cancel label bottom-right.
					case -7:
						setState(STATE_MENU);
						logoImage = null;
						break;
					case -6:
						setState(STATE_SPLASH);
						break;
				}
				break;
			case STATE_SPLASH:
				switch (keyAction) {
					case -6:
						// Any failure of the platform request is swallowed, so the game still
						// quits.
						try {
							game.midlet.platformRequest("http://portal.example/go/more");
						} catch (Exception e) {
						}
						game.quit();
						break;
					case -7:
						GameSettings.stopAndClose();
						game.quit();
						break;
				}
				break;
			case STATE_MORE:
				switch (keyAction) {
					case -6:
						// The finally block makes sure the game quits and audio is closed even if
						// the request throws.
						try {
							game.midlet.platformRequest("http://portal.example/go/more");
						} catch (Exception e) {
						} finally {
							game.quit();
							GameSettings.stopAndClose();
						}
						break;
					case -7:
						setState(STATE_MENU);
						break;
				}
				break;
		}
		// Clearing the shared key code makes each press act only once.
		game.keyCode = 0;
		keyAction = 0;
	}

	/**
	 * Only the loading and title states advance here; the help and about scrolling moves forward
	 * in paint instead.
	 */
	public final void update() {
		switch (state) {
			case STATE_LOADING:
				loadImages();
				break;
			case STATE_FADE_IN:
				if (fadeTimer < 20) {
					fadeTimer++;
				} else {
					fadeAlpha -= 10;
					if (fadeAlpha < -255) {
						fadeAlpha = 255;
					}
				}
				break;
		}
	}

	private void forwardToGame(int i) {
		game.switchScreen(i);
	}

	/**
	 * Help and about text are wrapped to a width of 220 pixels when the page is entered, and the
	 * scroll y is reset to its start position.
	 */
	private void setState(int newState) {
		if (newState == STATE_INTRO) {
			introScroll[1] = 320 - DrawUtil.lineHeight;
			introLines = DrawUtil.wrapText(
					"简介：$军魂之铁血联盟是一款正统的塔防类游戏。它以二战为背景，以写实的风格再现真实历史，玩家扮演盟军各个传奇的指挥官，转战每个经典战役的战场，体验二战历史的魅力。还可以通过使用各种“战术”影响战局。操作方法：$菜单中按2、8或上下键选择菜单。$5键或确定键进入菜单。$战场中左软键调出功能菜单。$在空地中按5键或确定键来购买防御塔也可以直接按右软键来购买。$按2，4，6，8键上左右下移动地图的光标或在炮塔中选择炮塔。$在建好的防御塔中按5键或确定键来升级防御塔。$按左软键卖掉防御塔，右软键返回。$玩家可按0键使用战术，按*号及#号键切换对应的战术。",
					DrawUtil.font, 220);
		} else if (newState == STATE_INFO) {
			infoScroll[1] = 320 - DrawUtil.lineHeight;
			infoLines = DrawUtil.wrapText(
					"游戏名称：军魂之铁血联盟$公司名称：示例工作室$公司网址：www.studio.example$客服电话：12345678901,12345678902,4000000000$客服E-mail：service@studio.example$版本号:1.0.0",
					DrawUtil.font, 220);
		}
		state = newState;
	}

	public final void paint(Graphics g) {
		graphics = g;
		switch (state) {
			case STATE_LOADING:
				// Integer division runs first: with imageStage 5, the bar shows (maxProgress / 10)
				// * 5, about half.
				Renderer.getInstance().setProgress((Renderer.maxProgress / 10) * imageStage);
				Renderer.getInstance().paint(graphics);
				break;
			case STATE_FADE_IN:
				clearScreen();
				graphics.drawImage(backImage, 0, 0, 0);

				break;
			case STATE_MENU:
				// draw menu background
				graphics.drawImage(backImage, 0, 0, 0);

				// draw menu frame and menu items
				graphics.setColor(0x333331);
				// A dark rectangle offset 2 pixels from the frame origin sits behind the frame
				// image.
				graphics.fillRect(framePos[0] + 2, framePos[1] + 2, 92, 162);
				// Shifts the frame and all entries 5 pixels down. The matching translate(0, -5)
				// below must stay paired with it, or later drawing, including the dialog, would be
				// offset.
				graphics.translate(0, 5);
				graphics.drawImage(frameImage, framePos[0], framePos[1], Graphics.TOP | Graphics.LEFT);
				for (int i = 0; i < visibleCount; i++) {
					// word2Image is a strip of nine equal rows, one per entry id. If its height
					// were 180, each row would be 20 pixels and entry 3 would be cut from y = 60.
					int index = itemOrder[i + scrollOffset];
					graphics.drawImage(wordBackImage2, iconPos[0], iconPos[1] + i * 26, Graphics.TOP | Graphics.LEFT);
					DrawUtil.drawRegion(graphics, textPos[0], textPos[1] + i * 26, word2Image, 0, word2Image.getHeight() / 9 * index,
							word2Image.getWidth(), word2Image.getHeight() / 9, Graphics.TOP | Graphics.LEFT);
				}

				// draw selected entry
				graphics.drawImage(wordBackImage1, iconPos[0], iconPos[1] + 26 * (selectedIndex - scrollOffset), Graphics.TOP | Graphics.LEFT);
				// The highlighted entry is redrawn on top of its normal row, using the selected
				// background and word1Image, at the same row offset.
				DrawUtil.drawRegion(graphics, textPos[0], textPos[1] + (selectedIndex - scrollOffset) * 26, word1Image, 0,
						word2Image.getHeight() / 9 * itemOrder[selectedIndex], word2Image.getWidth(), word2Image.getHeight() / 9,
						Graphics.TOP | Graphics.LEFT);
				graphics.translate(0, -5);
				break;
			case STATE_SETTING:
				graphics.setColor(0x381E2A);
				graphics.fillRect(0, 0, 240, 320);
				graphics.setColor(24, 23, 23);
				graphics.fillRect(2, 2, 236, 2);
				graphics.setColor(102, 96, 97);
				graphics.fillRect(2, 4, 236, 2);
				graphics.setColor(54, 54, 54);
				graphics.fillRect(2, 8, 236, 304);
				graphics.setColor(24, 23, 23);
				graphics.fillRect(2, 316, 236, 2);
				graphics.setColor(102, 96, 97);
				graphics.fillRect(2, 314, 236, 2);
				graphics.setColor(0xFFFF00);
				drawBackButton();
				for (int i = 0; i < settingItems.length; i++) {
					if (optionIndex == i) {
						graphics.setColor(0xFF0000);
					} else {
						graphics.setColor(0xFFFFFF);
					}
					// The sound row goes at y = 200, which equals 160 + 1 * 40, with an on or off
					// suffix added to its label.
					if (i == 1) {
						if (GameSettings.getInstance().soundOn) {
							graphics.drawString(settingItems[i] + "开", 120, 200, Graphics.HCENTER | Graphics.TOP);
						} else {
							graphics.drawString(settingItems[i] + "关", 120, 200, Graphics.HCENTER | Graphics.TOP);
						}
					} else {
						graphics.drawString(settingItems[i], 120, 160 + i * 40, Graphics.HCENTER | Graphics.TOP);
					}
				}
				break;
			case STATE_INTRO:
				clearScreen();
				// The clip leaves out the bottom text line plus 5 pixels so the scrolling text
				// never covers the back label. The full clip is restored before that label is
				// drawn.
				graphics.setClip(0, 0, 240, 320 - DrawUtil.lineHeight - 5);
				DrawUtil.drawLines(graphics, introLines, DrawUtil.font, 0xFFFFFF, introScroll[0], introScroll[1]);
				graphics.setClip(0, 0, 240, 320);
				// The text rises 2 pixels per paint and restarts from the bottom once its last
				// line passes above y = 30. For example, with 10 lines of 20 pixels, it restarts
				// when y drops below -170.
				introScroll[1] -= 2;
				if (introScroll[1] + introLines.length * DrawUtil.lineHeight < 30) {
					introScroll[1] = 320 - DrawUtil.lineHeight;
				}
				drawBackButton();
				break;
			case STATE_INFO:
				clearScreen();
				graphics.setClip(0, 0, 240, 320 - DrawUtil.lineHeight - 5);
				DrawUtil.drawLines(graphics, infoLines, DrawUtil.font, 0xFFFFFF, infoScroll[0], infoScroll[1]);
				graphics.setClip(0, 0, 240, 320);
				infoScroll[1] -= 2;
				// Same scrolling rule as the help page, applied to the about text.
				if (infoScroll[1] + infoLines.length * DrawUtil.lineHeight < 30) {
					infoScroll[1] = 320 - DrawUtil.lineHeight;
				}
				drawBackButton();
				break;
			case STATE_EXIT:
				clearScreen();
				g.setColor(0xD9DC9A);
				g.drawString("确定要退出么?", 120, 160, Graphics.HCENTER | Graphics.TOP);
				g.setColor(0xFF0000);
				g.drawString("确定", 0, 315, Graphics.LEFT | Graphics.BOTTOM);
				g.setColor(0xD9DC9A);
				g.drawString("取消", 240, 315, Graphics.RIGHT | Graphics.BOTTOM);
				break;
			case STATE_SPLASH:
				drawSplash();
				break;
			case STATE_MORE: {
				clearScreen();
				graphics.setColor(0xD9DC9A);
				graphics.drawString("进入更多游戏会退出游戏", 120, 110, Graphics.HCENTER | Graphics.TOP);
				graphics.drawString("是否继续", 120, 140, Graphics.HCENTER | Graphics.TOP);
				graphics.setColor(0xFF0000);
				graphics.drawString("确认", 0, 316, Graphics.LEFT | Graphics.BOTTOM);
				graphics.setColor(0xD9DC9A);
				graphics.drawString("返回", 240, 316, Graphics.RIGHT | Graphics.BOTTOM);
				break;
			}
		}
		// The dialog is painted last so it covers whatever page is under it.
		if ((dialog != null) && dialog.isVisible()) {
			dialog.paint(graphics);
		}
	}

	private void clearScreen() {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
	}

	private void resetSelection() {
		selectedIndex = 0;
		itemOrder = defaultOrder;
	}

	/**
	 * Loads one stage per update call. Stages 1, 3, 8 and 9 do nothing, so loading spans eleven
	 * calls. A failed stage is logged and skipped, so a missing resource cannot stall loading.
	 */
	private void loadImages() {
		try {
			switch (imageStage) {
				case 0:
					backImage = Image.createImage("/main/mainback.png");
					break;
				case 2: // load title number image
					titleNumImage = DrawUtil.loadImage(titleNumImage, "/main/titlenum.png");
					DrawUtil.readData(new DataInputStream(getClass().getResourceAsStream("/main/titlenum.jt")), (byte) -1, (byte) -1, (byte) -1);
					break;
				case 4: // load menu frame image
					frameImage = Image.createImage("/main/mainframe.png");
					break;
				case 5: // load menu text images
					word2Image = Image.createImage("/main/word2.png");
					word1Image = Image.createImage("/main/word1.png");
					break;
				case 6: // load entry background images
					wordBackImage1 = DrawUtil.loadImage(wordBackImage1, "/main/wordback1.png");
					wordBackImage2 = DrawUtil.loadImage(wordBackImage2, "/main/wordback2.png");
					break;
				case 7: // load fire animation images
					fireImage1 = DrawUtil.loadImage(fireImage1, "/main/fire1.png");
					fireImage2 = DrawUtil.loadImage(fireImage2, "/main/fire2.png");
					fireImage3 = DrawUtil.loadImage(fireImage3, "/main/fire3.png");
					break;
				case 10:
					GameSettings.getInstance().play("main", -1);
					if (GameSettings.getInstance().soundOn) {
						GameSettings.getInstance().start();
					}
					// Loading goes straight to the menu. imageStage is set to 0 here, but the
					// increment at the end of this method leaves it at 1.
					setState(STATE_MENU);
					imageStage = 0;
					break;
			}
		} catch (Exception e) {
			DrawUtil.log("主菜单图片读取出错" + e.toString());
		}
		// Runs after every stage, including ones that failed.
		imageStage++;
	}

	public final void onResize(int width, int height) {
	}

	// The confirm dialog closes itself; its answer needs no action.
	public final void onResult(int id, int choice) {
	}

	/**
	 * Creates the logo image on every paint while this state is active; cancelling from the exit
	 * prompt sets the field back to null.
	 */
	private void drawSplash() {
		clearScreen();
		try {
			logoImage = Image.createImage("/logo/last.png");
			graphics.drawImage(logoImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		} catch (Exception e) {
			e.printStackTrace();
		}
		graphics.setColor(0xFFFFFF);
		int i = 0;
		while (i < promoLines.length) {
			// The promo lines are bottom-anchored from y = 100, spaced by font height plus 5
			// pixels.
			graphics.drawString(promoLines[i], 120, 100 + i * (DrawUtil.fontHeight + 5), Graphics.HCENTER | Graphics.BOTTOM);
			i++;
		}
		graphics.setColor(0xFF0000);
		graphics.drawString("确定", 0, 320, Graphics.LEFT | Graphics.BOTTOM);
		graphics.setColor(0xFFFFFF);
		graphics.drawString("退出", 240, 320, Graphics.RIGHT | Graphics.BOTTOM);
	}

	private void drawBackButton() {
		graphics.drawString("返回", 240, 317, Graphics.RIGHT | Graphics.BOTTOM);
	}
}
