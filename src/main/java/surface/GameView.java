package surface;

import android.content.Context;

import form.FormManager;

import ralrarex.android.form.FormBase;
import ralrarex.android.surface.SurfaceBase;
import ralrarex.android.surface.TouchEvent;
import ralrarex.android.surface.TouchOption;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.Image;
import ralrarex.android.ui.Seb;
import ralrarex.android.util.JarInflater;

/**
 * The surface the forms are drawn on: a logical screen 240 units across the narrower side,
 * scaled to the screen. Its width and height are logical. The forms register their touch areas
 * while they draw, in logical units from the graphics' translation; a touch on an area reaches
 * the form in front.
 */
public class GameView extends SurfaceBase {

	/** Area types whose value names a key: the low 16 bits are the key's bit number. */
	private static final int KEY_AREA = 4;
	private static final int ARROW_AREA = 23;
	/** Milliseconds the touch cursor stays after a touch. */
	private static final int CURSOR_TIME = 500;

	private static GameView instance;

	/** Toast text and its context, read by the toast tasks. */
	Context context;
	String message;

	/** What a tap outside every area does next frame: 2 confirms (FIRE), 4 backs out (SOFT2). */
	private int nextBackKey;
	private long cursorTime;
	private float cursorX;
	private float cursorY;

	private GameView() {
		context = IApplication.getInstance();
	}

	public static GameView getInstance() {
		if (instance == null) {
			instance = new GameView();
		}
		return instance;
	}

	/** Loads the keypad images of the system archive. */
	public static void loadFromInflater(JarInflater jar) {
		Image[] images = new Image[GamePad.paths.length];
		for (int i = 0; i < images.length; i++) {
			images[i] = Image.createImage(jar.read(GamePad.paths[i]));
		}
		GamePad.images = images;
	}

	@Override
	public int getWidth() {
		return super.getWidth() * 100 / getScalePercent();
	}

	@Override
	public int getHeight() {
		return super.getHeight() * 100 / getScalePercent();
	}

	@Override
	public void draw(Graphics g) {
		int backKey = nextBackKey;
		nextBackKey = 0;
		if (backKey != 0) {
			addTouchArea(KEY_AREA, -10000, -10000, 20000, 20000, (backKey == 2) ? 20 : 22, null);
		}
		g.setTranslate(0, 0);
		g.setScale(getScalePercent());
		FormManager.getInstance().drawForms(g);
		if (System.currentTimeMillis() - cursorTime < CURSOR_TIME) {
			g.setTranslate(0, 0);
			g.setColor(0x80FFFFFF);
			g.fillRect(cursorX - 4, cursorY - 4, 8, 8);
		}
		g.setTranslate(0, 0);
		g.setScale(100);
	}

	/**
	 * A touch reaches the form in front. On a list area (types 2, 3, 10, 11, 28) a press moves the
	 * form's cursor to the area's item (and to the second property code an option's high flag bits
	 * carry, as MatchForm's two buttons of one row do), and a tap on a command area hands the form
	 * its value; a tap on a key area (types 4 and 23) presses its key; a tap outside every area does what
	 * setBackKey asked.
	 */
	@Override
	protected void onTouch(TouchEvent event) {
		if (event.action == 0) {
			cursorX = event.x;
			cursorY = event.y;
		}
		int type = event.component.type;
		int value = event.component.keyCode;
		FormBase form = FormManager.getInstance().getCurrentForm();
		if (form == null) {
			return;
		}
		if (event.action == 0 && (type == 2 || type == 3 || type == 10 || type == 11 || type == 28)
				|| event.action == 5 && (event.component.flags & TouchOption.COMMAND) != 0) {
			form.setProperty(value, value & 0xFFFF);
			int flags = event.component.flags;
			if ((flags & 0xFFFF0000) != 0) {
				form.setProperty(flags, flags & 0xFFFF);
			}
		}
		if (event.action == 5 && (type == KEY_AREA || type == ARROW_AREA)) {
			Canvas.getInstance().keyClicked(1 << (value & 0xFFFF));
		}
		// a confirming area presses the confirm key as well
		if (event.action == 5 && (event.component.flags & TouchOption.CONFIRM) != 0) {
			Canvas.getInstance().keyClicked(1 << 20);
		}
		if (form instanceof form.MyFormBase) {
			((form.MyFormBase) form).onTouch(event);
		}
	}

	/** A tap on the view where no area is: 2 confirms, 4 backs out; for the next frame only. */
	public static void setBackKey(int key) {
		getInstance().nextBackKey = key;
	}

	/** Registers a touch area of the form being drawn, in the graphics' logical units. */
	public static void addTouchArea(Graphics g, int type, int x, int y, int w, int h, int value, TouchOption option) {
		getInstance().addTouchArea(type, g.getTranslateX() + x, g.getTranslateY() + y, w, h, value, option);
	}

	/** Draws a sprite frame and registers it as a touch area. */
	public static void registerArrow(Graphics g, int type, int x, int y, Seb sprite, int frame, int value, TouchOption option) {
		sprite.draw(g, x, y, sprite.manager.images, frame);
		short[] r = sprite.getFrameRect(frame);
		addTouchArea(g, type, x + r[0], y + r[1], r[2], r[3], value, option);
	}

	/**
	 * Draws a standard part and registers it. Kind 4 is a button; kinds 3, 11, 26 and 28 are
	 * rows of a list, framed when the form's cursor is on their item.
	 */
	public static void drawComponent(Graphics g, int kind, int x, int y, int w, int h, int value, TouchOption option) {
		FormBase form = FormManager.getInstance().getCurrentForm();
		boolean selected = form != null && form.getProperty(value & 0xFFFF0000, 0) == (value & 0xFFFF);
		if (kind == KEY_AREA) {
			g.setColor(0x40FFFFFF);
			g.fillRect(x, y, w, h);
		} else if (selected) {
			g.setColor(0xFFFFC000);
			g.drawRectFrame(x, y, w - 1, h - 1);
		}
		addTouchArea(g, kind, x, y, w, h, value, option);
	}

	/** Draws a frame of an image strip of square cells and registers it. */
	public static void drawComponent(Graphics g, int kind, int x, int y, Image image, int frame, int value, TouchOption option) {
		int size = image.getHeight();
		g.drawImageRect(image, x, y, size, size, frame * size, 0, size, size);
		addTouchArea(g, kind, x, y, size, size, value, option);
	}

	/** Drops the areas of a type registered so far in this draw. */
	public static void removeTouchArea(int type) {
		getInstance().removeAreas(type);
	}

	/** The cursor marking the last touch. */
	public static GameView getTouchCursor() {
		return getInstance();
	}

	/** Shows the touch cursor where the screen was last touched, for a moment. */
	public void show() {
		cursorTime = System.currentTimeMillis();
	}
}
