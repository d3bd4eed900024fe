package ralrarex.android.ui;

import android.app.Activity;
import android.os.Build;

/**
 * The activity the game runs in; one at a time.
 */
public abstract class IApplication extends Activity {

	private static IApplication instance;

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
}
