package ralrarex.android.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import ext.util.ClipboardCopyTask;

import ralrarex.android.ad.AdMobView;
import ralrarex.android.surface.SurfaceBase;
import ralrarex.android.surface.SurfaceManagerBase;

/**
 * The game's screen: a view showing the frames the surface manager draws, the key state the
 * forms read, and the soft-key labels. A frame is drawn on the game thread into a back buffer
 * and shown by the view on the UI thread.
 */
public class Canvas {

	/** Frames a key is held before it repeats, and between repeats at speed 1. */
	private static final int REPEAT_DELAY = 8;
	private static final int REPEAT_PERIOD = 4;
	/** Status flag: a developer build, which shows the support screen after a crash. */
	public static final int STATUS_DEBUG = 0x800;

	private static Canvas instance;

	private IApplication app;
	private ScreenView view;
	private FrameLayout layout;
	private AdMobView adMobView;
	private SurfaceManagerBase surfaceManager;

	/** Guards the frame buffers; the key state has the canvas itself as its lock. */
	private final Object frameLock = new Object();
	/** Held while the view shows a buffer or the buffers change, never while a frame is drawn. */
	private final Object shownLock = new Object();
	private Bitmap back;
	private Bitmap front;
	private Graphics graphics;
	private int screenWidth;
	private int screenHeight;
	private int clearColor = 0xFF000000;
	private boolean locked = true;
	private boolean fullScreen;
	private boolean filtering;

	private int heldKeys;
	private int pendingKeys;
	private int triggeredKeys;
	private int repeatedKeys;
	private int heldFrames;
	private boolean repeating = true;
	private int speed = 1;

	private String leftLabel = "";
	private String rightLabel = "";

	private Canvas() {
	}

	public static synchronized Canvas getInstance() {
		if (instance == null) {
			instance = new Canvas();
		}
		return instance;
	}

	private class ScreenView extends View {
		ScreenView() {
			super(app);
		}

		@Override
		protected void onDraw(android.graphics.Canvas c) {
			// not the frame's lock: a frame's form may wait for the UI thread (WebBox)
			synchronized (shownLock) {
				Bitmap shown = front;
				if (shown != null && !shown.isRecycled()) {
					c.drawBitmap(shown, 0, 0, null);
				}
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			if (surfaceManager != null) {
				surfaceManager.queueTouch(event);
			}
			return true;
		}
	}

	/** Shows the screen in the activity; called on the game thread, it waits for the UI thread. */
	public void bind(IApplication application) {
		app = application;
		app.runAndWait(new Runnable() {
			public void run() {
				view = new ScreenView();
				layout = new FrameLayout(app);
				layout.addView(view);
				app.setContentView(layout);
			}
		});
		updateScreen();
	}

	public static int getScreenWidth() {
		return instance.screenWidth;
	}

	public static int getScreenHeight() {
		return instance.screenHeight;
	}

	/** Takes the size of the screen view, or of the display until the view is laid out. */
	public void updateScreen() {
		if (view != null && view.getWidth() > 0 && view.getHeight() > 0) {
			screenWidth = view.getWidth();
			screenHeight = view.getHeight();
		} else {
			screenWidth = app.getDisplayWidth();
			screenHeight = app.getDisplayHeight();
		}
	}

	/** Whether the back buffer matches the screen. */
	public boolean isReady() {
		synchronized (frameLock) {
			return back != null && back.getWidth() == screenWidth && back.getHeight() == screenHeight;
		}
	}

	/** Makes the back buffer for the screen's size. */
	public void prepare() {
		synchronized (frameLock) {
			synchronized (shownLock) {
				if (back != null) {
					back.recycle();
					front.recycle();
				}
				back = Bitmap.createBitmap(Math.max(1, screenWidth), Math.max(1, screenHeight), Bitmap.Config.ARGB_8888);
				front = Bitmap.createBitmap(back.getWidth(), back.getHeight(), Bitmap.Config.ARGB_8888);
			}
			graphics = new Graphics(new android.graphics.Canvas(back));
		}
	}

	/** Whether the banner ad view has been made. */
	public boolean isLoaded() {
		return adMobView != null;
	}

	/** Makes the banner ad view below the screen view. */
	public void load() {
		app.runAndWait(new Runnable() {
			public void run() {
				adMobView = new AdMobView(app);
				layout.addView(adMobView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, AdMobView.getDefaultHeight(), android.view.Gravity.BOTTOM));
			}
		});
	}

	public AdMobView getAdMobView() {
		return adMobView;
	}

	/**
	 * Draws a frame of the surfaces and shows it, unless the screen is locked. A form asking for a
	 * frame while it is being drawn (BillingForm does, while it waits) gets the frame in progress.
	 */
	public static void refresh() {
		Canvas c = getInstance();
		if (c.surfaceManager == null || Thread.holdsLock(c.frameLock)) {
			return;
		}
		c.surfaceManager.update();
		synchronized (c.frameLock) {
			if (!c.isReady()) {
				return;
			}
			c.back.eraseColor(c.clearColor);
			c.graphics.reset();
			c.surfaceManager.draw(c.graphics);
			c.surfaceManager.drawOverlay(c.graphics);
			if (c.locked) {
				return;
			}
			// the view shows each whole frame: drawn from the back buffer it would race the frame
			synchronized (c.shownLock) {
				new android.graphics.Canvas(c.front).drawBitmap(c.back, 0, 0, null);
			}
		}
		c.view.postInvalidate();
	}

	public void setClearColor(int color) {
		clearColor = color;
	}

	/** A form may ask for an unbuffered screen; the view shows each whole frame either way. */
	public void setBuffered(boolean buffered) {
	}

	/** A locked screen keeps showing its last frame. */
	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	public boolean isFullScreen() {
		return fullScreen;
	}

	public void setFullScreen(final boolean fullScreen) {
		this.fullScreen = fullScreen;
		app.runAndWait(new Runnable() {
			public void run() {
				if (fullScreen) {
					app.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				} else {
					app.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				}
			}
		});
	}

	/** Whether scaled images are smoothed. */
	public boolean isFiltering() {
		return filtering;
	}

	public void setFiltering(boolean filtering) {
		this.filtering = filtering;
	}

	public int getStatusFlags() {
		return ((app.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) ? STATUS_DEBUG : 0;
	}

	public void setSurfaceManager(SurfaceManagerBase manager) {
		surfaceManager = manager;
	}

	public SurfaceManagerBase getSurfaceManager() {
		return surfaceManager;
	}

	/** The main surface, the first the manager holds. */
	public SurfaceBase getSurface() {
		return (surfaceManager == null) ? null : surfaceManager.getSurface();
	}

	// ---- keys

	/** Takes the key presses since the last frame; called once at the start of each frame. */
	public synchronized void latchKeys() {
		triggeredKeys = pendingKeys;
		pendingKeys = 0;
		heldFrames = (heldKeys != 0 && triggeredKeys == 0) ? heldFrames + 1 : 0;
		int period = Math.max(1, REPEAT_PERIOD / speed);
		boolean repeat = repeating && heldFrames >= REPEAT_DELAY && (heldFrames - REPEAT_DELAY) % period == 0;
		repeatedKeys = triggeredKeys | (repeat ? heldKeys : 0);
	}

	public synchronized void keyPressed(int mask) {
		if ((heldKeys & mask) != mask) {
			pendingKeys |= mask;
		}
		heldKeys |= mask;
	}

	public synchronized void keyReleased(int mask) {
		heldKeys &= ~mask;
	}

	/** A press and release together: seen as held for one frame. */
	public synchronized void keyClicked(int mask) {
		pendingKeys |= mask;
	}

	/** Whether a key is down (or was clicked) this frame. */
	public synchronized boolean isPressed(int mask) {
		return ((heldKeys | triggeredKeys) & mask) != 0;
	}

	/** Whether a key was pressed since the last frame. */
	public synchronized boolean isKeyTriggered(int mask) {
		return (triggeredKeys & mask) != 0;
	}

	/** Whether a key was pressed, or is repeating, this frame. */
	public synchronized boolean isKeyRepeated(int mask) {
		return (repeatedKeys & mask) != 0;
	}

	public synchronized int getKeyState() {
		return heldKeys;
	}

	public synchronized void clearKeys() {
		heldKeys = pendingKeys = triggeredKeys = repeatedKeys = 0;
		heldFrames = 0;
	}

	public void clearTouches() {
		if (surfaceManager != null) {
			surfaceManager.clearTouches();
		}
	}

	/** Whether held keys repeat. */
	public void setEnabled(boolean repeating) {
		this.repeating = repeating;
	}

	/** How fast held keys repeat: 1, 2, 4 ... */
	public void setSpeed(int speed) {
		this.speed = Math.max(1, speed);
	}

	// ---- soft keys

	public void setTitles(String left, String right) {
		leftLabel = (left == null) ? "" : left;
		rightLabel = (right == null) ? "" : right;
	}

	public String getLeftLabel() {
		return leftLabel;
	}

	public String getRightLabel() {
		return rightLabel;
	}

	// ---- outside

	/** Opens a page in the browser; false when nothing can open it. */
	public static boolean openUrl(String url) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			IApplication.getInstance().startActivity(intent);
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}

	public void copyText(String text) {
		app.getHandler().post(new ClipboardCopyTask(text));
	}
}
