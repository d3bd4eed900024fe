package main;

import android.os.Build;

import ext.util.Lib;

import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Vector;

import form.BootForm;
import form.FormManager;
import form.GameForm;
import form.TitleForm;

import game.GameManager;

import lombok.SneakyThrows;

import ralrarex.android.form.FormBase;
import ralrarex.android.io.RecordStore;
import ralrarex.android.io.Storage;
import ralrarex.android.system.RalrarexClub;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.Image;
import ralrarex.android.ui.ResourceManager;
import ralrarex.android.ui.Seb;
import ralrarex.android.ui.SoundPlayer;
import ralrarex.android.util.ClockTime;
import ralrarex.android.util.Property;
import ralrarex.android.util.SecureNumber;
import ralrarex.common.cfg.Config;

import surface.GameView;

import system.RalrarexService;

/**
 * The game's data: the system record (settings, save-slot summaries, the service and club
 * state) in record 0 of the save store, the game in play in its slot record, the resources the
 * screens share, and the helpers the screens use to read keys, build texts and draw.
 */
public class AppData {

	private static AppData instance;

	/** The save slot in play: its record is loadSlot + 1. */
	public static int loadSlot = 0;

	/** A new game's data. */
	public static final Property[] defaultDataProperties = new Property[0];
	public static final int[] defaultDataValues = new int[16];
	public static final long[] defaultDataLongs = new long[4];
	public static final String[] defaultDataStrings = {""};
	/** byteArrays[0]: the mini-games' state (GameManager.saveState). */
	public static final byte[][] defaultDataBytes = {{}};

	/** Soft-key labels, by number. */
	public static final String[] labels = {
		"", "決定", "終了", "戻る", "", "", "", "", "", "", "はい", "ｻｲﾄ", "", "", "", "", "", "", "",
		"変更", "", "", "閉じる", "", "", "", "", "ﾒﾆｭｰ", "ｺｲﾝ", "週間", "総合", "ﾗﾝｷﾝｸﾞ"};

	public final BootForm bootForm = new BootForm();
	public final TitleForm titleForm = new TitleForm();
	public final GameForm gameForm = new GameForm();

	public Property systemProperty;
	/** The game in play, null when none is loaded. */
	public Property gameProperty;
	/** Message forms to show when the menu is next in front. */
	public final Vector<FormBase> pendingForms = new Vector<FormBase>();
	/** The device, as the support report names it. */
	public final String deviceName = Build.MODEL + "/" + Build.VERSION.SDK_INT;

	public ResourceManager imageResources;
	public ResourceManager numberResources;
	public ResourceManager buttonResources;
	public ResourceManager iconResources;
	public ResourceManager panelResources;
	public ResourceManager fontResources;
	public ResourceManager soundResources;
	public ResourceManager pageArrows;

	/** Sound effects asked for this frame. */
	private final Vector<Integer> sounds = new Vector<Integer>();

	private AppData() {
		pageArrows = new ResourceManager();
		pageArrows.load(Storage.readRecord(false, "page_arrow.dat"));
	}

	public static synchronized AppData getInstance() {
		if (instance == null) {
			instance = new AppData();
		}
		return instance;
	}

	// ---- save data

	/** Reads the system record; false when there is none or it cannot be read (a first start). */
	public boolean loadSystemData() {
		try {
			byte[] data = RecordStore.readRecord(0, 0);
			if (data == null || data.length == 0) {
				return false;
			}
			createSystemData();
			systemProperty.load(data);
			return true;
		} catch (Throwable t) {
			return false;
		}
	}

	public void createSystemData() {
		int[] ints = new int[32];
		ints[3] = 3;
		ints[4] = 3;
		ints[6] = -1;
		ints[7] = -1;
		// mini-games: no review or follow reward pending, the 50 % notice shown
		ints[25] = 1;
		ints[27] = 1;
		ints[29] = 1;
		String[] strings = new String[12];
		for (int i = 0; i < strings.length; i++) {
			strings[i] = "";
		}
		systemProperty = new Property(null, ints, new long[8], strings, new byte[][] {{}, {}, {}});
	}

	/**
	 * Saves the system record with the service and club state (and the service's flags with the
	 * shop's purchase history), and the game in play to its slot with its summary in the system
	 * record.
	 */
	@SneakyThrows
	public void saveSystemData() {
		systemProperty.byteArrays[0] = RalrarexService.getInstance().serialize();
		systemProperty.byteArrays[2] = RalrarexService.getInstance().serializeFlags();
		// The club's bytes stay as loaded until the club has read them (the service saves first).
		if (RalrarexClub.getInstance().isInitialized()) {
			systemProperty.byteArrays[1] = RalrarexClub.getInstance().serialize();
		}
		// a new game goes to its slot only while the slot is empty: a saved game not read yet stays
		if (gameProperty != null && (gameRead || systemProperty.ints[loadSlot + 6] == -1)) {
			gameRead = true;
			refreshProperties();
			// the mini-games' state goes with the game; version 120 and later carry their flags
			gameProperty.ints[6] = 120;
			gameProperty.byteArrays[0] = GameManager.getInstance().saveState();
			RecordStore.writeRecord(loadSlot + 1, gameProperty.toBytes());
		}
		RecordStore.writeRecord(0, systemProperty.toBytes());
	}

	/** Copies the game's date, title and amount into its slot's summary in the system record. */
	public void refreshProperties() {
		int date = gameProperty.ints[11] * 100 * 100 + gameProperty.ints[12] * 100 + gameProperty.ints[13];
		systemProperty.ints[loadSlot + 6] = (date <= 0) ? 1 : date;
		systemProperty.strings[loadSlot + 4] = String.valueOf(gameProperty.longs[0]);
		systemProperty.strings[loadSlot + 2] = gameProperty.strings[0];
	}

	/** Whether the game in play was read from its slot or saved to it. */
	private boolean gameRead;

	/** A new game, dated today. */
	public void createGameData() {
		gameRead = false;
		gameProperty = new Property(defaultDataProperties, defaultDataValues, defaultDataLongs, defaultDataStrings, defaultDataBytes);
		Calendar today = Calendar.getInstance();
		gameProperty.ints[11] = today.get(Calendar.YEAR);
		gameProperty.ints[12] = today.get(Calendar.MONTH) + 1;
		gameProperty.ints[13] = today.get(Calendar.DAY_OF_MONTH);
	}

	/** Loads the game of the slot in play; throws when its record is missing or broken. */
	@SneakyThrows
	public void loadGameData() {
		byte[] data = RecordStore.readRecord(0, loadSlot + 1);
		Property game = new Property(defaultDataProperties, defaultDataValues, defaultDataLongs, defaultDataStrings, defaultDataBytes);
		game.load(data);
		gameProperty = game;
		gameRead = true;
		// the mini-games' state is read over their tables, with the version of the game read
		GameManager.getInstance().loadData();
		GameManager.getInstance().restoreState(game.byteArrays[0]);
	}

	/** Adds coins to the game in play, or to the game of the slot in play, and saves. */
	public void addMoney(int coins) {
		if (gameProperty == null) {
			loadGameData();
		}
		gameProperty.longs[0] += coins;
		saveSystemData();
	}

	public static boolean isSaveAllowed() {
		return getInstance().gameProperty != null;
	}

	/** Whether the values kept in memory have been found tampered with. */
	public static boolean isTampered() {
		return SecureNumber.getCount() > 0;
	}

	// ---- keys and forms

	/** Whether a soft key showing labels[label] was pressed this frame. */
	public static boolean isSoftKeyPressed(int label) {
		Canvas c = Canvas.getInstance();
		String text = labels[label];
		return text.length() > 0
				&& ((c.isKeyTriggered(0x200000) && text.equals(c.getLeftLabel()))
				|| (c.isKeyTriggered(0x400000) && text.equals(c.getRightLabel())));
	}

	/** Whether the soft key showing labels[label], or one of the keys, was pressed this frame. */
	public static boolean isSoftKeyOrKeyPressed(int label, int keys) {
		return isSoftKeyPressed(label) || Canvas.getInstance().isKeyTriggered(keys);
	}

	/** Whether the form is the one in front while the game is on screen. */
	public static boolean isCurrentForm(FormBase form) {
		return form == FormManager.getInstance().getCurrentForm() && IApplication.getInstance().isVisible();
	}

	// ---- sound

	/** Asks for sound effect n to play with this frame. */
	public void playSound(int n) {
		sounds.add(n);
	}

	/** Plays the sound effects asked for this frame. */
	public void flushSounds() {
		if (sounds.isEmpty()) {
			return;
		}
		if (soundResources == null) {
			soundResources = new ResourceManager();
			soundResources.load(Storage.readRecord(false, "sound.dat"));
		}
		while (!sounds.isEmpty()) {
			int n = sounds.remove(0);
			if (n < soundResources.sounds.length && soundResources.sounds[n] != null) {
				SoundPlayer.getInstance().playIfAllowed(soundResources.sounds[n]);
			}
		}
	}

	// ---- texts, URLs and time

	/** A URL parameter: the key and the encoded value. */
	public static String prefixParam(String key, String value) {
		try {
			return key + URLEncoder.encode(value, "UTF-8");
		} catch (Exception e) {
			return key + value;
		}
	}

	/** The ranking page of a category and period, from a page on. */
	public static String buildRankingUrl(String category, String period, String page) {
		return Config.rankingUrl + "&cat=" + category + "&period=" + period + "&page=" + page;
	}

	/** Posts a score of a category under the player's name and answers the player's ranks. */
	public static String buildRegistScoreUrl(String category, String score, String name) {
		return Config.registScoreUrl + "&cat=" + category + "&score=" + score + prefixParam("&name=", name);
	}

	public static int clamp(int value, int low, int high) {
		return Math.max(low, Math.min(high, value));
	}

	/** Milliseconds from now until the day after a time begins: 0 or less once it has (0 for no time). */
	public static long getNextDayStart(long time) {
		if (time <= 0) {
			return 0;
		}
		Calendar day = Calendar.getInstance();
		day.setTimeInMillis(time);
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		day.add(Calendar.DAY_OF_MONTH, 1);
		return day.getTimeInMillis() - today().getTimeInMillis();
	}

	private static Calendar today() {
		Calendar today = Calendar.getInstance();
		long now = ClockTime.getTime();
		if (now != -1) {
			today.setTimeInMillis(now);
		}
		return today;
	}

	public static int getDayOfMonth() {
		return today().get(Calendar.DAY_OF_MONTH);
	}

	/** Today's weekday, 1 Sunday to 7 Saturday. */
	public static int getDayOfWeekNumber() {
		return today().get(Calendar.DAY_OF_WEEK);
	}

	/** The name of a weekday, 1 Sunday to 7 Saturday. */
	public static String getWeekdayName(int day) {
		return "日月火水木金土".substring((day + 6) % 7, (day + 6) % 7 + 1);
	}

	// ---- palette and drawing

	public static final int colorWhite = 0xFFFFFFFF;
	/** Text on light windows, panels and dialogs. */
	public static final int colorDarkGray = 0xFF404040;
	/** Notice and speech-bubble text on cream. */
	public static final int colorBrownRed = 0xFF8B2E16;
	/** Diary text. */
	public static final int colorCharcoalGray = 0xFF36454F;
	public static final int colorLimeGreen = 0xFF32CD32;
	/** Behind the chosen answer of a dialog, under dark text. */
	public static final int colorSelection = 0xFFFFE08A;
	/** The coin-shop cursor: mint outside, emerald and spring green alternating inside. */
	public static final int colorMint = 0xFFB4F0D2;
	public static final int colorEmerald = 0xFF50C878;
	public static final int colorSpringGreen = 0xFF00E67A;
	/** Pulsed over a chosen row. */
	public static final int colorHighlight = 0xFFFFF5B4;
	/** Text on the install and mini-game screens' blue frames. */
	public static final int textColor = 0xFFFFFFFF;
	/** Light text and borders on dark blue, and text on buttonColor. */
	public static final int highlightColor = 0xFFFFF8DC;
	/** Outline of white text on blue. */
	public static final int outlineColor = 0xFF1E2850;
	/** Face of the "receive" buttons. */
	public static final int buttonColor = 0xFFD2501E;
	public static final int buttonTextColor = 0xFFFFFFFF;
	/** Text on buttonColor and outline of yellow text. */
	public static final int edgeColor = 0xFF502800;
	/** Window outlines and caption bars; with frameInnerColor, the pulsing cursor frame. */
	public static final int frameColor = 0xFF1E3C78;
	public static final int frameInnerColor = 0xFF78A0E6;
	public static final int frameBlinkColor = 0xFFFFF08C;
	/** Face of windows and panels. */
	private static final int windowFace = 0xFFF8F4EA;

	/** The bottom menu bar's height, under the area the screens centre their boxes in. */
	private static final int BAR_HEIGHT = 81;
	/** imageResources seb whose frames are the digits (9 wide), ',', '/' and '-'. */
	private static final int NUMBER_SEB = 15;
	/** The mini-game screens' seb of the digits drawImageText draws with. */
	private static final int IMAGE_TEXT_SEB = 3;
	/** Sprite-font characters in frame order. */
	private static final String SPRITE_CHARS = "0123456789,/-";
	/** The line of the install list's page counter, under its four rows. */
	private static final int PAGE_NUMBER_Y = 298;
	/** imageResources seb of the cursor drawn beside a selected button. */
	private static final int CURSOR_SEB = 9;
	/** imageResources seb of the "go on" marker at a window's bottom right. */
	private static final int MARKER_SEB = 11;
	private static final int GAUGE_WIDTH = 6;

	/**
	 * Centres a w by h box on the view's width and in the top areaH of its height, dy lower, moves
	 * g's origin to its top left and returns {x, y, w, h}. The callers draw the box's frame.
	 */
	public static int[] drawLayoutRect(Graphics g, int w, int h, int dy, int areaH) {
		int[] rect = {(GameView.getInstance().getWidth() - w) / 2, (areaH - h) / 2 + dy, w, h};
		g.setTranslate(rect[0], rect[1]);
		return rect;
	}

	/** Moves g's origin to a 240 by h box centred above the bottom bar. */
	public static void translateToCenter(Graphics g, int h) {
		drawLayoutRect(g, 240, h, 0, GameView.getInstance().getHeight() - BAR_HEIGHT);
	}

	/** Dims the whole view, then moves g's origin to a 240 by h box centred above the bottom bar. */
	public static void drawDimBackground(Graphics g, int h) {
		GameView view = GameView.getInstance();
		g.setTranslate(0, 0);
		Lib.fillRect(g, 0x80000000, 0, 0, view.getWidth(), view.getHeight());
		translateToCenter(g, h);
	}

	/**
	 * A window: outline and caption bar (barH high, the title centred in white) in frameColor, a
	 * rim rim wide in frameInnerColor, and the face.
	 */
	private static void drawWindow(Graphics g, int x, int y, int w, int h, int rim, int barH, String title) {
		int top = Math.max(barH, 1);
		Lib.fillRect(g, frameColor, x, y, w, h);
		Lib.fillRect(g, frameInnerColor, x + 1, y + top, w - 2, h - top - 1);
		Lib.fillRect(g, windowFace, x + 1 + rim, y + top + rim, w - 2 - 2 * rim, h - top - 1 - 2 * rim);
		if (title != null) {
			g.setColor(colorWhite);
			g.drawString(title, x + w / 2, y + barH / 2, 34);
		}
	}

	/** A w by h window with a 16-high caption bar, centred in the 240 by 240 box, shiftY lower. */
	public static void drawTitleWindow(Graphics g, int w, int h, int shiftY, String title) {
		drawWindow(g, 120 - w / 2, 120 - h / 2 + shiftY, w + 1, h + 1, 1, 16, title);
	}

	/**
	 * A dialog filling w by h from the origin, with a 20-high caption bar; style is its rim's
	 * width. marker adds the "go on" marker at the bottom right.
	 */
	public static void drawDialog(Graphics g, int style, String caption, int w, int h, boolean marker) {
		drawWindow(g, 0, 0, w, h, style, 20, caption);
		ResourceManager r = getInstance().imageResources;
		if (marker && r != null) {
			r.sebs[MARKER_SEB].draw(g, w - 11, h - 11, r.images);
		}
	}

	/** A w by h panel centred above the bottom bar, style its rim's width; g's origin moves to it. */
	public static void drawFramePanel(Graphics g, int style, int w, int h) {
		drawLayoutRect(g, w, h, 0, GameView.getInstance().getHeight() - BAR_HEIGHT);
		drawWindow(g, 0, 0, w, h, style, 0, null);
	}

	/** A band across the coin-shop panel, 3 past each of its edges, at y and h high. */
	public static void drawPanelBar(Graphics g, int y, int h) {
		Lib.drawNestedRects(g, -3, y, 230, h, colorWhite, frameColor);
	}

	/** The title bar across the top of the 240 column, the text centred in white. */
	public static void drawTitle(Graphics g, String text) {
		Lib.fillRect(g, frameColor, 0, 0, 240, 24);
		Lib.fillRect(g, frameInnerColor, 0, 23, 240, 1);
		g.setColor(colorWhite);
		g.drawString(text, 120, 12, 34);
	}

	/** A panel with cut corners. */
	public static void drawPanel(Graphics g, int x, int y, int w, int h) {
		Lib.fillRoundBox(g, x, y, w, h, frameInnerColor);
		Lib.fillRoundBox(g, x + 1, y + 1, w - 2, h - 2, windowFace);
	}

	/** A double line around a window's text area, from (l, t) to (r, b) inclusive. */
	public static void drawInnerFrame(Graphics g, int l, int t, int r, int b) {
		g.setColor(frameInnerColor);
		g.drawRectFrame(l, t, r - l, b - t);
		g.setColor(colorWhite);
		g.drawRectFrame(l + 1, t + 1, r - l - 2, b - t - 2);
	}

	/** A white box for a list's rows, from (l, t) to (r, b) inclusive. */
	public static void drawListFrame(Graphics g, int l, int t, int r, int b) {
		Lib.drawNestedRects(g, l, t, r - l + 1, b - t + 1, frameColor, colorWhite);
	}

	/** A sunken white box: dark top and left edges, light bottom and right ones. */
	public static void drawBeveledFrame(Graphics g, int x, int y, int w, int h) {
		Lib.fillRect(g, frameColor, x, y, w, 1);
		Lib.fillRect(g, frameColor, x, y, 1, h);
		Lib.fillRect(g, frameInnerColor, x + 1, y + h - 1, w - 1, 1);
		Lib.fillRect(g, frameInnerColor, x + w - 1, y + 1, 1, h - 1);
		Lib.fillRect(g, colorWhite, x + 1, y + 1, w - 2, h - 2);
	}

	/**
	 * A scroll bar h high at (x, y) for rows rows of which visible show from first; alpha (0 to
	 * 255) is its opacity.
	 */
	public static void drawGauge(Graphics g, int x, int y, int h, int rows, int visible, int first, int alpha) {
		int a = (alpha & 0xFF) << 24;
		Lib.fillRect(g, a | (colorDarkGray & 0xFFFFFF), x, y, GAUGE_WIDTH, h);
		int thumbH = h;
		int thumbY = 0;
		if (rows > visible) {
			thumbH = Math.max(6, h * visible / rows);
			thumbY = (h - thumbH) * clamp(first, 0, rows - visible) / (rows - visible);
		}
		Lib.fillRect(g, a | (frameInnerColor & 0xFFFFFF), x + 1, y + thumbY, GAUGE_WIDTH - 2, thumbH);
	}

	/** Draws a frame of a sprite set stretched to w by h, its top left at (x, y). */
	public static void drawSebSprites(Graphics g, int x, int y, Seb seb, int frame, int w, int h) {
		short[] r = seb.getFrameRect(frame);
		if (r[2] <= 0 || r[3] <= 0) {
			return;
		}
		float sx = (float) w / r[2];
		float sy = (float) h / r[3];
		for (int i = 0; i < seb.getPartCount(frame); i++) {
			int[] p = seb.getFrame(frame, i);
			g.setFlipMode(p[0]);
			g.drawImageRect(seb.manager.images[p[1]], x + (p[6] - r[0]) * sx, y + (p[7] - r[1]) * sy, p[4] * sx, p[5] * sy, p[2], p[3], p[4], p[5]);
		}
		g.setFlipMode(0);
	}

	/** Draws a frame of a sprite set with every part cut from one image (a variant of its sheet). */
	public static void drawSebWithImage(Graphics g, int x, int y, Seb seb, Image image, int frame) {
		Image[] images = new Image[seb.manager.images.length];
		Arrays.fill(images, image);
		seb.draw(g, x, y, images, frame);
	}

	private static int spriteCharWidth(Graphics g, Seb font, char c) {
		int frame = SPRITE_CHARS.indexOf(c);
		return (frame >= 0 && frame < font.getFrameCount()) ? font.getFrameRect(frame)[2] : g.getFont().stringWidth(String.valueOf(c));
	}

	/**
	 * Draws text in a sprite font (frames in SPRITE_CHARS order; other characters in the graphics'
	 * font) from y, placed on x by anchor: 2 centred, 4 ending there, otherwise starting there.
	 */
	private static void drawSpriteText(Graphics g, Seb font, String text, int x, int y, int anchor) {
		int width = 0;
		for (int i = 0; i < text.length(); i++) {
			width += spriteCharWidth(g, font, text.charAt(i));
		}
		if ((anchor & 2) != 0) {
			x -= width / 2;
		} else if ((anchor & 4) != 0) {
			x -= width;
		}
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			int frame = SPRITE_CHARS.indexOf(c);
			if (frame >= 0 && frame < font.getFrameCount()) {
				font.draw(g, x - font.getFrameRect(frame)[0], y, font.manager.images, frame);
			} else {
				g.drawString(String.valueOf(c), x, y);
			}
			x += spriteCharWidth(g, font, c);
		}
	}

	private static Seb numberFont() {
		return getInstance().imageResources.sebs[NUMBER_SEB];
	}

	/** A number in the digit sprites, centred on x. */
	public static void drawNumberCenter(Graphics g, int value, int x, int y) {
		drawSpriteText(g, numberFont(), String.valueOf(value), x, y, 2);
	}

	/** A number in the digit sprites, from x rightwards. */
	public static void drawNumberRight(Graphics g, int value, int x, int y) {
		drawSpriteText(g, numberFont(), String.valueOf(value), x, y, 1);
	}

	/** A number of the install list's page counter, placed on x by anchor. */
	public static void drawLongNumber(Graphics g, long value, int x, int anchor) {
		drawSpriteText(g, numberFont(), String.valueOf(value), x, PAGE_NUMBER_Y, anchor);
	}

	/** Text of the install list's page counter, centred on x. */
	public static void drawText(Graphics g, String text, int x) {
		drawSpriteText(g, numberFont(), text, x, PAGE_NUMBER_Y, 2);
	}

	/** Text (digits and commas) in a screen's digit sprites, placed on x by anchor. */
	public static void drawImageText(Graphics g, ResourceManager resources, String text, int x, int y, int anchor) {
		drawSpriteText(g, resources.sebs[IMAGE_TEXT_SEB], text, x, y, anchor);
	}

	/** A number in the digit sprites of a screen's seb, ending at x. */
	public static void drawLongWithIcons(Graphics g, ResourceManager resources, int seb, long value, int x, int y) {
		drawSpriteText(g, resources.sebs[seb], String.valueOf(value), x, y, 4);
	}

	/**
	 * A menu button: its text in the current color, centred on cx from y. While the form is in
	 * front a selected button gets the cursor at its right and, with underline, an underline
	 * blinking by tick. Returns its area {x, y, w, h}, pad wider on each side; the caller
	 * registers it.
	 */
	public int[] drawButton(Graphics g, String text, int cx, int y, boolean selected, int pad, boolean underline, FormBase form, int tick) {
		int w = g.getFont().stringWidth(text);
		int h = g.getFont().getHeight();
		g.drawString(text, cx, y, 2);
		if (selected && isCurrentForm(form)) {
			if (underline && tick / 4 % 2 == 0) {
				g.fillRect(cx - w / 2, y + h, w, 1);
			}
			if (imageResources != null) {
				imageResources.sebs[CURSOR_SEB].draw(g, cx + w / 2 + pad, y + h / 2, imageResources.images);
			}
		}
		return new int[] {cx - w / 2 - pad, y - 2, w + 2 * pad, h + 4};
	}
}
