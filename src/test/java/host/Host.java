package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import java.lang.reflect.Field;
import java.util.Locale;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import ralrarex.android.io.AssetReader;
import ralrarex.android.util.Language;

/**
 * What the device gives the game and Robolectric does not: the package's signing certificate, and
 * a process started in the player's locale.
 */
public class Host {

	private Host() {
	}

	/**
	 * Starts the process over in a locale: the game reads the language once, when the process
	 * starts, so the cached choice is dropped and the application created again.
	 */
	public static void setLocale(Locale locale) throws Exception {
		RuntimeEnvironment.setQualifiers(locale.getLanguage() + "-r" + locale.getCountry());
		Locale.setDefault(locale);
		Field index = Language.class.getDeclaredField("languageIndex");
		index.setAccessible(true);
		index.setInt(null, -1);
		Field country = AssetReader.class.getDeclaredField("country");
		country.setAccessible(true);
		country.set(null, null);
		RuntimeEnvironment.getApplication().onCreate();
	}

	/** Installs an app with a launcher activity on the device, as the player would from the market. */
	public static void install(String name) {
		ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		PackageInfo info = new PackageInfo();
		info.packageName = name;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = name;
		packages.installPackage(info);
		ComponentName main = new ComponentName(name, name + ".Main");
		packages.addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		packages.addIntentFilterForActivity(main, launcher);
	}

	public static void prepare() {
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
		info.signatures = new Signature[] {new Signature("30820122300d06092a864886f70d01010105000382010f00")};
	}
}
