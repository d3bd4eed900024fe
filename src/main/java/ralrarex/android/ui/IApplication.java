package ralrarex.android.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.webkit.WebView;

import ext.util.Notifier;

import ralrarex.android.form.FormManager;
import ralrarex.android.system.RalrarexBase;

/**
 * The activity the game runs in. Its main loop runs on a thread of its own; the activity's life
 * cycle, keys and touches reach the game through it. The game draws a logical screen getBaseSize()
 * wide, scaled by getScale() percent to fill the narrower side of the display.
 */
public abstract class IApplication extends Activity {

	/** Android key codes and the game's key masks. */
	private static final int[][] KEYS = {
		{KeyEvent.KEYCODE_DPAD_UP, 0x20000}, {KeyEvent.KEYCODE_DPAD_DOWN, 0x80000},
		{KeyEvent.KEYCODE_DPAD_LEFT, 0x10000}, {KeyEvent.KEYCODE_DPAD_RIGHT, 0x40000},
		{KeyEvent.KEYCODE_DPAD_CENTER, 0x100000}, {KeyEvent.KEYCODE_ENTER, 0x100000},
		{KeyEvent.KEYCODE_MENU, 0x200000}, {KeyEvent.KEYCODE_BACK, 0x400000}};

	private static IApplication instance;

	private Handler handler;
	private Thread mainThread;
	private volatile boolean terminated;
	private volatile boolean visible;
	private volatile boolean inputEnabled = true;
	private WebView webView;
	private SoundBase music;

	public static IApplication getInstance() {
		return instance;
	}

	protected static void setInstance(IApplication application) {
		instance = application;
	}

	/** A system property; "microedition.platform" names the device. */
	public static String getProperty(String key) {
		return "microedition.platform".equals(key) ? Build.MODEL : System.getProperty(key);
	}

	public static void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	/** The game's main loop, run on a thread of its own. */
	protected abstract void mainLoop();

	public abstract FormManager getFormManager();

	public void handleResume() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setInstance(this);
		handler = new Handler(Looper.getMainLooper());
		mainThread = new Thread(new Runnable() {
			public void run() {
				mainLoop();
			}
		}, "main-loop");
		mainThread.start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		visible = true;
		Notifier.activity = this;
		handleResume();
		SoundPlayer.getInstance().resume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		visible = false;
		if (Notifier.activity == this) {
			Notifier.activity = null;
		}
		SoundPlayer.getInstance().suspend();
		getFormManager().onPause(isFinishing());
	}

	/** The activity is gone: the game ends with it. */
	@Override
	protected void onDestroy() {
		terminate();
		getFormManager().clearForms();
		super.onDestroy();
	}

	/** Results of activities the game started, such as a purchase, go to the service. */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		RalrarexBase.getInstance().onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		return !inputEnabled || super.dispatchTouchEvent(event);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		for (int i = 0; inputEnabled && i < KEYS.length; i++) {
			if (KEYS[i][0] == event.getKeyCode()) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					Canvas.getInstance().keyPressed(KEYS[i][1]);
				} else if (event.getAction() == KeyEvent.ACTION_UP) {
					Canvas.getInstance().keyReleased(KEYS[i][1]);
				}
				return true;
			}
		}
		return !inputEnabled || super.dispatchKeyEvent(event);
	}

	/** Runs a task on the UI thread and waits for it. */
	public void runAndWait(final Runnable task) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			task.run();
			return;
		}
		final boolean[] done = {false};
		handler.post(new Runnable() {
			public void run() {
				try {
					task.run();
				} finally {
					synchronized (done) {
						done[0] = true;
						done.notifyAll();
					}
				}
			}
		});
		synchronized (done) {
			while (!done[0]) {
				try {
					done.wait();
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}

	public Handler getHandler() {
		return handler;
	}

	/** Marks the game as ending; the main loop stops at its next check. */
	public void terminate() {
		terminated = true;
	}

	public boolean isTerminated() {
		return terminated;
	}

	/** Ends the game and closes the activity; the service starts again with the next launch. */
	public void exit() {
		terminate();
		if (RalrarexBase.getInstance() != null) {
			RalrarexBase.getInstance().reset();
		}
		finish();
	}

	public boolean isVisible() {
		return visible;
	}

	/** The web view the game's pages are shown in, made once. */
	public WebView getContentLayout() {
		runAndWait(new Runnable() {
			public void run() {
				if (webView == null) {
					webView = new WebView(IApplication.this);
				}
			}
		});
		return webView;
	}

	/** Plays background music track n (the raw resource "bgm" + n), replacing the one playing. */
	public void playMusic(int track) {
		if (music != null) {
			music.stop();
			music.release();
		}
		music = SoundOGG.load("bgm" + track);
		SoundPlayer.getInstance().playIfAllowed(music);
	}

	/** Touches and keys reach the game only while input is enabled. */
	public void setInputEnabled(boolean enabled) {
		inputEnabled = enabled;
	}

	// ---- screen

	private DisplayMetrics metrics() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics;
	}

	public int getDisplayWidth() {
		return metrics().widthPixels;
	}

	public int getDisplayHeight() {
		return metrics().heightPixels;
	}

	public int getMinSide() {
		return Math.min(getDisplayWidth(), getDisplayHeight());
	}

	public int getMaxSide() {
		return Math.max(getDisplayWidth(), getDisplayHeight());
	}

	/** The width of the logical screen. */
	public int getBaseSize() {
		return 240;
	}

	/** Screen pixels per 100 logical units. */
	public int getScale() {
		return getMinSide() * 100 / getBaseSize();
	}

	/** Whether the display is turned a quarter from its natural orientation. */
	public boolean isRotated() {
		int rotation = getWindowManager().getDefaultDisplay().getRotation();
		return rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270;
	}

	public int getOrientation() {
		return getResources().getConfiguration().orientation;
	}

	/** The orientation the game asks for unless the player frees it. */
	public int getDefaultScreenMode() {
		return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	}

	/** An ActivityInfo screen orientation; -1 lets the device decide. */
	public void setScreenMode(final int mode) {
		runAndWait(new Runnable() {
			public void run() {
				setRequestedOrientation(mode);
			}
		});
	}

	// ---- device

	public boolean isOnline() {
		NetworkInfo info = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** Ads can be asked for only online. */
	public boolean isAdAvailable() {
		return isOnline();
	}

	private Intent battery() {
		return registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	}

	public boolean isCharging() {
		Intent battery = battery();
		int status = (battery == null) ? -1 : battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
		return status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
	}

	/** The battery level, 0 to 99. */
	public int getBatteryLevel() {
		Intent battery = battery();
		if (battery == null) {
			return 99;
		}
		int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
		int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
		return Math.min(99, level * 100 / Math.max(1, scale));
	}
}
