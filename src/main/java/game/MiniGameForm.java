/*
 * Runs a mini-game popup whose content, input and drawing are chosen by popupMode. initialize
 * loads the shared resources and prepares data for the current mode. isActive reads keys on each
 * update and acts on the current choice, and draw hands off to drawPage, which renders the page
 * and registers touch areas. Those touch ids combine key 0x20000 with a choice index, so a touch
 * sets selectedIndex through setProperty, and the update methods read it when the confirm key
 * triggers. The list page (mode 0) renders itself into listImage so that the register page (mode
 * 1) it opens can draw it behind itself; isFinished releases that image.
 */
package game;

import android.graphics.Bitmap;

import ext.util.Lib;
import ext.util.ScrollList;

import form.MyFormBase;

import java.util.Vector;

import ralrarex.android.io.RecordStore;
import ralrarex.android.io.Storage;
import ralrarex.android.surface.TouchComponent;
import ralrarex.android.surface.TouchEvent;
import ralrarex.android.surface.TouchOption;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.Image;
import ralrarex.android.ui.ResourceManager;
import ralrarex.android.ui.TextLayout;
import ralrarex.android.util.JarInflater;
import ralrarex.android.util.Log;
import ralrarex.android.util.SecureLong;

import main.AppData;

import surface.GameView;

import system.RalrarexService;
import system.install.MyInstall;
import system.install.ui.InstallData;

/**
 * A single popup form whose content, input and drawing all depend on popupMode, which runs from 0 to
 * 7. Every branch below and the titleLabels table rely on that range.
 */
public class MiniGameForm extends MyFormBase {

	/**
	 * Set at construction and never changed afterwards; initialize, isActive, drawPage and
	 * toString all branch on it.
	 */
	public int popupMode;
	
	/**
	 * Static and reassigned by every initialize, so all open forms share the same manager.
	 */
	protected static GameManager gameManager;
	/**
	 * Static and loaded by loadResources, then reused by every instance; a failed load leaves it
	 * null, so the next call tries again.
	 */
	protected static ResourceManager resources;
	
	/**
	 * Set only on a mode 1 form, to the mode 0 form that opened it; drawRegisterList draws that
	 * form's listImage.
	 */
	protected MiniGameForm listForm;
	
	/**
	 * Used by the factories and openWithIndex; every form created here starts with the first
	 * choice selected.
	 */
	public MiniGameForm(int mode) {
		super(910);
		this.popupMode = mode;
		this.selectedIndex = 0;
	}
	
	/**
	 * This constructor leaves popupMode at 0, the list page.
	 */
	public MiniGameForm() {
		super(910);
	}
	
	/**
	 * Mode 5 reads gameData inside initialize, so gameData has to be set here before the form is
	 * opened.
	 */
	public static MiniGameForm createInstallForm(MiniGameData data) {
		MiniGameForm form = new MiniGameForm(5);
		form.gameData = data;
		return form;
	}
	
	/**
	 * Mode 7 loads its preview from gameData.rowIndex during initialize, so gameData is set before
	 * the form opens.
	 */
	public static MiniGameForm createAddForm(MiniGameData data) {
		MiniGameForm form = new MiniGameForm(7);
		form.gameData = data;
		return form;
	}
	
	/**
	 * Update counter that delays the notice in mode 0 and swaps the list columns every 40 updates.
	 */
	protected int tick;
	/**
	 * Set when the register page opens; the next draw renders the list off-screen instead of on
	 * screen, then clears the flag.
	 */
	protected boolean fChange;
	/**
	 * Cleared on every update; when it is true, draw darkens the whole view after the page.
	 */
	protected boolean fOverlay;
	/**
	 * 0 means the notice form is still pending; 1 means nothing is pending.
	 */
	protected int noticeState;
	/**
	 * In mode 0 it holds the visible games in manager order; in mode 1 it holds
	 * collectRankedGames, where element i is choice i + 1.
	 */
	protected Vector<MiniGame> gameItems;
	/**
	 * The current choice, set by touches through setProperty. In modes 3, 4, 6 and 7, 0 is the
	 * main action and 1 the second button.
	 */
	protected int selectedIndex;
	protected int playIndex;
	@Override
	public String toString() {
		return "MiniGameForm:" + popupMode;
	}
	@Override
	public final boolean initialize() {
		super.initialize();
		gameManager = GameManager.getInstance();
		// Returns at once when the shared resources are already loaded.
		loadResources();
		
		// titleLabels has one row per mode, so a popupMode outside 0..7 throws here.
		setTitles(AppData.labels[titleLabels[popupMode][0]], AppData.labels[titleLabels[popupMode][1]]);
		if (popupMode == 0) {
			// draw adds oy to its vertical translation, so the list page sits 9 pixels lower.
			oy = 9;
			gameItems = new Vector<MiniGame>();
			for (MiniGame game : gameManager.miniGames) {
				if (game.data.isVisible()) {
					gameItems.add(game);
				}
			}
			// Only mode 0 has a scroll list, which is why setProperty and onTouch check for null.
			scrollList = new ScrollList(1, 6, gameItems.size(), gameItems.size(), 24, 5);
			noticeState = 1;
			// noticeState 0 opens the notice form (mode 4) a few frames later
			if (appData.systemProperty.ints[27] == 1 && gameManager.getAverageProgress() <= 100 && gameManager.getTotalPlays() >= 2 && !gameManager.hasGameFlag(1)) {
				noticeState = 0;
			}
			
		} else if (popupMode == 1) {
			// Mode 0 calls the same method on each registration press to decide whether this page
			// opens at all.
			gameItems = gameManager.collectRankedGames();
		} else if (popupMode == 2) {
			// The text is laid out once here; drawPage only paints it at (10, 35) inside the
			// 222-pixel panel.
			tp = new TextLayout();
			tp.setSize(202.0f, 202.0f);
			tp.setColor(AppData.colorWhite);
			tp.setLineSpacing(7);
			tp.setAlign(2);
			tp.setText("推奨ブラウザは Chrome です。<br>端末やブラウザによって速度や表示が正しく出ない場合がございます。<br>またランキング登録・スコアの送信が正しく利用できない場合があります。ご了承ください。");
			tp.finish();
		} else if (popupMode == 3) {
			// Modes 3 and 6 look up a fixed game (ids 0 and 3) and close when it or its data is
			// missing. A failed preview load is tolerated because the draw code falls back to
			// drawActionButton.
			MiniGame _game = gameManager.findMiniGame(0);
			if (_game == null) {
				close();
			} else {
				gameData = _game.getData();
				if (gameData == null) {
					close();
				} else {
					try {
						loadPreview(gameData.rowIndex);
					} catch (Exception e) {
					}
				}
			}
		} else if (popupMode == 4) {
			gameData = gameManager.findGameData(1);
			if (gameData == null) {
				close();
			} else {
				// ints[28] counts how often the notice has been shown; it is saved before the
				// preview loads.
				appData.systemProperty.ints[28]++;
				try {
					appData.saveSystemData();
				} catch (Exception e) {
				}
				try {
					loadPreview(gameData.rowIndex);
				} catch (Exception e) {
				}
			}
		} else if (popupMode == 5) {
			// loadInstallData closes the form itself when createInstallForm was not used to set
			// gameData.
			loadInstallData();
		} else if (popupMode == 6) {
			MiniGame _game = gameManager.findMiniGame(3);
			if (_game == null) {
				close();
			} else {
				gameData = _game.getData();
				if (gameData == null) {
					close();
				} else {
					try {
						loadPreview(gameData.rowIndex);
					} catch (Exception e) {
					}
				}
			}
		} else if (popupMode == 7) {
			// A failure leaves previewImage null, and drawAddMessage then draws the name button
			// instead.
			try {
				loadPreview(gameData.rowIndex);
			} catch (Exception e) {
			}
		}
		return true;
	}
	@Override
	public final boolean isActive() {
		super.isActive();
		// Counts how many of the four key bits 65536, 131072, 262144 and 524288 are held.
		int count = 0;
		
		if (canvas.isPressed(131072)) {
			count++;
		}
		if (canvas.isPressed(524288)) {
			count++;
		}
		if (canvas.isPressed(65536)) {
			count++;
		}
		if (canvas.isPressed(262144)) {
			count++;
		}
		
		// more than one of these keys held at once: drop the input
		if (count > 1) {
			canvas.clearKeys();
		}
		
		// The modulo keeps the counters from going negative: at Integer.MAX_VALUE - 1, adding 1
		// gives MAX_VALUE, and the modulo turns that into 0.
		tick = (tick + 1) % Integer.MAX_VALUE;
		frame = (frame + 1) % Integer.MAX_VALUE;
		Lib.advanceFrame();
		fOverlay = false;
		// The size is read again on every update; page layouts are measured against screenHeight -
		// 81.
		screenWidth = gameView.getWidth();
		screenHeight = gameView.getHeight();
		
		if (popupMode == 0) {
			if (noticeState == 0) {
				// The notice opens on the sixth update. noticeState is reset first, so it opens only
				// once.
				if (tick > 5) {
					noticeState = 1;
					formManager.openForm(new MiniGameForm(4));
				}
			} else {
				// The list scrolls only after the notice is no longer pending.
				scrollList.update();
				// Key 2 starts ranking registration: with no ranked game it submits the total
				// score directly, otherwise it opens the register page. Soft key 3 calls
				// unlockFreeGame before closing.
				if (canvas.isKeyTriggered(2)) {
					if (gameManager.collectRankedGames().isEmpty()) {
						gameManager.submitTotalScore();
					} else {
						// Asks the next draw to render this list into listImage so the register form
						// can show it behind itself.
						fChange = true;
						MiniGameForm _form = new MiniGameForm(1);
						_form.listForm = this;
						formManager.openForm(_form);
					}
				} else if (AppData.isSoftKeyPressed(3)) {
					gameManager.unlockFreeGame();
					close();
				}
			}
		} else if (popupMode == 1) {
			if (canvas.isKeyTriggered(1048576)) {
				// Choice 0 is the total ranking and choice i + 1 is gameItems element i, matching
				// the button ids that drawRegisterList gives out.
				if (selectedIndex == 0) {
					gameManager.submitTotalScore();
				} else {
					MiniGame _game = gameItems.elementAt(selectedIndex - 1);
					gameManager.submitScore(_game.getId());
				}
			} else if (AppData.isSoftKeyPressed(3)) {
				close();
			}
		} else if (popupMode == 2) {
			formManager.refresh();
			if (canvas.isKeyTriggered(1048576)) {
				// The form closes first, and then the game at the index given to openWithIndex is
				// scheduled.
				close();
				gameManager.scheduleGameFor(playIndex);
			} else {
				if (AppData.isSoftKeyPressed(3)) {
					close();
				}
			}
		} else if (popupMode == 3) {
			updateReview();
		} else if (popupMode == 4) {
			updateClose();
		} else if (popupMode == 5) {
			// This mode reads its confirm input through AppData.isSoftKeyOrKeyPressed instead of
			// canvas.isTriggered.
			if (AppData.isSoftKeyOrKeyPressed(3, 1048576)) {
				gameManager.unlockGame(gameData);
				close();
			}
		} else if (popupMode == 6) {
			updateFollow();
		} else if (popupMode == 7) {
			updateAdd();
		}
		return true;
	}
	/**
	 * On confirm, choice 0 clears ints[25], counts a review access, saves, opens the store page
	 * for this package and closes. Choice 1 stores 3 in ints[26], saves and closes. Any other
	 * index keeps the form open and returns true.
	 */
	private boolean updateReview() {
		if (canvas.isKeyTriggered(1048576)) {
			if (selectedIndex == 0) {
				appData.systemProperty.ints[25] = 0;
				RalrarexService.getInstance().countAccess("review");
				try {
					AppData.getInstance().saveSystemData();
				} catch (Exception e) {
				}
				Lib.openMarketPage(app.getPackageName(), app.getPackageName(), "review");
				return close();
			} else
				if (selectedIndex == 1) {
					appData.systemProperty.ints[26] = 3;
					try {
						appData.saveSystemData();
					} catch (Exception e) {
					}
					return close();
				}
		}
		return true;
	}
	/**
	 * Every confirm unlocks the free game, whatever the choice. Choice 1 also clears ints[27], and
	 * mode 0 requires ints[27] to be 1 before it schedules the notice again.
	 */
	private boolean updateClose() {
		if (canvas.isKeyTriggered(1048576)) {
			gameManager.unlockFreeGame();
			if (selectedIndex == 0) {
				return close();
			} else
				if (selectedIndex == 1) {
					appData.systemProperty.ints[27] = 0;
					
					try {
						appData.saveSystemData();
					} catch (Exception e) {
					}
					return close();
				}
		}
		return true;
	}
	/**
	 * Choice 0 clears ints[29], counts a follow access, saves and opens the URL of link
	 * gameData.linkIndex. Choice 1 only saves and closes.
	 */
	private boolean updateFollow() {
		if (canvas.isKeyTriggered(1048576)) {
			if (selectedIndex == 0) {
				appData.systemProperty.ints[29] = 0;
				RalrarexService.getInstance().countAccess("follow");
				
				try {
					AppData.getInstance().saveSystemData();
				} catch (Exception e) {
				}
				
				Canvas.openUrl(GameManager.getInstance().getLink(gameData.linkIndex).url);
				
				return close();
			} else
				if (selectedIndex == 1) {
					try {
						appData.saveSystemData();
					} catch (Exception e) {
					}
					return close();
				}
		}
		return true;
	}
	/**
	 * Choice 0 saves and then unlocks gameData through unlockGameViaItem. Choice 1 saves and
	 * closes without unlocking anything.
	 */
	private boolean updateAdd() {
		if (canvas.isKeyTriggered(1048576)) {
			if (selectedIndex == 0) {
				try {
					AppData.getInstance().saveSystemData();
				} catch (Exception e) {
				}
				GameManager.getInstance().unlockGameViaItem(gameData);
				return close();
			} else
				if (selectedIndex == 1) {
					try {
						appData.saveSystemData();
					} catch (Exception e) {
					}
					return close();
				}
		}
		return true;
	}
	@Override
	public final int getProperty(int value, int amount) {
		int _key = value & 0xffff0000;
		switch (_key) {
		case 0x00020000:
			return selectedIndex;
		default:
			return super.getProperty(_key, amount);
		}
	}
	@Override
	public final void setProperty(int value, int amount) {
		int _key = value & 0xffff0000;
		switch (_key) {
		case 0x00020000:
			selectedIndex = amount;
			if (scrollList != null) {
				scrollList.setSelectedIndex(amount);
			}
			break;
		default:
			super.setProperty(_key, amount);
			break;
		}
	}
	/**
	 * Owned by the mode 0 form. It is created on the first registration draw, 240 wide and the
	 * view height minus 81 high, and freed in isFinished.
	 */
	protected Image listImage;
	protected Graphics listGraphics;
	/**
	 * Replaced on each loadPreview and null when loading failed; the draw code then falls back to
	 * drawActionButton.
	 */
	protected Image previewImage;
	@Override
	public final void draw(Graphics g) {
		super.draw(g);
		
		// Centres the 240-pixel page: on a 480-wide view the origin x is ox + 240 - 120 = ox +
		// 120.
		g.setTranslate(ox + (gameView.getWidth() / 2) - 240 / 2, oy);
		
		g.resetBlend();
		try {
			if (!fChange) {
				drawPage(g);
			} else {
				// fChange is still true while drawPage runs into listGraphics, so the stored image also gets
				// the translucent white wash at the end of drawPage. Nothing is drawn on screen
				// this frame.
				if (popupMode == 0) {
					// the list is drawn once into an off-screen image that the register form shows behind itself
					if (listGraphics == null) {
						// The image is created only once; later registrations draw over its old
						// contents.
						listImage = Image.createImage(240, gameView.getHeight() - 81, false, Bitmap.Config.RGB_565);
						listGraphics = listImage.getGraphics();
					}
					// Keeps the image's x translation but applies oy, so the page lands where it
					// would on screen.
					listGraphics.setTranslate(listGraphics.getTranslateX(), oy);
					drawPage(listGraphics);
					fChange = false;
				}
			}
			if (fOverlay) {
				g.setTranslate(0, 0);
				g.resetBlend();
				Lib.drawPanelAlpha(g, Lib.colorBlack, 0, 0, gameView.getWidth(), gameView.getHeight());
			}
		} finally {
			// The finally block resets the translation even if a draw step throws, so later
			// drawing starts at the origin.
			g.setTranslate(0, 0);
		}
	}
	
	@Override
	public final boolean onTouch(TouchEvent event) {
		boolean _handled = true;
		TouchComponent _component = event.component;
		if (_component.type == 17) {
			if (scrollList != null) {
				scrollList.onTouchEvent(event.action, event);
			}
			_handled = false;
		} else if (_component.type == 10 && scrollList != null) {
			scrollList.trackPointer(event.action, event);
		}
		return _handled;
	}
	
	public final boolean isPopup() {
		return true;
	}
	
	@Override
	public final boolean isFinished() {
		super.isFinished();
		if (listGraphics != null) {
			listGraphics.clearCanvas();
			listGraphics = null;
		}
		if (listImage != null) {
			listImage.dispose();
			listImage = null;
		}
		return true;
	}
	
	/**
	 * There is one row per mode; the two values index AppData.labels for the form's titles.
	 */
	private final static int[][] titleLabels = {
		{0, 3},
		{0, 3},
		{0, 3},
		{0, 0},
		{0, 0},
		{0, 3},
		{0, 3},
		{0, 3}
	};

	protected ScrollList scrollList;
	/**
	 * Two four-colour frame sets chosen by drawActionButton's colorIndex: modes 4 and 5 use set 1,
	 * and modes 3, 6 and 7 use set 0.
	 */
	protected static final int[][] colors = {
		{Graphics.argb(156, 188, 255), Graphics.argb(37, 77, 167), Graphics.argb(132, 162, 226), Graphics.argb(37, 77, 167)},
		{Graphics.argb(255, 206, 193), Graphics.argb(171, 110, 82), Graphics.argb(229, 178, 163), Graphics.argb(171, 110, 82)}
	};
	/**
	 * Row 0 is used for the selected choice and row 1 for the others, each as a pair of colours
	 * passed to drawNestedRects.
	 */
	protected static final int[][] choiceColors = {
		{Graphics.argb(0xef, 0x75, 0x24), Graphics.argb(0xff, 0xe8, 0x99)},
		{Graphics.argb(0x74, 0x74, 0x74), Graphics.argb(0xac, 0xac, 0xac)}
	};
	/**
	 * Draws the page for popupMode at the current translation. draw calls it for the screen, or
	 * for listGraphics when rendering the register background.
	 */
	protected void drawPage(Graphics g) {
		if (popupMode == 0) {
			int _index = 12;
			int _y = -oy;
			// Tiling starts at -oy so the background begins at the view top despite the oy offset.
			Lib.tileImage(g, resources.images[_index], _y, 240, gameView.getHeight() - 81);
			int _x = 14;
			_y = 0;
			int _index2 = 6;
			resources.drawSeb(g, _x, _y, _index2);
			
			g.setRgb(0xff, 0xff, 0xff);
			g.drawString("総合平均", 49.0f, 18.0f, 34);
			
			_x = 172;
			_y = 9;
			long _average = gameManager.getAverageProgress();
			AppData.drawLongWithIcons(g, resources, 7, _average, _x, _y);
			
			_x = 175;
			_y = 7;
			_index2 = 8;
			resources.drawSeb(g, _x, _y, _index2);
			_x = 208;
			_y = 5;
			_index2 = 9;
			resources.drawFrame(g, _x, _y, _index2, gameManager.getProgressLevel());
			
			int _alpha = 220;
			g.setBlend(1, _alpha);
			g.setRgb(166, 214, 248);
			g.fillRect(0, 39, 240, 195);
			g.resetBlend();
			
			g.setRgb(67, 97, 112);
			g.drawString("ゲーム名", 63, 43, 2);
			// the right columns alternate between score and access/rank
			int _frame = (tick / 40) % 2;
			if (_frame == 0) {
				g.drawString("スコア", 184, 43, 2);
			} else {
				g.drawString("ｱｸｾｽ", 121, 43, 2);
				g.drawString("ランク", 184, 43, 2);
			}
			
			final int oldY = 57;
			final int cellSize = scrollList.getCellSize();
			final int cellStride = scrollList.getCellStride();
			int _length2 = 226;
			int _offset = 57;
			scrollList.drawGauge(g, _length2, _offset);
			int _origin2 = 7;
			int _offset2 = 57;
			_length2 = 217;
			scrollList.addDragArea(g, _origin2, _offset2, _length2);
			
			_length2 = 7;
			_offset = 57;
			_origin2 = 217;
			scrollList.clipToView(g, _length2, _offset, _origin2);
			int _scrollOffset = scrollList.getScrollPixels();
			int _viewLength = scrollList.getViewHeight();

			for (int i = 0; i < gameItems.size(); i++) {

				// Rows lie one stride apart below y 57, shifted by the scroll offset, and rows
				// wholly outside the view are skipped. With a stride of 30, scroll -58 and i = 3,
				// y = 90 + 57 - 58 = 89.
				int y = cellStride * i + oldY + _scrollOffset;
				if (y + cellStride < oldY || y > _viewLength + oldY) {
					continue;
				}

				MiniGame game = gameItems.elementAt(i);

				g.setRgb(56, 169, 216);
				g.fillRect(7, y, 217, 24);
				g.setRgb(0xff, 0xff, 0xff);
				if (game.hasPlayed()) {
					String gameName = game.getName();
					// Names longer than 14 display units are cut to 8 characters plus an ellipsis.
					if (Lib.getDisplayLength(gameName) > 14) {
						gameName = gameName.substring(0, 8) + "…";
					}
					g.drawString(gameName, 14, y + 7);
				} else {
					g.drawString("???", 63, y + 7, 2);
				}

				SecureLong _score = game.getProgress();

				if (game.hasPlayed()) {
					if (_frame == 0) {
						// Games without a score show dashes instead of a number.
						if (game.data.hasScore()) {
							_x = 206;
							_y = 9;
							String _scoreString = formatWithCommas(_score.getLong());
							AppData.drawImageText(g, resources, _scoreString, _x, y + _y, 4);
							
							_x = 209;
							_y = 11;
							_index2 = 4;
							resources.drawSeb(g, _x, y + _y, _index2);
						} else {
							g.setRgb(0xff, 0xff, 0xff);
							g.drawString("---", 182, y + 7, 2);
						}
					} else {
						_x = 122;
						_y = 9;
						// In the second phase a row shows its play count and, for scored games,
						// the percent over 100 and the star frame.
						String _string = formatWithCommas(game.getPlays());
						AppData.drawImageText(g, resources, _string, _x, y + _y, 2);
						if (game.data.hasScore()) {
							
							_x = 166;
							_y = 9;
							AppData.drawLongWithIcons(g, resources, 3, game.getPercent(), _x, y + _y);
							
							_x = 166;
							_y = 9;
							_index2 = 17;
							resources.drawSeb(g, _x, y + _y, _index2);
							
							_x = 197;
							_y = 9;
							AppData.drawLongWithIcons(g, resources, 3, 100l, _x, y + _y);
							
							_x = 197;
							_y = 8;
							_index2 = 8;
							AppData.drawSebSprites(g, _x, y + _y, resources.sebs[_index2], 0, 10, 11);
							
							_x = 210;
							_y = 6;
							_index2 = 9;
							AppData.drawSebSprites(g, _x, y + _y, resources.sebs[_index2], game.getStars(), 12, 13);
						} else {
							g.setRgb(0xff, 0xff, 0xff);
							g.drawString("---", 208, y + 7, 2);
						}
					}
				} else {
					g.setRgb(0xff, 0xff, 0xff);
					g.drawString("未プレイ", 180, y + 7, 2);
				}

				// Each drawn row registers its touch area with its index i, so the scroll list can
				// map a touch to an item.
				scrollList.addRowArea(g, 7, y, 217, cellSize, oldY, i, 1);
			}
			ScrollList.endClip(g);
			
			drawBackButton(g);
			
			// Resets the y translation so the bottom controls are placed from the view height and
			// are not shifted by oy.
			g.setTranslate(g.getTranslateX(), 0);
			
			int _bottom = gameView.getHeight() - 81;
			_x = 83;
			_y = _bottom - 41;
			_index2 = 11;
			resources.drawSeb(g, _x, _y, _index2);
			g.setRgb(100, 54, 31);
			g.drawString("ランキング登録", 146, _y + 15, 34);
			
			int _width = 132;
			int _height = 38;
			int _id = 65537;
			GameView.addTouchArea(g, 4, _x, _y, _width, _height, _id, null);
			
			_x = 227;
			_index2 = 1;
			resources.drawFrame(g, _x, _bottom, 0, _index2);
			
			if (fChange) {
				int _alpha3 = 179;
				g.setBlend(1, _alpha3);
				g.setRgb(255, 255, 255);
				g.fillRect(0, 0, 240, _bottom);
				g.resetBlend();
			}
		} else if (popupMode == 1) {
			drawRegisterList(g);
		} else if (popupMode == 2) {
			// Mode 2 fills the page black, then draws a panel with the text from initialize and an
			// OK button with its touch area.
			Lib.fillRect(g, Graphics.argb(0, 0, 0), 0, 0, 240, screenHeight - 81);
			
			AppData.drawLayoutRect(g, 222, 250, 0, screenHeight - 81);
			
			{
				Lib.drawNestedRects(g, 0, 0, 222, 202, AppData.colorWhite, Graphics.argb(216, 216, 216), Graphics.argb(33, 33, 33));
				g.setColor(AppData.colorWhite);
				g.drawString("ミニゲームについて", 111, 10, 2);
				tp.paint(g, 10, 35);
				
				g.setClip(0, 0, 222, 200);
				int _index = 16;
				resources.drawSeb(g, 183, 198, _index);
				g.resetClip();
				
				final int buttonWidth = 179;
				Lib.drawNestedRects(g, 22, 211, buttonWidth, 36, AppData.colorWhite, Graphics.argb(216, 216, 216), Graphics.argb(0x31, 0xa0, 0xff));
				g.setColor(AppData.colorWhite);
				
				Lib.setFontSize(g, 20);
				g.drawStringStyled("OK", 111, 229, Graphics.argb(0x1a, 0x48, 0xcc), 34);
				Lib.restoreFont(g);
				
				int _height = 36;
				int _id = 65556;
				GameView.addTouchArea(g, 4, 22, 211, buttonWidth, _height, _id, null);
			}
		} else if (popupMode == 3) {
			drawPreviewMessage(g);
		} else if (popupMode == 4) {
			AppData.drawLayoutRect(g, 230, 186, 0, screenHeight - 81);
			Lib.drawWindowFrame(g, 0, 0, 230, 186, Graphics.argb(84, 44, 66), Graphics.argb(255, 228, 254), Graphics.argb(255, 78, 231), Graphics.argb(255, 170, 241));
			g.setColor(AppData.colorWhite);
			g.drawString("総合平均点 50点以上で", 115, 10, 2);
			if (previewImage != null) {
				g.drawImage(previewImage, (230 - previewImage.getWidth()) / 2, 26);
			} else {
				drawActionButton(g, gameData.name, 45, 1);
			}
			g.setColor(AppData.colorWhite);
			g.drawString("がいつでも遊べる！", 115, 92, 2);
			drawChoiceButton(g, "閉じる", 109, 35, 0);
			Lib.setFontSize(g, 10);
			drawChoiceButton(g, "今後表示しない", 147, 20, 1);
			Lib.restoreFont(g);
		} else if (popupMode == 5) {
			drawInstallPage(g);
		} else if (popupMode == 6) {
			AppData.drawLayoutRect(g, 230, 186, 0, screenHeight - 81);
			Lib.drawWindowFrame(g, 0, 0, 230, 186, Graphics.argb(32, 54, 83), Graphics.argb(220, 237, 255), Graphics.argb(28, 134, 252), Graphics.argb(147, 197, 253));
			g.setColor(AppData.colorWhite);
			g.drawString("ｻﾝﾌﾟﾙさんのﾂｲｯﾀｰをﾌｫﾛｰすると…", 115, 7, 2);
			if (previewImage != null) {
				g.drawImage(previewImage, (230 - previewImage.getWidth()) / 2, 23);
			} else {
				drawActionButton(g, gameData.name, 45, 0);
			}
			g.setColor(AppData.colorWhite);
			g.drawString("がいつでも遊べる！", 115, 92, 2);
			drawChoiceButton(g, "フォローする", 109, 35, 0);
			drawChoiceButton(g, "またの機会にする", 147, 27, 1);
		} else if (popupMode == 7) {
			drawAddMessage(g);
		}
	}

	protected MiniGameData gameData;
	/**
	 * Reads record 9 of store 1 as an archive and builds previewImage from the entry "mg" +
	 * imageId + ".png"; rowIndex 4 gives mg4.png. The old preview is disposed first, so a failed
	 * load leaves the field null. Exceptions propagate, and every caller catches them.
	 */
	private void loadPreview(int imageId) {
		final byte[] _previewResource = RecordStore.open(1).read(9);
		RecordStore.closeAll();
		JarInflater _inflater = new JarInflater(_previewResource);
		String _fileName = "mg" + imageId + ".png";
		if (previewImage != null) {
			previewImage.dispose();
			previewImage = null;
		}
		previewImage = Image.createImage(_inflater.read(_fileName));
	}
	
	private void drawAddMessage(Graphics g) {
		
		AppData.drawLayoutRect(g, 230, 186, 0, screenHeight - 81);
		Lib.drawWindowFrame(g, 0, 0, 230, 186, Graphics.argb(32, 54, 83), Graphics.argb(220, 237, 255), Graphics.argb(28, 134, 252), Graphics.argb(147, 197, 253));
		
		if (previewImage != null) {
			g.drawImage(previewImage, (230 - previewImage.getWidth()) / 2, 23);
		} else {
			drawActionButton(g, gameData.name, 45, 0);
		}
		
		g.setColor(AppData.colorWhite);
		g.drawString("いつでも遊べるよ！", 115, 92, 2);
		
		drawChoiceButton(g, "追加する", 109, 35, 0);
		drawChoiceButton(g, "またの機会にする", 147, 27, 1);
	}
	
	private void drawPreviewMessage(Graphics g) {
		AppData.drawLayoutRect(g, 230, 186, 0, screenHeight - 81);
		Lib.drawWindowFrame(g, 0, 0, 230, 186, Graphics.argb(32, 54, 83), Graphics.argb(220, 237, 255), Graphics.argb(28, 134, 252), Graphics.argb(147, 197, 253));
		
		g.setColor(AppData.colorWhite);
		g.drawString("サンプルアプリをレビューすると…", 115, 7, 2);
		
		if (previewImage != null) {
			g.drawImage(previewImage, (230 - previewImage.getWidth()) / 2, 23);
		} else {
			drawActionButton(g, gameData.name, 45, 0);
		}
		
		g.setColor(AppData.colorWhite);
		g.drawString("がいつでも遊べる！", 115, 92, 2);
		
		drawChoiceButton(g, "レビューする", 109, 35, 0);
		drawChoiceButton(g, "またの機会にする", 147, 27, 1);
	}
	
	/**
	 * Draws the game name centred in a 196 by 25 framed bar at x 17, with a small label above it;
	 * callers use it when no preview image loaded.
	 */
	private static void drawActionButton(Graphics g, String label, int y, int colorIndex) {
		final int x = 17;
		final int width = 196;
		
		final int[] colorSet = colors[colorIndex];
		Lib.drawWindowFrame(g, x, y, width, 25, colorSet[0], colorSet[1], colorSet[2], colorSet[3]);
		
		g.setRgb(0xff, 0xf7, 0x7d);
		g.drawStringStyled(label, x + (width / 2), y + (25 / 2) + 1, Graphics.argb(0xf, 0x3c, 0xa5), 34);
		g.setColor(AppData.colorWhite);
		
		g.drawStringOutlined("ﾎﾞｰﾅｽｹﾞｰﾑ", x + 4, y - 6, AppData.colorDarkGray);
		
	}
	
	/**
	 * Buttons are 141 wide at x 44, with the label centred at x 114, half the button's height
	 * down.
	 */
	private void drawChoiceButton(Graphics g, String label, int y, int height, int id) {
		final boolean selected = selectedIndex == id;
		// The selected choice gets row 0 of choiceColors and an outlined label.
		Lib.drawNestedRects(g, 44, y, 141, height, choiceColors[selected ? 0 : 1]);
		g.setColor(AppData.colorDarkGray);
		if (selected) {
			g.drawStringStyled(label, 114, height / 2 + y, AppData.colorWhite, 34);
		} else {
			g.drawString(label, 114, height / 2 + y, 34);
		}
		// The index is combined with key 0x20000 so a touch sets selectedIndex through setProperty.
		// The margin enlarges the hit area by 10 pixels on each side.
		GameView.addTouchArea(g, 10, 44, y, 141, height, 0x20000 | id, TouchOption.create().margin(10, 10, 10, 10));
	}
	
	/**
	 * Sets the y translation to 0 so the button sits 45 pixels above the view height minus 81. It
	 * then restores the caller's translation, so the caller's later drawing is not shifted.
	 */
	private void drawBackButton(Graphics g) {
		
		final int w = g.getTranslateX();
		final int h = g.getTranslateY();
		
		g.setTranslate(w, 0);
		
		int x = 11;
		int y = gameView.getHeight() - 81 - 45;
		int index = 10;
		
		resources.drawSeb(g, x, y, index);
		int width = 43;
		int height = 45;
		int id = 65558;
		GameView.addTouchArea(g, 4, x, y, width, height, id, null);
		
		g.setTranslate(w, h);
		
	}
	/**
	 * iconColumn and iconRow pick the column and row of a 57-pixel cell in the sheet. iconColumn 2
	 * with iconRow 1 reads from (114, 57). Nothing is drawn when the game is not found.
	 */
	protected static void drawGameItem(Graphics g, MiniGameData data, int x) {
		
		final int y = 25;
		
		MiniGame game = GameManager.getInstance().findMiniGameById(data.rowIndex);
		if (game != null ) {
			if (game.hasAnyFlag()) {
				g.drawImageFrame(resources.images[20], x, y, data.iconColumn * 57, data.iconRow * 57, 57, 57);
				resources.drawCentered(g, x + (57 / 2), y + 57, 19, 34);
			} else {
				g.setBlend(0, 128);
				g.drawImageFrame(resources.images[20], x, y, data.iconColumn * 57, data.iconRow * 57, 57, 57);
				g.resetBlend();
				g.setColor(AppData.colorWhite);
				g.drawStringStyled("追加する", x + (57 / 2), y + (57 / 2), AppData.colorDarkGray, 34);
			}
		}
		
	}
	
	/**
	 * Loads the shared resources from mini_game.dat only while they are null. On failure resources
	 * is set back to null, so a later call retries.
	 */
	public static void loadResources() {
		if (resources == null) {
					try {
					resources = new ResourceManager().clearFlags();
					{
						final byte[] data = Storage.readRecord(false, "mini_game.dat");
						resources.load(data);
					}
				} catch (Exception e) {
					resources = null;
				}
		}
	}
	/**
	 * Mode 2 passes playIndex to scheduleGameFor when OK is pressed.
	 */
	public static MiniGameForm openWithIndex(int index) {
		MiniGameForm form = new MiniGameForm(2);
		form.playIndex = index;
		return form;
	}
	/**
	 * Mode 1 draws the list image that its parent rendered, so listForm must be set and its
	 * listImage drawn before this runs.
	 */
	private void drawRegisterList(Graphics g) {
		Image image = this.listForm.listImage;
		g.drawImage(image, 0, 0);
		
		final int count = gameItems.size();
		final int width = 206;
		final int _width = 200;
		final int itemHeight = 38;
		// One row per game plus the total-ranking row, 38 pixels each, minus 12 plus 22. With 3
		// games: 4 * 38 - 12 + 22 = 162, giving a frame height of 185.
		final int height = (count + 1) * itemHeight - 12 + 22;
		final int _height = height + 23;
		final int[] _pos = Lib.layout(_width, _height, 0, 240, gameView.getHeight() - 81, 34);
		
		int x2 = _pos[0];
		int y2 = _pos[1];
		// The frame is drawn in three pieces from resource 13: a top, a middle section sized width
		// by height, and a bottom.
		resources.drawFrame(g, x2, y2, 13, 0);
		int _y = y2 + 9;
		AppData.drawSebSprites(g, x2, _y, resources.sebs[13], 1, width, height);
		int _y2 = y2 + 9 + height;
		resources.drawFrame(g, x2, _y2, 13, 2);
		
		int _x3 = 23;
		int _y3 = 19;
		String _localizedString = this.translateReplace("<0>登録", "総合ランキング");
		drawButton(g, _localizedString, x2 + _x3, y2 + _y3, 0);
		
		// Game buttons start 57 below the frame top, 38 apart, with ids i + 1 matching the lookup
		// in isActive.
		for (int i = 0; i < count; i++) {
			MiniGame _game = gameItems.elementAt(i);
			
			int _x = 23;
			int _yItem = 57 + (itemHeight * i);
			String gameName = _game.getName();
			drawButton(g, this.translateReplace("<0>登録", gameName), x2 + _x, y2 + _yItem, i + 1);
		}
		
		drawBackButton(g);
	}
	/**
	 * A 157 by 26 button whose touch id combines key 0x20000 with the choice index, so touching it
	 * sets selectedIndex.
	 */
	private static void drawButton(Graphics g, String name, int x, int y, int id) {
		
		int _width = 157;
		int _height = 26;
		int _id = 0x20000 | id;
		
		int _index = 14;
		
		resources.drawSeb(g, x, y, _index);
		
		g.setRgb(52, 55, 65);
		g.drawString(name, x + 78, y + 13, 34);
		GameView.addTouchArea(g, 10, x, y, _width, _height, _id, TouchOption.create(TouchOption.CONFIRM));
		
	}
	
	/**
	 * Horizontal offset added in draw; oy is set to 9 by mode 0 and is used for both on-screen and
	 * off-screen drawing.
	 */
	protected int ox;
	protected int oy;
	protected int frame;
	protected TextLayout tp;
	
	protected int screenWidth;
	
	protected int screenHeight;
	
	/**
	 * Three entries chosen through the game's app list entry in loadInstallData; the install page
	 * draws one icon for each.
	 */
	protected InstallData[] installData;
	
	/**
	 * Icons are 65 pixels apart starting at x 21, so the three sit at 21, 86 and 151. The preview
	 * or name button goes below them at y 100.
	 */
	private void drawInstallPage(Graphics g) {
		AppData.drawLayoutRect(g, 230, 186, 0, screenHeight - 81);
		Lib.drawWindowFrame(g, 0, 0, 230, 186, Graphics.argb(32, 54, 83), Graphics.argb(220, 237, 255), Graphics.argb(28, 134, 252), Graphics.argb(147, 197, 253));
		
		g.setColor(AppData.colorWhite);
		g.drawString("下記 3アプリ インストール特典", 115, 10, 2);
		
		for (int i = 0; i < installData.length; i++) {
			int x = i * 65 + 21;
			
			InstallData data = installData[i];
			// apps already installed are dimmed and get a mark
			boolean installed = Lib.isPackageInstalled(data.getPackageName(0));
			if (installed) {
				g.setBlend(0, 128);
			}
			g.drawImage(data.image, x, 27);
			if (installed) {
				g.resetBlend();
			}
			if (installed) {
				appData.buttonResources.drawSeb(g, x + 28, 55, 3);
			}
		}
		
		if (previewImage != null) {
			g.drawImage(previewImage, (230 - previewImage.getWidth()) / 2, 100);
		} else {
			drawActionButton(g, gameData.name, 100, 1);
		}
		
		g.drawString(translateReplace("<0>が遊べます！", gameData.name), 115, 167, 2);
		
		GameView.setBackKey(2);
	}
	
	/**
	 * Closes and notifies when gameData is missing. Otherwise it loads the preview, resolves the
	 * three InstallData entries, and loads their icons from record 3; a failed icon load is
	 * ignored.
	 */
	private void loadInstallData() {
		if (gameData == null) {
			close();
			Log.notifyListener();
			return;
		}
		try {
			loadPreview(gameData.rowIndex);
		} catch (Exception e) {
		}
		MyInstall myInstall = MyInstall.getInstance();
		// The list entry needs at least three values, each a valid index into installDatas.
		AppListData listData = gameManager.appListData[gameData.appListIndex];
		installData = new InstallData[3];
		for (int i = 0; i < installData.length; i++) {
			int value = listData.values[i];
			installData[i] = myInstall.installDatas[value];
		}
		try {
			final byte[] _resource = RecordStore.open(1).read(3);
			RecordStore.closeAll();
			{
				JarInflater _inflater = new JarInflater(_resource);
				for (int i = 0; i < installData.length; i++) {
					installData[i].loadImage(_inflater);
				}
			}
		} catch (Exception e) {
		}
	}
}
