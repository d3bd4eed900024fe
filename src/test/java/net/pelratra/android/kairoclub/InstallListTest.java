package net.pelratra.android.kairoclub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import java.util.Locale;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import form.SubForm;

import host.Host;

import surface.GameView;

public class InstallListTest extends Player {

	@Test
	public void listPagesMarksTheInstalledAppAndLaunchesItOrOpensTheMarket() throws Exception {
		Host.setLocale(Locale.JAPAN);
		installWithLauncher("com.example.gameb");
		toMenu();
		SubForm list = openMenu(2);
		assertEquals(9, list.formType);
		assertEquals("installed/listed", "1/5", list.panelOffset + "/" + list.items.size());
		press("RIGHT", () -> list.pageIndex == 1);
		press("RIGHT", () -> list.pageIndex == 0);

		// four rows a page, 61 apart from y 34; the installed ゲームB has a launch button
		int x = GameView.getInstance().getWidth() / 2 - 120 + 30;
		game.touch(x + 83 + 38, 34 + 61 + 24 + 10, 100);
		game.key("FIRE");
		assertEquals("com.example.gameb", nextStarted().getComponent().getPackageName());
		game.touch(x + 90, 34 + 2 * 61 + 30, 100);
		game.key("FIRE");
		assertTrue(nextStarted().getDataString().startsWith("market://details?id=com.example.gamec&"));
	}

	private static void installWithLauncher(String name) {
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
}
